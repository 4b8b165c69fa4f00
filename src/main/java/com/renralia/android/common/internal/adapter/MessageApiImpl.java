/*
 * Implements the wearable Message API. sendMessage wraps the send in an ApiCall run on the
 * Wearable.CLIENT_KEY connection, whose onSendMessage callback completes it with a result built
 * from the status and request id. Listener add and remove each go through a new
 * ListenerRegistration on the client's looper.
 */
package com.renralia.android.common.internal.adapter;

import android.os.RemoteException;

import com.renralia.android.common.api.HllApiClient;
import com.renralia.android.common.api.PendingResult;
import com.renralia.android.common.api.Status;
import com.renralia.android.common.internal.call.ApiCall;
import com.renralia.android.wearable.MessageApi;
import com.renralia.android.wearable.Wearable;
import com.renralia.android.wearable.internal.ListenerRegistration;
import com.renralia.android.wearable.internal.WearableClient;

/**
 * The Message API over the app's own data layer.
 */
public class MessageApiImpl implements MessageApi {

    /**
     * Node id, path and payload go to the connection untouched; the request id from onSendMessage
     * becomes the result's id.
     */
    @Override
    public PendingResult<SendMessageResult> sendMessage(HllApiClient client, final String nodeId,
                                                        final String path, final byte[] data) {
        return client.setResult(new ApiCall<SendMessageResult, WearableClient>(Wearable.CLIENT_KEY, client) {
            @Override
            protected void run(WearableClient connection) throws RemoteException {
                connection.sendMessage(new WearableClient.Callbacks(this) {
                    @Override
                    public void onSendMessage(Status status, int requestId) {
                        complete(new SendMessageResultImpl(status, requestId));
                    }
                }, nodeId, path, data);
            }

            @Override
            protected SendMessageResult createFailedResult(Status status) {
                // A send that ends without an answer reports request id -1 with the failure
                // status.
                return new SendMessageResultImpl(status, -1);
            }
        });
    }

    @Override
    public PendingResult<Status> addListener(HllApiClient client, MessageListener listener) {
        return new ListenerRegistration(client.getLooper(), listener).add(client);
    }

    @Override
    public PendingResult<Status> removeListener(HllApiClient client, MessageListener listener) {
        return new ListenerRegistration(client.getLooper(), listener).remove(client);
    }

    /**
     * Immutable pair of the status and request id handed back to the caller.
     */
    private static class SendMessageResultImpl implements SendMessageResult {

        private final Status status;
        private final int requestId;

        SendMessageResultImpl(Status status, int requestId) {
            this.status = status;
            this.requestId = requestId;
        }

        @Override
        public Status getStatus() {
            return status;
        }

        @Override
        public int getRequestId() {
            return requestId;
        }
    }
}

/*
 * Forwards Play services messages to an hll MessageApi.MessageListener, logging each arrival and
 * converting the MessageEvent through ApiAdapter before the wrapped listener sees it.
 */
package com.renralia.android.common.internal.wrappers;

import com.google.android.gms.wearable.MessageEvent;
import com.renralia.android.common.internal.adapter.ApiAdapter;
import com.renralia.android.wearable.MessageApi;
import com.renralia.log.Logger;

public class MessageListenerWrapper implements com.google.android.gms.wearable.MessageApi.MessageListener {
    private MessageApi.MessageListener listener;

    /**
     * Delegating to the wrapped listener keeps hashCode consistent with equals, which also
     * compares wrapped listeners; a null listener would make both throw.
     */
    @Override
    public int hashCode() {
        return listener.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MessageListenerWrapper && listener.equals(((MessageListenerWrapper) o).listener);
    }

    public MessageListenerWrapper(MessageApi.MessageListener listener) {
        this.listener = listener;
    }

    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
        Logger.log("HllApiManager", "MessageListenerWrapper#onMessageReceived()");
        listener.onMessageReceived(ApiAdapter.toHllMessageEvent(messageEvent));
    }
}

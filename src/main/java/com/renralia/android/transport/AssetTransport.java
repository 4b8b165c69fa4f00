/*
 * Moves assets between this node and a peer as MultiQueueWriter messages: a fetch asks for an
 * asset, a set sends a stored asset file, and an ack confirms that one was stored. Outgoing
 * fetches and sets are kept in two maps keyed by asset id. An entry's timestamp is -1 once the
 * writer accepted it, onPieceDispatched moves it five minutes ahead, and sync resubmits any entry
 * whose time has come. Incoming messages go through onRequest: a fetch answers with a set, a set
 * stores the file through AssetStore and acks it, and an ack drops the pending set. A single
 * instance is managed by init and release.
 */
package com.renralia.android.transport;

import com.renralia.android.asset.AssetRef;
import com.renralia.android.transport.MultiQueueWriter.MessagePieceWrapper.RequestType;
import com.renralia.android.wearable.AppKey;
import com.renralia.android.wearable.protocol.messages.AckAssetRequest;
import com.renralia.android.wearable.protocol.messages.DataMessage;
import com.renralia.android.wearable.protocol.messages.FetchAssetRequest;
import com.renralia.android.wearable.protocol.messages.SetAssetRequest;
import com.renralia.log.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class AssetTransport implements MultiQueueWriter.PieceListener, RequestListener {

    private static AssetTransport instance;

    /**
     * Fetches awaiting the asset, guarded by locking the map; an entry is dropped when a set for
     * that asset id arrives.
     */
    private Map<String, PendingRequest<FetchAssetRequest>> fetchRequests = new HashMap<String, PendingRequest<FetchAssetRequest>>();
    /**
     * Sets awaiting an ack, guarded by locking the map; an entry is dropped on ack or when its
     * file no longer exists at sync time.
     */
    private Map<String, PendingRequest<AssetRef>> setRequests = new HashMap<String, PendingRequest<AssetRef>>();

    /**
     * Makes a repeated sync call return at once; reset in finally so an exception cannot leave it
     * stuck.
     */
    private boolean syncing = false;

    public static void init() {
        instance = new AssetTransport();
    }

    public static void release() {
        instance = null;
    }

    public static AssetTransport getInstance() {
        return instance;
    }

    /**
     * Fetches are sent first, and sets go out only when the writer's queue is empty afterwards, so
     * sets wait behind fetches. An entry is due when its timestamp is non-negative and not in the
     * future.
     */
    public void sync() {
        if (syncing) {
            Logger.debug("assetTransport", "it is syncing now, ignore duplicate request.");
            return;
        }

        syncing = true;
        try {
            Collection<PendingRequest<FetchAssetRequest>> copyFetchAssetRequests;
            synchronized (fetchRequests) {
                // Copies under the lock so the loop is unaffected by concurrent puts and removes,
                // and the lock is not held while submitting.
                copyFetchAssetRequests = new ArrayList<PendingRequest<FetchAssetRequest>>(fetchRequests.values());
            }
            try {
                for (PendingRequest<FetchAssetRequest> item : copyFetchAssetRequests) {
                    if (item.timestamp >= 0 && item.timestamp <= System.currentTimeMillis()) {
                        DataMessage request = new DataMessage();
                        request.fetchAssetRequest = item.value;
                        MultiQueueWriter.getInstance().submitRequest(request);
                    }
                }
            } catch (Exception e) {
                Logger.error("assetTransport", "Send fetch asset request to writer failed.");
            }

            if (!MultiQueueWriter.getInstance().isRequestQueueEmpty()) {
                return;
            }

            Collection<PendingRequest<AssetRef>> copySetAssetRequests;
            synchronized (setRequests) {
                copySetAssetRequests = new ArrayList<PendingRequest<AssetRef>>(setRequests.values());
            }
            try {
                for (PendingRequest<AssetRef> item : copySetAssetRequests) {
                    if (item.timestamp >= 0 && System.currentTimeMillis() >= item.timestamp) {
                        DataMessage req = buildSetAssetMessage(item.value);
                        // A null message means the file is gone from the store, so the entry is
                        // dropped instead of being retried forever.
                        if (req == null) {
                            synchronized (setRequests) {
                                setRequests.remove(item.value.digest.getId());
                            }
                            continue;
                        }
                        MultiQueueWriter.getInstance().submitRequest(req);
                    }
                }
            } catch (Exception e) {
                Logger.error("assetTransport", "Send set asset request to writer failed.");
            }
        } finally {
            syncing = false;
        }
    }

    private static class PendingRequest<T> {
        public T value;
        // Time from which the request may be resent; negative while it waits in the writer
        public long timestamp;

        /**
         * Starting at the current time makes a new entry due at once, unless the writer accepts it
         * and the timestamp is set to -1.
         */
        public PendingRequest(T v) {
            this.value = v;
            this.timestamp = System.currentTimeMillis();
        }
    }

    @Override
    public void onRequest(DataMessage message) {
        if (message.fetchAssetRequest != null) {
            FetchAssetRequest fetchRequest = message.fetchAssetRequest;
            AppKey appKey = AppKey.of(fetchRequest.getPackageName(), fetchRequest.getSignature());
            AssetRef ref = AssetRef.create(appKey, fetchRequest.getAssetId());
            // A fetch is answered only when the asset exists locally under that package and
            // signature key.
            File fs = AssetStore.getInstance().getAssetFile(ref);
            if (fs == null) {
                Logger.debug("assetTransport", "handleFetchAsset: " + ref + ", no FD returned, no permission?");
            } else {
                sendSetAsset(ref);
            }
        }
        if (message.setAssetRequest != null && message.attachment != null) {
            SetAssetRequest setAssetRequest = message.setAssetRequest;
            // The file pieces were written to the attachment's temp file.
            if (message.attachment != null) setAssetRequest.setFilePath(message.attachment.getPath());
            AppKey appKey = AppKey.of(setAssetRequest.getPackageName(), setAssetRequest.getSignature());
            String assetId = setAssetRequest.getAssetId();

            Logger.debug("assetTransport", "handleSetAsset file: " + setAssetRequest.getFilePath() + " id: " + assetId + " appkey: " + appKey.packageName);

            // Returning here, or at the missing-file check below, also skips any ack carried in
            // the same message.
            if (!setAssetRequest.hasFilePath()) {
                return;
            }

            File file = new File(setAssetRequest.getFilePath());
            if (!file.exists()) {
                return;
            }

            Logger.debug("assetTransport", "handleSetAsset file size: " + file.length());

            // The fetch entry is dropped before storing, so even a rejected file ends the fetch's
            // resends.
            synchronized (fetchRequests) {
                fetchRequests.remove(assetId);
            }
            AssetRef ref = AssetRef.create(appKey, assetId);
            // Acked only when the store accepts the file, which includes the case where the asset
            // already existed.
            if (AssetStore.getInstance().setAssetFromFile(ref, file) != null) {
                sendAckAsset(assetId);
            }

            // Called whether or not the store accepted the file.
            DataItemService.getInstance().onAssetReceived(ref);
        }
        if (message.ackRequest != null) {
            AckAssetRequest ackRequest = message.ackRequest;
            String assetId = ackRequest.getAssetId();
            synchronized (setRequests) {
                setRequests.remove(assetId);
            }
        }
    }

    /**
     * Returns null when the asset id is invalid or its file is missing; otherwise the message
     * carries the file's absolute local path.
     */
    private DataMessage buildSetAssetMessage(AssetRef ref) {
        File fs = AssetStore.getInstance().getAssetFile(ref);
        if (fs == null) {
            return null;
        }
        SetAssetRequest setAssetRequest = new SetAssetRequest()
                .setAssetId(ref.digest.getId())
                .setPackageName(ref.appKey.packageName)
                .setSignature(ref.appKey.signature)
                .setFilePath(fs.getAbsolutePath());
        DataMessage message = new DataMessage();
        message.setAssetRequest = setAssetRequest;
        return message;
    }

    /**
     * Does nothing for an id that already has a pending set, so repeated fetches do not queue
     * duplicates. The entry is kept even when the writer refuses it, leaving it due for the next
     * sync.
     */
    private void sendSetAsset(AssetRef ref) {
        DataMessage message = buildSetAssetMessage(ref);
        if (message == null) {
            return;
        }
        try {
            if (!setRequests.containsKey(ref.digest.getId())) {
                PendingRequest<AssetRef> pr = new PendingRequest<AssetRef>(ref);
                if (MultiQueueWriter.getInstance().submitRequest(message)) {
                    pr.timestamp = -1;
                }
                synchronized (setRequests) {
                    setRequests.put(ref.digest.getId(), pr);
                }
                Logger.debug("assetTransport", "Sending SetAsset message for " + ref.digest.getId());
            }
        } catch (Exception e) {
            Logger.debug("assetTransport", "Send SetAsset request to writer failed.");
        }
    }

    /**
     * Unlike sets, there is no duplicate check: a new fetch replaces any pending entry for the
     * same asset id.
     */
    public void sendFetchAsset(AssetRef ref) {
        FetchAssetRequest fetchRequest = new FetchAssetRequest()
                .setAssetId(ref.digest.getId())
                .setPackageName(ref.appKey.packageName)
                .setSignature(ref.appKey.signature);

        DataMessage message = new DataMessage();
        message.fetchAssetRequest = fetchRequest;
        try {
            PendingRequest<FetchAssetRequest> pr = new PendingRequest<FetchAssetRequest>(fetchRequest);
            if (MultiQueueWriter.getInstance().submitRequest(message)) {
                pr.timestamp = -1;
            }
            synchronized (fetchRequests) {
                fetchRequests.put(ref.digest.getId(), pr);
            }
            Logger.debug("assetTransport", "Sending FetchAsset message for " + ref.digest.getId());
        } catch (Exception e) {
            Logger.debug("assetTransport", "Send FetchAsset request to writer failed.");
        }
    }

    /**
     * Acks are not tracked and never resent.
     */
    private void sendAckAsset(String assetId) {
        AckAssetRequest ackAssetRequest = new AckAssetRequest().setAssetId(assetId);

        DataMessage message = new DataMessage();
        message.ackRequest = ackAssetRequest;
        try {
            MultiQueueWriter.getInstance().submitRequest(message);
            Logger.debug("assetTransport", "Sending AckAsset message for " + assetId);
        } catch (Exception e) {
            Logger.debug("assetTransport", "Send acl asset request to writer failed.");
        }
    }

    @Override
    public void onPieceDispatched(RequestType requestType, String refId) {
        if (RequestType.FetchRequest == requestType) {
            synchronized (fetchRequests) {
                final PendingRequest<FetchAssetRequest> pr = fetchRequests.get(refId);
                if (pr != null) {
                    pr.timestamp = System.currentTimeMillis() + 300000L;
                }
            }
        } else if (RequestType.SetRequest == requestType) {
            synchronized (setRequests) {
                final PendingRequest<AssetRef> pr = setRequests.get(refId);
                if (pr != null) {
                    pr.timestamp = System.currentTimeMillis() + 300000L;
                }
            }
        }
    }
}

/*
 * Carries one received message across the binder (request id, sending node id, path and payload)
 * and is itself the MessageEvent given to listeners. CREATOR reads the fields in exactly the order
 * writeToParcel writes them. A null node id, path or payload comes back as null. The two
 * constructors take the same values with the first two arguments swapped.
 */
package com.renralia.android.wearable.internal;

import android.os.Parcel;
import android.os.Parcelable;

import com.renralia.android.common.internal.safeparcel.SafeParcelable;
import com.renralia.android.wearable.MessageEvent;

/**
 * The message event implementation carried across the binder: request id, source node id, path
 * and payload.
 */
public class MessageEventHolder implements MessageEvent, SafeParcelable {

    public static final Parcelable.Creator<MessageEventHolder> CREATOR = new Parcelable.Creator<MessageEventHolder>() {
        @Override
        public MessageEventHolder createFromParcel(Parcel source) {
            // Read in the order writeToParcel writes: request id, source node id, path, data.
            int requestId = source.readInt();
            String sourceNodeId = source.readString();
            String path = source.readString();
            byte[] data = source.createByteArray();
            return new MessageEventHolder(requestId, sourceNodeId, path, data);
        }

        @Override
        public MessageEventHolder[] newArray(int size) {
            return new MessageEventHolder[size];
        }
    };

    private final int requestId;
    private final String sourceNodeId;
    private final String path;
    private final byte[] data;

    public MessageEventHolder(int requestId, String sourceNodeId, String path, byte[] data) {
        this.requestId = requestId;
        this.sourceNodeId = sourceNodeId;
        this.path = path;
        this.data = data;
    }

    /**
     * Same fields with sourceNodeId first; the int and String types differ, so the argument order
     * selects the constructor.
     */
    public MessageEventHolder(String sourceNodeId, int requestId, String path, byte[] data) {
        this(requestId, sourceNodeId, path, data);
    }

    @Override
    public int getRequestId() {
        return requestId;
    }

    @Override
    public String getPath() {
        return path;
    }

    @Override
    public byte[] getData() {
        // Returns the stored array itself, so a caller that changes it also changes the event.
        return data;
    }

    @Override
    public String getSourceNodeId() {
        return sourceNodeId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(requestId);
        dest.writeString(sourceNodeId);
        dest.writeString(path);
        // Written last to match CREATOR, which reads the payload last.
        dest.writeByteArray(data);
    }

    @Override
    public String toString() {
        // Shows the payload size, never its bytes.
        return "MessageEventHolder[requestId=" + requestId + ", sourceNodeId=" + sourceNodeId
                + ", path=" + path + ", dataSize=" + (data == null ? "null" : data.length) + "]";
    }
}

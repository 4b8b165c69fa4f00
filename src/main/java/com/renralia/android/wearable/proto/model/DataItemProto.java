/*
 * Holds one data item and converts it to and from protobuf wire format through the nano runtime.
 * writeTo omits every field left at its default (false, zero, empty or null).
 * computeSerializedSize repeats exactly those checks, so the size it reports matches what writeTo
 * emits. mergeFrom reads tags until the input ends, overwriting scalar fields and appending
 * assets, so merging into an instance that already has assets keeps them.
 */
package com.renralia.android.wearable.proto.model;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;

import java.io.IOException;

/**
 * A data item as stored in the "content" column of DataItemRecord and as sent to the peer in
 * DataMessage.dataItem (type 7). timestamp is the item's sequence id; ready marks a deletion; nodeId
 * is the node the item belongs to.
 */
public final class DataItemProto extends MessageNano {

    private boolean ready;
    private String packageName = "";
    private String signatureDigest = "";
    private String path = "";
    private long timestamp;
    private String nodeId = "";
    // Null when the item has no data.
    private byte[] data;
    /**
     * Public and mutable; null entries are skipped when writing and sizing, and an empty array
     * writes nothing.
     */
    public AssetProto[] assets = new AssetProto[0];

    public static DataItemProto parseFrom(byte[] bytes) throws InvalidProtocolBufferNanoException {
        // Starts from a fresh instance, so any field absent from the bytes keeps its default;
        // malformed input raises the declared exception.
        return MessageNano.mergeFrom(new DataItemProto(), bytes);
    }

    public boolean isReady() {
        return ready;
    }

    public DataItemProto setReady(boolean ready) {
        this.ready = ready;
        return this;
    }

    public String getPackageName() {
        return packageName;
    }

    public DataItemProto setPackageName(String packageName) {
        this.packageName = packageName;
        return this;
    }

    public String getSignatureDigest() {
        return signatureDigest;
    }

    public DataItemProto setSignatureDigest(String signatureDigest) {
        this.signatureDigest = signatureDigest;
        return this;
    }

    public String getPath() {
        return path;
    }

    public DataItemProto setPath(String path) {
        this.path = path;
        return this;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public DataItemProto setTimestamp(long timestamp) {
        this.timestamp = timestamp;
        return this;
    }

    public String getNodeId() {
        return nodeId;
    }

    public DataItemProto setNodeId(String nodeId) {
        this.nodeId = nodeId;
        return this;
    }

    public byte[] getData() {
        return data;
    }

    public DataItemProto setData(byte[] data) {
        this.data = data;
        return this;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
        // ready is written only when true and timestamp only when non-zero, so false and 0 both
        // parse back as the defaults.
        if (ready) {
            output.writeBool(1, ready);
        }
        if (!packageName.isEmpty()) {
            output.writeString(2, packageName);
        }
        if (!signatureDigest.isEmpty()) {
            output.writeString(3, signatureDigest);
        }
        if (!path.isEmpty()) {
            output.writeString(4, path);
        }
        if (timestamp != 0L) {
            output.writeInt64(5, timestamp);
        }
        if (!nodeId.isEmpty()) {
            output.writeString(6, nodeId);
        }
        // Tests for null rather than length. An empty array is still written as a zero-length
        // field and parses back as non-null, while null writes nothing and stays null after
        // parsing.
        if (data != null) {
            output.writeBytes(7, data);
        }
        for (AssetProto asset : assets) {
            if (asset != null) {
                output.writeMessage(8, asset);
            }
        }
    }

    @Override
    protected int computeSerializedSize() {
        int size = 0;
        if (ready) {
            size += CodedOutputByteBufferNano.computeBoolSize(1, ready);
        }
        if (!packageName.isEmpty()) {
            size += CodedOutputByteBufferNano.computeStringSize(2, packageName);
        }
        if (!signatureDigest.isEmpty()) {
            size += CodedOutputByteBufferNano.computeStringSize(3, signatureDigest);
        }
        if (!path.isEmpty()) {
            size += CodedOutputByteBufferNano.computeStringSize(4, path);
        }
        if (timestamp != 0L) {
            size += CodedOutputByteBufferNano.computeInt64Size(5, timestamp);
        }
        if (!nodeId.isEmpty()) {
            size += CodedOutputByteBufferNano.computeStringSize(6, nodeId);
        }
        if (data != null) {
            size += CodedOutputByteBufferNano.computeBytesSize(7, data);
        }
        for (AssetProto asset : assets) {
            if (asset != null) {
                size += CodedOutputByteBufferNano.computeMessageSize(8, asset);
            }
        }
        return size;
    }

    @Override
    public DataItemProto mergeFrom(CodedInputByteBufferNano input) throws IOException {
        while (true) {
            int tag = input.readTag();
            switch (tag) {
                case 0:
                    return this;
                // Each tag is the field number times 8 plus the wire type: 8 is field 1 and 40 is
                // field 5, both varints, and 18 through 66 are fields 2 to 8, length-delimited.
                case 8:
                    ready = input.readBool();
                    break;
                case 18:
                    packageName = input.readString();
                    break;
                case 26:
                    signatureDigest = input.readString();
                    break;
                case 34:
                    path = input.readString();
                    break;
                case 40:
                    timestamp = input.readInt64();
                    break;
                case 50:
                    nodeId = input.readString();
                    break;
                case 58:
                    data = input.readBytes();
                    break;
                case 66: {
                    // Appends the run of consecutive asset entries to those already read.
                    int count = WireFormatNano.getRepeatedFieldArrayLength(input, 66);
                    // The count includes the entry whose tag was just read, and the input is left
                    // at that entry. For example, with 1 asset held and 3 consecutive entries,
                    // merged has 4 slots and slots 1 to 3 are filled.
                    AssetProto[] merged = new AssetProto[assets.length + count];
                    System.arraycopy(assets, 0, merged, 0, assets.length);
                    for (int i = assets.length; i < merged.length - 1; i++) {
                        merged[i] = new AssetProto();
                        input.readMessage(merged[i]);
                        // Consumes the next entry's tag, which the count guarantees is 66. The
                        // last entry is read after the loop without this step, so the outer
                        // readTag sees whatever follows the run.
                        input.readTag();
                    }
                    merged[merged.length - 1] = new AssetProto();
                    input.readMessage(merged[merged.length - 1]);
                    assets = merged;
                    break;
                }
                default:
                    if (!WireFormatNano.parseUnknownField(input, tag)) {
                        // A false return, which an end-group tag produces, stops parsing and keeps
                        // the fields read so far.
                        return this;
                    }
                    break;
            }
        }
    }
}

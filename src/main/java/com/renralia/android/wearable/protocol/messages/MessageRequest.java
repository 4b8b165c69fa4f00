/*
 * Six fields, four strings, an int and a byte array, encoded as protobuf fields 1 to 6 and carried
 * inside DataMessage field 2. writeTo and computeSerializedSize apply matching presence checks, so
 * the precomputed size agrees with the bytes written, and mergeFrom restores the fields on the
 * receiving side. Strings default to "" and are left out when empty; the payload is left out only
 * when null.
 */
package com.renralia.android.wearable.protocol.messages;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;

import java.io.IOException;

/**
 * An app message sent to the peer (DataMessage type 0): path and payload, the sending node and the
 * sending app's package and signature.
 */
public final class MessageRequest extends MessageNano {

    /**
     * Setters must not be given null strings, because writeTo and computeSerializedSize call
     * isEmpty on each one.
     */
    private String sourceNodeId = "";
    private String path = "";
    private String packageName = "";
    private String signature = "";
    /**
     * Written only when non-zero, so a request id of 0 reads back the same as no id.
     */
    private int requestId;
    // Null when the message has no payload.
    private byte[] data;

    public String getSourceNodeId() {
        return sourceNodeId;
    }

    public MessageRequest setSourceNodeId(String sourceNodeId) {
        this.sourceNodeId = sourceNodeId;
        return this;
    }

    public String getPath() {
        return path;
    }

    public MessageRequest setPath(String path) {
        this.path = path;
        return this;
    }

    public String getPackageName() {
        return packageName;
    }

    public MessageRequest setPackageName(String packageName) {
        this.packageName = packageName;
        return this;
    }

    public String getSignature() {
        return signature;
    }

    public MessageRequest setSignature(String signature) {
        this.signature = signature;
        return this;
    }

    public int getRequestId() {
        return requestId;
    }

    public MessageRequest setRequestId(int requestId) {
        this.requestId = requestId;
        return this;
    }

    public byte[] getData() {
        return data;
    }

    /**
     * The array is stored as given, not copied. Changing its contents before serialization changes
     * what is sent.
     */
    public MessageRequest setData(byte[] data) {
        this.data = data;
        return this;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
        if (!sourceNodeId.isEmpty()) {
            output.writeString(1, sourceNodeId);
        }
        if (!path.isEmpty()) {
            output.writeString(2, path);
        }
        if (!packageName.isEmpty()) {
            output.writeString(3, packageName);
        }
        if (!signature.isEmpty()) {
            output.writeString(4, signature);
        }
        // A negative requestId is still written, as a ten-byte varint.
        if (requestId != 0) {
            output.writeInt32(5, requestId);
        }
        // The payload is tested for null, not length. An empty payload is still written as tag 50
        // with length 0 and parses back as a non-null empty array, while a null payload is omitted
        // and stays null on the receiver.
        if (data != null) {
            output.writeBytes(6, data);
        }
    }

    @Override
    protected int computeSerializedSize() {
        int size = 0;
        if (!sourceNodeId.isEmpty()) {
            size += CodedOutputByteBufferNano.computeStringSize(1, sourceNodeId);
        }
        if (!path.isEmpty()) {
            size += CodedOutputByteBufferNano.computeStringSize(2, path);
        }
        if (!packageName.isEmpty()) {
            size += CodedOutputByteBufferNano.computeStringSize(3, packageName);
        }
        if (!signature.isEmpty()) {
            size += CodedOutputByteBufferNano.computeStringSize(4, signature);
        }
        if (requestId != 0) {
            size += CodedOutputByteBufferNano.computeInt32Size(5, requestId);
        }
        // For example, a 100-byte payload adds 1 tag byte, 1 length byte and 100 data bytes: 102
        // in all.
        if (data != null) {
            size += CodedOutputByteBufferNano.computeBytesSize(6, data);
        }
        return size;
    }

    @Override
    public MessageRequest mergeFrom(CodedInputByteBufferNano input) throws IOException {
        while (true) {
            int tag = input.readTag();
            switch (tag) {
                case 0:
                    return this;
                case 10:
                    sourceNodeId = input.readString();
                    break;
                case 18:
                    path = input.readString();
                    break;
                case 26:
                    packageName = input.readString();
                    break;
                case 34:
                    signature = input.readString();
                    break;
                case 40:
                    requestId = input.readInt32();
                    break;
                // Tag 50 is field 6, length-delimited; tag 40 above is field 5 as a varint.
                case 50:
                    data = input.readBytes();
                    break;
                default:
                    if (!WireFormatNano.parseUnknownField(input, tag)) {
                        return this;
                    }
                    break;
            }
        }
    }
}

/*
 * Serializes an asset's two string fields in protobuf wire format through the nano runtime.
 * writeTo and computeSerializedSize skip empty strings under the same conditions, and mergeFrom
 * reads the fields back by tag, leaving any absent field empty.
 */
package com.renralia.android.wearable.proto.model;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;

import java.io.IOException;

/**
 * One asset of a data item: its key in the item and the digest that names the asset file.
 */
public final class AssetProto extends MessageNano {

    private String dataItemKey = "";
    private String digest = "";

    public String getDataItemKey() {
        return dataItemKey;
    }

    public AssetProto setDataItemKey(String dataItemKey) {
        this.dataItemKey = dataItemKey;
        return this;
    }

    public String getDigest() {
        return digest;
    }

    public AssetProto setDigest(String digest) {
        this.digest = digest;
        return this;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
        if (!dataItemKey.isEmpty()) {
            output.writeString(1, dataItemKey);
        }
        if (!digest.isEmpty()) {
            output.writeString(2, digest);
        }
    }

    @Override
    protected int computeSerializedSize() {
        int size = 0;
        // Must test the same conditions as writeTo, or the reported size will not match the bytes
        // written. For example, key "a" with an empty digest gives 3 bytes: one tag byte, one
        // length byte and one character.
        if (!dataItemKey.isEmpty()) {
            size += CodedOutputByteBufferNano.computeStringSize(1, dataItemKey);
        }
        if (!digest.isEmpty()) {
            size += CodedOutputByteBufferNano.computeStringSize(2, digest);
        }
        return size;
    }

    @Override
    public AssetProto mergeFrom(CodedInputByteBufferNano input) throws IOException {
        while (true) {
            int tag = input.readTag();
            switch (tag) {
                // A tag of 0 means the input is exhausted.
                case 0:
                    return this;
                // 10 is field 1 with wire type 2, a length-delimited string; the 18 below is field
                // 2.
                case 10:
                    dataItemKey = input.readString();
                    break;
                case 18:
                    digest = input.readString();
                    break;
                default:
                    // Unknown fields are skipped; a false return, which an end-group tag produces,
                    // ends the message.
                    if (!WireFormatNano.parseUnknownField(input, tag)) {
                        return this;
                    }
                    break;
            }
        }
    }
}

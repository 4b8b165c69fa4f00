/*
 * Carries one string, the asset id, as protobuf field 1. writeTo and computeSerializedSize skip it
 * under the same condition, so the length the nano runtime computes before writing matches the
 * bytes written, and mergeFrom reads it back on the receiving side.
 */
package com.renralia.android.wearable.protocol.messages;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;

import java.io.IOException;

/**
 * Confirms that the asset with this id arrived, so the sender stops resending its SetAssetRequest.
 */
public final class AckAssetRequest extends MessageNano {

    private String assetId = "";

    public String getAssetId() {
        return assetId;
    }

    public AckAssetRequest setAssetId(String assetId) {
        this.assetId = assetId;
        return this;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
        // An empty id is not written at all, so an empty id and an absent one both parse back as
        // "".
        if (!assetId.isEmpty()) {
            output.writeString(1, assetId);
        }
    }

    @Override
    protected int computeSerializedSize() {
        int size = 0;
        if (!assetId.isEmpty()) {
            size += CodedOutputByteBufferNano.computeStringSize(1, assetId);
        }
        return size;
    }

    @Override
    public AckAssetRequest mergeFrom(CodedInputByteBufferNano input) throws IOException {
        while (true) {
            int tag = input.readTag();
            switch (tag) {
                case 0:
                    return this;
                // Tag 10 is field 1 with wire type 2, length-delimited (1 << 3 | 2). Tag 0 means
                // the input is exhausted.
                case 10:
                    assetId = input.readString();
                    break;
                default:
                    // Unknown fields are skipped and dropped. parseUnknownField returns false only
                    // on an end-group tag, which ends this message.
                    if (!WireFormatNano.parseUnknownField(input, tag)) {
                        return this;
                    }
                    break;
            }
        }
    }
}

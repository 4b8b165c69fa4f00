/*
 * Carries a single long, the sequence id, as protobuf field 1 inside DataMessage field 4. writeTo
 * and computeSerializedSize both skip it when it is zero, and mergeFrom reads it back as an int64
 * varint.
 */
package com.renralia.android.wearable.protocol.messages;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;

import java.io.IOException;

/**
 * Asks the peer for every data item newer than seqId (DataMessage type 6); -1 asks for all.
 */
public final class SyncRequest extends MessageNano {

    private long seqId;

    public long getSeqId() {
        return seqId;
    }

    public SyncRequest setSeqId(long seqId) {
        this.seqId = seqId;
        return this;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
        // A seqId of 0 is not written and reads back as 0. A seqId of -1 is written as a ten-byte
        // varint, so computeSerializedSize gives 1 + 10 = 11 bytes for it.
        if (seqId != 0L) {
            output.writeInt64(1, seqId);
        }
    }

    @Override
    protected int computeSerializedSize() {
        int size = 0;
        if (seqId != 0L) {
            size += CodedOutputByteBufferNano.computeInt64Size(1, seqId);
        }
        return size;
    }

    @Override
    public SyncRequest mergeFrom(CodedInputByteBufferNano input) throws IOException {
        while (true) {
            int tag = input.readTag();
            switch (tag) {
                case 0:
                    return this;
                // Tag 8 is field 1 with varint wire type 0.
                case 8:
                    seqId = input.readInt64();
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

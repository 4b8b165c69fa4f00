/*
 * Holds one byte array and four int counters that let the receiver place the slice: writer queue,
 * position, kind and count. writeTo emits only non-default fields and computeSerializedSize counts
 * the same ones, so a piece with queue 0 and index 0 carries just its data, type and total. parse
 * decodes a whole received array through mergeFrom.
 */
package com.renralia.android.wearable.protocol.messages;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;

import java.io.IOException;

/**
 * One unit sent on a channel: a slice of at most 16 KiB of a serialized DataMessage (piece type 0)
 * or of the file that follows a set-asset message (piece type 1), numbered by index within total
 * on one writer queue.
 */
public final class MessagePiece extends MessageNano {

    /**
     * Starts as the shared empty array rather than null, so the length checks below never meet
     * null unless setData is given null. Callers must not pass null.
     */
    private byte[] data = WireFormatNano.EMPTY_BYTES;
    private int queueId;
    private int index;
    private int pieceType;
    private int total;

    public static MessagePiece parse(byte[] bytes) throws InvalidProtocolBufferNanoException {
        return MessageNano.mergeFrom(new MessagePiece(), bytes);
    }

    public byte[] getData() {
        return data;
    }

    public MessagePiece setData(byte[] data) {
        this.data = data;
        return this;
    }

    public int getQueueId() {
        return queueId;
    }

    public MessagePiece setQueueId(int queueId) {
        this.queueId = queueId;
        return this;
    }

    public int getIndex() {
        return index;
    }

    public MessagePiece setIndex(int index) {
        this.index = index;
        return this;
    }

    public int getPieceType() {
        return pieceType;
    }

    public MessagePiece setPieceType(int pieceType) {
        this.pieceType = pieceType;
        return this;
    }

    public int getTotal() {
        return total;
    }

    public MessagePiece setTotal(int total) {
        this.total = total;
        return this;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
        // An empty data array and every zero counter are left off the wire. On parse they come
        // back as the same defaults, so index 0 and a missing index look identical.
        if (data.length != 0) {
            output.writeBytes(1, data);
        }
        // Counters are plain int32 varints. A value under 128 takes one byte; a negative value
        // takes ten.
        if (queueId != 0) {
            output.writeInt32(2, queueId);
        }
        if (index != 0) {
            output.writeInt32(3, index);
        }
        if (pieceType != 0) {
            output.writeInt32(4, pieceType);
        }
        if (total != 0) {
            output.writeInt32(5, total);
        }
    }

    @Override
    protected int computeSerializedSize() {
        int size = 0;
        // For a full 16 KiB slice this is 1 tag byte, 3 length bytes (16384 exceeds the 2-byte
        // varint limit of 16383) and 16384 data bytes: 16388 in all.
        if (data.length != 0) {
            size += CodedOutputByteBufferNano.computeBytesSize(1, data);
        }
        if (queueId != 0) {
            size += CodedOutputByteBufferNano.computeInt32Size(2, queueId);
        }
        if (index != 0) {
            size += CodedOutputByteBufferNano.computeInt32Size(3, index);
        }
        if (pieceType != 0) {
            size += CodedOutputByteBufferNano.computeInt32Size(4, pieceType);
        }
        if (total != 0) {
            size += CodedOutputByteBufferNano.computeInt32Size(5, total);
        }
        return size;
    }

    @Override
    public MessagePiece mergeFrom(CodedInputByteBufferNano input) throws IOException {
        while (true) {
            int tag = input.readTag();
            switch (tag) {
                case 0:
                    return this;
                // Tag 10 is the length-delimited data field. The varint tags below are the field
                // number times 8: 16, 24, 32 and 40 for fields 2 to 5.
                case 10:
                    data = input.readBytes();
                    break;
                case 16:
                    queueId = input.readInt32();
                    break;
                case 24:
                    index = input.readInt32();
                    break;
                case 32:
                    pieceType = input.readInt32();
                    break;
                case 40:
                    total = input.readInt32();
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

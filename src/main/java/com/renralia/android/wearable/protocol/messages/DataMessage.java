/*
 * Bundles at most one request of each kind into one protobuf message with fields 1 through 10. A
 * sender sets type and the requests it needs; writeTo, sized in advance by computeSerializedSize,
 * emits only the set ones, each nested message behind its own length prefix. parse builds a fresh
 * instance and runs mergeFrom over the whole array, so every request field that was not on the
 * wire stays null on the receiver.
 */
package com.renralia.android.wearable.protocol.messages;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;
import com.renralia.android.wearable.proto.model.DataItemProto;

import java.io.IOException;

/**
 * The unit exchanged between the data layers of phone and watch; MultiQueueWriter splits it into
 * MessagePieces and MultiQueueReader puts it back together. Each receiver acts on the request
 * fields that are set. type: 0 message, 1 connect, 6 sync, 7 data item.
 */
public final class DataMessage extends MessageNano {

    /**
     * Written only when non-zero, so type 0 is not on the wire and a receiver reads it as the
     * default 0.
     */
    private int type;
    /**
     * These public request fields stay null until they are assigned or until mergeFrom meets their
     * tag.
     */
    public MessageRequest messageRequest;
    public ConnectRequest connectRequest;
    public SyncRequest syncRequest;
    public DataItemProto dataItem;
    public FetchAssetRequest fetchAssetRequest;
    public SetAssetRequest setAssetRequest;
    public AckAssetRequest ackRequest;
    // Non-null when file pieces follow the message pieces.
    public Attachment attachment;
    // A command for the mock transport ("stop", "stop-remote").
    public String content;

    /**
     * Throws InvalidProtocolBufferNanoException for malformed or truncated bytes. An empty array
     * yields all defaults: type 0 and every request field null.
     */
    public static DataMessage parse(byte[] bytes) throws InvalidProtocolBufferNanoException {
        return MessageNano.mergeFrom(new DataMessage(), bytes);
    }

    public DataMessage setType(int type) {
        this.type = type;
        return this;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
        if (type != 0) {
            output.writeInt32(1, type);
        }
        // The null checks here mirror those in computeSerializedSize field for field. A field
        // added to one method and not the other makes the precomputed size disagree with the
        // written bytes.
        if (messageRequest != null) {
            output.writeMessage(2, messageRequest);
        }
        if (connectRequest != null) {
            output.writeMessage(3, connectRequest);
        }
        if (syncRequest != null) {
            output.writeMessage(4, syncRequest);
        }
        if (dataItem != null) {
            output.writeMessage(5, dataItem);
        }
        if (fetchAssetRequest != null) {
            output.writeMessage(6, fetchAssetRequest);
        }
        if (setAssetRequest != null) {
            output.writeMessage(7, setAssetRequest);
        }
        if (ackRequest != null) {
            output.writeMessage(8, ackRequest);
        }
        // Attachment overrides neither writeTo nor computeSerializedSize, so it goes out as tag 74
        // followed by a zero length. Its presence alone carries the meaning.
        if (attachment != null) {
            output.writeMessage(9, attachment);
        }
        // Unlike the strings in the request types, content is tested for null rather than
        // emptiness. An empty command is therefore still written and parses back as "", not null.
        if (content != null) {
            output.writeString(10, content);
        }
    }

    @Override
    protected int computeSerializedSize() {
        int size = 0;
        if (type != 0) {
            size += CodedOutputByteBufferNano.computeInt32Size(1, type);
        }
        if (messageRequest != null) {
            size += CodedOutputByteBufferNano.computeMessageSize(2, messageRequest);
        }
        if (connectRequest != null) {
            size += CodedOutputByteBufferNano.computeMessageSize(3, connectRequest);
        }
        if (syncRequest != null) {
            size += CodedOutputByteBufferNano.computeMessageSize(4, syncRequest);
        }
        if (dataItem != null) {
            size += CodedOutputByteBufferNano.computeMessageSize(5, dataItem);
        }
        if (fetchAssetRequest != null) {
            size += CodedOutputByteBufferNano.computeMessageSize(6, fetchAssetRequest);
        }
        if (setAssetRequest != null) {
            size += CodedOutputByteBufferNano.computeMessageSize(7, setAssetRequest);
        }
        if (ackRequest != null) {
            size += CodedOutputByteBufferNano.computeMessageSize(8, ackRequest);
        }
        if (attachment != null) {
            size += CodedOutputByteBufferNano.computeMessageSize(9, attachment);
        }
        if (content != null) {
            size += CodedOutputByteBufferNano.computeStringSize(10, content);
        }
        return size;
    }

    @Override
    public DataMessage mergeFrom(CodedInputByteBufferNano input) throws IOException {
        while (true) {
            int tag = input.readTag();
            switch (tag) {
                case 0:
                    return this;
                case 8:
                    type = input.readInt32();
                    break;
                case 18:
                    // A nested field seen twice merges into the same instance rather than
                    // replacing it, following protobuf merge rules. For an inner field set in both
                    // copies, the later value wins.
                    if (messageRequest == null) {
                        messageRequest = new MessageRequest();
                    }
                    input.readMessage(messageRequest);
                    break;
                case 26:
                    if (connectRequest == null) {
                        connectRequest = new ConnectRequest();
                    }
                    input.readMessage(connectRequest);
                    break;
                case 34:
                    if (syncRequest == null) {
                        syncRequest = new SyncRequest();
                    }
                    input.readMessage(syncRequest);
                    break;
                case 42:
                    if (dataItem == null) {
                        dataItem = new DataItemProto();
                    }
                    input.readMessage(dataItem);
                    break;
                case 50:
                    if (fetchAssetRequest == null) {
                        fetchAssetRequest = new FetchAssetRequest();
                    }
                    input.readMessage(fetchAssetRequest);
                    break;
                case 58:
                    if (setAssetRequest == null) {
                        setAssetRequest = new SetAssetRequest();
                    }
                    input.readMessage(setAssetRequest);
                    break;
                case 66:
                    if (ackRequest == null) {
                        ackRequest = new AckAssetRequest();
                    }
                    input.readMessage(ackRequest);
                    break;
                case 74:
                    // Attachment.mergeFrom discards every byte it reads, so a received attachment
                    // is always an empty object whose path stays "" until set.
                    if (attachment == null) {
                        attachment = new Attachment();
                    }
                    input.readMessage(attachment);
                    break;
                // Tag 82 is field 10 as a length-delimited string. Reading it again replaces the
                // earlier command.
                case 82:
                    content = input.readString();
                    break;
                default:
                    if (!WireFormatNano.parseUnknownField(input, tag)) {
                        return this;
                    }
                    break;
            }
        }
    }

    /**
     * Marks a message whose file follows as pieces of type 1. path is local and not sent: the
     * receiver sets it to the temp file the pieces are written to.
     */
    public static final class Attachment extends MessageNano {

        private String path = "";

        public String getPath() {
            return path;
        }

        public Attachment setPath(String path) {
            this.path = path;
            return this;
        }

        @Override
        public Attachment mergeFrom(CodedInputByteBufferNano input) throws IOException {
            while (true) {
                int tag = input.readTag();
                // Every tag is handed to parseUnknownField and skipped. The loop ends at end of
                // input (tag 0) or at an end-group tag, and path is left as it was.
                if (tag == 0 || !WireFormatNano.parseUnknownField(input, tag)) {
                    return this;
                }
            }
        }
    }
}

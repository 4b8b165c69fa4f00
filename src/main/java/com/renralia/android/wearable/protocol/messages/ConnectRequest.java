/*
 * Holds three strings that writeTo emits as protobuf fields 1, 2 and 3, in that order.
 * computeSerializedSize applies the same emptiness checks, so the length computed before writing
 * matches what writeTo produces, and mergeFrom restores the fields from the peer's bytes. Setters
 * return this, so a request can be built in one chained expression.
 */
package com.renralia.android.wearable.protocol.messages;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;

import java.io.IOException;

/**
 * The node handshake (DataMessage type 1): the sender's node id as key, its name, and the id of the
 * peer it believes it is connected to.
 */
public final class ConnectRequest extends MessageNano {

    /**
     * Setters must not be given null, because writeTo and computeSerializedSize call isEmpty on
     * each field.
     */
    private String key = "";
    private String name = "";
    private String nodeId = "";

    public String getKey() {
        return key;
    }

    public ConnectRequest setKey(String key) {
        this.key = key;
        return this;
    }

    public String getName() {
        return name;
    }

    public ConnectRequest setName(String name) {
        this.name = name;
        return this;
    }

    public String getNodeId() {
        return nodeId;
    }

    public ConnectRequest setNodeId(String nodeId) {
        this.nodeId = nodeId;
        return this;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
        // Each empty string is left off the wire. A receiver then sees that field as "" again,
        // because absent fields keep their initializers.
        if (!key.isEmpty()) {
            output.writeString(1, key);
        }
        if (!name.isEmpty()) {
            output.writeString(2, name);
        }
        if (!nodeId.isEmpty()) {
            output.writeString(3, nodeId);
        }
    }

    @Override
    protected int computeSerializedSize() {
        int size = 0;
        if (!key.isEmpty()) {
            size += CodedOutputByteBufferNano.computeStringSize(1, key);
        }
        if (!name.isEmpty()) {
            size += CodedOutputByteBufferNano.computeStringSize(2, name);
        }
        if (!nodeId.isEmpty()) {
            size += CodedOutputByteBufferNano.computeStringSize(3, nodeId);
        }
        return size;
    }

    @Override
    public ConnectRequest mergeFrom(CodedInputByteBufferNano input) throws IOException {
        while (true) {
            int tag = input.readTag();
            switch (tag) {
                case 0:
                    return this;
                // The string tags are the field number times 8 plus wire type 2: 10, 18 and 26 for
                // fields 1, 2 and 3. If a field appears twice, the later value overwrites the
                // earlier one.
                case 10:
                    key = input.readString();
                    break;
                case 18:
                    name = input.readString();
                    break;
                case 26:
                    nodeId = input.readString();
                    break;
                default:
                    // Any other field is skipped and lost. Parsing stops early only on an
                    // end-group tag.
                    if (!WireFormatNano.parseUnknownField(input, tag)) {
                        return this;
                    }
                    break;
            }
        }
    }
}

/*
 * Hand-written protobuf nano codecs for the two push messages. Each message writes a field only
 * when it differs from its default, and computeSerializedSize skips exactly the same fields, so
 * the size the runtime reserves matches the bytes written. mergeFrom reads tags until the input
 * ends, stores the known fields and skips unknown ones, so extra fields from a newer sender are
 * tolerated. DataMessage can only be parsed here and ControlMessage can only be serialised.
 */
package com.renralia.mqtt.messaging;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;

import java.io.IOException;

/**
 * Nano messages of the push channel over MQTT:
 * DataMessage{string name=1; string package_name=2; string payload=3; bool cached=4} comes from
 * the server under the tag "Push"; ControlMessage{int32 action=1 (1 register, 2 unregister);
 * string package_name=2; string name=3} goes to it under "PushControl".
 */
public final class PushProto {

    private PushProto() {
    }

    public static final class DataMessage extends MessageNano {
        // The alias the app registered; PushService drops a message whose name is not its alias.
        public String name = "";
        public String packageName = "";
        public String payload = "";
        public boolean cached = false;

        /**
         * Merges into a fresh message, so any field missing from the bytes keeps its empty or
         * false default.
         */
        public static DataMessage parseFrom(byte[] data) throws InvalidProtocolBufferNanoException {
            return MessageNano.mergeFrom(new DataMessage(), data);
        }

        @Override
        public void writeTo(CodedOutputByteBufferNano output) throws IOException {
            // Empty strings and false are left out of the output, and on reading they come back as
            // the same defaults.
            if (!name.isEmpty()) {
                output.writeString(1, name);
            }
            if (!packageName.isEmpty()) {
                output.writeString(2, packageName);
            }
            if (!payload.isEmpty()) {
                output.writeString(3, payload);
            }
            if (cached) {
                output.writeBool(4, cached);
            }
        }

        @Override
        protected int computeSerializedSize() {
            int size = 0;
            if (!name.isEmpty()) {
                size += CodedOutputByteBufferNano.computeStringSize(1, name);
            }
            if (!packageName.isEmpty()) {
                size += CodedOutputByteBufferNano.computeStringSize(2, packageName);
            }
            if (!payload.isEmpty()) {
                size += CodedOutputByteBufferNano.computeStringSize(3, payload);
            }
            if (cached) {
                size += CodedOutputByteBufferNano.computeBoolSize(4, cached);
            }
            return size;
        }

        @Override
        public DataMessage mergeFrom(CodedInputByteBufferNano input) throws IOException {
            while (true) {
                int tag = input.readTag();
                // Each tag is the field number shifted left three bits, plus the wire type. So 10
                // is field 1 length-delimited (1<<3|2), 18 is field 2, 26 is field 3, and 32 is
                // field 4 as a varint (4<<3|0).
                switch (tag) {
                    // A tag of 0 means the input is exhausted.
                    case 0:
                        return this;
                    case 10:
                        name = input.readString();
                        break;
                    case 18:
                        packageName = input.readString();
                        break;
                    case 26:
                        payload = input.readString();
                        break;
                    case 32:
                        cached = input.readBool();
                        break;
                    default:
                        // Skips an unknown field. A false result means an end-group tag, which
                        // stops parsing and keeps what was read so far.
                        if (!WireFormatNano.parseUnknownField(input, tag)) {
                            return this;
                        }
                        break;
                }
            }
        }
    }

    public static final class ControlMessage extends MessageNano {
        public int action = 0;
        public String packageName = "";
        public String name = "";

        /**
         * The nano runtime sizes the buffer through computeSerializedSize, then fills it through
         * writeTo.
         */
        public static byte[] toBytes(ControlMessage message) {
            return MessageNano.toByteArray(message);
        }

        @Override
        public void writeTo(CodedOutputByteBufferNano output) throws IOException {
            // An action of 0 is not sent, so the reader sees no action at all; actions 1 and 2
            // always go out. A negative value would take ten bytes as an int32 varint.
            if (action != 0) {
                output.writeInt32(1, action);
            }
            if (!packageName.isEmpty()) {
                output.writeString(2, packageName);
            }
            if (!name.isEmpty()) {
                output.writeString(3, name);
            }
        }

        @Override
        protected int computeSerializedSize() {
            int size = 0;
            if (action != 0) {
                size += CodedOutputByteBufferNano.computeInt32Size(1, action);
            }
            if (!packageName.isEmpty()) {
                size += CodedOutputByteBufferNano.computeStringSize(2, packageName);
            }
            if (!name.isEmpty()) {
                size += CodedOutputByteBufferNano.computeStringSize(3, name);
            }
            return size;
        }

        @Override
        public ControlMessage mergeFrom(CodedInputByteBufferNano input) throws IOException {
            while (true) {
                int tag = input.readTag();
                switch (tag) {
                    case 0:
                        return this;
                    // 8 is field 1 as a varint (1<<3|0).
                    case 8:
                        action = input.readInt32();
                        break;
                    case 18:
                        packageName = input.readString();
                        break;
                    case 26:
                        name = input.readString();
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
}

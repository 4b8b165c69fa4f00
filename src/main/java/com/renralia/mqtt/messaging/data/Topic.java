/*
 * Defines five protobuf-lite message types with their builders. TopicMessage is an envelope that
 * can carry up to four optional nested messages: MatchMessage, MatchResultMessage, TransferMessage
 * and TransferResultMessage. Each message type records field presence in a private bitField and is
 * read by its static PARSER, which runs a constructor that loops over wire tags. writeTo emits
 * only the fields whose presence bit is set. Builders collect values through setters or mergeFrom,
 * and buildPartial copies both the values and the presence bits into a new message. Messages have
 * no setters, so after construction only their cached size, their initialized flag and the String
 * or ByteString form of their ids change.
 */
package com.renralia.mqtt.messaging.data;

import com.google.protobuf.AbstractMessageLite;
import com.google.protobuf.AbstractParser;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLite;
import com.google.protobuf.MessageLiteOrBuilder;
import com.google.protobuf.Parser;

import java.io.InputStream;

/**
 * Only a holder for the nested message classes. It declares no fields or methods of its own.
 */
public final class  Topic {
    /**
     * Marker interface shared by TransferResultMessage and its builder. It adds nothing to
     * MessageLiteOrBuilder.
     */
    public interface TransferResultMessageOrBuilder extends MessageLiteOrBuilder {
    }

    /**
     * Message with one optional boolean, isSucc, at field number 1. Bit 0x1 of bitField records
     * whether it is present.
     */
    public static final class TransferResultMessage extends GeneratedMessageLite implements TransferResultMessageOrBuilder {
        /**
         * Shared parser for this type. parsePartialFrom builds each message through the stream
         * constructor below. Every static parseFrom in this class ends there through the library's
         * AbstractParser methods.
         */
        public static Parser<TransferResultMessage> PARSER = new AbstractParser() {
            @Override public TransferResultMessage parsePartialFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
                return new TransferResultMessage(input, extensionRegistry);
            }
        };

        /**
         * The single empty instance. Builders and TopicMessage compare against it by identity, so
         * it has to be this one shared object.
         */
        private final static TransferResultMessage defaultInstance = new TransferResultMessage(true);

        static {
            // The boolean constructor skips field setup, so the defaults are applied here instead.
            defaultInstance.initFields();
        }

        /**
         * Called from the builder's buildPartial, which then assigns every field and the bits
         * directly.
         */
        private TransferResultMessage(GeneratedMessageLite.Builder builder) {
            super(builder);
        }

        /**
         * Used only to create the default instance. The flag value is never read.
         */
        private TransferResultMessage(boolean noInit) {
        }

        public static TransferResultMessage getDefaultInstance() {
            return defaultInstance;
        }

        public TransferResultMessage getDefaultInstanceForType() {
            return defaultInstance;
        }

        /**
         * Presence bits. Bit 0x1 means isSucc was read or set, even when the value is false. Only
         * fields with their bit set are serialized.
         */
        private int bitField;
        public static final int IS_SUCC_FIELD_NUMBER = 1;
        /**
         * Value of field 1. An absent field also reads as false, so read it together with
         * hasIsSucc.
         */
        private boolean isSucc;

        /**
         * Reads fields until readTag returns 0 at the end of input. Each tag packs the field
         * number and the wire type as (number << 3) | type. For example, (1 << 3) | 0 = 8 is field
         * 1 encoded as a varint. initFields runs first, so fields missing from the input keep
         * their defaults.
         */
        private TransferResultMessage(CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            initFields();
            try {
                while (true) {
                    int tag = input.readTag();
                    // The default label comes before case 8, but Java still sends tag 8 to its own
                    // case. The order of labels has no effect.
                    switch (tag) {
                        // A tag of 0 signals the end of input. Returning from inside the try block
                        // still runs the finally block.
                        case 0:
                            return;
                        // Any other tag goes to parseUnknownField. This includes field 1 sent with
                        // a different wire type, such as tag 10. A false result ends parsing, and
                        // the fields read so far are kept.
                        default: {
                            if (!parseUnknownField(input, extensionRegistry, tag)) {
                                return;
                            }
                            break;
                        }
                        // Field 1 as a varint. If the field occurs again, the later value
                        // overwrites the earlier one, so the last occurrence wins.
                        case 8: {
                            bitField |= 1;
                            isSucc = input.readBool();
                            break;
                        }
                    }
                }
            } catch (InvalidProtocolBufferException e) {
                // Attaches this partly filled message to the exception. The builder's stream
                // mergeFrom can then still merge the fields read before the failure.
                throw e.setUnfinishedMessage(this);
            } catch (java.io.IOException e) {
                // Other I/O errors are wrapped in the protobuf exception type, which keeps only
                // their message text. The partial message is attached in the same way.
                throw new InvalidProtocolBufferException(e.getMessage()).setUnfinishedMessage(this);
            } finally {
                // Runs on every exit: the end of input, an early return or an exception.
                makeExtensionsImmutable();
            }
        }

        public Parser<TransferResultMessage> getParserForType() {
            return PARSER;
        }

        /**
         * True once field 1 was parsed or set through the builder, whatever its value.
         */
        public boolean hasIsSucc() {
            return (bitField & 0x00000001) == 0x00000001;
        }

        public boolean getIsSucc() {
            return isSucc;
        }

        /**
         * Applies the defaults. The stream constructor calls it first, and the static block calls
         * it for the default instance.
         */
        private void initFields() {
            isSucc = false;
        }

        /**
         * Cache for isInitialized: -1 means not yet computed and 1 means true. The type has no
         * required fields, so the first call stores 1 and every call returns true.
         */
        private byte memoizedIsInitialized = -1;

        public final boolean isInitialized() {
            byte isInitialized = memoizedIsInitialized;
            if (isInitialized != -1) {
                return isInitialized == 1;
            }

            memoizedIsInitialized = 1;
            return true;
        }

        /**
         * Only present fields are written. An unset isSucc adds no bytes, while a present false
         * adds two: tag 8 and the value 0.
         */
        public void writeTo(CodedOutputStream output)
                throws java.io.IOException {
            // Fills the size cache before writing. The returned value is not used here.
            getSerializedSize();
            if ((bitField & 0x00000001) == 0x00000001) {
                output.writeBool(1, isSucc);
            }
        }

        /**
         * Size cache, where -1 means not yet computed. The fields never change after construction,
         * so the cached value stays correct.
         */
        private int memoizedSerializedSize = -1;

        /**
         * Example: with isSucc present, computeBoolSize(1, v) counts one tag byte plus one value
         * byte, giving 2. With isSucc absent the size is 0.
         */
        public int getSerializedSize() {
            int size = memoizedSerializedSize;
            if (size != -1) {
                return size;
            }

            size = 0;
            if ((bitField & 0x00000001) == 0x00000001) {
                size += CodedOutputStream.computeBoolSize(1, isSucc);
            }
            memoizedSerializedSize = size;
            return size;
        }

        /**
         * Parses a complete message through PARSER. Malformed input raises
         * InvalidProtocolBufferException. The overloads below differ only in input type and in the
         * extension registry.
         */
        public static TransferResultMessage parseFrom(
                ByteString data)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static TransferResultMessage parseFrom(
                ByteString data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static TransferResultMessage parseFrom(byte[] data)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static TransferResultMessage parseFrom(
                byte[] data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static TransferResultMessage parseFrom(InputStream input)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(input);
        }

        public static TransferResultMessage parseFrom(
                InputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(input, extensionRegistry);
        }

        /**
         * Reads a varint length prefix and then exactly that many bytes, so several messages can
         * follow each other in one stream.
         */
        public static TransferResultMessage parseDelimitedFrom(InputStream input)
                throws InvalidProtocolBufferException {
            return PARSER.parseDelimitedFrom(input);
        }

        public static TransferResultMessage parseDelimitedFrom(
                InputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseDelimitedFrom(input, extensionRegistry);
        }

        public static TransferResultMessage parseFrom(CodedInputStream input)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(input);
        }

        public static TransferResultMessage parseFrom(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(input, extensionRegistry);
        }

        /**
         * Starts an empty builder. Nothing counts as present until a setter or mergeFrom runs.
         */
        public static TransferResultMessageBuilder newBuilder() {
            return TransferResultMessageBuilder.create();
        }

        /**
         * Untyped entry point required by MessageLite. It returns the same kind of fresh builder
         * as newBuilder().
         */
        public MessageLite.Builder newBuilderForType() {
            return newBuilderForTypeInternal();
        }

        public TransferResultMessageBuilder newBuilderForTypeInternal() {
            return newBuilder();
        }

        /**
         * Copies every present field of prototype into a new builder. The default instance adds
         * nothing because mergeFrom returns early for it.
         */
        public static TransferResultMessageBuilder newBuilder(
                TransferResultMessage prototype) {
            return newBuilder().mergeFrom(prototype);
        }

        /**
         * The returned builder starts from this message's present fields. Later changes to the
         * builder do not alter this message.
         */
        public TransferResultMessageBuilder toBuilder() {
            return newBuilder(this);
        }

        /**
         * Builder for TransferResultMessage. Values stay in the builder's own bitField and isSucc
         * until buildPartial copies them into a new message.
         */
        public static final class TransferResultMessageBuilder extends
                GeneratedMessageLite.Builder
                implements TransferResultMessageOrBuilder {

            // Library builder methods, delegating to the typed ones below.
            @Override
            public GeneratedMessageLite.Builder mergeFrom(GeneratedMessageLite message) {
                // Casts the argument, so passing a message of another type throws
                // ClassCastException.
                return mergeFrom((TransferResultMessage) message);
            }

            @Override
            public TransferResultMessageBuilder clone() {
                return copy();
            }

            @Override
            public TransferResultMessage getDefaultInstanceForType() {
                return getDefaultMessage();
            }

            /**
             * Private. Instances come only from create(), which newBuilder() calls.
             */
            private TransferResultMessageBuilder() {
                maybeForceBuilderInitialization();
            }

            /**
             * Empty hook. This builder has no nested builders to set up.
             */
            private void maybeForceBuilderInitialization() {
            }

            private static TransferResultMessageBuilder create() {
                return new TransferResultMessageBuilder();
            }

            /**
             * Takes a snapshot of the current values as a message and merges it into a fresh
             * builder, so later changes to either builder stay separate.
             */
            public TransferResultMessageBuilder copy() {
                return create().mergeFrom(buildPartial());
            }

            public TransferResultMessage getDefaultMessage() {
                return TransferResultMessage.getDefaultInstance();
            }

            /**
             * Wraps buildPartial with the initialized check. That check always returns true for
             * this type.
             */
            public TransferResultMessage build() {
                TransferResultMessage result = buildPartial();
                if (!result.isInitialized()) {
                    throw newUninitializedMessageException(result);
                }
                return result;
            }

            /**
             * Copies the presence bit and the value into a new message. The value is copied even
             * when the bit is clear, but writeTo then ignores it. The builder keeps its state and
             * can build again.
             */
            public TransferResultMessage buildPartial() {
                TransferResultMessage result = new TransferResultMessage(this);
                int from_bitField = bitField;
                int to_bitField = 0;
                if ((from_bitField & 0x00000001) == 0x00000001) {
                    to_bitField |= 0x00000001;
                }
                result.isSucc = isSucc;
                result.bitField = to_bitField;
                return result;
            }

            public TransferResultMessageBuilder mergeFrom(TransferResultMessage other) {
                // Identity check against the shared default. The default has no bits set, so
                // merging it would change nothing.
                if (other == TransferResultMessage.getDefaultInstance()) {
                    return this;
                }
                // Only a present field overwrites. If isSucc is absent in other, this builder's
                // value and bit stay as they are.
                if (other.hasIsSucc()) {
                    setIsSucc(other.getIsSucc());
                }
                return this;
            }

            public final boolean isInitialized() {
                return true;
            }

            /**
             * Parses a message from the stream and merges it in. If parsing fails, the partly read
             * message is taken from the exception and still merged by the finally block before the
             * exception propagates. Fields read before the failure therefore remain in this
             * builder.
             */
            public TransferResultMessageBuilder mergeFrom(
                    CodedInputStream input,
                    ExtensionRegistryLite extensionRegistry)
                    throws java.io.IOException {
                TransferResultMessage parsedMessage = null;
                try {
                    parsedMessage = TransferResultMessage.PARSER.parsePartialFrom(input, extensionRegistry);
                } catch (InvalidProtocolBufferException e) {
                    parsedMessage = (TransferResultMessage) e.getUnfinishedMessage();
                    throw e;
                } finally {
                    if (parsedMessage != null) {
                        mergeFrom(parsedMessage);
                    }
                }
                return this;
            }

            /**
             * Presence bits for the builder, laid out as in the message: bit 0x1 is isSucc.
             */
            private int bitField;

            private boolean isSucc;

            /**
             * Marks isSucc present even when the value is false, so writeTo will emit it.
             */
            public TransferResultMessageBuilder setIsSucc(boolean value) {
                bitField |= 0x00000001;
                isSucc = value;
                return this;
            }
        }
    }

    /**
     * Marker interface for MatchMessage and its builder.
     */
    public interface MatchMessageOrBuilder extends MessageLiteOrBuilder {

    }

    /**
     * Message with two optional string ids and one optional boolean: sourceId is field 1, targetId
     * field 2 and isForConn field 3, tracked by bits 0x1, 0x2 and 0x4.
     */
    public static final class MatchMessage extends GeneratedMessageLite implements MatchMessageOrBuilder {

        /**
         * parsePartialFrom runs the stream constructor of this class for each parse.
         */
        public static Parser<MatchMessage> PARSER = new AbstractParser() {
            @Override public MatchMessage parsePartialFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
                return new MatchMessage(input, extensionRegistry);
            }
        };

        private final static MatchMessage defaultInstance = new MatchMessage(true);

        static {
            // Gives the shared default empty ids and a false flag, because its constructor skipped
            // initFields.
            defaultInstance.initFields();
        }

        private MatchMessage(GeneratedMessageLite.Builder builder) {
            super(builder);
        }

        private MatchMessage(boolean noInit) {
        }

        public static MatchMessage getDefaultInstance() {
            return defaultInstance;
        }

        public MatchMessage getDefaultInstanceForType() {
            return defaultInstance;
        }

        /**
         * Presence bits: 0x1 for sourceId, 0x2 for targetId and 0x4 for isForConn.
         */
        private int bitField;

        public static final int SOURCE_ID_FIELD_NUMBER = 1;

        /**
         * Holds either a String or a ByteString. Parsing stores the raw bytes. getSourceId swaps
         * in a String and getSourceIdBytes swaps back, so each form is kept rather than converted
         * on every call.
         */
        private Object sourceId;

        public static final int TARGET_ID_FIELD_NUMBER = 2;

        /**
         * Stored in the same dual String or ByteString form as sourceId.
         */
        private Object targetId;

        public static final int IS_FOR_CONN_FIELD_NUMBER = 3;

        private boolean isForConn;

        /**
         * Reads tags until the end of input. Tags 10 and 18 are fields 1 and 2 with the
         * length-delimited wire type 2: (1 << 3) | 2 = 10 and (2 << 3) | 2 = 18. Tag 24 is field 3
         * as a varint: (3 << 3) | 0 = 24.
         */
        private MatchMessage(CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            initFields();
            try {
                while (true) {
                    int tag = input.readTag();
                    switch (tag) {
                        case 0:
                            return;
                        // Tags not matched below go to parseUnknownField. A false result stops
                        // reading and keeps the fields parsed so far.
                        default: {
                            if (!parseUnknownField(input, extensionRegistry, tag)) {
                                return;
                            }
                            break;
                        }
                        case 10: {

                            bitField |= 0x00000001;
                            // The bytes stay undecoded. UTF-8 decoding waits until getSourceId, so
                            // invalid text does not fail the parse.
                            sourceId = input.readBytes();
                            break;
                        }
                        case 18: {

                            bitField |= 0x00000002;
                            targetId = input.readBytes();
                            break;
                        }
                        // Field 3 as a varint. As with the ids, a repeated occurrence replaces the
                        // earlier value.
                        case 24: {

                            bitField |= 0x00000004;
                            isForConn = input.readBool();
                            break;
                        }
                    }
                }
            } catch (InvalidProtocolBufferException e) {
                // Hands the partially parsed message to the caller through the exception.
                throw e.setUnfinishedMessage(this);
            } catch (java.io.IOException e) {
                throw new InvalidProtocolBufferException(e.getMessage()).setUnfinishedMessage(this);
            } finally {
                // Runs whether parsing ended normally, returned early or threw.
                makeExtensionsImmutable();
            }
        }

        public Parser<MatchMessage> getParserForType() {
            return PARSER;
        }

        /**
         * True when field 1 was parsed, set or merged, including an empty string.
         */
        public boolean hasSourceId() {
            return (bitField & 0x00000001) == 0x00000001;
        }

        /**
         * Returns the String form. Stored bytes are decoded, and the String replaces them only
         * when bs.isValidUtf8() is true. Otherwise the bytes stay and are decoded again on each call.
         */
        public String getSourceId() {
            Object ref = sourceId;
            if (ref instanceof String) {
                return (String) ref;
            } else {
                ByteString bs =
                        (ByteString) ref;
                String s = bs.toStringUtf8();
                if (bs.isValidUtf8()) {
                    sourceId = s;
                }
                return s;
            }
        }

        /**
         * Returns the UTF-8 bytes. When a String is stored, it is encoded once and the ByteString
         * replaces it, so writeTo and getSerializedSize reuse the same bytes.
         */
        public ByteString
        getSourceIdBytes() {
            Object ref = sourceId;
            if (ref instanceof String) {
                ByteString b =
                        ByteString.copyFromUtf8((String) ref);
                sourceId = b;
                return b;
            } else {
                return (ByteString) ref;
            }
        }

        public boolean hasTargetId() {
            return (bitField & 0x00000002) == 0x00000002;
        }

        /**
         * Uses the same decode-and-cache steps as getSourceId, applied to targetId. Example: the
         * bytes of "ab" are valid UTF-8, so the first call stores "ab" and later calls return it
         * directly.
         */
        public String getTargetId() {
            Object ref = targetId;
            if (ref instanceof String) {
                return (String) ref;
            } else {
                ByteString bs =
                        (ByteString) ref;
                String s = bs.toStringUtf8();
                if (bs.isValidUtf8()) {
                    targetId = s;
                }
                return s;
            }
        }

        /**
         * Encodes a stored String once and keeps the resulting ByteString for later calls.
         */
        public ByteString
        getTargetIdBytes() {
            Object ref = targetId;
            if (ref instanceof String) {
                ByteString b =
                        ByteString.copyFromUtf8((String) ref);
                targetId = b;
                return b;
            } else {
                return (ByteString) ref;
            }
        }

        /**
         * Presence of isForConn, bit 0x4. getIsForConn alone cannot tell an absent flag from
         * false.
         */
        public boolean hasIsForConn() {
            return (bitField & 0x00000004) == 0x00000004;
        }

        public boolean getIsForConn() {
            return isForConn;
        }

        /**
         * Defaults: empty ids and false. The ids start as Strings, so reading an unparsed id
         * returns "" without any decoding.
         */
        private void initFields() {
            sourceId = "";
            targetId = "";
            isForConn = false;
        }

        /**
         * Initialized-check cache. With no required fields, the first call stores 1 and the answer
         * is always true.
         */
        private byte memoizedIsInitialized = -1;

        public final boolean isInitialized() {
            byte isInitialized = memoizedIsInitialized;
            if (isInitialized != -1) {
                return isInitialized == 1;
            }

            memoizedIsInitialized = 1;
            return true;
        }

        /**
         * Writes fields in number order 1, 2, 3, and only those whose bit is set.
         */
        public void writeTo(CodedOutputStream output)
                throws java.io.IOException {
            // Computing the size first also turns any String ids into ByteStrings, which the
            // writes below then reuse.
            getSerializedSize();
            if ((bitField & 0x00000001) == 0x00000001) {
                output.writeBytes(1, getSourceIdBytes());
            }
            if ((bitField & 0x00000002) == 0x00000002) {
                output.writeBytes(2, getTargetIdBytes());
            }
            if ((bitField & 0x00000004) == 0x00000004) {
                output.writeBool(3, isForConn);
            }
        }

        /**
         * Stays -1 until the first computation, then holds the size, which cannot change
         * afterward.
         */
        private int memoizedSerializedSize = -1;

        /**
         * Example: sourceId "abc", targetId unset and isForConn true. Field 1 costs 1 tag byte + 1
         * length byte + 3 data bytes = 5, and field 3 costs 2, for a total of 7.
         */
        public int getSerializedSize() {
            int size = memoizedSerializedSize;
            if (size != -1) {
                return size;
            }

            size = 0;
            if ((bitField & 0x00000001) == 0x00000001) {
                size += CodedOutputStream.computeBytesSize(1, getSourceIdBytes());
            }
            if ((bitField & 0x00000002) == 0x00000002) {
                size += CodedOutputStream.computeBytesSize(2, getTargetIdBytes());
            }
            if ((bitField & 0x00000004) == 0x00000004) {
                size += CodedOutputStream.computeBoolSize(3, isForConn);
            }
            memoizedSerializedSize = size;
            return size;
        }

        /**
         * Parses a full MatchMessage from bytes. The static parse methods below only choose the
         * PARSER call that fits their input type.
         */
        public static MatchMessage parseFrom(
                ByteString data)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static MatchMessage parseFrom(
                ByteString data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static MatchMessage parseFrom(byte[] data)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static MatchMessage parseFrom(
                byte[] data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static MatchMessage parseFrom(InputStream input)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(input);
        }

        public static MatchMessage parseFrom(
                InputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(input, extensionRegistry);
        }

        /**
         * Expects a varint length, then reads exactly that many bytes as the message.
         */
        public static MatchMessage parseDelimitedFrom(InputStream input)
                throws InvalidProtocolBufferException {
            return PARSER.parseDelimitedFrom(input);
        }

        public static MatchMessage parseDelimitedFrom(
                InputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseDelimitedFrom(input, extensionRegistry);
        }

        public static MatchMessage parseFrom(CodedInputStream input)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(input);
        }

        public static MatchMessage parseFrom(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(input, extensionRegistry);
        }

        /**
         * Fresh builder with both ids "" and no presence bits set.
         */
        public static MatchMessageBuilder newBuilder() {
            return MatchMessageBuilder.create();
        }

        /**
         * Satisfies MessageLite by forwarding to the typed newBuilderForTypeInternal.
         */
        public MessageLite.Builder newBuilderForType() {
            return newBuilderForTypeInternal();
        }

        public MatchMessageBuilder newBuilderForTypeInternal() {
            return newBuilder();
        }

        /**
         * Builder pre-filled with the fields present in prototype.
         */
        public static MatchMessageBuilder newBuilder(MatchMessage prototype) {
            return newBuilder().mergeFrom(prototype);
        }

        /**
         * Builder that starts from this message's present fields.
         */
        public MatchMessageBuilder toBuilder() {
            return newBuilder(this);
        }

        /**
         * Builder for MatchMessage. Ids and isForConn reach it through their setters or
         * mergeFrom.
         */
        public static final class MatchMessageBuilder extends
                GeneratedMessageLite.Builder
                implements MatchMessageOrBuilder {

            // Library builder methods, delegating to the typed ones below.
            @Override
            public GeneratedMessageLite.Builder mergeFrom(GeneratedMessageLite message) {
                // Throws ClassCastException when given a message of another type.
                return mergeFrom((MatchMessage) message);
            }

            @Override
            public MatchMessageBuilder clone() {
                return copy();
            }

            @Override
            public MatchMessage getDefaultInstanceForType() {
                return getDefaultMessage();
            }

            /**
             * Only create() calls this constructor.
             */
            private MatchMessageBuilder() {
                maybeForceBuilderInitialization();
            }

            private void maybeForceBuilderInitialization() {
            }

            private static MatchMessageBuilder create() {
                return new MatchMessageBuilder();
            }

            /**
             * Makes an independent copy: the current state is built into a partial message, which
             * is merged into a new builder.
             */
            public MatchMessageBuilder copy() {
                return create().mergeFrom(buildPartial());
            }

            public MatchMessage getDefaultMessage() {
                return MatchMessage.getDefaultInstance();
            }

            /**
             * Returns buildPartial's result after the initialized check, which never fails for
             * this type.
             */
            public MatchMessage build() {
                MatchMessage result = buildPartial();
                if (!result.isInitialized()) {
                    throw newUninitializedMessageException(result);
                }
                return result;
            }

            /**
             * Carries each presence bit over one by one and copies all three values. The id
             * objects are shared by reference; String and ByteString are both immutable, so the
             * builder and the message stay independent.
             */
            public MatchMessage buildPartial() {
                MatchMessage result = new MatchMessage(this);
                int from_bitField = bitField;
                int to_bitField = 0;
                if ((from_bitField & 0x00000001) == 0x00000001) {
                    to_bitField |= 0x00000001;
                }
                result.sourceId = sourceId;
                if ((from_bitField & 0x00000002) == 0x00000002) {
                    to_bitField |= 0x00000002;
                }
                result.targetId = targetId;
                if ((from_bitField & 0x00000004) == 0x00000004) {
                    to_bitField |= 0x00000004;
                }
                result.isForConn = isForConn;
                result.bitField = to_bitField;
                return result;
            }

            public MatchMessageBuilder mergeFrom(MatchMessage other) {
                // Merging the shared default does nothing, and the identity check returns before
                // any field is examined.
                if (other == MatchMessage.getDefaultInstance()) {
                    return this;
                }
                // Copies the stored id object as is, String or ByteString, without decoding it,
                // and marks it present. Ids absent in other leave this builder's values alone.
                if (other.hasSourceId()) {
                    bitField |= 0x00000001;
                    sourceId = other.sourceId;
                }
                if (other.hasTargetId()) {
                    bitField |= 0x00000002;
                    targetId = other.targetId;
                }
                // isForConn goes through its setter, which also sets bit 0x4.
                if (other.hasIsForConn()) {
                    setIsForConn(other.getIsForConn());
                }
                return this;
            }

            public final boolean isInitialized() {
                return true;
            }

            /**
             * Parses from the stream and merges the result. On failure, the partial message
             * carried by the exception is merged in the finally block before the exception is
             * rethrown.
             */
            public MatchMessageBuilder mergeFrom(
                    CodedInputStream input,
                    ExtensionRegistryLite extensionRegistry)
                    throws java.io.IOException {
                MatchMessage parsedMessage = null;
                try {
                    parsedMessage = MatchMessage.PARSER.parsePartialFrom(input, extensionRegistry);
                } catch (InvalidProtocolBufferException e) {
                    parsedMessage = (MatchMessage) e.getUnfinishedMessage();
                    throw e;
                } finally {
                    if (parsedMessage != null) {
                        mergeFrom(parsedMessage);
                    }
                }
                return this;
            }

            /**
             * Presence bits for the builder, with the same layout as in MatchMessage.
             */
            private int bitField;

            /**
             * Stays "" until set or merged. While bit 0x1 is clear, it is never written.
             */
            private Object sourceId = "";

            /**
             * Holds targetId as given to setTargetId or copied by mergeFrom. Bit 0x2 decides
             * whether it is written.
             */
            private Object targetId = "";

            /**
             * Value of field 3. Bit 0x4 records whether it was set.
             */
            private boolean isForConn;

            /**
             * Rejects null; sets bit 0x1, so "" is written too.
             */
            public MatchMessageBuilder setSourceId(String value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                bitField |= 0x00000001;
                sourceId = value;
                return this;
            }

            /**
             * Same as setSourceId, for targetId (bit 0x2).
             */
            public MatchMessageBuilder setTargetId(String value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                bitField |= 0x00000002;
                targetId = value;
                return this;
            }

            /**
             * Records isForConn and marks it present, so a false value is written as well.
             */
            public MatchMessageBuilder setIsForConn(boolean value) {
                bitField |= 0x00000004;
                isForConn = value;
                return this;
            }
        }

    }

    /**
     * Marker interface for MatchResultMessage and its builder.
     */
    public interface MatchResultMessageOrBuilder extends MessageLiteOrBuilder {
    }

    /**
     * Message with two optional string ids and two optional booleans: sourceId is field 1,
     * targetId 2, isSucc 3 and isForConn 4, with presence bits 0x1, 0x2, 0x4 and 0x8.
     */
    public static final class MatchResultMessage extends GeneratedMessageLite
            implements MatchResultMessageOrBuilder {

        // Use MatchResultMessage.newBuilder() to construct.
        public static Parser<MatchResultMessage> PARSER = new AbstractParser() {
            // Builds each parsed message through the stream constructor of this class.
            @Override public MatchResultMessage parsePartialFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
                return new MatchResultMessage(input, extensionRegistry);
            }
        };

        /**
         * Shared default. The static block below fills in its fields.
         */
        private final static MatchResultMessage defaultInstance = new MatchResultMessage(true);

        static {
            defaultInstance.initFields();
        }

        private MatchResultMessage(GeneratedMessageLite.Builder builder) {
            super(builder);
        }

        private MatchResultMessage(boolean noInit) {
        }

        public static MatchResultMessage getDefaultInstance() {
            return defaultInstance;
        }

        public MatchResultMessage getDefaultInstanceForType() {
            return defaultInstance;
        }

        /**
         * Presence bits: 0x1 for sourceId, 0x2 for targetId, 0x4 for isSucc and 0x8 for isForConn.
         */
        private int bitField;

        public static final int SOURCE_ID_FIELD_NUMBER = 1;

        /**
         * Holds a String or a ByteString. The getters below switch between the two forms.
         */
        private Object sourceId;

        public static final int TARGET_ID_FIELD_NUMBER = 2;

        private Object targetId;

        public static final int IS_SUCC_FIELD_NUMBER = 3;

        /**
         * Field 3. An absent value also reads as false, so read it together with hasIsSucc.
         */
        private boolean isSucc;

        public static final int IS_FOR_CONN_FIELD_NUMBER = 4;

        /**
         * Field 4, whose presence is bit 0x8.
         */
        private boolean isForConn;

        /**
         * Handles tags 10 and 18 for the length-delimited ids, 24 for isSucc as a field 3 varint,
         * and 32 for isForConn as a field 4 varint: (4 << 3) | 0 = 32. Reading ends at tag 0 or
         * when parseUnknownField returns false.
         */
        private MatchResultMessage(CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            initFields();
            try {
                while (true) {
                    int tag = input.readTag();
                    switch (tag) {
                        case 0:
                            return;
                        default: {
                            if (!parseUnknownField(input, extensionRegistry, tag)) {
                                return;
                            }
                            break;
                        }
                        case 10: {

                            bitField |= 0x00000001;
                            // Keeps the raw bytes. Decoding happens only in getSourceId.
                            sourceId = input.readBytes();
                            break;
                        }
                        case 18: {

                            bitField |= 0x00000002;
                            targetId = input.readBytes();
                            break;
                        }
                        case 24: {

                            bitField |= 0x00000004;
                            isSucc = input.readBool();
                            break;
                        }
                        // Tag 32. A second occurrence overwrites the first.
                        case 32: {

                            bitField |= 0x00000008;
                            isForConn = input.readBool();
                            break;
                        }
                    }
                }
            } catch (InvalidProtocolBufferException e) {
                // Lets the caller recover the fields read before the error from the exception.
                throw e.setUnfinishedMessage(this);
            } catch (java.io.IOException e) {
                throw new InvalidProtocolBufferException(e.getMessage()).setUnfinishedMessage(this);
            } finally {
                // Executes on every exit, including the returns inside the loop.
                makeExtensionsImmutable();
            }
        }

        public Parser<MatchResultMessage> getParserForType() {
            return PARSER;
        }

        public boolean hasSourceId() {
            return (bitField & 0x00000001) == 0x00000001;
        }

        /**
         * Decodes stored bytes on demand. The String is cached in place of the bytes only when
         * bs.isValidUtf8() is true.
         */
        public String getSourceId() {
            Object ref = sourceId;
            if (ref instanceof String) {
                return (String) ref;
            } else {
                ByteString bs =
                        (ByteString) ref;
                String s = bs.toStringUtf8();
                if (bs.isValidUtf8()) {
                    sourceId = s;
                }
                return s;
            }
        }

        /**
         * Converts a stored String to UTF-8 once and keeps the ByteString, so repeated
         * serialization does not encode it again.
         */
        public ByteString
        getSourceIdBytes() {
            Object ref = sourceId;
            if (ref instanceof String) {
                ByteString b =
                        ByteString.copyFromUtf8((String) ref);
                sourceId = b;
                return b;
            } else {
                return (ByteString) ref;
            }
        }

        public boolean hasTargetId() {
            return (bitField & 0x00000002) == 0x00000002;
        }

        /**
         * Mirrors getSourceId for targetId. Invalid UTF-8 bytes are kept and decoded again on each
         * call.
         */
        public String getTargetId() {
            Object ref = targetId;
            if (ref instanceof String) {
                return (String) ref;
            } else {
                ByteString bs =
                        (ByteString) ref;
                String s = bs.toStringUtf8();
                if (bs.isValidUtf8()) {
                    targetId = s;
                }
                return s;
            }
        }

        public ByteString
        getTargetIdBytes() {
            Object ref = targetId;
            if (ref instanceof String) {
                ByteString b =
                        ByteString.copyFromUtf8((String) ref);
                targetId = b;
                return b;
            } else {
                return (ByteString) ref;
            }
        }

        /**
         * Bit 0x4 marks isSucc as present.
         */
        public boolean hasIsSucc() {
            return (bitField & 0x00000004) == 0x00000004;
        }

        public boolean getIsSucc() {
            return isSucc;
        }

        /**
         * Bit 0x8 marks isForConn as present.
         */
        public boolean hasIsForConn() {
            return (bitField & 0x00000008) == 0x00000008;
        }

        public boolean getIsForConn() {
            return isForConn;
        }

        /**
         * Sets empty ids and false flags before parsing, so missing fields read as these values.
         */
        private void initFields() {
            sourceId = "";
            targetId = "";
            isSucc = false;
            isForConn = false;
        }

        private byte memoizedIsInitialized = -1;

        public final boolean isInitialized() {
            byte isInitialized = memoizedIsInitialized;
            if (isInitialized != -1) {
                return isInitialized == 1;
            }

            memoizedIsInitialized = 1;
            return true;
        }

        /**
         * Emits present fields in number order, 1 to 4.
         */
        public void writeTo(CodedOutputStream output)
                throws java.io.IOException {
            // The size pass converts String ids to ByteStrings and fills the cache. The writes
            // below reuse both.
            getSerializedSize();
            if ((bitField & 0x00000001) == 0x00000001) {
                output.writeBytes(1, getSourceIdBytes());
            }
            if ((bitField & 0x00000002) == 0x00000002) {
                output.writeBytes(2, getTargetIdBytes());
            }
            if ((bitField & 0x00000004) == 0x00000004) {
                output.writeBool(3, isSucc);
            }
            if ((bitField & 0x00000008) == 0x00000008) {
                output.writeBool(4, isForConn);
            }
        }

        private int memoizedSerializedSize = -1;

        /**
         * Example: both ids "x" and both flags set. Each id costs 1 + 1 + 1 = 3 and each flag
         * costs 2, so the total is 10 bytes.
         */
        public int getSerializedSize() {
            int size = memoizedSerializedSize;
            if (size != -1) {
                return size;
            }

            size = 0;
            if ((bitField & 0x00000001) == 0x00000001) {
                size += CodedOutputStream.computeBytesSize(1, getSourceIdBytes());
            }
            if ((bitField & 0x00000002) == 0x00000002) {
                size += CodedOutputStream.computeBytesSize(2, getTargetIdBytes());
            }
            if ((bitField & 0x00000004) == 0x00000004) {
                size += CodedOutputStream.computeBoolSize(3, isSucc);
            }
            if ((bitField & 0x00000008) == 0x00000008) {
                size += CodedOutputStream.computeBoolSize(4, isForConn);
            }
            memoizedSerializedSize = size;
            return size;
        }

        /**
         * Parses a whole message from a ByteString through PARSER.
         */
        public static MatchResultMessage parseFrom(
                ByteString data)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static MatchResultMessage parseFrom(
                ByteString data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static MatchResultMessage parseFrom(byte[] data)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static MatchResultMessage parseFrom(
                byte[] data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static MatchResultMessage parseFrom(InputStream input)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(input);
        }

        public static MatchResultMessage parseFrom(
                InputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(input, extensionRegistry);
        }

        /**
         * Expects a varint length before the message bytes.
         */
        public static MatchResultMessage parseDelimitedFrom(InputStream input)
                throws InvalidProtocolBufferException {
            return PARSER.parseDelimitedFrom(input);
        }

        public static MatchResultMessage parseDelimitedFrom(
                InputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseDelimitedFrom(input, extensionRegistry);
        }

        public static MatchResultMessage parseFrom(CodedInputStream input)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(input);
        }

        public static MatchResultMessage parseFrom(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(input, extensionRegistry);
        }

        /**
         * Empty builder with no presence bits set.
         */
        public static MatchResultMessageBuilder newBuilder() {
            return MatchResultMessageBuilder.create();
        }

        public MessageLite.Builder newBuilderForType() {
            return newBuilderForTypeInternal();
        }

        public MatchResultMessageBuilder newBuilderForTypeInternal() {
            return newBuilder();
        }

        /**
         * New builder holding the fields present in prototype.
         */
        public static MatchResultMessageBuilder newBuilder(
                MatchResultMessage prototype) {
            return newBuilder().mergeFrom(prototype);
        }

        public MatchResultMessageBuilder toBuilder() {
            return newBuilder(this);
        }

        /**
         * Builder for MatchResultMessage. The booleans and the ids have setters; mergeFrom copies
         * them all.
         */
        public static final class MatchResultMessageBuilder extends
                GeneratedMessageLite.Builder
                implements MatchResultMessageOrBuilder {

            // Library builder methods, delegating to the typed ones below.
            @Override
            public GeneratedMessageLite.Builder mergeFrom(GeneratedMessageLite message) {
                // Casts to MatchResultMessage. A different message type throws ClassCastException.
                return mergeFrom((MatchResultMessage) message);
            }

            @Override
            public MatchResultMessageBuilder clone() {
                return copy();
            }

            @Override
            public MatchResultMessage getDefaultInstanceForType() {
                return getDefaultMessage();
            }

            private MatchResultMessageBuilder() {
                maybeForceBuilderInitialization();
            }

            private void maybeForceBuilderInitialization() {
            }

            private static MatchResultMessageBuilder create() {
                return new MatchResultMessageBuilder();
            }

            /**
             * Copies through a partial build, so the new builder shares no mutable state with this
             * one.
             */
            public MatchResultMessageBuilder copy() {
                return create().mergeFrom(buildPartial());
            }


            public MatchResultMessage getDefaultMessage() {
                return MatchResultMessage.getDefaultInstance();
            }

            /**
             * Wraps buildPartial with an initialized check that always passes for this type.
             */
            public MatchResultMessage build() {
                MatchResultMessage result = buildPartial();
                if (!result.isInitialized()) {
                    throw newUninitializedMessageException(result);
                }
                return result;
            }

            /**
             * Carries each of the four bits over and copies every value, present or not. writeTo
             * consults only the bits.
             */
            public MatchResultMessage buildPartial() {
                MatchResultMessage result = new MatchResultMessage(this);
                int from_bitField = bitField;
                int to_bitField = 0;
                if ((from_bitField & 0x00000001) == 0x00000001) {
                    to_bitField |= 0x00000001;
                }
                result.sourceId = sourceId;
                if ((from_bitField & 0x00000002) == 0x00000002) {
                    to_bitField |= 0x00000002;
                }
                result.targetId = targetId;
                if ((from_bitField & 0x00000004) == 0x00000004) {
                    to_bitField |= 0x00000004;
                }
                result.isSucc = isSucc;
                if ((from_bitField & 0x00000008) == 0x00000008) {
                    to_bitField |= 0x00000008;
                }
                result.isForConn = isForConn;
                result.bitField = to_bitField;
                return result;
            }

            public MatchResultMessageBuilder mergeFrom(MatchResultMessage other) {
                if (other == MatchResultMessage.getDefaultInstance()) {
                    return this;
                }
                // Ids are copied in their stored form, String or ByteString, and marked present.
                // Absent ids leave this builder untouched.
                if (other.hasSourceId()) {
                    bitField |= 0x00000001;
                    sourceId = other.sourceId;
                }
                if (other.hasTargetId()) {
                    bitField |= 0x00000002;
                    targetId = other.targetId;
                }
                // The flags go through their setters, which set bits 0x4 and 0x8.
                if (other.hasIsSucc()) {
                    setIsSucc(other.getIsSucc());
                }
                if (other.hasIsForConn()) {
                    setIsForConn(other.getIsForConn());
                }
                return this;
            }

            public final boolean isInitialized() {
                return true;
            }

            /**
             * Merges a message parsed from the stream. If parsing fails, whatever the exception
             * carries is still merged before the exception is rethrown.
             */
            public MatchResultMessageBuilder mergeFrom(
                    CodedInputStream input,
                    ExtensionRegistryLite extensionRegistry)
                    throws java.io.IOException {
                MatchResultMessage parsedMessage = null;
                try {
                    parsedMessage = MatchResultMessage.PARSER.parsePartialFrom(input, extensionRegistry);
                } catch (InvalidProtocolBufferException e) {
                    parsedMessage = (MatchResultMessage) e.getUnfinishedMessage();
                    throw e;
                } finally {
                    if (parsedMessage != null) {
                        mergeFrom(parsedMessage);
                    }
                }
                return this;
            }

            /**
             * Presence bits with the same layout as in MatchResultMessage.
             */
            private int bitField;

            private Object sourceId = "";

            private Object targetId = "";

            /**
             * isSucc and isForConn count as present only after their setters or a merge set bits
             * 0x4 and 0x8.
             */
            private boolean isSucc;

            private boolean isForConn;

            /**
             * Rejects null; sets bit 0x1, so "" is written too.
             */
            public MatchResultMessageBuilder setSourceId(String value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                bitField |= 0x00000001;
                sourceId = value;
                return this;
            }

            /**
             * Same as setSourceId, for targetId (bit 0x2).
             */
            public MatchResultMessageBuilder setTargetId(String value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                bitField |= 0x00000002;
                targetId = value;
                return this;
            }

            /**
             * Sets isSucc and bit 0x4, so false is written too.
             */
            public MatchResultMessageBuilder setIsSucc(boolean value) {
                bitField |= 0x00000004;
                isSucc = value;
                return this;
            }

            /**
             * Sets isForConn and bit 0x8, so false is written too.
             */
            public MatchResultMessageBuilder setIsForConn(boolean value) {
                bitField |= 0x00000008;
                isForConn = value;
                return this;
            }
        }
    }

    /**
     * Marker interface for TransferMessage and its builder.
     */
    public interface TransferMessageOrBuilder extends MessageLiteOrBuilder {
    }

    /**
     * Message with two optional string ids and an optional byte payload: sourceId is field 1,
     * targetId 2 and payload 3, with bits 0x1, 0x2 and 0x4.
     */
    public static final class TransferMessage extends GeneratedMessageLite implements TransferMessageOrBuilder {

        // Use TransferMessage.newBuilder() to construct.
        public static Parser<TransferMessage> PARSER = new AbstractParser() {
            @Override public TransferMessage parsePartialFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
                return new TransferMessage(input, extensionRegistry);
            }
        };

        private final static TransferMessage defaultInstance = new TransferMessage(true);

        static {
            // Fills the shared default with empty ids and an empty payload.
            defaultInstance.initFields();
        }

        private TransferMessage(GeneratedMessageLite.Builder builder) {
            super(builder);
        }

        private TransferMessage(boolean noInit) {
        }

        public static TransferMessage getDefaultInstance() {
            return defaultInstance;
        }

        public TransferMessage getDefaultInstanceForType() {
            return defaultInstance;
        }

        /**
         * Presence bits: 0x1 for sourceId, 0x2 for targetId and 0x4 for payload.
         */
        private int bitField;

        public static final int SOURCE_ID_FIELD_NUMBER = 1;

        private Object sourceId;

        public static final int TARGET_ID_FIELD_NUMBER = 2;

        private Object targetId;

        public static final int PAYLOAD_FIELD_NUMBER = 3;

        /**
         * Raw payload bytes, which are never decoded as text. It holds ByteString.EMPTY until a
         * payload is read.
         */
        private ByteString payload;

        /**
         * All three fields are length-delimited, so the tags are 10, 18 and 26: (3 << 3) | 2 = 26.
         * Parsing stops at tag 0 or when parseUnknownField returns false.
         */
        private TransferMessage(CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            initFields();
            try {
                while (true) {
                    int tag = input.readTag();
                    switch (tag) {
                        case 0:
                            return;
                        default: {
                            if (!parseUnknownField(input, extensionRegistry, tag)) {
                                return;
                            }
                            break;
                        }
                        case 10: {

                            bitField |= 0x00000001;
                            sourceId = input.readBytes();
                            break;
                        }
                        case 18: {

                            bitField |= 0x00000002;
                            targetId = input.readBytes();
                            break;
                        }
                        case 26: {

                            bitField |= 0x00000004;
                            // Stores the payload exactly as read, without any text decoding.
                            payload = input.readBytes();
                            break;
                        }
                    }
                }
            } catch (InvalidProtocolBufferException e) {
                throw e.setUnfinishedMessage(this);
            } catch (java.io.IOException e) {
                // Converts plain I/O errors into the protobuf exception type, carrying the partial
                // message.
                throw new InvalidProtocolBufferException(e.getMessage()).setUnfinishedMessage(this);
            } finally {
                makeExtensionsImmutable();
            }
        }

        public Parser<TransferMessage> getParserForType() {
            return PARSER;
        }

        /**
         * True once field 1 was read, set or merged.
         */
        public boolean hasSourceId() {
            return (bitField & 0x00000001) == 0x00000001;
        }

        /**
         * Decodes stored bytes on demand and caches the String only when bs.isValidUtf8() is true.
         */
        public String getSourceId() {
            Object ref = sourceId;
            if (ref instanceof String) {
                return (String) ref;
            } else {
                ByteString bs =
                        (ByteString) ref;
                String s = bs.toStringUtf8();
                if (bs.isValidUtf8()) {
                    sourceId = s;
                }
                return s;
            }
        }

        /**
         * Encodes a stored String id once and replaces it with the ByteString.
         */
        public ByteString
        getSourceIdBytes() {
            Object ref = sourceId;
            if (ref instanceof String) {
                ByteString b =
                        ByteString.copyFromUtf8((String) ref);
                sourceId = b;
                return b;
            } else {
                return (ByteString) ref;
            }
        }

        public boolean hasTargetId() {
            return (bitField & 0x00000002) == 0x00000002;
        }

        /**
         * Same decode-and-cache logic as getSourceId, applied to targetId.
         */
        public String getTargetId() {
            Object ref = targetId;
            if (ref instanceof String) {
                return (String) ref;
            } else {
                ByteString bs =
                        (ByteString) ref;
                String s = bs.toStringUtf8();
                if (bs.isValidUtf8()) {
                    targetId = s;
                }
                return s;
            }
        }

        public ByteString
        getTargetIdBytes() {
            Object ref = targetId;
            if (ref instanceof String) {
                ByteString b =
                        ByteString.copyFromUtf8((String) ref);
                targetId = b;
                return b;
            } else {
                return (ByteString) ref;
            }
        }

        /**
         * Bit 0x4 distinguishes an absent payload from an empty one. Without it, getPayload's
         * result is empty in both cases.
         */
        public boolean hasPayload() {
            return (bitField & 0x00000004) == 0x00000004;
        }

        /**
         * Returns the stored ByteString, which is ByteString.EMPTY when no payload was read.
         */
        public ByteString getPayload() {
            return payload;
        }

        /**
         * Defaults are "" for both ids and ByteString.EMPTY for the payload, so a parsed message
         * never holds a null payload.
         */
        private void initFields() {
            sourceId = "";
            targetId = "";
            payload = ByteString.EMPTY;
        }

        private byte memoizedIsInitialized = -1;

        public final boolean isInitialized() {
            byte isInitialized = memoizedIsInitialized;
            if (isInitialized != -1) {
                return isInitialized == 1;
            }

            memoizedIsInitialized = 1;
            return true;
        }

        /**
         * Writes the ids and the payload as length-delimited fields, each only when its bit is
         * set.
         */
        public void writeTo(CodedOutputStream output)
                throws java.io.IOException {
            // Filling the size cache first also leaves both ids stored as ByteStrings for the
            // writes below.
            getSerializedSize();
            if ((bitField & 0x00000001) == 0x00000001) {
                output.writeBytes(1, getSourceIdBytes());
            }
            if ((bitField & 0x00000002) == 0x00000002) {
                output.writeBytes(2, getTargetIdBytes());
            }
            if ((bitField & 0x00000004) == 0x00000004) {
                output.writeBytes(3, payload);
            }
        }

        private int memoizedSerializedSize = -1;

        /**
         * Example: sourceId "a" and a 200-byte payload. Field 1 is 1 + 1 + 1 = 3 bytes. Field 3 is
         * 1 tag byte + 2 length bytes (200 needs two varint bytes) + 200 = 203. The total is 206.
         */
        public int getSerializedSize() {
            int size = memoizedSerializedSize;
            if (size != -1) {
                return size;
            }

            size = 0;
            if ((bitField & 0x00000001) == 0x00000001) {
                size += CodedOutputStream.computeBytesSize(1, getSourceIdBytes());
            }
            if ((bitField & 0x00000002) == 0x00000002) {
                size += CodedOutputStream.computeBytesSize(2, getTargetIdBytes());
            }
            if ((bitField & 0x00000004) == 0x00000004) {
                size += CodedOutputStream.computeBytesSize(3, payload);
            }
            memoizedSerializedSize = size;
            return size;
        }

        /**
         * Parses from a ByteString. The other overloads differ only in input type and in the
         * registry.
         */
        public static TransferMessage parseFrom(
                ByteString data)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static TransferMessage parseFrom(
                ByteString data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static TransferMessage parseFrom(byte[] data)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static TransferMessage parseFrom(
                byte[] data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static TransferMessage parseFrom(InputStream input)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(input);
        }

        public static TransferMessage parseFrom(
                InputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(input, extensionRegistry);
        }

        /**
         * Reads a length-prefixed message: a varint size first, then the body.
         */
        public static TransferMessage parseDelimitedFrom(InputStream input)
                throws InvalidProtocolBufferException {
            return PARSER.parseDelimitedFrom(input);
        }

        public static TransferMessage parseDelimitedFrom(
                InputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseDelimitedFrom(input, extensionRegistry);
        }

        public static TransferMessage parseFrom(CodedInputStream input)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(input);
        }

        public static TransferMessage parseFrom(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(input, extensionRegistry);
        }

        /**
         * Empty builder: ids "", an empty payload and no presence bits.
         */
        public static TransferMessageBuilder newBuilder() {
            return TransferMessageBuilder.create();
        }

        public MessageLite.Builder newBuilderForType() {
            return newBuilderForTypeInternal();
        }

        public TransferMessageBuilder newBuilderForTypeInternal() {
            return newBuilder();
        }

        /**
         * Builder holding whatever fields prototype has present.
         */
        public static TransferMessageBuilder newBuilder(
                TransferMessage prototype) {
            return newBuilder().mergeFrom(prototype);
        }

        public TransferMessageBuilder toBuilder() {
            return newBuilder(this);
        }

        /**
         * Builder for TransferMessage. The ids and the payload have setters; mergeFrom copies
         * them all.
         */
        public static final class TransferMessageBuilder extends
                GeneratedMessageLite.Builder
                implements TransferMessageOrBuilder {

            // Library builder methods, delegating to the typed ones below.
            @Override
            public GeneratedMessageLite.Builder mergeFrom(GeneratedMessageLite message) {
                // Casts to TransferMessage. Other message types throw ClassCastException.
                return mergeFrom((TransferMessage) message);
            }

            @Override
            public TransferMessageBuilder clone() {
                return copy();
            }

            @Override
            public TransferMessage getDefaultInstanceForType() {
                return getDefaultMessage();
            }

            /**
             * Reached only through create().
             */
            private TransferMessageBuilder() {
                maybeForceBuilderInitialization();
            }

            private void maybeForceBuilderInitialization() {
            }

            private static TransferMessageBuilder create() {
                return new TransferMessageBuilder();
            }

            /**
             * Snapshot copy: the new builder gets the present fields of a partial build of this
             * one.
             */
            public TransferMessageBuilder copy() {
                return create().mergeFrom(buildPartial());
            }

            public TransferMessage getDefaultMessage() {
                return TransferMessage.getDefaultInstance();
            }

            /**
             * Adds the initialized check to buildPartial. The check always passes for this type.
             */
            public TransferMessage build() {
                TransferMessage result = buildPartial();
                if (!result.isInitialized()) {
                    throw newUninitializedMessageException(result);
                }
                return result;
            }

            /**
             * Copies the three bits and the three values. The payload ByteString is shared, and
             * because ByteString is immutable the builder and the result stay independent.
             */
            public TransferMessage buildPartial() {
                TransferMessage result = new TransferMessage(this);
                int from_bitField = bitField;
                int to_bitField = 0;
                if ((from_bitField & 0x00000001) == 0x00000001) {
                    to_bitField |= 0x00000001;
                }
                result.sourceId = sourceId;
                if ((from_bitField & 0x00000002) == 0x00000002) {
                    to_bitField |= 0x00000002;
                }
                result.targetId = targetId;
                if ((from_bitField & 0x00000004) == 0x00000004) {
                    to_bitField |= 0x00000004;
                }
                result.payload = payload;
                result.bitField = to_bitField;
                return result;
            }

            public TransferMessageBuilder mergeFrom(TransferMessage other) {
                // Merging the shared default changes nothing, so it returns at once.
                if (other == TransferMessage.getDefaultInstance()) {
                    return this;
                }
                // The ids move over in their stored form and get their bits set directly.
                if (other.hasSourceId()) {
                    bitField |= 0x00000001;
                    sourceId = other.sourceId;
                }
                if (other.hasTargetId()) {
                    bitField |= 0x00000002;
                    targetId = other.targetId;
                }
                // The payload goes through setPayload, which also sets bit 0x4.
                if (other.hasPayload()) {
                    setPayload(other.getPayload());
                }
                return this;
            }

            public final boolean isInitialized() {
                return true;
            }

            /**
             * Merges a message parsed from the stream. After a parse error, the partial message
             * from the exception is merged before the exception is rethrown.
             */
            public TransferMessageBuilder mergeFrom(
                    CodedInputStream input,
                    ExtensionRegistryLite extensionRegistry)
                    throws java.io.IOException {
                TransferMessage parsedMessage = null;
                try {
                    parsedMessage = TransferMessage.PARSER.parsePartialFrom(input, extensionRegistry);
                } catch (InvalidProtocolBufferException e) {
                    parsedMessage = (TransferMessage) e.getUnfinishedMessage();
                    throw e;
                } finally {
                    if (parsedMessage != null) {
                        mergeFrom(parsedMessage);
                    }
                }
                return this;
            }

            /**
             * Presence bits for the builder, with the same layout as in TransferMessage.
             */
            private int bitField;

            private Object sourceId = "";

            private Object targetId = "";

            /**
             * Empty until setPayload or a merge replaces it.
             */
            private ByteString payload = ByteString.EMPTY;

            /**
             * Rejects null; sets bit 0x1, so "" is written too.
             */
            public TransferMessageBuilder setSourceId(String value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                bitField |= 0x00000001;
                sourceId = value;
                return this;
            }

            /**
             * Same as setSourceId, for targetId (bit 0x2).
             */
            public TransferMessageBuilder setTargetId(String value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                bitField |= 0x00000002;
                targetId = value;
                return this;
            }

            /**
             * Rejects null, then records the payload and bit 0x4. An empty ByteString is still
             * marked present and written as a zero-length field: 1 tag byte and 1 length byte.
             */
            public TransferMessageBuilder setPayload(ByteString value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                bitField |= 0x00000004;
                payload = value;
                return this;
            }

        }

    }

    /**
     * Marker interface for TopicMessage and its builder.
     */
    public interface TopicMessageOrBuilder extends MessageLiteOrBuilder {

    }

    /**
     * Envelope message with four optional nested messages: match is field 1, matchResult 2,
     * transfer 3 and transferResult 4, with bits 0x1 to 0x8. Each bit is independent, so any
     * combination of them may be present.
     */
    public static final class TopicMessage extends GeneratedMessageLite implements TopicMessageOrBuilder {

        /**
         * Builds each parsed envelope through the stream constructor.
         */
        public static Parser<TopicMessage> PARSER = new AbstractParser() {
            @Override public TopicMessage parsePartialFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
                return new TopicMessage(input, extensionRegistry);
            }
        };

        private final static TopicMessage defaultInstance = new TopicMessage(true);

        static {
            // Fills the shared default with the default instance of each nested type.
            defaultInstance.initFields();
        }

        private TopicMessage(GeneratedMessageLite.Builder builder) {
            super(builder);
        }

        private TopicMessage(boolean noInit) {
        }

        public static TopicMessage getDefaultInstance() {
            return defaultInstance;
        }

        public TopicMessage getDefaultInstanceForType() {
            return defaultInstance;
        }

        /**
         * Presence bits: 0x1 for match, 0x2 for matchResult, 0x4 for transfer and 0x8 for
         * transferResult.
         */
        private int bitField;

        public static final int MATCH_MESSAGE_FIELD_NUMBER = 1;

        /**
         * Nested message for field 1. It holds the MatchMessage default instance while absent.
         */
        private MatchMessage match;

        public static final int MATCH_RESULT_MESSAGE_FIELD_NUMBER = 2;

        /**
         * Nested message for field 2. It holds the MatchResultMessage default instance while
         * absent.
         */
        private MatchResultMessage matchResult;

        public static final int TRANSFER_MESSAGE_FIELD_NUMBER = 3;

        /**
         * Nested message for field 3. It holds the TransferMessage default instance while absent.
         */
        private TransferMessage transfer;

        public static final int TRANSFER_RESULT_MESSAGE_FIELD_NUMBER = 4;

        /**
         * Nested message for field 4. It holds the TransferResultMessage default instance while
         * absent.
         */
        private TransferResultMessage transferResult;

        /**
         * All four fields are length-delimited nested messages with tags 10, 18, 26 and 34: (4 <<
         * 3) | 2 = 34. readMessage reads a length and parses that many bytes with the nested
         * type's PARSER.
         */
        private TopicMessage(CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            initFields();
            try {
                while (true) {
                    int tag = input.readTag();
                    switch (tag) {
                        case 0:
                            return;
                        default: {
                            if (!parseUnknownField(input, extensionRegistry, tag)) {
                                return;
                            }
                            break;
                        }
                        case 10: {
                            // If field 1 already appeared, the earlier value becomes a builder so
                            // that the new occurrence is merged into it instead of replacing it.
                            MatchMessage.MatchMessageBuilder subBuilder = null;
                            if ((bitField & 0x00000001) == 0x00000001) {
                                subBuilder = match.toBuilder();
                            }
                            // Parses only the bytes of this occurrence as a separate MatchMessage.
                            match = input.readMessage(MatchMessage.PARSER, extensionRegistry);
                            if (subBuilder != null) {
                                // In the merge, fields present in the new occurrence override and
                                // the others keep their earlier values. Example: first {sourceId
                                // "a"}, then {targetId "b"} yields sourceId "a" and targetId "b".
                                subBuilder.mergeFrom(match);
                                match = subBuilder.buildPartial();
                            }
                            // The bit is set after reading, so the check above only sees earlier
                            // occurrences.
                            bitField |= 0x00000001;
                            break;
                        }
                        case 18: {
                            // Field 2 repeated on the wire is merged the same way.
                            MatchResultMessage.MatchResultMessageBuilder subBuilder = null;
                            if ((bitField & 0x00000002) == 0x00000002) {
                                subBuilder = matchResult.toBuilder();
                            }
                            matchResult = input.readMessage(MatchResultMessage.PARSER, extensionRegistry);
                            if (subBuilder != null) {
                                subBuilder.mergeFrom(matchResult);
                                matchResult = subBuilder.buildPartial();
                            }
                            bitField |= 0x00000002;
                            break;
                        }
                        case 26: {
                            // Repeated transfer occurrences are merged: a later payload replaces
                            // the earlier one, and ids are replaced only when present.
                            TransferMessage.TransferMessageBuilder subBuilder = null;
                            if ((bitField & 0x00000004) == 0x00000004) {
                                subBuilder = transfer.toBuilder();
                            }
                            transfer = input.readMessage(TransferMessage.PARSER, extensionRegistry);
                            if (subBuilder != null) {
                                subBuilder.mergeFrom(transfer);
                                transfer = subBuilder.buildPartial();
                            }
                            bitField |= 0x00000004;
                            break;
                        }
                        case 34: {
                            // Field 4 repeated on the wire is merged the same way. A later isSucc
                            // wins only if present.
                            TransferResultMessage.TransferResultMessageBuilder subBuilder = null;
                            if ((bitField & 0x00000008) == 0x00000008) {
                                subBuilder = transferResult.toBuilder();
                            }
                            transferResult = input.readMessage(TransferResultMessage.PARSER, extensionRegistry);
                            if (subBuilder != null) {
                                subBuilder.mergeFrom(transferResult);
                                transferResult = subBuilder.buildPartial();
                            }
                            bitField |= 0x00000008;
                            break;
                        }
                    }
                }
            } catch (InvalidProtocolBufferException e) {
                // The partial envelope, with any nested messages read so far, travels with the
                // exception.
                throw e.setUnfinishedMessage(this);
            } catch (java.io.IOException e) {
                throw new InvalidProtocolBufferException(e.getMessage()).setUnfinishedMessage(this);
            } finally {
                // Runs on every exit path from parsing.
                makeExtensionsImmutable();
            }
        }

        public Parser<TopicMessage> getParserForType() {
            return PARSER;
        }

        /**
         * Bit 0x1. When it is false, getMatchMessage returns the default instance.
         */
        public boolean hasMatchMessage() {
            return (bitField & 0x00000001) == 0x00000001;
        }

        /**
         * After parsing this is never null. Use hasMatchMessage to tell an absent message from an
         * empty one.
         */
        public MatchMessage getMatchMessage() {
            return match;
        }

        public boolean hasMatchResultMessage() {
            return (bitField & 0x00000002) == 0x00000002;
        }

        public MatchResultMessage getMatchResultMessage() {
            return matchResult;
        }

        public boolean hasTransferMessage() {
            return (bitField & 0x00000004) == 0x00000004;
        }

        public TransferMessage getTransferMessage() {
            return transfer;
        }

        public boolean hasTransferResultMessage() {
            return (bitField & 0x00000008) == 0x00000008;
        }

        public TransferResultMessage getTransferResultMessage() {
            return transferResult;
        }

        /**
         * Uses default nested messages instead of null, so the getters work on unset fields.
         */
        private void initFields() {
            match = MatchMessage.getDefaultInstance();
            matchResult = MatchResultMessage.getDefaultInstance();
            transfer = TransferMessage.getDefaultInstance();
            transferResult = TransferResultMessage.getDefaultInstance();
        }

        private byte memoizedIsInitialized = -1;

        public final boolean isInitialized() {
            byte isInitialized = memoizedIsInitialized;
            if (isInitialized != -1) {
                return isInitialized == 1;
            }

            memoizedIsInitialized = 1;
            return true;
        }

        /**
         * Writes each present nested message as a tag, a length and a body. writeMessage takes the
         * length from the nested message's getSerializedSize.
         */
        public void writeTo(CodedOutputStream output)
                throws java.io.IOException {
            // Computing the outer size first fills the nested size caches, so writing does not
            // compute the nested sizes again.
            getSerializedSize();
            if ((bitField & 0x00000001) == 0x00000001) {
                output.writeMessage(1, match);
            }
            if ((bitField & 0x00000002) == 0x00000002) {
                output.writeMessage(2, matchResult);
            }
            if ((bitField & 0x00000004) == 0x00000004) {
                output.writeMessage(3, transfer);
            }
            if ((bitField & 0x00000008) == 0x00000008) {
                output.writeMessage(4, transferResult);
            }
        }

        private int memoizedSerializedSize = -1;

        /**
         * Example: only transferResult present, with isSucc set. Its body is 2 bytes, so field 4
         * costs 1 tag byte + 1 length byte + 2 = 4. A present but empty nested message still costs
         * 2 bytes.
         */
        public int getSerializedSize() {
            int size = memoizedSerializedSize;
            if (size != -1) {
                return size;
            }

            size = 0;
            if ((bitField & 0x00000001) == 0x00000001) {
                size += CodedOutputStream.computeMessageSize(1, match);
            }
            if ((bitField & 0x00000002) == 0x00000002) {
                size += CodedOutputStream.computeMessageSize(2, matchResult);
            }
            if ((bitField & 0x00000004) == 0x00000004) {
                size += CodedOutputStream.computeMessageSize(3, transfer);
            }
            if ((bitField & 0x00000008) == 0x00000008) {
                size += CodedOutputStream.computeMessageSize(4, transferResult);
            }
            memoizedSerializedSize = size;
            return size;
        }

        /**
         * Parses a whole envelope from a ByteString through PARSER.
         */
        public static TopicMessage parseFrom(
                ByteString data)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static TopicMessage parseFrom(
                ByteString data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static TopicMessage parseFrom(byte[] data)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static TopicMessage parseFrom(
                byte[] data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static TopicMessage parseFrom(InputStream input)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(input);
        }

        public static TopicMessage parseFrom(
                InputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(input, extensionRegistry);
        }

        /**
         * Reads a varint length, then that many bytes as one envelope.
         */
        public static TopicMessage parseDelimitedFrom(InputStream input)
                throws InvalidProtocolBufferException {
            return PARSER.parseDelimitedFrom(input);
        }

        public static TopicMessage parseDelimitedFrom(
                InputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseDelimitedFrom(input, extensionRegistry);
        }

        public static TopicMessage parseFrom(CodedInputStream input)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(input);
        }

        public static TopicMessage parseFrom(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(input, extensionRegistry);
        }

        /**
         * Builder starting with default nested messages and no bits set.
         */
        public static TopicMessageBuilder newBuilder() {
            return TopicMessageBuilder.create();
        }

        public MessageLite.Builder newBuilderForType() {
            return newBuilderForTypeInternal();
        }

        public TopicMessageBuilder newBuilderForTypeInternal() {
            return newBuilder();
        }

        /**
         * Builder seeded with the nested messages present in prototype, passed through the merging
         * setters.
         */
        public static TopicMessageBuilder newBuilder(
                TopicMessage prototype) {
            return newBuilder().mergeFrom(prototype);
        }

        /**
         * Builder that starts from this envelope's present nested messages.
         */
        public TopicMessageBuilder toBuilder() {
            return newBuilder(this);
        }

        public static final class TopicMessageBuilder extends
                GeneratedMessageLite.Builder
                implements TopicMessageOrBuilder {

            // Library builder methods, delegating to the typed ones below.
            @Override
            public GeneratedMessageLite.Builder mergeFrom(GeneratedMessageLite message) {
                // Casts to TopicMessage. Other message types throw ClassCastException.
                return mergeFrom((TopicMessage) message);
            }

            @Override
            public TopicMessageBuilder clone() {
                return copy();
            }

            @Override
            public TopicMessage getDefaultInstanceForType() {
                return getDefaultMessage();
            }

            /**
             * Only create() calls this constructor.
             */
            private TopicMessageBuilder() {
                maybeForceBuilderInitialization();
            }

            private void maybeForceBuilderInitialization() {
            }

            private static TopicMessageBuilder create() {
                return new TopicMessageBuilder();
            }

            /**
             * Copies through a partial build into a fresh builder.
             */
            public TopicMessageBuilder copy() {
                return create().mergeFrom(buildPartial());
            }

            public TopicMessage getDefaultMessage() {
                return TopicMessage.getDefaultInstance();
            }

            /**
             * Adds the initialized check to buildPartial. The check always passes for this type.
             */
            public TopicMessage build() {
                TopicMessage result = buildPartial();
                if (!result.isInitialized()) {
                    throw newUninitializedMessageException(result);
                }
                return result;
            }

            /**
             * Copies the four bits and the nested message references. Nested messages have no
             * setters, and the builder's setters replace references rather than change objects, so
             * the result is unaffected by later builder calls.
             */
            public TopicMessage buildPartial() {
                TopicMessage result = new TopicMessage(this);
                int from_bitField = bitField;
                int to_bitField = 0;
                if ((from_bitField & 0x00000001) == 0x00000001) {
                    to_bitField |= 0x00000001;
                }
                result.match = match;
                if ((from_bitField & 0x00000002) == 0x00000002) {
                    to_bitField |= 0x00000002;
                }
                result.matchResult = matchResult;
                if ((from_bitField & 0x00000004) == 0x00000004) {
                    to_bitField |= 0x00000004;
                }
                result.transfer = transfer;
                if ((from_bitField & 0x00000008) == 0x00000008) {
                    to_bitField |= 0x00000008;
                }
                result.transferResult = transferResult;
                result.bitField = to_bitField;
                return result;
            }

            public TopicMessageBuilder mergeFrom(TopicMessage other) {
                // Merging the shared default returns at once.
                if (other == TopicMessage.getDefaultInstance()) {
                    return this;
                }
                // Each present nested message goes through its setter, so it is merged into a
                // value already set here instead of replacing it.
                if (other.hasMatchMessage()) {
                    setMatch(other.getMatchMessage());
                }
                if (other.hasMatchResultMessage()) {
                    setMatchResult(other.getMatchResultMessage());
                }
                if (other.hasTransferMessage()) {
                    setTransfer(other.getTransferMessage());
                }
                if (other.hasTransferResultMessage()) {
                    setTransferResult(other.getTransferResultMessage());
                }
                return this;
            }

            public final boolean isInitialized() {
                return true;
            }

            /**
             * Merges an envelope parsed from the stream. After an error, the partial envelope from
             * the exception is merged before the exception is rethrown.
             */
            public TopicMessageBuilder mergeFrom(
                    CodedInputStream input,
                    ExtensionRegistryLite extensionRegistry)
                    throws java.io.IOException {
                TopicMessage parsedMessage = null;
                try {
                    parsedMessage = TopicMessage.PARSER.parsePartialFrom(input, extensionRegistry);
                } catch (InvalidProtocolBufferException e) {
                    parsedMessage = (TopicMessage) e.getUnfinishedMessage();
                    throw e;
                } finally {
                    if (parsedMessage != null) {
                        mergeFrom(parsedMessage);
                    }
                }
                return this;
            }

            /**
             * Presence bits for the builder, with the same layout as in TopicMessage.
             */
            private int bitField;

            /**
             * Holds the default instances until a setter runs. buildPartial passes them on
             * unchanged.
             */
            private MatchMessage match = MatchMessage.getDefaultInstance();

            private MatchResultMessage matchResult = MatchResultMessage.getDefaultInstance();

            private TransferMessage transfer = TransferMessage.getDefaultInstance();

            private TransferResultMessage transferResult = TransferResultMessage.getDefaultInstance();

            /**
             * If match is already set and is not the default instance, value is merged into it:
             * fields present in value override and the rest remain. Otherwise value is stored
             * directly. Example: set {sourceId "a", isForConn true}, then {sourceId "b"}, and the
             * result is sourceId "b" with isForConn true.
             */
            public TopicMessageBuilder setMatch(MatchMessage value) {
                if ((bitField & 0x00000001) == 0x00000001 && match != MatchMessage.getDefaultInstance()) {
                    match =
                            MatchMessage.newBuilder(match).mergeFrom(value).buildPartial();
                } else {
                    match = value;
                }
                bitField |= 0x00000001;
                return this;
            }

            /**
             * Applies the same merge rule to matchResult: a second call keeps the fields the new
             * value lacks.
             */
            public TopicMessageBuilder setMatchResult(MatchResultMessage value) {
                if ((bitField & 0x00000002) == 0x00000002 && matchResult != MatchResultMessage.getDefaultInstance()) {
                    matchResult =
                            MatchResultMessage.newBuilder(matchResult).mergeFrom(value).buildPartial();
                } else {
                    matchResult = value;
                }
                bitField |= 0x00000002;
                return this;
            }

            /**
             * For transfer, a second call keeps earlier ids that the new value leaves absent, and
             * a present payload replaces the old one.
             */
            public TopicMessageBuilder setTransfer(TransferMessage value) {
                if ((bitField & 0x00000004) == 0x00000004 && transfer != TransferMessage.getDefaultInstance()) {
                    transfer =
                            TransferMessage.newBuilder(transfer).mergeFrom(value).buildPartial();
                } else {
                    transfer = value;
                }
                bitField |= 0x00000004;
                return this;
            }

            /**
             * For transferResult, a present isSucc in value overrides. Otherwise the earlier flag
             * stays.
             */
            public TopicMessageBuilder setTransferResult(TransferResultMessage value) {
                if ((bitField & 0x00000008) == 0x00000008 && transferResult != TransferResultMessage.getDefaultInstance()) {
                    transferResult =
                            TransferResultMessage.newBuilder(transferResult).mergeFrom(value).buildPartial();
                } else {
                    transferResult = value;
                }
                bitField |= 0x00000008;
                return this;
            }
        }

    }

}

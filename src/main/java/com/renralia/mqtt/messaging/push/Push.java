/*
 * Defines three protobuf-lite message types for push payloads. PushMessage carries optional bytes
 * content (field 1) and two optional nested messages, UserPushMessage (field 2) and
 * WatchPushMessage (field 3). Neither nested type declares any field. Each type follows the same
 * flow: a static PARSER builds instances through a private stream constructor that loops over
 * tags, the parseFrom overloads delegate to that parser, and a Builder collects values and
 * presence bits until buildPartial copies them into a new instance. In PushMessage, bitField0_
 * records which fields are present, which decides what writeTo and getSerializedSize emit. Size
 * and initialization results are cached per instance after the first call.
 */
package com.renralia.mqtt.messaging.push;

import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.MessageLite;
import com.google.protobuf.MessageLiteOrBuilder;
import com.google.protobuf.Parser;

import java.io.IOException;

/**
 * Holder with no state of its own; it only nests the three message classes and their OrBuilder
 * interfaces, so callers name them as Push.PushMessage and so on.
 */
public final class Push {

    /**
     * Protobuf type {@code PushMessage}
     */
    public static final class PushMessage extends GeneratedMessageLite implements PushMessageOrBuilder {
        // Use PushMessage.newBuilder() to construct.
        private PushMessage(GeneratedMessageLite.Builder builder) {
            // Fields keep their Java defaults here; buildPartial assigns content_, the two nested
            // messages and bitField0_ right after this constructor returns.
            super(builder);
        }
        /**
         * Used only for the shared default instance; its fields stay null until the static block
         * below calls initFields.
         */
        private PushMessage(boolean noInit) {}

        /**
         * Singleton returned by getDefaultInstance; Builder.mergeFrom compares against it by
         * identity to skip merging an empty message.
         */
        private static final PushMessage defaultInstance = new PushMessage(true);

        static {
            // Must run before defaultInstance is handed out, or its getters would return null;
            // reading the nested default instances here also triggers class initialization of
            // UserPushMessage and WatchPushMessage.
            defaultInstance.initFields();
        }

        public static PushMessage getDefaultInstance() {
            return defaultInstance;
        }

        @Override
        public PushMessage getDefaultInstanceForType() {
            return defaultInstance;
        }

        /**
         * Reads tags until tag 0, which readTag returns at the end of input or of the enclosing
         * length-limited region. A tag is (field number << 3) | wire type, and wire type 2 is
         * length-delimited, so field 1 arrives as 1<<3|2 = 10, field 2 as 18 and field 3 as 26.
         */
        private PushMessage(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            // Defaults go in first so fields missing from the input read as empty bytes or the
            // nested default instance rather than null.
            initFields();
            try {
                boolean done = false;
                while (!done) {
                    int tag = input.readTag();
                    switch (tag) {
                        case 0:
                            done = true;
                            break;
                        default: {
                            // Every tag not matched by a case below goes to the library's
                            // unknown-field handling, including a known field number that arrives
                            // with a different wire type. Nothing here records such fields, and
                            // writeTo emits only the three known ones. A false return stops the
                            // loop.
                            if (!parseUnknownField(input,
                                    extensionRegistry, tag)) {
                                done = true;
                            }
                            break;
                        }
                        case 10: {
                            // Presence bit 0x1 marks content as set; if field 1 appears twice, the
                            // later readBytes value replaces the earlier one.
                            bitField0_ |= 0x00000001;
                            content_ = input.readBytes();
                            break;
                        }
                        case 18: {
                            UserPushMessage.Builder subBuilder = null;
                            // A repeated field 2 is merged rather than replaced. When bit 0x2 is
                            // already set, the earlier message becomes a builder, the newly read
                            // message is merged into it, and the merged result is stored.
                            if (((bitField0_ & 0x00000002) == 0x00000002)) {
                                subBuilder = userPushMessage_.toBuilder();
                            }
                            // readMessage reads the varint length prefix and parses exactly that
                            // many bytes with the nested PARSER.
                            userPushMessage_ = input.readMessage(UserPushMessage.PARSER, extensionRegistry);
                            if (subBuilder != null) {
                                subBuilder.mergeFrom(userPushMessage_);
                                userPushMessage_ = subBuilder.buildPartial();
                            }
                            // Set only after the read, so the merge check above reacts only to an
                            // occurrence earlier in the same stream.
                            bitField0_ |= 0x00000002;
                            break;
                        }
                        case 26: {
                            WatchPushMessage.Builder subBuilder = null;
                            // Same merge-on-repeat rule as field 2, using bit 0x4.
                            if (((bitField0_ & 0x00000004) == 0x00000004)) {
                                subBuilder = watchPushMessage_.toBuilder();
                            }
                            watchPushMessage_ = input.readMessage(WatchPushMessage.PARSER, extensionRegistry);
                            if (subBuilder != null) {
                                subBuilder.mergeFrom(watchPushMessage_);
                                watchPushMessage_ = subBuilder.buildPartial();
                            }
                            bitField0_ |= 0x00000004;
                            break;
                        }
                    }
                }
            } catch (InvalidProtocolBufferException e) {
                // Attaches the partly filled message so Builder.mergeFrom can still merge whatever
                // was read before the error.
                throw e.setUnfinishedMessage(this);
            } catch (java.io.IOException e) {
                // Other I/O failures are rethrown as InvalidProtocolBufferException, so callers
                // handle one exception type, and the partial message is attached here too.
                throw new InvalidProtocolBufferException(
                        e.getMessage()).setUnfinishedMessage(this);
            } finally {
                // Runs on both success and failure.
                makeExtensionsImmutable();
            }
        }
        @Override
        public Parser<PushMessage> getParserForType() {
            return PARSER;
        }

        /**
         * Presence bits: 0x1 content, 0x2 user_push_message, 0x4 watch_push_message; a field whose
         * bit is clear is not written or counted in the size.
         */
        private int bitField0_;
        public static final int CONTENT_FIELD_NUMBER = 1;
        private com.google.protobuf.ByteString content_;

        /**
         * <code>optional bytes content = 1;</code>
         */
        public boolean hasContent() {
            // True only when content came from parsed input or was set through the Builder; an
            // explicitly set empty ByteString still counts as present.
            return ((bitField0_ & 0x00000001) == 0x00000001);
        }

        /**
         * <code>optional bytes content = 1;</code>
         */
        public com.google.protobuf.ByteString getContent() {
            // Returns ByteString.EMPTY rather than null when content is absent, because initFields
            // or the Builder default supplies that value.
            return content_;
        }

        public static final int USER_PUSH_MESSAGE_FIELD_NUMBER = 2;
        private UserPushMessage userPushMessage_;

        /**
         * <code>optional UserPushMessage user_push_message = 2;</code>
         */
        public boolean hasUserPushMessage() {
            // Presence comes only from the bit, since the value field is never null and can't show
            // absence by itself.
            return ((bitField0_ & 0x00000002) == 0x00000002);
        }

        /**
         * <code>optional UserPushMessage user_push_message = 2;</code>
         */
        public UserPushMessage getUserPushMessage() {
            // Returns UserPushMessage's default instance when the field is absent.
            return userPushMessage_;
        }

        public static final int WATCH_PUSH_MESSAGE_FIELD_NUMBER = 3;
        private WatchPushMessage watchPushMessage_;

        /**
         * <code>optional WatchPushMessage watch_push_message = 3;</code>
         */
        public boolean hasWatchPushMessage() {
            // Checked by writeTo and getSerializedSize before emitting field 3.
            return ((bitField0_ & 0x00000004) == 0x00000004);
        }

        /**
         * <code>optional WatchPushMessage watch_push_message = 3;</code>
         */
        public WatchPushMessage getWatchPushMessage() {
            // Returns WatchPushMessage's default instance when the field is absent.
            return watchPushMessage_;
        }

        /**
         * Gives every field a non-null default; called by the parsing constructor and once for the
         * default instance.
         */
        private void initFields() {
            content_ = com.google.protobuf.ByteString.EMPTY;
            userPushMessage_ = UserPushMessage.getDefaultInstance();
            watchPushMessage_ = WatchPushMessage.getDefaultInstance();
        }
        /**
         * Cache of the initialization check: -1 not yet computed, 1 true, 0 false. No field is
         * required, so the first call stores 1 and 0 is never stored.
         */
        private byte memoizedIsInitialized = -1;
        @Override
        public final boolean isInitialized() {
            byte isInitialized = memoizedIsInitialized;
            if (isInitialized == 1) return true;
            if (isInitialized == 0) return false;

            memoizedIsInitialized = 1;
            return true;
        }

        @Override
        public void writeTo(CodedOutputStream output)
                throws java.io.IOException {
            // Called for its side effect: it caches this message's size and, through
            // computeMessageSize, the nested sizes that writeMessage needs for length prefixes.
            getSerializedSize();
            // Fields are written in field-number order and only when their presence bit is set.
            if (((bitField0_ & 0x00000001) == 0x00000001)) {
                output.writeBytes(1, content_);
            }
            if (((bitField0_ & 0x00000002) == 0x00000002)) {
                output.writeMessage(2, userPushMessage_);
            }
            if (((bitField0_ & 0x00000004) == 0x00000004)) {
                output.writeMessage(3, watchPushMessage_);
            }
        }

        /**
         * -1 means not yet computed; 0 is a valid cached result when no field is present. The
         * cache assumes the fields don't change after the message is built.
         */
        private int memoizedSerializedSize = -1;
        @Override
        public int getSerializedSize() {
            int size = memoizedSerializedSize;
            if (size != -1) return size;

            size = 0;
            // Example: 3 bytes of content cost 1 tag byte + 1 length byte + 3 = 5; a present,
            // empty UserPushMessage costs 1 + 1 + 0 = 2; with both set the total is 7.
            if (((bitField0_ & 0x00000001) == 0x00000001)) {
                size += CodedOutputStream
                        .computeBytesSize(1, content_);
            }
            if (((bitField0_ & 0x00000002) == 0x00000002)) {
                size += CodedOutputStream
                        .computeMessageSize(2, userPushMessage_);
            }
            if (((bitField0_ & 0x00000004) == 0x00000004)) {
                size += CodedOutputStream
                        .computeMessageSize(3, watchPushMessage_);
            }
            memoizedSerializedSize = size;
            return size;
        }

        /**
         * Shared by every parseFrom overload and by Builder.mergeFrom; each parse builds a fresh
         * PushMessage through the stream constructor.
         */
        public static Parser<PushMessage> PARSER =
                new com.google.protobuf.AbstractParser() {
                    public PushMessage parsePartialFrom(
                            CodedInputStream input,
                            ExtensionRegistryLite extensionRegistry)
                            throws InvalidProtocolBufferException {
                        return new PushMessage(input, extensionRegistry);
                    }
                };

        /**
         * The library parser parses, then checks isInitialized, which always passes here;
         * malformed bytes raise InvalidProtocolBufferException.
         */
        public static PushMessage parseFrom(
                com.google.protobuf.ByteString data)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }
        /**
         * The registry is passed down to the nested readMessage calls.
         */
        public static PushMessage parseFrom(
                com.google.protobuf.ByteString data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }
        /**
         * Parses the whole array as one message.
         */
        public static PushMessage parseFrom(byte[] data)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }
        public static PushMessage parseFrom(
                byte[] data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }
        /**
         * Reads to the end of the stream, so the stream must hold exactly one message.
         */
        public static PushMessage parseFrom(java.io.InputStream input)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(input);
        }
        public static PushMessage parseFrom(
                java.io.InputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(input, extensionRegistry);
        }
        /**
         * Reads a varint length prefix and then exactly that many bytes, so several messages can
         * be read one after another from one stream; at a clean end of stream the library returns
         * null.
         */
        public static PushMessage parseDelimitedFrom(java.io.InputStream input)
                throws InvalidProtocolBufferException {
            return PARSER.parseDelimitedFrom(input);
        }
        public static PushMessage parseDelimitedFrom(
                java.io.InputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseDelimitedFrom(input, extensionRegistry);
        }
        /**
         * Reads up to the end of the stream or its current limit.
         */
        public static PushMessage parseFrom(
                CodedInputStream input)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(input);
        }
        public static PushMessage parseFrom(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(input, extensionRegistry);
        }

        /**
         * A new builder starts with the same values initFields sets and no presence bits.
         */
        public static Builder newBuilder() {
            return Builder.create();
        }
        public Builder newBuilderForType() {
            return newBuilder();
        }
        /**
         * Copies only the fields whose presence bits are set in prototype.
         */
        public static Builder newBuilder(PushMessage prototype) {
            return newBuilder().mergeFrom(prototype);
        }
        @Override
        public Builder toBuilder() {
            // The builder gets its own copy of the values, so setting fields on it doesn't alter
            // this message.
            return newBuilder(this);
        }

        /**
         * Protobuf type {@code PushMessage}
         */
        public static final class Builder extends GeneratedMessageLite.Builder
                implements PushMessageOrBuilder {
            /**
             * initialize is empty; field defaults come from the field initializers below.
             */
            private Builder() {
                initialize();
            }

            private void initialize() {
            }

            private static Builder create() {
                return new Builder();
            }

            @Override
            public Builder clone() {
                // Round-trips through buildPartial, giving a second builder with the same values
                // and presence bits; no initialization check is made.
                return create().mergeFrom(buildPartial());
            }

            @Override
            public PushMessage getDefaultInstanceForType() {
                return PushMessage.getDefaultInstance();
            }

            /**
             * Throws only if the result reports itself uninitialized, which PushMessage never
             * does, so build and buildPartial give equivalent results here.
             */
            public PushMessage build() {
                PushMessage result = buildPartial();
                if (!result.isInitialized()) {
                    throw newUninitializedMessageException((MessageLite) result);
                }
                return result;
            }

            /**
             * Copies every value across but sets a result bit only where the builder's bit is set,
             * so an unset field keeps its default value and its has method returns false. The
             * builder's own state is left as is, so it can be built again.
             */
            public PushMessage buildPartial() {
                PushMessage result = new PushMessage(this);
                int from_bitField0_ = bitField0_;
                int to_bitField0_ = 0;
                if (((from_bitField0_ & 0x00000001) == 0x00000001)) {
                    to_bitField0_ |= 0x00000001;
                }
                result.content_ = content_;
                if (((from_bitField0_ & 0x00000002) == 0x00000002)) {
                    to_bitField0_ |= 0x00000002;
                }
                result.userPushMessage_ = userPushMessage_;
                if (((from_bitField0_ & 0x00000004) == 0x00000004)) {
                    to_bitField0_ |= 0x00000004;
                }
                result.watchPushMessage_ = watchPushMessage_;
                result.bitField0_ = to_bitField0_;
                return result;
            }

            /**
             * The builder's own presence bits, with the same layout as the message's bitField0_.
             */
            private int bitField0_;

            private com.google.protobuf.ByteString content_ = com.google.protobuf.ByteString.EMPTY;

            /**
             * <code>optional bytes content = 1;</code>
             */
            public Builder setContent(com.google.protobuf.ByteString value) {
                // Null is rejected before any state changes, so content_ is never null.
                if (value == null) {
                    throw new NullPointerException();
                }
                bitField0_ |= 0x00000001;
                content_ = value;

                return this;
            }

            private UserPushMessage userPushMessage_ = UserPushMessage.getDefaultInstance();

            /**
             * <code>optional UserPushMessage user_push_message = 2;</code>
             */
            public Builder setUserPushMessage(UserPushMessage value) {
                // If field 2 already holds a message other than the shared default, value is
                // merged into it instead of replacing it; otherwise value is stored as given.
                // Either way bit 0x2 is set. The identity test means a stored default instance is
                // replaced, not merged.
                if (((bitField0_ & 0x00000002) == 0x00000002) && userPushMessage_ != UserPushMessage.getDefaultInstance()) {
                    userPushMessage_ = UserPushMessage.newBuilder(userPushMessage_).mergeFrom(value).buildPartial();
                } else {
                    userPushMessage_ = value;
                }

                bitField0_ |= 0x00000002;
                return this;
            }

            private WatchPushMessage watchPushMessage_ = WatchPushMessage.getDefaultInstance();

            /**
             * <code>optional WatchPushMessage watch_push_message = 3;</code>
             */
            public Builder setWatchPushMessage(WatchPushMessage value) {
                // Same merge-or-store rule as setUserPushMessage, using bit 0x4.
                if (((bitField0_ & 0x00000004) == 0x00000004) && watchPushMessage_ != WatchPushMessage.getDefaultInstance()) {
                    watchPushMessage_ = WatchPushMessage.newBuilder(watchPushMessage_).mergeFrom(value).buildPartial();
                } else {
                    watchPushMessage_ = value;
                }

                bitField0_ |= 0x00000004;
                return this;
            }

            @Override
            public final boolean isInitialized() {
                // No field is required, so the builder always reports itself initialized.
                return true;
            }

            /**
             * Parses a whole message from the stream, then merges it into this builder.
             */
            public Builder mergeFrom(
                    CodedInputStream input,
                    ExtensionRegistryLite extensionRegistry)
                    throws java.io.IOException {
                PushMessage parsedMessage = null;
                try {
                    parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
                } catch (InvalidProtocolBufferException e) {
                    // On a parse error the partly read message is recovered from the exception
                    // before it is rethrown.
                    parsedMessage = (PushMessage) e.getUnfinishedMessage();
                    throw e;
                } finally {
                    // Merging in finally means that on error the builder still holds everything
                    // read before the failure, and the exception still propagates.
                    if (parsedMessage != null) {
                        mergeFrom(parsedMessage);
                    }
                }
                return this;
            }

            public Builder mergeFrom(PushMessage other) {
                // Identity shortcut for the shared default instance; an equal but separate empty
                // instance goes through the has checks below and also changes nothing.
                if (other == PushMessage.getDefaultInstance()) return this;
                // Only present fields are copied: content replaces the builder's value, while the
                // nested messages go through the setters' merge rule.
                if (other.hasContent()) {
                    setContent(other.getContent());
                }
                if (other.hasUserPushMessage()) {
                    setUserPushMessage(other.getUserPushMessage());
                }
                if (other.hasWatchPushMessage()) {
                    setWatchPushMessage(other.getWatchPushMessage());
                }
                return this;
            }

            @Override
            public GeneratedMessageLite.Builder mergeFrom(GeneratedMessageLite message) {
                // Bridge for the generic builder API; a message of another type fails the cast
                // with ClassCastException.
                return mergeFrom((PushMessage) message);
            }

        }
    }

    /**
     * Declares nothing beyond MessageLiteOrBuilder, so code holding this type can't read content
     * or the nested fields; those getters exist only on the concrete classes.
     */
    public interface PushMessageOrBuilder extends MessageLiteOrBuilder {
    }


    /**
     * Message with no declared fields, used as the type of PushMessage field 2. Parsing consumes
     * and discards every tag, and writeTo and getSerializedSize produce zero bytes.
     */
    public static final class UserPushMessage extends GeneratedMessageLite implements UserPushMessageOrBuilder {
        // Use UserPushMessage.newBuilder() to construct.
        private UserPushMessage(GeneratedMessageLite.Builder builder) {
            super(builder);
        }
        private UserPushMessage(boolean noInit) {}

        /**
         * Shared empty instance; PushMessage's initFields and Builder use it as the value of an
         * unset field 2.
         */
        private static final UserPushMessage defaultInstance = new UserPushMessage(true);

        static {
            defaultInstance.initFields();
        }

        public static UserPushMessage getDefaultInstance() {
            return defaultInstance;
        }

        @Override
        public UserPushMessage getDefaultInstanceForType() {
            return defaultInstance;
        }

        private UserPushMessage(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            // initFields is empty, so every field read by the loop below goes to the library's
            // unknown-field handling until tag 0 or a false return.
            initFields();
            try {
                boolean done = false;
                while (!done) {
                    int tag = input.readTag();
                    switch (tag) {
                        case 0:
                            done = true;
                            break;
                        default: {
                            if (!parseUnknownField(input,
                                    extensionRegistry, tag)) {
                                done = true;
                            }
                            break;
                        }
                    }
                }
            } catch (InvalidProtocolBufferException e) {
                // Keeps the partial instance attached so Builder.mergeFrom can merge it, which
                // adds nothing because there are no fields.
                throw e.setUnfinishedMessage(this);
            } catch (java.io.IOException e) {
                throw new InvalidProtocolBufferException(
                        e.getMessage()).setUnfinishedMessage(this);
            } finally {
                makeExtensionsImmutable();
            }
        }
        @Override
        public Parser<UserPushMessage> getParserForType() {
            return PARSER;
        }

        private void initFields() {
        }
        /**
         * Same -1/1/0 cache as PushMessage; with no fields the first call stores 1.
         */
        private byte memoizedIsInitialized = -1;
        @Override
        public final boolean isInitialized() {
            byte isInitialized = memoizedIsInitialized;
            if (isInitialized == 1) return true;
            if (isInitialized == 0) return false;

            memoizedIsInitialized = 1;
            return true;
        }

        @Override
        public void writeTo(CodedOutputStream output) {
            // Only primes the size cache; nothing is written, so when nested in PushMessage this
            // message adds just a tag byte and a zero length byte.
            getSerializedSize();
        }

        private int memoizedSerializedSize = -1;
        @Override
        public int getSerializedSize() {
            int size = memoizedSerializedSize;
            if (size != -1) return size;

            // With no fields the size is 0, and that 0 is cached.
            size = 0;
            memoizedSerializedSize = size;
            return size;
        }

        /**
         * Used by the parseFrom overloads and by PushMessage's stream constructor when it reads
         * field 2.
         */
        public static Parser<UserPushMessage> PARSER =
                new com.google.protobuf.AbstractParser() {
                    public UserPushMessage parsePartialFrom(
                            CodedInputStream input,
                            ExtensionRegistryLite extensionRegistry)
                            throws InvalidProtocolBufferException {
                        return new UserPushMessage(input, extensionRegistry);
                    }
                };

        /**
         * Each overload passes its input straight to PARSER; the result never differs from the
         * default in content, only in identity.
         */
        public static UserPushMessage parseFrom(
                com.google.protobuf.ByteString data)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }
        public static UserPushMessage parseFrom(
                com.google.protobuf.ByteString data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }
        public static UserPushMessage parseFrom(byte[] data)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }
        public static UserPushMessage parseFrom(
                byte[] data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }
        public static UserPushMessage parseFrom(java.io.InputStream input)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(input);
        }
        public static UserPushMessage parseFrom(
                java.io.InputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(input, extensionRegistry);
        }
        /**
         * Reads a varint length prefix, then skips over that many bytes of payload.
         */
        public static UserPushMessage parseDelimitedFrom(java.io.InputStream input)
                throws InvalidProtocolBufferException {
            return PARSER.parseDelimitedFrom(input);
        }
        public static UserPushMessage parseDelimitedFrom(
                java.io.InputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseDelimitedFrom(input, extensionRegistry);
        }
        public static UserPushMessage parseFrom(
                CodedInputStream input)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(input);
        }
        public static UserPushMessage parseFrom(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(input, extensionRegistry);
        }

        /**
         * Builders hold no state, so every builder builds an empty message.
         */
        public static Builder newBuilder() {
            return Builder.create();
        }
        public Builder newBuilderForType() {
            return newBuilder();
        }
        public static Builder newBuilder(UserPushMessage prototype) {
            return newBuilder().mergeFrom(prototype);
        }
        @Override
        public Builder toBuilder() {
            return newBuilder(this);
        }

        /**
         * Protobuf type {@code UserPushMessage}
         */
        public static final class Builder extends GeneratedMessageLite.Builder
                implements UserPushMessageOrBuilder {
            private Builder() {
                initialize();
            }

            private void initialize() {
            }

            private static Builder create() {
                return new Builder();
            }

            @Override
            public Builder clone() {
                // Produces another stateless builder.
                return create().mergeFrom(buildPartial());
            }

            @Override
            public UserPushMessage getDefaultInstanceForType() {
                return UserPushMessage.getDefaultInstance();
            }

            /**
             * Never throws, because isInitialized always returns true.
             */
            public UserPushMessage build() {
                UserPushMessage result = buildPartial();
                if (!result.isInitialized()) {
                    throw newUninitializedMessageException((MessageLite) result);
                }
                return result;
            }

            public UserPushMessage buildPartial() {
                // A new instance is made on every call, so results compare unequal to the default
                // instance by identity.
                UserPushMessage result = new UserPushMessage(this);
                return result;
            }

            @Override
            public final boolean isInitialized() {
                return true;
            }

            /**
             * Consumes the message from the stream; merging the parsed result, partial or not,
             * leaves the builder unchanged.
             */
            public Builder mergeFrom(
                    CodedInputStream input,
                    ExtensionRegistryLite extensionRegistry)
                    throws java.io.IOException {
                UserPushMessage parsedMessage = null;
                try {
                    parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
                } catch (InvalidProtocolBufferException e) {
                    parsedMessage = (UserPushMessage) e.getUnfinishedMessage();
                    throw e;
                } finally {
                    if (parsedMessage != null) {
                        mergeFrom(parsedMessage);
                    }
                }
                return this;
            }

            public Builder mergeFrom(UserPushMessage other) {
                // Both paths return this unchanged, as there are no fields to copy.
                if (other == UserPushMessage.getDefaultInstance()) return this;
                return this;
            }

            @Override
            public GeneratedMessageLite.Builder mergeFrom(GeneratedMessageLite message) {
                // Bridge for the generic builder API; a message of another type fails the cast.
                return mergeFrom((UserPushMessage) message);
            }

        }
    }

    /**
     * Adds nothing to MessageLiteOrBuilder.
     */
    public interface UserPushMessageOrBuilder extends MessageLiteOrBuilder {
    }


    /**
     * Protobuf type {@code WatchPushMessage}
     */
    public static final class WatchPushMessage extends GeneratedMessageLite implements WatchPushMessageOrBuilder {
        // Use WatchPushMessage.newBuilder() to construct.
        private WatchPushMessage(GeneratedMessageLite.Builder builder) {
            super(builder);
        }
        private WatchPushMessage(boolean noInit) {}

        /**
         * Shared empty instance. Like UserPushMessage, this type has no fields; it is the type of
         * PushMessage field 3, and every instance serializes to zero bytes.
         */
        private static final WatchPushMessage defaultInstance = new WatchPushMessage(true);

        static {
            defaultInstance.initFields();
        }

        public static WatchPushMessage getDefaultInstance() {
            return defaultInstance;
        }

        @Override
        public WatchPushMessage getDefaultInstanceForType() {
            return defaultInstance;
        }

        private WatchPushMessage(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            // initFields is empty; the loop below hands each tag to the library's unknown-field
            // handling until tag 0 or a false return.
            initFields();
            try {
                boolean done = false;
                while (!done) {
                    int tag = input.readTag();
                    switch (tag) {
                        case 0:
                            done = true;
                            break;
                        default: {
                            if (!parseUnknownField(input,
                                    extensionRegistry, tag)) {
                                done = true;
                            }
                            break;
                        }
                    }
                }
            } catch (InvalidProtocolBufferException e) {
                // Partial instance is attached for Builder.mergeFrom, where merging it changes
                // nothing.
                throw e.setUnfinishedMessage(this);
            } catch (java.io.IOException e) {
                throw new InvalidProtocolBufferException(
                        e.getMessage()).setUnfinishedMessage(this);
            } finally {
                makeExtensionsImmutable();
            }
        }
        @Override
        public Parser<WatchPushMessage> getParserForType() {
            return PARSER;
        }

        private void initFields() {
        }
        /**
         * Same -1/1/0 cache; with no required fields it settles on 1.
         */
        private byte memoizedIsInitialized = -1;
        @Override
        public final boolean isInitialized() {
            byte isInitialized = memoizedIsInitialized;
            if (isInitialized == 1) return true;
            if (isInitialized == 0) return false;

            memoizedIsInitialized = 1;
            return true;
        }

        @Override
        public void writeTo(CodedOutputStream output) {
            // Only caches the size; no bytes are written.
            getSerializedSize();
        }

        private int memoizedSerializedSize = -1;
        @Override
        public int getSerializedSize() {
            int size = memoizedSerializedSize;
            if (size != -1) return size;

            // Always 0 because there is nothing to count.
            size = 0;
            memoizedSerializedSize = size;
            return size;
        }

        /**
         * Used by the overloads below and by PushMessage's stream constructor when it reads field
         * 3.
         */
        public static Parser<WatchPushMessage> PARSER =
                new com.google.protobuf.AbstractParser() {
                    public WatchPushMessage parsePartialFrom(
                            CodedInputStream input,
                            ExtensionRegistryLite extensionRegistry)
                            throws InvalidProtocolBufferException {
                        return new WatchPushMessage(input, extensionRegistry);
                    }
                };

        public static WatchPushMessage parseFrom(
                com.google.protobuf.ByteString data)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }
        public static WatchPushMessage parseFrom(
                com.google.protobuf.ByteString data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }
        /**
         * Reads and discards all bytes in the array as unknown fields.
         */
        public static WatchPushMessage parseFrom(byte[] data)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }
        public static WatchPushMessage parseFrom(
                byte[] data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }
        public static WatchPushMessage parseFrom(java.io.InputStream input)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(input);
        }
        public static WatchPushMessage parseFrom(
                java.io.InputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(input, extensionRegistry);
        }
        /**
         * Reads a varint length prefix, then consumes that many bytes.
         */
        public static WatchPushMessage parseDelimitedFrom(java.io.InputStream input)
                throws InvalidProtocolBufferException {
            return PARSER.parseDelimitedFrom(input);
        }
        public static WatchPushMessage parseDelimitedFrom(
                java.io.InputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseDelimitedFrom(input, extensionRegistry);
        }
        public static WatchPushMessage parseFrom(
                CodedInputStream input)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(input);
        }
        public static WatchPushMessage parseFrom(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(input, extensionRegistry);
        }

        /**
         * Builders carry no fields, so each one builds an empty message.
         */
        public static Builder newBuilder() {
            return Builder.create();
        }
        public Builder newBuilderForType() {
            return newBuilder();
        }
        public static Builder newBuilder(WatchPushMessage prototype) {
            return newBuilder().mergeFrom(prototype);
        }
        @Override
        public Builder toBuilder() {
            return newBuilder(this);
        }

        /**
         * Protobuf type {@code WatchPushMessage}
         */
        public static final class Builder extends GeneratedMessageLite.Builder
                implements WatchPushMessageOrBuilder {
            private Builder() {
                initialize();
            }

            private void initialize() {
            }

            private static Builder create() {
                return new Builder();
            }

            @Override
            public Builder clone() {
                // Produces another stateless builder.
                return create().mergeFrom(buildPartial());
            }

            @Override
            public WatchPushMessage getDefaultInstanceForType() {
                return WatchPushMessage.getDefaultInstance();
            }

            /**
             * Never throws, because isInitialized always returns true.
             */
            public WatchPushMessage build() {
                WatchPushMessage result = buildPartial();
                if (!result.isInitialized()) {
                    throw newUninitializedMessageException((MessageLite) result);
                }
                return result;
            }

            public WatchPushMessage buildPartial() {
                // A fresh instance on each call; no state to copy.
                WatchPushMessage result = new WatchPushMessage(this);
                return result;
            }

            @Override
            public final boolean isInitialized() {
                return true;
            }

            /**
             * Consumes one message from the stream; merging the result, partial or not, changes
             * nothing here.
             */
            public Builder mergeFrom(
                    CodedInputStream input,
                    ExtensionRegistryLite extensionRegistry)
                    throws java.io.IOException {
                WatchPushMessage parsedMessage = null;
                try {
                    parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
                } catch (InvalidProtocolBufferException e) {
                    parsedMessage = (WatchPushMessage) e.getUnfinishedMessage();
                    throw e;
                } finally {
                    if (parsedMessage != null) {
                        mergeFrom(parsedMessage);
                    }
                }
                return this;
            }

            public Builder mergeFrom(WatchPushMessage other) {
                // Both paths return this unchanged, as there are no fields to merge.
                if (other == WatchPushMessage.getDefaultInstance()) return this;
                return this;
            }

            @Override
            public GeneratedMessageLite.Builder mergeFrom(GeneratedMessageLite message) {
                // Bridge for the generic builder API; a message of another type fails the cast.
                return mergeFrom((WatchPushMessage) message);
            }

        }
    }

    /**
     * Adds nothing to MessageLiteOrBuilder.
     */
    public interface WatchPushMessageOrBuilder extends MessageLiteOrBuilder {
    }
}

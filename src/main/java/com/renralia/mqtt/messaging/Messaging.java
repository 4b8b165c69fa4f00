/*
 * Defines two immutable wire messages on the Protocol Buffers lite runtime. ConnectMessage carries
 * two strings and two ints. Message is an envelope with an int id plus optional ConnectMessage,
 * Push.PushMessage and Topic.TopicMessage parts. Bytes come in through each type's static PARSER,
 * whose parsePartialFrom runs a private constructor that reads tags until end of input and records
 * each field's presence in bitField0. Going out, a builder collects values, buildPartial copies
 * them into a new message, and writeTo emits only fields whose presence bit is set, after
 * getSerializedSize has cached the byte count.
 */
package com.renralia.mqtt.messaging;

import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.MessageLite;
import com.google.protobuf.MessageLiteOrBuilder;
import com.google.protobuf.Parser;
import com.renralia.mqtt.messaging.data.Topic;
import com.renralia.mqtt.messaging.push.Push;

import java.io.IOException;
import java.io.InputStream;

/**
 * Holder for the nested message, builder and interface types; it has no fields or methods of its
 * own.
 */
public final class Messaging {
    /**
     * 连接消息
     */
    public static final class ConnectMessage extends GeneratedMessageLite implements ConnectMessageOrBuilder {
        /**
         * Shared empty instance returned by getDefaultInstance. It is built with the no-init
         * constructor, so its string fields stay null until the static block below runs
         * initFields.
         */
        private static final ConnectMessage DEFAULT_INSTANCE = new ConnectMessage(true);
        public static final int CLIENT_ID_FIELD_NUMBER = 1;
        public static final int VERSION_FIELD_NUMBER = 2;
        public static final int STATUS_FIELD_NUMBER = 3;
        public static final int WATCH_ID_FIELD_NUMBER = 4;
        /**
         * Every parseFrom and parseDelimitedFrom overload ends here. AbstractParser handles the
         * input form and calls parsePartialFrom, which runs the stream constructor and so yields a
         * new message on each call.
         */
        public static Parser<ConnectMessage> PARSER = new com.google.protobuf.AbstractParser() {
            public ConnectMessage parsePartialFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) {
                return new ConnectMessage(input, extensionRegistry);
            }
        };
        /**
         * Presence bits: 0x1 clientId, 0x2 version, 0x4 status, 0x8 watchId. A bit is set when the
         * field is read from input or copied in by a builder. writeTo and getSerializedSize skip
         * any field whose bit is clear, whatever its value.
         */
        private int bitField0;

        /**
         * Holds either a String or a com.google.protobuf.ByteString. The getters below convert between the
         * two and store the converted form back.
         */
        private Object clientId;
        private int version;

        private int status;
        /**
         * Same String-or-ByteString storage and conversion rules as clientId.
         */
        private Object watchId;
        /**
         * Memo for isInitialized: -1 means not yet computed, 1 means true.
         */
        private byte memoizedIsInitialized;
        /**
         * Cached result of getSerializedSize, where -1 means not yet computed. It is never reset,
         * because no method here changes a field's value after construction, only whether a string
         * is held as String or ByteString.
         */
        private int memoizedSerializedSize;

        static {
            // Java runs static initializers in text order, so DEFAULT_INSTANCE is already assigned
            // when this block runs.
            DEFAULT_INSTANCE.initFields();
        }

        public MessageLite.Builder newBuilderForType() {
            return newBuilderForTypeImpl();
        }

        /**
         * Called only for DEFAULT_INSTANCE. It skips initFields, which the static block then
         * calls.
         */
        private ConnectMessage(boolean noInit) {
            this.memoizedIsInitialized = -1;
            this.memoizedSerializedSize = -1;
        }
        /**
         * Used by buildPartial, which assigns every field and the presence bits itself, so
         * initFields is not needed here.
         */
        private ConnectMessage(ConnectMessageBuilder builder)
        {
            super(builder);
            this.memoizedIsInitialized = -1;
            this.memoizedSerializedSize = -1;
        }
        public static ConnectMessage getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        public ConnectMessage getDefaultInstanceForType() {
            return DEFAULT_INSTANCE;
        }
        /**
         * Reads one message from the stream. initFields runs first, so any field absent from the
         * input keeps its default ("" or 0) with its presence bit clear.
         */
        private ConnectMessage(CodedInputStream input, ExtensionRegistryLite extensionRegistry)  {
            this.memoizedIsInitialized = -1;
            this.memoizedSerializedSize = -1;

            initFields();

            boolean done = false;
            try {
                while (!done) {
                    // A tag packs field number and wire type as (number << 3) | type. So 10 is
                    // field 1 length-delimited (1<<3|2), 16 and 24 are fields 2 and 3 as varints,
                    // and 34 is field 4 length-delimited. readTag returns 0 at end of input.
                    int tag = input.readTag();
                    switch (tag) {
                        case 0:
                            done = true;
                            break;
                        // Case label order does not matter in Java: every tag not listed below
                        // lands here. A false result from parseUnknownField() ends the loop.
                        default:
                            if (!parseUnknownField(input, extensionRegistry, tag)) {
                                done = true;
                            }
                            break;
                        case 10:
                            this.bitField0 |= 1;
                            // Kept as a raw ByteString; getClientId decodes it on first use. If
                            // the tag occurs again, the later value replaces the earlier one.
                            this.clientId = input.readBytes();
                            break;
                        case 16:
                            this.bitField0 |= 2;
                            this.version = input.readInt32();
                            break;
                        case 24:
                            this.bitField0 |= 4;
                            this.status = input.readInt32();
                            break;
                        case 34:
                            this.bitField0 |= 8;
                            this.watchId = input.readBytes();
                    }
                }
            }
            catch (InvalidProtocolBufferException e) {
                // The partly filled message travels on the exception, so a builder's mergeFrom can
                // keep the fields read before the error. sneakyThrow lets this checked exception
                // leave a constructor that declares none.
                throw sneakyThrow(e.setUnfinishedMessage(this));
            }
            catch (IOException e) {
                // Other I/O failures are wrapped the same way, so they also reach callers as
                // InvalidProtocolBufferException with the unfinished message attached.
                throw sneakyThrow(new InvalidProtocolBufferException(e.getMessage()).setUnfinishedMessage(this));
            }
            finally {
                // Runs whether parsing finishes or throws.
                makeExtensionsImmutable();
            }

        }
        public Parser<ConnectMessage> getParserForType() {
            return PARSER;
        }

        public boolean hasClientId() {
            // Tests the presence bit, not the value, so a clientId that was read as an empty
            // string still reports true.
            return (this.bitField0 & 0x1) == 1;
        }

        /**
         * Returns text even when the field is absent, giving the empty string from initFields. The
         * field holds a String or a ByteString depending on which getter ran last.
         */
        public String getClientId() {
            Object ref = this.clientId;
            if ((ref instanceof String)) {
                return (String)ref;
            }
            com.google.protobuf.ByteString bs = (com.google.protobuf.ByteString)ref;
            String s = bs.toStringUtf8();
            // The decoded String is kept only when bs.isValidUtf8() is true. Otherwise the bytes stay in
            // place and each call decodes again.
            if (bs.isValidUtf8()) {
                this.clientId = s;
            }
            return s;
        }

        /**
         * Encodes a held String once and stores the ByteString, so serialization reuses it.
         * Alternating calls with getClientId convert back and forth each time, though the content
         * stays the same.
         */
        public com.google.protobuf.ByteString getClientIdBytes() {
            Object ref = this.clientId;
            if ((ref instanceof String)) {
                com.google.protobuf.ByteString b = com.google.protobuf.ByteString.copyFromUtf8((String)ref);
                this.clientId = b;
                return b;
            }
            return (com.google.protobuf.ByteString)ref;
        }

        public boolean hasVersion() {
            return (this.bitField0 & 0x2) == 2;
        }

        public int getVersion() {
            return this.version;
        }

        public boolean hasStatus() {
            return (this.bitField0 & 0x4) == 4;
        }

        public int getStatus() {
            return this.status;
        }

        public boolean hasWatchId() {
            return (this.bitField0 & 0x8) == 8;
        }

        /**
         * Same caching as getClientId: bytes that are not valid UTF-8 stay stored and are decoded
         * again on every call.
         */
        public String getWatchId() {
            Object ref = this.watchId;
            if ((ref instanceof String)) {
                return (String)ref;
            }
            com.google.protobuf.ByteString bs = (com.google.protobuf.ByteString)ref;
            String s = bs.toStringUtf8();
            if (bs.isValidUtf8()) {
                this.watchId = s;
            }
            return s;
        }

        public com.google.protobuf.ByteString getWatchIdBytes() {
            Object ref = this.watchId;
            if ((ref instanceof String)) {
                com.google.protobuf.ByteString b = com.google.protobuf.ByteString.copyFromUtf8((String)ref);
                this.watchId = b;
                return b;
            }
            return (com.google.protobuf.ByteString)ref;
        }

        /**
         * Sets the values an absent field reports; the presence bits are left untouched.
         */
        private void initFields() {
            this.clientId = "";
            this.version = 0;
            this.status = 0;
            this.watchId = "";
        }

        /**
         * No field is checked, so the memo goes straight from -1 to 1 and every call returns true.
         */
        public final boolean isInitialized() {
            byte isInitialized = this.memoizedIsInitialized;
            if (isInitialized != -1) {
                return isInitialized == 1;
            }
            this.memoizedIsInitialized = 1;
            return true;
        }

        public void writeTo(CodedOutputStream output)
                throws IOException {
            // Called only for its side effects. It fills memoizedSerializedSize and, for present
            // string fields, stores the ByteString form that the writes below reuse.
            getSerializedSize();
            // Fields go out in field-number order, 1 to 4.
            if ((this.bitField0 & 0x1) == 1) {
                output.writeBytes(1, getClientIdBytes());
            }
            if ((this.bitField0 & 0x2) == 2) {
                output.writeInt32(2, this.version);
            }
            if ((this.bitField0 & 0x4) == 4) {
                output.writeInt32(3, this.status);
            }
            if ((this.bitField0 & 0x8) == 8) {
                output.writeBytes(4, getWatchIdBytes());
            }
        }

        /**
         * Each present field costs its tag plus its payload. Example: clientId "abc" and version 2
         * give (1 tag + 1 length + 3 bytes) + (1 tag + 1 varint) = 7 bytes. A negative version
         * costs 1 + 10 bytes, because int32 is sign-extended to a ten-byte varint.
         */
        public int getSerializedSize() {
            int size = this.memoizedSerializedSize;
            if (size != -1) {
                return size;
            }
            size = 0;
            if ((this.bitField0 & 0x1) == 1) {
                size += CodedOutputStream.computeBytesSize(1, getClientIdBytes());
            }
            if ((this.bitField0 & 0x2) == 2) {
                size += CodedOutputStream.computeInt32Size(2, this.version);
            }
            if ((this.bitField0 & 0x4) == 4) {
                size += CodedOutputStream.computeInt32Size(3, this.status);
            }
            if ((this.bitField0 & 0x8) == 8) {
                size += CodedOutputStream.computeBytesSize(4, getWatchIdBytes());
            }
            this.memoizedSerializedSize = size;
            return size;
        }

        /**
         * The parseFrom overloads differ only in input form and in whether an extension registry
         * is passed; each delegates to PARSER.
         */
        public static ConnectMessage parseFrom(com.google.protobuf.ByteString data)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static ConnectMessage parseFrom(com.google.protobuf.ByteString data, ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static ConnectMessage parseFrom(byte[] data) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static ConnectMessage parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static ConnectMessage parseFrom(InputStream input)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(input);
        }

        public static ConnectMessage parseFrom(InputStream input, ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(input, extensionRegistry);
        }

        /**
         * Reads a varint length prefix, then exactly that many bytes as one message. This lets
         * several messages be read back to back from one stream.
         */
        public static ConnectMessage parseDelimitedFrom(InputStream input) throws InvalidProtocolBufferException
        {
            return PARSER.parseDelimitedFrom(input);
        }

        public static ConnectMessage parseDelimitedFrom(InputStream input, ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseDelimitedFrom(input, extensionRegistry);
        }

        public static ConnectMessage parseFrom(CodedInputStream input)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(input);
        }

        public static ConnectMessage parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(input, extensionRegistry);
        }

        /**
         * Starts an empty builder. newBuilder(prototype) and toBuilder copy only the fields whose
         * presence bit is set in the source.
         */
        public static ConnectMessageBuilder newBuilder() {
            return ConnectMessageBuilder.create();
        }

        public ConnectMessageBuilder newBuilderForTypeImpl() {
            return newBuilder();
        }

        public static ConnectMessageBuilder newBuilder(ConnectMessage prototype) {
            return newBuilder().mergeFrom(prototype);
        }

        public ConnectMessageBuilder toBuilder() {
            return newBuilder(this);
        }

        // Rethrows a checked exception without declaring it.
        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
            // The cast to T is unchecked and erased at run time, so the exception passed in is
            // thrown unchanged. The RuntimeException return type exists only so callers can write
            // throw sneakyThrow(e) and satisfy the compiler's flow checks; the method never
            // returns normally.
            throw (T) thrown;
        }

        /**
         * Mutable staging area for ConnectMessage, with its own presence bits in the same layout
         * as the message. version and status have setters; clientId and watchId change only
         * through mergeFrom.
         */
        public static final class ConnectMessageBuilder extends GeneratedMessageLite.Builder implements ConnectMessageOrBuilder {

            private int bitField0;
            private Object clientId = "";
            private int version;

            private int status;

            private Object watchId = "";

            @Override
            public GeneratedMessageLite.Builder mergeFrom(GeneratedMessageLite message) {
                return mergeFrom((ConnectMessage) message);
            }

            @Override
            public ConnectMessageBuilder clone() {
                // Copies through a built snapshot, so afterwards the clone and this builder can be
                // changed independently.
                return copyBuilder();
            }

            @Override
            public ConnectMessage getDefaultInstanceForType() {
                return getDefaultMessage();
            }

            @Override
            public ConnectMessage build() {
                return buildChecked();
            }

            private ConnectMessageBuilder() {
                initFields();
            }
            private void initFields() {
            }

            private static ConnectMessageBuilder create() {
                return new ConnectMessageBuilder();
            }

            public ConnectMessageBuilder copyBuilder() {
                return create().mergeFrom(buildPartial());
            }

            public ConnectMessage getDefaultMessage() {
                return ConnectMessage.getDefaultInstance();
            }

            /**
             * ConnectMessage.isInitialized always returns true, so this never throws and gives the
             * same result as buildPartial.
             */
            public ConnectMessage buildChecked() {
                ConnectMessage result = buildPartial();
                if (!result.isInitialized()) {
                    throw newUninitializedMessageException((MessageLite) result);
                }
                return result;
            }

            /**
             * Copies every value but carries the presence bits over one by one, so an unset field
             * reaches the message with its default value and a clear bit. Example: builder bits
             * 0b0101 (clientId and status set) give the message bitField0 = 5, with version copied
             * as 0 but reported absent.
             */
            public ConnectMessage buildPartial() {
                ConnectMessage result = new ConnectMessage(this);
                int from_bitField0_ = this.bitField0;
                int to_bitField0_ = 0;
                if ((from_bitField0_ & 0x1) == 1) {
                    to_bitField0_ |= 1;
                }
                result.clientId = this.clientId;
                if ((from_bitField0_ & 0x2) == 2) {
                    to_bitField0_ |= 2;
                }
                result.version = this.version;
                if ((from_bitField0_ & 0x4) == 4) {
                    to_bitField0_ |= 4;
                }
                result.status = this.status;
                if ((from_bitField0_ & 0x8) == 8) {
                    to_bitField0_ |= 8;
                }
                result.watchId = this.watchId;
                result.bitField0 = to_bitField0_;
                return result;
            }

            /**
             * Each field set in other replaces this builder's value and sets its bit; fields unset
             * in other are left alone. Example: a builder with version 1 and status 2, merged with
             * a message holding only status 5, ends with version 1 and status 5. The default
             * instance has no bits set, so returning early changes nothing.
             */
            public ConnectMessageBuilder mergeFrom(ConnectMessage other) {
                if (other == ConnectMessage.getDefaultInstance()) {
                    return this;
                }
                if (other.hasClientId()) {
                    this.bitField0 |= 1;
                    // The stored object is copied as is, String or ByteString, with no conversion.
                    this.clientId = other.clientId;
                }
                if (other.hasVersion()) {
                    setVersion(other.getVersion());
                }
                if (other.hasStatus()) {
                    setStatus(other.getStatus());
                }
                if (other.hasWatchId()) {
                    this.bitField0 |= 8;
                    this.watchId = other.watchId;
                }
                return this;
            }

            public final boolean isInitialized() {
                return true;
            }

            /**
             * Parses a whole message, then merges it in. On a parse error the finally block still
             * merges the fields read before the failure, and the exception is rethrown after that,
             * so the builder can end up partly updated.
             */
            public ConnectMessageBuilder mergeFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry)  {
                ConnectMessage parsedMessage = null;
                try {
                    parsedMessage = ConnectMessage.PARSER.parsePartialFrom(input, extensionRegistry);
                }
                catch (InvalidProtocolBufferException e) {
                    parsedMessage = (ConnectMessage)e.getUnfinishedMessage();
                    throw sneakyThrow(e);
                }
                finally {
                    if (parsedMessage != null) {
                        mergeFrom(parsedMessage);
                    }
                }

                return this;
            }

            public ConnectMessageBuilder setVersion(int value) {
                this.bitField0 |= 2;
                this.version = value;
                return this;
            }

            public ConnectMessageBuilder setStatus(int value) {
                this.bitField0 |= 4;
                this.status = value;
                return this;
            }

        }
    }

    /**
     * Empty marker interface shared by ConnectMessage and its builder; it declares no members.
     */
    public interface ConnectMessageOrBuilder extends MessageLiteOrBuilder {
    }

    /**
     * 消息类型总体消息
     */
    public static final class Message extends GeneratedMessageLite implements MessageOrBuilder {
        /**
         * Empty envelope; the static block gives it default parts, so its part getters return
         * those defaults, not null.
         */
        private static final Message DEFAULT_INSTANCE = new Message(true);
        /**
         * No field here uses numbers 3 or 4. Data arriving under them goes to parseUnknownField
         * like any other unknown tag.
         */
        public static final int CONNECT_MESSAGE_FIELD_NUMBER = 2;
        public static final int MSG_ID_FIELD_NUMBER = 1;
        public static final int PUSH_MESSAGE_FIELD_NUMBER = 5;
        public static final int TOPIC_MESSAGE_FIELD_NUMBER = 6;
        public static Parser<Message> PARSER = new com.google.protobuf.AbstractParser() {
            public Message parsePartialFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) {
                return new Message(input, extensionRegistry);
            }
        };
        /**
         * Presence bits: 0x1 msgId, 0x2 connectMessage, 0x4 pushMessage, 0x8 topicMessage.
         */
        private int bitField0;

        private int msgId;

        private ConnectMessage connectMessage;

        private Push.PushMessage pushMessage;

        private Topic.TopicMessage topicMessage;
        private byte memoizedIsInitialized;
        private int memoizedSerializedSize;

        static {
            // Calls getDefaultInstance on the three part types, which initializes those classes
            // first if they are not yet loaded.
            DEFAULT_INSTANCE.initFields();
        }

        public MessageLite.Builder newBuilderForType() {
            return newBuilderForTypeImpl();
        }

        private Message(boolean noInit) {
            this.memoizedIsInitialized = -1;
            this.memoizedSerializedSize = -1;
        }
        private Message(MessageBuilder builder)
        {
            super(builder);
            this.memoizedIsInitialized = -1;
            this.memoizedSerializedSize = -1;
        }
        public static Message getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        public Message getDefaultInstanceForType() {
            return DEFAULT_INSTANCE;
        }
        /**
         * initFields first fills each part slot with its type's default instance, so an absent
         * part reads as that default rather than null.
         */
        private Message(CodedInputStream input, ExtensionRegistryLite extensionRegistry)  {
            this.memoizedIsInitialized = -1;
            this.memoizedSerializedSize = -1;

            initFields();

            boolean done = false;
            try {
                while (!done) {
                    // Tags here: 8 is field 1 as a varint (1<<3|0). 18, 42 and 50 are fields 2, 5
                    // and 6 as length-delimited parts (2<<3|2, 5<<3|2, 6<<3|2).
                    int tag = input.readTag();
                    switch (tag) {
                        case 0:
                            done = true;
                            break;
                        default:
                            if (!parseUnknownField(input, extensionRegistry, tag)) {
                                done = true;
                            }
                            break;
                        case 8:
                            this.bitField0 |= 1;
                            this.msgId = input.readInt32();
                            break;
                        case 18:
                            // If this field already appeared earlier in the input, the new
                            // occurrence is merged into the old one instead of replacing it.
                            // Example: a first occurrence with version 1 and a second with status
                            // 3 give one ConnectMessage with both; if both carry a version, the
                            // later one wins.
                            ConnectMessage.ConnectMessageBuilder subBuilder = null;
                            if ((this.bitField0 & 0x2) == 2) {
                                subBuilder = this.connectMessage.toBuilder();
                            }
                            this.connectMessage = input.readMessage(ConnectMessage.PARSER, extensionRegistry);
                            if (subBuilder != null) {
                                subBuilder.mergeFrom(this.connectMessage);
                                this.connectMessage = subBuilder.buildPartial();
                            }
                            this.bitField0 |= 2;
                            break;
                        case 42:
                            // Same merge-on-repeat rule for the push part; what the merge does to
                            // its fields is decided by Push.PushMessage.Builder.
                            Push.PushMessage.Builder subBuilder_ = null;
                            if ((this.bitField0 & 0x4) == 4) {
                                subBuilder_ = this.pushMessage.toBuilder();
                            }
                            this.pushMessage = input.readMessage(Push.PushMessage.PARSER, extensionRegistry);
                            if (subBuilder_ != null) {
                                subBuilder_.mergeFrom(this.pushMessage);
                                this.pushMessage = subBuilder_.buildPartial();
                            }
                            this.bitField0 |= 4;
                            break;
                        case 50:
                            // Same rule for the topic part, using Topic.TopicMessage's builder.
                            // This is the last case, so no break is needed.
                            Topic.TopicMessage.TopicMessageBuilder subBuilder__ = null;
                            if ((this.bitField0 & 0x8) == 8) {
                                subBuilder__ = this.topicMessage.toBuilder();
                            }
                            this.topicMessage = input.readMessage(Topic.TopicMessage.PARSER, extensionRegistry);
                            if (subBuilder__ != null) {
                                subBuilder__.mergeFrom(this.topicMessage);
                                this.topicMessage = subBuilder__.buildPartial();
                            }
                            this.bitField0 |= 8;
                    }
                }
            }
            catch (InvalidProtocolBufferException e) {
                // As in ConnectMessage, the unfinished envelope travels with the exception so a
                // builder can merge what was read.
                throw sneakyThrow(e.setUnfinishedMessage(this));
            }
            catch (IOException e) {
                throw sneakyThrow(new InvalidProtocolBufferException(e.getMessage()).setUnfinishedMessage(this));
            }
            finally {
                makeExtensionsImmutable();
            }

        }
        public Parser<Message> getParserForType() {
            return PARSER;
        }

        public boolean hasMsgId() {
            return (this.bitField0 & 0x1) == 1;
        }

        public int getMsgId()
        {
            return this.msgId;
        }

        public boolean hasConnectMessage() {
            return (this.bitField0 & 0x2) == 2;
        }

        /**
         * A part that was never set reads as ConnectMessage's default instance, not null; use
         * hasConnectMessage to tell an absent part from an empty one that was sent.
         */
        public ConnectMessage getConnectMessage() {
            return this.connectMessage;
        }

        public boolean hasPushMessage() {
            return (this.bitField0 & 0x4) == 4;
        }

        public Push.PushMessage getPushMessage() {
            return this.pushMessage;
        }

        public boolean hasTopicMessage() {
            return (this.bitField0 & 0x8) == 8;
        }

        public Topic.TopicMessage getTopicMessage() {
            return this.topicMessage;
        }

        private void initFields() {
            this.msgId = 0;
            this.connectMessage = ConnectMessage.getDefaultInstance();
            this.pushMessage = Push.PushMessage.getDefaultInstance();
            this.topicMessage = Topic.TopicMessage.getDefaultInstance();
        }

        /**
         * Always true, as in ConnectMessage; the parts are not checked either.
         */
        public final boolean isInitialized() {
            byte isInitialized = this.memoizedIsInitialized;
            if (isInitialized != -1) {
                return isInitialized == 1;
            }
            this.memoizedIsInitialized = 1;
            return true;
        }

        public void writeTo(CodedOutputStream output)
                throws IOException {
            // Fills the size memo first. writeMessage then emits each present part as its tag, a
            // length prefix and the part's own bytes.
            getSerializedSize();
            if ((this.bitField0 & 0x1) == 1) {
                output.writeInt32(1, this.msgId);
            }
            if ((this.bitField0 & 0x2) == 2) {
                output.writeMessage(2, this.connectMessage);
            }
            if ((this.bitField0 & 0x4) == 4) {
                output.writeMessage(5, this.pushMessage);
            }
            if ((this.bitField0 & 0x8) == 8) {
                output.writeMessage(6, this.topicMessage);
            }
        }

        /**
         * A part costs its tag, a varint length and its own serialized size. Example: a 7-byte
         * ConnectMessage in field 2 adds 1 + 1 + 7 = 9 bytes, and msgId 300 adds 1 + 2 = 3, since
         * 300 needs a two-byte varint.
         */
        public int getSerializedSize() {
            int size = this.memoizedSerializedSize;
            if (size != -1) {
                return size;
            }
            size = 0;
            if ((this.bitField0 & 0x1) == 1) {
                size += CodedOutputStream.computeInt32Size(1, this.msgId);
            }
            if ((this.bitField0 & 0x2) == 2) {
                size += CodedOutputStream.computeMessageSize(2, this.connectMessage);
            }
            if ((this.bitField0 & 0x4) == 4) {
                size += CodedOutputStream.computeMessageSize(5, this.pushMessage);
            }
            if ((this.bitField0 & 0x8) == 8) {
                size += CodedOutputStream.computeMessageSize(6, this.topicMessage);
            }
            this.memoizedSerializedSize = size;
            return size;
        }

        /**
         * All overloads delegate to PARSER, as in ConnectMessage.
         */
        public static Message parseFrom(com.google.protobuf.ByteString data)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static Message parseFrom(com.google.protobuf.ByteString data, ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static Message parseFrom(byte[] data) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static Message parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static Message parseFrom(InputStream input)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(input);
        }

        public static Message parseFrom(InputStream input, ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(input, extensionRegistry);
        }

        public static Message parseDelimitedFrom(InputStream input) throws InvalidProtocolBufferException
        {
            return PARSER.parseDelimitedFrom(input);
        }

        public static Message parseDelimitedFrom(InputStream input, ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseDelimitedFrom(input, extensionRegistry);
        }

        public static Message parseFrom(CodedInputStream input)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(input);
        }

        public static Message parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(input, extensionRegistry);
        }

        /**
         * newBuilder(prototype) and toBuilder go through MessageBuilder.mergeFrom, so only the id
         * and parts present in the source are copied.
         */
        public static MessageBuilder newBuilder() {
            return MessageBuilder.create();
        }

        public MessageBuilder newBuilderForTypeImpl() {
            return newBuilder();
        }

        public static MessageBuilder newBuilder(Message prototype) {
            return newBuilder().mergeFrom(prototype);
        }

        public MessageBuilder toBuilder() {
            return newBuilder(this);
        }

        // Rethrows a checked exception without declaring it.
        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
            throw (T) thrown;
        }

        /**
         * Builder for the envelope. Its part slots start at the default instances, and setting a
         * part that is already set merges into it instead of replacing it.
         */
        public static final class MessageBuilder extends GeneratedMessageLite.Builder implements MessageOrBuilder
        {
            private int bitField0;

            private int msgId;

            private ConnectMessage connectMessage = ConnectMessage.getDefaultInstance();

            private Push.PushMessage pushMessage = Push.PushMessage.getDefaultInstance();

            private Topic.TopicMessage topicMessage = Topic.TopicMessage.getDefaultInstance();

            @Override
            public GeneratedMessageLite.Builder mergeFrom(GeneratedMessageLite message) {
                return mergeFrom((Message) message);
            }

            @Override
            public MessageBuilder clone() {
                return copyBuilder();
            }

            @Override
            public Message getDefaultInstanceForType() {
                return getDefaultMessage();
            }

            @Override
            public Message build() {
                return buildChecked();
            }

            private MessageBuilder()
            {
                initFields();
            }
            private void initFields() {
            }

            private static MessageBuilder create() {
                return new MessageBuilder();
            }

            public MessageBuilder copyBuilder() {
                return create().mergeFrom(buildPartial());
            }

            public Message getDefaultMessage() {
                return Message.getDefaultInstance();
            }

            /**
             * Never throws, since Message.isInitialized always returns true.
             */
            public Message buildChecked() {
                Message result = buildPartial();
                if (!result.isInitialized()) {
                    throw newUninitializedMessageException((MessageLite) result);
                }
                return result;
            }

            /**
             * Works like ConnectMessageBuilder.buildPartial: all four values are copied and the
             * presence bits carried over one by one. The part objects are shared by reference with
             * the builder.
             */
            public Message buildPartial() {
                Message result = new Message(this);
                int from_bitField0_ = this.bitField0;
                int to_bitField0_ = 0;
                if ((from_bitField0_ & 0x1) == 1) {
                    to_bitField0_ |= 1;
                }
                result.msgId = this.msgId;
                if ((from_bitField0_ & 0x2) == 2) {
                    to_bitField0_ |= 2;
                }
                result.connectMessage = this.connectMessage;
                if ((from_bitField0_ & 0x4) == 4) {
                    to_bitField0_ |= 4;
                }
                result.pushMessage = this.pushMessage;
                if ((from_bitField0_ & 0x8) == 8) {
                    to_bitField0_ |= 8;
                }
                result.topicMessage = this.topicMessage;
                result.bitField0 = to_bitField0_;
                return result;
            }

            /**
             * Copies the id and each present part. Because the part setters merge, parts already
             * set on this builder are combined with other's instead of being replaced.
             */
            public MessageBuilder mergeFrom(Message other) {
                if (other == Message.getDefaultInstance()) {
                    return this;
                }
                if (other.hasMsgId()) {
                    setMsgId(other.getMsgId());
                }
                if (other.hasConnectMessage()) {
                    setConnectMessage(other.getConnectMessage());
                }
                if (other.hasPushMessage()) {
                    setPushMessage(other.getPushMessage());
                }
                if (other.hasTopicMessage()) {
                    setTopicMessage(other.getTopicMessage());
                }
                return this;
            }

            public final boolean isInitialized() {
                return true;
            }

            /**
             * Same partial-merge-then-rethrow handling as ConnectMessageBuilder's stream
             * mergeFrom.
             */
            public MessageBuilder mergeFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry)  {
                Message parsedMessage = null;
                try {
                    parsedMessage = Message.PARSER.parsePartialFrom(input, extensionRegistry);
                }
                catch (InvalidProtocolBufferException e) {
                    parsedMessage = (Message)e.getUnfinishedMessage();
                    throw sneakyThrow(e);
                }
                finally {
                    if (parsedMessage != null) {
                        mergeFrom(parsedMessage);
                    }
                }

                return this;
            }

            public MessageBuilder setMsgId(int value) {
                this.bitField0 |= 1;
                this.msgId = value;
                return this;
            }

            /**
             * When a part is already set and is not the default instance itself (checked by
             * identity), the old part is turned back into a builder, value is merged over it and a
             * new part is built. Example: an existing status 2 plus a value carrying only version
             * 4 gives a part with status 2 and version 4. Otherwise value replaces the slot as
             * given.
             */
            public MessageBuilder setConnectMessage(ConnectMessage value) {
                if (((this.bitField0 & 0x2) == 2) && (this.connectMessage != ConnectMessage.getDefaultInstance()))
                    this.connectMessage = ConnectMessage.newBuilder(this.connectMessage).mergeFrom(value).buildPartial();
                else {
                    this.connectMessage = value;
                }
                this.bitField0 |= 2;
                return this;
            }

            /**
             * Same merge rule for the push part, using Push.PushMessage's builder.
             */
            public MessageBuilder setPushMessage(Push.PushMessage value) {
                if (((this.bitField0 & 0x4) == 4) && (this.pushMessage != Push.PushMessage.getDefaultInstance()))
                    this.pushMessage = Push.PushMessage.newBuilder(this.pushMessage).mergeFrom(value).buildPartial();
                else {
                    this.pushMessage = value;
                }
                this.bitField0 |= 4;
                return this;
            }
            /**
             * Same merge rule for the topic part, using Topic.TopicMessage's builder.
             */
            public MessageBuilder setTopicMessage(Topic.TopicMessage value) {
                if (((this.bitField0 & 0x8) == 8) && (this.topicMessage != Topic.TopicMessage.getDefaultInstance()))
                    this.topicMessage = Topic.TopicMessage.newBuilder(this.topicMessage).mergeFrom(value).buildPartial();
                else {
                    this.topicMessage = value;
                }
                this.bitField0 |= 8;
                return this;
            }
        }
    }

    /**
     * Empty marker interface shared by Message and MessageBuilder; it declares no members.
     */
    public abstract interface MessageOrBuilder extends MessageLiteOrBuilder
    {
    }

}

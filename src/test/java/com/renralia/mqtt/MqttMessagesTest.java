/*
 * Checks the generated protobuf parsers against bytes written by hand, one field at a time,
 * through a shared CodedOutputStream. take() flushes and resets the buffer, so each inner message
 * is written and captured first, then embedded as a bytes field of its outer message. The parsed
 * result is checked for which parts are present, for field values through the model classes, and
 * for re-serializing to the identical bytes.
 */
package com.renralia.mqtt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedOutputStream;
import com.renralia.mqtt.client.model.MatchModel;
import com.renralia.mqtt.client.model.TransferModel;
import com.renralia.mqtt.messaging.Messaging;
import com.renralia.mqtt.messaging.data.Topic;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.junit.Test;

/**
 * Wire bytes are written by hand with protobuf's CodedOutputStream, using the field numbers the
 * generated parsers read, then parsed by the generated classes.
 */
public class MqttMessagesTest {

    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    /**
     * out holds its own buffer, so nothing reaches buffer until take() flushes; the two fields are
     * shared by every write in a test.
     */
    private final CodedOutputStream out = CodedOutputStream.newInstance(buffer);

    /** Returns what has been written so far and starts a fresh message. */
    private byte[] take() throws IOException {
        out.flush();
        byte[] bytes = buffer.toByteArray();
        // Only the byte sink is cleared; out keeps writing into the same buffer, so the next
        // message starts empty.
        buffer.reset();
        return bytes;
    }

    @Test
    public void topicMessageFeedsTransferAndMatchModels() throws IOException {
        // Not valid UTF-8, so the payload must come back byte for byte, not via a String.
        byte[] payload = {0, (byte) 0xFF, 0x7F, (byte) 0x80};

        // Match fields 1 to 3 are source, target and a flag; the asserts below read that flag back
        // through isForConn.
        out.writeString(1, "phone-1");
        out.writeString(2, "watch-9");
        out.writeBool(3, true);
        byte[] match = take();

        // The transfer payload goes in as field 3 bytes with no string conversion, so the invalid
        // UTF-8 survives the trip.
        out.writeString(1, "phone-1");
        out.writeString(2, "watch-9");
        out.writeBytes(3, ByteString.copyFrom(payload));
        byte[] transfer = take();

        // Only topic fields 1 and 3 are written, so the has-checks below expect the other two
        // parts to be absent.
        out.writeBytes(1, ByteString.copyFrom(match));    // match_message
        out.writeBytes(3, ByteString.copyFrom(transfer)); // transfer_message
        byte[] wire = take();

        Topic.TopicMessage topic = Topic.TopicMessage.parseFrom(wire);
        assertTrue(topic.hasMatchMessage());
        assertTrue(topic.hasTransferMessage());
        // These absent parts confirm that parsing attaches each nested message only to the field
        // number it was written under.
        assertFalse(topic.hasMatchResultMessage());
        assertFalse(topic.hasTransferResultMessage());

        TransferModel transferModel = new TransferModel();
        transferModel.decode(topic.getTransferMessage());
        assertEquals("phone-1", transferModel.getSourceId());
        assertEquals("watch-9", transferModel.getTargetId());
        assertArrayEquals(payload, transferModel.getData());

        MatchModel matchModel = MatchModel.fromMatchMessage(topic.getMatchMessage());
        assertEquals("phone-1", matchModel.getSourceId());
        assertEquals("watch-9", matchModel.getTargetId());
        assertTrue(matchModel.isForConn());
        assertFalse(matchModel.isSucc());

        // Serializing the parsed message gives the same bytes back (fields are in number order).
        assertArrayEquals(wire, topic.toByteArray());
    }

    @Test
    public void messageWithConnectPartParses() throws IOException {
        out.writeString(1, "client-7");
        out.writeInt32(2, 3);   // version
        // That ten-byte encoding is what the serializer emits for -1 as well, so the round-trip
        // byte comparison at the end still holds.
        out.writeInt32(3, -1);  // status; negative int32 takes ten bytes on the wire
        out.writeString(4, "watch-42");
        byte[] connect = take();

        out.writeInt32(1, 1001);                           // msg_id
        out.writeBytes(2, ByteString.copyFrom(connect));   // connect_message
        // The outer message holds msg_id 1001 and the connect message; no push or topic part is
        // written, and the asserts check both are absent.
        byte[] wire = take();

        Messaging.Message message = Messaging.Message.parseFrom(wire);
        assertTrue(message.hasMsgId());
        assertEquals(1001, message.getMsgId());
        assertTrue(message.hasConnectMessage());
        assertFalse(message.hasPushMessage());
        assertFalse(message.hasTopicMessage());

        Messaging.ConnectMessage c = message.getConnectMessage();
        assertEquals("client-7", c.getClientId());
        assertEquals(3, c.getVersion());
        assertEquals(-1, c.getStatus());
        assertEquals("watch-42", c.getWatchId());

        // Fields were written in ascending number order, which matches the order the serializer
        // writes them, so equal bytes are expected.
        assertArrayEquals(wire, message.toByteArray());
    }
}

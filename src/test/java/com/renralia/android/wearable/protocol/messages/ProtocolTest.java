/*
 * Checks that the protocol message classes encode through MessageNano and parse back without
 * losing fields. One test serializes a DataMessage carrying a MessageRequest, wraps those bytes as
 * a MessagePiece payload, and unpacks both layers. The other sends a DataMessage with a data item,
 * two assets, a sync request, a set-asset request and an empty attachment through roundTrip, then
 * reads each field back. Fields left unset are expected to parse back as null rather than as
 * defaults.
 */
package com.renralia.android.wearable.protocol.messages;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.protobuf.nano.MessageNano;
import com.renralia.android.wearable.proto.model.AssetProto;
import com.renralia.android.wearable.proto.model.DataItemProto;

import org.junit.Test;

/**
 * The hand-written nano messages survive toByteArray/parse.
 */
public class ProtocolTest {

    /**
     * Serializes with MessageNano and parses with DataMessage.parse, so each test checks a full
     * encode and decode.
     */
    private static DataMessage roundTrip(DataMessage message) throws Exception {
        return DataMessage.parse(MessageNano.toByteArray(message));
    }

    @Test
    public void messageRequestAndPieceRoundTrip() throws Exception {
        DataMessage message = new DataMessage().setType(0);
        message.messageRequest = new MessageRequest().setSourceNodeId("node1").setPath("/speech/start")
                .setPackageName("com.renralia.companion").setSignature("abc").setRequestId(42)
                .setData(new byte[] {1, 2, 3});
        byte[] bytes = MessageNano.toByteArray(message);

        // The piece's header fields are set independently of its payload, which here is the
        // serialized DataMessage.
        MessagePiece piece = MessagePiece.parse(MessageNano.toByteArray(new MessagePiece().setData(bytes)
                .setQueueId(3).setIndex(2).setPieceType(1).setTotal(4)));
        assertEquals(3, piece.getQueueId());
        assertEquals(2, piece.getIndex());
        assertEquals(1, piece.getPieceType());
        assertEquals(4, piece.getTotal());

        // Parsing the piece's data again as a DataMessage shows the payload bytes came through
        // unchanged.
        MessageRequest request = DataMessage.parse(piece.getData()).messageRequest;
        assertEquals("node1", request.getSourceNodeId());
        assertEquals("/speech/start", request.getPath());
        assertEquals("com.renralia.companion", request.getPackageName());
        assertEquals("abc", request.getSignature());
        assertEquals(42, request.getRequestId());
        assertArrayEquals(new byte[] {1, 2, 3}, request.getData());

        // A request with only a path set: its data comes back null rather than an empty array, and
        // the absent dataItem stays null.
        DataMessage empty = new DataMessage();
        empty.messageRequest = new MessageRequest().setPath("/p");
        assertNull(roundTrip(empty).messageRequest.getData());
        assertNull(roundTrip(empty).dataItem);
    }

    @Test
    public void dataItemWithAssetsAndSetAssetRoundTrip() throws Exception {
        DataItemProto item = new DataItemProto().setReady(true).setPackageName("pkg")
                .setSignatureDigest("sig").setPath("/mms/location/set").setTimestamp(12345L)
                .setNodeId("node2").setData(new byte[0]);
        item.assets = new AssetProto[] {new AssetProto().setDataItemKey("file").setDigest("d1"),
                new AssetProto().setDataItemKey("bitmap").setDigest("d2")};
        DataMessage message = new DataMessage().setType(7);
        message.dataItem = item;
        // A negative sequence id, expected to survive encoding as -1.
        message.syncRequest = new SyncRequest().setSeqId(-1L);
        message.setAssetRequest = new SetAssetRequest().setAssetId("d1").setPackageName("pkg")
                .setSignature("sig").setFilePath("/sender/only.asset");
        message.attachment = new DataMessage.Attachment();

        DataMessage parsed = roundTrip(message);
        // Re-parsing the dataItem bytes with DataItemProto.parseFrom checks that the field inside
        // DataMessage is wire-compatible with the standalone class.
        DataItemProto got = DataItemProto.parseFrom(MessageNano.toByteArray(parsed.dataItem));
        assertTrue(got.isReady());
        assertEquals("pkg", got.getPackageName());
        assertEquals("sig", got.getSignatureDigest());
        assertEquals("/mms/location/set", got.getPath());
        assertEquals(12345L, got.getTimestamp());
        assertEquals("node2", got.getNodeId());
        assertArrayEquals(new byte[0], got.getData());
        assertEquals(2, got.assets.length);
        // Checking the second asset shows that repeated assets keep their order.
        assertEquals("bitmap", got.assets[1].getDataItemKey());
        assertEquals("d2", got.assets[1].getDigest());
        assertEquals(-1L, parsed.syncRequest.getSeqId());
        assertEquals("d1", parsed.setAssetRequest.getAssetId());
        // The sender's file path is local; the receiver learns of the file from the attachment.
        assertEquals(false, parsed.setAssetRequest.hasFilePath());
        // An attachment with no fields set must still be present after parsing.
        assertNotNull(parsed.attachment);
    }
}

package com.renralia.android.transport;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.renralia.companion.host.AppHost.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import com.google.protobuf.nano.MessageNano;
import com.renralia.android.asset.AssetRef;
import com.renralia.android.channel.ChannelHandler;
import com.renralia.android.common.MmsHost;
import com.renralia.android.node.bluetooth.IoThread;
import com.renralia.android.util.TextUtil;
import com.renralia.android.wearable.AppKey;
import com.renralia.android.wearable.Asset;
import com.renralia.android.wearable.DataEvent;
import com.renralia.android.wearable.MessageEvent;
import com.renralia.android.wearable.PutDataRequest;
import com.renralia.android.wearable.protocol.messages.DataMessage;
import com.renralia.android.wearable.protocol.messages.MessagePiece;
import com.renralia.android.wearable.protocol.messages.MessageRequest;
import com.renralia.companion.host.AppHost;
import com.renralia.companion.host.SystemHost;
import com.renralia.standin.WatchStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The phone's data layer as the app starts it (WearableService over the mock transport, role
 * 5003), with the watch stand-in as its peer.
 */
@RunWith(RobolectricTestRunner.class)
public class WatchLinkTest {
    private static final AppKey APP = AppKey.of("com.renralia.companion", "0123abcd");

    private Application app;
    /**
     * Set by connectWatch, or built by hand in the Bluetooth framing test; tests that set neither
     * leave it null.
     */
    private WatchStandIn watch;

    @Before
    public void startApp() {
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void clearHostListeners() {
        MmsHost.messageListeners.clear();
        MmsHost.dataListeners.clear();
    }

    private void connectWatch() {
        watch = AppHost.pairWatch(app);
        // Nothing is sent before this condition holds, because a send with no connected channel
        // would have no node to reach.
        waitFor("the link", () -> ChannelHandler.getInstance().getChannelManager().isAnyConnected());
    }

    @Test
    public void watchConnectsAndNodesShakeHands() throws Exception {
        List<String> statuses = new CopyOnWriteArrayList<>();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                statuses.add(intent.getStringExtra("status"));
            }
        }, new IntentFilter("com.renralia.android.action.connect.status.change"));

        connectWatch();
        waitFor("the connect broadcast", () -> statuses.contains("connect"));
        waitFor("the phone's handshake", () -> !watch.connectRequests.isEmpty());
        // The key is the transformed form of the Bluetooth address that SystemHost writes into
        // Settings.Secure, and the name is the adapter name it sets.
        assertEquals(TextUtil.transform(SystemHost.PHONE_ADDRESS), watch.connectRequests.get(0).getKey());
        assertEquals("Phone", watch.connectRequests.get(0).getName());
        waitFor("the watch in the node list", () -> "Watch".equals(NodeTransport.getInstance().getNodeName("mockNode")));
        assertEquals("mockNode", NodeTransport.getInstance().getNodeId("mockNode"));
        assertEquals("mockNode", ChannelHandler.getInstance().getConnectedNodes().get(0).getId());
    }

    @Test
    public void messagesCrossWholeBothWays() throws Exception {
        List<MessageEvent> heard = new CopyOnWriteArrayList<>();
        // Registered before the link comes up, so the watch's first message cannot arrive ahead of
        // its listener.
        MmsHost.messageListeners.put("/test/ping", heard::add);
        connectWatch();

        watch.sendMessage(APP.packageName, APP.signature, "/test/ping", "hi".getBytes());
        waitFor("the watch's message", () -> !heard.isEmpty());
        assertEquals("mockNode", heard.get(0).getSourceNodeId());
        assertArrayEquals("hi".getBytes(), heard.get(0).getData());

        // The seeded Random makes the 40000 bytes the same on every run, so a failing comparison
        // can be repeated.
        byte[] big = new byte[40000];
        new Random(7).nextBytes(big);
        MessageTransport.getInstance().sendMessage(APP, "mockNode", "/test/small", "small".getBytes());
        MessageTransport.getInstance().sendMessage(APP, "mockNode", "/test/big", big);
        // The two sends may arrive in either order, so both are awaited before either is checked.
        waitFor("both messages on the watch",
                () -> watch.lastMessage("/test/small") != null && watch.lastMessage("/test/big") != null);
        assertArrayEquals("small".getBytes(), watch.lastMessage("/test/small").getData());
        assertArrayEquals(big, watch.lastMessage("/test/big").getData());
        assertEquals(APP.packageName, watch.lastMessage("/test/big").getPackageName());
    }

    @Test
    public void dataItemsAndTheirAssetsSyncBothWays() throws Exception {
        List<DataEvent> changes = new CopyOnWriteArrayList<>();
        MmsHost.dataListeners.put("/watch/item", events -> changes.add(events.get(0)));
        connectWatch();

        byte[] photo = "phone photo".getBytes();
        DataItemService.getInstance().putDataItem(APP, PutDataRequest.create("/phone/item")
                .setData("v1".getBytes()).putAsset("photo", Asset.createFromBytes(photo)));
        // The item is readable locally at once, before the sync to the watch has happened.
        assertEquals(1, DataItemService.getInstance().getDataItemsByUri(APP, Uri.parse("wear:/phone/item")).size());
        waitFor("the item on the watch", () -> watch.lastDataItem("wear:/phone/item") != null);
        assertArrayEquals("v1".getBytes(), watch.lastDataItem("wear:/phone/item").getData());
        // Assets are keyed by their digest on the watch side, so the same digest function finds
        // the photo there.
        String phoneDigest = AssetStore.digestBytes(photo);
        waitFor("the asset on the watch", () -> watch.assets.containsKey(phoneDigest));
        assertArrayEquals(photo, watch.assets.get(phoneDigest));

        byte[] drawing = "watch drawing".getBytes();
        String watchDigest = AssetStore.digestBytes(drawing);
        watch.sendDataItem(APP.packageName, APP.signature, "wear:/watch/item", "w1".getBytes(),
                Collections.singletonMap("drawing", drawing));
        waitFor("the data changed event", () -> !changes.isEmpty());
        assertEquals(1, changes.get(0).getType());
        assertArrayEquals("w1".getBytes(), changes.get(0).getDataItem().getData());
        assertEquals(watchDigest, changes.get(0).getDataItem().getAssets().get("drawing").getId());
        // The ack naming the digest comes after the phone has received the asset, so reading the
        // stored file after it does not race the write.
        waitFor("the phone's ack", () -> watch.acks.contains(watchDigest));
        AssetRef ref = AssetRef.create(APP, watchDigest);
        assertArrayEquals(drawing, Files.readAllBytes(AssetStore.getInstance().getAssetFile(ref).toPath()));
        assertEquals(1, DataItemService.getInstance().getDataItemsByUri(APP, Uri.parse("wear:/watch/item")).size());
    }

    @Test
    public void phoneItemAfterAWatchItemGetsALaterSequenceId() throws Exception {
        connectWatch();
        // As DataSyncTransport does for a watch item with sequence id 1500.
        DataItemService.getInstance().updateSeqId(1500);
        long seqId = DataItemService.getInstance().putDataItem(APP, PutDataRequest.create("/phone/after")
                .setData("v1".getBytes())).timestamp;
        assertTrue("sequence id " + seqId, seqId > 1500);
    }

    @Test
    public void bluetoothFramesCarryPiecesBothWays() throws Exception {
        BluetoothSocket socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("AA:BB:CC:DD:EE:02")
                .createRfcommSocketToServiceRecord(UUID.randomUUID());
        // The shadow exposes both ends of the wire: the output stream sink yields what the phone
        // writes, the input stream feeder supplies what the phone reads.
        ShadowBluetoothSocket wire = shadowOf(socket);
        List<byte[]> fromWatch = new CopyOnWriteArrayList<>();
        watch = new WatchStandIn(app, "mockNode", "Watch");
        IoThread phone = new IoThread(socket, socket.getInputStream(), socket.getOutputStream());
        phone.setDataListener(fromWatch::add);
        phone.start();

        byte[] payload = piece("/bt/hello");
        phone.write(payload);
        phone.flush();
        DataInputStream sink = new DataInputStream(wire.getOutputStreamSink());
        // A frame is an 8-byte header, four fixed marker bytes and then the body length as decoded
        // by IoThread.bytesToInt, followed by exactly that many body bytes.
        byte[] header = new byte[8];
        sink.readFully(header);
        assertArrayEquals(new byte[] {(byte) 0xFB, (byte) 0xEF, (byte) 0xF3, (byte) 0xED}, java.util.Arrays.copyOf(header, 4));
        assertEquals(payload.length, IoThread.bytesToInt(java.util.Arrays.copyOfRange(header, 4, 8)));
        byte[] body = new byte[payload.length];
        sink.readFully(body);
        assertArrayEquals(payload, body);

        watch.attach(sink, wire.getInputStreamFeeder());
        phone.write(piece("/bt/second"));
        phone.flush();
        waitFor("the framed message on the watch", () -> watch.lastMessage("/bt/second") != null);

        watch.sendMessage(APP.packageName, APP.signature, "/bt/reply", "pong".getBytes());
        waitFor("the watch's frame", () -> !fromWatch.isEmpty());
        // What the data listener receives is a serialized MessagePiece, whose data is a serialized
        // DataMessage carrying the request.
        MessageRequest reply = DataMessage.parse(MessagePiece.parse(fromWatch.get(0)).getData()).messageRequest;
        assertEquals("/bt/reply", reply.getPath());
        assertArrayEquals("pong".getBytes(), reply.getData());
    }

    @Test
    public void frameCutOffByTheLinkIsNotDelivered() throws Exception {
        BluetoothSocket socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("AA:BB:CC:DD:EE:03")
                .createRfcommSocketToServiceRecord(UUID.randomUUID());
        List<byte[]> fromWatch = new CopyOnWriteArrayList<>();
        List<String> lost = new CopyOnWriteArrayList<>();
        IoThread phone = new IoThread(socket, socket.getInputStream(), socket.getOutputStream());
        phone.setDataListener(fromWatch::add);
        phone.setConnectionLostListener(() -> lost.add("lost"));
        phone.start();

        // Bytes written here are what the phone's input stream reads, as if sent by the watch.
        OutputStream watchSide = shadowOf(socket).getInputStreamFeeder();
        watchSide.write(IoThread.frameHeader);
        // The header announces a 50-byte body but only 10 bytes follow before the stream closes,
        // so the reader hits end of stream mid-body; it must report the lost link and pass nothing
        // to the data listener.
        watchSide.write(IoThread.intToBytes(50));
        watchSide.write(new byte[10]);
        watchSide.close();
        waitFor("the lost link", () -> !lost.isEmpty());
        assertTrue(fromWatch.isEmpty());
    }

    @Test
    public void frameLongerThanAnyPieceDropsTheLinkAtOnce() throws Exception {
        BluetoothSocket socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("AA:BB:CC:DD:EE:04")
                .createRfcommSocketToServiceRecord(UUID.randomUUID());
        List<String> lost = new CopyOnWriteArrayList<>();
        IoThread phone = new IoThread(socket, socket.getInputStream(), socket.getOutputStream());
        phone.setConnectionLostListener(() -> lost.add("lost"));
        phone.start();

        OutputStream watchSide = shadowOf(socket).getInputStreamFeeder();
        watchSide.write(IoThread.frameHeader);
        // No body follows and the stream stays open, so the lost link must come from rejecting the
        // announced length itself rather than from an end of stream.
        watchSide.write(IoThread.intToBytes(Integer.MAX_VALUE - 1));
        waitFor("the lost link", () -> !lost.isEmpty());
    }

    /**
     * Builds a one-piece message (queue 0, index 0, total 1), so a single frame carries a whole
     * message; the path doubles as the data so each piece's payload is distinct.
     */
    private static byte[] piece(String path) {
        DataMessage message = new DataMessage();
        message.messageRequest = new MessageRequest().setPath(path).setData(path.getBytes());
        byte[] bytes = MessageNano.toByteArray(message);
        return MessageNano.toByteArray(new MessagePiece().setData(bytes).setQueueId(0).setIndex(0).setPieceType(0).setTotal(1));
    }
}

/*
 * Runs the wearable client API end to end under Robolectric. Each test connects an HllApiClient
 * and registers its listeners first. connectWatch then changes the link configuration so the app's
 * link starts, and WatchStandIn joins as a peer. The tests check node, config and connection
 * calls, messages in both directions, and data items with assets, against what the watch object
 * records and what the listeners collect. Every pending call goes through await, which makes it
 * synchronous and fails on a non-success status. waitFor polls for results that arrive on other
 * threads.
 */
package com.renralia.android.wearable;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.renralia.companion.host.AppHost.waitFor;

import android.app.Application;
import android.net.Uri;

import com.renralia.android.common.api.HllApiClient;
import com.renralia.android.common.api.PendingResult;
import com.renralia.android.common.api.Result;
import com.renralia.android.transport.AssetStore;
import com.renralia.android.channel.ChannelHandler;
import com.renralia.android.util.TextUtil;
import com.renralia.companion.host.SystemHost;
import com.renralia.android.wearable.internal.ConnectionConfiguration;
import com.renralia.standin.WatchStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

/**
 * The client API, connected to the app's WearableService as Android binds it, with the watch
 * stand-in as the connected watch.
 */
@RunWith(RobolectricTestRunner.class)
public class WearableApiTest {

    private Application app;
    private HllApiClient client;
    private WatchStandIn watch;
    /**
     * The app's key signature, computed once per test. The watch sends its messages and items with
     * it, and the phone's outgoing message must carry the same value.
     */
    private String signature;

    @Before
    public void connectClient() throws Exception {
        app = RuntimeEnvironment.getApplication();
        signature = AppKeyGen.getAppKey(app, app.getPackageName()).signature;
        // Waits until the ChannelHandler singleton exists and holds its starting role, so the role
        // change in connectWatch starts from a known state.
        waitFor("the app's link configuration", () -> ChannelHandler.getInstance() != null
                && ChannelHandler.getInstance().getConnectionConfiguration().getRole() == 5002);
        // The client exposes only Wearable.API. connect returns before the connection is made,
        // hence the poll that follows.
        client = new HllApiClient.Builder(app).addApi(Wearable.API).build();
        client.connect();
        waitFor("the client", () -> client.isConnected());
        // The watch object exists from here, but it joins the link only in connectWatch.
        watch = new WatchStandIn(app, "mockNode", "Watch");
    }

    @After
    public void disconnectClient() {
        client.disconnect();
    }

    /**
     * Blocks up to ten seconds for the call and asserts that its status succeeded, with the status
     * text as the failure message. Every API call in these tests is therefore also a success
     * check.
     */
    private static <R extends Result> R await(PendingResult<R> pending) {
        R result = pending.await(10, TimeUnit.SECONDS);
        assertTrue(result.getStatus().toString(), result.getStatus().isSuccess());
        return result;
    }

    /** Applies the mock role through the API, which starts the link, and lets the watch connect. */
    private void connectWatch() {
        // nodesConfigurationAndPeerEvents reads this role back through getConfig.
        await(Wearable.ConfigApi.putConfig(client, new ConnectionConfiguration("Watch", "", 1, 5003, true)));
        watch.connect();
        // Each poll is itself an awaited call, so a failing getConnectedNodes fails the test at
        // once instead of being retried.
        waitFor("the watch", () -> !await(Wearable.NodeApi.getConnectedNodes(client)).getNodes().isEmpty());
    }

    @Test
    public void nodesConfigurationAndPeerEvents() throws Exception {
        // A copy-on-write list, because the listener adds from a callback thread while the test
        // thread reads in waitFor.
        List<String> peerEvents = new CopyOnWriteArrayList<>();
        await(Wearable.NodeApi.addListener(client, new NodeApi.NodeListener() {
            @Override
            public void onPeerConnected(Node node) {
                peerEvents.add("connected " + node.getId());
            }

            @Override
            public void onPeerDisconnected(Node node) {
                peerEvents.add("disconnected " + node.getId());
            }
        }));
        connectWatch();
        assertEquals(5003, await(Wearable.ConfigApi.getConfig(client)).getConfiguration().getRole());
        assertEquals("mockNode", await(Wearable.NodeApi.getConnectedNodes(client)).getNodes().get(0).getId());
        Node local = await(Wearable.NodeApi.getLocalNode(client)).getNode();
        // The local node id is TextUtil.transform applied to the host's phone address, so the test
        // derives it the same way.
        assertEquals(TextUtil.transform(SystemHost.PHONE_ADDRESS), local.getId());
        assertEquals("Phone", local.getDisplayName());
        waitFor("the connect event", () -> peerEvents.contains("connected mockNode"));

        // Disconnecting through ConnectionApi must fire onPeerDisconnected for the same node and
        // leave the connected-node list empty.
        await(Wearable.ConnectionApi.disconnect(client));
        waitFor("the disconnect event", () -> peerEvents.contains("disconnected mockNode"));
        assertTrue(await(Wearable.NodeApi.getConnectedNodes(client)).getNodes().isEmpty());
    }

    @Test
    public void messagesReachTheWatchAndComeBack() throws Exception {
        List<MessageEvent> heard = new CopyOnWriteArrayList<>();
        // A method reference serves as the message listener, collecting every event the app
        // delivers.
        await(Wearable.MessageApi.addListener(client, heard::add));
        connectWatch();

        await(Wearable.MessageApi.sendMessage(client, "mockNode", "/api/hello", "hello".getBytes()));
        waitFor("the message on the watch", () -> watch.lastMessage("/api/hello") != null);
        assertArrayEquals("hello".getBytes(), watch.lastMessage("/api/hello").getData());
        // The message reaches the watch with the app's own signature attached.
        assertEquals(signature, watch.lastMessage("/api/hello").getSignature());

        // The watch addresses the app by package name and signature, and the reply must reach the
        // listener added before the link started.
        watch.sendMessage(app.getPackageName(), signature, "/api/from-watch", "hi".getBytes());
        waitFor("the watch's message", () -> !heard.isEmpty());
        assertEquals("/api/from-watch", heard.get(0).getPath());
        assertArrayEquals("hi".getBytes(), heard.get(0).getData());
    }

    /**
     * Returns the item of the first event whose URI path is /api/watch-item, or null. Events for
     * the phone's own item land in the same list, so the search filters by path.
     */
    private static DataItem watchItem(List<DataEvent> events) {
        for (DataEvent event : events) {
            if ("/api/watch-item".equals(event.getDataItem().getUri().getPath())) {
                return event.getDataItem();
            }
        }
        return null;
    }

    @Test
    public void dataItemsPutListDeleteAndArrive() throws Exception {
        List<DataEvent> changes = new CopyOnWriteArrayList<>();
        // Only the first event of each delivered buffer is kept.
        await(Wearable.DataApi.addListener(client, events -> changes.add(events.get(0))));
        connectWatch();

        byte[] photo = "phone photo".getBytes();
        PutDataMapRequest request = PutDataMapRequest.create("/api/item");
        request.getDataMap().putString("title", "hello");
        request.getDataMap().putAsset("photo", Asset.createFromBytes(photo));
        Uri uri = await(Wearable.DataApi.putDataItem(client, request.asPutDataRequest())).getDataItem().getUri();
        // Waits for both the item and its asset. The watch keys assets by the digest AssetStore
        // computes from the raw bytes.
        waitFor("the item and its asset on the watch", () -> watch.lastDataItem("wear:/api/item") != null
                && watch.assets.containsKey(AssetStore.digestBytes(photo)));
        // The item's payload is the serialized DataMap, so the title is read back through
        // fromByteArray.
        assertEquals("hello", DataMap.fromByteArray(watch.lastDataItem("wear:/api/item").getData()).getString("title"));

        DataItemBuffer items = await(Wearable.DataApi.getDataItems(client));
        assertEquals(1, items.getCount());
        assertEquals("hello", items.get(0).getDataMap().getString("title"));
        assertEquals(AssetStore.digestBytes(photo), items.get(0).getDataMap().getAsset("photo").getDigest());
        assertEquals("/api/item", await(Wearable.DataApi.getDataItem(client, uri)).getDataItem().getUri().getPath());

        assertEquals(1, await(Wearable.DataApi.deleteDataItems(client, uri)).getNumDeleted());
        // After deletion the watch still holds an entry for the URI, but its data is null.
        waitFor("the deletion on the watch", () -> watch.lastDataItem("wear:/api/item").getData() == null);
        assertEquals(0, await(Wearable.DataApi.getDataItems(client)).getCount());

        byte[] drawing = "watch drawing".getBytes();
        DataMap map = new DataMap();
        map.putString("from", "watch");
        // Assets are passed as a map from asset name to bytes. The app must expose them under the
        // same name.
        watch.sendDataItem(app.getPackageName(), signature, "wear:/api/watch-item", map.toByteArray(),
                Collections.singletonMap("drawing", drawing));
        waitFor("the data event", () -> watchItem(changes) != null);
        DataItem item = watchItem(changes);
        assertEquals("watch", item.getDataMap().getString("from"));
        DataApi.GetFdForAssetResult fd = await(Wearable.DataApi.getFdForAsset(client, item.getAssets().get("drawing")));
        try (InputStream in = fd.getInputStream()) {
            byte[] read = new byte[drawing.length];
            // The payload is small, so a single read is expected to return all of its bytes.
            assertEquals(drawing.length, in.read(read));
            assertArrayEquals(drawing, read);
        }
    }
}

/*
 * Runs two LinkClient peers against a real MQTT broker that starts before each test and stops
 * after it. Each peer sits on its own MqttService, built through Robolectric with ID and ROLE
 * extras. The watch is started and confirmed online before the phone starts, because the phone's
 * match request goes out on connect. Links latches record match and unmatch callbacks, and inbox
 * queues collect payloads delivered under TAG. Teardown destroys whichever services were created
 * before it stops the broker.
 */
package com.renralia.link;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.renralia.mqtt.ConnectionListener;
import com.renralia.mqtt.MessageHandler;
import com.renralia.mqtt.MqttStatusListener;
import com.renralia.mqtt.client.service.MqttService;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;

import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * A phone and a watch LinkClient, each over its own MqttService, pair through an in-process
 * Moquette broker on 127.0.0.1:14000 (AppConfig's broker host maps to 127.0.0.1 through
 * stubs/hosts) and exchange TransferMessage payloads both ways.
 */
@RunWith(RobolectricTestRunner.class)
public class LinkClientTest {
    /**
     * Both send calls and the handlers from inbox use this tag, so a payload sent under any other
     * tag would never reach the queues.
     */
    private static final String TAG = "WifiChannel";

    private Server broker;
    private ServiceController<MqttService> phoneController;
    private ServiceController<MqttService> watchController;

    @Before
    public void startBroker() throws Exception {
        // Each test gets a fresh broker with no persistence and anonymous access, so no session or
        // retained state carries over from an earlier test.
        Properties properties = new Properties();
        properties.setProperty("host", "127.0.0.1");
        properties.setProperty("port", "14000");
        properties.setProperty("websocket_port", "disabled");
        properties.setProperty("persistence_enabled", "false");
        properties.setProperty("allow_anonymous", "true");
        broker = new Server();
        broker.startServer(new MemoryConfig(properties));
    }

    /**
     * Either controller is still null if the test failed before binding it; services are destroyed
     * before the broker so their clients do not outlive it.
     */
    @After
    public void stop() {
        if (phoneController != null) {
            phoneController.destroy();
        }
        if (watchController != null) {
            watchController.destroy();
        }
        broker.stopServer();
    }

    @Test
    public void pairsAndTransfersBothWays() throws Exception {
        watchController = bind("watch-1", "WATCH");
        MqttService watchMqtt = watchController.get();
        LinkClient watch = new LinkClient("watch-1", "WATCH", watchMqtt);
        BlockingQueue<byte[]> watchInbox = inbox(watch);
        Links watchLinks = links(watch);
        // The watch only answers; it must be subscribed before the phone asks.
        CountDownLatch watchOnline = new CountDownLatch(1);
        watchMqtt.setStatusListener(online(watchOnline));
        watchMqtt.start();
        // The 10-second bound keeps a broker that never answers from hanging the run; await
        // returns false on timeout and the assertion fails.
        assertTrue("watch reached the broker", watchOnline.await(10, TimeUnit.SECONDS));

        phoneController = bind("phone-1", "PHONE");
        LinkClient phone = new LinkClient("phone-1", "PHONE", phoneController.get());
        BlockingQueue<byte[]> phoneInbox = inbox(phone);
        Links phoneLinks = links(phone);
        phone.setTarget("watch-1");
        // The match goes out as soon as the phone's mqtt connection stands.
        phoneController.get().start();

        // Each latch starts at 1, so only the first onConnected matters and any later callbacks
        // are ignored.
        assertTrue("phone matched", phoneLinks.connected.await(10, TimeUnit.SECONDS));
        assertTrue("watch matched", watchLinks.connected.await(10, TimeUnit.SECONDS));
        assertTrue(phone.isConnected());
        assertTrue(watch.isConnected());

        // The bytes 0 and 0xFF check that the payload passes through raw, with no text encoding on
        // the way.
        byte[] toWatch = {0, 1, 2, (byte) 0xFF};
        phone.send(TAG, toWatch);
        // poll returns null after 10 seconds with nothing queued, and assertArrayEquals then fails
        // against the expected bytes.
        assertArrayEquals(toWatch, watchInbox.poll(10, TimeUnit.SECONDS));

        byte[] toPhone = "from the watch".getBytes("UTF-8");
        watch.send(TAG, toPhone);
        assertArrayEquals(toPhone, phoneInbox.poll(10, TimeUnit.SECONDS));

        // Dropping the target unmatches the peer too.
        phone.setTarget("");
        assertTrue("watch unmatched", watchLinks.disconnected.await(10, TimeUnit.SECONDS));
        assertFalse(watch.isConnected());
    }

    /**
     * create runs the service's onCreate and bind binds it; start() is left to the test so
     * listeners can be attached first.
     */
    private ServiceController<MqttService> bind(String id, String role) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MqttService.class)
                .putExtra("ID", id)
                .putExtra("ROLE", role);
        return Robolectric.buildService(MqttService.class, intent).create().bind();
    }

    /**
     * LinkedBlockingQueue lets the test thread block in poll while the handler adds from whatever
     * thread delivers the message.
     */
    private static BlockingQueue<byte[]> inbox(LinkClient link) {
        final BlockingQueue<byte[]> queue = new LinkedBlockingQueue<byte[]>();
        link.addMessageHandler(new MessageHandler() {
            @Override
            public String getTag() {
                return TAG;
            }

            @Override
            public void onMessage(byte[] data) {
                queue.add(data);
            }
        });
        return queue;
    }

    /**
     * Records only the first connect and first disconnect; lost-connection callbacks are ignored
     * because no test waits on them.
     */
    private static class Links implements ConnectionListener {
        final CountDownLatch connected = new CountDownLatch(1);
        final CountDownLatch disconnected = new CountDownLatch(1);

        @Override
        public void onConnected() {
            connected.countDown();
        }

        @Override
        public void onDisconnected() {
            disconnected.countDown();
        }

        @Override
        public void onConnectionLost() {
        }
    }

    private static Links links(LinkClient link) {
        Links links = new Links();
        link.addConnectionListener(links);
        return links;
    }

    /**
     * Releases the latch on the first onConnected from the MQTT layer, independent of any
     * LinkClient matching.
     */
    private static MqttStatusListener online(final CountDownLatch latch) {
        return new MqttStatusListener() {
            @Override
            public void onConnecting() {
            }

            @Override
            public void onConnected() {
                latch.countDown();
            }

            @Override
            public void onDisconnected() {
            }
        };
    }
}

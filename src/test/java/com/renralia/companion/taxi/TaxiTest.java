/*
 * Tests the taxi handler that the watch drives over many /taxi paths against a TaxiServer. A
 * simulated GPS fix and the trip's start and end points are stored before the watch is paired. The
 * app keeps its order state in client_preferences, and the tests read that state to check what was
 * stored. Timed work runs on the main looper and on the looper of TaxiMessageReceiver's static
 * handler thread; tick advances both, so tests that depend on polling or timeouts must call it.
 * publish must run before the order-based tests, because the server gives the first order the id
 * o1, which those tests use.
 */
package com.renralia.companion.taxi;

import static com.renralia.companion.host.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.HandlerThread;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.renralia.android.wearable.AppKeyGen;
import com.renralia.android.wearable.DataMap;
import com.renralia.companion.host.AppHost;
import com.renralia.standin.TaxiServer;
import com.renralia.standin.WatchStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

/**
 * Taxi from the watch, from the app's start on a device with a location fix and the trip's
 * points in "location": the order and its driver, failures, nearby drivers, order states, the
 * driver's position, reconnecting and the order's detail.
 */
@RunWith(RobolectricTestRunner.class)
public class TaxiTest {
    private Application app;
    private WatchStandIn watch;
    private TaxiServer server;
    private String signature;
    /**
     * The app's stored order state: myOrderId, thirdId, order_stat and is_arrived.
     */
    private SharedPreferences client;

    @Before
    public void startWithAFixAndATrip() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        server = new TaxiServer();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(39.9);
        fix.setLongitude(116.4);
        fix.setTime(System.currentTimeMillis());
        // The order's position is later expected to equal this fix.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        // The order is expected to carry these start and end points.
        app.getSharedPreferences("location", Context.MODE_PRIVATE).edit()
                .putString("startPoi", "Station").putString("endPoi", "Airport").commit();
        client = app.getSharedPreferences("client_preferences", Context.MODE_PRIVATE);
        watch = AppHost.pairWatch(app);
        signature = AppKeyGen.getAppKey(app, app.getPackageName()).signature;
        // The fix reaches the "location" preferences asynchronously, so setup waits for the stored
        // latitude before any test sends an order.
        waitFor("the fix in the preferences", () -> app.getSharedPreferences("location", Context.MODE_PRIVATE)
                .getString("gaode_latitude", null) != null);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void orderIsPublishedAndTheDriverFoundAndLocated() {
        publish();
        JSONObject answer = JSON.parseObject(new String(watch.lastMessage("/taxi/publish").getData()));
        assertEquals("s1", answer.getString("ssid"));
        assertTrue(answer.getBooleanValue("isFinal"));
        TaxiServer.Order order = server.orders.get("o1");
        assertEquals(39.9, order.lat, 1e-9);
        assertEquals(116.4, order.lng, 1e-9);
        assertEquals("Station", order.startPoi);
        assertEquals("Airport", order.endPoi);
        // After the order, the app stores the server's order id, thirdId d1 and order_stat 1.
        assertEquals("o1", client.getString("myOrderId", null));
        assertEquals("d1", client.getString("thirdId", null));
        assertEquals(1, client.getInt("order_stat", 0));

        // Before a driver is assigned, 10 s of polling sends no driver message; after
        // assignDriver, the next tick's poll finds the driver and sends a final driver message.
        tick(10);
        assertNull(watch.lastMessage("/taxi/driver"));
        server.assignDriver("o1", 39.91, 116.4);
        tick(10);
        waitFor("the driver", () -> watch.lastMessage("/taxi/driver") != null);
        assertTrue(JSON.parseObject(new String(watch.lastMessage("/taxi/driver").getData())).getBooleanValue("isFinal"));
        // The driver is 0.01° of latitude from the fix, about 1.11 km, shown as "1.1"; the 0.02°
        // offset in the position test gives "2.2".
        assertRoute("1.1", "1");
    }

    @Test
    public void refusedIdsAndNoDriverAreReported() {
        // With two refusals queued, the first publish reports get_orderId_failed and stores no
        // order; the next publish goes through.
        server.refuseOrderIds(2);
        send("/taxi/publish", "{\"ssid\":\"s1\",\"phone\":\"13800000001\"}");
        waitFor("the failure", () -> watch.lastMessage("/taxi/get_orderId_failed") != null);
        assertTrue(server.orders.isEmpty());

        publish();
        // Twenty-eight ticks, 280 s of looper time, bring no timeout, and the next tick, at 290 s,
        // does; so the wait limit lies between those two times.
        for (int i = 0; i < 28; i++) {
            tick(10);
        }
        assertNull(watch.lastMessage("/taxi/out_wait_times"));
        tick(10);
        waitFor("the time out", () -> watch.lastMessage("/taxi/out_wait_times") != null);
    }

    @Test
    public void nearbyDriversComeFromTheServer() {
        // One driver is about 0.005° (roughly 0.56 km) from the fix and the other 0.6° away; only
        // one is counted, so the far one falls outside the server's nearby search.
        server.addDriver(39.905, 116.4);
        server.addDriver(40.5, 116.4);
        send("/taxi/nearby", "{\"ssid\":\"s2\"}");
        waitFor("the nearby drivers", () -> watch.lastMessage("/taxi/nearby") != null);
        JSONObject answer = JSON.parseObject(new String(watch.lastMessage("/taxi/nearby").getData()));
        assertEquals("s2", answer.getString("ssid"));
        assertEquals(1, JSON.parseObject(answer.getString("result")).getJSONObject("info").getIntValue("count"));
    }

    @Test
    public void orderStateIsStoredOnlyWhenTheServerAgrees() {
        publish();
        // The cancel is answered with order_stat 3, which is also stored, and the server marks its
        // order with state 7.
        assertEquals(3, postOrder("/taxi/cancel", 1).getInt("order_stat"));
        assertEquals(3, client.getInt("order_stat", 0));
        assertEquals(7, server.orders.get("o1").state);

        // A thirdId the server does not know makes it refuse with errno 1. The reply still carries
        // order_stat 5, but the stored state stays 3.
        client.edit().putString("thirdId", "d9").commit();
        DataMap refused = postOrder("/taxi/already_aboard", 2);
        assertEquals(5, refused.getInt("order_stat"));
        assertEquals(1, JSON.parseObject(refused.getString("result")).getIntValue("errno"));
        assertEquals(3, client.getInt("order_stat", 0));

        // An accepted over_45_minutes stores state 4.
        assertEquals(4, postOrder("/taxi/over_45_minutes", 3).getInt("order_stat"));
        assertEquals(4, client.getInt("order_stat", 0));
    }

    @Test
    public void driverPositionGivesTheRouteThenTheArrival() {
        publish();
        server.assignDriver("o1", 39.92, 116.4);
        send("/taxi/get_taxi_driver_posi", "");
        assertRoute("2.2", "3");

        // After delivery, the position request is answered by an empty /taxi/publish message, the
        // second on that path, and is_arrived is stored as 1.
        server.deliver("o1");
        send("/taxi/get_taxi_driver_posi", "");
        waitFor("the arrival", () -> count("/taxi/publish") == 2);
        assertEquals(0, watch.lastMessage("/taxi/publish").getData().length);
        waitFor("the stored arrival", () -> client.getInt("is_arrived", 0) == 1);
    }

    @Test
    public void reconnectSendsTheDriverOnlyWhenThereIsOne() {
        publish();
        send("/taxi/get_taxi_reconnect", "");
        // The nearby answer is awaited as a sign that the reconnect sent before it has been
        // handled, so the missing driver message is checked only after that.
        send("/taxi/nearby", "{\"ssid\":\"s2\"}");
        waitFor("the nearby answer after the reconnect", () -> watch.lastMessage("/taxi/nearby") != null);
        assertNull(watch.lastMessage("/taxi/driver"));

        server.assignDriver("o1", 39.91, 116.4);
        // With a driver assigned and the order id as data, a reconnect sends the driver.
        send("/taxi/get_taxi_reconnect", "o1");
        waitFor("the driver", () -> watch.lastMessage("/taxi/driver") != null);
    }

    @Test
    public void detailIsTheServersDetail() {
        publish();
        send("/taxi/get_order_detail", "");
        waitFor("the detail", () -> watch.lastMessage("/taxi/get_order_detail") != null);
        JSONObject detail = JSON.parseObject(new String(watch.lastMessage("/taxi/get_order_detail").getData()));
        assertEquals("o1", detail.getJSONObject("info").getString("order_id"));
        assertEquals("Airport", detail.getJSONObject("info").getString("end"));
    }

    private void publish() {
        // Counting from the current total, and waiting for exactly one more, lets publish be
        // called again later in the same test.
        int published = count("/taxi/publish");
        send("/taxi/publish", "{\"ssid\":\"s1\",\"phone\":\"13800000001\"}");
        waitFor("the order", () -> count("/taxi/publish") == published + 1);
    }

    /** The answer on /taxi/post_order_response, the n-th sent. */
    private DataMap postOrder(String path, int n) {
        send(path, "");
        // Equality, not at-least, so each call must be the n-th response overall.
        waitFor("the order's state", () -> count("/taxi/post_order_response") == n);
        return DataMap.fromByteArray(watch.lastMessage("/taxi/post_order_response").getData());
    }

    /** The route to the driver reaches the watch 2 s after it is planned. */
    private void assertRoute(String distance, String duration) {
        // Each check advances 1 s, so the 2 s delay passes within a few checks.
        waitFor("the route", () -> {
            tick(1);
            return watch.lastMessage("/taxi/get_taxi_driver_posi") != null;
        });
        DataMap route = DataMap.fromByteArray(watch.lastMessage("/taxi/get_taxi_driver_posi").getData());
        assertEquals(distance, route.getString("distance"));
        assertEquals(duration, route.getString("duration"));
    }

    /** Advances the clock and runs what is due on the main looper and the taxi's looper. */
    private static void tick(int seconds) {
        ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS);
        try {
            // The static mHandlerThread is read by reflection, with a null target because the
            // field is static. If the field is renamed or removed, every test that ticks fails
            // with the IllegalStateException.
            Field thread = TaxiMessageReceiver.class.getDeclaredField("mHandlerThread");
            thread.setAccessible(true);
            shadowOf(((HandlerThread) thread.get(null)).getLooper()).idle();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // The main looper is idled again so that anything the handler thread posted back to it
        // runs in the same tick.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void send(String path, String data) {
        watch.sendMessage(app.getPackageName(), signature, path, data.getBytes());
    }

    private int count(String path) {
        return (int) watch.messages.stream().filter(m -> m.getPath().equals(path)).count();
    }
}

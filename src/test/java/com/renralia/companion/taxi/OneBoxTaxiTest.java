/*
 * Drives the phone app's one-box taxi handler end to end under Robolectric. A paired watch object
 * sends step requests on /taxi/create_order, a TaxiServer answers over the network, and the tests
 * read the app's replies from the messages the watch records. Both tests count replies on that one
 * path to know when the n-th answer has arrived, so step and count depend on every reply being
 * recorded in order. The device id is fixed before pairing, so the tests know the user id that the
 * app derives and that the server keys its one-box orders by.
 */
package com.renralia.companion.taxi;

import static com.renralia.companion.host.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.telephony.TelephonyManager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.renralia.android.wearable.AppKeyGen;
import com.renralia.companion.host.AppHost;
import com.renralia.standin.TaxiServer;
import com.renralia.standin.WatchStandIn;
import com.renralia.watch.support.DeviceInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/**
 * The Fitwear watch's one-box taxi on /taxi/create_order, from the app's start on a phone whose
 * device id can be read: the order, its wait and its driver, and each other step.
 */
@RunWith(RobolectricTestRunner.class)
public class OneBoxTaxiTest {
    private Application app;
    private WatchStandIn watch;
    private TaxiServer server;
    /**
     * Set when a test stops the server itself.
     */
    private boolean serverStopped;
    private String signature;
    /**
     * The id the app derives from the device; the server's oneBoxOrders map is keyed by it.
     */
    private String userId;

    @Before
    public void start() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The permissions and device id are set before the watch is paired and before the id is
        // derived, so the app starts on a phone whose id it can read.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_WIFI_STATE);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("860000000000001");
        server = new TaxiServer();
        watch = AppHost.pairWatch(app);
        signature = AppKeyGen.getAppKey(app, app.getPackageName()).signature;
        userId = DeviceInfo.getInstance().generateDeviceId(app);
        // A second call must give the same id, because the driver assignment and the order lookups
        // below use it; an id that changed between calls would break both tests.
        assertEquals(userId, DeviceInfo.getInstance().generateDeviceId(app));
    }

    @After
    public void stop() {
        // eachStepGetsItsAnswer stops the server itself, and the flag keeps teardown from stopping
        // it a second time.
        if (!serverStopped) {
            server.stop();
        }
    }

    @Test
    public void orderWaitsThenGetsItsDriverAndPollingStops() {
        // Exactly one driver exists, which is why the waiting answer later reports driver_num "1".
        server.addDriver(39.9, 116.4);
        // The driver is assigned from another thread once the watch is told that the order waits.
        Thread assign = new Thread(() -> {
            // The first reply on /taxi/create_order is the waiting answer, so the driver is
            // assigned only after it is sent; this keeps the waiting answer ahead of the driver's
            // answer.
            while (count() == 0) {
                Thread.yield();
            }
            server.assignOneBoxDriver(userId, "Li", "A-1234", "13900000000");
        });
        assign.start();
        // Step 10 asks for the order, and the call returns once the first reply has arrived.
        step("{\"status\":\"success\",\"step\":10}", 1);
        // Each check first lets 2 s of main-looper time pass through poll(), which always returns
        // true, so the app's polling timer can fire; the wait ends when any reply carries step 4.
        waitFor("the driver", () -> poll() && watch.messages.stream().anyMatch(m -> m.getPath().equals("/taxi/create_order")
                && JSON.parseObject(new String(m.getData())).getIntValue("step") == 4));
        // findFirst takes the earliest reply, the waiting answer, while lastMessage below takes
        // the driver's.
        JSONObject waiting = JSON.parseObject(new String(watch.messages.stream().filter(m -> m.getPath().equals("/taxi/create_order"))
                .findFirst().get().getData()));
        assertEquals(0, waiting.getIntValue("step"));
        assertEquals("1", waiting.getString("driver_num"));
        // The server's stored entry for the user's order holds three strings once the driver is
        // assigned.
        assertEquals(3, server.oneBoxOrders.get(userId).length);
        JSONObject driver = JSON.parseObject(new String(watch.lastMessage("/taxi/create_order").getData()));
        assertEquals(4, driver.getIntValue("step"));
        assertEquals("Li", driver.getString("name"));
        assertEquals("A-1234", driver.getString("card"));
        assertEquals("13900000000", driver.getString("phone"));
        // Polling must stop after the driver is found. The reply count is taken, then the main
        // looper keeps being idled in 2 s steps until 3 s of wall time have passed; an unchanged
        // count shows that no further reply was sent.
        int sent = count();
        long end = System.currentTimeMillis() + 3000;
        waitFor("a poll's time", () -> poll() && System.currentTimeMillis() > end);
        assertEquals(sent, count());
    }

    @Test
    public void eachStepGetsItsAnswer() {
        // An empty entry gives step 11 an order to cancel; the wait ends when the entry is gone
        // from the server.
        server.oneBoxOrders.put(userId, new String[0]);
        send("{\"status\":\"success\",\"step\":11}");
        waitFor("the cancel", () -> !server.oneBoxOrders.containsKey(userId));

        // The second argument is the running count of replies, so each call here waits for one
        // more reply than the one before.
        assertEquals(2, step("{\"status\":\"success\",\"step\":2}", 1).getIntValue("step"));
        assertEquals(TaxiConfirmCodeActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals(7, step("{\"status\":\"success\",\"step\":7}", 2).getIntValue("step"));
        // Step 1 is answered as an error: step 9 with that errmsg.
        assertError("在系统中未查询到对应的手机号", step("{\"status\":\"success\",\"step\":1}", 3));
        // A fail status from the watch comes back as an error that carries the watch's own
        // errorMessage, and it leaves no one-box order on the server.
        assertError("busy", step("{\"status\":\"fail\",\"errorMessage\":\"busy\",\"step\":10}", 4));
        assertFalse(server.oneBoxOrders.containsKey(userId));

        // With the server down the request cannot reach it, so the answer is the network error.
        server.stop();
        serverStopped = true;
        assertError("网络状况不好", step("{\"status\":\"success\",\"step\":10}", 5));
    }

    /** Lets the 2 s between polls pass on the main looper. */
    private static boolean poll() {
        // Returns true so it can lead an && condition inside waitFor.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        return true;
    }

    private static void assertError(String errmsg, JSONObject answer) {
        assertEquals(9, answer.getIntValue("step"));
        assertEquals(errmsg, answer.getString("errmsg"));
    }

    /** Sends the watch's step and returns the n-th answer. */
    private JSONObject step(String taxiContext, int n) {
        // Waits until at least n replies exist and then returns the latest one, so an extra reply
        // would be returned in place of the n-th.
        send(taxiContext);
        waitFor("the answer", () -> count() >= n);
        return JSON.parseObject(new String(watch.lastMessage("/taxi/create_order").getData()));
    }

    private void send(String taxiContext) {
        watch.sendMessage(app.getPackageName(), signature, "/taxi/create_order", taxiContext.getBytes());
    }

    private int count() {
        return (int) watch.messages.stream().filter(m -> m.getPath().equals("/taxi/create_order")).count();
    }
}

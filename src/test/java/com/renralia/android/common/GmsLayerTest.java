/*
 * Checks the Google Play services path of the common client layer. One test forces the API group
 * to GMS and expects the builder to return a proxy whose delegate wraps a real GoogleApiClient
 * that has the Wearable API and is not yet connected. The other converts a nested DataMap holding
 * a digest asset and an inline-bytes asset to the Google form and back through HllDataConverter.
 */
package com.renralia.android.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.renralia.android.common.api.HllApiClient;
import com.renralia.android.common.internal.adapter.ApiAdapter;
import com.renralia.android.common.internal.adapter.HllApiClientProxy;
import com.renralia.android.common.internal.wrappers.location.GmsApiClientImpl;
import com.renralia.android.wearable.Asset;
import com.renralia.android.wearable.DataMap;
import com.renralia.android.wearable.Wearable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/**
 * The Google Play services side of the data layer: a GMS-group client is built over a real
 * GoogleApiClient, and a DataMap crosses to the Google form and back.
 */
@RunWith(RobolectricTestRunner.class)
public class GmsLayerTest {

    /**
     * HllApiManager has no setter for its group; the test switches it by reflection.
     */
    private static void setGroup(HllApiManager.ApiGroup group) throws Exception {
        Field field = HllApiManager.class.getDeclaredField("group");
        field.setAccessible(true);
        // The instance from getInstance is changed in place, so every client built afterwards in
        // this process sees the new group until it is set again.
        field.set(HllApiManager.getInstance(), group);
    }

    @Test
    public void gmsGroupBuildsGmsClient() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        setGroup(HllApiManager.ApiGroup.GMS);
        try {
            // Built after the switch, so the builder takes the GMS path.
            HllApiClient client = new HllApiClient.Builder(context).addApi(Wearable.API).build();

            assertTrue(client instanceof HllApiClientProxy);
            HllApiClient delegate = ((HllApiClientProxy) client).getDelegate();
            assertTrue(delegate instanceof GmsApiClientImpl);
            GmsApiClientImpl gms = (GmsApiClientImpl) delegate;
            assertNotNull(gms.getGoogleApiClient());
            assertTrue(gms.getGoogleApiClient().hasApi(com.google.android.gms.wearable.Wearable.API));
            // unwrapClient must hand back the very same GoogleApiClient that the delegate holds.
            assertSame(gms.getGoogleApiClient(), ApiAdapter.unwrapClient(client));
            assertTrue(!client.isConnected());
        } finally {
            // Reset in finally, so a failed assertion does not leave the shared manager on GMS for
            // the tests that run after this one.
            setGroup(HllApiManager.ApiGroup.MMS);
        }
    }

    @Test
    public void dataMapCrossesToGoogleAndBack() {
        byte[] bytes = {1, 2, 3, 4};
        DataMap nested = new DataMap();
        nested.putString("name", "inner");
        // A ref asset carries only a digest, while the photo below carries only bytes; each kind
        // must keep its one field through both conversions.
        nested.putAsset("ref", Asset.createFromRef("0123abcd"));
        DataMap dataMap = new DataMap();
        dataMap.putString("title", "hello");
        dataMap.putInt("count", 42);
        dataMap.putDataMap("child", nested);
        dataMap.putAsset("photo", Asset.createFromBytes(bytes));

        // The conversion reaches into nested maps: the child and its asset are readable on the
        // Google side.
        com.google.android.gms.wearable.DataMap google = HllDataConverter.convertToGoogle(dataMap);
        assertEquals("hello", google.getString("title"));
        assertEquals(42, google.getInt("count"));
        assertEquals("inner", google.getDataMap("child").getString("name"));
        assertEquals("0123abcd", google.getDataMap("child").getAsset("ref").getDigest());
        assertArrayEquals(bytes, google.getAsset("photo").zza());

        DataMap back = HllDataConverter.convertToHll(google);
        // Four keys, the same as the top-level input; the nested entries stay inside "child".
        assertEquals(4, back.size());
        assertEquals("hello", back.getString("title"));
        assertEquals(42, back.getInt("count"));
        assertEquals("inner", back.getDataMap("child").getString("name"));
        assertEquals("0123abcd", back.getDataMap("child").getAsset("ref").getDigest());
        // Neither direction adds data: afterwards the ref asset still has no bytes and the byte
        // asset still has no digest.
        assertNull(back.getDataMap("child").getAsset("ref").getData());
        assertArrayEquals(bytes, back.getAsset("photo").getData());
        assertNull(back.getAsset("photo").getDigest());
    }
}

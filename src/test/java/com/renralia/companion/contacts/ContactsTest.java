/*
 * Checks the contact feature's sync to the watch, and ContactManager's cache, against the contacts
 * that ContactsHost serves. Setup serves contact 42, notifies the provider, marks the SIM ready
 * and waits until the cache has loaded. The sync test then adds call-log rows, pairs the watch,
 * sends action_sync and reads back the data items; a second sync checks the tombstone left when a
 * record disappears. The cache test uses no watch: it queries by pinyin and by number and checks
 * that a provider change reloads the cache.
 */
package com.renralia.companion.contacts;

import static com.renralia.companion.host.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;

import com.renralia.android.wearable.AppKeyGen;
import com.renralia.android.wearable.DataMap;
import com.renralia.android.wearable.proto.model.DataItemProto;
import com.renralia.companion.host.AppHost;
import com.renralia.companion.host.ContactsHost;
import com.renralia.standin.WatchStandIn;
import com.renralia.wear.contacts.ContactBase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * Call records and starred contacts for the watch, and the contact cache, from the app's start on a
 * device with contacts, a call log and a SIM.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactsTest {
    private Application app;
    private ContactsHost device;

    @Before
    public void serveContacts() {
        app = RuntimeEnvironment.getApplication();
        device = ContactsHost.serve();
        // Contact 42 is the only contact, so both the starred-contact item and the name on the
        // call record come from it.
        device.addContact(42, "张三", "13800138000", true);
        // The provider announces its rows, as the device's own does once it has loaded them.
        app.getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimState(TelephonyManager.SIM_STATE_READY);
        waitFor("the contact cache", () -> ContactManager.getInstance().getContacts() != null);
    }

    @Test
    public void syncSendsCallRecordsStarredContactsAndTheSimState() throws Exception {
        // Two calls come from the same number written with spaces, one from another number; the
        // record key is the number without spaces, so those two calls merge into one record with
        // count 2.
        device.addCall("138 0013 8000", 3000);
        device.addCall("138 0013 8000", 2000);
        device.addCall("5550123", 1000);
        WatchStandIn watch = AppHost.pairWatch(app);
        String signature = AppKeyGen.getAppKey(app, app.getPackageName()).signature;
        watch.sendMessage(app.getPackageName(), signature, "/contact_feature/action_sync", new byte[0]);
        // All four items are awaited together, since they can arrive in any order.
        waitFor("the items", () -> watch.lastDataItem("wear:/sim/sim_state_changed") != null
                && watch.lastDataItem("wear:/call_record_feature/5550123") != null
                && watch.lastDataItem("wear:/call_record_feature/13800138000") != null
                && watch.lastDataItem("wear:/keeped_contact_feature/42") != null);

        DataMap record = item(watch, "wear:/call_record_feature/13800138000");
        assertEquals("张三", record.getString("name"));
        assertEquals(2, record.getInt("count"));
        DataMap starred = item(watch, "wear:/keeped_contact_feature/42");
        assertEquals(42, starred.getInt("contactid"));
        assertEquals("张三", starred.getString("displayname"));
        assertEquals("13800138000", starred.getString("phonenum"));
        assertEquals("zhangsan", starred.getString("pinyin"));
        assertEquals(1, item(watch, "wear:/sim/sim_state_changed").getInt("state"));

        // After this removal and a second sync, the 5550123 record must be the only item deleted.
        device.calls.remove(2);
        watch.sendMessage(app.getPackageName(), signature, "/contact_feature/action_sync", new byte[0]);
        List<String> tombstones = new ArrayList<>();
        // The list is cleared on each poll so that it holds only the current tombstones, which are
        // the items whose isReady is true; item() requires the opposite for live ones.
        waitFor("the tombstone", () -> {
            tombstones.clear();
            for (DataItemProto item : watch.dataItems) {
                if (item.isReady()) {
                    tombstones.add(item.getPath());
                }
            }
            return !tombstones.isEmpty();
        });
        assertEquals("[wear:/call_record_feature/5550123]", tombstones.toString());
    }

    @Test
    public void cacheFindsContactsByPinyinAndNumberAndFollowsTheProvider() {
        ContactManager contacts = ContactManager.getInstance();
        assertEquals("张三", contacts.searchContacts("zhangsan").get(0).name);
        // A number with country code, spaces and dashes still matches the stored 13800138000,
        // while the bare suffix "8000" matches nothing.
        ContactBase byNumber = contacts.findContactByNumber("+86 138-0013-8000");
        assertEquals("张三", byNumber.name);
        assertNull(contacts.findContactByNumber("8000"));

        device.addContact(7, "李四", "13900139000", false);
        // A new contact is visible only after the provider notifies its URI, just as in setup.
        app.getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
        waitFor("the new contact", () -> contacts.getContactNames().contains("李四"));
    }

    private static DataMap item(WatchStandIn watch, String path) {
        DataItemProto item = watch.lastDataItem(path);
        // The path is the failure message, so a missing item, or one that is a tombstone, names
        // the path it failed on.
        assertTrue(path, item != null && !item.isReady());
        return DataMap.fromByteArray(item.getData());
    }
}

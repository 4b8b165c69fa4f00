/*
 * Walks ActiveDao through an app's whole life: inserted apps start unactivated, setActive moves
 * one to pending upload, setUpload marks it uploaded and clears it from pending, and resetAppList
 * returns it to unactivated. It ends by checking what a batch insert keeps when it meets an app
 * already stored.
 */
package com.android.score.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.android.score.pojo.SilApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ActiveDaoTest {

    /**
     * Every field follows from the id, so assertions can predict the names; flow is fixed at 7 to
     * check that it round-trips.
     */
    private static SilApp app(int id, String pkg) {
        SilApp app = new SilApp();
        app.app_id = id;
        app.package_name = pkg;
        app.app_name = "App " + id;
        app.flow = 7;
        return app;
    }

    @Test
    public void insertedAppsMoveFromUnactivatedToPendingToUploaded() {
        ActiveDao dao = new ActiveDao(RuntimeEnvironment.getApplication());
        SilApp first = app(1, "com.example.one");
        SilApp second = app(2, "com.example.two");
        assertTrue(dao.insertAppList(Arrays.asList(first, second)));

        List<SilApp> unactivated = dao.getUnactivatedApps();
        assertEquals(2, unactivated.size());
        assertEquals("App 1", unactivated.get(0).app_name);
        assertEquals("com.example.two", unactivated.get(1).package_name);
        assertEquals(7, unactivated.get(1).flow);
        // With nothing pending, the DAO gives null rather than an empty list.
        assertNull(dao.getPendingUploadApps());

        dao.setActive(first, "T");
        List<SilApp> pending = dao.getPendingUploadApps();
        assertEquals(1, pending.size());
        assertEquals(1, pending.get(0).app_id);
        assertTrue(pending.get(0).isFullTime);
        assertEquals(1, dao.getUnactivatedApps().size());

        assertFalse(dao.isAppUploaded(first));
        dao.setUpload(first, "T");
        assertTrue(dao.isAppUploaded(first));
        assertNull(dao.getPendingUploadApps());

        // After the reset both apps are unactivated again, so the count goes back to 2.
        dao.resetAppList(Arrays.asList(first));
        assertEquals(2, dao.getUnactivatedApps().size());

        // A duplicate keeps the rows inserted before it and drops the rest of the batch.
        assertFalse(dao.insertAppList(Arrays.asList(app(3, "com.example.three"), second,
                app(4, "com.example.four"))));
        List<SilApp> stored = dao.getUnactivatedApps();
        // App 3 joins the two earlier rows and app 4 is absent, so three rows remain with app 3
        // last.
        assertEquals(3, stored.size());
        assertEquals(3, stored.get(2).app_id);
    }
}

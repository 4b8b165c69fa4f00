/*
 * Drives the companion app end to end under Robolectric. The test signs in through LoginActivity
 * against an AccountServer, and the paired watch pushes two sport records on "/sports/push". It
 * checks that SportServer receives one form per record, carrying the session id and account id. It
 * then signs out through ProfileDetailActivity, clears the day marker and pushes the same bytes
 * again, expecting a logged refusal, no new form and no marker. Both servers are stopped in the
 * finally block, so they are stopped even when an assertion fails.
 */
package com.renralia.fitwear.apps.sports;

import static com.renralia.companion.host.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.EditText;

import com.alibaba.fastjson.JSONObject;
import com.renralia.android.wearable.AppKeyGen;
import com.renralia.companion.R;
import com.renralia.companion.account.LoginActivity;
import com.renralia.companion.account.ProfileDetailActivity;
import com.renralia.companion.account.util.AccountStore;
import com.renralia.companion.account.util.PasswordHasher;
import com.renralia.companion.host.AppHost;
import com.renralia.standin.AccountServer;
import com.renralia.standin.SportServer;
import com.renralia.standin.WatchStandIn;
import com.renralia.wear.util.ContactListSerializer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The watch's "/sports/push", handled by SportsMessageReceiver from the app's start: its records
 * reach the sports server stand-in under the signed-in account.
 */
@RunWith(RobolectricTestRunner.class)
public class SportsUploadTest {
    /**
     * Serves both as the key of the account record and as the phone number typed into the login
     * form, so the two must match.
     */
    private static final String PHONE = "13800000001";
    /**
     * The uploads are compared by index, so the run record is expected first and the walk record
     * second.
     */
    private static final List<String> RECORDS = Arrays.asList(
            "{\"date\":\"20240501\",\"action\":\"run\",\"step\":1200,\"calories\":56.5,\"target\":8000,\"times\":\"15\",\"distance\":\"1.1\"}",
            "{\"date\":\"20240501\",\"action\":\"walk\",\"step\":3400,\"calories\":98.0,\"target\":8000,\"times\":\"40\",\"distance\":\"2.6\"}");

    /**
     * Builds the form one upload should equal. Date and target are fixed because both records
     * share them. Values are strings taken from the JSON, so calories 98.0 must arrive as "98.0",
     * not "98".
     */
    private static Map<String, String> form(String autoKey, String meId, String action, String step, String calories,
            String times, String distance) {
        Map<String, String> form = new HashMap<>();
        // Keys and values alternate, and the loop steps by two: 18 entries give 9 form fields.
        String[] fields = {"autoKey", autoKey, "meId", meId, "action", action, "date", "20240501", "step", step,
                "calories", calories, "target", "8000", "times", times, "distance", distance};
        for (int i = 0; i < fields.length; i += 2) {
            form.put(fields[i], fields[i + 1]);
        }
        return form;
    }

    @Test
    public void watchRecordsReachTheSportsServerOnlyWhileSignedIn() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Both pushes are addressed with the app's own package name and this signature.
        String signature = AppKeyGen.getAppKey(app, app.getPackageName()).signature;
        AccountStore store = AccountStore.getInstance(app);
        AccountServer accounts = new AccountServer();
        SportServer sports = new SportServer();
        try {
            // The stored password is the PasswordHasher hash, so signing in with the plain
            // "secret1" can match it. The accountId "10001" comes back as meId in each expected
            // form.
            accounts.accounts.put(PHONE, new JSONObject().fluentPut("accountId", "10001").fluentPut("phoneNumber", PHONE)
                    .fluentPut("password", PasswordHasher.hash("secret1")).fluentPut("nickName", "Ann"));
            WatchStandIn watch = AppHost.pairWatch(app);
            LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
            ((EditText) login.findViewById(R.id.phone_number)).setText(PHONE);
            ((EditText) login.findViewById(R.id.password)).setText("secret1");
            login.findViewById(R.id.login).performClick();
            // Login completes after the click, so the test waits for a non-empty session id. That
            // id is the autoKey expected in every form.
            waitFor("the session", () -> !store.getSessionId().isEmpty());
            String session = store.getSessionId();

            byte[] push = ContactListSerializer.serialize(RECORDS);
            watch.sendMessage(app.getPackageName(), signature, "/sports/push", push);
            // Waiting for exactly two uploads shows that each record became its own form.
            waitFor("both records", () -> sports.uploads.size() == 2);
            assertEquals(form(session, "10001", "run", "1200", "56.5", "15", "1.1"), sports.uploads.get(0));
            assertEquals(form(session, "10001", "walk", "3400", "98.0", "40", "2.6"), sports.uploads.get(1));
            SharedPreferences prefs = app.getSharedPreferences("sport_info", Context.MODE_PRIVATE);
            // Once both uploads are in, the "sport_info" preferences get a "push_date" entry.
            waitFor("the day marked as pushed", () -> prefs.contains("push_date"));

            Robolectric.buildActivity(ProfileDetailActivity.class).setup().get().findViewById(R.id.logout).performClick();
            waitFor("the logout", () -> store.getSessionId().isEmpty());
            // commit writes synchronously, so the marker is gone before the second push. That push
            // then differs from the first only in having no session.
            prefs.edit().remove("push_date").commit();
            watch.sendMessage(app.getPackageName(), signature, "/sports/push", push);
            // The refusal shows up as the first entry logged under the "Utils" tag.
            waitFor("the refused upload", () -> !ShadowLog.getLogsForTag("Utils").isEmpty());
            assertEquals("logging error.", ShadowLog.getLogsForTag("Utils").get(0).msg);
            assertEquals(2, sports.uploads.size());
            assertFalse("a refused upload leaves the day open for the next push", prefs.contains("push_date"));
        } finally {
            accounts.stop();
            sports.stop();
        }
    }
}

/*
 * Static getters and setters over the "settings" preferences file, each tied to one key; several
 * methods are second names for another and return exactly its value. Writes go through apply, so
 * they show in memory at once and reach disk later in the background. Defaults apply when a key
 * was never written: true for first start, 3 for the onebox count, and empty or null for strings
 * as each getter states. The developer-mode methods take no context and read through the
 * application context instead.
 */
package com.renralia.companion.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.renralia.companion.CompanionApplication;
import com.renralia.companion.account.network.api.AccountInfo;
import com.renralia.companion.account.util.AccountStore;
import com.renralia.wear.companion.setup.DevicePref;

/**
 * The app's settings about the watch and the user, kept in the "settings" preferences. A few
 * values come from where other code stores them: the watch model (preferences "isConnected"),
 * the paired address (DevicePref) and the account profile (AccountStore).
 */
public class DeviceSettings {

    private static final String PREFS_NAME = "settings";

    /**
     * Key names are stored on disk, so renaming one loses the values already saved under it.
     */
    private static final String KEY_FIRST_START = "first_start";
    private static final String KEY_GUIDE_SHOWN = "guide_shown";
    private static final String KEY_HAND = "hand";
    private static final String KEY_HOTWORD_TYPE = "hotword_type";
    private static final String KEY_WEAR_DEVICE_ID = "wear_device_id";
    private static final String KEY_ONEBOX_COUNT = "onebox_count";
    private static final String KEY_ACCOUNT_SKIPPED = "account_skipped";
    private static final String KEY_DIDI_PHONE = "didi_phone";
    private static final String KEY_DUAL_CARD_CONFIGURED = "dual_card_configured";
    private static final String KEY_DEBUG_MODE = "debug_mode";

    /**
     * Number of onebox cards the watch shows until the user picks another.
     */
    private static final int DEFAULT_ONEBOX_COUNT = 3;

    /**
     * Opened on each call; the platform caches the preferences object per name, so this does not
     * reread the file.
     */
    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * apply returns at once and writes to disk in the background, yet the value can be read
     * through getPrefs right after.
     */
    private static void putString(Context context, String key, String value) {
        getPrefs(context).edit().putString(key, value).apply();
    }

    private static void putBoolean(Context context, String key, boolean value) {
        getPrefs(context).edit().putBoolean(key, value).apply();
    }

    // First start and guide

    /**
     * True until markStarted has been called once.
     */
    public static boolean isFirstStart(Context context) {
        // Defaults to true, so a fresh install with no key yet counts as a first start.
        return getPrefs(context).getBoolean(KEY_FIRST_START, true);
    }

    public static void markStarted(Context context) {
        putBoolean(context, KEY_FIRST_START, false);
    }

    public static void setGuideShown(Context context) {
        putBoolean(context, KEY_GUIDE_SHOWN, true);
    }

    // Watch

    /**
     * "HAND_LEFT" or "HAND_RIGHT"; null when the user has not chosen yet.
     */
    public static String getHand(Context context) {
        // The null default tells "never chosen" apart from any stored choice.
        return getPrefs(context).getString(KEY_HAND, null);
    }

    public static void setHand(Context context, String hand) {
        putString(context, KEY_HAND, hand);
    }

    /**
     * "HOTWORD_DSP" or "HOTWORD_AP" as the watch reported it; "" when unknown.
     */
    public static String getHotwordType(Context context) {
        return getPrefs(context).getString(KEY_HOTWORD_TYPE, "");
    }

    public static void changeHotwordType(Context context, String hotwordType) {
        putString(context, KEY_HOTWORD_TYPE, hotwordType);
    }

    /**
     * Resets the hot word type to the given value ("" when the watch is reset).
     */
    public static void clearHotwordType(Context context, String value) {
        // Stores the given value rather than removing the key, so afterwards getHotwordType
        // returns that value, not its own default.
        putString(context, KEY_HOTWORD_TYPE, value);
    }

    /**
     * The watch's own device id as it sent it; "" when unknown.
     */
    public static String getWearDeviceId(Context context) {
        return getPrefs(context).getString(KEY_WEAR_DEVICE_ID, "");
    }

    /**
     * Same value as getWearDeviceId.
     */
    public static String getWatchId(Context context) {
        return getWearDeviceId(context);
    }

    public static void syncWearDeviceId(Context context, String wearDeviceId) {
        putString(context, KEY_WEAR_DEVICE_ID, wearDeviceId);
    }

    /**
     * Resets the watch's device id to the given value ("" when the watch is reset).
     */
    public static void clearWearDeviceId(Context context, String value) {
        // Like clearHotwordType, this writes the value instead of removing the key.
        putString(context, KEY_WEAR_DEVICE_ID, value);
    }

    /**
     * The model the watch reported, as stored by the watch-model reply; "" when unknown.
     */
    public static String getWatchType(Context context) {
        // Read from a different file, "isConnected", under key "model", which this class never
        // writes.
        return context.getSharedPreferences("isConnected", Context.MODE_PRIVATE).getString("model", "");
    }

    /**
     * Same value as getWatchType.
     */
    public static String getWatchModel(Context context) {
        return getWatchType(context);
    }

    /**
     * Bluetooth address of the watch chosen in setup; "" when none.
     */
    public static String getPairedDeviceAddress(Context context) {
        // A new DevicePref is made per call; the address comes from it, not from the "settings"
        // file.
        return new DevicePref(context).getAddress();
    }

    /**
     * Same value as getPairedDeviceAddress.
     */
    public static String getWatchMac(Context context) {
        return getPairedDeviceAddress(context);
    }

    public static int getOneboxCount(Context context) {
        // Returns 3 until setOneboxCount stores another count, which is kept exactly as given.
        return getPrefs(context).getInt(KEY_ONEBOX_COUNT, DEFAULT_ONEBOX_COUNT);
    }

    public static void setOneboxCount(Context context, int count) {
        getPrefs(context).edit().putInt(KEY_ONEBOX_COUNT, count).apply();
    }

    // Phone

    /**
     * 1 when the phone has more than one SIM slot, otherwise 0.
     */
    public static int getDualCardSupport(Context context) {
        // getPhoneCount exists only from API 23, so older phones report a single slot.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return 0;
        }
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony service also counts as one slot; a phone count of 2 gives 1.
        return telephonyManager != null && telephonyManager.getPhoneCount() > 1 ? 1 : 0;
    }

    /**
     * Whether the user has set up which SIM the watch calls with.
     */
    public static boolean isDualCardConfigured(Context context) {
        return getPrefs(context).getBoolean(KEY_DUAL_CARD_CONFIGURED, false);
    }

    public static void setDualCardConfigured(Context context, boolean configured) {
        putBoolean(context, KEY_DUAL_CARD_CONFIGURED, configured);
    }

    // Account

    /**
     * The account step may be skipped until the user has skipped it once.
     */
    public static boolean canSkipAccount(Context context) {
        // Inverted flag: the key starts false, so skipping is allowed until markAccountSkipped
        // stores true, after which this returns false.
        return !getPrefs(context).getBoolean(KEY_ACCOUNT_SKIPPED, false);
    }

    public static void markAccountSkipped(Context context) {
        putBoolean(context, KEY_ACCOUNT_SKIPPED, true);
    }

    /**
     * True when the profile holds a nickname, birthday, height and weight.
     */
    public static boolean isProfileComplete(Context context) {
        AccountInfo info = AccountStore.getInstance(context).getAccountInfo();
        // TextUtils.isEmpty treats null and "" alike, so any missing or blank field makes the
        // profile incomplete.
        return !TextUtils.isEmpty(info.getNickName())
                && !TextUtils.isEmpty(info.getBirthday())
                && !TextUtils.isEmpty(info.getHeight())
                && !TextUtils.isEmpty(info.getWeight());
    }

    /**
     * Same as isProfileComplete.
     */
    public static boolean isProfileCompleted(Context context) {
        return isProfileComplete(context);
    }

    // Didi binding: the phone number bound to Didi is also shown as the Didi id.

    public static void saveDidiPhone(Context context, String phone) {
        putString(context, KEY_DIDI_PHONE, phone);
    }

    /**
     * Null when no phone is bound.
     */
    public static String getBoundPhone(Context context) {
        // The null default means "not bound", unlike the empty-string defaults used for the watch
        // values.
        return getPrefs(context).getString(KEY_DIDI_PHONE, null);
    }

    /**
     * Same value as getBoundPhone.
     */
    public static String getDidiId(Context context) {
        return getBoundPhone(context);
    }

    public static void clearBoundPhone(Context context) {
        // Removes the key rather than storing "", so getBoundPhone returns null again afterwards.
        getPrefs(context).edit().remove(KEY_DIDI_PHONE).apply();
    }

    // Developer mode, read through the application context

    public static boolean isDebugModeEnabled() {
        // Uses the application context so that callers without a Context can ask; the flag stays
        // false until it is set.
        return getPrefs(CompanionApplication.getAppContext()).getBoolean(KEY_DEBUG_MODE, false);
    }

    /**
     * Same as isDebugModeEnabled.
     */
    public static boolean isDebugEnabled() {
        return isDebugModeEnabled();
    }

    public static void setDebugModeEnabled(boolean enabled) {
        putBoolean(CompanionApplication.getAppContext(), KEY_DEBUG_MODE, enabled);
    }
}

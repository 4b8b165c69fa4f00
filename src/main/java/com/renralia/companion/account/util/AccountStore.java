/*
 * Keeps the signed-in account in one private preferences file, shared by all callers through a
 * singleton. saveAccountInfo writes the whole AccountInfo as fastjson JSON together with separate
 * keys for its id, session, phone, nick name and head URL, and the getters read those separate
 * keys, so both copies must always be written together. Many getters are aliases that return the
 * same stored value under other names. Listeners registered here hear each key change, and
 * clearAccount wipes everything but the phone.
 */
package com.renralia.companion.account.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.alibaba.fastjson.JSON;
import com.renralia.companion.account.network.api.AccountInfo;

/**
 * The signed-in account, kept in the "account" preferences under "key_*" keys. The whole
 * AccountInfo is stored as JSON; the values screens read or listen to have keys of their own.
 */
public class AccountStore {

    private static final String PREFS_NAME = "account";

    private static final String KEY_ACCOUNT_INFO = "key_account_info";
    private static final String KEY_ACCOUNT_ID = "key_account_id";
    private static final String KEY_SESSION_ID = "key_session_id";
    private static final String KEY_PHONE = "key_phone";
    private static final String KEY_NICK_NAME = "key_nick_name";
    private static final String KEY_HEAD_URL = "key_head_url";
    private static final String KEY_WECHAT_DEVICE_ID = "key_wechat_device_id";
    private static final String KEY_WECHAT_TICKET = "key_wechat_ticket";
    private static final String KEY_SYNCED_STEPS = "key_synced_steps";

    private static AccountStore instance = null;

    private final SharedPreferences prefs;

    private AccountStore(Context context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static synchronized AccountStore getInstance(Context context) {
        if (instance == null) {
            // Holds the application context rather than the caller's activity, so the long-lived
            // singleton does not keep a screen alive.
            instance = new AccountStore(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * The preferences keep listeners weakly, so the caller must hold on to the listener.
     */
    public void registerListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        prefs.registerOnSharedPreferenceChangeListener(listener);
    }

    public void unregisterListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        prefs.unregisterOnSharedPreferenceChangeListener(listener);
    }

    /**
     * An empty AccountInfo when none is stored, never null.
     */
    public AccountInfo getAccountInfo() {
        // A missing key gives null and yields a fresh AccountInfo; a stored value is parsed on
        // each call, so each caller gets its own object, and changing it stores nothing until
        // saveAccountInfo.
        String json = prefs.getString(KEY_ACCOUNT_INFO, null);
        if (json == null) {
            return new AccountInfo();
        }
        return JSON.parseObject(json, AccountInfo.class);
    }

    public void saveAccountInfo(AccountInfo info) {
        // All keys go through one editor and one apply, so readers never see the JSON and the
        // single keys out of step; info must not be null, since its getters are called here.
        prefs.edit()
                .putString(KEY_ACCOUNT_INFO, JSON.toJSONString(info))
                .putString(KEY_ACCOUNT_ID, info.getAccountId())
                .putString(KEY_SESSION_ID, info.getSessionId())
                .putString(KEY_PHONE, info.getPhoneNumber())
                .putString(KEY_NICK_NAME, info.getNickName())
                .putString(KEY_HEAD_URL, info.getHeadUrl())
                .apply();
    }

    /**
     * Same as saveAccountInfo.
     */
    public void saveAccount(AccountInfo info) {
        saveAccountInfo(info);
    }

    /**
     * Signs out: everything but the phone number is removed, so the next login can offer it.
     */
    public void clearAccount() {
        String phone = getPhone();
        // The phone is read before the edit; the editor applies clear() before its puts whatever
        // the call order, so the phone put here survives. The device id, ticket and synced steps
        // go with the rest.
        prefs.edit().clear().putString(KEY_PHONE, phone).apply();
    }

    public String getAccountId() {
        return prefs.getString(KEY_ACCOUNT_ID, "");
    }

    /**
     * Same value as getAccountId.
     */
    public String getUserId() {
        return getAccountId();
    }

    /**
     * Same value as getAccountId.
     */
    public String getUid() {
        return getAccountId();
    }

    /**
     * Empty when nobody is signed in.
     */
    public String getSessionId() {
        return prefs.getString(KEY_SESSION_ID, "");
    }

    /**
     * Same value as getSessionId: the session is the login token.
     */
    public String getToken() {
        return getSessionId();
    }

    public String getPhone() {
        return prefs.getString(KEY_PHONE, "");
    }

    public String getNickName() {
        return prefs.getString(KEY_NICK_NAME, "");
    }

    public String getHeadUrl() {
        return prefs.getString(KEY_HEAD_URL, "");
    }

    /**
     * Also updates the stored AccountInfo, so both stay the same.
     */
    public void setHeadUrl(String url) {
        // Reads, changes and rewrites the JSON together with the single key, so getAccountInfo and
        // getHeadUrl agree afterwards.
        AccountInfo info = getAccountInfo();
        info.setHeadUrl(url);
        prefs.edit()
                .putString(KEY_ACCOUNT_INFO, JSON.toJSONString(info))
                .putString(KEY_HEAD_URL, url)
                .apply();
    }

    public String getWechatOpenId() {
        // Returns the stored device id; no separate open id is kept.
        return getWechatDeviceId();
    }

    public String getWechatDeviceId() {
        return prefs.getString(KEY_WECHAT_DEVICE_ID, "");
    }

    public void setWechatDeviceId(String deviceId) {
        prefs.edit().putString(KEY_WECHAT_DEVICE_ID, deviceId).apply();
    }

    public void setWechatTicket(String ticket) {
        prefs.edit().putString(KEY_WECHAT_TICKET, ticket).apply();
    }

    /**
     * The step count last accepted by WeChat Sport.
     */
    public void setSyncedSteps(int steps) {
        // Stored as an int under its own key; clearAccount removes it along with the rest.
        prefs.edit().putInt(KEY_SYNCED_STEPS, steps).apply();
    }

    /**
     * Same value as getSessionId: the sports data server's name for the session.
     */
    public String getAutoKey() {
        return getSessionId();
    }

    /**
     * Same value as getAccountId: the sports data server's name for the account.
     */
    public String getMeId() {
        return getAccountId();
    }
}

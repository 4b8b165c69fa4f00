/*
 * Persists companion details as separate string entries in Settings.Global, one fixed key per
 * field. setCompanionInfo writes all seven fields and getCompanionInfo reads all seven back into a
 * fresh CompanionInfo. The values live in the system settings provider rather than in this object,
 * so any instance built from a Context sees the same data. Writing to Settings.Global needs the
 * system WRITE_SECURE_SETTINGS permission, and without it each put fails with a SecurityException.
 */
package com.renralia.wear.info;

import android.content.ContentResolver;
import android.content.Context;
import android.provider.Settings;

import java.io.Serializable;

public class CompanionInfoUtil implements Serializable {

    private final ContentResolver resolver;

    public CompanionInfoUtil(Context context) {
        this.resolver = context.getContentResolver();
    }

    public void setDeviceId(String deviceId) {
        // Each setter overwrites its one key; the matching getter returns null for a key that was
        // never written.
        Settings.Global.putString(resolver, "key_device_id", deviceId);
    }

    public String getDeviceId() {
        return Settings.Global.getString(resolver, "key_device_id");
    }

    public void setPhoneNumber(String phoneNumber) {
        Settings.Global.putString(resolver, "key_phone_number", phoneNumber);
    }

    public String getPhoneNumber() {
        return Settings.Global.getString(resolver, "key_phone_number");
    }

    public void setNickName(String nickName) {
        Settings.Global.putString(resolver, "key_nick_name", nickName);
    }

    public String getNickName() {
        return Settings.Global.getString(resolver, "key_nick_name");
    }

    public void setAccountId(String accountId) {
        Settings.Global.putString(resolver, "key_account_id", accountId);
    }

    public String getAccountId() {
        return Settings.Global.getString(resolver, "key_account_id");
    }

    public void setSex(String sex) {
        Settings.Global.putString(resolver, "key_sex", sex);
    }

    public String getSex() {
        return Settings.Global.getString(resolver, "key_sex");
    }

    public void setModel(String model) {
        Settings.Global.putString(resolver, "key_model", model);
    }

    public String getModel() {
        return Settings.Global.getString(resolver, "key_model");
    }

    public void setSystemVersion(String systemVersion) {
        Settings.Global.putString(resolver, "key_system_version", systemVersion);
    }

    public String getSystemVersion() {
        return Settings.Global.getString(resolver, "key_system_version");
    }

    /**
     * Keys are written one call at a time, so a failure partway through leaves the earlier fields
     * updated and the later ones unchanged. A null argument throws at the first field access.
     */
    public void setCompanionInfo(CompanionInfo companionInfo) {
        setAccountId(companionInfo.accountId);
        setNickName(companionInfo.nickName);
        setDeviceId(companionInfo.deviceId);
        setSex(companionInfo.sex);
        setPhoneNumber(companionInfo.phoneNumber);
        setModel(companionInfo.model);
        setSystemVersion(companionInfo.systemVersion);
    }

    /**
     * Makes seven separate provider queries; any field whose key is absent comes back null.
     */
    public CompanionInfo getCompanionInfo() {
        CompanionInfo companionInfo = new CompanionInfo();
        companionInfo.accountId = getAccountId();
        companionInfo.sex = getSex();
        companionInfo.phoneNumber = getPhoneNumber();
        companionInfo.nickName = getNickName();
        companionInfo.deviceId = getDeviceId();
        companionInfo.model = getModel();
        companionInfo.systemVersion = getSystemVersion();
        return companionInfo;
    }

}

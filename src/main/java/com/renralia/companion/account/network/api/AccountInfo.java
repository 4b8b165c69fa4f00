/*
 * Account bean filled by fastjson from a login or account-info result in parseFrom, or set field
 * by field. As a RequestBean its restMethod is "profile", so the object that holds the account is
 * the one sent to update it. phoneNumber is not read from the result but set from the phone used
 * to sign in.
 */
package com.renralia.companion.account.network.api;

import com.alibaba.fastjson.JSONObject;

/**
 * The signed-in user's account and profile. Sent as it is, it is the profile update of its
 * session's account.
 */
public class AccountInfo extends RequestBean<ResponseBean> {

    /**
     * accountId and sessionId both come from the login or account-info result.
     */
    private String accountId;
    private String sessionId;
    private String phoneNumber;
    private String nickName;
    private String headUrl;
    private String birthday;
    private String height;
    private String weight;
    /**
     * An int, so a result without a sex field leaves it 0.
     */
    private int sex;
    private String home;
    private String company;

    /**
     * The account of a LoginResponseBean's result, with the phone it was signed in with.
     */
    public static AccountInfo parseFrom(JSONObject result, String phone) {
        // toJavaObject maps result's keys onto bean properties of the same name; keys with no
        // property are skipped and missing ones leave their field null or 0.
        AccountInfo info = result.toJavaObject(AccountInfo.class);
        // Set after the mapping, so it replaces any phone number the result held.
        info.setPhoneNumber(phone);
        return info;
    }

    @Override
    public String restMethod() {
        // Every AccountInfo, however it was made, is sent to this method.
        return "profile";
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public String getHeadUrl() {
        return headUrl;
    }

    public void setHeadUrl(String headUrl) {
        this.headUrl = headUrl;
    }

    public String getBirthday() {
        return birthday;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public String getHeight() {
        return height;
    }

    public void setHeight(String height) {
        this.height = height;
    }

    public String getWeight() {
        return weight;
    }

    public void setWeight(String weight) {
        this.weight = weight;
    }

    /**
     * The ordinal of AccountConstant.Sex; 0 when not set.
     */
    public int getSex() {
        return sex;
    }

    public void setSex(int sex) {
        this.sex = sex;
    }

    public String getHome() {
        return home;
    }

    public void setHome(String home) {
        this.home = home;
    }

    public String getCompany() {
        return company;
    }

    public void setCompany(String company) {
        this.company = company;
    }
}

/*
 * Sign-in request sent to "login"; its answer, a LoginResponseBean, carries the account that
 * AccountInfo.parseFrom reads along with the phone.
 */
package com.renralia.companion.account.network.api;

/**
 * Signs in with the phone and the hashed password; the answer holds the account and a new session.
 */
public class LoginRequestBean extends RequestBean<LoginResponseBean> {

    private String phone;
    private String password;
    /**
     * Sent with phone and password as one more field of the request.
     */
    private String deviceId;

    @Override
    public String restMethod() {
        return "login";
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }
}

/*
 * Last step of a reset, sent to "reset_pwd" once CheckCaptchaRequestBean has passed for the same
 * phone; it carries no captcha of its own.
 */
package com.renralia.companion.account.network.api;

/**
 * Sets the hashed new password of a phone whose reset captcha was checked.
 */
public class ResetPasswordRequestBean extends RequestBean<ResponseBean> {

    private String phone;
    private String password;

    @Override
    public String restMethod() {
        return "reset_pwd";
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
}

/*
 * Sign-up request sent to "register"; its captcha is the one GetCaptchaRequestBean asked for with
 * type "register".
 */
package com.renralia.companion.account.network.api;

/**
 * Creates the account of the phone, with the hashed password and the signup captcha.
 */
public class RegisterRequestBean extends RequestBean<ResponseBean> {

    private String phone;
    /**
     * Hashed, as the password of LoginRequestBean is.
     */
    private String password;
    private String captcha;

    @Override
    public String restMethod() {
        return "register";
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

    public String getCaptcha() {
        return captcha;
    }

    public void setCaptcha(String captcha) {
        this.captcha = captcha;
    }
}

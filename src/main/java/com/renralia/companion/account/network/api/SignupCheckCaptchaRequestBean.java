/*
 * Request body for the signup captcha check: the phone and the captcha the user typed, sent to the
 * "register/check_captcha" method and answered with a plain ResponseBean.
 */
package com.renralia.companion.account.network.api;

/**
 * Checks the captcha texted for signing up.
 */
public class SignupCheckCaptchaRequestBean extends RequestBean<ResponseBean> {

    private String phone;
    private String captcha;

    @Override
    public String restMethod() {
        return "register/check_captcha";
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getCaptcha() {
        return captcha;
    }

    public void setCaptcha(String captcha) {
        this.captcha = captcha;
    }
}

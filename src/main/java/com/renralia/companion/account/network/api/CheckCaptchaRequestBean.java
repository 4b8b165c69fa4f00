/*
 * Request bean sent to "reset_pwd/check_captcha" with the phone and the captcha the user typed.
 */
package com.renralia.companion.account.network.api;

/**
 * Checks the captcha texted for resetting the password; a right one lets the phone reset it once.
 */
public class CheckCaptchaRequestBean extends RequestBean<ResponseBean> {

    /**
     * Must be the number the reset captcha was texted to.
     */
    private String phone;
    private String captcha;

    @Override
    public String restMethod() {
        return "reset_pwd/check_captcha";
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

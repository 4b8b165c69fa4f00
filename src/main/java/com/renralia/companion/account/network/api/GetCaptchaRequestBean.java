/*
 * Request bean sent to "captcha" with the phone to text and the captcha type.
 */
package com.renralia.companion.account.network.api;

/**
 * Asks the server to text a captcha to the phone, of type "register" or "reset_pwd".
 */
public class GetCaptchaRequestBean extends RequestBean<ResponseBean> {

    private String phone;
    /**
     * Only "register" and "reset_pwd" are named for it; the bean itself takes any string.
     */
    private String type;

    @Override
    public String restMethod() {
        return "captcha";
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}

/*
 * GET request to a separate service, with the mac value placed in the query string of the path.
 */
package com.renralia.companion.account.network.api;

import com.android.volley.Request;

public class WechatSportAuthorizeRequestBean extends RequestBean<WechatSportAuthorizeResponseBean> {

    private String mac;

    @Override
    public int method() {
        return Request.Method.GET;
    }

    @Override
    public String restMethod() {
        // The mac is inserted unencoded, and a null mac yields "mac=null". The dispatcher then
        // adds "&appkey=" because the query already has a question mark.
        return "services/pedometer/auth?mac=" + mac;
    }

    @Override
    public String url() {
        return "http://wechat-platform.example/" + restMethod();
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }
}

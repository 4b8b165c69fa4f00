/*
 * POST request to logout whose JSON body, built by RequestBean.body, carries the session under the
 * key session_id rather than the field name.
 */
package com.renralia.companion.account.network.api;

import com.alibaba.fastjson.annotation.JSONField;

public class LogoutRequestBean extends RequestBean<ResponseBean> {

    @JSONField(name = "session_id")
    private String sessionId;

    @Override
    public String restMethod() {
        return "logout";
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

}

/*
 * Request for the account behind a session; its answer is a LoginResponseBean, the same shape as a
 * login's.
 */
package com.renralia.companion.account.network.api;

/**
 * Asks for the account of the session.
 */
public class GetAccountInfoRequestBean extends RequestBean<LoginResponseBean> {

    private String sessionId;

    @Override
    public String restMethod() {
        return "account_info";
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }
}

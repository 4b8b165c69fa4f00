/*
 * result stays a raw JSONObject, so AccountInfo.parseFrom can map it and add the phone.
 */
package com.renralia.companion.account.network.api;

import com.alibaba.fastjson.JSONObject;

/**
 * The answer to a login or an account info request: the account, with its session id, in result.
 */
public class LoginResponseBean extends ResponseBean {

    private JSONObject result;

    public JSONObject getResult() {
        return result;
    }

    public void setResult(JSONObject result) {
        this.result = result;
    }
}

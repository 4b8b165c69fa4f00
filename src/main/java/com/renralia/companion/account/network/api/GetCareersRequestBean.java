/*
 * GET request to config with no body, expecting the careers list; the dispatcher adds the app key.
 */
package com.renralia.companion.account.network.api;

import com.android.volley.Request;

public class GetCareersRequestBean extends RequestBean<GetCareersResponseBean> {
    @Override
    public int method() {
        return Request.Method.GET;
    }

    @Override
    public String restMethod() {
        return "config";
    }
}

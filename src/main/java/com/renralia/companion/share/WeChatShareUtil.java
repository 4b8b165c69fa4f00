/*
 * Share helper that, on construction, creates a WeChat API client on the application context and
 * registers the app id with it. isWeChatInstalled asks that client whether WeChat is present.
 */
package com.renralia.companion.share;

import android.app.Activity;

import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class WeChatShareUtil extends BaseShareUtil {

    private final static String WXAPP_ID = "YOUR_WECHAT_APP_ID";
    private final IWXAPI api;

    public WeChatShareUtil(Activity activity) {
        super(activity);
        api = WXAPIFactory.createWXAPI(context, WXAPP_ID, false);
        api.registerApp(WXAPP_ID);
    }

    public boolean isWeChatInstalled() {
        return this.api.isWXAppInstalled();
    }
}

package com.tencent.mm.sdk.openapi;

import com.tencent.mm.sdk.modelbiz.JumpToBizProfile;

/**
 * Stand-in for the WeChat SDK's app interface (no registry serves the com.tencent.mm.sdk packages):
 * the members this app calls. WXAPIFactory makes it.
 */
public interface IWXAPI {

    boolean registerApp(String appId);

    /** Whether the WeChat app (package com.tencent.mm) is installed. */
    boolean isWXAppInstalled();

    /** Opens WeChat with the request; false when WeChat is not installed. */
    boolean sendReq(JumpToBizProfile.Req req);
}

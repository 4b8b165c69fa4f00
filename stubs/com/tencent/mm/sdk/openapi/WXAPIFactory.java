package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.tencent.mm.sdk.modelbiz.JumpToBizProfile;

/**
 * Stand-in for the WeChat SDK's factory (no registry serves the com.tencent.mm.sdk packages). Its
 * IWXAPI asks the package manager whether WeChat (com.tencent.mm) is installed, and hands a request
 * to that app by an intent that carries the request's fields as extras.
 */
public class WXAPIFactory {

    public static final String WECHAT_PACKAGE = "com.tencent.mm";

    /**
     * The checkSignature argument is ignored here, while the WeChat SDK uses it to decide whether
     * to verify WeChat's signature.
     */
    public static IWXAPI createWXAPI(final Context context, final String appId, boolean checkSignature) {
        return new IWXAPI() {
            @Override
            public boolean registerApp(String appId) {
                // The appId argument is ignored and nothing is registered; this only reports
                // whether WeChat is installed.
                return isWXAppInstalled();
            }

            @Override
            public boolean isWXAppInstalled() {
                try {
                    context.getPackageManager().getPackageInfo(WECHAT_PACKAGE, 0);
                    return true;
                } catch (PackageManager.NameNotFoundException e) {
                    return false;
                }
            }

            @Override
            public boolean sendReq(JumpToBizProfile.Req req) {
                if (!isWXAppInstalled()) {
                    return false;
                }
                Intent intent = new Intent(Intent.ACTION_VIEW).setPackage(WECHAT_PACKAGE)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        .putExtra("appId", appId)
                        .putExtra("toUserName", req.toUserName)
                        .putExtra("profileType", req.profileType)
                        .putExtra("extMsg", req.extMsg);
                context.startActivity(intent);
                return true;
            }
        };
    }
}

// Stand-in for the WeChat SDK's WXAPIFactory (com.tencent.mm.sdk): a plain stand-in that completes no sign-in and no payment.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.util.Log;

import com.tencent.mm.sdk.modelbase.BaseReq;

public class WXAPIFactory {

    /** The level that the app checks for before it signs in or pays through WeChat. */
    static final int SUPPORTED_API = 0x22000001;

    public static IWXAPI createWXAPI(Context context, String appId) {
        return new IWXAPI() {
            @Override
            public boolean registerApp(String id) {
                return true;
            }

            @Override
            public int getWXAppSupportAPI() {
                return SUPPORTED_API;
            }

            /** Takes the request; no answer ever comes back, so no sign-in completes and no payment is made. */
            @Override
            public boolean sendReq(BaseReq req) {
                Log.i("WXAPI", "request taken, not completed: " + req.getClass().getSimpleName());
                return true;
            }
        };
    }
}

// Stand-in for the WeChat SDK's IWXAPI (com.tencent.mm.sdk): a plain stand-in, not the SDK.
package com.tencent.mm.sdk.openapi;

import com.tencent.mm.sdk.modelbase.BaseReq;

public interface IWXAPI {

    boolean registerApp(String appId);

    /** The API level of the WeChat app on the device. */
    int getWXAppSupportAPI();

    boolean sendReq(BaseReq req);
}

// Stand-in for the WeChat SDK's SendAuth (com.tencent.mm.sdk): a plain stand-in, not the SDK.
package com.tencent.mm.sdk.modelmsg;

import com.tencent.mm.sdk.modelbase.BaseReq;

public class SendAuth {

    /** A sign-in request; the stand-in takes it and completes no sign-in. */
    public static class Req extends BaseReq {
        public String scope;
    }
}

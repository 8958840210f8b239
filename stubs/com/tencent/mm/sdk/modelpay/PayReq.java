// Stand-in for the WeChat SDK's PayReq (com.tencent.mm.sdk): a plain stand-in, not the SDK.
package com.tencent.mm.sdk.modelpay;

import com.tencent.mm.sdk.modelbase.BaseReq;

/** A payment request; the stand-in takes it and every payment stays unpaid. */
public class PayReq extends BaseReq {
    public String appId;
    public String partnerId;
    public String prepayId;
    public String packageValue;
    public String nonceStr;
    public String timeStamp;
    public String sign;
}

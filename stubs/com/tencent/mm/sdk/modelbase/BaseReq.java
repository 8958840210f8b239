// Stand-in for the WeChat SDK's request base class (com.tencent.mm.sdk): a plain stand-in, not the SDK.
package com.tencent.mm.sdk.modelbase;

/** What every request handed to IWXAPI.sendReq is. */
public abstract class BaseReq {
}

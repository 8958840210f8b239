// Stand-in for UMeng social's SHARE_MEDIA (com.umeng.socialize): a plain stand-in, not the SDK.
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
    QQ, SINA, WEIXIN
}

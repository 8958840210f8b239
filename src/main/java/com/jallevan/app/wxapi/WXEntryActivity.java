/*
 * Adds nothing to its library callback base class, which supplies all behaviour.
 */
package com.jallevan.app.wxapi;

import io.dcloud.feature.oauth.weixin.AbsWXCallbackActivity;

public class WXEntryActivity extends AbsWXCallbackActivity{

}

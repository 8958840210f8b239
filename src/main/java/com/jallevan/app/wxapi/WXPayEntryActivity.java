/*
 * Adds nothing to its library payment callback base class, which supplies all behaviour.
 */
package com.jallevan.app.wxapi;

import io.dcloud.feature.payment.weixin.AbsWXPayCallbackActivity;

public class WXPayEntryActivity extends AbsWXPayCallbackActivity{

}

/*
 * Registers the app with WeChat each time this receiver gets a broadcast, building a fresh IWXAPI
 * from the receiving context and registering Fields.WEICHAT_APP_ID.
 */
package com.jallevan.app.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.jallevan.app.utils.Fields;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

/**
 * 获取消息的广播，并向微信注册AppId
 *
 */
public class AppRegister extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d("logd", "onReceive() -- AppRegister");
		// The app id is left null here and supplied afterwards through registerApp.
		IWXAPI msgApi = WXAPIFactory.createWXAPI(context, null);

		// 将该app注册到微信
		msgApi.registerApp(Fields.WEICHAT_APP_ID);
	}
}

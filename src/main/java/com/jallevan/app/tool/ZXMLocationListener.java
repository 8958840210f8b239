/*
 * Forwards each location fix to the given handler as one string message; a null fix or a null
 * handler is ignored.
 */
package com.jallevan.app.tool;

import android.os.Handler;
import android.os.Message;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;

/**
 * Hands each location fix to the handler as the text "lat-lng-city".
 */
public class ZXMLocationListener implements BDLocationListener {
	private final Handler handler;

	public ZXMLocationListener(Handler handler) {
		this.handler = handler;
	}

	@Override
	public void onReceiveLocation(BDLocation location) {
		if (location == null || handler == null) {
			return;
		}
		Message msg = handler.obtainMessage();
		// A null city is written as the text "null" at the end.
		msg.obj = location.getLatitude() + "-" + location.getLongitude() + "-" + location.getCity();
		handler.sendMessage(msg);
	}
}

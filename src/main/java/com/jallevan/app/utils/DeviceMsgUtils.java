package com.jallevan.app.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

/**
 * Device facts for the location report, and the network check of the splash screens.
 */
public class DeviceMsgUtils {

	/**
	 * The type of the active network ("WIFI", "MOBILE", ...), or "-1" when there is none.
	 */
	public static String getNetType(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
		if (info == null || !info.isConnected()) {
			return "-1";
		}
		return info.getTypeName();
	}

	// Android version, e.g. "6.0".
	public static String getSysVersion() {
		return Build.VERSION.RELEASE;
	}

	// The vendor's build of the system (ROM).
	public static String getCustomSys() {
		return Build.DISPLAY;
	}

	public static String getDevice() {
		return Build.MANUFACTURER + " " + Build.MODEL;
	}
}

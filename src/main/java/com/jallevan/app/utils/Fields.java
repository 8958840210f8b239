package com.jallevan.app.utils;

import sccp.fecore.base.FEConf;

/**
 * The app's constants: the server's address (from the setting JALLEVAN_SERVER), the appid and app
 * secret that sign every call, the cache times of the requests, and module/action names.
 */
public class Fields {
	private static final String server = FEConf.getenv("JALLEVAN_SERVER", "http://127.0.0.1:8765");
	public static final String appUrl = server + "/api";
	/** The base of the web pages that the WebView screens load. */
	public static final String pageUrl = server + "/page";
	public static final String appid = "jallevan_app";
	public static final String app_secret = "jallevan_app_secret";

	public static final String cache_expire_sec_0 = "0";
	public static final String cache_expire_sec_24x60x60 = "86400";
	public static final String cache_expire_sec_24x60x60x10 = "864000";

	/** Replaced by the appid that the payment reply carries. */
	public static String WEICHAT_APP_ID = "wx0000000000000000";

	public static final String ucenter = "ucenter";
	public static final String user = "user";
	public static final String get_info = "get_info";
	public static final String get_user_data = "get_user_data";
	public static final String logout = "logout";
}

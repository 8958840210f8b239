package com.jallevan.app.tool;

/**
 * The app's shared helpers: account requests and popups, the web page addresses, the history,
 * score and calendar requests and popups.
 */
public class Tool {

	/** The page of an article, signed like the API calls (empty token and secret when logged out). */
	public static String getNewsDetailUri(String accessToken, String secret, String articleId) {
		return pageUri("article", accessToken, secret, "article_id", articleId);
	}

	/** The page of an activity, signed like the API calls. */
	public static String getActivityDetailUri(String accessToken, String secret, String activityId) {
		return pageUri("activity", accessToken, secret, "activity_id", activityId);
	}

	/** Fields.pageUrl/name with appid, access_token, app_ts, app_signature and the given pairs. */
	static String pageUri(String name, String accessToken, String secret, String... kv) {
		String time = System.currentTimeMillis() + "";
		android.net.Uri.Builder b = android.net.Uri.parse(com.jallevan.app.utils.Fields.pageUrl + "/" + name).buildUpon()
				.appendQueryParameter("appid", com.jallevan.app.utils.Fields.appid)
				.appendQueryParameter("access_token", accessToken)
				.appendQueryParameter("app_ts", time)
				.appendQueryParameter("app_signature", sccp.fecore.base.FEString.stringMD5(secret + com.jallevan.app.utils.Fields.app_secret + time));
		for (int i = 0; i + 1 < kv.length; i += 2) b.appendQueryParameter(kv[i], kv[i + 1] == null ? "" : kv[i + 1]);
		return b.build().toString();
	}

	// ---- accounts: login, register, password reset ----

	/** True once a login or a registration has been completed (prefs "config" isLogin). */
	public static boolean isLogin(android.app.Activity activity) {
		return activity.getSharedPreferences("config", android.content.Context.MODE_PRIVATE).getBoolean("isLogin", false);
	}

	/** A mainland mobile number: 11 digits starting 13, 14, 15, 17 or 18. */
	public static boolean isPhone(String phone) {
		return phone != null && phone.matches("1[34578]\\d{9}");
	}

	/** A password of letters and digits only (the callers check its length). */
	public static boolean isFinepws(String pwd) {
		return pwd != null && pwd.matches("[A-Za-z0-9]+");
	}

	/** The account replies succeed with code 0; the callers handle every other code. */
	public static boolean ver_code(int code, android.app.Activity activity) {
		return code == 0;
	}

	/**
	 * Fetches a new picture code of the kind sid (VerificationPNG.LOGIN, REGISTER or FORGET) on a
	 * thread, and posts it to the handler as what 2 with the Bitmap, or what 3 when it can't be had.
	 */
	public static void initCode(android.app.Activity activity, final android.os.Handler handler, int sid) {
		String action = sid == com.jallevan.app.activity.setting.VerificationPNG.REGISTER ? "register"
				: sid == com.jallevan.app.activity.setting.VerificationPNG.FORGET ? "forget" : "login";
		String[] kv = signed("module", "captcha", "action", action, "sid", sid + "");
		android.net.Uri.Builder b = android.net.Uri.parse(com.jallevan.app.utils.Fields.appUrl).buildUpon();
		for (int i = 0; i + 1 < kv.length; i += 2) b.appendQueryParameter(kv[i], kv[i + 1]);
		final String url = b.build().toString();
		new Thread() {
			@Override
			public void run() {
				try {
					java.io.InputStream in = new java.net.URL(url).openStream();
					android.graphics.Bitmap bitmap = android.graphics.BitmapFactory.decodeStream(in);
					in.close();
					handler.obtainMessage(bitmap == null ? 3 : 2, bitmap).sendToTarget();
				} catch (java.io.IOException e) {
					handler.obtainMessage(3).sendToTarget();
				}
			}
		}.start();
	}

	/** Logs in with phone and password; sid and code carry the picture code once one is asked for. */
	public static void httpLogin(String queue, String task, android.os.Handler handler, String phone, String pwd, String sid, String code) {
		sccp.fecore.http.FEHttpRequest.PostJson(queue, task, handler, com.jallevan.app.utils.Fields.cache_expire_sec_0, com.jallevan.app.utils.Fields.appUrl,
				signed("module", "user", "action", "login", "phone", phone, "pwd", pwd, "sid", sid, "code", code));
	}

	/** Asks for the registration SMS, with the picture code of kind REGISTER. */
	public static void httpGET_reg_ver(String queue, String task, android.os.Handler handler, String phone, String code) {
		sccp.fecore.http.FEHttpRequest.GetJson(queue, task, handler, com.jallevan.app.utils.Fields.cache_expire_sec_0, com.jallevan.app.utils.Fields.appUrl,
				signed("module", "user", "action", "get_register_sms", "phone", phone, "code", code,
						"sid", com.jallevan.app.activity.setting.VerificationPNG.REGISTER + ""));
	}

	/** Asks for the password-reset SMS, with the picture code of kind FORGET. */
	public static void httpGET_for_ver(String queue, String task, android.os.Handler handler, String phone, String code) {
		sccp.fecore.http.FEHttpRequest.GetJson(queue, task, handler, com.jallevan.app.utils.Fields.cache_expire_sec_0, com.jallevan.app.utils.Fields.appUrl,
				signed("module", "user", "action", "get_forget_sms", "phone", phone, "code", code,
						"sid", com.jallevan.app.activity.setting.VerificationPNG.FORGET + ""));
	}

	/** Registers the phone with the password typed twice and the SMS code. */
	public static void httpRegister(String queue, String task, android.os.Handler handler, String phone, String pwd1, String pwd2, String code) {
		sccp.fecore.http.FEHttpRequest.PostJson(queue, task, handler, com.jallevan.app.utils.Fields.cache_expire_sec_0, com.jallevan.app.utils.Fields.appUrl,
				signed("module", "user", "action", "register", "phone", phone, "pwd1", pwd1, "pwd2", pwd2, "code", code));
	}

	/** Sets a new password for the phone, with the SMS code. */
	public static void httpForget(String queue, String task, android.os.Handler handler, String phone, String pwd1, String pwd2, String code) {
		sccp.fecore.http.FEHttpRequest.PostJson(queue, task, handler, com.jallevan.app.utils.Fields.cache_expire_sec_0, com.jallevan.app.utils.Fields.appUrl,
				signed("module", "user", "action", "forget_pwd", "phone", phone, "pwd1", pwd1, "pwd2", pwd2, "code", code));
	}

	/** The pairs with appid, app_ts and app_signature added; before login only the app secret signs. */
	static String[] signed(String... kv) {
		String time = System.currentTimeMillis() + "";
		String[] all = java.util.Arrays.copyOf(kv, kv.length + 6);
		System.arraycopy(new String[]{"appid", com.jallevan.app.utils.Fields.appid, "app_ts", time,
				"app_signature", sccp.fecore.base.FEString.stringMD5(com.jallevan.app.utils.Fields.app_secret + time)}, 0, all, kv.length, 6);
		return all;
	}

	/** Shows the "logging in" popup over the anchor; the caller dismisses it. */
	public static android.widget.PopupWindow initIng(android.app.Activity activity, android.view.View anchor) {
		android.view.View view = activity.getLayoutInflater().inflate(com.jallevan.app.R.layout.login_ing, null);
		android.widget.PopupWindow popup = new android.widget.PopupWindow(view, android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
				android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		popup.showAtLocation(anchor, android.view.Gravity.CENTER, 0, 0);
		return popup;
	}

	/** A thread, not started, that posts what 4 to the handler after the seconds unless it is interrupted first. */
	public static Thread login_field(final android.os.Handler handler, final long seconds) {
		return new Thread() {
			@Override
			public void run() {
				try {
					Thread.sleep(seconds * 1000);
					handler.sendEmptyMessage(4);
				} catch (InterruptedException e) {
					// the reply came first
				}
			}
		};
	}

	/** Shows the cool-down popup; its buttons c_cancel and c_sub go to the activity's onClick. */
	public static android.widget.PopupWindow initCool(android.app.Activity activity, android.view.View anchor) {
		android.view.View view = activity.getLayoutInflater().inflate(com.jallevan.app.R.layout.login_cool, null);
		view.findViewById(com.jallevan.app.R.id.c_cancel).setOnClickListener((android.view.View.OnClickListener) activity);
		view.findViewById(com.jallevan.app.R.id.c_sub).setOnClickListener((android.view.View.OnClickListener) activity);
		android.widget.PopupWindow popup = new android.widget.PopupWindow(view, (int) (activity.getResources().getDisplayMetrics().widthPixels * 0.8),
				android.view.ViewGroup.LayoutParams.WRAP_CONTENT, true);
		popup.showAtLocation(anchor, android.view.Gravity.CENTER, 0, 0);
		return popup;
	}

	/** Stores the session in prefs "config"; the caller then sets isLogin. */
	public static boolean login(android.app.Activity activity, String id, String secret, String user_id, String gid, String username, String status) {
		return activity.getSharedPreferences("config", android.content.Context.MODE_PRIVATE).edit()
				.putString("id", id).putString("secret", secret).putString("user_id", user_id)
				.putString("gid", gid).putString("username", username).putString("status", status).commit();
	}
}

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

	/** The guessing home page of the user. */
	public static String getJINGCAIUri(String accessToken, String secret) {
		return pageUri("guess_home", accessToken, secret);
	}

	/** The page of one match with all its guesses. */
	public static String getJINGCAIXQUri(String accessToken, String secret, String gameId) {
		return pageUri("game_detail", accessToken, secret, "game_id", gameId);
	}

	/** The page of the user's bet slip. */
	public static String getJINGCAIDANUri(String accessToken, String secret) {
		return pageUri("slip", accessToken, secret);
	}

	/** The confirmation (and payment) page of one guess order. */
	public static String getOrderConfirmUri(String accessToken, String secret, String id) {
		return pageUri("order_confirm", accessToken, secret, "id", id);
	}

	/** The user's guess orders, status "1" running or "2" finished: the first count of them. */
	public static void httpHistory(android.content.Context context, String queue, String task, android.os.Handler handler, String status, int count) {
		guessGet(context, queue, task, handler, "history", "status", status, "page_size", count + "");
	}

	/** The settled games of a day (yyyy-MM-dd), of one category or, with null, of all. */
	public static void httpGet_Game(android.content.Context context, String queue, String task, android.os.Handler handler, String date, String categoryId) {
		if (categoryId == null) {
			guessGet(context, queue, task, handler, "result_list", "date", date);
		} else {
			guessGet(context, queue, task, handler, "result_list", "date", date, "game_category_id", categoryId);
		}
	}

	/** The game categories (with the user's channel choice). */
	public static void httpCalendar(android.content.Context context, String queue, String task, android.os.Handler handler) {
		guessGet(context, queue, task, handler, "category_list");
	}

	/** A signed GET of module guess with the session in prefs "config". */
	static void guessGet(android.content.Context context, String queue, String task, android.os.Handler handler, String action, String... kv) {
		android.content.SharedPreferences sp = context.getSharedPreferences("config", android.content.Context.MODE_PRIVATE);
		String time = System.currentTimeMillis() + "";
		String[] params = java.util.Arrays.copyOf(new String[] {"module", "guess", "action", action,
				"appid", com.jallevan.app.utils.Fields.appid, "access_token", sp.getString("id", ""), "app_ts", time,
				"app_signature", sccp.fecore.base.FEString.stringMD5(sp.getString("secret", "") + com.jallevan.app.utils.Fields.app_secret + time)}, 12 + kv.length);
		System.arraycopy(kv, 0, params, 12, kv.length);
		sccp.fecore.http.FEHttpRequest.GetJson(queue, task, handler, com.jallevan.app.utils.Fields.cache_expire_sec_0, com.jallevan.app.utils.Fields.appUrl, params);
	}

	/** The game category popup: a list (id calendar_list) of the names, its clicks to the listener. */
	public static android.widget.PopupWindow initCalendars(android.app.Activity activity, android.widget.AdapterView.OnItemClickListener listener, android.view.View anchor, java.util.ArrayList<java.util.HashMap<String, String>> categories) {
		android.widget.ListView list = new android.widget.ListView(activity);
		list.setId(com.jallevan.app.R.id.calendar_list);
		list.setAdapter(new android.widget.SimpleAdapter(activity, categories, android.R.layout.simple_list_item_1,
				new String[] {"game_category_name"}, new int[] {android.R.id.text1}));
		list.setOnItemClickListener(listener);
		return showPopup(list, anchor);
	}

	/**
	 * The month of target as 6 rows of 7 days from the Sunday on or before the 1st: cell dayN shows
	 * and gets the date cells[N-2]. Days after today can't be chosen.
	 */
	public static android.widget.PopupWindow initCalendar(android.app.Activity activity, android.view.View anchor, java.util.Calendar target, java.util.ArrayList<java.util.Calendar> cells, android.view.View.OnClickListener listener) {
		java.text.SimpleDateFormat format = new java.text.SimpleDateFormat("yyyy-MM-dd");
		String today = format.format(new java.util.Date());
		String chosen = format.format(target.getTime());
		android.widget.LinearLayout grid = new android.widget.LinearLayout(activity);
		grid.setOrientation(android.widget.LinearLayout.VERTICAL);
		grid.setBackgroundColor(android.graphics.Color.WHITE);
		android.widget.TextView month = new android.widget.TextView(activity);
		month.setText(new java.text.SimpleDateFormat("yyyy-MM").format(target.getTime()));
		month.setGravity(android.view.Gravity.CENTER);
		grid.addView(month);
		String[] weekdays = new java.text.DateFormatSymbols().getShortWeekdays();
		java.util.Calendar day = (java.util.Calendar) target.clone();
		day.set(java.util.Calendar.DAY_OF_MONTH, 1);
		day.add(java.util.Calendar.DAY_OF_MONTH, 1 - day.get(java.util.Calendar.DAY_OF_WEEK));
		for (int row = -1; row < 6; row++) {
			android.widget.LinearLayout line = new android.widget.LinearLayout(activity);
			grid.addView(line);
			for (int col = 0; col < 7; col++) {
				android.widget.TextView cell = new android.widget.TextView(activity);
				cell.setGravity(android.view.Gravity.CENTER);
				cell.setPadding(0, 16, 0, 16);
				line.addView(cell, new android.widget.LinearLayout.LayoutParams(0, -2, 1));
				if (row < 0) {
					cell.setText(weekdays[col + 1]);
					continue;
				}
				int i = row * 7 + col;
				cells.get(i).setTime(day.getTime());
				String date = format.format(day.getTime());
				cell.setId(activity.getResources().getIdentifier("day" + (i + 2), "id", activity.getPackageName()));
				cell.setText(day.get(java.util.Calendar.DAY_OF_MONTH) + "");
				cell.setTextColor(android.graphics.Color.parseColor(date.equals(today) ? "#FF0000"
						: date.compareTo(today) > 0 || day.get(java.util.Calendar.MONTH) != target.get(java.util.Calendar.MONTH) ? "#b6b6b6" : "#000000"));
				if (date.equals(chosen)) cell.setBackgroundColor(android.graphics.Color.parseColor("#ededed"));
				if (date.compareTo(today) <= 0) cell.setOnClickListener(listener);
				day.add(java.util.Calendar.DAY_OF_MONTH, 1);
			}
		}
		return showPopup(grid, anchor);
	}

	/** Shows the view in a popup over the anchor, closed by a touch outside it. */
	static android.widget.PopupWindow showPopup(android.view.View view, android.view.View anchor) {
		android.widget.PopupWindow popup = new android.widget.PopupWindow(view, -1, -2, true);
		popup.setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(android.graphics.Color.WHITE));
		popup.setOutsideTouchable(true);
		popup.showAtLocation(anchor, android.view.Gravity.CENTER, 0, 0);
		return popup;
	}
}

package com.jallevan.app.tool;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.jallevan.app.R;
import com.jallevan.app.activity.setting.VerificationPNG;
import com.jallevan.app.utils.Fields;

import sccp.fecore.base.FEString;
import sccp.fecore.http.FEHttpRequest;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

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

	/** Fields.pageUrl/name with the given pairs, signed like the API calls. */
	static String pageUri(String name, String accessToken, String secret, String... kv) {
		return query(Fields.pageUrl + "/" + name, signed(accessToken, secret, kv));
	}

	/** The url with the pairs as its query (a null value as an empty one). */
	static String query(String url, String... kv) {
		Uri.Builder b = Uri.parse(url).buildUpon();
		for (int i = 0; i + 1 < kv.length; i += 2) b.appendQueryParameter(kv[i], kv[i + 1] == null ? "" : kv[i + 1]);
		return b.build().toString();
	}

	/**
	 * The pairs with appid, access_token, app_ts and app_signature added. Before login the token and
	 * the secret are empty, so the app secret alone signs.
	 */
	static String[] signed(String accessToken, String secret, String... kv) {
		String time = System.currentTimeMillis() + "";
		String[] all = Arrays.copyOf(kv, kv.length + 8);
		System.arraycopy(new String[]{"appid", Fields.appid, "access_token", accessToken, "app_ts", time,
				"app_signature", FEString.stringMD5(secret + Fields.app_secret + time)}, 0, all, kv.length, 8);
		return all;
	}

	// ---- accounts: login, register, password reset ----

	/** True once a login or a registration has been completed (prefs "config" isLogin). */
	public static boolean isLogin(Activity activity) {
		return activity.getSharedPreferences("config", Context.MODE_PRIVATE).getBoolean("isLogin", false);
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
	public static boolean ver_code(int code, Activity activity) {
		return code == 0;
	}

	/**
	 * Fetches a new picture code of the kind sid (VerificationPNG.LOGIN, REGISTER or FORGET) on a
	 * thread, and posts it to the handler as what 2 with the Bitmap, or what 3 when it can't be had.
	 */
	public static void initCode(Activity activity, final Handler handler, int sid) {
		String action = sid == VerificationPNG.REGISTER ? "register"
				: sid == VerificationPNG.FORGET ? "forget" : "login";
		final String url = query(Fields.appUrl, signed("", "", "module", "captcha", "action", action, "sid", sid + ""));
		new Thread() {
			@Override
			public void run() {
				try {
					InputStream in = new URL(url).openStream();
					Bitmap bitmap = BitmapFactory.decodeStream(in);
					in.close();
					handler.obtainMessage(bitmap == null ? 3 : 2, bitmap).sendToTarget();
				} catch (IOException e) {
					handler.obtainMessage(3).sendToTarget();
				}
			}
		}.start();
	}

	/** Logs in with phone and password; sid and code carry the picture code once one is asked for. */
	public static void httpLogin(String queue, String task, Handler handler, String phone, String pwd, String sid, String code) {
		FEHttpRequest.PostJson(queue, task, handler, Fields.cache_expire_sec_0, Fields.appUrl,
				signed("", "", "module", "user", "action", "login", "phone", phone, "pwd", pwd, "sid", sid, "code", code));
	}

	/** Asks for the registration SMS, with the picture code of kind REGISTER. */
	public static void httpGET_reg_ver(String queue, String task, Handler handler, String phone, String code) {
		FEHttpRequest.GetJson(queue, task, handler, Fields.cache_expire_sec_0, Fields.appUrl,
				signed("", "", "module", "user", "action", "get_register_sms", "phone", phone, "code", code,
						"sid", VerificationPNG.REGISTER + ""));
	}

	/** Asks for the password-reset SMS, with the picture code of kind FORGET. */
	public static void httpGET_for_ver(String queue, String task, Handler handler, String phone, String code) {
		FEHttpRequest.GetJson(queue, task, handler, Fields.cache_expire_sec_0, Fields.appUrl,
				signed("", "", "module", "user", "action", "get_forget_sms", "phone", phone, "code", code,
						"sid", VerificationPNG.FORGET + ""));
	}

	/** Registers the phone with the password typed twice and the SMS code. */
	public static void httpRegister(String queue, String task, Handler handler, String phone, String pwd1, String pwd2, String code) {
		FEHttpRequest.PostJson(queue, task, handler, Fields.cache_expire_sec_0, Fields.appUrl,
				signed("", "", "module", "user", "action", "register", "phone", phone, "pwd1", pwd1, "pwd2", pwd2, "code", code));
	}

	/** Sets a new password for the phone, with the SMS code. */
	public static void httpForget(String queue, String task, Handler handler, String phone, String pwd1, String pwd2, String code) {
		FEHttpRequest.PostJson(queue, task, handler, Fields.cache_expire_sec_0, Fields.appUrl,
				signed("", "", "module", "user", "action", "forget_pwd", "phone", phone, "pwd1", pwd1, "pwd2", pwd2, "code", code));
	}

	/** Shows the "logging in" popup over the anchor; the caller dismisses it. */
	public static PopupWindow initIng(Activity activity, View anchor) {
		View view = activity.getLayoutInflater().inflate(R.layout.login_ing, null);
		PopupWindow popup = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		popup.showAtLocation(anchor, Gravity.CENTER, 0, 0);
		return popup;
	}

	/** A thread, not started, that posts what 4 to the handler after the seconds unless it is interrupted first. */
	public static Thread login_field(final Handler handler, final long seconds) {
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
	public static PopupWindow initCool(Activity activity, View anchor) {
		View view = activity.getLayoutInflater().inflate(R.layout.login_cool, null);
		view.findViewById(R.id.c_cancel).setOnClickListener((View.OnClickListener) activity);
		view.findViewById(R.id.c_sub).setOnClickListener((View.OnClickListener) activity);
		PopupWindow popup = new PopupWindow(view, (int) (activity.getResources().getDisplayMetrics().widthPixels * 0.8),
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		popup.showAtLocation(anchor, Gravity.CENTER, 0, 0);
		return popup;
	}

	/** Stores the session in prefs "config"; the caller then sets isLogin. */
	public static boolean login(Activity activity, String id, String secret, String user_id, String gid, String username, String status) {
		return activity.getSharedPreferences("config", Context.MODE_PRIVATE).edit()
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
	public static void httpHistory(Context context, String queue, String task, Handler handler, String status, int count) {
		guessGet(context, queue, task, handler, "history", "status", status, "page_size", count + "");
	}

	/** The settled games of a day (yyyy-MM-dd), of one category or, with null, of all. */
	public static void httpGet_Game(Context context, String queue, String task, Handler handler, String date, String categoryId) {
		if (categoryId == null) {
			guessGet(context, queue, task, handler, "result_list", "date", date);
		} else {
			guessGet(context, queue, task, handler, "result_list", "date", date, "game_category_id", categoryId);
		}
	}

	/** The game categories (with the user's channel choice). */
	public static void httpCalendar(Context context, String queue, String task, Handler handler) {
		guessGet(context, queue, task, handler, "category_list");
	}

	/** A signed GET of module guess with the session in prefs "config". */
	static void guessGet(Context context, String queue, String task, Handler handler, String action, String... kv) {
		SharedPreferences sp = context.getSharedPreferences("config", Context.MODE_PRIVATE);
		String[] params = Arrays.copyOf(new String[] {"module", "guess", "action", action}, 4 + kv.length);
		System.arraycopy(kv, 0, params, 4, kv.length);
		FEHttpRequest.GetJson(queue, task, handler, Fields.cache_expire_sec_0, Fields.appUrl,
				signed(sp.getString("id", ""), sp.getString("secret", ""), params));
	}

	/** The game category popup: a list (id calendar_list) of the names, its clicks to the listener. */
	public static PopupWindow initCalendars(Activity activity, AdapterView.OnItemClickListener listener, View anchor, ArrayList<HashMap<String, String>> categories) {
		ListView list = new ListView(activity);
		list.setId(R.id.calendar_list);
		list.setAdapter(new SimpleAdapter(activity, categories, android.R.layout.simple_list_item_1,
				new String[] {"game_category_name"}, new int[] {android.R.id.text1}));
		list.setOnItemClickListener(listener);
		return showPopup(list, anchor);
	}

	/**
	 * The month of target as 6 rows of 7 days from the Sunday on or before the 1st: cell dayN shows
	 * and gets the date cells[N-2]. Days after today can't be chosen.
	 */
	public static PopupWindow initCalendar(Activity activity, View anchor, Calendar target, ArrayList<Calendar> cells, View.OnClickListener listener) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		String today = format.format(new Date());
		String chosen = format.format(target.getTime());
		LinearLayout grid = new LinearLayout(activity);
		grid.setOrientation(LinearLayout.VERTICAL);
		grid.setBackgroundColor(Color.WHITE);
		TextView month = new TextView(activity);
		month.setText(new SimpleDateFormat("yyyy-MM").format(target.getTime()));
		month.setGravity(Gravity.CENTER);
		grid.addView(month);
		String[] weekdays = new DateFormatSymbols().getShortWeekdays();
		Calendar day = (Calendar) target.clone();
		day.set(Calendar.DAY_OF_MONTH, 1);
		day.add(Calendar.DAY_OF_MONTH, 1 - day.get(Calendar.DAY_OF_WEEK));
		for (int row = -1; row < 6; row++) {
			LinearLayout line = new LinearLayout(activity);
			grid.addView(line);
			for (int col = 0; col < 7; col++) {
				TextView cell = new TextView(activity);
				cell.setGravity(Gravity.CENTER);
				cell.setPadding(0, 16, 0, 16);
				line.addView(cell, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
				if (row < 0) {
					cell.setText(weekdays[col + 1]);
					continue;
				}
				int i = row * 7 + col;
				cells.get(i).setTime(day.getTime());
				String date = format.format(day.getTime());
				cell.setId(activity.getResources().getIdentifier("day" + (i + 2), "id", activity.getPackageName()));
				cell.setText(day.get(Calendar.DAY_OF_MONTH) + "");
				cell.setTextColor(Color.parseColor(date.equals(today) ? "#FF0000"
						: date.compareTo(today) > 0 || day.get(Calendar.MONTH) != target.get(Calendar.MONTH) ? "#b6b6b6" : "#000000"));
				if (date.equals(chosen)) cell.setBackgroundColor(Color.parseColor("#ededed"));
				if (date.compareTo(today) <= 0) cell.setOnClickListener(listener);
				day.add(Calendar.DAY_OF_MONTH, 1);
			}
		}
		return showPopup(grid, anchor);
	}

	/** Shows the view in a popup over the anchor, closed by a touch outside it. */
	static PopupWindow showPopup(View view, View anchor) {
		PopupWindow popup = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		popup.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
		popup.setOutsideTouchable(true);
		popup.showAtLocation(anchor, Gravity.CENTER, 0, 0);
		return popup;
	}
}

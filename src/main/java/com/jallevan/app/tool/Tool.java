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
}

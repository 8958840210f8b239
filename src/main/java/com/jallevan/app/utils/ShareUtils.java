package com.jallevan.app.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.jallevan.app.R;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;

import java.util.HashMap;
import java.util.Map;

import sccp.fecore.base.FEString;
import sccp.fecore.http.FEHttpRequest;

/**
 * The share popup of the article, activity, campaign and order pages: shares the page through
 * UMeng social and, when the caller hands in a handler, adds the item to the user's favourites.
 */
public class ShareUtils {

	/**
	 * Shows the popup at the bottom of the window, which is dimmed while it shows. kv holds the
	 * pairs article_type, article_id, title, shareUrl, imageUrl, id, and the caller's queue
	 * QUENENAME with the access_token and secret that sign the favourite request; its reply
	 * reaches favoriteHandler as what FEHttpRequest.RequestHandlerMessageId.
	 */
	public static void showSharePop(Context context, final Activity activity, final Handler favoriteHandler, View parent,
			final Window window, boolean flag, String... kv) {
		final Map<String, String> p = new HashMap<String, String>();
		for (int i = 0; i + 1 < kv.length; i += 2) {
			p.put(kv[i], kv[i + 1] == null ? "" : kv[i + 1]);
		}
		View view = LayoutInflater.from(activity).inflate(R.layout.pop_share, null);
		final PopupWindow popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		popupWindow.setFocusable(true);
		popupWindow.setBackgroundDrawable(new ColorDrawable(0xb0000000));
		popupWindow.setAnimationStyle(R.style.add_new_style);
		popupWindow.showAtLocation(parent, Gravity.BOTTOM, 0, 0);
		WindowManager.LayoutParams params = window.getAttributes();
		params.alpha = 0.4f;
		window.setAttributes(params);
		popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				WindowManager.LayoutParams params = window.getAttributes();
				params.alpha = 1f;
				window.setAttributes(params);
			}
		});

		final Context app = context;
		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				popupWindow.dismiss();
				switch (v.getId()) {
					case R.id.tv_share_wechat:
						share(activity, app, SHARE_MEDIA.WEIXIN, p);
						break;
					case R.id.tv_share_qq:
						share(activity, app, SHARE_MEDIA.QQ, p);
						break;
					case R.id.tv_share_sina:
						share(activity, app, SHARE_MEDIA.SINA, p);
						break;
					case R.id.tv_favorite:
						favorite(favoriteHandler, p);
						break;
				}
			}
		};
		view.findViewById(R.id.tv_share_wechat).setOnClickListener(listener);
		view.findViewById(R.id.tv_share_qq).setOnClickListener(listener);
		view.findViewById(R.id.tv_share_sina).setOnClickListener(listener);
		view.findViewById(R.id.tv_favorite).setOnClickListener(listener);
		view.findViewById(R.id.tv_cancel).setOnClickListener(listener);
		// Without a handler there is no one to hear the answer, so nothing can be added.
		view.findViewById(R.id.tv_favorite).setVisibility(favoriteHandler == null ? View.GONE : View.VISIBLE);
	}

	private static void share(Activity activity, final Context app, SHARE_MEDIA platform, Map<String, String> p) {
		ShareAction action = new ShareAction(activity).setPlatform(platform)
				.withTitle(p.get("title")).withText(p.get("title")).withTargetUrl(p.get("shareUrl"));
		if (FEString.isFine(p.get("imageUrl"))) {
			action.withMedia(new UMImage(activity, p.get("imageUrl")));
		}
		action.setCallback(new UMShareListener() {
			@Override
			public void onResult(SHARE_MEDIA platform) {
				Toast.makeText(app, "分享成功", Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onError(SHARE_MEDIA platform, Throwable t) {
				Toast.makeText(app, "分享失败", Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onCancel(SHARE_MEDIA platform) {
				Toast.makeText(app, "分享取消", Toast.LENGTH_SHORT).show();
			}
		}).share();
	}

	/** Signed with the caller's secret, on the caller's queue. */
	private static void favorite(Handler handler, Map<String, String> p) {
		String time = System.currentTimeMillis() + "";
		FEHttpRequest.PostJson(p.get("QUENENAME"), "favorite", handler, Fields.cache_expire_sec_0, Fields.appUrl,
				"module", "favorite", "action", "add",
				"appid", Fields.appid,
				"app_signature", FEString.stringMD5(p.get("secret") + Fields.app_secret + time),
				"app_ts", time,
				"access_token", p.get("access_token"),
				"article_id", p.get("article_id"),
				"article_type", p.get("article_type"));
	}
}

package com.jallevan.app.utils;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.jallevan.app.R;

/**
 * The loading overlay: one at a time, over the whole screen, until cancelLoading. The screen
 * behind it is dimmed like under the other popups. It takes no keys, so Back still reaches the
 * activity, which decides what Back does while loading.
 */
public class ProgressLoading {
	private static PopupWindow popupWindow;
	private static Window dimmed;

	public static void showLoading(Context context, Activity activity, View parent, Window window) {
		cancelLoading();
		if (activity == null || activity.isFinishing()) {
			return;
		}
		View view = LayoutInflater.from(context).inflate(R.layout.progress_loading, null);
		popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, false);
		popupWindow.showAtLocation(parent, Gravity.CENTER, 0, 0);
		WindowManager.LayoutParams params = window.getAttributes();
		params.alpha = 0.4f;
		window.setAttributes(params);
		dimmed = window;
	}

	/**
	 * Does nothing when no overlay is shown, and tolerates a window that is already gone.
	 */
	public static void cancelLoading() {
		if (popupWindow != null) {
			try {
				popupWindow.dismiss();
			} catch (Exception e) {
				e.printStackTrace();
			}
			popupWindow = null;
		}
		if (dimmed != null) {
			WindowManager.LayoutParams params = dimmed.getAttributes();
			params.alpha = 1f;
			dimmed.setAttributes(params);
			dimmed = null;
		}
	}
}

package com.jallevan.app.widget;

import android.content.Context;
import android.widget.Toast;

/**
 * One toast per instance: a new text replaces the one on screen instead of queueing behind it.
 */
public class ShowToast {
	private Context context;
	private Toast toast;

	public ShowToast(Context context) {
		this.context = context;
	}

	// duration as Toast.LENGTH_SHORT (0) or Toast.LENGTH_LONG (1).
	public void show(String text, int duration) {
		if (toast == null) {
			toast = Toast.makeText(context, text, duration);
		} else {
			toast.setText(text);
			toast.setDuration(duration);
		}
		toast.show();
	}

	public void cancel() {
		if (toast != null) {
			toast.cancel();
		}
	}
}

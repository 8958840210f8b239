/*
 * Wraps one SharedPreferences file, opened in private mode under the name given to the
 * constructor. A single editor is created once and reused by each setter, and every write is
 * committed at once.
 */
package com.jallevan.app.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class SPField {
	public static String FileName = "app_config";
	public static String firstIn = "firstIn";
	private SharedPreferences sp;
	private SharedPreferences.Editor editor;

	public SPField(Context context, String FileName) {
		sp = context.getSharedPreferences(FileName, Context.MODE_PRIVATE);
		editor = sp.edit();
	}

	public void setFirstIn(String firstIn, boolean bool) {
		editor.putBoolean(firstIn, bool).commit();
	}

	public Boolean getBoolFiled(String name) {
		// Keys never written read as true.
		return sp.getBoolean(name, true);
	}

	// 赋为空值
	public void setStringFiled(String name) {
		editor.putString(name, "").commit();
	}

	public String getStringFiled(String name) {
		return sp.getString(name, "");
	}
}

package com.jallevan.app.widget;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.widget.NumberPicker;

import java.lang.reflect.Field;

/**
 * The wheels of the address screen's province/city picker (layout pop_dialog).
 */
public class UINumberPicker extends NumberPicker {
	/** The app's red, as on the picker's confirm button. */
	private static final int DIVIDER_COLOR = 0xFFE5383B;

	public UINumberPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Draws the two lines around the selected value in the app's red. NumberPicker has no setter
	 * for it, so its divider drawable is replaced; where that field is not there the default
	 * divider stays.
	 */
	public void setNumberPickerDividerColor(NumberPicker picker) {
		try {
			Field f = NumberPicker.class.getDeclaredField("mSelectionDivider");
			f.setAccessible(true);
			f.set(picker, new ColorDrawable(DIVIDER_COLOR));
			picker.invalidate();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}

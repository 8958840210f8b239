package com.jallevan.app.adapter;

import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * The store banner's page change: the pages beside the current one are drawn smaller and fainter,
 * and grow back as they scroll into the middle.
 */
public class ZXMPageTransformer implements ViewPager.PageTransformer {
	private static final float MIN_SCALE = 0.9f;
	private static final float MIN_ALPHA = 0.6f;

	@Override
	public void transformPage(View page, float position) {
		// 1 for the page in the middle, 0 for a page one width or more away.
		float f = Math.max(0f, 1f - Math.abs(position));
		float scale = MIN_SCALE + (1f - MIN_SCALE) * f;
		page.setScaleX(scale);
		page.setScaleY(scale);
		page.setAlpha(MIN_ALPHA + (1f - MIN_ALPHA) * f);
	}
}

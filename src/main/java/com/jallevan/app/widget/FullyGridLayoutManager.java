package com.jallevan.app.widget;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;

/**
 * The store's goods grid, which sits inside the page's ScrollView. The support library's grid
 * measures itself (auto-measure): given an unbounded height by the ScrollView, it lays out and
 * measures every row, so the whole grid shows and the ScrollView does the scrolling.
 */
public class FullyGridLayoutManager extends GridLayoutManager {

	public FullyGridLayoutManager(Context context, int spanCount) {
		super(context, spanCount);
	}
}

package com.jallevan.app.activity;

import android.os.Bundle;

import com.jallevan.app.R;

/**
 * The store's redemption rules, a plain text page behind the goods detail's rule link.
 */
public class StoreRuleActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.store_rule);
	}
}

package com.jallevan.app.activity.register;

import android.os.Bundle;
import android.view.View;

import com.jallevan.app.R;
import com.jallevan.app.activity.BaseActivity;

/**
 * The terms and privacy policy, opened from the registration and the address screens.
 */
public class PrivacyActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.privacy);
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}

package com.jallevan.app.lab;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;

import com.jallevan.app.R;
import com.jallevan.app.activity.MainActivity;
import com.jallevan.app.activity.PagerActivity;
import com.jallevan.app.lab.listener.WebViewICoreStatusListener;
import com.jallevan.app.utils.SPField;

import io.dcloud.feature.internal.sdk.SDK;

/**
 * The splash ad's page: shows the "url" extra in the web runtime. The splash has closed behind it,
 * so going back goes on into the app, as the splash would have: the guide on the first run.
 */
public class ADActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ad_activity);
        ViewGroup root = (ViewGroup) findViewById(R.id.ad_root);
        SDK.startCore(new WebViewICoreStatusListener(this, root, getIntent().getStringExtra("url")));
    }

    @Override
    public void onBackPressed() {
        SPField spField = new SPField(getApplicationContext(), SPField.FileName);
        startActivity(new Intent(this, spField.getBoolFiled(SPField.firstIn) ? PagerActivity.class : MainActivity.class));
        finish();
    }
}

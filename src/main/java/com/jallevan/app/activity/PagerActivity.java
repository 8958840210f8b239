package com.jallevan.app.activity;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.ViewPager;

import com.jallevan.app.R;
import com.jallevan.app.adapter.ZXMViewPagerAdapter;
import com.jallevan.app.utils.SPField;

/**
 * The first-run guide: three pages, the last one's button enters the app. Once it has been shown,
 * firstIn is false and the splash goes straight into the app.
 */
public class PagerActivity extends Activity {
    /** The guide on screen; the adapter's enter button finishes it. */
    public static Activity activity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pager);
        activity = this;
        ViewPager viewPager = (ViewPager) findViewById(R.id.viewPager);
        viewPager.setAdapter(new ZXMViewPagerAdapter(this));
        new SPField(getApplicationContext(), SPField.FileName).setFirstIn(SPField.firstIn, false);
    }
}

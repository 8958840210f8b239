/*
 * Reports each pause and resume of its subclasses to myApp's static hooks, after the framework's
 * own handling.
 */
package com.jallevan.app.activity;

import android.app.Activity;

import com.jallevan.app.myApp;

public class BaseActivity extends Activity{

    @Override
    protected void onPause() {
        super.onPause();
        myApp.activityPaused();
    }

    @Override
    protected void onResume() {
        super.onResume();
        myApp.activityResumed();
    }
}

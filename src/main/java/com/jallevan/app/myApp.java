package com.jallevan.app;

import android.app.Application;

import com.tencent.android.tpush.XGPushConfig;

public class myApp extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // Turns off the push SDK's debug mode once, when the process starts.
        XGPushConfig.enableDebug(this, false);
    }

    // True while one of the app's screens is resumed; read from the location service's timer thread.
    private static volatile boolean activityVisible;

    public static boolean isActivityVisible() {
        return activityVisible;
    }

    public static void activityResumed() {
        activityVisible = true;
    }

    public static void activityPaused() {
        activityVisible = false;
    }
    
}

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
    
}

// Stand-in for UMeng social's UMShareAPI (com.umeng.socialize): a plain stand-in in which no platform is available, so every sign-in comes back cancelled.
package com.umeng.socialize;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.umeng.socialize.bean.SHARE_MEDIA;

public class UMShareAPI {

    /** The stand-in's own numbers for the action that a listener hears of (the app reads none). */
    private static final int ACTION_AUTH = 0;
    private static final int ACTION_INFO = 1;

    public static UMShareAPI get(Context context) {
        return new UMShareAPI();
    }

    /** No platform app is installed here. */
    public boolean isInstall(Activity activity, SHARE_MEDIA platform) {
        return false;
    }

    public void doOauthVerify(Activity activity, SHARE_MEDIA platform, UMAuthListener listener) {
        cancel(platform, ACTION_AUTH, listener);
    }

    public void getPlatformInfo(Activity activity, SHARE_MEDIA platform, UMAuthListener listener) {
        cancel(platform, ACTION_INFO, listener);
    }

    /** No platform screen was opened, so there is no result to hand on. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /** The platform is unavailable: the listener hears, on the main thread, that the user came back without signing in. */
    private static void cancel(final SHARE_MEDIA platform, final int action, final UMAuthListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onCancel(platform, action);
            }
        });
    }
}

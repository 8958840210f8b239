// Stand-in for XG push's XGPushManager (com.tencent.android.tpush): a plain stand-in that registers locally, with no push server.
package com.tencent.android.tpush;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

public class XGPushManager {

    private static final String PREFS = "tpush";
    private static final String TOKEN = "token";

    /** Registers the device for the account: the device keeps one token until it unregisters; the callback gets it on the main thread. */
    public static void registerPush(Context context, String account, final XGIOperateCallback callback) {
        SharedPreferences sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String token = sp.getString(TOKEN, null);
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
            sp.edit().putString(TOKEN, token).commit();
        }
        final String deviceToken = token;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess(deviceToken, 0);
            }
        });
    }

    /** Drops the device's registration; the next registration gets a new token. */
    public static void unregisterPush(Context context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove(TOKEN).commit();
    }
}

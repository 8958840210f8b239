/*
 * Registers the device for push under a user id through XGPushManager. On failure, it retries
 * itself from a new thread after a one-minute sleep. The retry counter is an instance field that
 * is never reset, so one RegisterXG schedules at most three delayed retries across all of its
 * calls.
 */
package io.common.utils;

import android.content.Context;
import android.util.Log;

import sccp.fecore.base.FEString;
import com.tencent.android.tpush.XGIOperateCallback;
import com.tencent.android.tpush.XGPushManager;

public class RegisterXG {
    int timeout_count = 0;

    /**
     * 腾讯信鸽推送中心，将app信息提交到云端
     */
    public void Register(Context context, String uid) {
        // A null context, or a uid that FEString.isFine rejects, skips registration entirely.
        if (FEString.isFine(uid) && context != null) {
            // 注册参数为App的Context和注册的账号
            XGPushManager.registerPush(context, uid,
                    new XGIOperateCallback() {
                        @Override
                        public void onSuccess(Object data, int flag) {
                            Log.d("TPush", "注册成功，设备token为：" + data);
                        }

                        @Override
                        public void onFail(Object data, int errCode, String msg) {
                            Log.d("TPush", "注册成功，设备token为：" + data);
                            // The check and the increment happen on the callback, not in the retry
                            // thread, so the count covers scheduled retries.
                            if (timeout_count < 3) {
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            // 1 * 60 * 1000 = 60000 ms, one minute; the sleep runs
                                            // on the new thread, not on the callback thread.
                                            Thread.sleep(1 * 60 * 1000);
                                            Register(context, uid);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }).start();
                                timeout_count++;
                            }
                        }
                    });
        }
    }
}

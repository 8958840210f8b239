/*
 * Runs on its own thread to fetch a captcha image over HTTP and post the result to a Handler. The
 * constructor reads key/value pairs into fields, and run builds a GET URL from them with
 * Fields.appUrl and Fields.appid. A decoded bitmap is sent with MSGWHAT; an IOException sends
 * FIELD with no object. Other failures are only logged, and the receiving handler gets nothing.
 */
package com.jallevan.app.activity.setting;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.jallevan.app.utils.Fields;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

public class VerificationPNG extends Thread {
    private String URL = Fields.appUrl;
    private String module = "";
    private String action = "";
    private String phone = "";
    private String access_token = "";
    private String app_signature = "";
    private String app_ts = "";
    private String sid = "";
    private Handler handler;
    private int status;
    private Context context;

    /**
     * Message codes that the receiving Handler checks in msg.what.
     */
    public static int MSGWHAT = 2;
    public static int FIELD = 3;
    /**
     * 验证码类型：登录、注册、忘记密码、绑定手机
     */
    public static int LOGIN = 4113 + 256;
    public static int REGISTER = 4369 + 4369;
    public static int FORGET = 4369 + 4369 + 4369;
    public static int BIND = 4369 + 4369 + 4369 + 4369;

    /**
     * Arguments are read as alternating key, value. Empty, null or odd-length lists leave every
     * field as "". Only the seven keys matched below are kept; others are ignored.
     */
    VerificationPNG(Context context, Handler handler, int status, String... args) {
        this.handler = handler;
        this.context = context;
        this.status = status;
        if (args == null || args.length == 0 || args.length % 2 == 1) {
            return;
        }
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("module")) {
                module = args[i + 1];
            }
            if (args[i].equals("action")) {
                action = args[i + 1];
            }
            if (args[i].equals("phone")) {
                phone = args[i + 1];
            }
            if (args[i].equals("access_token")) {
                access_token = args[i + 1];
            }
            if (args[i].equals("app_signature")) {
                app_signature = args[i + 1];
            }
            if (args[i].equals("app_ts")) {
                app_ts = args[i + 1];
            }
            if (args[i].equals("sid")) {
                sid = args[i + 1];
            }
        }
    }

    @Override
    public void run() {
        super.run();
        try {
            URL url = null;
            // Only the BIND status builds a URL; any other status leaves url null, so run sends no
            // message.
            if (status == BIND) {
                // 绑定验证码
                url = new URL(URL + "?" +
                        "module" + "=" + module + "&" +
                        "action" + "=" + action + "&" +
                        "appid" + "=" + Fields.appid + "&" +
                        "access_token" + "=" + access_token + "&" +
                        "app_signature" + "=" + app_signature + "&" +
                        "app_ts" + "=" + app_ts + "&" +
                        "code=" + phone + "&" +
                        "sid=" + sid);
            }
            if (url != null) {
                InputStream is = url.openStream();
                // decodeStream returns null for data it cannot decode; that case is only logged.
                Bitmap bitmap = BitmapFactory.decodeStream(is);
                is.close();
                if (is == null) {
                    Log.d("logd", "InputStream == null ");
                } else if (bitmap == null) {
                    Log.d("logd", "bitmap == null ");
                } else {
                    Message msg = handler.obtainMessage();
                    msg.what = MSGWHAT;
                    msg.obj = bitmap;
                    msg.sendToTarget();
                }
            }
        } catch (MalformedURLException e) {
            Log.v("logd", "url异常");
        } catch (IOException e) {
            //输入流获取失败
            Message msg = handler.obtainMessage();
            // The message goes out with obj unset, which tells the handler the download failed.
            msg.what = FIELD;
            msg.sendToTarget();
        }
    }


}

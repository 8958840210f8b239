/*
 * Runs the password step that follows phone verification, for registering, binding a phone, or
 * resetting a forgotten password, chosen by the "from" intent extra ("reg", "bind", or anything
 * else for reset). Pressing next checks both password fields and sends the matching HTTP request
 * under a per-instance message queue name. The queue is started in onCreate and stopped in
 * onDestroy, so every request and reply lives within that span. Each flow has its own Handler that
 * reads the JSON reply's code and then shows an error, switches the screen into a finished state
 * with the comfirm button, or moves on to another activity. An eye icon in both fields toggles
 * whether the passwords are shown as plain text.
 */
package com.jallevan.app.activity.register;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jallevan.app.R;
import com.jallevan.app.activity.LoginActivity;
import com.jallevan.app.activity.MainActivity;
import com.jallevan.app.tool.Tool;
import com.jallevan.app.utils.Fields;
import com.jallevan.app.utils.SPFields;
import com.jallevan.app.utils.SysApplication;
import com.jallevan.app.widget.ShowToast;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONException;
import org.json.JSONObject;

import sccp.fecore.base.FEJson;
import sccp.fecore.base.FELog;
import sccp.fecore.base.FEString;
import sccp.fecore.http.FEHttpContent;
import sccp.fecore.http.FEHttpRequest;
import sccp.fecore.notify.FEMessageQueue;

/**
 * The activity is its own click listener, so back, next and comfirm all pass through onClick and
 * are told apart by view id.
 */
public class InputPasswordActivity extends Activity implements View.OnClickListener {

    private TextView back, next, comfirm, title, tv_description, tv_show_text;
    private EditText et_pwd_1, et_pwd_2;
    private ShowToast showToast;
    /**
     * Built from the class name plus this instance's hashCode, so each instance has its own queue
     * name; the field is set at construction, before onCreate uses it.
     */
    private final String MESSAGEQUEUENAME = getClass().getName() + hashCode();
    /**
     * Lets onDestroy stop the queue only if onCreate got as far as starting it.
     */
    boolean isMessageQueuenStart = false;

    private LinearLayout ll_et_pwd_1, ll_et_pwd_2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.input_password);
        // Must run before setPassword or bindPhone, which post their requests under this queue
        // name.
        FEMessageQueue.startMessageQueue(MESSAGEQUEUENAME);
        isMessageQueuenStart = true;

        init();
    }

    private void init() {
        ll_et_pwd_1 = (LinearLayout) findViewById(R.id.ll_et_pwd_1);
        ll_et_pwd_2 = (LinearLayout) findViewById(R.id.ll_et_pwd_2);

        back = (TextView) findViewById(R.id.back);
        next = (TextView) findViewById(R.id.next);
        title = (TextView) findViewById(R.id.title);
        tv_description = (TextView) findViewById(R.id.tv_description);
        tv_show_text = (TextView) findViewById(R.id.tv_show_text);
        comfirm = (TextView) findViewById(R.id.comfirm);
        et_pwd_1 = (EditText) findViewById(R.id.et_pwd_1);
        et_pwd_2 = (EditText) findViewById(R.id.et_pwd_2);

        // 使用代码设置Drawable距离文本框的格式
        //获取显示睁开眼睛的drawable
        Drawable eye = getResources().getDrawable(R.mipmap.eye);
        // setCompoundDrawables draws the drawable at its bounds, so they must be set first; this
        // makes the icon 45 by 25 pixels.
        eye.setBounds(0, 0, 45, 25);//这里设置图片的大小
        et_pwd_1.setCompoundDrawables(null, null, eye, null);//画在右边
        et_pwd_2.setCompoundDrawables(null, null, eye, null);//画在右边

        back.setOnClickListener(this);
        next.setOnClickListener(this);
        comfirm.setOnClickListener(this);
        showToast = new ShowToast(InputPasswordActivity.this);
        // The caller must put the "from" extra in the intent: getStringExtra returns null when it
        // is absent, and calling equals on null throws. For any value other than "reg" or "bind",
        // the layout's default texts stay.
        if (getIntent().getStringExtra("from").equals("reg")) {
            title.setText("设置密码");
            tv_show_text.setText("输入你想要设置的密码");
        }
        if (getIntent().getStringExtra("from").equals("bind")) {
            title.setText("设置密码");
            tv_show_text.setText("密码由8-16位英文字母以及数字组成");
        }


        // API 21 以下去掉输入框背景，改为显示单独的横线
        if (Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.LOLLIPOP) {
            TextView line1 = (TextView) findViewById(R.id.line1);
            TextView line2 = (TextView) findViewById(R.id.line2);
            et_pwd_1.setBackground(null);
            et_pwd_2.setBackground(null);
            line1.setVisibility(View.VISIBLE);
            line2.setVisibility(View.VISIBLE);
        }

        // A one-element array lets both anonymous listeners change the same flag, so a toggle from
        // either field updates both fields together.
        boolean[] isShow = {false};
        // 监听输入框右侧图片点击事件，实现点眼睛 显示明文
        et_pwd_1.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Drawable drawable = et_pwd_1.getCompoundDrawables()[2];
                // Only ACTION_UP triggers the toggle; returning false leaves the touch to the
                // EditText, so focus and cursor placement still work.
                if (drawable != null && event.getAction() == MotionEvent.ACTION_UP) {
                    Log.d("logd", "event.getX() = " + event.getX() + "\net_pwd_1.getPaddingRight() = " + et_pwd_1.getPaddingRight() + "\ndrawable.getIntrinsicWidth() = " + drawable.getIntrinsicWidth());
                    etShowAndHide(event, drawable, isShow);
                }
                return false;
            }
        });

        et_pwd_2.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Drawable drawable = et_pwd_2.getCompoundDrawables()[2];
                if (drawable != null && event.getAction() == MotionEvent.ACTION_UP) {
                    Log.d("logd", "event.getX() = " + event.getX() + "\net_pwd_1.getPaddingRight() = " + et_pwd_2.getPaddingRight() + "\ndrawable.getIntrinsicWidth() = " + drawable.getIntrinsicWidth());
                    etShowAndHide(event, drawable, isShow);
                }
                return false;
            }
        });

    }

    /**
     * Counts a touch as hitting the eye when it lands right of width minus right padding minus the
     * drawable's intrinsic width. For example, with width 600, padding 20 and intrinsic width 48,
     * any x above 532 toggles. The geometry of et_pwd_1 is used for both fields.
     */
    private void etShowAndHide(MotionEvent event, Drawable drawable, boolean[] isShow) {
        if (event.getX() > et_pwd_1.getWidth() - et_pwd_1.getPaddingRight() - drawable.getIntrinsicWidth()) {

            // If the text is shown, both fields go back to masked input with the open-eye icon;
            // otherwise both switch to visible-password input with the closed-eye icon. The flag
            // is then flipped.
            if (isShow[0]) {
                et_pwd_1.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                et_pwd_2.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                //获取显示睁开眼睛的drawable
                Drawable show_eye = getResources().getDrawable(R.mipmap.eye);
                show_eye.setBounds(0, 0, 45, 25);//这里设置图片的大小
                et_pwd_1.setCompoundDrawables(null, null, show_eye, null);//画在右边
                et_pwd_2.setCompoundDrawables(null, null, show_eye, null);//画在右边
                isShow[0] = false;
            } else {
                et_pwd_1.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                et_pwd_2.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                //获取显示闭上眼睛的drawable
                Drawable cloed_eye = getResources().getDrawable(R.mipmap.eye_closed);
                cloed_eye.setBounds(0, 0, 45, 25);//这里设置图片的大小
                et_pwd_1.setCompoundDrawables(null, null, cloed_eye, null);//画在右边
                et_pwd_2.setCompoundDrawables(null, null, cloed_eye, null);//画在右边
                isShow[0] = true;
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back: {
                finish();
                break;
            }
            case R.id.comfirm: {
                // The comfirm button appears only after a bind or registration succeeds. After a
                // bind it just closes this screen. After a registration it closes the login screen
                // through its static reference, opens MainActivity, sets isLogin to true in the
                // "config" preferences, calls SysApplication exit, and then finishes.
                if (getIntent().getStringExtra("from").equals("bind")) {
                    if (this != null)
                        finish();
                } else {
                    if (LoginActivity.login != null) LoginActivity.login.finish();
                    Intent intent = new Intent(InputPasswordActivity.this, MainActivity.class);
                    startActivity(intent);
                    SharedPreferences sp = getSharedPreferences("config", Context.MODE_PRIVATE);
                    sp.edit().putBoolean("isLogin", true).commit();
                    SysApplication.getInstance().exit();
                    finish();
                }
                break;
            }
            case R.id.next: {
                // next only validates and sends a request; the result arrives later in one of the
                // handlers.
                setPassword();
                break;
            }
        }
    }

    /**
     * Checks run in this order: both fields must pass FEString.isFine, then each trimmed value
     * must be 8 to 16 characters long, then pwd_1 alone must pass Tool.isFinepws. For example,
     * "abc1234" (7 characters) gets the length toast, while "abc12345" (8 characters) moves on to
     * the format check. The two entries are not compared here; both are sent to the server.
     */
    private void setPassword() {
        String pwd_1 = et_pwd_1.getText().toString().trim();
        String pwd_2 = et_pwd_2.getText().toString().trim();
        if (FEString.isFine(pwd_1) && FEString.isFine(pwd_2)) {
            if (pwd_1.length() < 8 || pwd_1.length() > 16) {
                showToast.show("密码长度应为8-16位", Toast.LENGTH_LONG);
            } else {
                if (pwd_2.length() < 8 || pwd_2.length() > 16) {
                    showToast.show("密码长度应为8-16位", Toast.LENGTH_LONG);
                } else {
                    if (!Tool.isFinepws(pwd_1)) {
                        showToast.show("输入密码格式不正确", Toast.LENGTH_LONG);
                    } else {
                        /**
                         * 获取从上一个Activity发送过来的信息
                         */
                        String msgCode = getIntent().getStringExtra("msg_code");
                        // The same extra chooses the request: "reg" registers, "bind" binds the
                        // phone, and any other value resets the password. Each request's reply
                        // goes to its own handler.
                        String phoneNum = getIntent().getStringExtra("phone_num");
                        /**
                         * 判断是由注册、绑定手机还是找回密码过来的
                         */
                        if (getIntent().getStringExtra("from").equals("reg")) {
                            /*************************** 注册操作 **************************/
                            Tool.httpRegister(MESSAGEQUEUENAME, "register", initHandler(), phoneNum, pwd_1, pwd_2, msgCode);
                        } else if (getIntent().getStringExtra("from").equals("bind")) {
                            /*************************** 绑定手机 **************************/
                            bindPhone(phoneNum, pwd_1, pwd_2, msgCode);
                        } else {
                            /*************************** 找回密码操作 ***********************/
                            Tool.httpForget(MESSAGEQUEUENAME, "fortask", initForgetHandler(), phoneNum, pwd_1, pwd_2, msgCode);
                        }
                    }
                }
            }

        } else {
            showToast.show("输入密码格式不正确", Toast.LENGTH_LONG);
        }
    }

    // 绑定手机
    private void bindPhone(String phoneNum, String pwd1, String pwd2, String code) {
        // Preferences are read here for the stored access token and user secret, which sign the
        // request.
        SharedPreferences sp = getSharedPreferences(SPFields.SP_NAME_config, Context.MODE_PRIVATE);
        // The timestamp is built once and used both in the signature and as app_ts, so the two
        // values always match.
        String app_ts = "" + System.currentTimeMillis();
        // The reply comes back on this instance's queue and is handled by initBindHandler. The
        // signature is the MD5 of the stored user secret, then Fields.app_secret, then app_ts,
        // joined in that order.
        FEHttpRequest.PostJson(MESSAGEQUEUENAME, "bind_phone", initBindHandler(), Fields.cache_expire_sec_0, Fields.appUrl,
                "module", "user",
                "action", "bind_phone",
                "access_token", sp.getString(SPFields.ACCESS_TOKEN, ""),
                /*
                用户秘钥 + 与服务器约定好的一个秘钥 + 时间戳
                 */
                "app_signature", FEString.stringMD5(sp.getString(SPFields.SECRET, "") + Fields.app_secret + app_ts),
                "app_ts", app_ts,
                "appid", Fields.appid,
                "phone", phoneNum,
                "pwd1", pwd1,
                "pwd2", pwd2,
                "code", code
        );
    }


    /**
     * 该回调用于设置新密码后的回调
     */
    private Handler initForgetHandler() {
        // Created with the no-argument constructor from onClick's thread, so handleMessage runs on
        // the UI thread and can change views and start activities.
        Handler handler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                Log.v("boolean", (msg.what == FEHttpRequest.RequestHandlerMessageId) + "");
                // Messages with any what other than the HTTP reply id are ignored.
                if (msg.what == FEHttpRequest.RequestHandlerMessageId) {
                    // A reply that has no content, or whose content has no JSON object, ends the
                    // handling with only a log line.
                    FEHttpContent feHttpContent = (FEHttpContent) (msg.obj);


                    if (feHttpContent == null) {
                        Log.v("code", "code");
                        return;
                    }
                    JSONObject jo = feHttpContent.jsonObject;
                    if (jo == null) {
                        Log.v("code", "code");
                        return;
                    }
                    // -1 appears only in the log when "code" is missing or not an int.
                    int code = -1;
                    try {
                        code = jo.getInt("code");
                    } catch (JSONException e) {
                        Log.v("code", code + "");
                        return;
                    }
                    // Tool.ver_code decides whether the code counts as success. Among failures,
                    // only 10202, 10201 and 10002 have their own handling here: 10202 and 10201
                    // show a toast and finish, and 10002 calls SysApplication exit and then
                    // finishes.
                    if (!Tool.ver_code(code, InputPasswordActivity.this)) {

                        if (code == 10202) {
                            showToast.show("修改失败！两次输入的密码不一致 ", Toast.LENGTH_LONG);
                            finish();
                        }
                        if (code == 10201) {
                            showToast.show("修改失败！密码长度应为8-16位 ", Toast.LENGTH_LONG);
                            finish();
                        }
                        if (code == 10002) {
                            SysApplication.getInstance().exit();
                            finish();
                        }
                    } else {
                        // 重置密码成功后清除本地登录信息，返回登录页面再进行登录
                        showToast.show("密码修改成功", Toast.LENGTH_LONG);
                        // After a reset succeeds, the app-level exit and the login screen are
                        // closed first. The "config" preferences are then cleared, so the fresh
                        // LoginActivity starts without old login data.
                        SysApplication.getInstance().exit();
                        if (LoginActivity.login != null)
                            LoginActivity.login.finish();
                        getSharedPreferences("config", Context.MODE_PRIVATE).edit().clear().commit();
                        startActivity(new Intent(InputPasswordActivity.this,
                                LoginActivity.class));
                        finish();
                    }
                }
            }
        };
        return handler;
    }

    /**
     * 获取注册结果后的回调
     */
    private Handler initHandler() {
        // Same reply guards as the reset handler; only after a successful code does it go into the
        // nested data object.
        Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (msg.what == FEHttpRequest.RequestHandlerMessageId) {
                    FEHttpContent feHttpContent = (FEHttpContent) (msg.obj);


                    if (feHttpContent == null) {
                        return;
                    }
                    JSONObject jo = feHttpContent.jsonObject;
                    if (jo == null) {
                        return;
                    }

                    int code = 0;
                    try {
                        code = jo.getInt("code");
                    } catch (JSONException e) {

                        FELog.Std("error!");
                        return;
                    }
                    // On failure, 10202 and 10201 show a registration toast and finish, while
                    // 10002 only finishes, with no exit call.
                    if (!Tool.ver_code(code, InputPasswordActivity.this)) {
                        if (code == 10202) {
                            showToast.show("注册失败！两次输入的密码不一致 ", Toast.LENGTH_LONG);
                            finish();
                        }
                        if (code == 10201) {
                            showToast.show("注册失败！密码长度应为8-16位 ", Toast.LENGTH_LONG);
                            finish();
                        }
                        if (code == 10002) {
                            finish();
                        }
                    } else {
                        JSONObject data = null;
                        try {
                            data = jo.getJSONObject("data");
                        } catch (JSONException e) {

                            FELog.Std("error!");
                            return;
                        }
                        Log.v("code", code + "");
                        if (data != null) {
                            JSONObject obj_access_token;
                            JSONObject obj_user;
                            try {
                                // Both nested objects must parse; if either one fails, the handler
                                // returns before any success toast.
                                obj_access_token = data.getJSONObject("obj_access_token");
                                obj_user = data.getJSONObject("obj_user");
                                if (obj_access_token == null || obj_user == null) {
                                    return;
                                }
                            } catch (JSONException e) {
                                FELog.Std("error!!");
                                return;
                            }

                            String id = null;
                            String secret = null;

                            // This toast shows as soon as both objects parse, before id and secret
                            // are read, so it can appear even when a later check stops the login.
                            showToast.show("注册成功", Toast.LENGTH_LONG);

                            try {
                                id = obj_access_token.getString("id");
                                secret = obj_access_token.getString("secret");
                            } catch (JSONException e) {
                                // This failure is only logged and does not return; id or secret
                                // stays null, and the null checks below stop the flow.
                                FELog.Std("login code:json data obj_access_token.get('')  error!!!");
                            }
                            if (id == null) {
                                FELog.Std("login code:json data obj_access_token id is null !!!");
                            } else if (secret == null) {
                                FELog.Std("login code:json data obj_access_token secret is null !!!");
                            } else {
                                String user_id, gid, username, status;
                                try {
                                    user_id = obj_user.getString("id");
                                    gid = obj_user.getString("gid");
                                    username = obj_user.getString("username");
                                    status = obj_user.getString("status");
                                } catch (JSONException e) {
                                    FELog.Std("login code:json data obj_user.get('') error !!!");
                                    // Any missing user field returns here; after that, each null
                                    // field is logged on its own and nothing more happens.
                                    return;
                                }
                                if (gid == null) {
                                    FELog.Std("login code:json data obj_user gid is null !!!");
                                } else if (username == null) {
                                    FELog.Std("login code:json data obj_user username is null !!!");
                                } else if (status == null) {
                                    FELog.Std("login code:json data obj_user status is null !!!");
                                } else if (user_id == null) {
                                    FELog.Std("login code:json data obj_user user_id is null !!!");
                                } else {
                                    /******************** 登录成功 *****************/
                                    if (Tool.login(InputPasswordActivity.this, id, secret, user_id, gid, username, status)) {

                                        comfirm.setVisibility(View.VISIBLE);
                                        back.setVisibility(View.GONE);
                                        next.setVisibility(View.GONE);
                                        ll_et_pwd_1.setVisibility(View.GONE);
                                        ll_et_pwd_2.setVisibility(View.GONE);
                                        tv_show_text.setVisibility(View.GONE);
                                        tv_description.setText("你已成功完成注册，点击完成按钮跳转到竞猜首页");
                                        title.setText("注册完成");
                                    }
                                }
                            }
                        }
                    }
                }
            }
        };
        return handler;
    }

    /**
     * 绑定手机
     */
    private Handler initBindHandler() {
        Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (FEHttpRequest.RequestHandlerMessageId == msg.what) {
                    FEHttpContent feHttpContent = (FEHttpContent) (msg.obj);
                    // The two null checks are folded into one condition; if either fails, nothing
                    // is shown at all.
                    JSONObject resultJSONObject = feHttpContent == null ? null : feHttpContent.jsonObject;
                    if (feHttpContent != null && null != resultJSONObject) {
                        // 取出状态码
                        String code = FEJson.GetStringDefault(resultJSONObject, "none", "code");
                        // 取出消息描述，如果请求失败，这里会包含错误信息
                        String message = FEJson.GetStringDefault(resultJSONObject, "none", "msg");
                        // The result of this read is not used.
                        FEJson.GetStringDefault(resultJSONObject, "none", "data", "str_code");

                        Log.d("logd", "json = " + resultJSONObject.toString());

                        Log.d("logd", message);
                        Log.d("logd", code + "");
                        // 判断返回结果是否正常
                        if (TextUtils.isEmpty(code) || TextUtils.isEmpty(message)) {
                            Toast.makeText(getApplication(), "网络错误", Toast.LENGTH_SHORT).show();
                        } else if (TextUtils.equals(code, "none") || TextUtils.equals(message, "none")) {
                            // 没有取到状态码或消息描述时提示网络错误
                            Toast.makeText(getApplication(), "网络错误", Toast.LENGTH_SHORT).show();
                        } else {
                            // 不同的状态码，描述不一样
                            switch (code) {
                                // A code of "0" switches the screen to its bind-complete state,
                                // with the same hiding and showing as after a registration.
                                case "0":
                                    comfirm.setVisibility(View.VISIBLE);
                                    back.setVisibility(View.GONE);
                                    next.setVisibility(View.GONE);
                                    ll_et_pwd_1.setVisibility(View.GONE);
                                    ll_et_pwd_2.setVisibility(View.GONE);
                                    tv_show_text.setVisibility(View.GONE);
                                    tv_description.setText("你已成功完成手机绑定，点击按钮返回");
                                    title.setText("绑定成功");
                                    break;
                                default:
                                    // Other codes show the server message with the code appended
                                    // directly. For example, message "x" and code "5" show "x5".
                                    showToast.show(message + code, Toast.LENGTH_LONG);
                                    break;
                            }

                        }
                    }

                }
            }
        };
        return handler;
    }


    @Override
    public void onPause() {
        // Page timing for analytics: onPause ends the page that onResume started, and both use the
        // simple class name as the page key.
        super.onPause();//统计时长
        MobclickAgent.onPageEnd(getClass().getSimpleName());
        MobclickAgent.onPause(this);
    }

    @Override
    public void onResume() {
        super.onResume();//统计时长
        MobclickAgent.onPageStart(getClass().getSimpleName());
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onDestroy() {
        // The queue is stopped before super.onDestroy; after that, replies for this queue name
        // have nowhere to go.
        if (isMessageQueuenStart)
            FEMessageQueue.stopMessageQueue(MESSAGEQUEUENAME);

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Going back from registration also calls SysApplication exit; other flows only get the
        // default back behavior.
        if (getIntent().getStringExtra("from").equals("reg")) {
            SysApplication.getInstance().exit();
        }
        super.onBackPressed();

    }
}

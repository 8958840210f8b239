/*
 * Runs the bind-phone screen: the user types a number, taps next, solves an image captcha in a
 * popup, and on success moves to the SMS code entry screen. onCreate starts a message queue named
 * after this instance, then init wires the views and initHandler builds two handlers. ver_Handler
 * receives captcha bitmaps from VerificationPNG threads, and phoneHandler receives the HTTP reply
 * to the SMS request sent on that queue. The popup's controls use this activity as their click
 * listener, so onClick serves both the page and the popup. onDestroy stops the queue.
 */
package com.jallevan.app.activity.setting;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.jallevan.app.R;
import com.jallevan.app.activity.BaseActivity;
import com.jallevan.app.activity.register.InputCodeActivity;
import com.jallevan.app.tool.Tool;
import com.jallevan.app.utils.Fields;
import com.jallevan.app.utils.SPFields;
import com.jallevan.app.utils.SysApplication;
import com.jallevan.app.widget.ShowToast;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONObject;

import sccp.fecore.base.FEJson;
import sccp.fecore.base.FEString;
import sccp.fecore.http.FEHttpContent;
import sccp.fecore.http.FEHttpRequest;
import sccp.fecore.notify.FEMessageQueue;

/**
 *绑定手机
 */
public class BindPhone extends BaseActivity implements View.OnClickListener {

    private TextView back;
    private TextView next;
    private TextView country;
    private TextView title;
    private TextView tv_description;
    private EditText areaCode;
    private EditText phoneNum;

    private ShowToast showToast;
    private ImageView ver_img;                  //动态变化的验证码控件
    private TextView err;                       //验证码出错之后的提示文字
    private EditText ver_et;                    //验证码输入框
    private PopupWindow popupWindow;            //popupWindow容器
    /**
     * Adding the instance hashCode gives each activity instance its own queue name, so requests
     * and their cleanup in onDestroy stay per instance.
     */
    private String QUEUENAME = getClass().getName() + hashCode();
    /**
     * Lets onDestroy stop the queue only after onCreate has really started it.
     */
    private boolean isMessageQueuenStart = false;
    private Handler ver_Handler;
    private Handler phoneHandler;
    /**
     * Captcha success code; it must equal VerificationPNG.MSGWHAT, which is also 2, or loaded
     * images are never shown.
     */
    private final int MSGWHAT = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.input_phone_num);
        SysApplication.getInstance().addActivity(BindPhone.this);
        // The queue must be running before getVerPhone posts on it, so it is started before any
        // click can reach that code.
        FEMessageQueue.startMessageQueue(QUEUENAME);
        isMessageQueuenStart = true;
        init();
        initHandler();
    }

    private void initHandler() {
        // err, ver_img and ver_et are assigned only in initPopup, so both handlers rely on the
        // popup having been built first; every request that reaches them is sent from the popup.
        ver_Handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                int msgCode = msg.what;
                if (msgCode == MSGWHAT) {
                    Bitmap b = (Bitmap) msg.obj;
                    // A null bitmap shows the failure text, but setImageBitmap still runs with
                    // null and clears the old image.
                    if (b == null) {
                        err.setText("连接服务器失败");
                        err.setVisibility(View.VISIBLE);
                    }
                    ver_img.setImageBitmap(b);
                } else if (msgCode == VerificationPNG.FIELD) {
                    err.setText("连接服务器失败");
                    err.setVisibility(View.VISIBLE);
                }
            }
        };

        // Reads the JSON reply of get_bind_phone_sms and picks the next step from its "code"
        // field.
        phoneHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // Any message code other than the HTTP reply id is shown as a connection failure inside the
                // popup.
                if (FEHttpRequest.RequestHandlerMessageId != msg.what) {
                    err.setText("连接服务器失败");
                    err.setVisibility(View.VISIBLE);
                } else {
                    FEHttpContent feHttpContent = (FEHttpContent) msg.obj;
                    JSONObject resultJSONObject = feHttpContent == null ? null : feHttpContent.jsonObject;

                    // 检验返回内容
                    if (feHttpContent == null) {
                        err.setText("连接服务器失败");
                        err.setVisibility(View.VISIBLE);
                    } else if (resultJSONObject == null) {
                        err.setText("连接服务器失败");
                        err.setVisibility(View.VISIBLE);
                    } else {
                        //  解析返回参数
                        String code = FEJson.GetStringDefault(resultJSONObject, "none", "code");
                        String message = FEJson.GetStringDefault(resultJSONObject, "none", "msg");
                        String str_code = FEJson.GetStringDefault(resultJSONObject, "none", "data", "str_code");
                        Log.d("logd", "json = " + resultJSONObject.toString());
                        Log.d("logd", message);
                        Log.d("logd", code + "");
                        if (TextUtils.isEmpty(code) || TextUtils.isEmpty(message)) {
                            Toast.makeText(getApplication(), "网络错误", Toast.LENGTH_SHORT).show();
                            return;
                        }

                        if (TextUtils.equals(code, "none") || TextUtils.equals(message, "none")) {
                            Toast.makeText(getApplication(), "网络错误", Toast.LENGTH_SHORT).show();
                            return;
                        }


                        switch (code) {
                            // Success closes the popup and hands the str_code value from data,
                            // plus the typed number, to InputCodeActivity; "from"="bind"
                            // identifies the caller.
                            case "0":
                                dismissPopWindow();
                                //  跳转 验证码输入页面
                                showToast.show("短信已发送，请注意查收", Toast.LENGTH_LONG);
                                Intent intent = new Intent(BindPhone.this, InputCodeActivity.class);
                                intent.putExtra("from", "bind");
                                intent.putExtra("msg_code", str_code);
                                intent.putExtra("phone_num", phoneNum.getText().toString());
                                startActivity(intent);
                                break;
                            // Wrong captcha keeps the popup open, loads a new image and clears the
                            // input so the user can retry at once.
                            case "260090":
                                //  验证码错误
                                err.setText("验证码错误");
                                err.setVisibility(View.VISIBLE);
                                getVerPNG();
                                ver_et.setText("");
                                ver_et.setHint("请输入如图字符");
                                break;
                            // Any other code shows the server message with the code appended and
                            // closes the popup.
                            default:
                                showToast.show(message + code, 1000);
                                dismissPopWindow();
                                break;
                        }
                    }
                }
            }
        };
    }

    /**
     * Looks up the page views and sets the title; the description text is made invisible, not
     * gone, so it keeps its space in the layout.
     */
    private void init() {
        showToast = new ShowToast(this);
        back = (TextView) this.findViewById(R.id.back);
        next = (TextView) this.findViewById(R.id.next);
        country = (TextView) this.findViewById(R.id.country);
        title = (TextView) this.findViewById(R.id.title);
        tv_description = (TextView) this.findViewById(R.id.tv_description);
        areaCode = (EditText) this.findViewById(R.id.et_area_code);
        phoneNum = (EditText) this.findViewById(R.id.et_phone_num);
        back.setOnClickListener(this);
        next.setOnClickListener(this);
        title.setText("绑定手机");
        tv_description.setVisibility(View.INVISIBLE);
        // A one-element array, because the anonymous TextWatcher cannot assign to a local
        // variable.
        final String[] phoneText = {""};
        phoneNum.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // Every edit first resets the area code and country. Only an 11-character entry
                // starting with 13, 14, 15, 17 or 18 sets them back to +86 and 中国; at 10 or 12
                // characters they stay cleared.
                areaCode.setText("");
                country.setText("国家");
                phoneText[0] = phoneNum.getText().toString();
                if (phoneText[0].length() == 11 && (phoneText[0].startsWith("13") || phoneText[0].startsWith("14") || phoneText[0].startsWith("15") || phoneText[0].startsWith("17") || phoneText[0].startsWith("18"))) {
                    areaCode.setText("+86");
                    country.setText("中国");
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        // Below Lollipop the edit text backgrounds are removed and the separate line views are
        // shown in their place.
        if (Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.LOLLIPOP) {
            TextView line1 = (TextView) findViewById(R.id.line1);
            TextView line2 = (TextView) findViewById(R.id.line2);
            areaCode.setBackground(null);
            phoneNum.setBackground(null);
            line1.setVisibility(View.VISIBLE);
            line2.setVisibility(View.VISIBLE);
        }
    }

    // 验证码
    public void initPopup(final Context context, View title) {
        // Screen size in pixels drives the popup size below.
        DisplayMetrics metric = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metric);
        int width = metric.widthPixels;     // 屏幕宽度（像素）
        int height = metric.heightPixels;   // 屏幕高度（像素）

        View view = getLayoutInflater().inflate(R.layout.verdl_layout, null);
        TextView cancel = (TextView) view.findViewById(R.id.d_cancel);
        TextView submit = (TextView) view.findViewById(R.id.d_sub);
        // These fields are replaced each time the popup opens, so the handlers always update the
        // newest popup.
        ver_et = (EditText) view.findViewById(R.id.login_ver);
        ver_img = (ImageView) view.findViewById(R.id.ver_img);
        err = (TextView) view.findViewById(R.id.ver_err);
        // The context cast works only because the caller passes this activity, which implements
        // View.OnClickListener.
        ver_img.setOnClickListener((View.OnClickListener) context);
        getVerPNG();
        cancel.setOnClickListener((View.OnClickListener) context);
        submit.setOnClickListener((View.OnClickListener) context);
        // The popup is 82% of screen width and 30% of height; on 1080x1920 that is 885x576 after
        // the int cast drops the fraction.
        popupWindow = new PopupWindow(view, (int) (width * 0.82), (int) (height * 0.3));
        popupWindow.setAnimationStyle(android.R.style.Animation_Dialog);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(true);
        popupWindow.setTouchable(true);
        popupWindow.showAtLocation(title, Gravity.CENTER, 0, 0);
        popupWindow.setInputMethodMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        WindowManager.LayoutParams params = getWindow().getAttributes();
        // Dims the activity window behind the popup; the dismiss listener sets alpha back to 1.0.
        params.alpha = 0.4f;
        getWindow().setAttributes(params);
        // Dismissing by cancel, an outside touch or success all undim the window and reset the
        // captcha hint colour turned red by an empty submit.
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                WindowManager.LayoutParams params = getWindow().getAttributes();
                params.alpha = 1.0f;
                getWindow().setAttributes(params);
                ver_et.setHintTextColor(getResources().getColor(R.color.defult_et_ver));
            }
        });
    }

    private void dismissPopWindow() {
        // Dismisses only while the activity is not finishing.
        if (popupWindow != null && BindPhone.this != null) {
            if (!BindPhone.this.isFinishing()) {
                popupWindow.dismiss();
            }
        }
    }

    //   获取验证码图片
    private void getVerPNG() {
        SharedPreferences sp = getSharedPreferences(SPFields.SP_NAME_config, MODE_PRIVATE);
        // One timestamp feeds both app_ts and the signature, so the two always match.
        String time = System.currentTimeMillis() + "";
        // Each call starts a new thread. The signature is the MD5 of the stored secret,
        // Fields.app_secret and the timestamp joined in that order, and the image comes back
        // through ver_Handler.
        new VerificationPNG(BindPhone.this, ver_Handler, VerificationPNG.BIND,
                "module", "captcha",
                "action", "bind_phone",
                "access_token", sp.getString(SPFields.ACCESS_TOKEN, ""),
                "app_signature", FEString.stringMD5(sp.getString(SPFields.SECRET, "") + Fields.app_secret + time),
                "app_ts", time,
                "appid", Fields.appid,
                "code", phoneNum.getText().toString().trim(),
                "sid", VerificationPNG.BIND + "")
                .start();
    }

    private void getVerPhone() {
        String vercode = ver_et.getText().toString();
        // When FEString.isFine rejects the text, no request is sent; a red hint asks for the
        // captcha instead.
        if (!FEString.isFine(vercode)) {
            ver_et.setHint("验证码不能为空");
            ver_et.setHintTextColor(getResources().getColor(android.R.color.holo_red_dark));
        } else {
            SharedPreferences sp = getSharedPreferences(SPFields.SP_NAME_config, MODE_PRIVATE);
            String time = System.currentTimeMillis() + "";

            // Posted on this instance's queue; the reply, or a failure message id, reaches
            // phoneHandler. The signature is built the same way as in getVerPNG.
            FEHttpRequest.PostJson(
                    QUEUENAME,
                    "get_bind_phone_sms",
                    phoneHandler,
                    Fields.cache_expire_sec_0,
                    Fields.appUrl,
                    "module", "user",
                    "action", "get_bind_phone_sms",
                    "access_token", sp.getString(SPFields.ACCESS_TOKEN, ""),
                    "app_signature", FEString.stringMD5(sp.getString(SPFields.SECRET, "") + Fields.app_secret + time),
                    "app_ts", time,
                    "appid", Fields.appid,
                    "phone", phoneNum.getText().toString().trim(),
                    "code", ver_et.getText().toString().trim(),
                    "sid", VerificationPNG.BIND + ""
            );
        }
    }


    @Override
    public void onClick(View view) {
        // Page buttons (next, back) and popup controls (d_cancel, d_sub, ver_img) all arrive here.
        switch (view.getId()) {
            case R.id.d_cancel:
                dismissPopWindow();
                break;
            case R.id.d_sub:
                getVerPhone();
                break;
            // The number must be non-empty and pass Tool.isPhone before the captcha popup opens,
            // anchored on the title view.
            case R.id.next:
                if (BindPhone.this != null) {
                    if (TextUtils.equals(phoneNum.getText().toString().trim(), "")) {
                        showToast.show("请先输入手机号码", Toast.LENGTH_SHORT);
                        return;
                    }
                    if (!Tool.isPhone(phoneNum.getText().toString().trim())) {
                        showToast.show("请输入正确的手机号码", Toast.LENGTH_SHORT);
                        return;
                    }
                    initPopup(BindPhone.this, title);
                }
                break;
            case R.id.back:
                if (this != null) {
                    finish();
                }
                break;
            // Tapping the image clears the typed answer and fetches a fresh captcha.
            case R.id.ver_img:
                if (ver_img != null) {
                    ver_et.setHint("请输入如图字符");
                    ver_et.setText("");
                    getVerPNG();
                }
                break;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Ends analytics page tracking under the class simple name, paired with onPageStart in
        // onResume.
        MobclickAgent.onPageEnd(this.getClass().getSimpleName());
        MobclickAgent.onPause(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(this.getClass().getSimpleName());
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onDestroy() {
        // 关闭队列
        if (isMessageQueuenStart && QUEUENAME != null) {
            // Stops the queue started in onCreate when the activity is destroyed.
            FEMessageQueue.stopMessageQueue(QUEUENAME);
        }
        super.onDestroy();
    }

}

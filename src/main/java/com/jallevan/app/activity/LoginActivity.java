/*
 * Runs a phone-and-password login screen. onClick checks the fields, then sends a request through
 * Tool.httpLogin on this instance's own message queue, shows a progress popup and starts a timer
 * thread. The Handler built in initHandler then receives the captcha image, the timeout message
 * and the HTTP reply. A reply code that Tool.ver_code accepts leads to parsing the token and user
 * objects and calling Tool.login. Any other code picks a toast, the captcha dialog or a cooldown
 * popup. The WeChat, QQ and Sina buttons start third-party authorization, gated by a static flag
 * that cancelLoading resets.
 */
package com.jallevan.app.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.jallevan.app.R;
import com.jallevan.app.activity.setting.VerificationPNG;
import com.jallevan.app.activity.register.FindPwdActivity;
import com.jallevan.app.activity.register.RegisterActivity_2;
import com.jallevan.app.tool.Tool;
import com.jallevan.app.utils.Fields;
import com.jallevan.app.utils.ProgressLoading;
import com.jallevan.app.widget.ShowToast;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.UMAuthListener;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import sccp.fecore.base.FELog;
import sccp.fecore.base.FEString;
import sccp.fecore.http.FEHttpContent;
import sccp.fecore.http.FEHttpRequest;
import sccp.fecore.notify.FEMessageQueue;

public class LoginActivity extends Activity implements View.OnClickListener
{
    /**
     * These view fields are bound only in init, so they stay null when onCreate forwards an
     * already logged-in user.
     */
    EditText login_phone;
    EditText login_pws;
    TextView login_btn;
    TextView back;
    /**
     * ver_et, ver_img and err belong to the captcha dialog. initPopup sets them each time it
     * inflates the dialog, and they are null before the first dialog.
     */
    EditText ver_et;
    ImageView ver_img;
    TextView err;
    TextView re_pws;
    TextView reg;
    ImageView wechat;
    ImageView qq;
    ImageView sina;
    LinearLayout loginlayout;
    /**
     * Holds the thread from Tool.login_field. It is started after each login request and
     * interrupted by the handler once the HTTP reply arrives.
     */
    Thread loginTimer;
    /**
     * popupWindow is the captcha dialog, which dismissPopWindow closes. loginPopup is the progress
     * popup from Tool.initIng, and coolPopup is the cooldown popup from Tool.initCool.
     */
    PopupWindow popupWindow, loginPopup, coolPopup;
    /**
     * Created in initHandler and passed to every Tool request, so the replies, the captcha bitmap
     * and the timeout all arrive here.
     */
    private Handler handler;
    ShowToast showToast;
    /**
     * Captcha text from the dialog. It stays empty until the first captcha submit, then is kept
     * and sent with later login1 requests too.
     */
    String str_code = "";
    /**
     * Set by SinaLogin or QQLogin, and used by onActivityResult and umAuthListener.
     */
    UMShareAPI mShareAPI;
    /**
     * Starts at -1 and is set to 0 only when init runs. The login button sends nothing while it is
     * -1. Only a 10400 response raises it, so after four such responses (count 4) the next click
     * opens the captcha popup instead of sending a request.
     */
    int loginFailures = -1;//用户输入错误密码次数
    /**
     * Static reference to the running login screen. It is set only on the non-redirect path and
     * cleared in onDestroy, and WXLogin passes it to ProgressLoading.
     */
    public static LoginActivity login;
    /**
     * Static, so it is shared across instances. WXLogin sets it false, and while it is false the
     * WeChat, QQ and Sina buttons do nothing until cancelLoading sets it back to true.
     */
    private static boolean thirdLoginButtonIsNotPressed = true;
    /**
     * Class name plus hashCode gives each instance its own queue name. The queue is started in
     * onCreate and stopped in onDestroy.
     */
    private final String MESSAGEQUEUENAME = getClass().getName() + hashCode();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_layout);
        showToast = new ShowToast(this);
        // The queue starts before the logged-in check, so it also runs on the redirect path, and
        // onDestroy stops it either way.
        FEMessageQueue.startMessageQueue(MESSAGEQUEUENAME);
        // An already logged-in user goes straight to MainActivity. init is skipped, so views, the
        // handler and login stay null, and loginFailures stays -1.
        if (Tool.isLogin(this))
        {
            Intent main = new Intent(this, MainActivity.class);
            this.startActivity(main);
            this.finish();
        }
        else
        {
            // init must come before loginFailures is set to 0, so that the views and the handler
            // exist by the time the login button is allowed to send.
            init();
            loginFailures = 0;
            login = this;
        }
    }

    //初始化
    private void init()
    {
        // Binds the screen's views and registers this activity as the click listener for each
        // button; onClick then tells them apart by view id.
        loginlayout = (LinearLayout) this.findViewById(R.id.login_layout);
        login_btn = (TextView) this.findViewById(R.id.login_btn);
        back = (TextView) this.findViewById(R.id.back);
        re_pws = (TextView) this.findViewById(R.id.re_pws);
        reg = (TextView) this.findViewById(R.id.reg);
        wechat = (ImageView) this.findViewById(R.id.login_wechat);
        qq = (ImageView) this.findViewById(R.id.login_qq);
        sina = (ImageView) this.findViewById(R.id.login_sina);
        wechat.setOnClickListener(this);
        qq.setOnClickListener(this);
        sina.setOnClickListener(this);
        login_btn.setOnClickListener(this);
        back.setOnClickListener(this);
        re_pws.setOnClickListener(this);
        reg.setOnClickListener(this);
        login_phone = (EditText) this.findViewById(R.id.login_phone);
        login_pws = (EditText) this.findViewById(R.id.login_pws);
        // Build.VERSION.SDK is the API level as a string. Below LOLLIPOP (21), the two fields lose
        // their backgrounds and separate line views are shown under them.
        if (Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.LOLLIPOP)
        {
            TextView line1 = (TextView) findViewById(R.id.line1);
            TextView line2 = (TextView) findViewById(R.id.line2);
            login_phone.setBackground(null);
            login_pws.setBackground(null);
            line1.setVisibility(View.VISIBLE);
            line2.setVisibility(View.VISIBLE);
        }
        // The handler is created here because every request from onClick and initPopup passes it
        // to Tool.
        initHandler();
    }

    @Override
    public void onClick(View v)
    {
        // One listener serves the main screen, the captcha dialog and the cooldown popup. The
        // first ids form an else-if chain, and the checks from login_qq onward are separate ifs.
        int id = v.getId();
        if (R.id.login_btn == id)//登陆
        {
            String phone = login_phone.getText().toString();
            String pwd = login_pws.getText().toString();
            // Checks run in order: empty phone, empty password, password length, then phone
            // format. The first one that fails shows a toast and returns without sending.
            if (!FEString.isFine(phone))
            {
                showToast.show("\u624b\u673a\u53f7\u4e0d\u80fd\u4e3a\u7a7a", Toast.LENGTH_LONG);
                return;
            }
            if (!FEString.isFine(pwd))
            {
                showToast.show("\u5bc6\u7801\u4e0d\u80fd\u4e3a\u7a7a", Toast.LENGTH_LONG);
                return;
            }

            int pwslen = pwd.length();
            // The allowed length is 6 to 16 inclusive, so 5 or 17 characters are rejected. Only
            // the length is checked here.
            if (pwslen > 16 || pwslen < 6)
            {
                showToast.show("\u5bc6\u7801\u5fc5\u987b\u4e3a6-16\u4e2a\u5b57\u6bcd\u6216\u6570\u5b57\u5b57\u7b26\u7ec4\u5408", Toast.LENGTH_LONG);
                return;
            }

            boolean isphone = Tool.isPhone(phone);
            if (isphone == false)
            {
                showToast.show("\u624b\u673a\u683c\u5f0f\u4e0d\u6b63\u786e", Toast.LENGTH_LONG);
                return;
            }

            pwd = login_pws.getText().toString();
            // The != -1 check blocks clicks that arrive before init has set the count to 0.
            if (FEString.isFine(phone) && FEString.isFine(pwd) && loginFailures != -1)
            {
                // After four 10400 replies loginFailures is 4, so this opens the captcha dialog
                // and sends nothing. From 0 to 3 a login1 request is sent with the current
                // str_code.
                if (loginFailures > 3)
                {
                    initPopup(this, loginlayout);
                }
                else
                {
                    // The request goes out first. Then the progress popup is shown and the timer
                    // is built from the handler and 8L and started, so the handler can close the
                    // popup on either a reply or a timeout.
                    Tool.httpLogin(MESSAGEQUEUENAME, "login1", handler, phone, pwd, "", str_code);
                    loginPopup = Tool.initIng(this, loginlayout);
                    loginTimer = Tool.login_field(handler, 8L);
                    loginTimer.start();
                }
            }
        }
        else if (R.id.back == id)//后退
        {
            this.finish();
        }
        else if (R.id.re_pws == id)//忘记密码
        {
            Intent intent = new Intent(this, FindPwdActivity.class);
            startActivity(intent);
        }
        else if (R.id.reg == id)//立即注册
        {
            Intent intent = new Intent(this, RegisterActivity_2.class);
            startActivity(intent);
        }
        else if (R.id.login_wechat == id && thirdLoginButtonIsNotPressed)
        {
            IWXAPI api = WXAPIFactory.createWXAPI(this, null);
            // The WeChat SDK reports the API level the installed app supports. Anything below
            // 0x22000001 shows a toast and stops before WXLogin.
            int wxSdkVersion = api.getWXAppSupportAPI();

            if (wxSdkVersion < 0x22000001)
            {
                Toast.makeText(getApplicationContext(), "\u5fae\u4fe1\u672a\u5b89\u88c5\u6216\u7248\u672c\u4f4e", Toast.LENGTH_LONG).show();
                return;
            }
            WXLogin();
        }
        // Each of these checks the static flag as well, so a pending WeChat login blocks all three
        // third-party buttons.
        if (R.id.login_qq == id && thirdLoginButtonIsNotPressed)
        {
            QQLogin();
        }
        if (R.id.login_sina == id && thirdLoginButtonIsNotPressed)
        {
            SinaLogin();
        }
        if (R.id.d_cancel == id)//取消密码错误3次弹窗进行验证码验证
        {
            dismissPopWindow();
        }
        if (R.id.d_sub == id)//提交密码错误3次弹窗进行验证码验证
        {
            // An empty captcha turns the hint red and sends nothing. Otherwise the text goes into
            // str_code, where later login1 requests pick it up as well.
            String vercode = ver_et.getText().toString();
            if (!FEString.isFine(vercode))
            {
                ver_et.setHint("\u9a8c\u8bc1\u7801\u4e0d\u80fd\u4e3a\u7a7a");
                ver_et.setHintTextColor(this.getResources().getColor(android.R.color.holo_red_dark));
                return;
            }
            else
            {
                str_code = vercode;
            }
            // login2 rereads phone and password from the main fields and sends
            // VerificationPNG.LOGIN as a string. Its timer is built with 2L rather than 8L.
            Tool.httpLogin(MESSAGEQUEUENAME, "login2", handler, login_phone.getText().toString(), login_pws.getText().toString(), VerificationPNG.LOGIN + "", str_code);
            loginPopup = Tool.initIng(this, loginlayout);
            loginTimer = Tool.login_field(handler, 2L);
            loginTimer.start();
        }
        if (R.id.ver_img == id)//获取验证码图片
        {
            // ver_img is null until the first captcha dialog. Tapping the image asks Tool.initCode
            // for a new one, which comes back as a MSGWHAT message.
            if (ver_img == null)
            {
                return;
            }
            Tool.initCode(this, handler, VerificationPNG.LOGIN);
        }
        if (R.id.c_cancel == id)//冷却时间取消按钮
        {
            if (coolPopup == null)
            {
                return;
            }
            coolPopup.dismiss();
        }

        if (R.id.c_sub == id)//冷却时间提交按钮
        {
            // ACTION_DIAL opens the dialer prefilled with the phoneNum string resource; it does
            // not place the call.
            Intent callIntent = new Intent(Intent.ACTION_DIAL);
            callIntent.setData(Uri.parse("tel:" + getResources().getString(R.string.phoneNum)));
            startActivity(callIntent);
        }

    }

    //弹出窗
    public void initPopup(Context context, View parentLayout)
    {
        // The dialog is sized from screen metrics: on a 1080x1920 screen it is 810x576 pixels.
        DisplayMetrics metric = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metric);
        int width = metric.widthPixels; // 屏幕宽度（像素）
        int height = metric.heightPixels; // 屏幕高度（像素）

        View view = getLayoutInflater().inflate(R.layout.verdl_layout, null);
        TextView cancel = (TextView) view.findViewById(R.id.d_cancel);
        TextView submit = (TextView) view.findViewById(R.id.d_sub);
        ver_et = (EditText) view.findViewById(R.id.login_ver);
        ver_img = (ImageView) view.findViewById(R.id.ver_img);
        // context is cast to OnClickListener, so callers must pass this activity, and the dialog's
        // clicks then land in onClick.
        ver_img.setOnClickListener((View.OnClickListener) context);
        err = (TextView) view.findViewById(R.id.ver_err);
        // A fresh captcha image is requested as soon as the dialog is built, so every new dialog
        // shows a new code.
        Tool.initCode(this, handler, VerificationPNG.LOGIN);
        cancel.setOnClickListener((View.OnClickListener) context);
        submit.setOnClickListener((View.OnClickListener) context);

        //宽高为屏幕的0.75和0.3
        popupWindow = new PopupWindow(view, (int) (width * 0.75), (int) (height * 0.3));
        popupWindow.setAnimationStyle(android.R.style.Animation_Dialog);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(true);
        popupWindow.setTouchable(true);
        popupWindow.showAtLocation(parentLayout, Gravity.CENTER, 0, 0);
        popupWindow.setInputMethodMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // Dims the whole activity window to alpha 0.4 while the dialog is up.
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.alpha = 0.4f;
        getWindow().setAttributes(params);

        //设置popup关闭监听,在这里用于恢复屏幕透明度
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener()
        {
            @Override
            public void onDismiss()
            {
                WindowManager.LayoutParams params = getWindow().getAttributes();
                params.alpha = 1.0f;
                getWindow().setAttributes(params);
                // Also undoes the red hint from an empty submit and hides the error text shown
                // after captcha error replies.
                ver_et.setHintTextColor(getResources().getColor(R.color.defult_et_ver));
                err.setVisibility(View.INVISIBLE);
            }
        });
    }

    private void initHandler()
    {
        // A Handler created without a Looper binds to the creating thread, here the UI thread from
        // onCreate, so the view and popup changes below run there.
        handler = new Handler()
        {
            @Override
            public void handleMessage(Message msg)
            {
                super.handleMessage(msg);
                // MSGWHAT carries the captcha bitmap, 4 is the timeout from the timer thread, and
                // the HTTP reply id marks the server response.
                if (msg.what == VerificationPNG.MSGWHAT)
                {
                    Bitmap b = (Bitmap) msg.obj;
                    // Puts the captcha bitmap from Tool.initCode into the dialog's image view.
                    ver_img.setImageBitmap(b);
                }
                else
                {
                    if (msg.what == 4)//网络超时
                    {
                        showToast.show("\u767b\u5f55\u8d85\u65f6", Toast.LENGTH_LONG);
                        // The timeout closes the progress popup; if no progress popup exists, only
                        // the toast is shown.
                        if (loginPopup == null)
                        {
                            return;
                        }
                        loginPopup.dismiss();
                    }
                    if (msg.what == FEHttpRequest.RequestHandlerMessageId)//接受服务器返回的数据
                    {
                        // A reply ends the wait the timer was started for, so the timer thread is
                        // interrupted before the reply is parsed.
                        loginTimer.interrupt();
                        final FEHttpContent feHttpContent = (FEHttpContent) msg.obj;
                        if (feHttpContent == null)
                        {
                            showToast.show("\u4e0e\u670d\u52a1\u5668\u8fde\u63a5\u65ad\u5f00\uff0c\u8bf7\u91cd\u8bd5....", Toast.LENGTH_LONG);
                        }
                        else
                        {

                            final JSONObject jo = feHttpContent.jsonObject;
                            // A reply with no JSON, or with no integer code, is logged at most and
                            // then dropped here.
                            if (jo == null)
                            {
                                return;
                            }
                            FELog.Std(jo.toString());
                            int code;
                            try
                            {
                                code = jo.getInt("code");
                            }
                            catch (JSONException e)
                            {
                                e.printStackTrace();
                                return;
                            }
                            FELog.Std(code + "");

                            // Tool.ver_code decides the outcome. false sends the code to the
                            // switch below, and true goes on to parse the login data.
                            if (!Tool.ver_code(code, LoginActivity.this))
                            {
                                // The switch runs only when a progress popup exists; with
                                // loginPopup null, no code is handled at all.
                                if (loginPopup == null)
                                {
                                    return;
                                }
                                loginPopup.dismiss();
                                Log.d("logd", "login code: " + code);
                                switch (code)
                                {
                                    // 10302 and 10402 both close the captcha dialog and show the
                                    // cooldown popup, whose c_sub path dials the support number.
                                    case 10302:
                                        dismissPopWindow();
                                        coolPopup = Tool.initCool(LoginActivity.this, loginlayout);
                                        break;
                                    case 10400:
                                        showToast.show("\u624b\u673a\u53f7\u6216\u5bc6\u7801\u9519\u8bef", Toast.LENGTH_LONG);
                                        // This is the only code that counts toward the captcha
                                        // threshold (loginFailures > 3).
                                        loginFailures++;
                                        dismissPopWindow();
                                        break;
                                    case 10401:
                                        // 10401 shows a toast and closes the dialog, but does not
                                        // raise loginFailures.
                                        showToast.show("\u624b\u673a\u53f7\u6216\u5bc6\u7801\u9519\u8bef\u6b21\u6570\u5927\u4e8e\u7b49\u4e8e3\u6b21", Toast.LENGTH_SHORT);
                                        dismissPopWindow();
                                        break;
                                    case 10402:
                                        dismissPopWindow();
                                        coolPopup = Tool.initCool(LoginActivity.this, loginlayout);
                                        break;
                                    case 10500://弹出窗
                                        // The server asks for a captcha, so any open dialog is
                                        // closed and a new one built, which also fetches a new
                                        // image.
                                        dismissPopWindow();
                                        initPopup(LoginActivity.this, loginlayout);
                                        break;
                                    case 20000://图片验证码错误
                                        // 20000 and 20100 both fetch a new image, show the error
                                        // text and set the 0.4 dim again. 20001 does the same
                                        // without touching alpha.
                                        WindowManager.LayoutParams param = getWindow().getAttributes();
                                        param.alpha = 0.4f;
                                        getWindow().setAttributes(param);
                                        showToast.show("\u56fe\u7247\u9a8c\u8bc1\u7801\u9519\u8bef", Toast.LENGTH_LONG);
                                        Tool.initCode(LoginActivity.this, handler, VerificationPNG.LOGIN);
                                        err.setVisibility(View.VISIBLE);
                                        break;
                                    case 20001://图片验证码过期
                                        showToast.show("\u56fe\u7247\u9a8c\u8bc1\u7801\u5df2\u8fc7\u671f", Toast.LENGTH_LONG);
                                        Tool.initCode(LoginActivity.this, handler, VerificationPNG.LOGIN);
                                        err.setVisibility(View.VISIBLE);
                                        break;
                                    case 20100:
                                        showToast.show("\u56fe\u7247\u9a8c\u8bc1\u7801\u9519\u8bef", Toast.LENGTH_LONG);
                                        Tool.initCode(LoginActivity.this, handler, VerificationPNG.LOGIN);
                                        WindowManager.LayoutParams params = getWindow().getAttributes();
                                        params.alpha = 0.4f;
                                        getWindow().setAttributes(params);
                                        err.setVisibility(View.VISIBLE);
                                        break;
                                    default:
                                        // Any other code only closes the progress popup, which
                                        // already happened above the switch.
                                        break;
                                }

                            }
                            else
                            {
                                // Success path: the captcha dialog is closed, then
                                // data.obj_access_token gives id and secret, and data.obj_user
                                // gives id, gid, username and status. Any missing part is logged
                                // and ends the handler without logging in.
                                dismissPopWindow();
                                JSONObject data = null;

                                try
                                {
                                    data = jo.getJSONObject("data");
                                }
                                catch (JSONException e2)
                                {
                                    FELog.Std("login code:json data error!!!");
                                    Log.v("login code:", code + "");
                                    return;
                                }
                                if (data == null)
                                {
                                    FELog.Std("login code:json data is null!!!");
                                    return;
                                }

                                JSONObject token_json;
                                try
                                {
                                    token_json = data.getJSONObject("obj_access_token");
                                }
                                catch (JSONException e1)
                                {
                                    FELog.Std("login code:json data obj_access_token error!!!");
                                    return;
                                }
                                if (token_json == null)
                                {
                                    FELog.Std("login code:json data obj_access_token error!!!");
                                    return;
                                }
                                // id and secret start as null, so if getString throws they stay
                                // null and the checks below return.
                                String id = null, secret = null, gid, user_id, username, status;
                                try
                                {
                                    id = token_json.getString("id");
                                    secret = token_json.getString("secret");
                                }
                                catch (JSONException e)
                                {
                                    FELog.Std("login code:json data obj_access_token.get('')  error!!!");
                                }
                                if (id == null)
                                {
                                    FELog.Std("login code:json data obj_access_token id is null !!!");
                                    return;
                                }
                                if (secret == null)
                                {
                                    FELog.Std("login code:json data obj_access_token secret is null !!!");
                                    return;
                                }

                                JSONObject obj_user;
                                try
                                {
                                    obj_user = data.getJSONObject("obj_user");
                                }
                                catch (JSONException e)
                                {
                                    FELog.Std("login code:json data obj_user error !!!");
                                    return;
                                }

                                if (obj_user == null)
                                {
                                    FELog.Std("login code:json data obj_user is null !!!");
                                    return;
                                }
                                try
                                {
                                    user_id = obj_user.getString("id");
                                    gid = obj_user.getString("gid");
                                    username = obj_user.getString("username");
                                    status = obj_user.getString("status");
                                }
                                catch (JSONException e)
                                {
                                    FELog.Std("login code:json data obj_user.get('') error !!!");
                                    return;
                                }

                                if (gid == null)
                                {
                                    FELog.Std("login code:json data obj_user gid is null !!!");
                                    return;
                                }
                                if (username == null)
                                {
                                    FELog.Std("login code:json data obj_user username is null !!!");
                                    return;
                                }
                                if (status == null)
                                {
                                    FELog.Std("login code:json data obj_user status is null !!!");
                                    return;
                                }
                                if (user_id == null)
                                {
                                    FELog.Std("login code:json data obj_user user_id is null !!!");
                                    return;
                                }
                                // Only if Tool.login returns true does the screen open
                                // MainActivity, set isLogin in the private config preferences,
                                // record the sign-in by username and finish.
                                if (Tool.login(LoginActivity.this, id, secret, user_id, gid, username, status))
                                {
                                    Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                                    LoginActivity.this.startActivity(intent);
                                    showToast.show("\u767b\u5f55\u6210\u529f", Toast.LENGTH_LONG);
                                    SharedPreferences sp = getSharedPreferences("config", Context.MODE_PRIVATE);
                                    // commit writes the preference synchronously, before this
                                    // activity finishes.
                                    sp.edit().putBoolean("isLogin", true).commit();
                                    MobclickAgent.onProfileSignIn(username);
                                    LoginActivity.this.finish();
                                }
                            }
                        }
                    }
                }
            }

        };
    }

    //取消弹窗
    private void dismissPopWindow()
    {
        // Closes only the captcha dialog, and skips it when none was built or the activity is
        // finishing. loginPopup and coolPopup are closed elsewhere.
        if (popupWindow == null)
        {
            return;
        }
        if (this == null)
        {
            return;
        }
        if (this.isFinishing())
        {
            return;
        }
        popupWindow.dismiss();
    }

    /*
     * 新浪登录 */
    public void SinaLogin()
    {
        // Starts OAuth for Sina through the share API. The result comes back via onActivityResult
        // into mShareAPI and then to umAuthListener.
        mShareAPI = UMShareAPI.get(this);
        mShareAPI.isInstall(this, SHARE_MEDIA.SINA);
        mShareAPI.doOauthVerify(this, SHARE_MEDIA.SINA, umAuthListener);
    }

    /*
     * 微信登陆
     * */
    public void WXLogin()
    {
        // The loading overlay goes up and the static flag is cleared before the request is sent.
        // Third-party taps are then ignored until cancelLoading, which onResume calls when the
        // user comes back.
        ProgressLoading.showLoading(getApplicationContext(), login, login_btn, getWindow());
        thirdLoginButtonIsNotPressed = false;

        Log.d("logd", "ProgressLoading");
        IWXAPI api = WXAPIFactory.createWXAPI(this, null);
        // The app id is registered with the SDK before sendReq; the snsapi_userinfo scope asks for
        // access to the user's profile.
        api.registerApp(Fields.WEICHAT_APP_ID);
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        api.sendReq(req);
    }

    /*
     * qq登陆
     * */
    public void QQLogin()
    {
        // Same OAuth flow as SinaLogin but for QQ, sharing mShareAPI and umAuthListener.
        mShareAPI = UMShareAPI.get(this);
        mShareAPI.isInstall(this, SHARE_MEDIA.QQ);
        mShareAPI.doOauthVerify(this, SHARE_MEDIA.QQ, umAuthListener);
    }

    /**
     * Shared by the QQ and Sina OAuth flows. When onComplete gets null data, it calls
     * getPlatformInfo with itself as the listener, so it runs again with the profile map.
     */
    private UMAuthListener umAuthListener = new UMAuthListener()
    {
        @Override
        public void onComplete(SHARE_MEDIA platform, int action, Map<String, String> data)
        {
            if (data == null)
            {
                mShareAPI.getPlatformInfo(LoginActivity.this, platform, this);
            }
            else
            {
                if (platform == SHARE_MEDIA.SINA)
                {
                    // For Sina, the uid, refresh token and access token are read from the map into
                    // locals.
                    String openid = data.get("uid");
                    String refresh_token = data.get("refresh_token");
                    String access_token = data.get("access_token");
                }
                if (platform == SHARE_MEDIA.WEIXIN)
                {
                    //TODO WEICHAT LOGIN
                }
                if (platform == SHARE_MEDIA.QQ)
                {
                    //TODO QQLOGIN
                }
            }
        }

        @Override
        public void onError(SHARE_MEDIA platform, int action, Throwable t)
        {
            // Authorization errors and cancels each show a toast and leave the screen as it is.
            showToast.show("\u6388\u6743\u5931\u8d25", Toast.LENGTH_LONG);
        }

        @Override
        public void onCancel(SHARE_MEDIA platform, int action)
        {
            showToast.show("\u53d6\u6d88\u6388\u6743", Toast.LENGTH_LONG);
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Null result data shows a failure toast with resultCode. Any other result is handed to
        // mShareAPI, which SinaLogin or QQLogin must already have set.
        if (data == null)
        {
            Toast.makeText(getApplicationContext(), "\u767b\u9646\u5931\u8d25" + resultCode, Toast.LENGTH_SHORT).show();
        }
        else
        {
            mShareAPI.onActivityResult(requestCode, resultCode, data);
        }
    }

    public static void cancelLoading()
    {
        Log.d("logd", "cancelLoading()");
        // Static, so it can be called without an instance. It acts only while a WeChat login is
        // pending, closing the overlay and re-enabling the buttons, so repeated calls do nothing.
        if (thirdLoginButtonIsNotPressed == false)
        {
            ProgressLoading.cancelLoading();
            thirdLoginButtonIsNotPressed = true;
        }
    }


    @Override
    public void onPause()
    {
        super.onPause();
        // Page tracking in onPause pairs with onPageStart and onResume in onResume below.
        MobclickAgent.onPageEnd(getClass().getSimpleName());
        MobclickAgent.onPause(this);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Coming back from the WeChat app resumes this activity, which ends the pending-login
        // state.
        cancelLoading();
        MobclickAgent.onPageStart(getClass().getSimpleName());
        MobclickAgent.onResume(this);
    }

    /**
     * Saves nothing, and super is not called, so outState gets none of the framework's view state.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
    }

    @Override
    public void onBackPressed()
    {
        Log.d("logd", "onBackPressed()");
        // Backing out during a WeChat login also clears the overlay and the static flag.
        cancelLoading();
        super.onBackPressed();
    }

    @Override
    protected void onDestroy()
    {
        // The loading state is ended first, then this instance's queue is stopped and the static
        // reference cleared.
        cancelLoading();
        FEMessageQueue.stopMessageQueue(MESSAGEQUEUENAME);
        login = null;
        super.onDestroy();
    }
}

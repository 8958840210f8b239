/*
 * Main tabbed screen: onCreate starts a private message queue, builds the reply handlers, wires
 * four tab containers, opens the first tab, registers for push and one second later posts to
 * pop_handler, which runs the once-per-day version and sign-in checks. Every network call goes
 * through FEHttpRequest on queue QUENENAME with the same signed fields (access token id, MD5 of
 * stored secret plus app secret plus timestamp, and the timestamp), and its reply arrives in one
 * handler's handleMessage. The global-data reply updates the balance and slip badge, stores server
 * switches, and can chain to the red-package request, whose success refreshes global data again.
 * Nearly every method reads or writes the "config" SharedPreferences, and several reply codes wipe
 * them and return to login.
 */
package com.jallevan.app.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.jallevan.app.R;
import com.jallevan.app.activity.recharge.RechargeMainActivity;
import com.jallevan.app.fragment.FragmentBiFen_Test;
import com.jallevan.app.fragment.FragmentFaxian;
import com.jallevan.app.fragment.FragmentJingCai;
import com.jallevan.app.fragment.FragmentWo;
import com.jallevan.app.myApp;
import com.jallevan.app.service.UploadMsgService;
import com.jallevan.app.utils.Fields;
import com.jallevan.app.utils.SPFields;
import com.jallevan.app.utils.SysApplication;
import com.jallevan.app.widget.ShowUpdateDialog;
import com.tencent.android.tpush.XGIOperateCallback;
import com.tencent.android.tpush.XGPushManager;
import com.umeng.analytics.MobclickAgent;

import java.util.Calendar;

import org.json.JSONObject;

import sccp.fecore.base.FEJson;
import sccp.fecore.base.FEString;
import sccp.fecore.http.FEHttpContent;
import sccp.fecore.http.FEHttpRequest;
import sccp.fecore.notify.FEMessageQueue;
import sccp.utils.AppUtil;

/**
 * Extending FragmentActivity gives changeFragment the support fragment manager; implementing
 * OnClickListener lets initData register this one object on all seven clickable views.
 */
public class MainActivity extends FragmentActivity implements OnClickListener {
    /**
     * Built in onCreate from the class name plus hashCode, so each instance gets its own queue;
     * every request method checks it is non-null before posting, and onDestroy stops the queue by
     * this name.
     */
    private String QUENENAME = null;//消息队列名称
    /**
     * Receives replies to checkGlobal ("check_global"): balance, slip count and server switches.
     */
    private Handler handler;//消息处理
    /**
     * Receives replies to checkForUpdate ("check_android") and may open the update dialog.
     */
    private Handler update_handler;//消息处理
    /**
     * Not a network handler: onCreate sends it one empty message after a delay, and it decides
     * which daily requests to send.
     */
    private Handler pop_handler;//消息处理
    /**
     * Receives replies to checkForReward ("check_reward"), the daily sign-in.
     */
    private Handler reward_handler;//消息处理
    /**
     * Receives replies to checkForRedPackage ("safe_reward").
     */
    private Handler safe_reward_handler;//消息处理

    private FrameLayout jingcaiFl, bifenFl, faxianFl, woFl;
    private ImageView jingcaiIv, bifenIv, faxianIv, woIv;
    private TextView title, balanceCount, jingcaidan, jingcaiTv, bifenTv, faxianTv, woTv, slipCount;
    private FragmentJingCai fragmentJingcai;
    private FragmentBiFen_Test fragmentBifen;
    private FragmentFaxian fragmentFaxian;
    private FragmentWo fragmentWo;
    /**
     * These values must match the literal case labels 0 to 3 in changeFragment's switch; if one
     * changes alone, that tab would hide every fragment and show none.
     */
    private int FLAG_JingCai = 0, FLAG_BiFen = 1,
            FLAG_Faxian = 2, FLAG_Wo = 3;
    /**
     * Set to the most recently created instance in onCreate and handed to ShowUpdateDialog as its
     * activity.
     */
    public static Activity main;
    /**
     * Time of the previous back press in milliseconds; it starts at 0, so the first press always
     * lands in the toast branch of onBackPressed.
     */
    long lastTime;
    /**
     * Set only after the queue is started, so onDestroy stops only a queue this instance actually
     * started.
     */
    protected boolean isStartMessageQueue = false;

    /**
     * Made once in onCreate so that startUploadService and stopUploadService address the same
     * service.
     */
    Intent intent = null;
    /**
     * Counts scheduled push-registration retries for this instance; onFail schedules another only
     * while it is below 3.
     */
    int timeout_count = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.tabbar);
        SysApplication.getInstance().addActivity(this);
        // The queue must exist before any request is posted; the first one is sent by checkGlobal
        // in onResume, which runs after onCreate.
        QUENENAME = getClass().getName() + hashCode();//消息队列名称
        FEMessageQueue.startMessageQueue(QUENENAME);
        isStartMessageQueue = true;
        intent = new Intent(this, UploadMsgService.class);
        // Handlers are built before anything can post to them, and initView must run before
        // initData and clickJingCaiBtn, which dereference the view fields.
        initHandler();
        initView();
        initData();
        startUploadService();

        //保存上下文
        main = this;

        //默认选中竞彩
        clickJingCaiBtn();
        // Registration needs a stored "user_id", so a user without one is simply not registered.
        registerToXG();

        // The daily checks run one second after creation, on the thread that created pop_handler.
        pop_handler.sendEmptyMessageDelayed(0, 1000);
    }

    /**
     * 启动上传服务
     */
    private void startUploadService() {
        // The service starts only when the stored "open_location_report" is not "0"; a missing
        // value reads as "0". In this class the value is written only by handler's global-data
        // reply, which arrives after onCreate, so a new switch value is acted on at the next
        // creation.
        if (!TextUtils.equals(
                getSharedPreferences("config", Context.MODE_PRIVATE).getString("open_location_report", "0"), "0")) {
            if (intent != null) {
                startService(intent);
            }
        }
    }

    /**
     * 停止上传服务
     */
    private void stopUploadService() {
        // The switch is reread at destroy time, so whether stopService is called follows the
        // currently stored value rather than what startUploadService saw.
        if (!TextUtils.equals(
                getSharedPreferences("config", Context.MODE_PRIVATE).getString("open_location_report", "0"), "0")) {
            if (intent != null) {
                stopService(intent);
            }
        }
    }

    /**
     * Daily sign-in request; sent only from pop_handler when date_first_in differs from today's
     * day of month, and answered in reward_handler.
     */
    private void checkForReward() {
        if (QUENENAME != null && reward_handler != null) {
            SharedPreferences sp = this.getSharedPreferences("config", Context.MODE_PRIVATE);
            String access_token_secret = sp.getString("secret", "");
            String access_token_id = sp.getString("id", "");
            // One timestamp string feeds both the MD5 input and the "app_ts" field, so both must
            // come from this single reading.
            String time = System.currentTimeMillis() + "";
            FEHttpRequest.PostJson(QUENENAME,
                    "check_reward",
                    reward_handler,
                    Fields.cache_expire_sec_0,
                    Fields.appUrl,
                    "module", "task",
                    "action", "sign_in",
                    "appid", Fields.appid,
                    "app_signature", FEString.stringMD5(access_token_secret + Fields.app_secret + time),
                    "access_token", access_token_id,
                    "app_ts", time);
        }
    }


    /**
     * 判断是否有新版本
     */

    private void checkForUpdate() {
        // Sends the installed version code so the reply can say whether a newer build exists;
        // handled by update_handler.
        if (QUENENAME != null && update_handler != null) {
            SharedPreferences sp = this.getSharedPreferences("config", Context.MODE_PRIVATE);
            String access_token_secret = sp.getString("secret", "");
            String access_token_id = sp.getString("id", "");
            String time = System.currentTimeMillis() + "";
            FEHttpRequest.PostJson(QUENENAME,
                    "check_android",
                    update_handler,
                    Fields.cache_expire_sec_0,
                    Fields.appUrl,
                    "module", "appVersion",
                    "action", "check_android",
                    "appid", Fields.appid,
                    "app_signature", FEString.stringMD5(access_token_secret + Fields.app_secret + time),
                    "access_token", access_token_id,
                    "app_ts", time,
                    "version_code", AppUtil.getVerCode(this) + "");

            // The version code and name are logged after the request is queued; they play no part
            // in the request itself.
            Log.d("logd", "--version_code=" + AppUtil.getVerCode(this) + "");
            Log.d("logd", "--version_name=" + AppUtil.getVerName(this));
        }
    }

    /**
     * 网络访问回调处理
     */
    @SuppressLint("HandlerLeak")
    private void initHandler() {
        // Handles the global-data reply: the fields are read with "none" as the fallback for a
        // missing path, and that sentinel decides what gets updated.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                // Only messages whose what is the HTTP reply id are handled; all other what values are
                // ignored. The same check guards the other response handlers.
                if (FEHttpRequest.RequestHandlerMessageId == msg.what) {
                    // msg.obj carries the reply object for the request-reply message id checked
                    // above.
                    FEHttpContent feHttpContent = (FEHttpContent) msg.obj;
                    JSONObject resultJSONObject = feHttpContent.jsonObject;
                    if (feHttpContent == null || resultJSONObject == null) {
                        return;
                    } else {
                        // Each value falls back to "none" when its path is absent, so the later
                        // checks can tell "missing" apart from a real value such as "0".
                        String code = FEJson.GetStringDefault(resultJSONObject, "none", "code");
                        String message = FEJson.GetStringDefault(resultJSONObject, "none", "msg");
                        String balance = FEJson.GetStringDefault(resultJSONObject, "none", "data", "str_balance");
                        String slip_count = FEJson.GetStringDefault(resultJSONObject, "none", "data", "str_slip_count");
                        Log.d("logd", message);
                        Log.d("logd", "code:" + code);
                        Log.d("logd", "balance:" + balance);
                        Log.d("logd", "slip_count:" + slip_count);

                        // A reply whose code or msg is empty or missing shows a network-error
                        // toast and changes no view and no preference.
                        if (TextUtils.isEmpty(code) || TextUtils.isEmpty(message)) {
                            Toast.makeText(getApplication(), "网络错误", Toast.LENGTH_SHORT).show();
                            return;
                        }

                        if (TextUtils.equals(code, "none") || TextUtils.equals(message, "none")) {
                            Toast.makeText(getApplication(), "网络错误", Toast.LENGTH_SHORT).show();
                            return;
                        }

                        // The editor is opened for every valid reply; only code "0" writes through
                        // it, and the login-error codes hand it to reLogin to clear.
                        SharedPreferences sp = getSharedPreferences("config", MODE_PRIVATE);
                        Editor editor = sp.edit();

                        // Codes not listed here fall through the switch with nothing done.
                        switch (code) {
                            case "0":
                                // The red-package check is chained only when a balance arrives, so
                                // every successful refresh, including each onResume, asks
                                // checkForRedPackage whether today's request is still due.
                                if (!balance.equals("none")) {
                                    balanceCount.setText(balance);
                                    checkForRedPackage();
                                }
                                if (!slip_count.equals("none")) {
                                    // "0" hides the badge with INVISIBLE, which keeps its layout
                                    // space; any other value is shown as given, e.g. "3" makes "3"
                                    // visible.
                                    if (slip_count.equals("0")) {
                                        slipCount.setVisibility(View.INVISIBLE);
                                    } else {
                                        slipCount.setText(slip_count);
                                        slipCount.setVisibility(View.VISIBLE);
                                    }
                                }
                                // The server's switches: each one that the reply carries is stored;
                                // a missing one stays as it is.
                                for (String key : new String[]{"open_location_report", "show_check_upgrade", "show_charge_pannel"}) {
                                    String value = FEJson.GetStringDefault(resultJSONObject, "none", "data", key);
                                    if (!value.equals("none")) {
                                        editor.putString(key, value);
                                    }
                                }
                                // commit writes synchronously, so the stored switches are in place
                                // before any later read, such as the upload-service test at the
                                // next onCreate.
                                editor.commit();
                                break;
                            // These three codes toast only the raw code text and leave views and
                            // preferences untouched.
                            case "-999999998":
                                Toast.makeText(getApplication(), code, Toast.LENGTH_SHORT).show();
                                break;
                            case "-999999999":
                                Toast.makeText(getApplication(), code, Toast.LENGTH_SHORT).show();
                                break;
                            case "-999999997":
                                Toast.makeText(getApplication(), code, Toast.LENGTH_SHORT).show();
                                break;
                            // These four codes send the user to login; reLogin clears every key in
                            // "config", including token and day markers.
                            case "-100":
                                reLogin(editor);
                                break;
                            case "-101":
                                reLogin(editor);
                                break;
                            case "-9999":
                                reLogin(editor);
                                break;
                            case "-9998":
                                reLogin(editor);
                                break;
                        }// end switch
                    }// end else
                }//end if
            }
        };

        // Handles the version-check reply; it only ever opens the update dialog or forces a
        // re-login.
        update_handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                Log.d("logd", "mainActivity 升级提示");

                if (FEHttpRequest.RequestHandlerMessageId == msg.what) {
                    FEHttpContent feHttpContent = (FEHttpContent) msg.obj;
                    JSONObject resultJSONObject = feHttpContent.jsonObject;
                    if (feHttpContent == null || resultJSONObject == null) {
                        return;
                    } else {
                        Log.d("logd", "resultJSONObject=" + resultJSONObject);

                        String code = FEJson.GetStringDefault(resultJSONObject, "none", "code");
                        String message = FEJson.GetStringDefault(resultJSONObject, "none", "msg");

                        String version_name = FEJson.GetStringDefault(resultJSONObject, "none", "data", "obj_version", "version_name");
                        String version_code = FEJson.GetStringDefault(resultJSONObject, "none", "data", "obj_version", "version_code");
                        String version_string = FEJson.GetStringDefault(resultJSONObject, "none", "data", "obj_version", "version_string");
                        String download_url = FEJson.GetStringDefault(resultJSONObject, "none", "data", "obj_version", "download_url");
                        String is_force_update = FEJson.GetStringDefault(resultJSONObject, "none", "data", "obj_version", "is_force_update");
                        // A missing "is_latest" reads as 0, which the code below treats the same
                        // as "a newer version exists".
                        int is_latest = FEJson.GetInt(resultJSONObject, 0, "data", "obj_version", "is_latest");
                        Log.d("logd", message);
                        Log.d("logd", "code:" + code);
                        Log.d("logd", "version_name:" + version_name);
                        Log.d("logd", "version_code:" + version_code);
                        Log.d("logd", "version_string:" + version_string);
                        Log.d("logd", "download_url:" + download_url);
                        Log.d("logd", "is_force_update:" + is_force_update);
                        Log.d("logd", "is_latest:" + is_latest);

                        // As in handler, an empty or missing code or msg gives a network-error
                        // toast and stops here.
                        if (TextUtils.isEmpty(code) || TextUtils.isEmpty(message)) {
                            Toast.makeText(getApplication(), "网络错误", Toast.LENGTH_SHORT).show();
                            return;
                        }

                        if (TextUtils.equals(code, "none") || TextUtils.equals(message, "none")) {
                            Toast.makeText(getApplication(), "网络错误", Toast.LENGTH_SHORT).show();
                            return;
                        }

                        SharedPreferences sp = getSharedPreferences("config", MODE_PRIVATE);
                        Editor editor = sp.edit();

                        switch (code) {
                            case "0":
                                // The dialog opens only when code is "0", download_url passes
                                // FEString.isFine and is_latest is 0; e.g. is_latest 1 with a
                                // valid URL shows nothing.
                                if (FEString.isFine(download_url)) {
                                    if (is_latest == 0) {//有新版本可以更新
                                        // The dialog receives the activity, the balance view and
                                        // this window, followed by the reply fields as alternating
                                        // name and value strings.
                                        new ShowUpdateDialog(getApplicationContext(), main, balanceCount, getWindow(), is_latest, "version_name", version_name, "version_code", version_code, "version_string", version_string, "download_url", download_url, "is_force_update", is_force_update);
                                    }
                                }
                                break;
                            // These codes are accepted silently; unlike handler, the three large
                            // negative codes show no toast here.
                            case "150101":
                                break;
                            case "150102":
                                break;
                            case "-999999999":
                                break;
                            case "-999999998":
                                break;
                            case "-999999997":
                                break;
                            case "-9999":
                                // The four login-error codes toast the code with a re-login
                                // message before reLogin clears preferences and finishes.
                                Toast.makeText(getApplication(), "登录信息出错,请重新登录" + code, Toast.LENGTH_SHORT).show();
                                reLogin(editor);
                                break;
                            case "-9998":
                                Toast.makeText(getApplication(), "登录信息出错,请重新登录" + code, Toast.LENGTH_SHORT).show();
                                reLogin(editor);
                                break;
                            case "-100":
                                Toast.makeText(getApplication(), "登录信息出错,请重新登录" + code, Toast.LENGTH_SHORT).show();
                                reLogin(editor);
                                break;
                            case "-101":
                                Toast.makeText(getApplication(), "登录信息出错,请重新登录" + code, Toast.LENGTH_SHORT).show();
                                reLogin(editor);
                                break;
                        }// end switch
                    }// end else
                }//end if
            }
        };

        // Runs once per onCreate; it compares today's day of month (1 to 31) with stored markers
        // to decide which daily requests to send.
        pop_handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                int day;
                final Calendar c = Calendar.getInstance();
                day = c.get(Calendar.DAY_OF_MONTH);
                Log.d("logd", "today:" + day);
                SharedPreferences sp = getSharedPreferences("config", MODE_PRIVATE);
                // The default 0 never equals a real day of month, so a missing "date_day" always
                // lets the version check run.
                int date_day = sp.getInt("date_day", 0);
                if (date_day != day) {
                    checkForUpdate();
                }
                int date_first_in = sp.getInt("date_first_in", 0);
                // The day is recorded before the reply comes back; reward_handler resets it to 0
                // on any non-success code so a later creation can try the sign-in again.
                if (date_first_in != day) {//今天首次进入
                    checkForReward();
                    sp.edit().putInt("date_first_in", day).commit();
                }
            }
        };

        // Handles the sign-in reply: success shows a toast and refreshes global data so the new
        // balance is displayed.
        reward_handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                if (FEHttpRequest.RequestHandlerMessageId == msg.what) {
                    FEHttpContent feHttpContent = (FEHttpContent) msg.obj;
                    JSONObject resultJSONObject = feHttpContent.jsonObject;
                    if (feHttpContent == null || resultJSONObject == null) {
                        return;
                    } else {
                        Log.d("logd", "resultJSONObject=" + resultJSONObject);

                        String code = FEJson.GetStringDefault(resultJSONObject, "none", "code");

                        switch (code) {
                            case "0":
                                Toast.makeText(getApplicationContext(), "每日签到成功!", Toast.LENGTH_LONG).show();
                                checkGlobal();
                                break;
                            // Any other code, including a missing one read as "none", clears
                            // date_first_in to 0, which never matches a real day, so the next
                            // pop_handler run retries.
                            default:
                                SharedPreferences sp = getSharedPreferences("config", MODE_PRIVATE);
                                sp.edit().putInt("date_first_in", 0).commit();
                        }// end switch
                    }// end else
                }//end if
            }
        };

        // Handles the red-package reply: success refreshes global data, shows the reward dialog
        // and records today so the request is not repeated today.
        safe_reward_handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                if (FEHttpRequest.RequestHandlerMessageId == msg.what) {
                    FEHttpContent feHttpContent = (FEHttpContent) msg.obj;
                    JSONObject resultJSONObject = feHttpContent.jsonObject;
                    if (feHttpContent == null || resultJSONObject == null) {
                        return;
                    } else {
                        Log.d("logd", "resultJSONObject=" + resultJSONObject);

                        String code = FEJson.GetStringDefault(resultJSONObject, "none", "code");
                        SharedPreferences sp = getSharedPreferences("config", MODE_PRIVATE);

                        switch (code) {
                            case "0":
                                // Storing today's day below is what makes checkForRedPackage post
                                // nothing when checkGlobal's reply brings a new balance; other
                                // codes store nothing, so the next balance reply asks again.
                                checkGlobal();
                                showRedPackageDialog();
                                final Calendar c = Calendar.getInstance();
                                int day = c.get(Calendar.DAY_OF_MONTH);
                                sp.edit().putInt("date_day_redPackage", day).commit();
                                break;
                            default:
                        }// end switch
                    }// end else
                }//end if
            }
        };

    }

    /**
     * Called from handler whenever a balance arrives; it posts the "safe_reward" request only when
     * "date_day_redPackage" differs from today's day of month, and safe_reward_handler writes that
     * marker on success.
     */
    private void checkForRedPackage() {

        final Calendar c = Calendar.getInstance();
        SharedPreferences sp = getSharedPreferences(SPFields.SP_NAME_config, MODE_PRIVATE);
        int day = c.get(Calendar.DAY_OF_MONTH);
        Log.d("logd", "today:" + day);
        int date_day = sp.getInt("date_day_redPackage", 0);
        // A missing marker reads as 0, which is never a day of month, so the first balance reply
        // on a fresh install posts the request.
        if (date_day != day) {
            if (this != null && QUENENAME != null && safe_reward_handler != null) {

                String access_token_secret = sp.getString("secret", "");
                String access_token_id = sp.getString("id", "");
                String time = System.currentTimeMillis() + "";
                FEHttpRequest.PostJson(QUENENAME,
                        "safe_reward",
                        safe_reward_handler,
                        Fields.cache_expire_sec_0,
                        Fields.appUrl,
                        "module", "task",
                        "action", "safe_reward",
                        "appid", Fields.appid,
                        "app_signature", FEString.stringMD5(access_token_secret + Fields.app_secret + time),
                        "access_token", access_token_id,
                        "app_ts", time);
            }
        }
    }

    /**
     * Builds the reward dialog shown after a successful "safe_reward" reply.
     */
    private void showRedPackageDialog() {
        final AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.setCancelable(true);
        // show() comes before setContentView on the window because an AlertDialog sets up its
        // window content when first shown, which would replace a view set earlier.
        dialog.show();
        View view = LayoutInflater.from(this).inflate(R.layout.reward_less_100, null);
        TextView d_sub = (TextView) view.findViewById(R.id.d_sub);

        dialog.getWindow().setContentView(view);
        // The button only toasts and dismisses; no request is sent from here.
        d_sub.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(getApplicationContext(), "领取成功", Toast.LENGTH_LONG).show();
                dialog.dismiss();
            }
        });
    }

    /**
     * 重新登录
     */
    private void reLogin(Editor editor) {

        if (this != null) {
            //退回登录界面
            MobclickAgent.onProfileSignOff();
            // Login is started before the preferences are cleared and this activity finishes;
            // clear removes every key in "config", including token, user id, server switches and
            // day markers.
            startActivity(new Intent(this, LoginActivity.class));
            editor.clear();
            editor.commit();
            finish();
            return;
        }
    }

    /**
     * 初始化View控件
     */
    private void initView() {
        // All views come from the tabbar layout set in onCreate; every field found here is
        // dereferenced later without null checks, so an id missing from the layout would fail at
        // the first use.
        jingcaiFl = (FrameLayout) findViewById(R.id.fl_jingcai);
        bifenFl = (FrameLayout) findViewById(R.id.fl_bifen);
        faxianFl = (FrameLayout) findViewById(R.id.fl_faxian);
        woFl = (FrameLayout) findViewById(R.id.fl_wo);

        balanceCount = (TextView) findViewById(R.id.tv_bocaibi);
        slipCount = (TextView) findViewById(R.id.iv_jingcaidan_count);
        title = (TextView) findViewById(R.id.title);
        jingcaidan = (TextView) findViewById(R.id.iv_jingcaidan);
        jingcaiIv = (ImageView) findViewById(R.id.iv_jingcai);
        bifenIv = (ImageView) findViewById(R.id.iv_bifen);
        faxianIv = (ImageView) findViewById(R.id.iv_faxian);
        woIv = (ImageView) findViewById(R.id.iv_wo);
        jingcaiTv = (TextView) findViewById(R.id.tv_jingcai);
        bifenTv = (TextView) findViewById(R.id.tv_bifen);
        faxianTv = (TextView) findViewById(R.id.tv_faxian);
        woTv = (TextView) findViewById(R.id.tv_wo);

    }

    /**
     * 初始化数据
     */
    private void initData() {
        // All seven views route to the single onClick below, which dispatches on view id.
        jingcaiFl.setOnClickListener(this);
        bifenFl.setOnClickListener(this);
        faxianFl.setOnClickListener(this);
        woFl.setOnClickListener(this);
        jingcaidan.setOnClickListener(this);
        title.setOnClickListener(this);
        balanceCount.setOnClickListener(this);

    }


    @Override
    public void onClick(View v) {
        // Dispatch is by view id, so each id here must match one set up in initView.
        switch (v.getId()) {
            case R.id.title://滑至顶部
                // Tapping the title calls the page's scrollToTop script only while the first tab
                // is selected and its fragment has a web view.
                if (jingcaiFl.isSelected() && fragmentJingcai.webView != null) {
                    fragmentJingcai.webView.loadUrl("javascript:scrollToTop()");
                }
                break;
            // Tapping the balance opens the recharge screen; tapping the slip label opens the slip
            // screen.
            case R.id.tv_bocaibi://菠菜币点击事件
                if (this != null) {
                    startActivity(new Intent(this, RechargeMainActivity.class));
                }
                break;
            case R.id.iv_jingcaidan:// 进入竞彩单界面
                if (this != null) {
                    startActivity(new Intent(this, JingCaiDanActicity.class));
                }
                break;
            case R.id.fl_jingcai:// 点击了"竞彩"
                clickJingCaiBtn();
                break;
            case R.id.fl_bifen:// 点击了"比分"
                clickBifenBtn();
                break;
            case R.id.fl_faxian:// 点击了"发现"
                clickFaxianBtn();
                break;
            case R.id.fl_wo:// 点击了"我"
                clickWoBtn();
                break;
            default:
                break;
        }

    }

    /**
     * 点击竞彩按钮
     */
    private void clickJingCaiBtn() {
        // change fragment
        changeFragment(FLAG_JingCai);
        // setting system ui
        title.setText(getResources().getString(R.string.jingcai));
        // After the fragment switch, exactly one tab group is set selected, which drives its
        // selector drawables, with white text, while the other three are deselected with gray
        // text; the other three click methods follow the same pattern.
        jingcaiFl.setSelected(true);
        jingcaiIv.setSelected(true);
        jingcaiTv.setTextColor(getResources().getColor(R.color.white));
        bifenFl.setSelected(false);
        bifenIv.setSelected(false);
        bifenTv.setTextColor(getResources().getColor(R.color.textLessGray));
        faxianFl.setSelected(false);
        faxianIv.setSelected(false);
        faxianTv.setTextColor(getResources().getColor(R.color.textLessGray));
        woFl.setSelected(false);
        woIv.setSelected(false);
        woTv.setTextColor(getResources().getColor(R.color.textLessGray));
    }

    /**
     * 点击比分按钮
     */
    private void clickBifenBtn() {
        // change fragment
        changeFragment(FLAG_BiFen);
        // setting system ui
        title.setText(getResources().getString(R.string.bifen));
        // Same pattern as clickJingCaiBtn, with the second tab as the selected one.
        jingcaiFl.setSelected(false);
        jingcaiIv.setSelected(false);
        jingcaiTv.setTextColor(getResources().getColor(R.color.textLessGray));
        bifenFl.setSelected(true);
        bifenIv.setSelected(true);
        bifenTv.setTextColor(getResources().getColor(R.color.white));
        faxianFl.setSelected(false);
        faxianIv.setSelected(false);
        faxianTv.setTextColor(getResources().getColor(R.color.textLessGray));
        woFl.setSelected(false);
        woIv.setSelected(false);
        woTv.setTextColor(getResources().getColor(R.color.textLessGray));
    }

    /**
     * 点击发现按钮
     */
    private void clickFaxianBtn() {
        // change fragment
        changeFragment(FLAG_Faxian);
        // setting system ui
        title.setText(getResources().getString(R.string.faxian));
        // Same pattern, with the third tab selected.
        jingcaiFl.setSelected(false);
        jingcaiIv.setSelected(false);
        jingcaiTv.setTextColor(getResources().getColor(R.color.textLessGray));
        bifenFl.setSelected(false);
        bifenIv.setSelected(false);
        bifenTv.setTextColor(getResources().getColor(R.color.textLessGray));
        faxianFl.setSelected(true);
        faxianIv.setSelected(true);
        faxianTv.setTextColor(getResources().getColor(R.color.white));
        woFl.setSelected(false);
        woIv.setSelected(false);
        woTv.setTextColor(getResources().getColor(R.color.textLessGray));
    }

    /**
     * 点击我按钮
     */
    private void clickWoBtn() {
        // change fragment
        changeFragment(FLAG_Wo);
        // setting system ui
        title.setText(getResources().getString(R.string.profile));
        // Same pattern, with the fourth tab selected.
        jingcaiFl.setSelected(false);
        jingcaiIv.setSelected(false);
        jingcaiTv.setTextColor(getResources().getColor(R.color.textLessGray));
        bifenFl.setSelected(false);
        bifenIv.setSelected(false);
        bifenTv.setTextColor(getResources().getColor(R.color.textLessGray));
        faxianFl.setSelected(false);
        faxianIv.setSelected(false);
        faxianTv.setTextColor(getResources().getColor(R.color.textLessGray));
        woFl.setSelected(true);
        woIv.setSelected(true);
        woTv.setTextColor(getResources().getColor(R.color.white));
    }

    /**
     * 改变Framelayout的Fragment
     *
     * @param FLAG
     */
    private void changeFragment(int FLAG) {

        // No transactions are started once the activity is finishing, for example after reLogin
        // has called finish.
        if (isFinishing()) return;
        // 隐藏上一个Fragment
        if (FLAG != FLAG_JingCai && fragmentJingcai != null) {
            // Every existing fragment other than the target is hidden, each in its own
            // transaction; commitAllowingStateLoss lets this run even after the state has been
            // saved.
            getSupportFragmentManager().beginTransaction().hide(fragmentJingcai).commitAllowingStateLoss();
        }
        if (FLAG != FLAG_BiFen && fragmentBifen != null) {
            getSupportFragmentManager().beginTransaction().hide(fragmentBifen).commitAllowingStateLoss();
        }
        if (FLAG != FLAG_Faxian && fragmentFaxian != null) {
            getSupportFragmentManager().beginTransaction().hide(fragmentFaxian).commitAllowingStateLoss();
        }
        if (FLAG != FLAG_Wo && fragmentWo != null) {
            getSupportFragmentManager().beginTransaction().hide(fragmentWo).commitAllowingStateLoss();
        }
        // 显示目标Fragment
        switch (FLAG) {
            case 0:
                // Each fragment is created and added on first selection only and then kept in its
                // field, so later switches just hide and show it and it keeps its state.
                if (fragmentJingcai == null) {
                    fragmentJingcai = new FragmentJingCai();
                    fragmentJingcai.setActivity(this);
                    getSupportFragmentManager().beginTransaction().add(R.id.frame_content, fragmentJingcai).commitAllowingStateLoss();
                }
                getSupportFragmentManager().beginTransaction().show(fragmentJingcai).commitAllowingStateLoss();
                break;
            case 1:
                if (fragmentBifen == null) {
                    fragmentBifen = new FragmentBiFen_Test();
                    fragmentBifen.setActivity(this);
                    getSupportFragmentManager().beginTransaction().add(R.id.frame_content, fragmentBifen).commitAllowingStateLoss();
                }
                getSupportFragmentManager().beginTransaction().show(fragmentBifen).commitAllowingStateLoss();
                break;
            case 2:
                if (fragmentFaxian == null) {
                    fragmentFaxian = new FragmentFaxian();
                    fragmentFaxian.setActivity(this);
                    getSupportFragmentManager().beginTransaction().add(R.id.frame_content, fragmentFaxian).commitAllowingStateLoss();
                }
                getSupportFragmentManager().beginTransaction().show(fragmentFaxian).commitAllowingStateLoss();
                break;
            case 3:
                // Unlike the other three, this fragment is added without a setActivity call.
                if (fragmentWo == null) {
                    fragmentWo = new FragmentWo();
                    getSupportFragmentManager().beginTransaction().add(R.id.frame_content, fragmentWo).commitAllowingStateLoss();
                }
                getSupportFragmentManager().beginTransaction().show(fragmentWo).commitAllowingStateLoss();
                break;
            default:
                break;
        }
    }

    /**
     * Requests global data into handler; it runs on every onResume and after each successful
     * sign-in or red-package reply, and any exception from building or posting the request is
     * logged and dropped.
     */
    public void checkGlobal() {
        try {
            if (QUENENAME != null && handler != null) {
                SharedPreferences sp = this.getSharedPreferences("config", Context.MODE_PRIVATE);
                String access_token_secret = sp.getString("secret", "");
                String access_token_id = sp.getString("id", "");
                String time = System.currentTimeMillis() + "";
                FEHttpRequest.PostJsonRefresh(QUENENAME,
                        "check_global",
                        handler,
                        Fields.cache_expire_sec_0,
                        Fields.appUrl,
                        "module", "global",
                        "action", "data",
                        "appid", Fields.appid,
                        "app_signature", FEString.stringMD5(access_token_secret + Fields.app_secret + time),
                        "access_token", access_token_id,
                        "app_ts", time);
            }
        } catch (Exception e) {
            Log.d("logd", "###MianActivity获取全局信息出错### " + e.toString());

        }
    }


    //XG
    private void registerToXG() {
        SharedPreferences sp = this.getSharedPreferences("config", Context.MODE_PRIVATE);
        // A null default means a user without a stored id fails FEString.isFine and is not
        // registered.
        String uid = sp.getString("user_id", null);//获取用户id
        if (FEString.isFine(uid)) {
            XGPushManager.registerPush(this, uid, new XGIOperateCallback() {
                @Override
                public void onSuccess(Object data, int flag) {
                    Log.d("TPush", "注册成功，设备token为：" + data);
                }

                @Override
                public void onFail(Object data, int errCode, String msg) {
                    Log.d("TPush", "注册失败，错误码：" + errCode + ",错误信息：" + msg);
                    // A failure schedules one retry on a new thread that sleeps 60 seconds and
                    // then calls registerToXG again; with the counter capped at 3, four failures
                    // in a row mean the first attempt plus three retries, and the fourth failure
                    // schedules nothing.
                    if (timeout_count < 3) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    Thread.sleep(1000 * 60); // 60秒后重新注册
                                    registerToXG();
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


    /**
     * onPause 停止统计页面时间
     */
    @Override
    public void onPause() {
        super.onPause();
        // Page timing ends here and is restarted in onResume.
        myApp.activityPaused();
        MobclickAgent.onPageEnd(this.getClass().getSimpleName());
        MobclickAgent.onPause(this);
    }

    /**
     * onResume 开始统计页面时间
     */
    @Override
    protected void onResume() {
        super.onResume();
        myApp.activityResumed();
        // Every resume, including the first one after onCreate, refreshes the balance, slip badge
        // and switches.
        checkGlobal();
        MobclickAgent.onPageStart(this.getClass().getSimpleName());
        MobclickAgent.onResume(this);
    }

    /**
     * 两秒内再次按返回键退出应用
     */

    @Override
    public void onBackPressed() {
        // Two back presses within 2000 ms leave; e.g. a press at 0 ms toasts, and a second at 1500
        // ms exits, while one at 2500 ms toasts again and resets lastTime.
        if (System.currentTimeMillis() - lastTime < 2000) {

            SharedPreferences sp = this.getSharedPreferences("config", Context.MODE_PRIVATE);
            Editor editor = sp.edit();
            // While "isFirstIn" is still true or missing, it is set to false, analytics is told
            // the process is ending and the process exits; afterwards a double press only finishes
            // the activity.
            if (sp.getBoolean("isFirstIn", true)) {
                editor.putBoolean("isFirstIn", false);
                editor.commit();
                MobclickAgent.onKillProcess(this);
                System.exit(0);
            }
            finish();
        } else {
            lastTime = System.currentTimeMillis();
            Toast.makeText(getApplicationContext(), "再按一次退出应用", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onDestroy() {
        // The queue is stopped before the upload service and before super.onDestroy, and only when
        // this instance started it.
        if (QUENENAME != null && isStartMessageQueue) {
            FEMessageQueue.stopMessageQueue(QUENENAME);
        }
        stopUploadService();
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Only the default saving runs; the fragment fields and lastTime are not written to the
        // bundle.
        super.onSaveInstanceState(outState);
    }
}

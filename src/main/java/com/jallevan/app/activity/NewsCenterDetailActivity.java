/*
 * Shows one message in full, identified by the message_id extra from the launching intent.
 * onCreate starts a per-instance message queue, binds the views, builds the Handler and then
 * requests the detail. The reply arrives on the Handler, which fills in the title, content and
 * date on success, or routes to toasts or the login screen. The message container stays hidden
 * until a successful reply, and the queue is stopped in onDestroy. The screen also links to
 * FindPwdActivity and builds a HelpDialog from the kefu_dialog layout.
 */
package com.jallevan.app.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jallevan.app.R;
import com.jallevan.app.activity.register.FindPwdActivity;
import com.jallevan.app.utils.Fields;
import com.jallevan.app.utils.SPFields;
import com.jallevan.app.utils.SysApplication;
import com.jallevan.app.widget.HelpDialog;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONObject;

import sccp.fecore.base.FEJson;
import sccp.fecore.base.FEString;
import sccp.fecore.http.FEHttpContent;
import sccp.fecore.http.FEHttpRequest;
import sccp.fecore.notify.FEMessageQueue;

public class NewsCenterDetailActivity extends BaseActivity{

    private TextView tv_title;
    private TextView tv_content;
    private TextView tv_add_time;
    private TextView tv_edit_password;
    private TextView tv_kefu;
    /**
     * Per-instance queue name from the class name plus hashCode; it is null until onCreate, and
     * checkMsgDetail returns early while it is.
     */
    private String QUENENAME = null;
    protected boolean isStartMessageQueue = false;
    private Handler handler;
    /**
     * Id of the message to load, read from the launching intent in init; it is null when the extra
     * is absent.
     */
    private String message_id = null;
    private LinearLayout ll_show_msg;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.news_center_detail);
        SysApplication.getInstance().addActivity(this);
        QUENENAME = this.getClass().getName() + this.hashCode();
        FEMessageQueue.startMessageQueue(QUENENAME);
        isStartMessageQueue = true;
        // Order matters: init reads message_id and binds the views, initHandler creates the
        // handler, and checkMsgDetail returns without sending anything if handler is still null.
        init();
        initHandler();
        checkMsgDetail();
    }

    private void init() {
        tv_title = (TextView) findViewById(R.id.title);
        tv_content = (TextView) findViewById(R.id.content);
        tv_add_time = (TextView) findViewById(R.id.add_time);
        tv_edit_password = (TextView) findViewById(R.id.tv_edit_password);
        tv_kefu = (TextView) findViewById(R.id.tv_kefu);
        ll_show_msg = (LinearLayout) findViewById(R.id.ll_show_msg);
        // Hidden so empty views are not shown before the detail arrives; only the success branch
        // makes it visible.
        ll_show_msg.setVisibility(View.GONE);
        message_id = getIntent().getStringExtra("message_id");
        tv_edit_password.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(NewsCenterDetailActivity.this != null){
                    startActivity(new Intent(NewsCenterDetailActivity.this,FindPwdActivity.class));
                }
            }
        });
        // Captured here for the help click listener, which passes it to HelpDialog along with the
        // context, the inflated layout and the tapped view.
        Activity  activity = NewsCenterDetailActivity.this;
        tv_kefu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap inflates a fresh kefu_dialog layout and constructs a new HelpDialog;
                // the instance is not kept in a field.
                View mView = getLayoutInflater().inflate(
                        R.layout.kefu_dialog, null);
                HelpDialog
                        helpDialog = new HelpDialog(
                        NewsCenterDetailActivity.this, mView, activity,
                        tv_kefu);

            }
        });
        // Opening a message also clears the unread flag in the config preferences.
        cancelReadCircle();
    }

    /**
     * Without a message_id there is nothing to load, so the screen closes itself.
     */
    private void checkMsgDetail() {
        if (QUENENAME == null || handler == null) return;
        if(message_id == null){
            finish();
        }else{
            SharedPreferences sp = this.getSharedPreferences("config", MODE_PRIVATE);
            // Signed the same way as the list request: app_signature is the MD5 of the stored
            // secret preference, Fields.app_secret and app_ts. The reply comes back on handler
            // under the key message_detail.
            String ts = "" + System.currentTimeMillis();
            FEHttpRequest.GetJson(QUENENAME, "message_detail", handler, Fields.cache_expire_sec_0,
                    Fields.appUrl,"module", "message","action", "detail",
                    "appid", Fields.appid,
                    "app_signature", FEString.stringMD5(sp.getString("secret", "") + Fields.app_secret + ts),
                    "app_ts", ts,
                    "access_token", sp.getString("id", ""),
                    "message_id", message_id);
        }
    }

    private void initHandler() {
        // Created on the main thread in onCreate, so handleMessage can update views directly.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (FEHttpRequest.RequestHandlerMessageId == msg.what) {
                    FEHttpContent feHttpContent = (FEHttpContent) msg.obj;
                    JSONObject resultJSONObject = feHttpContent == null ? null : feHttpContent.jsonObject;
                    // A missing reply or one without JSON leaves the screen as it is, with the
                    // message container still hidden.
                    if(feHttpContent == null){

                    }else if (resultJSONObject == null) {

                    } else {
                        Log.d("logd", "json:" + resultJSONObject.toString());
                        String code = FEJson.GetStringDefault(resultJSONObject, "none", "code");
                        String msgContent = FEJson.GetStringDefault(resultJSONObject, "none", "msg");
                        // Every field is read from data.obj_message and defaults to "none" when
                        // that path is absent.
                        String id = FEJson.GetStringDefault(resultJSONObject, "none","data","obj_message","id");
                        String title = FEJson.GetStringDefault(resultJSONObject, "none","data","obj_message","title");
                        String content = FEJson.GetStringDefault(resultJSONObject, "none","data","obj_message","content");
                        String type = FEJson.GetStringDefault(resultJSONObject, "none","data","obj_message","type");
                        String function_type = FEJson.GetStringDefault(resultJSONObject, "none","data","obj_message","function_type");
                        String data = FEJson.GetStringDefault(resultJSONObject, "none","data","obj_message","data");
                        String status = FEJson.GetStringDefault(resultJSONObject, "none","data","obj_message","status");
                        String add_time = FEJson.GetStringDefault(resultJSONObject, "none","data","obj_message","add_time");
                        Log.d("logd", msgContent);
                        Log.d("logd", code + "");
                        switch (code) {
                            case "0": {
                                ll_show_msg.setVisibility(View.VISIBLE);
                                tv_title.setText(title);
                                tv_content.setText(content);
                                // Shows only the first 10 characters of add_time, and only when it
                                // is longer than that. Example: a 19-character value keeps
                                // characters 0 to 9, while the default "none" (4 characters)
                                // leaves the date view as the layout set it.
                                if(add_time.length()>10){
                                    tv_add_time.setText(add_time.substring(0,10));
                                }
                                break;
                            }
                            // Codes -100, -101, -9998, -9999 and 10000 prompt a re-login through
                            // toLoginActivity. The other listed codes, including 170100, and any
                            // unknown code only toast the server message with the code appended.
                            case "-100": {
                                Toast.makeText(getApplicationContext(), "登录信息出错,请重新登录" + code, Toast.LENGTH_SHORT).show();
                                toLoginActivity();
                                break;
                            }
                            case "-101": {
                                Toast.makeText(getApplicationContext(), "登录信息出错,请重新登录" + code, Toast.LENGTH_SHORT).show();
                                toLoginActivity();
                                break;
                            }
                            case "-9998": {
                                Toast.makeText(getApplicationContext(), "登录信息出错,请重新登录" + code, Toast.LENGTH_SHORT).show();
                                toLoginActivity();
                                break;
                            }
                            case "-9999": {
                                Toast.makeText(getApplicationContext(), "登录信息出错,请重新登录" + code, Toast.LENGTH_SHORT).show();
                                toLoginActivity();
                                break;
                            }
                            case "-999999997": {
                                Toast.makeText(getApplicationContext(), msgContent + code, Toast.LENGTH_SHORT).show();
                                break;
                            }
                            case "-999999998": {
                                Toast.makeText(getApplicationContext(), msgContent + code, Toast.LENGTH_SHORT).show();
                                break;
                            }
                            case "-999999999": {
                                Toast.makeText(getApplicationContext(), msgContent + code, Toast.LENGTH_SHORT).show();
                                break;
                            }
                            case "9000": {
                                Toast.makeText(getApplicationContext(), msgContent + code, Toast.LENGTH_SHORT).show();
                                break;
                            }
                            case "10000": {
                                Toast.makeText(getApplicationContext(), "登录信息出错,请重新登录" + code, Toast.LENGTH_SHORT).show();
                                toLoginActivity();
                                break;
                            }
                            case "170100": {
                                Toast.makeText(getApplicationContext(), msgContent + code, Toast.LENGTH_SHORT).show();
                                break;
                            }
                            default: {
                                Toast.makeText(getApplicationContext(), msgContent + code, Toast.LENGTH_SHORT).show();
                                break;
                            }
                        }
                    }
                }
            }
        };
    }


    /**
     * 清除未读消息标记
     */
    private void cancelReadCircle() {
        SharedPreferences sp = this.getSharedPreferences("config", MODE_PRIVATE);
        // commit writes synchronously, so the flag is stored before the method returns.
        sp.edit().putBoolean(SPFields.UNREAD, false).commit();
    }
    /**
     * Clears all config preferences, including the stored id and secret used for signing. It then
     * signs the analytics profile off, opens LoginActivity and calls SysApplication's exit.
     */
    private void toLoginActivity() {
        if(NewsCenterDetailActivity.this != null){
            SharedPreferences sp = NewsCenterDetailActivity.this.getSharedPreferences(
                    "config", MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            editor.clear();
            editor.commit();
            MobclickAgent.onProfileSignOff();
            startActivity(new Intent(NewsCenterDetailActivity.this, LoginActivity.class));
            SysApplication.getInstance().exit();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Analytics page timing is keyed on the simple class name, which onPageStart in onResume
        // also uses.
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
    public void onDestroy() {
        // Stops only a queue this instance started, before super.onDestroy runs.
        if(isStartMessageQueue){
            if(QUENENAME != null) FEMessageQueue.stopMessageQueue(QUENENAME);
        }
        super.onDestroy();
    }
}

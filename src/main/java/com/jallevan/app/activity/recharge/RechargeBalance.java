/*
 * Lets a signed-in user pick or type a recharge amount, then pays it through the WeChat SDK in two
 * server round trips. Once the agreement box is ticked, a tap on the pay view posts a submit_order
 * request, and its reply reaches postPayHandler. A success there stores the returned order id and
 * posts a pay request for it; that reply reaches handler, and a success there hands the returned
 * payment fields to the WeChat API. Both requests run on a per-instance message queue that is
 * started in onCreate and stopped in onDestroy. The payButtonIsNotPressed flag blocks a second
 * submission until a failure, cancelLoading or onResume clears it, and auth error codes wipe the
 * stored config and send the user to the login screen.
 */
package com.jallevan.app.activity.recharge;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jallevan.app.R;
import com.jallevan.app.activity.BaseActivity;
import com.jallevan.app.activity.LoginActivity;
import com.jallevan.app.utils.Fields;
import com.jallevan.app.utils.ProgressLoading;
import com.jallevan.app.utils.SysApplication;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONObject;

import sccp.fecore.base.FEJson;
import sccp.fecore.base.FEString;
import sccp.fecore.http.FEHttpContent;
import sccp.fecore.http.FEHttpRequest;
import sccp.fecore.notify.FEMessageQueue;

/**
 * 钱包充值页面
 */
public class RechargeBalance extends BaseActivity implements View.OnClickListener {
    /**
     * handler receives the pay reply and postPayHandler receives the submit_order reply. Both are
     * built in initHandler and are null-checked before each request is posted.
     */
    private Handler handler, postPayHandler;
    /**
     * Queue name built in onCreate from the class name and this instance's hash code, so two live
     * instances post to separate queues. Every request and the stop in onDestroy use it.
     */
    private String QUENENAME = null;
    /**
     * Lets onDestroy stop the queue only when onCreate got as far as starting it.
     */
    protected boolean isStartMessageQueue = false;    //记录是否开启消息线程
    private Context context;
    //微信支付按钮是否按下
    private boolean payButtonIsNotPressed = true;

    private LinearLayout btn_10, btn_30, btn_50, btn_100, btn_300, btn_500;
    private TextView tv_wechat_pay;
    private EditText editText;
    private CheckBox checkBox;

    /**
     * Static handle set to the newest instance in onCreate and passed to ProgressLoading as the
     * owner of the loading overlay.
     */
    public static Activity activity;

    //提交订单返回的订单ID
    private static String str_order_id;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.recharge_main);
        SysApplication.getInstance().addActivity(this);
        activity = this;
        context = this;
        QUENENAME = this.getClass().getName() + this.hashCode();
        // The queue must be running before any PostJson call names it. init and initHandler both
        // finish inside onCreate, so the views and handlers exist before any click can be
        // delivered.
        FEMessageQueue.startMessageQueue(QUENENAME);
        isStartMessageQueue = true;
        this.init();
        this.initHandler();
    }

    /**
     * Builds the two reply handlers, one per request stage. Both parse code and msg the same way;
     * they differ in which fields they read and in what a success triggers.
     */
    private void initHandler() {
        handler = new Handler(){
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch(msg.what){
                    // Only replies tagged with FEHttpRequest's request id are parsed. A null
                    // content or a missing JSON body hides the overlay and frees the button
                    // without a message.
                    case FEHttpRequest.RequestHandlerMessageId:
                        FEHttpContent content = (FEHttpContent)msg.obj;
                        if(content == null){
                            cancelLoading();
                            return;
                        }
                        JSONObject jsonObject = content.jsonObject;
                        if(jsonObject == null){
                            cancelLoading();
                            return;
                        }
                        // Each lookup falls back to the string none when its path is missing, so
                        // the checks below treat a missing code or msg like a network failure.
                        String code = FEJson.GetStringDefault(jsonObject,"none","code");
                        String msgInfo = FEJson.GetStringDefault(jsonObject,"none","msg");
                        // Payment fields come from data.obj_payment_data and are only used by the
                        // code 0 branch; timestamp falls back to 0 instead of none.
                        String appid = FEJson.GetStringDefault(jsonObject,"none","data","obj_payment_data","appid");
                        String partnerid = FEJson.GetStringDefault(jsonObject,"none","data","obj_payment_data","partnerid");
                        String prepayid = FEJson.GetStringDefault(jsonObject,"none","data","obj_payment_data","prepayid");
                        String packageValue = FEJson.GetStringDefault(jsonObject,"none","data","obj_payment_data","package");
                        String noncestr = FEJson.GetStringDefault(jsonObject,"none","data","obj_payment_data","noncestr");
                        int timestamp = FEJson.GetInt(jsonObject,0,"data","obj_payment_data","timestamp");
                        String sign = FEJson.GetStringDefault(jsonObject,"none","data","obj_payment_data","sign");
                        Log.d("logd","支付code:"+code);
                        Log.d("logd","message:"+msgInfo);
                        // An empty value and the none default both end here with the same network
                        // error toast and a freed button.
                        if(TextUtils.isEmpty(code) || TextUtils.isEmpty(msgInfo)){
                            cancelLoading();
                            Toast.makeText(getApplication(),"网络错误",Toast.LENGTH_SHORT).show();
                            return;
                        }
                        if(TextUtils.equals(code,"none") || TextUtils.equals(msgInfo,"none")){
                            cancelLoading();
                            Toast.makeText(getApplication(),"网络错误",Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // Code 0 is the only branch that leaves the overlay up and the button
                        // blocked, since the payment screen comes next. When this activity goes to
                        // the background and comes back, onPause hides the overlay and onResume
                        // frees the button.
                        switch(code){
                            case "0"://获取支付参数成功
                                sendPayReq(appid,partnerid,prepayid,packageValue,noncestr,timestamp,sign);
                                break;
                            case "-999999999"://模块不存在
                                cancelLoading();
                                Toast.makeText(getApplicationContext(),"模块不存在",Toast.LENGTH_SHORT).show();
                                break;
                            case "-999999997"://模块方法未定义
                                cancelLoading();
                                Toast.makeText(getApplicationContext(),"模块方法未定义",Toast.LENGTH_SHORT).show();
                                break;
                            case "-999999998": //未知异常
                                cancelLoading();
                                Toast.makeText(getApplicationContext(),"未知异常",Toast.LENGTH_SHORT).show();
                                break;
                            case "160001": //获取支付信息失败
                                cancelLoading();
                                Toast.makeText(getApplicationContext(),"获取支付信息失败",Toast.LENGTH_SHORT).show();
                                break;
                            case "160100": //缺少money参数
                                cancelLoading();
                                Toast.makeText(getApplicationContext(),"缺少money参数",Toast.LENGTH_SHORT).show();
                                break;
                            case "160101": //充值金额必须是大于0的整数
                                cancelLoading();
                                Toast.makeText(getApplicationContext(),"充值金额必须是大于0的整数",Toast.LENGTH_SHORT).show();
                                break;
                            case "160102": //充值金额不能超过1千万
                                cancelLoading();
                                Toast.makeText(getApplicationContext(),"充值金额不能超过1千万",Toast.LENGTH_SHORT).show();
                                break;
                            case "160200": //订单生成失败
                                cancelLoading();
                                Toast.makeText(getApplicationContext(),"订单生成失败",Toast.LENGTH_SHORT).show();
                                break;
                            case "160201": //订单不存在
                                cancelLoading();
                                Toast.makeText(getApplicationContext(),"订单不存在",Toast.LENGTH_SHORT).show();
                                break;
                            case "160202": //订单状态已改变，不能支付
                                cancelLoading();
                                Toast.makeText(getApplicationContext(),"订单状态已改变，不能支付",Toast.LENGTH_SHORT).show();
                                break;
                            // Auth failures go through toLoginActivity, which runs cancelLoading
                            // itself before clearing the config and leaving.
                            case "-100": //无效的appid
                                Toast.makeText(getApplicationContext(),"无效的appid",Toast.LENGTH_SHORT).show();
                                toLoginActivity();
                                break;
                            case "-101": //appid被禁止
                                Toast.makeText(getApplicationContext(),"appid被禁止",Toast.LENGTH_SHORT).show();
                                toLoginActivity();
                                break;
                            case "-9998": //无效的app_signature
                                Toast.makeText(getApplicationContext(),"无效的app_signature",Toast.LENGTH_SHORT).show();
                                toLoginActivity();
                                break;
                            case "-9999": //无效的access_token
                                Toast.makeText(getApplicationContext(),"无效的access_token",Toast.LENGTH_SHORT).show();
                                toLoginActivity();
                                break;
                            case "10000": //无效用户
                                Toast.makeText(getApplicationContext(),"无效用户",Toast.LENGTH_SHORT).show();
                                toLoginActivity();
                                break;
                            case "9000": //未定义的返回码
                                cancelLoading();
                                Toast.makeText(getApplicationContext(),"未定义的返回码",Toast.LENGTH_SHORT).show();
                                break;
                            default:
                                cancelLoading();
                                // Unlisted codes show msg with the code appended directly: for
                                // example, msg failed with code 7 gives the toast failed7.
                                Toast.makeText(getApplicationContext(),msgInfo+code,Toast.LENGTH_SHORT).show();
                                break;
                        }
                        break;
                    // Only an HTTP reply carries a response. Any other message hides the overlay and
                    // re-enables the button.
                    default:
                        cancelLoading();
                        break;
                }
            }
        };
        // Stage-one handler for submit_order replies. On success it reads data.str_order_id and
        // starts stage two.
        postPayHandler = new Handler(){
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch(msg.what){
                    case FEHttpRequest.RequestHandlerMessageId:
                        FEHttpContent content = (FEHttpContent)msg.obj;
                        if(content == null){
                            cancelLoading();
                            return;
                        }
                        JSONObject jsonObject = content.jsonObject;
                        if(jsonObject == null){
                            cancelLoading();
                            return;
                        }
                        String code = FEJson.GetStringDefault(jsonObject,"none","code");
                        String msgInfo = FEJson.GetStringDefault(jsonObject,"none","msg");
                        // Written to the static field on every parsed reply, failed ones included,
                        // so after a failed submit getOrderId may return none or whatever that
                        // reply held.
                        str_order_id = FEJson.GetStringDefault(jsonObject,"none","data","str_order_id");
                        Log.d("logd","支付code:"+code);
                        Log.d("logd","message:"+msgInfo);
                        Log.d("logd","支付订单ID:"+str_order_id);
                        if(TextUtils.isEmpty(code) || TextUtils.isEmpty(msgInfo)){
                            Toast.makeText(getApplication(),"网络错误",Toast.LENGTH_SHORT).show();
                            cancelLoading();
                            return;
                        }
                        if(TextUtils.equals(code,"none") || TextUtils.equals(msgInfo,"none")){
                            Toast.makeText(getApplication(),"网络错误",Toast.LENGTH_SHORT).show();
                            cancelLoading();
                            return;
                        }
                        // Unlike handler, this table has no cases for 160001, 160201 or 160202, so
                        // those codes fall to default and show msg plus code.
                        switch(code){
                            case "0":
                                // Code "0" without a usable order id is shown as a failed order.
                                if(FEString.isFine(str_order_id)){//获取订单成功
                                    // Chains the second request with the new order id. The overlay
                                    // stays up and the button stays blocked until handler settles
                                    // the reply.
                                    checkPayParam(str_order_id);
                                }else{
                                    cancelLoading();
                                    Toast.makeText(getApplication(),"订单生成失败",Toast.LENGTH_SHORT).show();
                                }
                                break;
                            case "-999999999"://模块不存在
                                cancelLoading();
                                Toast.makeText(getApplication(),"模块不存在",Toast.LENGTH_SHORT).show();
                                break;
                            case "-999999997"://模块方法未定义
                                cancelLoading();
                                Toast.makeText(getApplication(),"模块方法未定义",Toast.LENGTH_SHORT).show();
                                break;
                            case "-999999998": //未知异常
                                cancelLoading();
                                Toast.makeText(getApplication(),"未知异常",Toast.LENGTH_SHORT).show();
                                break;
                            case "160100": //缺少money参数
                                cancelLoading();
                                Toast.makeText(getApplication(),"缺少money参数",Toast.LENGTH_SHORT).show();
                                break;
                            case "160101": //充值金额必须是大于0的整数
                                cancelLoading();
                                Toast.makeText(getApplication(),"充值金额必须是大于0的整数",Toast.LENGTH_SHORT).show();
                                break;
                            case "160102": //充值金额不能超过1千万
                                cancelLoading();
                                Toast.makeText(getApplication(),"充值金额不能超过1千万",Toast.LENGTH_SHORT).show();
                                break;
                            case "160200": //订单生成失败
                                cancelLoading();
                                Toast.makeText(getApplication(),"订单生成失败",Toast.LENGTH_SHORT).show();
                                break;
                            case "-100": //无效的appid
                                Toast.makeText(getApplication(),"无效的appid",Toast.LENGTH_SHORT).show();
                                toLoginActivity();
                                break;
                            case "-101": //appid被禁止
                                Toast.makeText(getApplication(),"appid被禁止",Toast.LENGTH_SHORT).show();
                                toLoginActivity();
                                break;
                            case "-9998": //无效的app_signature
                                Toast.makeText(getApplication(),"无效的app_signature",Toast.LENGTH_SHORT).show();
                                toLoginActivity();
                                break;
                            case "-9999": //无效的access_token
                                Toast.makeText(getApplication(),"无效的access_token",Toast.LENGTH_SHORT).show();
                                toLoginActivity();
                                break;
                            case "10000": //无效用户
                                Toast.makeText(getApplication(),"无效用户",Toast.LENGTH_SHORT).show();
                                toLoginActivity();
                                break;
                            case "9000": //未定义的返回码
                                cancelLoading();
                                Toast.makeText(getApplication(),"未定义的返回码",Toast.LENGTH_SHORT).show();
                                break;
                            // Unknown codes show the server message with the code appended, as in
                            // handler.
                            default:
                                cancelLoading();
                                Toast.makeText(getApplication(),msgInfo+code,Toast.LENGTH_SHORT).show();
                                break;
                        }
                        break;
                    default:
                        cancelLoading();
                        break;
                }
            }
        };

    }

    /**
     * Looks up the six preset tiles, the pay view, the amount field and the agreement box, and
     * registers this activity as their click listener. It then keeps the tiles' selected state in
     * step with typed text.
     */
    private void init() {
        btn_10 = (LinearLayout) this.findViewById(R.id.btn_10);
        btn_30 = (LinearLayout) this.findViewById(R.id.btn_30);
        btn_50 = (LinearLayout) this.findViewById(R.id.btn_50);
        btn_100 = (LinearLayout) this.findViewById(R.id.btn_100);
        btn_300 = (LinearLayout) this.findViewById(R.id.btn_300);
        btn_500 = (LinearLayout) this.findViewById(R.id.btn_500);
        tv_wechat_pay = (TextView) this.findViewById(R.id.tv_wechat_pay);
        editText = (EditText) this.findViewById(R.id.edit_count);
        checkBox = (CheckBox) this.findViewById(R.id.checkbox);
        btn_10.setOnClickListener(this);
        btn_30.setOnClickListener(this);
        btn_50.setOnClickListener(this);
        btn_100.setOnClickListener(this);
        btn_300.setOnClickListener(this);
        btn_500.setOnClickListener(this);
        tv_wechat_pay.setOnClickListener(this);
        editText.setOnClickListener(this);
        // One-element array so the anonymous watcher can store the text seen before each change; a
        // plain local could not be reassigned inside it.
        final String[] text = {""};
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                text[0] = String.valueOf(editText.getText());
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any amount beginning with 0 is wiped: typing 0 or pasting 05 leaves an empty
                // field. setText re-enters this watcher with empty text and a non-empty previous
                // value, so it takes the else branch and clears every tile.
                if (editText.getText().toString().trim().startsWith("0")) {
                    Log.d("logd", "" + editText.getText().toString().trim().substring(0, 1));
                    editText.setText("");
                } else {
                    // Keeps the cursor at the end, including after the preset tiles set the text.
                    editText.setSelection(editText.getText().toString().length());
                    String[] strings = {"10", "30", "50", "100", "300", "500"};
                    // Nothing is matched when the field was empty before this change, so typing
                    // the first digit never touches the tiles. onClick calls the select method
                    // itself to cover that case.
                    if (!text[0].equals("")) {
                        if (editText.getText().toString().equals("10")) {
                            selecteTen();
                        }
                        if (editText.getText().toString().equals("30")) {
                            selectThirty();
                        }
                        if (editText.getText().toString().equals("50")) {
                            selectFifty();
                        }
                        if (editText.getText().toString().equals("100")) {
                            selectOneHundred();
                        }
                        if (editText.getText().toString().equals("300")) {
                            selectThreeHundred();
                        }
                        if (editText.getText().toString().equals("500")) {
                            selectFiveHundred();
                        }
                        // A preset match returns early so the tile just selected stays selected.
                        // Any other value deselects all six: 100 selects the hundred tile, and one
                        // more 0 making 1000 clears it.
                        for (int j = 0; j < strings.length; j++) {
                            if (String.valueOf(editText.getText()).equals(strings[j])) {
                                return;
                            }
                        }
                        btn_10.setSelected(false);
                        btn_30.setSelected(false);
                        btn_50.setSelected(false);
                        btn_100.setSelected(false);
                        btn_300.setSelected(false);
                        btn_500.setSelected(false);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /**
     * Preset tiles write their amount into the field, which runs the watcher, then select their
     * own tile so the highlight appears even when the field had been empty.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_10:
                editText.setText("10");
                selecteTen();
                break;
            case R.id.btn_30:
                editText.setText("30");
                selectThirty();
                break;
            case R.id.btn_50:
                editText.setText("50");
                selectFifty();
                break;
            case R.id.btn_100:
                editText.setText("100");
                selectOneHundred();
                break;
            case R.id.btn_500:
                editText.setText("500");
                selectFiveHundred();
                break;
            case R.id.btn_300:
                editText.setText("300");
                selectThreeHundred();
                break;
            case R.id.tv_wechat_pay:
                // The agreement box must be ticked and no submission may be in flight before a new
                // order starts. A repeated tap while a request runs is ignored without any
                // message.
                if (checkBox.isChecked()) {
                    Log.d("logd", "充值...");
                    if(payButtonIsNotPressed){//微信支付按钮是没有按下的状态
                        checkOrderId();
                    }
                } else {
                    Toast.makeText(getApplicationContext(), "请先阅读《菠菜币相关协议》", Toast.LENGTH_LONG).show();
                }

                break;
            default:
                break;
        }
    }

    /**
     * Starts stage one: it checks state and the amount, checks the installed WeChat API level,
     * shows the overlay and posts submit_order with the trimmed amount.
     */
    private void checkOrderId(){
        // Cleared at once so later taps are ignored. Every early return below sets it back to
        // true; otherwise only a failure reply, cancelLoading or onResume does.
        payButtonIsNotPressed = false;//是否处于正在确认参数的状态
        if(QUENENAME == null){
            payButtonIsNotPressed = true;
            return;
        }
        if(postPayHandler == null){
            payButtonIsNotPressed = true;
            return;
        }
        String money = editText.getText().toString().trim();
        // The amount is sent as typed text. The server's 1601xx codes report a missing,
        // non-positive or too-large value.
        if(!FEString.isFine(money)){
            payButtonIsNotPressed = true;
            Toast.makeText(getApplicationContext(),"输入金额格式不正确",Toast.LENGTH_SHORT).show();
            return;
        }

        IWXAPI api = WXAPIFactory.createWXAPI(this, null);
        // An API level below the fixed minimum stops here, before any request or overlay, with a
        // toast that covers both a missing app and an old one.
        int wxSdkVersion = api.getWXAppSupportAPI();
        if (wxSdkVersion < 0x22000001) {
            payButtonIsNotPressed = true;
            Toast.makeText(getApplicationContext(),"微信未安装或版本低", Toast.LENGTH_LONG).show();
            return;
        }
        SharedPreferences sharedPreferences = getSharedPreferences("config", Context.MODE_PRIVATE);
        // The millisecond time is sent as app_ts and also mixed into the signature, so each
        // request carries a different signature.
        String time = "" + System.currentTimeMillis();

        ProgressLoading.showLoading(this,activity,tv_wechat_pay,this.getWindow());

        // The signature is the MD5 of the stored secret, then Fields.app_secret, then the same
        // time string, in that order. access_token is the stored id, and missing prefs fall back
        // to empty strings.
        FEHttpRequest.PostJson(QUENENAME,"check_order_id",postPayHandler, Fields.cache_expire_sec_0, Fields.appUrl,
                "module", "payment",
                "action", "submit_order",
                "appid", Fields.appid,
                "app_signature", FEString.stringMD5(sharedPreferences.getString("secret", "") + Fields.app_secret + time),
                "app_ts", time,
                "access_token", sharedPreferences.getString("id", ""),
                "money",money);
    }

    /**
     * 检查支付配置参数
     * @param oid 订单ID
     */
    private void checkPayParam(String oid){
        // Stage two, called only from postPayHandler on success; it posts pay for the order id
        // with a fresh timestamp and signature. These guards reset the flag but leave up the
        // overlay that stage one showed.
        if(QUENENAME == null){
            payButtonIsNotPressed = true;
            return;
        }
        if(handler == null){
            payButtonIsNotPressed = true;
            return;
        }
        SharedPreferences sharedPreferences = getSharedPreferences("config", Context.MODE_PRIVATE);
        String time = "" + System.currentTimeMillis();

        // The reply goes to handler rather than postPayHandler, under the separate key
        // check_payment.
        FEHttpRequest.PostJson(QUENENAME,"check_payment",handler, Fields.cache_expire_sec_0, Fields.appUrl,
                "module", "payment",
                "action", "pay",
                "appid", Fields.appid,
                "app_signature", FEString.stringMD5(sharedPreferences.getString("secret", "") + Fields.app_secret + time),
                "app_ts", time,
                "access_token", sharedPreferences.getString("id", ""),
                "oid",oid);
    }

    /**
     * Each of the six select methods highlights one tile, clears the other five and focuses the
     * amount field; they differ only in which tile they pick.
     */
    private void selectFiveHundred() {
        btn_10.setSelected(false);
        btn_30.setSelected(false);
        btn_50.setSelected(false);
        btn_100.setSelected(false);
        btn_300.setSelected(false);
        btn_500.setSelected(true);
        editText.requestFocus();
    }

    private void selectThreeHundred() {
        btn_10.setSelected(false);
        btn_30.setSelected(false);
        btn_50.setSelected(false);
        btn_100.setSelected(false);
        btn_300.setSelected(true);
        btn_500.setSelected(false);
        editText.requestFocus();
    }

    private void selectOneHundred() {
        btn_10.setSelected(false);
        btn_30.setSelected(false);
        btn_50.setSelected(false);
        btn_100.setSelected(true);
        btn_300.setSelected(false);
        btn_500.setSelected(false);
        editText.requestFocus();
    }

    private void selectFifty() {
        btn_10.setSelected(false);
        btn_30.setSelected(false);
        btn_50.setSelected(true);
        btn_100.setSelected(false);
        btn_300.setSelected(false);
        btn_500.setSelected(false);
        editText.requestFocus();
    }

    private void selectThirty() {
        btn_10.setSelected(false);
        btn_30.setSelected(true);
        btn_50.setSelected(false);
        btn_100.setSelected(false);
        btn_300.setSelected(false);
        btn_500.setSelected(false);
        editText.requestFocus();
    }

    private void selecteTen() {
        btn_10.setSelected(true);
        btn_30.setSelected(false);
        btn_50.setSelected(false);
        btn_100.setSelected(false);
        btn_300.setSelected(false);
        btn_500.setSelected(false);
        editText.requestFocus();
    }

    /**
     * 跳转到登录页面
     */
    private void toLoginActivity(){
        // Hides the overlay and frees the button first, because the auth branches skip
        // cancelLoading.
        cancelLoading();
        if (this != null) {
            SharedPreferences sharedPreferences = getSharedPreferences("config", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            // Clearing config drops the stored secret and id, so later signatures and the
            // access_token fall back to empty until the user logs in again. commit writes
            // synchronously before the exit below.
            editor.clear();
            editor.commit();
            // Ends the analytics user profile together with the local session.
            MobclickAgent.onProfileSignOff();
            Intent intent = new Intent(this, LoginActivity.class);
            this.startActivity(intent);
            // Launches login before calling SysApplication's exit; this activity registered itself
            // there in onCreate.
            SysApplication.getInstance().exit();
        }
    }

    /**
     * Empty body with no super call, so the framework saves no state for this activity. A
     * recreated instance starts with a blank amount and no tile selected.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {

    }

    /**
     * 调用微信原生接口支付
     */
    private void sendPayReq(String appid,String partnerid,String prepayid,String packageValue,String noncestr,int timestamp,String sign) {
        // Published to the static Fields.WEICHAT_APP_ID before registering, using the id from the
        // server reply rather than a constant.
        Fields.WEICHAT_APP_ID = appid;
        IWXAPI api = WXAPIFactory.createWXAPI(this, null);
        api.registerApp(appid);
        PayReq req = new PayReq();

        req.appId = appid;
        req.partnerId = partnerid;
        req.prepayId = prepayid;
        req.packageValue = packageValue;
        req.nonceStr = noncestr;
        // PayReq takes the timestamp as text, so a missing field, read as 0, is sent as the string
        // 0.
        req.timeStamp = timestamp + "";
        req.sign = sign;
        // The overlay and the button flag stay as they are after sending; onPause, onResume or a
        // later reply resets them.
        api.sendReq(req);
    }

    /**
     * 获取全局订单ID
     * @return 全局订单ID
     */
    public static String getOrderId(){
        // Static, so it returns the id from the latest submit_order reply of any instance, or null
        // before the first one.
        return str_order_id;
    }

    /**
     * Shared by the failure branches: it hides the overlay and allows the next pay tap.
     */
    private void cancelLoading(){
        ProgressLoading.cancelLoading();
        payButtonIsNotPressed = true;
    }

    @Override
    protected void onDestroy() {
        //解除自身监听
        if(isStartMessageQueue){
            // Stops the queue named in onCreate; it is skipped when onCreate never started one.
            if(QUENENAME != null){
                FEMessageQueue.stopMessageQueue(QUENENAME);
            }
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Hides the overlay without resetting the flag, so taps stay blocked until onResume.
        ProgressLoading.cancelLoading();
        MobclickAgent.onPageEnd(this.getClass().getSimpleName());
        MobclickAgent.onPause(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Frees the pay button whenever the activity returns, for example after the payment screen
        // closes, even if no reply has arrived.
        payButtonIsNotPressed = true;
        MobclickAgent.onPageStart(this.getClass().getSimpleName());
        MobclickAgent.onResume(this);
    }

    @Override
    public void onBackPressed() {
        if(this != null){
            // Hides any overlay before the default back handling finishes the activity.
            ProgressLoading.cancelLoading();
            super.onBackPressed();
        }
    }
}

/*
 * Collects the recipient details for redeeming a store item and posts the order, with both the
 * form layout and the request chosen by the "goods_type" extra. onCreate starts a message queue
 * named after this instance, then init sets up the fields for one of five type codes and wires the
 * submit button to postOrder. postOrder validates the input, sets the pressed flag and posts a
 * signed JSON request whose reply arrives through the Handler built in initHandler. The reply code
 * either opens the status screen as success or failure, or clears the saved login and opens the
 * login screen. onDestroy stops the queue.
 */
package com.jallevan.app.activity.discover;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Message;
import android.text.Html;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.jallevan.app.R;
import com.jallevan.app.activity.BaseActivity;
import com.jallevan.app.activity.LoginActivity;
import com.jallevan.app.utils.Fields;
import com.jallevan.app.utils.SysApplication;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONObject;

import sccp.fecore.base.FEJson;
import sccp.fecore.base.FEString;
import sccp.fecore.http.FEHttpContent;
import sccp.fecore.http.FEHttpRequest;
import sccp.fecore.notify.FEMessageQueue;

//填写游戏账号
public class SelectGoodsType extends BaseActivity {

    /**
     * Receives the HTTP replies for requests posted under QUENENAME. It stays null until
     * initHandler runs at the end of onCreate.
     */
    private android.os.Handler handler;
    private TextView tv_description;
    private TextView tv_description_five;
    private TextView tv_submit;
    private EditText editText;
    private EditText editText_copy;
    private EditText editText_QQ;
    private EditText editText_backup;

    //模块标识
    private String VIRTUAL_QQ = "1";
    /**
     * These type codes are compared with TextUtils.equals against the "goods_type" extra. A null
     * or unknown extra matches none of them, so the layout keeps its XML defaults and postOrder
     * sends nothing.
     */
    private String VIRTUAL_PHONE = "2";
    private String VIRTUAL_GAME = "3";
    private String VIRTUAL_GAME_EXTEND = "4";
    private String VIRTUAL_PUBLIC = "5";

    /**
     * All three are read from the launching intent in init. goods_id and goods_number are sent
     * unchanged with every order request.
     */
    private String goods_id = null;
    private String goods_number = null;
    private String goods_type = null;
    /**
     * Set to true only after validation passes and a request is posted, so a rejected form can be
     * resubmitted. Nothing here sets it back to false, so each screen instance sends at most one
     * order.
     */
    private boolean pressed = false;
    /**
     * Class name plus hashCode, so each instance gets its own queue. It is passed to every
     * PostJson call and used again in onDestroy to stop the queue.
     */
    private String QUENENAME = null;
    /**
     * Lets onDestroy stop the queue only if onCreate actually started it.
     */
    protected boolean isStartMessageQueue = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.store_pay_confirm);
        SysApplication.getInstance().addActivity(this);
        // The queue must be started before any request is posted under this name.
        QUENENAME = this.getClass().getName() + hashCode();
        FEMessageQueue.startMessageQueue(QUENENAME);
        isStartMessageQueue = true;
        // init runs before initHandler, so handler is still null while the views are being set up.
        // postOrder only runs after a later tap, by which time the handler exists.
        init();
        initHandler();
    }

    private void init() {
        editText = (EditText)findViewById(R.id.editText);
        editText_copy = (EditText)findViewById(R.id.editText_copy);
        editText_QQ = (EditText)findViewById(R.id.editText_QQ);
        editText_backup = (EditText)findViewById(R.id.editText_backup);
        tv_submit = (TextView) findViewById(R.id.tv_submit);
        tv_description = (TextView) findViewById(R.id.tv_description);
        tv_description_five = (TextView) findViewById(R.id.tv_description_five);
        goods_id = getIntent().getStringExtra("goods_id");
        goods_number = getIntent().getStringExtra("goods_number");
        goods_type = getIntent().getStringExtra("goods_type");
        // QQ type: the two visible fields both take digits and must hold the same number, as
        // enforced in hasInputError.
        if (TextUtils.equals(goods_type, VIRTUAL_QQ)) {
            editText_QQ.setVisibility(View.GONE);
            editText_backup.setVisibility(View.GONE);
            tv_description.setVisibility(View.GONE);
            editText.setHint("充值QQ号");
            editText_copy.setHint("再次输入");
            editText.setInputType(InputType.TYPE_CLASS_NUMBER);
            editText_copy.setInputType(InputType.TYPE_CLASS_NUMBER);
        } else if (TextUtils.equals(goods_type, VIRTUAL_PHONE)) {
            editText_QQ.setVisibility(View.GONE);
            editText_backup.setVisibility(View.GONE);
            tv_description.setVisibility(View.GONE);
            editText.setHint("充值手机号");
            editText_copy.setHint("再次输入");
            editText.setInputType(InputType.TYPE_CLASS_NUMBER);
            editText_copy.setInputType(InputType.TYPE_CLASS_NUMBER);
        } else if (TextUtils.equals(goods_type, VIRTUAL_GAME)) {
            editText_QQ.setVisibility(View.GONE);
            editText_backup.setVisibility(View.GONE);
            editText_copy.setVisibility(View.GONE);
            editText.setHint("STEAM交易链接(必须)");
            // Built as HTML so the headings and bold black labels render as styled text in the
            // TextView.
            String str = "<h3><strong><font color" + " = " + "\"black\">" + "相关说明：" + "</font></strong>" + "</h3>" + "<h4><strong><font color" + " = " + "\"black\">" + "1.STEAM交易链接 " + "</font></strong>" + "</h4>" + "steam交易链接请务必填写正确，正确模板为 https://steamcommunity.com/tradeoffer/new/?partner=（steam id）&token=XXX（随机值）" + "<br/>" + "<br/>" + "请特别注意后面的&token=XXX一定要带上 " + "<br/>" + "<br/>【手机中获取steam交易链接方式】：" + "登录手机steam → 您与好友 → 库存 → 交易报价 → 右上位置的 “三”（刷新按钮下方）→ " + "谁能向我发送交易报价？ → （拉到底部） 交易URL 下方框内，长按复制。" + "<br/>" + "<br/>" + "<h4><strong><font color" + " = " + "\"black\">" + "2.客服QQ：123456789" + "</font></strong>" + "<h4>";
            CharSequence sequence = Html.fromHtml(str);
            tv_description.setText(sequence);
            // LinkMovementMethod makes any link spans in the rendered help text tappable.
            tv_description.setMovementMethod(LinkMovementMethod.getInstance());
        } else if (TextUtils.equals(goods_type, VIRTUAL_GAME_EXTEND)) {
            editText.setHint("IGXE商品链接(必须)");
            editText_copy.setHint("STEAM交易链接(必须)");
            String str = "<h3><strong><font color" + " = " + "\"black\">" + "其他商品兑换说明：" + "</font></strong>" + "</h3>" + "<h4><strong><font color" + " = " + "\"black\">" + "1.IGXE商品链接 " + "</font></strong>" + "</h4>" + "到www.igxe.cn网站找到您想兑换的物品，复制该物品网页链接，贴入上方『IGXE商品链接』处" + "<br/>" + "<br/>" + "<h4><strong><font color" + " = " + "\"black\">" + "2.STEAM交易链接" + "</font></strong>" + "</h4>" + "steam交易链接请务必填写正确，正确模板为 https://steamcommunity.com/tradeoffer/new/?partner=（steam id）&token=XXX（随机值）" + "<br/>" + "<br/>" + "请特别注意后面的&token=XXX一定要带上 " + "<br/>" + "<br/>" + "【手机中获取steam交易链接方式】：登录手机steam → 您与好友 → 库存 → 交易报价 → 右上位置的 “三”（刷新按钮下方）→ " + "谁能向我发送交易报价？ → （拉到底部） 交易URL 下方框内，长按复制。" + "<br/>" + "<br/>" + "<h4><strong><font color" + " = " + "\"black\">" + "3.兑换其他商品需增加5%溢价费（对比IGXE价格）" + "</font></strong>" + "</h4>" + "<h4><strong><font color" + " = " + "\"black\">" + "4.请保持联系QQ畅通，以便工作人员与您联系 " + "</font></strong>" + "</h4>" + "<h4><strong><font color" + " = " + "\"black\">" + "5.客服QQ：123456789" + "</font></strong>" + "</h4>";
            CharSequence sequence = Html.fromHtml(str);
            tv_description.setText(sequence);
            tv_description.setMovementMethod(LinkMovementMethod.getInstance());
        } else if (TextUtils.equals(goods_type, VIRTUAL_PUBLIC)) {
            editText_QQ.setVisibility(View.GONE);
            editText_backup.setVisibility(View.GONE);
            tv_description.setVisibility(View.GONE);
            tv_description_five.setVisibility(View.VISIBLE);
            editText.setHint("联系QQ");
            editText_copy.setHint("联系电话");
            editText.setInputType(InputType.TYPE_CLASS_NUMBER);
            editText_copy.setInputType(InputType.TYPE_CLASS_NUMBER);
        }
        tv_submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignores taps once an order has been posted, so a slow reply cannot lead to a
                // duplicate order.
                if(!pressed) {
                    postOrder();
                }
            }
        });
    }

    private void postOrder(){
        // Every field is trimmed, so whitespace-only input reaches the checks as an empty string.
        String extend_1 = editText.getText().toString().trim();
        String extend_2 = editText_copy.getText().toString().trim();
        String extend_3 = editText_QQ.getText().toString().trim();
        String extend_4 = editText_backup.getText().toString().trim();
        // Both values are set in onCreate. If either is missing, the tap does nothing and shows no
        // message.
        if ((QUENENAME != null)&&(handler != null)) {
            // The "config" preferences supply "secret" for the signature and "id" as the access
            // token. A missing key gives an empty string.
            SharedPreferences sp = getSharedPreferences("config", Context.MODE_PRIVATE);
            // The same millisecond timestamp string is sent as app_ts and mixed into the
            // signature, so both must come from this one value.
            String app_ts = "" + System.currentTimeMillis();
            //单账号类的
            if (TextUtils.equals(goods_type, VIRTUAL_QQ)){
                if (!hasInputError(extend_1,extend_2)) {
                    pressed = true;
                    // The signature is the MD5 of the stored secret, then Fields.app_secret, then
                    // app_ts, concatenated in that order. The request is labelled "post_order"
                    // with action virtual_good_pay and carries both entries as extend_1 and
                    // extend_2.
                    FEHttpRequest.PostJson(QUENENAME, "post_order", handler, Fields.cache_expire_sec_0, Fields.appUrl, "module",
                            "order", "action", "virtual_good_pay", "appid", Fields.appid,
                            "app_signature", FEString.stringMD5(sp.getString("secret", "") + Fields.app_secret + app_ts), "app_ts", app_ts,
                            "access_token", sp.getString("id", ""), "extend_1", extend_1, "extend_2", extend_2,
                            "goods_id", goods_id, "goods_number", goods_number);
                }
            } else if (TextUtils.equals(goods_type, VIRTUAL_PHONE)){
                // Sends the same request as the QQ type, so the server receives two matching phone
                // numbers in extend_1 and extend_2.
                if (!hasInputError(extend_1,extend_2)){
                    pressed = true;
                    FEHttpRequest.PostJson(QUENENAME, "post_order", handler, Fields.cache_expire_sec_0, Fields.appUrl, "module",
                            "order", "action", "virtual_good_pay", "appid", Fields.appid,
                            "app_signature", FEString.stringMD5(sp.getString("secret", "") + Fields.app_secret + app_ts), "app_ts", app_ts,
                            "access_token", sp.getString("id", ""), "extend_1", extend_1, "extend_2", extend_2,
                            "goods_id", goods_id, "goods_number", goods_number);
                }
            } else if (TextUtils.equals(goods_type, VIRTUAL_GAME)){
                // If FEString.isFine rejects the trade link, a toast asks for input and nothing is
                // sent.
                if (!FEString.isFine(extend_1)){
                    Toast.makeText(getApplicationContext(), "请输入信息!", Toast.LENGTH_LONG).show();
                } else {
                    pressed = true;
                    // Uses action game_goods_pay and sends only extend_1, because the other fields
                    // are hidden for this type.
                    FEHttpRequest.PostJson(QUENENAME, "post_order", handler, Fields.cache_expire_sec_0, Fields.appUrl, "module",
                            "order", "action", "game_goods_pay", "appid", Fields.appid,
                            "app_signature", FEString.stringMD5(sp.getString("secret", "") + Fields.app_secret + app_ts), "app_ts", app_ts,
                            "access_token", sp.getString("id", ""), "extend_1", extend_1,
                            "goods_id", goods_id, "goods_number", goods_number);
                }
                } else if (TextUtils.equals(goods_type, VIRTUAL_GAME_EXTEND)){
                    // The first three fields are required. The fourth, extend_4, is optional.
                    if (!FEString.isFine(extend_1) || !FEString.isFine(extend_2) || !FEString.isFine(extend_3)){
                        Toast.makeText(getApplicationContext(), "请输入完整信息!", Toast.LENGTH_LONG).show();
                    } else {
                        pressed = true;
                        // extend_4 is included only when it passes isFine; otherwise the key is
                        // left out of the request entirely.
                        if (!FEString.isFine(extend_4)) {
                            FEHttpRequest.PostJson(QUENENAME, "post_order", handler, Fields.cache_expire_sec_0, Fields.appUrl, "module",
                                    "order", "action", "game_goods_pay", "appid", Fields.appid,
                                    "app_signature", FEString.stringMD5(sp.getString("secret", "") + Fields.app_secret + app_ts), "app_ts", app_ts,
                                    "access_token", sp.getString("id", ""), "extend_1", extend_1, "extend_2", extend_2, "extend_3", extend_3,
                                    "goods_id", goods_id, "goods_number", goods_number);
                        } else {
                            FEHttpRequest.PostJson(QUENENAME, "post_order", handler, Fields.cache_expire_sec_0, Fields.appUrl, "module",
                                    "order", "action", "game_goods_pay", "appid", Fields.appid,
                                    "app_signature", FEString.stringMD5(sp.getString("secret", "") + Fields.app_secret + app_ts), "app_ts", app_ts,
                                    "access_token", sp.getString("id", ""), "extend_1", extend_1, "extend_2", extend_2, "extend_3", extend_3,
                                    "extend_4", extend_4, "goods_id", goods_id, "goods_number", goods_number);
                        }
                    }
                }  else if (TextUtils.equals(goods_type, VIRTUAL_PUBLIC)){
                // For this type hasInputError only requires both fields to be non-empty.
                if (!hasInputError(extend_1,extend_2)){
                    pressed = true;
                    // Uses action common_goods_pay, with the QQ and phone contact details sent as
                    // extend_1 and extend_2.
                    FEHttpRequest.PostJson(QUENENAME, "post_order", handler, Fields.cache_expire_sec_0, Fields.appUrl, "module",
                            "order", "action", "common_goods_pay", "appid", Fields.appid,
                            "app_signature", FEString.stringMD5(sp.getString("secret", "") + Fields.app_secret + app_ts), "app_ts", app_ts,
                            "access_token", sp.getString("id", ""), "extend_1", extend_1, "extend_2", extend_2,
                            "goods_id", goods_id, "goods_number", goods_number);
                }
            }
        }
    }

    /*校验输入，有误时提示并返回true*/
    private boolean hasInputError(String extend_1, String extend_2){
        // True means invalid: either field is empty, or, for the QQ and phone
        // types, the two entries differ. Each true path shows its own toast.
        boolean value = false;
        // Example for the QQ type: "12345" and "12354" both pass isFine but differ, so a mismatch
        // toast appears and true is returned. An empty second field instead reaches the else
        // branch with the incomplete-input toast.
        if (FEString.isFine(extend_1)&&FEString.isFine(extend_2)){
            // The two entries are compared only for the phone and QQ types. For the public type,
            // hasInputError only checks that both fields are filled.
            if ((TextUtils.equals(goods_type, VIRTUAL_PHONE)) || (TextUtils.equals(goods_type, VIRTUAL_QQ))) {
                if (!TextUtils.equals(extend_1, extend_2)) {
                    Toast.makeText(getApplicationContext(), "两次输入信息不一致!", Toast.LENGTH_LONG).show();
                    value = true;
                }
            }
        } else {
            Toast.makeText(getApplicationContext(), "请输入完整的信息!", Toast.LENGTH_LONG).show();
            value = true;
        }
        return value;
    }

    private void initHandler() {
        // A Handler created without a Looper binds to the thread that calls initHandler, here the
        // UI thread from onCreate. That is why toasts and activity starts can run directly in
        // handleMessage.
        handler = new android.os.Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Only HTTP replies are acted on; any other message is ignored.
                switch (msg.what) {
                    case FEHttpRequest.RequestHandlerMessageId:
                        // The reply's obj is expected to be an FEHttpContent whose jsonObject
                        // holds the parsed body.
                        FEHttpContent httpContent = (FEHttpContent) msg.obj;
                        JSONObject jObj = httpContent.jsonObject;
                        if ((httpContent != null) && (jObj != null)) {
                            Log.d("logd", "json:" + jObj.toString());
                            // A missing "code" or "msg" comes back as "none". A missing code
                            // therefore falls through to the default branch.
                            String code = FEJson.GetStringDefault(jObj, "none", "code");
                            String msgString = FEJson.GetStringDefault(jObj, "none", "msg");
                            switch (code) {
                                case "0":
                                    // pressed stays true on success, so the form cannot be
                                    // submitted again before this screen finishes.
                                    pressed = true;
                                    if (SelectGoodsType.this != null) {
                                        Intent intent = new Intent(SelectGoodsType.this, StorePaySucceedActivity.class);
                                        intent.putExtra("status",true);
                                        startActivity(intent);
                                        // GoodsDetailActivity.activity is a static reference to
                                        // the detail screen. Finishing it as well keeps back
                                        // navigation from returning to the item after the result
                                        // screen opens.
                                        if (GoodsDetailActivity.activity != null){
                                            GoodsDetailActivity.activity.finish();
                                        }
                                        finish();
                                    }
                                    break;
                                // For this and the other order-failure codes, orderFail opens the
                                // failure screen and finishes this one. The toast uses the
                                // application context, so it still shows after this activity
                                // finishes.
                                case "9000":
                                    orderFail();
                                    Toast.makeText(getApplicationContext(), "兑换失败9000", Toast.LENGTH_LONG).show();
                                    break;
                                case "-999999999":
                                    orderFail();
                                    Toast.makeText(getApplicationContext(), "兑换失败-999999999", Toast.LENGTH_LONG).show();
                                    break;
                                case "-999999998":
                                    orderFail();
                                    Toast.makeText(getApplicationContext(), "兑换失败-999999998", Toast.LENGTH_LONG).show();
                                    break;
                                case "-999999997":
                                    orderFail();
                                    Toast.makeText(getApplicationContext(), "兑换失败-999999997", Toast.LENGTH_LONG).show();
                                    break;
                                // Codes -100, -101, -9998, -9999 and 10000 are handled as needing
                                // a fresh login: a toast is shown, then toLoginActivity runs. Case
                                // 10000 calls them in the reverse order, with the same effect.
                                case "-100":
                                    Toast.makeText(getApplicationContext(), "兑换失败-100", Toast.LENGTH_LONG).show();
                                    toLoginActivity();
                                    break;
                                case "-101":
                                    Toast.makeText(getApplicationContext(), "兑换失败-101", Toast.LENGTH_LONG).show();
                                    toLoginActivity();
                                    break;
                                case "-9998":
                                    Toast.makeText(getApplicationContext(), "兑换失败-9998", Toast.LENGTH_LONG).show();
                                    toLoginActivity();
                                    break;
                                case "-9999":
                                    Toast.makeText(getApplicationContext(), "兑换失败-9999", Toast.LENGTH_LONG).show();
                                    toLoginActivity();
                                    break;
                                case "10000":
                                    toLoginActivity();
                                    Toast.makeText(getApplicationContext(), "兑换失败10000", Toast.LENGTH_LONG).show();
                                    break;
                                case "190001":
                                    orderFail();
                                    Toast.makeText(getApplicationContext(), "兑换失败190001", Toast.LENGTH_LONG).show();
                                    break;
                                case "190002":
                                    orderFail();
                                    Toast.makeText(getApplicationContext(), "兑换失败190002", Toast.LENGTH_LONG).show();
                                    break;
                                case "190100":
                                    orderFail();
                                    Toast.makeText(getApplicationContext(), "兑换失败190100", Toast.LENGTH_LONG).show();
                                    break;
                                case "190101":
                                    orderFail();
                                    // Code 190101 is the only failure with a descriptive message;
                                    // most others show the raw code after a fixed prefix.
                                    Toast.makeText(getApplicationContext(), "商品不存在", Toast.LENGTH_LONG).show();
                                    break;
                                case "190200":
                                    orderFail();
                                    Toast.makeText(getApplicationContext(), "兑换失败190200", Toast.LENGTH_LONG).show();
                                    break;
                                case "190300":
                                    orderFail();
                                    Toast.makeText(getApplicationContext(), "兑换失败190300", Toast.LENGTH_LONG).show();
                                    break;
                                case "190501":
                                    orderFail();
                                    Toast.makeText(getApplicationContext(), "兑换失败!商品库存不足", Toast.LENGTH_LONG).show();
                                    break;
                                case "190601":
                                    orderFail();
                                    Toast.makeText(getApplicationContext(), "兑换失败!兑换后菠菜币余额不能少于1000", Toast.LENGTH_LONG).show();
                                    break;
                                // Any code not listed, including "none", shows the server's msg
                                // followed by the code, using a shorter toast.
                                default:
                                    orderFail();
                                    Toast.makeText(getApplicationContext(), msgString + code, Toast.LENGTH_SHORT).show();
                                    break;
                            }
                        }
                        break;
                    // Messages other than HTTP replies are ignored.
                    default:
                        break;
                }
            }
        };
    }


    /*订单失败*/
    private void orderFail(){
        // Mirrors the success path, but passes status false so StorePaySucceedActivity shows its
        // failure state. It also finishes the detail screen and this one.
        if (SelectGoodsType.this != null) {
            Intent intent = new Intent(SelectGoodsType.this, StorePaySucceedActivity.class);
            intent.putExtra("status",false);
            startActivity(intent);
            if (GoodsDetailActivity.activity != null){
                GoodsDetailActivity.activity.finish();
            }
            finish();
        }
    }
    
    /*让用户登录*/
    private void toLoginActivity(){
        if (SelectGoodsType.this != null){
            // Clears every key in "config", including the "secret" and "id" used to sign requests,
            // so later requests stay unauthorised until the user logs in again.
            SharedPreferences sp = getSharedPreferences("config", Context.MODE_PRIVATE);
            SharedPreferences.Editor et = sp.edit();
            et.clear();
            et.commit();
            // Ends the analytics user profile before switching to the login screen.
            MobclickAgent.onProfileSignOff();
            Intent intent = new Intent(SelectGoodsType.this, LoginActivity.class);
            startActivity(intent);
            // Called after the login activity has been started, on the app-wide SysApplication
            // instance that this screen joined via addActivity in onCreate.
            SysApplication.getInstance().exit();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with onPageEnd in onPause, so the analytics page time covers each period this
        // screen is in the foreground.
        MobclickAgent.onPageStart(getClass().getSimpleName());
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(getClass().getSimpleName());
    }

    @Override
    public void onDestroy(){
        // Stops only the queue this instance started, before the base class tears down the
        // activity.
        if (isStartMessageQueue&&QUENENAME != null){
            FEMessageQueue.stopMessageQueue(QUENENAME);
        }
        super.onDestroy();

    }
}

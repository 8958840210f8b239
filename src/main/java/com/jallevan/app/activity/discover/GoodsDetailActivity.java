/*
 * Shows one shop item fetched from the server and lets the user pick a quantity before moving on
 * to checkout. onCreate reads the item id from the launching Intent, builds a per-instance message
 * queue and Handler, then fires a signed JSON request; the reply comes back through the Handler,
 * which either fills the views via showView or reports an error code. showView stores goods_id,
 * goods_type and goods_sub_type, and toNextActivity only proceeds once all three hold real values,
 * so the submit button does nothing until a successful reply has arrived. Authentication failures
 * wipe the stored credentials and send the user to the login screen.
 */
package com.jallevan.app.activity.discover;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.jallevan.app.R;
import com.jallevan.app.activity.BaseActivity;
import com.jallevan.app.activity.LoginActivity;
import com.jallevan.app.activity.StoreRuleActivity;
import com.jallevan.app.utils.Fields;
import com.jallevan.app.utils.SysApplication;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONObject;

import sccp.fecore.base.FEJson;
import sccp.fecore.base.FEString;
import sccp.fecore.http.FEHttpContent;
import sccp.fecore.http.FEHttpRequest;
import sccp.fecore.notify.FEMessageQueue;

public class GoodsDetailActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Points at the most recently created instance; onDestroy clears it only when it still refers
     * to that instance.
     */
    public static GoodsDetailActivity activity;

    /**
     * Per-instance queue name (class name plus hashCode), used to tag HTTP requests and to stop
     * the queue in onDestroy.
     */
    private String QUENENAME = null;
    protected boolean isStartMessageQueue = false;

    private ImageView iv_goods_image;
    private TextView tv_goods_name, tv_goods_price, tv_sub, tv_count, tv_add, tv_submit,tv_sold_count, tv_rule;

    /**
     * goods_id starts as the Intent extra and is overwritten by the server reply; the two type
     * fields stay null until showView runs.
     */
    private String goods_id = null, goods_type = null,  goods_sub_type = null;

    /**
     * Quantity shown in tv_count; the minus button never lets it fall below 1.
     */
    private int buyCount = 1;
    /**
     * Sub-type value that sends the order to the address-selection screen instead of the
     * type-selection screen.
     */
    private String MATERIALOBJECT = "0";

    private Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.goods_detail_act);
        activity = this;
        SysApplication.getInstance().addActivity(this);

        // The queue must exist before any request is queued under this name.
        QUENENAME = getClass().getName()+hashCode();
        FEMessageQueue.startMessageQueue(QUENENAME);
        isStartMessageQueue = true;

        // init must run before checkGoodsGetail because it reads goods_id from the Intent, and
        // initHandler must run before it too, since a null handler makes the request silently
        // skipped.
        init();
        initHandler();
        checkGoodsGetail();

    }

    /**
     * Requests the item detail, with the reply delivered to handler; nothing is sent if the queue
     * name or handler is missing.
     */
    private void checkGoodsGetail(){
        if (QUENENAME != null && handler != null) {

            SharedPreferences sp = this.getSharedPreferences("config", MODE_PRIVATE);

            // One timestamp feeds both the signature and app_ts, so the server can recompute the
            // same MD5 from the values it receives.
            String mills = System.currentTimeMillis() + "";

            // Signature is MD5 of the stored secret, the app secret and the timestamp; missing
            // stored values fall back to empty strings.
            FEHttpRequest.GetJson(QUENENAME, "check_goods_detail", handler,
                    Fields.cache_expire_sec_0, Fields.appUrl,
                    "module", "mall",
                    "action", "get_detail",
                    "appid", Fields.appid,
                    "app_signature", FEString.stringMD5(sp.getString("secret", "") + Fields.app_secret + mills),
                    "app_ts", mills,
                    "access_token", sp.getString("id", ""),
                    "goods_id",goods_id
            );
        }
    }

    private void init() {
        iv_goods_image = (ImageView) findViewById(R.id.iv_goods_image);
        tv_goods_name = (TextView) findViewById(R.id.tv_goods_name);
        tv_goods_price = (TextView) findViewById(R.id.tv_goods_price);
        tv_sub = (TextView) findViewById(R.id.tv_sub);
        tv_count = (TextView) findViewById(R.id.tv_count);
        tv_add = (TextView) findViewById(R.id.tv_add);
        tv_submit = (TextView) findViewById(R.id.tv_submit);
        tv_sold_count = (TextView) findViewById(R.id.tv_sold_count);
        tv_rule = (TextView) findViewById(R.id.tv_rule);

        // Shows the starting quantity of 1 before any tap.
        tv_count.setText(buyCount + "");

        tv_sub.setOnClickListener(this);
        tv_add.setOnClickListener(this);
        tv_submit.setOnClickListener(this);
        tv_rule.setOnClickListener(this);

        goods_id = getIntent().getStringExtra("goods_id");
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_sub:
                // Clamps at 1: with a count of 1 a tap leaves 1, with 3 it becomes 2.
                if (buyCount <= 1) {
                    buyCount = 1;
                } else {
                    buyCount--;
                }
                tv_count.setText(buyCount + "");
                break;
            case R.id.tv_add:
                // No upper bound is applied to the quantity here.
                buyCount++;
                tv_count.setText(buyCount + "");
                break;
            case R.id.tv_submit:
                toNextActivity();
                break;
            case R.id.tv_rule:
                toStoreRuleActivity();
                break;
        }
    }

    private void toStoreRuleActivity() {
        if (GoodsDetailActivity.this != null) {
            Intent intent = new Intent(GoodsDetailActivity.this, StoreRuleActivity.class);
            startActivity(intent);
        }
    }

    /**
     * Moves on to the next order step only when the id and both type fields are set and not the
     * "none" placeholder FEJson returns for missing keys.
     */
    private void toNextActivity() {
        if (GoodsDetailActivity.this != null
                && goods_id != null && !goods_id.equals("none")
                && goods_type != null && !goods_type.equals("none")
                && goods_sub_type != null && !goods_sub_type.equals("none")) {
            // The quantity is read back from tv_count, which always mirrors buyCount after each
            // tap.
            String goods_number = tv_count.getText().toString().trim();
            // A sub type equal to "0" goes to address selection with both type fields; any other
            // value goes to type selection.
            if (goods_sub_type.equals(MATERIALOBJECT)) {
                Intent intent = new Intent(this, SelectAddrActivity.class);
                intent.putExtra("goods_id", goods_id);
                intent.putExtra("goods_number", goods_number);
                intent.putExtra("goods_type", goods_type);
                intent.putExtra("goods_sub_type", goods_sub_type);
                startActivity(intent);
            } else {
                Intent intent = new Intent(this, SelectGoodsType.class);
                intent.putExtra("goods_id", goods_id);
                intent.putExtra("goods_number", goods_number);
                // SelectGoodsType receives the sub type under the "goods_type" key, not the
                // top-level type.
                intent.putExtra("goods_type", goods_sub_type);
                startActivity(intent);
            }
        }
    }

    private void initHandler() {
        // Created on the thread running onCreate, so handleMessage runs on the UI thread and may
        // touch views and show toasts.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // Only HTTP replies are handled here. Every other message is ignored.
                if (FEHttpRequest.RequestHandlerMessageId == msg.what) {
                    FEHttpContent feHttpContent = (FEHttpContent) msg.obj;
                    // A reply with no content or no JSON body is dropped without any message to
                    // the user.
                    JSONObject resultJSONObject = feHttpContent == null ? null : feHttpContent.jsonObject;
                    if (feHttpContent != null && resultJSONObject != null) {
                        // Both code and msg default to "none" when absent, so a reply missing
                        // either field is treated as a network error.
                        String code = FEJson.GetStringDefault(resultJSONObject, "none", "code");
                        final String message = FEJson.GetStringDefault(resultJSONObject, "none", "msg");
                        Log.d("logd", "resultJSONObject:" + resultJSONObject);
                        Log.d("logd", "code:" + code);
                        Log.d("logd", "message:" + message);
                        if (!TextUtils.isEmpty(code) && !TextUtils.isEmpty(message)) {
                            if (TextUtils.equals(code, "none") || TextUtils.equals(message, "none")) {
                                Toast.makeText(getApplication(), "网络错误", Toast.LENGTH_SHORT).show();
                            } else {
                                // Code "0" is success; the appid, signature, access token and user
                                // codes log the user out, and any unlisted code shows the server
                                // message followed by the code.
                                switch (code) {
                                    case "0":
                                        showView(resultJSONObject);
                                        break;
                                    case "-999999999":
                                        Toast.makeText(getApplication(), "模块不存在", Toast.LENGTH_SHORT).show();
                                        break;
                                    case "-999999998":
                                        Toast.makeText(getApplication(), "未知异常", Toast.LENGTH_SHORT).show();
                                        break;
                                    case "-999999997":
                                        Toast.makeText(getApplication(), "模块方法未定义", Toast.LENGTH_SHORT).show();
                                        break;
                                    case "-100":
                                        Toast.makeText(getApplication(), "无效的appid", Toast.LENGTH_SHORT).show();
                                        toLoginActivity();
                                        break;
                                    case "-101":
                                        Toast.makeText(getApplication(), "appid被禁止", Toast.LENGTH_SHORT).show();
                                        toLoginActivity();
                                        break;
                                    case "-9998":
                                        Toast.makeText(getApplication(), "无效的app_signature", Toast.LENGTH_SHORT).show();
                                        toLoginActivity();
                                        break;
                                    case "-9999":
                                        Toast.makeText(getApplication(), "无效的access_token", Toast.LENGTH_SHORT).show();
                                        toLoginActivity();
                                        break;
                                    case "10000":
                                        Toast.makeText(getApplication(), "无效用户", Toast.LENGTH_SHORT).show();
                                        toLoginActivity();
                                        break;
                                    case "9000":
                                        Toast.makeText(getApplication(), "未定义的返回码", Toast.LENGTH_SHORT).show();
                                        break;
                                    case "80000":
                                        Toast.makeText(getApplication(), "商品类别不存在80000", Toast.LENGTH_SHORT).show();
                                        break;
                                    case "80001":
                                        Toast.makeText(getApplication(), "没有出售中的商品80001", Toast.LENGTH_SHORT).show();
                                        break;
                                    case "80002":
                                        Toast.makeText(getApplication(), "没有传入商品ID80002", Toast.LENGTH_SHORT).show();
                                        break;
                                    case "80003":
                                        Toast.makeText(getApplication(), "商品不存在", Toast.LENGTH_SHORT).show();
                                        break;
                                    case "80004":
                                        Toast.makeText(getApplication(), "商品已下架", Toast.LENGTH_SHORT).show();
                                        break;

                                    case "160001":
                                        Toast.makeText(getApplication(), "获取支付信息失败,请重试", Toast.LENGTH_SHORT).show();
                                        break;
                                    case "160101":
                                        Toast.makeText(getApplication(), "充值金额必须是大于0的整数", Toast.LENGTH_SHORT).show();
                                        break;
                                    case "160100":
                                        Toast.makeText(getApplication(), "缺少money参数", Toast.LENGTH_SHORT).show();
                                        break;
                                    case "160200":
                                        Toast.makeText(getApplication(), "订单生成失败,请重试", Toast.LENGTH_SHORT).show();
                                        break;
                                    case "160201":
                                        Toast.makeText(getApplication(), "订单不存在", Toast.LENGTH_SHORT).show();
                                        break;
                                    case "160202":
                                        Toast.makeText(getApplication(), "订单状态已改变，不能支付", Toast.LENGTH_SHORT).show();
                                        break;
                                    case "160102":
                                        Toast.makeText(getApplication(), "充值金额不能超过1千万", Toast.LENGTH_SHORT).show();
                                        break;
                                    default:
                                        Toast.makeText(getApplicationContext(), message + code, Toast.LENGTH_SHORT).show();
                                        break;
                                }
                            }
                        } else {
                            Toast.makeText(getApplication(), "网络错误", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }
        };
    }

    /**
     * Copies the item fields under data.obj_goods into the views and into the fields
     * toNextActivity checks.
     */
    private void showView(JSONObject resultJSONObject) {
        goods_id = FEJson.GetStringDefault(resultJSONObject, "none", "data", "obj_goods", "goods_id");
        String goods_image = FEJson.GetStringDefault(resultJSONObject, "none", "data", "obj_goods", "goods_image");
        String goods_title = FEJson.GetStringDefault(resultJSONObject, "none", "data", "obj_goods", "goods_title");
        FEJson.GetStringDefault(resultJSONObject, "none", "data", "obj_goods", "goods_summary");
        String goods_sold = FEJson.GetStringDefault(resultJSONObject, "none", "data", "obj_goods", "goods_sold");
        FEJson.GetStringDefault(resultJSONObject, "none", "data", "obj_goods", "goods_detail");
        String goods_price = FEJson.GetStringDefault(resultJSONObject, "none", "data", "obj_goods", "goods_price");
        FEJson.GetStringDefault(resultJSONObject, "none", "data", "obj_goods", "goods_total");
        // Type fields are stored even when the id comes back as "none", but the id check in
        // toNextActivity still blocks ordering in that case.
        goods_type = FEJson.GetStringDefault(resultJSONObject, "none", "data", "obj_goods", "goods_type");
        goods_sub_type = FEJson.GetStringDefault(resultJSONObject, "none", "data", "obj_goods", "goods_sub_type");

        // A missing goods id means the reply had no item, so the views keep their layout defaults.
        if(TextUtils.equals(goods_id, "none")){
            Toast.makeText(getApplicationContext(), "商品不存在", Toast.LENGTH_SHORT).show();
        } else {
            tv_goods_name.setText(goods_title);
            tv_goods_price.setText(goods_price);
            tv_sold_count.setText("已有" + goods_sold + "人购买");

            DisplayMetrics metric = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metric);
            final int width = metric.widthPixels;  // 屏幕宽度（像素）
            int height = metric.heightPixels;  // 屏幕高度（像素）
            // Image height is set to 80% of the screen width, replacing the screen height just
            // read; a 1080-pixel-wide screen gives a minimum of 1080 by 864.
            height = (int)(width * 0.8);

            iv_goods_image.setMinimumWidth(width);
            iv_goods_image.setMinimumHeight(height);
            DisplayImageOptions option = null;
            // The logo is shown while loading, on failure and for an empty URL; a missing image
            // comes back as the string "none", not empty. RGB_565 uses two bytes per pixel instead
            // of four, at the cost of transparency.
            option = new DisplayImageOptions.Builder().showImageOnLoading(R.mipmap.new_logo).showImageOnFail(R.mipmap.new_logo)
                    .showImageForEmptyUri(R.mipmap.new_logo).cacheInMemory(true).cacheOnDisk(true)
                    .bitmapConfig(Bitmap.Config.RGB_565).build();

            ImageLoader.getInstance().displayImage(goods_image, iv_goods_image, option);
        }
    }

    /**
     * Clears every value in the "config" preferences, including the secret and id used to sign
     * requests, then opens login and calls SysApplication's exit, with which this activity
     * registered in onCreate.
     */
    private void toLoginActivity() {
        if (GoodsDetailActivity.this != null) {
            SharedPreferences sp = this.getSharedPreferences("config", MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            editor.clear();
            // commit writes synchronously, so the cleared values are in place before the login
            // screen starts.
            editor.commit();
            MobclickAgent.onProfileSignOff();
            Intent intent = new Intent(this, LoginActivity.class);
            startActivity(intent);
            SysApplication.getInstance().exit();
        }
    }

    @Override
    protected void onDestroy() {
        // The queue is stopped only if onCreate started it and a name was built.
        if(isStartMessageQueue){
            if(QUENENAME != null){
                FEMessageQueue.stopMessageQueue(QUENENAME);
            }
        }
        // A newer instance may already have replaced the static reference; clearing it only when
        // it still points here keeps that newer instance reachable.
        if (activity == this) {
            activity = null;
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Page end and pause are recorded under the simple class name, paired with the start
        // recorded in onResume.
        MobclickAgent.onPageEnd(getClass().getSimpleName());
        MobclickAgent.onPause(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Must use the same page name as onPause so the analytics start and end match up.
        MobclickAgent.onPageStart(getClass().getSimpleName());
        MobclickAgent.onResume(this);
    }
}

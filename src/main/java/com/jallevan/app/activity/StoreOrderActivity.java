/*
 * Shows a list of orders fetched from the app server. onCreate starts a message queue named after
 * this instance, builds the RecyclerView, creates the Handler and then posts an order get_list
 * request whose reply reaches that Handler. On code "0" the Handler passes the data.lst_order
 * array to initData, which refills the list shared with the adapter. On codes tied to credentials
 * it wipes the "config" preferences and restarts at LoginActivity. onDestroy stops the queue that
 * onCreate started.
 */
package com.jallevan.app.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jallevan.app.R;
import com.jallevan.app.adapter.StoreOrderAdapter;
import com.jallevan.app.utils.Fields;
import com.jallevan.app.utils.SysApplication;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sccp.fecore.base.FEJson;
import sccp.fecore.base.FEString;
import sccp.fecore.http.FEHttpContent;
import sccp.fecore.http.FEHttpRequest;
import sccp.fecore.notify.FEMessageQueue;

public class StoreOrderActivity extends BaseActivity {

    private Handler handler;
    private RecyclerView recyclerView;
    private StoreOrderAdapter adapter;
    /**
     * Same list instance is handed to the adapter in initView; initData clears and refills it in
     * place, so the adapter sees new rows after notifyDataSetChanged without a new setList.
     */
    private List<Map<String,String>> list = new ArrayList<>();
    /**
     * Holds the last row built by initData; each row gets a fresh HashMap, so rows already added
     * to list are never overwritten.
     */
    private Map<String,String> map;
    private TextView title;
    /**
     * Class name plus hashCode gives each instance of this activity its own queue name; checkOrder
     * sends nothing while it is null.
     */
    private String QUENENAME = null;
    /**
     * Set only after startMessageQueue, so onDestroy stops a queue only if one was started.
     */
    protected boolean isStartMessageQueue = false;
    private LinearLayout ll_no_data;
    private LinearLayout ll_show_error_page;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.recyclerview_list);
        SysApplication.getInstance().addActivity(this);
        QUENENAME = this.getClass().getName() + this.hashCode();
        FEMessageQueue.startMessageQueue(QUENENAME);
        isStartMessageQueue = true;
        // Views and the adapter must exist before any reply can reach initData.
        initView();
        // Must run before checkOrder, which sends nothing while handler is null.
        initHandler();
        checkOrder();
    }

    private void initView() {
        recyclerView = (RecyclerView)findViewById(R.id.recyclerView);
        title = (TextView)findViewById(R.id.title);
        title.setText("我的订单");
        ll_no_data = (LinearLayout) findViewById(R.id.ll_show_no_data);
        ll_show_error_page = (LinearLayout) findViewById(R.id.ll_show_error_page);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(linearLayoutManager);
        adapter = new StoreOrderAdapter(this);
        // The list is still empty here, so the RecyclerView starts blank until a reply with code
        // "0" arrives.
        adapter.setList(list);
        recyclerView.setAdapter(adapter);
    }


    /**
     * A null or zero-length array hides the RecyclerView and shows the no-data layout; otherwise
     * each element becomes one row of sixteen string fields, and an element that is not a
     * JSONObject is skipped with its stack trace printed while the rest still load.
     */
    private void initData(JSONArray jsonArray) {
        // Cleared first so a repeat call replaces the rows rather than appending to them.
        list.clear();
        if (jsonArray == null) {  //暂无订单
            recyclerView.setVisibility(View.GONE);
            ll_no_data.setVisibility(View.VISIBLE);
        } else if (jsonArray.length() <= 0) {  //暂无订单
            recyclerView.setVisibility(View.GONE);
            ll_no_data.setVisibility(View.VISIBLE);
        } else {
            for (int i=0; i<jsonArray.length();i++ ){
                try {
                    JSONObject obj = jsonArray.getJSONObject(i);
                    // A key missing from the object yields the text "none", and rows keep that
                    // text as is.
                    String order_id = FEJson.GetStringDefault(obj, "none", "order_id");
                    String goods_id = FEJson.GetStringDefault(obj, "none", "goods_id");
                    String goods_number = FEJson.GetStringDefault(obj, "none", "goods_number");
                    String order_money = FEJson.GetStringDefault(obj, "none", "order_money");
                    String order_status = FEJson.GetStringDefault(obj, "none", "order_status");
                    String order_time = FEJson.GetStringDefault(obj, "none", "order_time");
                    String pay_money = FEJson.GetStringDefault(obj, "none", "pay_money");
                    String pay_status = FEJson.GetStringDefault(obj, "none", "pay_status");
                    String pay_result = FEJson.GetStringDefault(obj, "none", "pay_result");
                    String pay_time = FEJson.GetStringDefault(obj, "none", "pay_time");
                    String express_id = FEJson.GetStringDefault(obj, "none", "express_id");
                    String express_company = FEJson.GetStringDefault(obj, "none", "express_company");
                    String goods_type = FEJson.GetStringDefault(obj, "none", "goods_type");
                    String goods_image = FEJson.GetStringDefault(obj, "none", "goods_image");
                    String goods_price = FEJson.GetStringDefault(obj, "none", "goods_price");
                    String goods_title = FEJson.GetStringDefault(obj, "none", "goods_title");
                    map = new HashMap<>();
                    map.put("order_id",order_id);
                    map.put("goods_id",goods_id);
                    map.put("goods_number",goods_number);
                    map.put("order_money",order_money);
                    map.put("order_status",order_status);
                    map.put("order_time",order_time);
                    map.put("pay_money",pay_money);
                    map.put("pay_status",pay_status);
                    map.put("pay_result",pay_result);
                    map.put("pay_time",pay_time);
                    map.put("express_id",express_id);
                    map.put("express_company",express_company);
                    map.put("goods_type",goods_type);
                    map.put("goods_image",goods_image);
                    map.put("goods_price",goods_price);
                    map.put("goods_title",goods_title);
                    list.add(map);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            adapter.setList(list);
            // Needed because list was changed in place; without it the RecyclerView keeps drawing
            // the old rows.
            adapter.notifyDataSetChanged();
        }
    }

    //获取订单列表
    private void checkOrder() {
        // Skips the request unless onCreate has already named the queue and created the handler.
        if(QUENENAME != null && handler != null ){
            SharedPreferences sp = this.getSharedPreferences("config", Context.MODE_PRIVATE);
            // The same millisecond value is sent as app_ts and ends the string hashed for
            // app_signature, so both must come from this one variable; with secret "s", app_secret
            // "k" and time "123" the hashed text is "sk123".
            String time = "" + System.currentTimeMillis();
            // Parameters follow as alternating key and value pairs; access_token is the "id"
            // stored in the "config" preferences, and the reply is delivered to handler under the
            // name "check_order".
            FEHttpRequest.PostJson(QUENENAME, "check_order", handler, Fields.cache_expire_sec_0, Fields.appUrl,
                    "module", "order", "action", "get_list", "appid", Fields.appid,
                    "app_signature", FEString.stringMD5(sp.getString("secret", "") + Fields.app_secret + time),
                    "app_ts", time, "access_token", sp.getString("id", "")
            );
        }
    }

    private void initHandler() {
        // Every failure path ends in the same long "网络错误" toast. That covers a what other than
        // the HTTP reply id, no content, no JSON, or a code or msg that is missing or empty.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                if (FEHttpRequest.RequestHandlerMessageId != msg.what) {
                    Toast.makeText(getApplicationContext(), "网络错误", Toast.LENGTH_LONG).show();
                } else {
                    FEHttpContent feHttpContent = (FEHttpContent) msg.obj;
                    JSONObject resultJSONObject = feHttpContent == null ? null : feHttpContent.jsonObject;

                    if (feHttpContent == null) {
                        Toast.makeText(getApplicationContext(), "网络错误", Toast.LENGTH_LONG).show();
                    } else if (resultJSONObject == null) {
                        Toast.makeText(getApplicationContext(), "网络错误", Toast.LENGTH_LONG).show();
                    } else {
                        final String code = FEJson.GetStringDefault(resultJSONObject, "none", "code");
                        final String message = FEJson.GetStringDefault(resultJSONObject, "none", "msg");
                        // Reads the nested path data.lst_order, giving null if absent; only the
                        // code "0" branch uses it.
                        final JSONArray jsonArray = FEJson.GetJSONArrayDefault(resultJSONObject, null, "data","lst_order");
                        Log.d("logd", "json = " + resultJSONObject);

                        Log.d("logd", "code:" + code);
                        Log.d("logd", "message:" + message);

                        if (TextUtils.isEmpty(code) || TextUtils.isEmpty(message)) {
                            Toast.makeText(getApplicationContext(), "网络错误", Toast.LENGTH_LONG).show();
                        } else if (TextUtils.equals(code, "none") || TextUtils.equals(message, "none")) {
                            Toast.makeText(getApplicationContext(), "网络错误", Toast.LENGTH_LONG).show();
                        } else {
                            // Codes -100, -101, -9998, -9999 and 10000 toast and then call
                            // toLoginActivity; the other listed codes only toast; any unlisted
                            // code toasts the server msg followed by the code, so msg "x" with
                            // code "42" shows "x42".
                            switch (code) {
                                case "0":    //正常
                                    initData(jsonArray);
                                    break;
                                // Only a toast: initData is not called, so neither the list nor
                                // the no-data layout changes.
                                case "80201": //暂无订单
                                    Toast.makeText(getApplication(), "暂无订单" + code, Toast.LENGTH_SHORT).show();
                                    break;
                                case "-100":    //无效的appid
                                    Toast.makeText(getApplication(),"无效的appid",Toast.LENGTH_SHORT).show();
                                    toLoginActivity();
                                    break;
                                case "-101":    //被禁止的appid
                                    Toast.makeText(getApplication(),"appid被禁止",Toast.LENGTH_SHORT).show();
                                    toLoginActivity();
                                    break;
                                case "-9998":   //无效的签名
                                    Toast.makeText(getApplication(),"无效的app_signature",Toast.LENGTH_SHORT).show();
                                    toLoginActivity();
                                    break;
                                case "-9999":   //无效的access_token
                                    Toast.makeText(getApplication(),"无效的access_token",Toast.LENGTH_SHORT).show();
                                    toLoginActivity();
                                    break;
                                case "-999999997":
                                    Toast.makeText(getApplication(),"模块方法未定义",Toast.LENGTH_SHORT).show();
                                    break;
                                case "-999999998":
                                    Toast.makeText(getApplication(),"未知异常",Toast.LENGTH_SHORT).show();
                                    break;
                                case "-999999999":
                                    Toast.makeText(getApplication(),"模块不存在",Toast.LENGTH_SHORT).show();
                                    break;
                                case "10000":  //无效用户
                                    Toast.makeText(getApplication(),"无效用户",Toast.LENGTH_SHORT).show();
                                    toLoginActivity();
                                    break;
                                case "9000":
                                    Toast.makeText(getApplication(),"未定义的返回码",Toast.LENGTH_SHORT).show();
                                    break;
                                default:
                                    Toast.makeText(getApplication(),message + code,Toast.LENGTH_SHORT).show();
                                    break;
                            }
                        }
                    }
                }
            }
        };
    }

    /**
     * Clears every key in "config", including the "secret" and "id" that checkOrder signs with, so
     * the next request cannot reuse them; commit writes synchronously before LoginActivity starts,
     * then SysApplication exit runs, which this activity joined in onCreate.
     */
    private void toLoginActivity() {
        if( this != null ){
            SharedPreferences sp = this.getSharedPreferences("config", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            editor.clear();
            editor.commit();
            MobclickAgent.onProfileSignOff();
            startActivity(new Intent(this, LoginActivity.class));
            SysApplication.getInstance().exit();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(this.getClass().getSimpleName()); // activity 界面统计，方法名为具体类名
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
        // Stops the queue before super.onDestroy, and only when onCreate got as far as starting
        // it.
        if( isStartMessageQueue && QUENENAME != null ) {
            FEMessageQueue.stopMessageQueue(QUENENAME);
        }
        super.onDestroy();
    }
}

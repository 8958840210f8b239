/*
 * Shows the store home screen: a banner carousel with indicator dots above a horizontal category
 * strip. The strip's adapter is also given the image list. onCreate opens a per-instance
 * FEMessageQueue, finds the views and builds the handlers, and only then sends two signed
 * requests: the store home data, answered on handler, and a check of whether a phone number is
 * bound, answered on phoneHandler. A success reply on handler drives toBinner, which repeats the
 * banners into a long paging list and starts a timed auto-advance, and toGoodsView, which turns
 * hot goods and categories into nav entries. Auth error codes wipe the stored config and send the
 * user to LoginActivity, and onDestroy stops the queue and the carousel.
 */
package com.jallevan.app.activity.discover;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.jallevan.app.R;
import com.jallevan.app.activity.BaseActivity;
import com.jallevan.app.activity.LoginActivity;
import com.jallevan.app.activity.setting.BindPhone;
import com.jallevan.app.adapter.StoreTextNavAdapter;
import com.jallevan.app.adapter.ZXMPageTransformer;
import com.jallevan.app.adapter.ZXMViewPagerAdapter;
import com.jallevan.app.utils.Fields;
import com.jallevan.app.utils.SysApplication;
import com.tencent.bugly.crashreport.CrashReport;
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

/**
 * 商店
 */
public class MainStoreActivity extends BaseActivity {
    private RecyclerView recyclerView_text_nav;
    private RecyclerView recyclerView_image;
    private ViewPager viewPager;
    private ScrollView scrollView;
    /**
     * Container of the banner carousel; init hides it, and only toBinner shows it again, when it
     * receives at least one banner.
     */
    private RelativeLayout rl_show_banner;

    private ZXMViewPagerAdapter pagerAdapter;
    private ViewGroup mViewGroup;  //图片标题点
    private List<ImageView> tips;  //图片标题点集合
    private int tipsChoseImgId;  //标题点选中图片
    private int tipsUnchoseImgId; //标题点未选状态图片

    /**
     * Queue name built in onCreate from the class name plus this instance's hash code, so each
     * activity instance gets its own FEMessageQueue; both requests are tagged with it and
     * onDestroy stops it.
     */
    private String QUENENAME = null;
    /**
     * Set once the queue is started; onDestroy stops the queue only when this is true.
     */
    protected boolean isStartMessageQueue = false;
    private StoreTextNavAdapter textNavAdapter;

    /**
     * Each entry is a map holding category_name, isChoose and isFirst, plus either lst_hot_goods
     * or category_id and lst_goods; toGoodsView appends to it and nothing in this class removes
     * entries.
     */
    private List<Map<String, Object>> textNavDatas = new ArrayList<>();//存储文本导航数据
    /**
     * One map per parsed banner, keyed banner_id, banner_title and so on; its size is the real
     * banner count used for the dots and for the modulo in onPageSelected.
     */
    private List<Map<String, Object>> bannerDatas = new ArrayList<>();//存储BANNER数据
    /**
     * Scratch references, each reassigned to a fresh HashMap for every entry before that entry is
     * added to its list.
     */
    private Map<String, Object> navMap;
    private Map<String, Object> bannerMap;

    /**
     * Its handleMessage adds nothing; it is only used to post the first carousel tick from
     * toBinner.
     */
    private Handler delayHandler;
    /**
     * Receives the check_bind reply sent by checkBind.
     */
    private Handler phoneHandler;
    /**
     * Receives the store home reply and, after the first tick, also carries the carousel runnable,
     * because run() reposts itself here.
     */
    private Handler handler;
    /**
     * Used as milliseconds by postDelayed, so pages advance every 8 seconds.
     */
    private int DELYED = 8000;//轮播时间
    /**
     * Set in onDestroy; the next tick sees it and stops reposting, which ends the carousel chain.
     */
    private boolean stop = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_store);
        SysApplication.getInstance().addActivity(this);
        QUENENAME = getClass().getName() + this.hashCode();
        // 开启消息队列
        FEMessageQueue.startMessageQueue(QUENENAME);
        isStartMessageQueue = true;
        init();//初始化控件
        // initHandler must run before checkAllGoods and checkBind, since both silently skip their
        // request while their handler is still null.
        initHandler();
        checkAllGoods();
        checkBind();
    }
    /**
     * Carousel tick: it reposts itself before advancing, so a failure in setCurrentItem does not
     * end the chain; each pass moves the pager one page right, and the 50-fold banner list plus
     * setDataNext keep it from running out of pages.
     */
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            try {
                if (!stop) {
                    //--------handler自己调用自己-----
                    handler.postDelayed(this, DELYED);
                    //---------设置当前页面，实现轮播----------
                    viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
                }
            } catch (Throwable e) {
                e.printStackTrace();
                // Reports the caught error to Bugly instead of letting it crash the app.
                CrashReport.postCatchedException(e);
            }
        }
    };
    /**
     * Requests the mall home data, and the reply arrives on handler; nothing is sent while the
     * queue name or handler is not yet set.
     */
    private void checkAllGoods() {
        if (QUENENAME != null&&handler!=null) {
            // The config preferences hold the per-user secret and the access token under id; both
            // default to empty strings when absent, for example after toLoginActivity clears them.
            SharedPreferences sp = getSharedPreferences("config", MODE_PRIVATE);
            // The same timestamp string is sent as app_ts and mixed into the signature, so both
            // must come from this one value.
            String time = "" + System.currentTimeMillis();
            // The signature is FEString.stringMD5 of stored secret + Fields.app_secret +
            // timestamp, in that order; this call passes cache_expire_sec_24x60x60 while checkBind
            // passes cache_expire_sec_0.
            FEHttpRequest.GetJson(QUENENAME, "check_all_goods", handler, Fields.cache_expire_sec_24x60x60, Fields.appUrl, "module",
                    "mall", "action", "home",
                    "appid", Fields.appid, "app_signature", FEString
                            .stringMD5(sp.getString("secret", "") + Fields.app_secret + time), "app_ts", time, "access_token", sp.getString("id", ""));

        }
    }
    /**
     * 初始化控件
     */
    private void init() {

        recyclerView_text_nav = (RecyclerView) findViewById(R.id.recyclerView_text_nav);
        recyclerView_image = (RecyclerView) findViewById(R.id.recyclerView_image);
        viewPager = (ViewPager) findViewById(R.id.viewPager);
        scrollView = (ScrollView) findViewById(R.id.scrollView);
        rl_show_banner = (RelativeLayout) findViewById(R.id.rl_show_banner);
        rl_show_banner.setVisibility(View.GONE);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        // Lays the category names out as a horizontal strip.
        linearLayoutManager.setOrientation(linearLayoutManager.HORIZONTAL);
        recyclerView_text_nav.setLayoutManager(linearLayoutManager);
        // The adapter receives textNavDatas, the list toGoodsView appends to, along with both
        // RecyclerViews.
        textNavAdapter = new StoreTextNavAdapter(this, textNavDatas, recyclerView_image, recyclerView_text_nav);
        recyclerView_text_nav.setAdapter(textNavAdapter);

        tips = new ArrayList<ImageView>();
        //选中和未选小圆点
        tipsChoseImgId = R.mipmap.img_bg_chose;
        tipsUnchoseImgId = R.mipmap.img_bg_unchose;

        // Container that buildTips fills with one dot per banner.
        mViewGroup = (ViewGroup) findViewById(R.id.viewgroup);

    }

    /**
     * 初始化 Handler
     */
    private void initHandler() {
        delayHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
            }
        };
        phoneHandler=new Handler(){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // Only HTTP replies are handled here; all other messages are ignored.
                if (FEHttpRequest.RequestHandlerMessageId == msg.what) {
                    FEHttpContent content = (FEHttpContent) msg.obj;
                    JSONObject resultJSONObject = content == null ? null : content.jsonObject;
                    if (content != null && resultJSONObject != null) {

                        // Missing keys come back as the default "none", so an absent code or msg
                        // fails the second check below rather than the first.
                        String code = FEJson.GetStringDefault(resultJSONObject, "none", "code");
                        String message = FEJson.GetStringDefault(resultJSONObject, "none", "msg");
                        // Nested lookup of data.is_bind, which is also "none" when absent.
                        String isBind = FEJson.GetStringDefault(resultJSONObject, "none", "data", "is_bind");
                        Log.i("logd", "resultJSONObject:" + resultJSONObject);
                        // A reply without a usable code and msg only shows a network error toast
                        // and stops.
                        if (TextUtils.isEmpty(code) || TextUtils.isEmpty(message)) {

                            Toast.makeText(getApplication(), "网络错误", Toast.LENGTH_SHORT).show();
                            return;

                        } else if (TextUtils.equals(code, "none") || TextUtils.equals(message, "none")) {

                            Toast.makeText(getApplication(), "网络错误", Toast.LENGTH_SHORT).show();
                            return;

                        }

                        // Only code "0" together with is_bind "0" prompts the user; any other code
                        // or is_bind value is ignored silently.
                        switch (code) {

                            case "0":
                                if (TextUtils.equals(isBind, "0")) {
                                    showConfirmDialog();
                                }

                                break;

                        }

                    }
                }
            }
        };
        // Handles the mall home reply: validates code and msg the same way phoneHandler does, then
        // maps each known error code to a toast and, for auth failures, a forced logout.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                if (FEHttpRequest.RequestHandlerMessageId == msg.what) {
                    FEHttpContent content = (FEHttpContent) msg.obj;
                    JSONObject resultJSONObject = content == null ? null : content.jsonObject;
                    if (content != null && resultJSONObject != null) {

                        String code = FEJson.GetStringDefault(resultJSONObject, "none", "code");
                        String message = FEJson.GetStringDefault(resultJSONObject, "none", "msg");
                        // Each list defaults to null when missing; toBinner and toGoodsView both
                        // check for null.
                        JSONArray lst_goods_category = FEJson.GetJSONArrayDefault(resultJSONObject, null, "data", "lst_goods_category");
                        JSONArray lst_banner = FEJson.GetJSONArrayDefault(resultJSONObject, null, "data", "lst_banner");
                        JSONArray lst_banner_child = FEJson.GetJSONArrayDefault(resultJSONObject, null, "data", "lst_banner_child");
                        JSONArray lst_hot_goods = FEJson.GetJSONArrayDefault(resultJSONObject, null, "data", "lst_hot_goods");
                        Log.d("logd", "resultJSONObject:" + resultJSONObject);
                        Log.d("logd", "code:" + code);
                        Log.d("logd", "message:" + message);
                        Log.d("logd", "lst_banner_child = " + lst_banner_child);
                        Log.d("logd", "lst_hot_goods = " + lst_hot_goods);
                        Log.d("logd", "lst_goods_category = " + lst_goods_category);
                        Log.d("logd", "lst_banner = " + lst_banner);

                        if (TextUtils.isEmpty(code) || TextUtils.isEmpty(message)) {

                            Toast.makeText(getApplication(), "网络错误", Toast.LENGTH_SHORT).show();
                            return;

                        } else if (TextUtils.equals(code, "none") || TextUtils.equals(message, "none")) {

                            Toast.makeText(getApplication(), "网络错误", Toast.LENGTH_SHORT).show();
                            return;

                        }

                        switch (code) {
                            // These four auth codes and 10000 clear the stored credentials and
                            // restart at LoginActivity.
                            case "-100"://无效的appid

                                Toast.makeText(getApplication(), "无效的appid", Toast.LENGTH_SHORT).show();
                                //跳转登录页面
                                toLoginActivity();
                                break;
                            case "-101"://appid被禁止
                                Toast.makeText(getApplication(), "appid被禁止", Toast.LENGTH_SHORT).show();
                                //跳转登录页面
                                toLoginActivity();
                                break;
                            case "-9998"://无效的app_signature
                                Toast.makeText(getApplication(), "无效的app_signature", Toast.LENGTH_SHORT).show();
                                //跳转登录页面
                                toLoginActivity();
                                break;
                            case "-9999"://无效的access_token
                                Toast.makeText(getApplication(), "无效的access_token", Toast.LENGTH_SHORT).show();
                                //跳转登录页面
                                toLoginActivity();

                                break;
                            case "-999999997": //模块方法未定义
                                Toast.makeText(getApplication(), "模块方法未定义", Toast.LENGTH_SHORT).show();
                                break;
                            case "-999999998"://未知异常
                                Toast.makeText(getApplication(), "未知异常", Toast.LENGTH_SHORT).show();
                                break;
                            case "-999999999": //模块不存在
                                Toast.makeText(getApplication(), "模块不存在", Toast.LENGTH_SHORT).show();
                                break;
                            case "9000"://未定义的返回码
                                Toast.makeText(getApplication(), "未定义的返回码", Toast.LENGTH_SHORT).show();
                                break;
                            case "10000"://无效用户
                                Toast.makeText(getApplication(), "无效用户", Toast.LENGTH_SHORT).show();
                                toLoginActivity();
                                break;
                            case "80000"://商品类别不存在
                                Toast.makeText(getApplication(), "商品类别不存在" + code, Toast.LENGTH_SHORT).show();
                                break;
                            case "80001"://空的商品
                                Toast.makeText(getApplication(), "没有出售中的商品" + code, Toast.LENGTH_SHORT).show();
                                break;
                            case "160001":
                                Toast.makeText(getApplication(), "获取支付信息失败,请重试", Toast.LENGTH_SHORT).show();
                                break;
                            case "160100":
                                Toast.makeText(getApplication(), "缺少money参数", Toast.LENGTH_SHORT).show();
                                break;
                            case "160101":
                                Toast.makeText(getApplication(), "充值金额必须是大于0的整数", Toast.LENGTH_SHORT).show();
                                break;
                            case "160102":
                                Toast.makeText(getApplication(), "充值金额不能超过1千万", Toast.LENGTH_SHORT).show();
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

                            // Success is the only case that reads the data lists: banners are
                            // built first, then the nav entries.
                            case "0":
                                toBinner(lst_banner);
                                toGoodsView(lst_goods_category, lst_hot_goods);

                                break;
                            default:
                                // Any other code shows the server msg followed by the raw code;
                                // for example, msg X with code 12 shows X12.
                                Toast.makeText(getApplicationContext(), message + code, Toast.LENGTH_SHORT).show();
                                break;
                        }

                    }
                }
            }
        };

    }
    /**
     * Held so the button listeners can dismiss the dialog; builder.show() assigns it, and that
     * runs before any click can happen.
     */
    Dialog dialog = null;

    /**
     * Asks the user to bind a phone number using the alert_dialog_two layout; the back key can
     * cancel it, the cancel button dismisses it, and the confirm button dismisses it and opens
     * BindPhone.
     */
    private void showConfirmDialog() {
        if (MainStoreActivity.this != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(MainStoreActivity.this);
            builder.setCancelable(true);
            View v = LayoutInflater.from(MainStoreActivity.this).inflate(R.layout.alert_dialog_two, null);
            TextView title = (TextView) v.findViewById(R.id.title);
            TextView version_msg = (TextView) v.findViewById(R.id.version_msg);
            TextView d_cancel = (TextView) v.findViewById(R.id.d_cancel);
            TextView d_sub = (TextView) v.findViewById(R.id.d_sub);
            title.setText("提示");
            version_msg.setText("请绑定手机号");
            builder.setView(v);
            d_cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            d_sub.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    //---------------跳转绑定页面
                    startActivity(new Intent(MainStoreActivity.this, BindPhone.class));
                }
            });
            dialog = builder.show();
        }
    }

    /*
     * 显示商品
     *
     * */
    private void toGoodsView(JSONArray lst_goods_category, JSONArray lst_hot_goods) {
        //----------热销商品----------
        if (lst_hot_goods != null) {

            // The hot goods entry goes in first, so it sits at index 0 and is the one selected
            // further down.
            if (lst_hot_goods.length() > 0) {
                //navMap是用来存储热销商品数据
                navMap = new HashMap<>();
                navMap.put("lst_hot_goods", lst_hot_goods);
                navMap.put("category_name", "热销商品");
                navMap.put("isChoose", false);
                // isFirst marks the entry the adapter treats as first clicked; when hot goods are
                // present, only this entry gets true.
                navMap.put("isFirst", true);
                textNavDatas.add(navMap);
            }
        }
        //--------显示普通商品--------
        if (lst_goods_category != null) {
            // An empty category list returns here only when no hot goods entry was just added.
            if (lst_goods_category.length() <= 0 && textNavDatas.size() <= 0) return;
            // Categories follow in server order.
            for (int i = 0; i < lst_goods_category.length(); i++) {
                try {
                    JSONObject json = lst_goods_category.getJSONObject(i);
                    String category_name = FEJson.GetStringDefault(json, null, "category_name");
                    String category_id = FEJson.GetStringDefault(json, null, "category_id");
                    JSONArray jsonArray = FEJson.GetJSONArrayDefault(json, null, "lst_goods");
                    // A category missing its name, id or goods list is skipped.
                    if (category_name == null || category_id == null || jsonArray == null) continue;
                    navMap = new HashMap<>();
                    navMap.put("category_name", category_name);
                    navMap.put("category_id", category_id);
                    navMap.put("lst_goods", jsonArray);//商品数据
                    navMap.put("isChoose", false);
                    // Without hot goods (null or empty), only the category at i == 0 gets isFirst
                    // true; for example, categories A and B give A true and B false, while with
                    // hot goods both get false. If the element at 0 is skipped, no entry is
                    // marked.
                    if (lst_hot_goods == null) {
                        if(i==0){
                            //表示第一次点击
                            navMap.put("isFirst", true);
                        }else{
                            navMap.put("isFirst", false);
                        }

                    } else {
                        if (lst_hot_goods.length() <= 0) {
                            if(i==0){
                                //表示第一次点击
                                navMap.put("isFirst", true);
                            }else{
                                navMap.put("isFirst", false);
                            }

                        } else {
                            navMap.put("isFirst", false);
                        }
                    }


                    textNavDatas.add(navMap);
                } catch (JSONException e) {
                    // A malformed category element is logged and skipped, and the loop goes on
                    // with the next one.
                    e.printStackTrace();
                }
            }
            // The adapter refresh and the initial selection happen only here, inside the non-null
            // category branch.
            if (textNavDatas.size() > 0) {
                textNavAdapter.setList(textNavDatas);
                textNavAdapter.notifyDataSetChanged();
                // Selection mirrors the isFirst logic: with no hot goods the first entry's
                // category_id is selected, otherwise the hot goods array of entry 0.
                if (lst_hot_goods == null) {
                    //表示没有热销商品
                    textNavAdapter.selectCategoryId(textNavDatas.get(0).get("category_id"));
                } else {
                    if (lst_hot_goods.length() <= 0) {
                        //表示没有热销商品
                        textNavAdapter.selectCategoryId(textNavDatas.get(0).get("category_id"));
                    } else {
                        //表示有热销商品
                        textNavAdapter.selectHotGoods(textNavDatas.get(0).get("lst_hot_goods"));
                    }
                }

            }
        }

    }

    /***
     * 显示顶部图片
     */
    private void toBinner(JSONArray lst_banner) {
        // Shown first, then hidden again for a null or empty banner list.
        rl_show_banner.setVisibility(View.VISIBLE);
        if (lst_banner == null) {
            rl_show_banner.setVisibility(View.GONE);
            return;
        } else {
            if (lst_banner.length() <= 0) {
                rl_show_banner.setVisibility(View.GONE);
                return;
            }
        }
        // One JSONException aborts the remaining items, but banners already parsed stay in
        // bannerDatas.
        try {
            for (int i = 0; i < lst_banner.length(); i++) {
                JSONObject jsonObject = (JSONObject) lst_banner.get(i);
                // Each missing field is stored as "none" rather than left out of the map.
                String banner_id = FEJson.GetStringDefault(jsonObject, "none", "id");
                String banner_title = FEJson.GetStringDefault(jsonObject, "none", "title");
                String banner_data = FEJson.GetStringDefault(jsonObject, "none", "data");
                String banner_image = FEJson.GetStringDefault(jsonObject, "none", "image");
                String banner_jump_type = FEJson.GetStringDefault(jsonObject, "none", "jump_type");
                String banner_type = FEJson.GetStringDefault(jsonObject, "none", "type");
                String banner_function_type = FEJson.GetStringDefault(jsonObject, "none", "function_type");
                bannerMap = new HashMap<>();
                bannerMap.put("banner_id", banner_id);
                bannerMap.put("banner_title", banner_title);
                bannerMap.put("banner_data", banner_data);
                bannerMap.put("banner_image", banner_image);
                bannerMap.put("banner_jump_type", banner_jump_type);
                bannerMap.put("banner_type", banner_type);
                bannerMap.put("banner_function_type", banner_function_type);

                bannerDatas.add(bannerMap);
            }


        } catch (JSONException e) {
            e.printStackTrace();
        }
        // initCount is the real banner count; the pager list repeats the banners 50 times so the
        // user can swipe far in either direction.
        int initCount = bannerDatas.size();
        List<Map<String, Object>> banners = new ArrayList<>();

        for (int j = 0; j < 50; j++) {
            for (int i = 0; i < bannerDatas.size(); i++) {
                banners.add(bannerDatas.get(i));
            }

        }
        pagerAdapter = new ZXMViewPagerAdapter(this, banners);
        // listNext refers to the list passed to the adapter, and setDataNext later grows it.
        listNext = banners;
        viewPager.setAdapter(pagerAdapter);
        // Starts at size - 30*count, which equals 20*count, a multiple of count, so the first
        // banner shows with 20 rounds of pages to its left; for example, 3 banners give 150 pages
        // and a start at page 60, and 60 % 3 = 0.
        viewPager.setCurrentItem(banners.size() - initCount * 30);
        // Keeps three pages on each side of the current one attached.
        viewPager.setOffscreenPageLimit(3);
        viewPager.setPageTransformer(true, new ZXMPageTransformer());
        viewPager.setOnPageChangeListener(new PageChangeListener());
        buildTips();
        // The first tick is posted on delayHandler after DELYED; later ticks repost themselves on
        // handler.
        delayHandler.postDelayed(runnable, DELYED);
    }
    /**
     * Backing list for the pager once toBinner has run; null before that.
     */
    List<Map<String, Object>> listNext = null;
    /**
     * Last selected real banner index, from 0 to count - 1, written in onPageSelected.
     */
    int seleced = 0;

    /**
     * Called when the last page of the current list is selected. It appends one more copy of the
     * banners to listNext, the list toBinner gave the adapter, and hands the grown list to the
     * adapter.
     */
    private void setDataNext() {
        // Only reached before toBinner has set listNext; seeds it with one copy of the banners.
        if (listNext == null) {
            listNext = new ArrayList<Map<String, Object>>();
            for (int i = 0; i < bannerDatas.size(); i++) {
                listNext.add(bannerDatas.get(i));
            }
        }
        try {
            // Appends exactly one more round; for example, with 3 banners, selecting page 149
            // grows 150 pages to 153.
            for (int i = 0; i < bannerDatas.size(); i++) {
                (listNext).add(bannerDatas.get(i));
            }
            pagerAdapter.setDatas(listNext);
        } catch (Throwable e) {
            e.printStackTrace();
            CrashReport.postCatchedException(e);
        }
        // Runs even if setDatas failed, so the pager always re-reads the adapter's count.
        pagerAdapter.notifyDataSetChanged();
    }

    /**
     * 构造点点
     */

    public void buildTips() {
        //--------参数是数据长度-------
        int tipCount = bannerDatas.size();
        // One dot per real banner, with the first drawn as selected to match the start page, which
        // maps to index 0.
        for (int i = 0; i < tipCount; i++) {
            ImageView imageView = new ImageView(this);
            // These 10 by 10 params are replaced by tipParams when addView is called with them.
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(10, 10);

            imageView.setLayoutParams(params);
            if (i == 0) {
                imageView.setBackgroundResource(tipsChoseImgId);
            } else {
                imageView.setBackgroundResource(tipsUnchoseImgId);
            }

            // Sizes and margins are raw pixel values: 12 by 12, with 5 on each side.
            LinearLayout.LayoutParams tipParams = new LinearLayout.LayoutParams(new ViewGroup.LayoutParams(12, 12));
            tipParams.leftMargin = 5;
            tipParams.rightMargin = 5;

            // tips keeps the dots in order so changeTips can index them by banner position.
            tips.add(imageView);
            mViewGroup.addView(imageView, tipParams);
        }
    }

    /**
     * 改变点点图片
     */

    public void changeTips(int selPosition) {
        // Marks only the dot at selPosition; a position outside 0 to tips.size() - 1 leaves every
        // dot unselected.
        for (int i = 0; i < tips.size(); i++) {
            if (i == selPosition) {
                tips.get(i).setBackgroundResource(tipsChoseImgId); //白点图片
            } else {
                tips.get(i).setBackgroundResource(tipsUnchoseImgId);
            }
        }
    }
    //=================监听器的声明===============
    /**
     * 页面状态改变时的监听
     *
     */
    private class PageChangeListener implements ViewPager.OnPageChangeListener {

        /**
         * Scroll events are not used; only onPageSelected matters.
         */
        public void onPageScrollStateChanged(int state) {

        }

        public void onPageScrolled(int positon, float positionOffset, int positionOffsetPixels) {

        }
        /**
         * Grows the list when the last page is reached, then maps the pager position to a real
         * banner index for the dots.
         */
        public void onPageSelected(int position) {
            Log.d("logd", "arg0 =" + position);

            try {
                if (listNext != null) {
                    // Landing on the final page appends another round of banners through
                    // setDataNext.
                    if (position == (listNext).size() - 1) {
                        setDataNext();
                    }
                } else {
                    if (position == bannerDatas.size() - 1) {
                        setDataNext();
                    }
                }
                // Pages repeat the banners in order, so position % count is the banner index; for
                // example, with 3 banners page 61 maps to 1, the second dot. An empty bannerDatas
                // makes this divide by zero, and the catch below absorbs the ArithmeticException.
                if (position >= (bannerDatas.size())) {
                    position = position % (bannerDatas.size());
                }
                changeTips(position);
                seleced = position;

            } catch (Exception e) {
                e.printStackTrace();
                Log.d("logd", this.getClass().getSimpleName() + "  商品轮播点错误");
            }
            Log.d("logd", "onPageSelected = " + position);

        }
    }
    //-----退出登录
    private void toLoginActivity() {
        // Clears the whole config store, including the secret and the id token used to sign
        // requests; commit is synchronous, so the clear is written before the next screen starts.
        if (this != null) {
            SharedPreferences sp = getSharedPreferences("config", MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            editor.clear();
            editor.commit();
            // Ends the signed-in Umeng profile before leaving.
            MobclickAgent.onProfileSignOff();
            startActivity(new Intent(this, LoginActivity.class));
            // LoginActivity is started first, then SysApplication, with which onCreate registered
            // this activity, is asked to exit.
            SysApplication.getInstance().exit();

        }
    }
    /**
     * 是否绑定手机号
     */
    private void checkBind() {
        // Asks whether the user has bound a phone; the reply goes to phoneHandler, which may open
        // the bind dialog, and the signing matches checkAllGoods.
        if (QUENENAME != null&&phoneHandler!=null) {
            SharedPreferences sp = getSharedPreferences("config", MODE_PRIVATE);
            String time = "" + System.currentTimeMillis();
            FEHttpRequest.GetJson(QUENENAME, "check_bind", phoneHandler, Fields.cache_expire_sec_0, Fields.appUrl, "module",
                    "order", "action", "check_bind",
                    "appid", Fields.appid, "app_signature", FEString
                            .stringMD5(sp.getString("secret", "") + Fields.app_secret + time), "app_ts", time,
                    "access_token", sp.getString("id", ""));
        }
    }
    @Override
    protected void onDestroy() {
        // Stops this instance's queue only if onCreate started it.
        if (isStartMessageQueue) {// 如果消息队列开启状态则停止消息队列
            if (QUENENAME != null) {
                FEMessageQueue.stopMessageQueue(QUENENAME);
            }
        }

        // Ends the carousel: the next runnable pass finds stop set and no longer reposts.
        stop = true;
        super.onDestroy();
    }
    /**
     * -------友盟统计页面开始------------
     */
    @Override
    public void onPause() {
        super.onPause();
        // Ends the Umeng page view that onResume started, keyed by the simple class name; the two
        // calls must stay paired.
        MobclickAgent.onPageEnd(this.getClass().getSimpleName()); // (页面)
        MobclickAgent.onPause(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(this.getClass().getSimpleName());// (页面)
        MobclickAgent.onResume(this);
    }
    //--------友盟统计页面结束------------

}

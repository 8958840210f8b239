/*
 * Shows a pull-to-refresh list of activities loaded from the server, and loads more by asking
 * again for a larger first page when the user scrolls to the bottom. onCreate starts a message
 * queue, builds the views, creates the handler and then asks for 10 rows. checkNewsList sends a
 * signed GET whose reply reaches the handler. The handler either fills the list through getList,
 * shows the error page, toasts the server message, or signs the user out through toLoginActivity.
 * The fields pagesize and isCheckingData are shared by the scroll listener, checkNewsList and the
 * handler, and onDestroy stops the queue.
 */
package com.jallevan.app.activity.discover;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.jallevan.app.R;
import com.jallevan.app.activity.ActivityDetail;
import com.jallevan.app.activity.BaseActivity;
import com.jallevan.app.activity.LoginActivity;
import com.jallevan.app.adapter.ListAdapter;
import com.jallevan.app.utils.Fields;
import com.jallevan.app.utils.SysApplication;
import com.nostra13.universalimageloader.core.ImageLoader;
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
 * @category 活动列表页面
 */
public class ActivityListUI extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener{

    private SwipeRefreshLayout mSwipeRefreshLayout;
    private ListView              listView;
    private List<Map<String,String>>   list = new ArrayList<Map<String,String>>();
    private ListAdapter adapter;
    private Handler handler;
    /**
     * Name of the message queue, also passed with each request; it stays null until onCreate sets
     * it, and checkNewsList sends nothing while it is null.
     */
    private String QUENENAME = null;
    /**
     * Set only after the queue is started, so onDestroy stops a queue only if one was started.
     */
    protected boolean isStartMessageQueue = false;
    /**
     * Row count for the next load-more request; checkNewsList sets it to the requested count plus
     * 10, and the handler takes 10 back on failure. Example: the first request for 10 leaves it at
     * 20.
     */
    private int pagesize = 10;
    /**
     * True while a load-more request is pending, so that further scroll-state changes do not send
     * a second request before the handler clears it.
     */
    private boolean isCheckingData = false;
    /**
     * Scratch reference to the row map being built, used by both the scroll listener and getList.
     */
    private Map<String,String> map;
    /**
     * Id of the footer row that is added when the server has no more rows; the click and scroll
     * listeners check for it.
     */
    private String                FOOTER = "footer";
    private LinearLayout ll_no_data;
    private LinearLayout ll_show_error_page;
    private TextView title;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.article_list);
        SysApplication.getInstance().addActivity(this);
        // Combines the class name with this instance's hash code, so the queue name is tied to
        // this screen instance.
        QUENENAME = getClass().getName() + hashCode();
        FEMessageQueue.startMessageQueue(this.QUENENAME);
        isStartMessageQueue = true;
        init();
        // Must run before checkNewsList, because checkNewsList does nothing while handler is still
        // null.
        initHandler();
        checkNewsList(10);
    }

    /**
     * Each request always asks for page 1 with num rows, so loading more re-fetches the whole list
     * rather than the next page. It clears isCheckingData and does nothing until both the queue
     * name and the handler exist.
     */
    private void checkNewsList(int num) {
        isCheckingData = false;
        if (QUENENAME != null && handler != null) {
            // 请求活动列表，首页起共 num 条
            SharedPreferences sp = getSharedPreferences("config", MODE_PRIVATE);
            // The same timestamp is sent as app_ts and hashed into app_signature (MD5 of the
            // stored secret, the app secret and the timestamp), so the two must come from this one
            // value.
            String time = System.currentTimeMillis() + "";
            FEHttpRequest.GetJson(QUENENAME,"activity_list",handler, Fields.cache_expire_sec_0, Fields.appUrl,"module","activity","action","get_list","appid", Fields.appid,"app_signature", FEString.stringMD5(sp.getString("secret","") + Fields.app_secret + time),"app_ts",time,"access_token",sp.getString("id",""),"page","1","pagesize",num + "");
            Log.d("logd", "i = " + num);
            // Example: a request for 20 rows leaves pagesize at 30, so pagesize - 10 is always the
            // count that was last asked for.
            pagesize = num + 10;
        }
    }

    private void init() {
        listView = (ListView)findViewById(R.id.listview);
        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh);
        ll_no_data = (LinearLayout) findViewById(R.id.ll_show_no_data);
        ll_show_error_page = (LinearLayout)findViewById(R.id.ll_show_error_page);
        title = (TextView)findViewById(R.id.title);
        title.setText("活动");
        adapter = new ListAdapter(this);
        listView.setAdapter(adapter);
        mSwipeRefreshLayout.setOnRefreshListener(this);
        mSwipeRefreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);
        // Opens the detail screen for the tapped row, passing its id under both extra keys; the
        // footer row is ignored.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                if(list != null && list.size() > 0){
                    if(!TextUtils.equals(list.get(i).get("id"), FOOTER) && ActivityListUI.this != null){
                        Intent intent = new Intent(ActivityListUI.this,ActivityDetail.class);
                        intent.putExtra("activity_id",list.get(i).get("id"));
                        intent.putExtra("article_id",list.get(i).get("id"));
                        startActivity(intent);
                    }
                }
            }
        });
        // One-element arrays let the anonymous listener change these values, because captured
        // locals must be effectively final.
        final int[] lastItem = {0};
        final int[] lastItemPosition = {0};
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {
                // Acts only when the scroll state changes while the last adapter row is the last
                // visible row, as recorded by onScroll.
                lastItemPosition[0] = adapter.getCount() - 1;
                if (lastItemPosition[0] == lastItem[0]) {
                    Log.d("logd", "最后" + pagesize + "--" + adapter.getCount());
                    if(list != null && list.size() > 0){
                        // Does nothing if the footer is already shown or a load-more request is
                        // still pending.
                        if(!TextUtils.equals(list.get(list.size()-1).get("id"), FOOTER) && !isCheckingData){
                            // If the adapter holds fewer rows than were last asked for, the server
                            // has run out, so the footer is added. Example: asked for 20 (pagesize
                            // 30) and got 17, so 20 > 17 adds the footer; got 20, so a request for
                            // 30 is sent.
                            if(pagesize-10 > adapter.getCount()){
                                map = new HashMap<String,String>();
                                map.put("id",FOOTER);
                                map.put("author_id","");
                                map.put("author_name", "");
                                map.put("title", "");
                                map.put("image","");
                                map.put("add_time","");
                                list.add(map);
                                // The same list object is passed back, so the adapter shows the
                                // footer row that was just added.
                                adapter.setList(list);
                                adapter.notifyDataSetChanged();
                            }else{
                                checkNewsList(pagesize);
                                // Set after the call, because checkNewsList clears the flag as its
                                // first step.
                                isCheckingData = true;
                                Log.d("logd","pagesize = " + pagesize);
                            }
                        }
                    }
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Records the last visible position on every scroll, for the check in
                // onScrollStateChanged.
                lastItem[0] = listView.getLastVisiblePosition();
            }
        });

        title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the title jumps the list back to the top, but only when rows are shown.
                if(listView.getChildCount()>0){
                    listView.setSelection(0);
                }
            }
        });
    }

    @Override
    public void onRefresh() {
        // A pull-to-refresh asks again for 10 rows; this resets pagesize to 20, so loading more
        // starts over from there.
        checkNewsList(10);
    }

    private void initHandler() {
        handler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // The refresh spinner is stopped and the pending flag cleared for every message,
                // success or failure.
                mSwipeRefreshLayout.setRefreshing(false);
                isCheckingData = false;

                // Only an HTTP reply carries an FEHttpContent. Every failure branch undoes the last
                // 10-row increase, never going below 10. Example: a failed request for 20 leaves
                // pagesize 30, which drops back to 20.
                if (FEHttpRequest.RequestHandlerMessageId != msg.what) {
                    mSwipeRefreshLayout.setVisibility(View.GONE);
                    ll_show_error_page.setVisibility(View.VISIBLE);
                    if(pagesize > 10){
                        pagesize = pagesize - 10;
                    } else {
                        pagesize = 10;
                    }
                }else {
                    FEHttpContent httpContent = (FEHttpContent) msg.obj;
                    JSONObject jsonObject = httpContent == null ? null : httpContent.jsonObject;
                    if (httpContent == null)
                    {
                        mSwipeRefreshLayout.setVisibility(View.GONE);
                        ll_show_error_page.setVisibility(View.VISIBLE);
                        if(pagesize > 10){
                            pagesize = pagesize - 10;
                        } else {
                            pagesize = 10;
                        }
                    }else {
                        if(jsonObject == null){
                            mSwipeRefreshLayout.setVisibility(View.GONE);
                            ll_show_error_page.setVisibility(View.VISIBLE);
                            if(pagesize > 10){
                                pagesize = pagesize - 10;
                            } else {
                                pagesize = 10;
                            }

                        }else {
                            Log.d("logd", "jsonLength:" + jsonObject.toString().length());
                            // A reply with no code gives "none", which falls through to the
                            // default toast.
                            String code = FEJson.GetStringDefault(jsonObject, "none", "code");
                            String message = FEJson.GetStringDefault(jsonObject, "none", "msg");
                            JSONArray jsonArray = FEJson.GetJSONArrayDefault(jsonObject, null, "data", "lst_activity");
                            // Code 0 with a data.lst_activity array fills the list. Codes 10000,
                            // -9999, -9998, -100 and -101 toast and then sign out. Every other
                            // code only toasts. Unlike the failure branches above, none of these
                            // cases changes pagesize.
                            switch (code){
                                case "0":
                                    // A success code without the array shows the error page but
                                    // keeps pagesize as it is.
                                    if(jsonArray == null){
                                        mSwipeRefreshLayout.setVisibility(View.GONE);
                                        ll_show_error_page.setVisibility(View.VISIBLE);
                                    }else{
                                        getList(jsonArray);
                                    }
                                    break;
                                case "9000":
                                    Toast.makeText(getApplicationContext(), message + code,Toast.LENGTH_SHORT).show();
                                    break;
                                case "10000":
                                    Toast.makeText(getApplicationContext(), message + code,Toast.LENGTH_SHORT).show();
                                    toLoginActivity();
                                    break;
                                case "-999999998":
                                    Toast.makeText(getApplicationContext(), message + code,Toast.LENGTH_SHORT).show();
                                    break;
                                case "-999999999":
                                    Toast.makeText(getApplicationContext(), message + code,Toast.LENGTH_SHORT).show();
                                    break;
                                case "-999999997":
                                    Toast.makeText(getApplicationContext(), message + code,Toast.LENGTH_SHORT).show();
                                    break;
                                case "-9999":
                                    Toast.makeText(getApplicationContext(), message + code,Toast.LENGTH_SHORT).show();
                                    toLoginActivity();
                                    break;
                                case "-9998":
                                    Toast.makeText(getApplicationContext(), message + code,Toast.LENGTH_SHORT).show();
                                    toLoginActivity();
                                    break;
                                case "-100":
                                    Toast.makeText(getApplicationContext(), message + code,Toast.LENGTH_SHORT).show();
                                    toLoginActivity();
                                    break;
                                case "-101":
                                    Toast.makeText(getApplicationContext(), message + code,Toast.LENGTH_SHORT).show();
                                    toLoginActivity();
                                    break;
                                default:
                                    Toast.makeText(getApplicationContext(), message + code,Toast.LENGTH_SHORT).show();
                                    break;
                            }
                        }
                    }
                }
            }
        };
    }

    private void getList(JSONArray jsonArray){
        // Each reply holds every row from page 1 onward, so the old rows (including any footer)
        // are dropped before rebuilding.
        list.clear();
        // An empty array hides the list and shows the no-data view in its place.
        if(jsonArray.length() == 0){
            mSwipeRefreshLayout.setVisibility(View.GONE);
            ll_no_data.setVisibility(View.VISIBLE);
        }else {
            for(int i=0;i<jsonArray.length();i++){
                try {
                    JSONObject obj = jsonArray.getJSONObject(i);
                    if(obj != null){
                        // Fields missing from an item become "none" rather than null.
                        String id = FEJson.GetStringDefault(obj, "none", "id");
                        String author_id = FEJson.GetStringDefault(obj, "none", "author_id");
                        String author_name = FEJson.GetStringDefault(obj, "none", "author_name");
                        String title = FEJson.GetStringDefault(obj, "none", "title");
                        String image = FEJson.GetStringDefault(obj, "none", "image");
                        String add_time = FEJson.GetStringDefault(obj, "none", "add_time");
                        map = new HashMap<String,String>();
                        map.put("id",id);
                        map.put("author_id",author_id);
                        map.put("author_name",author_name);
                        map.put("title",title);
                        map.put("image",image);
                        map.put("add_time",add_time);
                        list.add(map);
                        // The adapter is refreshed after each row is added, not once at the end.
                        adapter.setList(list);
                        adapter.notifyDataSetChanged();
                    }else {
                        Log.d("logd","obj null");
                        // A null item stops parsing, so the rows added before it stay in the list.
                        return;
                    }
                } catch (JSONException e) {
                    // An item that cannot be read as an object is skipped, and parsing goes on
                    // with the next one.
                    e.printStackTrace();
                }
            }
        }
    }


    private void toLoginActivity() {
        if(ActivityListUI.this != null) {
            SharedPreferences sp = getSharedPreferences("config", MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            // Clears every value in the "config" preferences, including the stored secret and id
            // that checkNewsList uses to sign requests.
            editor.clear();
            editor.commit();
            MobclickAgent.onProfileSignOff();
            Intent intent = new Intent(ActivityListUI.this, LoginActivity.class);
            startActivity(intent);
            // Starts the login screen and then calls exit on the app-wide SysApplication instance,
            // with which onCreate registered this screen.
            SysApplication.getInstance().exit();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Ends the page view named after the simple class name, matching the start call in
        // onResume.
        MobclickAgent.onPageEnd(getClass().getSimpleName());
        MobclickAgent.onPause(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Starts the page view under the same simple class name that onPause uses to end it.
        MobclickAgent.onPageStart(getClass().getSimpleName());
        MobclickAgent.onResume(this);
    }

    @Override
    public void onDestroy() {
        // Frees the image loader's memory cache when the screen is destroyed.
        ImageLoader.getInstance().clearMemoryCache();
        // Stops the queue only if onCreate started it and named it, matching startMessageQueue in
        // onCreate.
        if(this.isStartMessageQueue && QUENENAME != null){
            FEMessageQueue.stopMessageQueue(QUENENAME);
        }
        super.onDestroy();
    }
}

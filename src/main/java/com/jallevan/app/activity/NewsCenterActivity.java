/*
 * Shows the signed-in user's message list and opens a matching screen when an entry is tapped.
 * onCreate starts a message queue named after this instance, binds the views, creates the Handler
 * and then requests the first page. The HTTP reply comes back on that Handler, which fills the
 * shared list through getList, switches to the error page, or sends the user to the login screen.
 * Scrolling to the bottom asks for page 1 again with a page size 10 larger each time.
 * isCheckingData stops a second request from starting while one is pending, and the queue is
 * stopped in onDestroy.
 */
package com.jallevan.app.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.jallevan.app.R;
import com.jallevan.app.adapter.NewsCenterAdapter;
import com.jallevan.app.utils.Fields;
import com.jallevan.app.utils.SPFields;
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

public class NewsCenterActivity extends BaseActivity{

    private ListView listView;

    private LinearLayout ll_no_data;

    private LinearLayout ll_show_error_page;

    private NewsCenterAdapter adapter;

    /**
     * Rows behind the adapter, one map per message with the keys id, uid, title, content, type,
     * function_type, data, status and add_time; getList clears and refills it, and the click
     * listener reads it by position.
     */
    private List<Map<String,String>> list = new ArrayList<Map<String,String>>();

    /**
     * Last row map touched; both getList and the click listener overwrite it.
     */
    private Map<String, String> map;

    private Handler handler;

    /**
     * Queue name used for every request from this screen. It is built from the class name plus
     * hashCode so each instance gets its own queue, and it stays null until onCreate sets it.
     */
    private String QUENENAME = null;
    protected boolean isStartMessageQueue = false;

    /**
     * Page size for the next load-more request. checkNewMsg leaves it 10 above the size it just
     * sent, so after the first request of 10 it holds 20.
     */
    private int pagesize = 10;

    /**
     * True while a load-more request is in flight; the scroll listener skips new requests until
     * the Handler clears it.
     */
    private boolean isCheckingData = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.news_center);
        SysApplication.getInstance().addActivity(this);
        // The queue must exist before checkNewMsg uses QUENENAME, and isStartMessageQueue tells
        // onDestroy to stop it.
        QUENENAME = this.getClass().getName() + this.hashCode();
        FEMessageQueue.startMessageQueue(QUENENAME);
        isStartMessageQueue = true;
        // init runs before initHandler so replies find the views bound, and initHandler runs
        // before checkNewMsg, which returns without sending anything while handler is null.
        init();
        initHandler();
        checkNewMsg(10);
    }

    /**
     * Always requests page 1 with the given page size, so each load-more fetches every row again
     * in one larger page rather than asking for the next page. The reply arrives on handler under
     * the key message_list.
     */
    private void checkNewMsg(int pagesize) {
        isCheckingData = false;
        if (QUENENAME == null || handler == null) return;
        SharedPreferences sp = this.getSharedPreferences("config", MODE_PRIVATE);
        // The timestamp is both signed and sent as app_ts. app_signature is the MD5 of the stored
        // secret preference, Fields.app_secret and this timestamp, joined in that order.
        String ts = "" + System.currentTimeMillis();
        FEHttpRequest.GetJson(QUENENAME, "message_list", handler, Fields.cache_expire_sec_0,
                Fields.appUrl,"module", "message","action", "list",
                "appid", Fields.appid,
                "app_signature", FEString.stringMD5(sp.getString("secret", "") + Fields.app_secret + ts),
                "app_ts", ts,
                "access_token", sp.getString("id", ""),
                "page", "1",
                "page_size", "" + pagesize);
        // Example: the first call sends 10 and stores 20; a load-more then sends 20 and stores 30.
        this.pagesize = pagesize+10;
    }

    private void init() {
        listView = (ListView) findViewById(R.id.listView);
        ll_no_data = (LinearLayout) findViewById(R.id.ll_show_no_data);
        ll_show_error_page = (LinearLayout) findViewById(R.id.ll_show_error_page);
        adapter = new NewsCenterAdapter(this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Log.d("logd","postion = "+ position);
                if(list != null && list.size() > 0){
                    map = new HashMap<String, String>();
                    // Rows come from getList, where a missing field is stored as "none", so
                    // function_type and data are not null here.
                    map = list.get(position);
                    if(NewsCenterActivity.this != null){
                        // Type 2 opens ActivityDetail with data as the activity id and article_id
                        // fixed to "none". Types 1, 3 and 4 open NewsCenterDetailActivity with the
                        // message id. Any other value, including "none", does nothing.
                        if(map.get("function_type").equals("2")){
                            if(map.get("data").equals("none")){

                            }
                            Intent intent = new Intent(NewsCenterActivity.this,ActivityDetail.class);
                            intent.putExtra("activity_id",map.get("data"));
                            intent.putExtra("article_id","none");
                            startActivity(intent);
                        }else if(map.get("function_type").equals("1")){
                            Intent intent = new Intent(NewsCenterActivity.this,NewsCenterDetailActivity.class);
                            intent.putExtra("message_id",map.get("id"));
                            startActivity(intent);
                        }else if(map.get("function_type").equals("3")){
                            Intent intent = new Intent(NewsCenterActivity.this,NewsCenterDetailActivity.class);
                            intent.putExtra("message_id",map.get("id"));
                            startActivity(intent);
                        }else if(map.get("function_type").equals("4")){
                            Intent intent = new Intent(NewsCenterActivity.this,NewsCenterDetailActivity.class);
                            intent.putExtra("message_id",map.get("id"));
                            startActivity(intent);
                        }
                    }
                }
            }
        });
        // The scroll listener is attached now but calls checkNewMsg only after a scroll, and by
        // then onCreate has created the handler.
        loadMore();
        // Opening the list clears the unread flag in the config preferences.
        cancelReadCircle();
    }

    /**
     *滑动到底后加载更多数据
     */
    private void loadMore() {
        // Single-element arrays let the anonymous listener update these values, because captured
        // locals must be effectively final.
        int[] lastItem = {0};//最后看见的item下标
        int[] lastItemPosition = {0};//最后一条item的下标
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Load-more fires when scrolling settles with the last visible row on the
                // adapter's last index, the list is non-empty, and the adapter holds at least
                // pagesize - 10 rows, meaning the last reply filled the page it asked for.
                // Example: after a request for 20, pagesize is 30 and 20 rows are needed, so a
                // reply with 15 rows stops further loads.
                lastItemPosition[0] =  adapter.getCount()-1;
                if(lastItemPosition[0] == lastItem[0]){
                    Log.d("logd", "最后"+pagesize+ "--" + adapter.getCount());
                    if(list != null && list.size() > 0){
                        if(pagesize - 10 <= adapter.getCount()){
                            if(!isCheckingData){
                                // isCheckingData is set after the call because checkNewMsg itself
                                // resets it to false first.
                                checkNewMsg(pagesize);
                                isCheckingData = true;
                                Log.d("logd", "pagesize = " + pagesize);
                            }
                        }
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Records the last visible position on every scroll so onScrollStateChanged can
                // compare it with the last adapter index.
                lastItem[0] = listView.getLastVisiblePosition();
            }
        });
    }

    private void cancelReadCircle() {
        SharedPreferences sp = this.getSharedPreferences("config", MODE_PRIVATE);
        // commit writes synchronously, so the flag is stored before the method returns.
        sp.edit().putBoolean(SPFields.UNREAD, false).commit();
    }

    private void initHandler() {
        // Created in onCreate, so the Handler is bound to the main thread's Looper and can update
        // views directly.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // Any reply, good or bad, clears the in-flight flag so the next scroll to the
                // bottom can send a request again.
                isCheckingData = false;
                if (FEHttpRequest.RequestHandlerMessageId == msg.what) {
                    FEHttpContent feHttpContent = (FEHttpContent) msg.obj;
                    JSONObject resultJSONObject = feHttpContent == null ? null : feHttpContent.jsonObject;
                    // A missing reply object and a reply without a JSON body both hide the list
                    // and show the error page.
                    if(feHttpContent == null){
                        Log.d("logd","feHttpContent == null");
                        listView.setVisibility(View.GONE);
                        ll_show_error_page.setVisibility(View.VISIBLE);
                    }else if (resultJSONObject == null) {
                        Log.d("logd","resultJSONObject == null");
                        listView.setVisibility(View.GONE);
                        ll_show_error_page.setVisibility(View.VISIBLE);
                    } else {
                        Log.d("logd", "--json:" + resultJSONObject.toString());
                        // A missing code or msg field reads as "none". That value falls to the
                        // default branch, which toasts msgContent with the code appended.
                        String code = FEJson.GetStringDefault(resultJSONObject, "none", "code");
                        String msgContent = FEJson.GetStringDefault(resultJSONObject, "none", "msg");
                        // The message array sits at data.lst_message. When it is missing, array is
                        // null and code 0 leaves the current list untouched.
                        JSONArray array = FEJson.GetJSONArrayDefault(resultJSONObject, null, "data","lst_message");
                        Log.d("logd", msgContent);
                        Log.d("logd", code + "");
                        switch (code) {
                            case "0": {
                                if (array != null) {
                                    getList(array);
                                }
                                break;
                            }
                            // Codes -100, -101, -9998, -9999 and 10000 all toast a re-login prompt
                            // and go through toLoginActivity. The other listed codes and any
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
                                Toast.makeText(getApplication(), msgContent + code, Toast.LENGTH_SHORT).show();
                                break;
                            }
                            case "-999999998": {
                                Toast.makeText(getApplication(), msgContent + code, Toast.LENGTH_SHORT).show();
                                break;
                            }
                            case "-999999999": {
                                Toast.makeText(getApplication(), msgContent + code, Toast.LENGTH_SHORT).show();
                                break;
                            }
                            case "9000": {
                                Toast.makeText(getApplication(), msgContent + code, Toast.LENGTH_SHORT).show();
                                break;
                            }
                            case "10000": {
                                Toast.makeText(getApplicationContext(), "登录信息出错,请重新登录" + code, Toast.LENGTH_SHORT).show();
                                toLoginActivity();
                                break;
                            }
                            default: {
                                Toast.makeText(getApplication(), msgContent + code, Toast.LENGTH_SHORT).show();
                                break;
                            }
                        }
                    }
                } else {
                    // Any message id other than the HTTP reply id swaps the list for the error page.
                    listView.setVisibility(View.GONE);
                    ll_show_error_page.setVisibility(View.VISIBLE);
                    Log.d("logd","FEHttpRequest.RequestHandlerMessageId != msg.what");
                }
            }
        };
    }

    /**
     * Wipes every entry in the config preferences, including the stored id and secret used to sign
     * requests and the unread flag. It then signs the analytics profile off, opens LoginActivity
     * and calls SysApplication's exit.
     */
    private void toLoginActivity() {
        if(NewsCenterActivity.this != null){
            SharedPreferences sp = NewsCenterActivity.this.getSharedPreferences(
                    "config", MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            editor.clear();
            editor.commit();
            MobclickAgent.onProfileSignOff();
            startActivity(new Intent(NewsCenterActivity.this, LoginActivity.class));
            SysApplication.getInstance().exit();
        }
    }

    /**
     * Rebuilds list from a fresh reply. It clears first because each load-more returns page 1
     * again with all rows. An empty array hides the list and shows the no-data view instead.
     */
    private void getList(JSONArray array) {
        list.clear();
        if(array.length() == 0){
            listView.setVisibility(View.GONE);
            ll_no_data.setVisibility(View.VISIBLE);
        }else{
            for (int i = 0; i < array.length(); i++) {
                try {
                    JSONObject obj = array.getJSONObject(i);
                    if (obj == null) {
                        Log.d("logd", "obj null");
                        return;
                    }
                    // Each field falls back to "none" when absent, so every map carries all nine
                    // keys.
                    String id = FEJson.GetStringDefault(obj, "none","id");
                    String uid = FEJson.GetStringDefault(obj, "none","uid");
                    String title = FEJson.GetStringDefault(obj, "none","title");
                    String content = FEJson.GetStringDefault(obj, "none","content");
                    String type = FEJson.GetStringDefault(obj, "none","type");
                    String function_type = FEJson.GetStringDefault(obj, "none","function_type");
                    String data = FEJson.GetStringDefault(obj, "none","data");
                    String status = FEJson.GetStringDefault(obj, "none","status");
                    String add_time = FEJson.GetStringDefault(obj, "none","add_time");

                    map = new HashMap<String, String>();
                    map.put("id", id);
                    map.put("uid", uid);
                    map.put("title",title);
                    map.put("content",content);
                    map.put("type",type);
                    map.put("function_type",function_type);
                    map.put("data", data);
                    map.put("status", status);
                    map.put("add_time", add_time);
                    list.add(map);
                    // The adapter is handed the list and refreshed after each row, so it shows the
                    // rows parsed so far.
                    adapter.setList(list);
                    adapter.notifyDataSetChanged();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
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
        // Stops only a queue this instance started, and does so before super.onDestroy runs.
        if(isStartMessageQueue){
            if(QUENENAME != null) FEMessageQueue.stopMessageQueue(QUENENAME);
        }
        super.onDestroy();
    }
}

/*
 * Shows the user's guess history as a list with two tabs, status "1" (in progress) and "2"
 * (ended). Requests go through Tool.httpHistory on a message queue named for this instance, and
 * replies come back to the handler. The handler checks the reply and passes the lst_slip_order
 * array to ListAddJson, which refills http_json for the adapter. The page field is a running size:
 * it starts at 6, grows by 6 each time the list is scrolled to the bottom, and each reply replaces
 * the whole list instead of adding to it. The queue is started in onCreate and stopped in
 * onDestroy.
 */
package com.jallevan.app.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.jallevan.app.R;
import com.jallevan.app.adapter.HistoryAdapter;
import com.jallevan.app.tool.Tool;
import com.jallevan.app.widget.ShowToast;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sccp.fecore.base.FEJson;
import sccp.fecore.http.FEHttpContent;
import sccp.fecore.http.FEHttpRequest;
import sccp.fecore.notify.FEMessageQueue;

public class HistoryActivity extends BaseActivity{

    /**
     * Class name plus hashCode gives each instance its own queue; it stays null until onCreate.
     */
    private String queueName = null;
    private String status ="1";//1是进行中 2是已结束

    private TextView title;
    private ListView listView;
    private LinearLayout ll_no_data;//空的提示界面
    private LinearLayout ll_show_error_page;//网络提示界面
    private TextView ing;
    private TextView end;

    HistoryAdapter adapter;

    private JSONArray arr;

    int count ;

    /**
     * Item count requested, not a page index: 6, then 12, then 18 as the user reaches the bottom.
     */
    private int page ;
    List<JSONObject> http_json;
    private Handler handler;
    View footer;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.history_activty);
        listView = (ListView) findViewById(R.id.history_list);
        ing = (TextView) findViewById(R.id.ing);
        end = (TextView) findViewById(R.id.end);
        ll_no_data = (LinearLayout) findViewById(R.id.ll_show_no_data);
        ll_show_error_page = (LinearLayout) findViewById(R.id.ll_show_error_page);
        title = (TextView) findViewById(R.id.title);

        queueName = this.getClass().getName() + this.hashCode();
        FEMessageQueue.startMessageQueue(queueName);
        page = 6;
        count = 0;
        arr = new JSONArray();
        http_json = new ArrayList<JSONObject>();
        adapter = new HistoryAdapter(this, http_json);
        listView.setAdapter(adapter);
        // The handler has to exist before the first getHistory call, because the request is handed
        // that handler.
        initHandler();
        getHistory(status, page);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

                if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE){

                    // 滚动到底部时多请求6条
                    if(view.getLastVisiblePosition() == (view.getCount() - 1)) {
                        page = page + 6;
                        getHistory(status, page);
                    }

                }

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {
            }
        });

        ing.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the active tab does nothing; on a switch, the cleared list and new
                // adapter remove the old tab's rows before the reply arrives, and page keeps its
                // current size.
                if(!status.equals("1")) {
                    ll_show_error_page.setVisibility(View.GONE);
                    ll_no_data.setVisibility(View.GONE);
                    status = "1";
                    http_json.clear();
                    adapter = new HistoryAdapter(HistoryActivity.this, http_json);
                    listView.setAdapter(adapter);
                    getHistory(status, page);
                    // The active tab gets dark text on a light background, and the other tab is
                    // set to the reverse.
                    ing.setTextColor(Color.parseColor("#232323"));
                    ing.setBackgroundColor(Color.parseColor("#ededed"));
                    end.setTextColor(Color.parseColor("#525252"));
                    end.setBackgroundColor(Color.parseColor("#232323"));
                }
            }
        });
        end.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!status.equals("2")) {
                    ll_show_error_page.setVisibility(View.GONE);
                    ll_no_data.setVisibility(View.GONE);
                    status = "2";
                    http_json.clear();
                    adapter = new HistoryAdapter(HistoryActivity.this, http_json);
                    listView.setAdapter(adapter);
                    getHistory(status, page);
                    end.setTextColor(Color.parseColor("#232323"));
                    end.setBackgroundColor(Color.parseColor("#ededed"));
                    ing.setTextColor(Color.parseColor("#525252"));
                    ing.setBackgroundColor(Color.parseColor("#232323"));
                }
            }
        });
        title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the title jumps back to the first row when the list is not empty.
                if (adapter.getCount() > 0)
                    listView.setSelection(0);
            }
        });
    }
    /**
     * These parameters shadow the fields of the same names; every caller passes the current status
     * and page.
     */
    public void getHistory(String status,int page){
        Tool.httpHistory(HistoryActivity.this, queueName, "get history", handler, status, page);
    }
    /**
     * 初始化handler
     */
    public void initHandler() {

        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // Any what other than an HTTP reply is treated as a failed request and shows the error page.
                if (FEHttpRequest.RequestHandlerMessageId != msg.what) {
                    listView.setVisibility(View.GONE);
                    ll_show_error_page.setVisibility(View.VISIBLE);
                } else {
                    FEHttpContent feHttpContent = (FEHttpContent) msg.obj;
                    // A null content object means no reply was received, so the user gets a toast
                    // on top of the error page.
                    if (feHttpContent == null) {
                        new ShowToast(HistoryActivity.this).show("与服务器连接断开，请重试....",Toast.LENGTH_LONG);
                        listView.setVisibility(View.GONE);
                        ll_show_error_page.setVisibility(View.VISIBLE);
                        return;
                    }
                    JSONObject jo = feHttpContent.jsonObject;
                    if(feHttpContent == null){
                        listView.setVisibility(View.GONE);
                        ll_show_error_page.setVisibility(View.VISIBLE);
                        return;
                    }
                    if (jo == null) {
                        listView.setVisibility(View.GONE);
                        ll_show_error_page.setVisibility(View.VISIBLE);
                        return;
                    }
                    //服务器返回的信息
                    String code = FEJson.GetStringDefault(jo, "none", "code");

                    JSONArray http_arr = FEJson.GetJSONArrayDefault(jo, null,"data","lst_slip_order");
                    String str_share_url = FEJson.GetStringDefault(jo, null,"data","str_share_url");

                    // A non-zero code returns before touching the list, so the rows already shown
                    // stay in place.
                    if (!code.equals("0")) {
                        Toast.makeText(HistoryActivity.this, "返回数据错误,请刷新重试"+code, Toast.LENGTH_SHORT).show();
                        Log.v("pei", code);
                        return;
                    }

                    ListAddJson(http_arr);

                    count = http_json.size();

                    adapter.notifyDataSetChanged();
                }
            }
        };
    }
    public void ListAddJson(JSONArray http_arr){

        // Null array shows the error page, an empty one shows the no-data page, and a non-empty
        // one hides both and replaces every row.
        if (http_arr == null){
            listView.setVisibility(View.GONE);
            ll_show_error_page.setVisibility(View.VISIBLE);
        }else if (http_arr.length() == 0) {
            listView.setVisibility(View.GONE);
            ll_no_data.setVisibility(View.VISIBLE);
        } else {
            listView.setVisibility(View.VISIBLE);
            ll_no_data.setVisibility(View.GONE);
            ll_show_error_page.setVisibility(View.GONE);
            //清空listview的所有内容
            http_json.clear();
            for (int i = 0; i < http_arr.length(); i++) {
                try {
                    http_json.add(http_arr.getJSONObject(i));
                } catch (JSONException e) {
                }
            }

        }

    }
    /**
     * 界面销毁
     */
    @Override
    protected void onDestroy() {
        // The queue is stopped before super.onDestroy so no reply is delivered after this instance
        // is torn down.
        if (null != queueName) {
            FEMessageQueue.stopMessageQueue(queueName);
        }
        super.onDestroy();
    }
    public void onPause() {
        super.onPause();
        // Ended here and restarted in onResume, pairing the analytics page timing with the
        // activity's visible time.
        MobclickAgent.onPageEnd(this.getClass().getSimpleName());
        MobclickAgent.onPause(this);
    }

    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(this.getClass().getSimpleName());
        MobclickAgent.onResume(this);
    }
}

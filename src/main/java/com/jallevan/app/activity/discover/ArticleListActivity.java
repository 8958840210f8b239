/*
 * Shows a list of articles fetched as JSON from the app server, with pull-to-refresh and loading
 * of more rows on scroll. Each request goes through a message queue that belongs to this instance:
 * it is started in onCreate and stopped in onDestroy, and replies come back on a Handler.
 * initHandler must run before the first checkNewsList, because requests are skipped while handler
 * is null. To load more, the code does not ask for a later page: it asks for page 1 again with a
 * larger pagesize, and getList replaces the whole list with each successful reply. When the last
 * reply had fewer rows than were asked for, a scroll to the bottom adds a footer row instead of
 * sending another request.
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
import com.jallevan.app.activity.BaseActivity;
import com.jallevan.app.activity.LoginActivity;
import com.jallevan.app.activity.NewsDetail;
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

public class ArticleListActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener {
    private Handler handler;
    /**
     * Rows that back the adapter. Each map has the keys id, author_id, author_name, title, image
     * and add_time; a row whose id equals FOOTER marks the end of the data.
     */
    private List<Map<String, String>> list = new ArrayList<Map<String, String>>();
    /**
     * The class name plus hashCode gives each activity instance its own queue name. It stays null
     * until onCreate, and while it is null checkNewsList sends nothing.
     */
    private String QUENENAME = null;
    protected boolean isStartMessageQueue = false;
    private ListView listView;
    private ListAdapter adapter;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private LinearLayout ll_no_data;
    private LinearLayout ll_show_error_page;
    private TextView title;
    private Map<String, String> map;
    /**
     * After each request this holds the requested row count plus 10, so the next scroll load asks
     * for 10 more rows. Example: onCreate asks for 10, which sets it to 20; the next bottom scroll
     * asks for 20, which sets it to 30.
     */
    private int pagesize = 10;
    /**
     * True while a scroll-triggered load is pending, so that further bottom scrolls send no
     * duplicate request; any reply clears it.
     */
    private boolean isCheckingData = false;
    private String FOOTER = "footer";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.article_list);
        // The handler must exist before checkNewsList runs, otherwise the guard inside it drops
        // this first request.
        QUENENAME = getClass().getName() + hashCode();
        FEMessageQueue.startMessageQueue(QUENENAME);
        isStartMessageQueue = true;
        init();
        initHandler();
        checkNewsList(10);
    }

    /**
     * Asks for page 1 holding num rows. The signature is the MD5 of the stored secret, the app
     * secret and the millisecond timestamp, which is also sent as app_ts. Missing prefs give empty
     * strings for the secret and the access_token.
     */
    private void checkNewsList(int num) {
        // Cleared here; the scroll listener sets it to true again only after this call returns.
        isCheckingData = false;
        if (QUENENAME != null && handler != null) {
            SharedPreferences sp = getSharedPreferences("config", MODE_PRIVATE);
            String app_ts = System.currentTimeMillis() + "";
            FEHttpRequest.GetJson(QUENENAME, "article_list", handler, Fields.cache_expire_sec_0, Fields.appUrl,
                    "module", "article", "action", "get_list", "appid", Fields.appid,
                    "app_signature", FEString.stringMD5(sp.getString("secret", "") + Fields.app_secret + app_ts), "app_ts", app_ts,
                    "access_token", sp.getString("id", ""), "page", "1", "pagesize", num + "");
            Log.d("logd", "i = " + num);
            // Example: num 10 gives 20, so onRefresh always resets scroll loading to 20 rows for
            // the next request.
            pagesize = num + 10;
        }
    }

    private void init() {
        listView = (ListView) findViewById(R.id.listview);
        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh);
        ll_no_data = (LinearLayout) findViewById(R.id.ll_show_no_data);
        ll_show_error_page = (LinearLayout) findViewById(R.id.ll_show_error_page);
        title = (TextView) findViewById(R.id.title);
        title.setText("资讯");
        adapter = new ListAdapter(this);
        listView.setAdapter(adapter);
        mSwipeRefreshLayout.setOnRefreshListener(this);
        mSwipeRefreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright, android.R.color.holo_green_light,
                android.R.color.holo_orange_light, android.R.color.holo_red_light);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (list != null && list.size() > 0) {
                    // The footer row only marks the end of the list and opens nothing when tapped.
                    if (!TextUtils.equals(list.get(position).get("id"), FOOTER)) {
                        if (ArticleListActivity.this != null) {
                            Intent intent = new Intent(ArticleListActivity.this, NewsDetail.class);
                            intent.putExtra("article_id", list.get(position).get("id"));
                            startActivity(intent);
                        }
                    }
                }
            }
        });
        // One-element arrays let the two anonymous scroll callbacks share mutable values. onScroll
        // records the last visible position, and onScrollStateChanged compares it with the last
        // adapter index.
        final int[] lastItem = {0};
        final int[] lastItemPosition = {0};
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // This check runs on every scroll state change, so a load starts only while the
                // last row is on screen.
                lastItemPosition[0] = adapter.getCount() - 1;
                if (lastItemPosition[0] == lastItem[0]) {
                    Log.d("logd", "最后" + pagesize + "--" + adapter.getCount());
                    if (list != null && list.size() > 0) {
                        // Once a footer is present nothing more is loaded or appended, which stops
                        // repeated footers on further scrolls.
                        if (!TextUtils.equals(list.get(list.size() - 1).get("id"), FOOTER)) {
                            if (!isCheckingData) {
                                // pagesize - 10 is the row count last asked for. Example: the last
                                // request asked for 20 (pagesize 30) but the adapter holds 14
                                // rows; 20 > 14, so the server has no more rows and a footer is
                                // added. With 20 rows held, 20 > 20 is false, so 30 rows are
                                // requested.
                                if (pagesize - 10 > adapter.getCount()) {
                                    map = new HashMap<>();
                                    map.put("id", FOOTER);
                                    map.put("author_id", "");
                                    map.put("author_name", "");
                                    map.put("title", "");
                                    map.put("image", "");
                                    map.put("add_time", "");
                                    list.add(map);
                                    adapter.setList(list);
                                    adapter.notifyDataSetChanged();
                                } else {
                                    checkNewsList(pagesize);
                                    // This is set after the call, because checkNewsList clears the
                                    // flag on entry.
                                    isCheckingData = true;
                                    Log.d("logd", "pagesize = " + pagesize);
                                }
                            }
                        }
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                lastItem[0] = listView.getLastVisiblePosition();
            }
        });
        title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The title works as a scroll-to-top control, but only while the list has child
                // views.
                if (listView.getChildCount() > 0) {
                    listView.setSelection(0);
                }
            }
        });
    }

    @Override
    public void onRefresh() {
        // The current rows stay on screen until a successful reply replaces them in getList.
        checkNewsList(10);
    }

    private void initHandler() {
        // The no-argument Handler is created inside onCreate, so it binds to the main thread's
        // looper and can touch views directly.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // Every reply, good or bad, ends the refresh spinner and clears the pending-load
                // flag.
                mSwipeRefreshLayout.setRefreshing(false);
                isCheckingData = false;
                // Anything but an HTTP reply is handled as a failed request.
                if (FEHttpRequest.RequestHandlerMessageId != msg.what) {
                    mSwipeRefreshLayout.setVisibility(View.GONE);
                    ll_show_error_page.setVisibility(View.VISIBLE);
                    // On failure pagesize goes back by 10, never below 10, so the next scroll
                    // repeats the size that failed. Example: asking for 20 set it to 30; the
                    // failure makes it 20, and the next load asks for 20 again.
                    if (pagesize > 10) {
                        pagesize = pagesize - 10;
                    } else {
                        pagesize = 10;
                    }
                } else {
                    FEHttpContent hc = (FEHttpContent) msg.obj;
                    JSONObject json = hc == null ? null : hc.jsonObject;
                    if (hc == null) {
                        mSwipeRefreshLayout.setVisibility(View.GONE);
                        ll_show_error_page.setVisibility(View.VISIBLE);
                        if (pagesize > 10) {
                            pagesize = pagesize - 10;
                        } else {
                            pagesize = 10;
                        }
                    } else if (json == null) {
                        mSwipeRefreshLayout.setVisibility(View.GONE);
                        ll_show_error_page.setVisibility(View.VISIBLE);
                        if (pagesize > 10) {
                            pagesize = pagesize - 10;
                        } else {
                            pagesize = 10;
                        }
                    } else {
                        Log.d("logd", "jsonLength" + ":" + json.toString().length());
                        // A missing code or msg becomes "none", which falls through to the default
                        // toast.
                        String code = FEJson.GetStringDefault(json, "none", "code");
                        String message = FEJson.GetStringDefault(json, "none", "msg");
                        // The rows are read from the nested path data.lst_article.
                        JSONArray jsonArray = FEJson.GetJSONArrayDefault(json, null, "data", "lst_article");
                        switch (code) {
                            case "0":
                                // A success code without the array shows the error page but leaves
                                // pagesize unchanged.
                                if (jsonArray == null) {
                                    mSwipeRefreshLayout.setVisibility(View.GONE);
                                    ll_show_error_page.setVisibility(View.VISIBLE);
                                } else {
                                    getList(jsonArray);
                                }
                                break;
                            // For this code and the next four, the toast shows the message and the
                            // code, then toLoginActivity clears the stored credentials.
                            case "10000":
                                Toast.makeText(getApplicationContext(), message + code, Toast.LENGTH_SHORT).show();
                                toLoginActivity();
                                break;
                            case "-100":
                                Toast.makeText(getApplicationContext(), message + code, Toast.LENGTH_SHORT).show();
                                toLoginActivity();
                                break;
                            case "-101":
                                Toast.makeText(getApplicationContext(), message + code, Toast.LENGTH_SHORT).show();
                                toLoginActivity();
                                break;
                            case "-9999":
                                Toast.makeText(getApplicationContext(), message + code, Toast.LENGTH_SHORT).show();
                                toLoginActivity();
                                break;
                            case "-9998":
                                Toast.makeText(getApplicationContext(), message + code, Toast.LENGTH_SHORT).show();
                                toLoginActivity();
                                break;
                            // The remaining listed codes, and any unknown code, only show a toast;
                            // the current list stays unchanged.
                            case "-999999998":
                                Toast.makeText(getApplicationContext(), message + code, Toast.LENGTH_SHORT).show();
                                break;
                            case "-999999997":
                                Toast.makeText(getApplicationContext(), message + code, Toast.LENGTH_SHORT).show();
                                break;
                            case "-999999999":
                                Toast.makeText(getApplicationContext(), message + code, Toast.LENGTH_SHORT).show();
                                break;
                            case "9000":
                                Toast.makeText(getApplicationContext(), message + code, Toast.LENGTH_SHORT).show();
                                break;
                            default:
                                Toast.makeText(getApplicationContext(), message + code, Toast.LENGTH_SHORT).show();
                                break;
                        }
                    }
                }
            }
        };
    }

    /**
     * Clears the list first, so each reply rebuilds all rows and drops any footer. An empty array
     * shows the no-data view instead of the list.
     */
    private void getList(JSONArray jsonArray) {
        list.clear();
        if (jsonArray.length() == 0) {
            mSwipeRefreshLayout.setVisibility(View.GONE);
            ll_no_data.setVisibility(View.VISIBLE);
        } else {
            for (int i = 0; i < jsonArray.length(); i++) {
                try {
                    JSONObject obj = jsonArray.getJSONObject(i);
                    if (obj == null) {
                        Log.d("logd", "obj null");
                        return;
                    } else {
                        // A missing field is stored as "none", not left out of the map.
                        String id = FEJson.GetStringDefault(obj, "none", "id");
                        String author_id = FEJson.GetStringDefault(obj, "none", "author_id");
                        String author_name = FEJson.GetStringDefault(obj, "none", "author_name");
                        String title = FEJson.GetStringDefault(obj, "none", "title");
                        String image = FEJson.GetStringDefault(obj, "none", "image");
                        String add_time = FEJson.GetStringDefault(obj, "none", "add_time");
                        map = new HashMap<>();
                        map.put("id", id);
                        map.put("author_id", author_id);
                        map.put("author_name", author_name);
                        map.put("title", title);
                        map.put("image", image);
                        map.put("add_time", add_time);
                        list.add(map);
                        // The adapter gets the same list object and is refreshed after every row
                        // added.
                        adapter.setList(list);
                        adapter.notifyDataSetChanged();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Clears every value in the "config" prefs, including the secret and the id that checkNewsList
     * uses to sign requests. It then signs off the analytics profile, starts LoginActivity and
     * calls SysApplication's exit.
     */
    private void toLoginActivity() {
        if (ArticleListActivity.this != null) {
            SharedPreferences sp = getSharedPreferences("config", MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            editor.clear();
            // commit writes synchronously, so the prefs are already empty when the login screen
            // starts.
            editor.commit();
            MobclickAgent.onProfileSignOff();
            startActivity(new Intent(ArticleListActivity.this, LoginActivity.class));
            SysApplication.getInstance().exit();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // onPageEnd here and onPageStart in onResume use the same simple class name, so each visit
        // is counted as one page view.
        MobclickAgent.onPageEnd(getClass().getSimpleName());
        MobclickAgent.onPause(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(getClass().getSimpleName());
        MobclickAgent.onResume(this);
    }

    @Override
    public void onDestroy() {
        // Image memory is cleared when the list goes away, since its rows may have loaded images.
        ImageLoader.getInstance().clearMemoryCache();
        // Stops the queue only if onCreate started it, matching the name built there.
        if (isStartMessageQueue && QUENENAME != null) {
            FEMessageQueue.stopMessageQueue(QUENENAME);
        }
        super.onDestroy();
    }
}

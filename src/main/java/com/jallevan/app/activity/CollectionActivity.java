/*
 * Fetches the user's favourites with a signed GET on this screen's own message queue. The handler
 * copies five fields of each entry into maps in list and then notifies the adapter. A failed or
 * unreadable reply swaps the list for the error panel, and an empty one for the no-data panel. A
 * row click reads the map at that position and opens the detail screen for article_type "1" or
 * "2"; any other type does nothing.
 */
package com.jallevan.app.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.jallevan.app.R;
import com.jallevan.app.adapter.ListAdapter;
import com.jallevan.app.utils.Fields;
import com.jallevan.app.utils.SysApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import sccp.fecore.base.FEJson;
import sccp.fecore.base.FEString;
import sccp.fecore.http.FEHttpContent;
import sccp.fecore.http.FEHttpRequest;
import sccp.fecore.notify.FEMessageQueue;

/**
 * 我的收藏: the articles and activities the user added from the share popup (favorite/list); a
 * row opens its article (article_type "1") or activity ("2").
 */
public class CollectionActivity extends BaseActivity {

	/**
	 * Stays null until onCreate, which is why onDestroy checks it.
	 */
	private String QUENENAME = null;
	private ListView listView;
	private ListAdapter adapter;
	/**
	 * Given to the adapter in onCreate; the handler refills this same object instead of replacing
	 * it.
	 */
	private List<Map<String, String>> list = new ArrayList<Map<String, String>>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.article_list);
		SysApplication.getInstance().addActivity(this);
		QUENENAME = getClass().getName() + hashCode();
		FEMessageQueue.startMessageQueue(QUENENAME);
		((TextView) findViewById(R.id.title)).setText("我的收藏");
		// Pull-to-refresh is off; the list loads once, from onCreate.
		findViewById(R.id.swipe_refresh).setEnabled(false);
		listView = (ListView) findViewById(R.id.listview);
		adapter = new ListAdapter(this);
		adapter.setList(list);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Map<String, String> map = list.get(position);
				if ("1".equals(map.get("article_type"))) {
					startActivity(new Intent(CollectionActivity.this, NewsDetail.class).putExtra("article_id", map.get("article_id")));
				} else if ("2".equals(map.get("article_type"))) {
					// An activity row passes its article_id under both extra names.
					startActivity(new Intent(CollectionActivity.this, ActivityDetail.class)
							.putExtra("activity_id", map.get("article_id")).putExtra("article_id", map.get("article_id")));
				}
			}
		});
		SharedPreferences sp = getSharedPreferences("config", MODE_PRIVATE);
		String time = System.currentTimeMillis() + "";
		// Signed with MD5(user secret + app secret + time), and the same time is sent as app_ts.
		FEHttpRequest.GetJson(QUENENAME, "favorite_list", handler, Fields.cache_expire_sec_0, Fields.appUrl,
				"module", "favorite", "action", "list",
				"appid", Fields.appid,
				"app_signature", FEString.stringMD5(sp.getString("secret", "") + Fields.app_secret + time),
				"app_ts", time,
				"access_token", sp.getString("id", ""));
	}

	/**
	 * Set up when the activity is constructed, so it exists before onCreate posts the request.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Only a request-reply message that carries an object is read; anything else follows
			// the failure path without a toast.
			JSONObject jo = msg.what == FEHttpRequest.RequestHandlerMessageId && msg.obj != null ? ((FEHttpContent) msg.obj).jsonObject : null;
			String code = FEJson.GetStringDefault(jo, "none", "code");
			JSONArray array = FEJson.GetJSONArrayDefault(jo, null, "data", "lst_favorite");
			// A reply with code "0" but no lst_favorite array is also treated as an error.
			if (!"0".equals(code) || array == null) {
				if (jo != null) {
					Toast.makeText(getApplicationContext(), FEJson.GetStringDefault(jo, "", "msg") + code, Toast.LENGTH_SHORT).show();
				}
				show(R.id.ll_show_error_page);
				return;
			}
			// Cleared first so that a repeated reply doesn't duplicate rows.
			list.clear();
			for (int i = 0; i < array.length(); i++) {
				JSONObject o = array.optJSONObject(i);
				Map<String, String> map = new HashMap<String, String>();
				for (String key : new String[]{"id", "article_id", "article_type", "title", "image"}) {
					// A missing field becomes "none", so such a row's click opens nothing.
					map.put(key, FEJson.GetStringDefault(o, "none", key));
				}
				list.add(map);
			}
			adapter.notifyDataSetChanged();
			// Checked after the notify, so an empty reply still leaves an empty adapter under the
			// no-data panel.
			if (list.isEmpty()) {
				show(R.id.ll_show_no_data);
			}
		}
	};

	/** Puts a state panel in place of the list. */
	private void show(int panel) {
		// Nothing makes the list visible again, so a panel stays until the screen is left.
		findViewById(R.id.swipe_refresh).setVisibility(View.GONE);
		findViewById(panel).setVisibility(View.VISIBLE);
	}

	@Override
	protected void onDestroy() {
		if (QUENENAME != null) {
			FEMessageQueue.stopMessageQueue(QUENENAME);
		}
		super.onDestroy();
	}
}

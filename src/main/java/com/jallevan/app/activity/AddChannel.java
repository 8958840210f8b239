/*
 * Loads the game categories with a signed GET on this screen's own message queue and lists their
 * names with checkboxes, ticking those whose is_channel is "1". The ids list holds the category
 * ids in row order, so row i's tick belongs to ids.get(i). Each click sends the whole set of
 * ticked ids, not just the changed row. One handler receives the category reply and the
 * channel_set reply. The queue is started in onCreate and stopped in onDestroy.
 */
package com.jallevan.app.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.jallevan.app.R;
import com.jallevan.app.tool.Tool;
import com.jallevan.app.utils.Fields;
import com.jallevan.app.widget.ShowToast;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

import sccp.fecore.base.FEJson;
import sccp.fecore.base.FEString;
import sccp.fecore.http.FEHttpContent;
import sccp.fecore.http.FEHttpRequest;
import sccp.fecore.notify.FEMessageQueue;

/**
 * The channels of the guessing home: the game categories, each ticked while the home page shows
 * it. A tick is saved at once (guess/channel_set); FragmentJingCai reloads the page on return.
 */
public class AddChannel extends BaseActivity {
	/**
	 * Built from the class name and this instance's hash code, so the requests are tied to this
	 * screen's own queue.
	 */
	private String queueName;
	private ListView list;
	private final ArrayList<String> ids = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_channel);
		queueName = getClass().getName() + hashCode();
		FEMessageQueue.startMessageQueue(queueName);
		list = (ListView) findViewById(R.id.channel_list);
		list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// A message without an object gives a null jo rather than a failed cast.
				JSONObject jo = msg.obj == null ? null : ((FEHttpContent) msg.obj).jsonObject;
				String code = FEJson.GetStringDefault(jo, "none", "code");
				JSONArray categories = FEJson.GetJSONArrayDefault(jo, null, "data", "lst_game_category");
				// Any code other than "0" shows the server's msg followed by the code; "none" is
				// the fallback passed for a missing code.
				if (!code.equals("0")) {
					new ShowToast(AddChannel.this).show(FEJson.GetStringDefault(jo, "网络错误", "msg") + code, Toast.LENGTH_SHORT);
				} else if (categories != null) {
					ArrayList<String> names = new ArrayList<String>();
					// Cleared before refilling so that each index matches the rows of the new
					// adapter.
					ids.clear();
					for (int i = 0; i < categories.length(); i++) {
						JSONObject c = categories.optJSONObject(i);
						ids.add(FEJson.GetStringDefault(c, "", "game_category_id"));
						names.add(FEJson.GetStringDefault(c, "", "game_category_name"));
					}
					list.setAdapter(new ArrayAdapter<String>(AddChannel.this, android.R.layout.simple_list_item_multiple_choice, names));
					// Ticks are set only after the adapter exists, because the positions must
					// already be rows; later clicks keep the ListView's own check state.
					for (int i = 0; i < categories.length(); i++) {
						list.setItemChecked(i, "1".equals(FEJson.GetStringDefault(categories.optJSONObject(i), "", "is_channel")));
					}
				}
			}
		};
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Reads the check state after the clicked row has toggled. For example, rows 0 and
				// 2 ticked with ids "3" and "7" give "3,7"; with nothing ticked the string is
				// empty.
				StringBuilder chosen = new StringBuilder();
				for (int i = 0; i < ids.size(); i++) {
					if (list.isItemChecked(i)) chosen.append(chosen.length() == 0 ? "" : ",").append(ids.get(i));
				}
				SharedPreferences sp = getSharedPreferences("config", Context.MODE_PRIVATE);
				// The same time goes into app_ts and into the MD5 with the user secret and the app
				// secret, so both must match.
				String time = "" + System.currentTimeMillis();
				FEHttpRequest.PostJsonRefresh(queueName, "channel_set", handler, Fields.cache_expire_sec_0, Fields.appUrl,
						"module", "guess", "action", "channel_set", "appid", Fields.appid,
						"app_signature", FEString.stringMD5(sp.getString("secret", "") + Fields.app_secret + time),
						"access_token", sp.getString("id", ""), "app_ts", time, "channel_ids", chosen.toString());
			}
		});
		// The first load; nothing is listed until its reply arrives.
		Tool.httpCalendar(this, queueName, "channels", handler);
	}

	@Override
	protected void onDestroy() {
		FEMessageQueue.stopMessageQueue(queueName);
		super.onDestroy();
	}
}

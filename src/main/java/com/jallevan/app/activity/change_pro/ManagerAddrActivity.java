/*
 * Shows the user's saved delivery addresses in a list and lets them add new ones. checkAddrList
 * posts a signed get_list request on a queue that belongs to this instance. The handler reads
 * data.lst_address and rebuilds the shared list through getListByThread, and msgHandler then
 * pushes that list into the AddrAdapter. The adapter receives delHandler and the queue name, and a
 * "0" reply on delHandler reloads the list. Login-related error codes clear the stored config and
 * send the user to LoginActivity. The queue opened in onCreate is stopped in onDestroy.
 */
package com.jallevan.app.activity.change_pro;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.jallevan.app.R;
import com.jallevan.app.activity.BaseActivity;
import com.jallevan.app.activity.LoginActivity;
import com.jallevan.app.adapter.AddrAdapter;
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

public class ManagerAddrActivity extends BaseActivity {
	private AddrAdapter adapter;
	/**
	 * Row data shared with the adapter. Each map holds six address fields plus "isCheck" set to
	 * "no".
	 */
	private List<Map<String, String>> list = new ArrayList<Map<String, String>>();
	private Map<String, String> map;
	private ListView listView;
	private LinearLayout ll_no_data;
	private TextView addr_add_new;
	private Handler handler,msgHandler,delHandler;
	private String QUENENAME = null;
	private LinearLayout ll_show_error_page;
	protected boolean isStartMessageQueue = false;
	/**
	 * The what value msgHandler checks before refreshing the adapter.
	 */
	private	int GET_LIST_COMPLITED = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.addr_main);
		SysApplication.getInstance().addActivity(this);
		QUENENAME = this.getClass().getName() + this.hashCode();
		FEMessageQueue.startMessageQueue(QUENENAME);
		isStartMessageQueue = true;
		init();
		// Must run before the adapter is built and before the first request: the adapter needs
		// delHandler, and checkAddrList sends nothing while handler is null.
		initHandler();
		adapter = new AddrAdapter(this,delHandler,QUENENAME);
		adapter.setList(list);
		listView.setAdapter(adapter);
		// onResume also calls checkAddrList, so on first open the list is requested once here and
		// once more on resume.
		checkAddrList();
	}
	
	/**
	 * 队列请求
	 */
	private void checkAddrList() {
		if(QUENENAME != null && handler != null){
			SharedPreferences sp = getSharedPreferences("config", MODE_PRIVATE);
			String time = System.currentTimeMillis() + "";
			// The signature is the MD5 of the stored secret, then the app secret, then the same
			// time string sent as app_ts. The access_token is the stored id.
			FEHttpRequest.PostJson(QUENENAME, "check_addr", handler, Fields.cache_expire_sec_0,
					Fields.appUrl, "module", "address", "action",
					"get_list", "appid", Fields.appid,
					"app_signature", FEString.stringMD5(sp.getString("secret", "")+Fields.app_secret + time),
					"app_ts", time, "access_token", sp.getString("id", ""));
		}
	}
	
	private void initHandler() {
		handler = new Handler(){
			@Override
			public void handleMessage(android.os.Message msg) {
				// Any message other than an HTTP result, and below it any missing content or JSON,
				// replaces the list with the error page.
				if (FEHttpRequest.RequestHandlerMessageId != msg.what) {
					//网络错误
					listView.setVisibility(View.GONE);
					ll_show_error_page.setVisibility(View.VISIBLE);
				} else {
					FEHttpContent content = (FEHttpContent) msg.obj;
					JSONObject resultJSONObject = content == null ? null : content.jsonObject;
					if (content == null) {
						//获取数据错误
						listView.setVisibility(View.GONE);
						ll_show_error_page.setVisibility(View.VISIBLE);
					} else if (resultJSONObject == null) {
						//获取数据错误
						listView.setVisibility(View.GONE);
						ll_show_error_page.setVisibility(View.VISIBLE);
					} else {
						//加载数据正常处理
						Log.d("logd", "json:"+resultJSONObject.toString());
						String code = FEJson.GetStringDefault(resultJSONObject,
								"none", "code");
						String m = FEJson.GetStringDefault(resultJSONObject,
								"none", "msg");
						// Null when data.lst_address is absent; a "0" reply then changes nothing
						// on screen.
						JSONArray jsonArray = FEJson
								.GetJSONArrayDefault(resultJSONObject,
										null, "data","lst_address");
						int result;
						// Turns the code string into a case number. Codes not listed here,
						// including the "none" fallback, go to -1 and toast the server message
						// with the code appended.
						switch (code) {
						case "0":
							result = 0;
							break;
						case "9000":
						result = 1;
						break;
						case "-9999":
						result = 2;
						break;
						case "-100":
						result = 3;
						break;
						case "-101":
						result = 4;
						break;
						case "10000":
						result = 5;
						break;
						case "-9998":
						result = 6;
						break;
						case "-999999999":
						result = 7;
						break;
						case "-999999997":
						result = 8;
						break;
						case "80105":
						result = 9;
						break;
						case "80107":
						result = 10;
						break;
						case "-999999998":
						result = 11;
						break;
						default:
						result = -1;
						break;
						}
						Log.d("logd", m);
						Log.d("logd", code+"");
						switch (result) {
						case 0:
							if(jsonArray!=null){
								int num = jsonArray.length();
								// An empty array hides the list and shows the no-data view. It
								// still posts GET_LIST_COMPLITED so the adapter drops rows left
								// over from an earlier load.
								if(num<=0){
									listView.setVisibility(View.GONE);
									ll_no_data.setVisibility(View.VISIBLE);
									list.clear();
									Message completedMsg = new Message();
									completedMsg.what = GET_LIST_COMPLITED;
									msgHandler.sendMessage(completedMsg);
									break;
								}
								getListByThread(jsonArray);
							}
							
							break;
						case 1:

							Toast.makeText(getApplicationContext(), m+code, Toast.LENGTH_SHORT).show();
							break;
						case 2:

							Toast.makeText(getApplicationContext(), m+code, Toast.LENGTH_SHORT).show();
							// Cases 2 to 6 show the server message and then log the user out
							// through toLoginActivity.
							toLoginActivity();
							break;
						case 3:

							Toast.makeText(getApplicationContext(), m+code, Toast.LENGTH_SHORT).show();
							toLoginActivity();
							break;
						case 4:

							Toast.makeText(getApplicationContext(), m+code, Toast.LENGTH_SHORT).show();
							toLoginActivity();
							break;
						case 5:

							Toast.makeText(getApplicationContext(), m+code, Toast.LENGTH_SHORT).show();
							toLoginActivity();
							break;
						case 6:

							Toast.makeText(getApplicationContext(), m+code, Toast.LENGTH_SHORT).show();
							toLoginActivity();
							break;
						case 7:
							// Cases 7 to 11 only write to the log, so the screen keeps whatever it
							// showed before.
							Log.d("logd", getClass().getName()+"模块不存在-999999999");
							break;
						case 8:
							Log.d("logd", getClass().getName()+"模块方法未定义-999999997");
							break;
						case 9:
							Log.d("logd", getClass().getName()+"用户没有填写收货地址80105");
							break;
						case 11:
							Log.d("logd", getClass().getName()+"未知异常-999999998");
							break;
						case 10:
							Log.d("logd", getClass().getName()+"删除地址失败80107");
							break;

						default:

							Toast.makeText(getApplicationContext(), m+code, Toast.LENGTH_SHORT).show();
							break;
						}
						
					}
				}
			}

		};
		// Refreshes the adapter from the main looper's queue, after the handler call that posted
		// the message has returned.
		msgHandler = new Handler () {
			@Override
			public void handleMessage(android.os.Message msg) {
				super.handleMessage(msg);
				int code = msg.what;
				if(code == GET_LIST_COMPLITED){
					adapter.setList(list);
					adapter.notifyDataSetChanged();
				}
			}
		};
		delHandler = new Handler () {
			@Override
			public void handleMessage(android.os.Message msg) {
				if(FEHttpRequest.RequestHandlerMessageId == msg.what){
					FEHttpContent content = (FEHttpContent) msg.obj;
					JSONObject resultJSONObject = content == null ? null : content.jsonObject;
					if (content != null && resultJSONObject != null) {
						String code = FEJson.GetStringDefault(resultJSONObject,
								"none", "code");
						String m = FEJson.GetStringDefault(resultJSONObject,
								"none", "msg");
						Log.d("logd", m);
						Log.d("logd", code+"");
						// Only "0" reloads the list; a reply with no content or no JSON is dropped
						// with no feedback.
						if(code.equals("0")){
							//删除成功
							checkAddrList();
						}else{
							Toast.makeText(ManagerAddrActivity.this, "操作失败，请重试!", Toast.LENGTH_LONG).show();
						}
					}
				}
			}
		};
	}
	
	/**
	 * Runs on the calling handler's thread and fills list in place. Each added row posts one
	 * GET_LIST_COMPLITED, so three addresses give three adapter refreshes, all after the loop
	 * ends.
	 */
	private void getListByThread(final JSONArray jsonArray) {
		listView.setVisibility(View.VISIBLE);
		ll_no_data.setVisibility(View.GONE);
		ll_show_error_page.setVisibility(View.GONE);
		list.clear();
		for (int i = 0; i < jsonArray.length(); i ++) {  //分条数据处理
			try {
				final JSONObject obj = jsonArray.getJSONObject(i);
				// A null entry stops the whole loop and keeps only the rows read so far.
				if(obj == null){
					Log.d("logd", "obj null");
					return;
				}
				// Missing fields are stored as the "none" fallback string.
				final String address_id =  FEJson.GetStringDefault(obj, "none", "address_id");
				final String receiver_name =  FEJson.GetStringDefault(obj, "none", "receiver_name");
				final String receiver_address =  FEJson.GetStringDefault(obj, "none", "receiver_address");
				String receiver_phone =  FEJson.GetStringDefault(obj, "none", "receiver_phone");
				String is_default =  FEJson.GetStringDefault(obj, "none", "is_default");
				String receiver_qq =  FEJson.GetStringDefault(obj, "none", "receiver_qq");
				Log.d("logd", "address_id:"+address_id);
				Log.d("logd", "receiver_name:"+receiver_name);
				Log.d("logd", "receiver_address:"+receiver_address);
				Log.d("logd", "receiver_phone:"+receiver_phone);
				Log.d("logd", "is_default:"+is_default);
				Log.d("logd", "receiver_qq:"+receiver_qq);
				map = new HashMap<String,String>();
				map.put("address_id", address_id);
				map.put("receiver_name", receiver_name);
				map.put("receiver_address", receiver_address);
				map.put("receiver_phone", receiver_phone);
				map.put("is_default", is_default);
				map.put("receiver_qq", receiver_qq);
				map.put("isCheck", "no");
				list.add(map);
				Message msg = new Message();
				msg.what = GET_LIST_COMPLITED;
				msgHandler.sendMessage(msg);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	private void init() {
		addr_add_new = (TextView) findViewById(R.id.addr_add_new);
		listView = (ListView) findViewById(R.id.listView);
		ll_no_data = (LinearLayout) findViewById(R.id.ll_show_no_data);
		ll_show_error_page = (LinearLayout)findViewById(R.id.ll_show_error_page);
		addr_add_new.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Opens AddNewAddr in add mode. The list reloads on return because onResume calls
				// checkAddrList.
				if(ManagerAddrActivity.this != null){
					
					Intent intent = new Intent(ManagerAddrActivity.this, AddNewAddr.class);
					intent.putExtra("from", "add");
					startActivity(intent);
				}
			}
		});
	}
	
	private void toLoginActivity(){
		if (ManagerAddrActivity.this != null) {
			SharedPreferences sp = getSharedPreferences("config", MODE_PRIVATE);
			SharedPreferences.Editor editor = sp.edit();
			// Clearing the whole "config" file removes the secret and id that the signed requests
			// here read.
			editor.clear();
			editor.commit();
			MobclickAgent.onProfileSignOff();
			Intent intent = new Intent(ManagerAddrActivity.this,
					LoginActivity.class);
			startActivity(intent);
			// exit acts on the SysApplication registry, to which onCreate added this activity.
			SysApplication.getInstance().exit();
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		checkAddrList();
		MobclickAgent.onPageStart(getClass().getSimpleName()); 
	}
	
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(getClass().getSimpleName()); 
	}
	
	@Override
	public void onDestroy(){
		// Stops the queue only if onCreate started it.
		if(isStartMessageQueue && QUENENAME != null){
			FEMessageQueue.stopMessageQueue(QUENENAME);
		}
		super.onDestroy();
	}

}

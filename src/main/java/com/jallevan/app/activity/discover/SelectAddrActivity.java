/*
 * Lets the user pick a delivery address for a goods exchange and submit the order. onCreate starts
 * a per-instance message queue, wires the views and handlers, and requests the address list, which
 * is requested again on every onResume. List responses arrive on handler, are turned into maps and
 * shown through AddrAdapter via msgHandler. The submit button posts an order whose response on
 * orderHandler either opens the result screen or, for session-related codes, clears the stored
 * login and returns to LoginActivity. The selected address lives in AddrAdapter's static
 * address_id, shared between the adapter and this activity.
 */
package com.jallevan.app.activity.discover;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.jallevan.app.R;
import com.jallevan.app.activity.BaseActivity;
import com.jallevan.app.activity.LoginActivity;
import com.jallevan.app.activity.change_pro.AddNewAddr;
import com.jallevan.app.activity.register.PrivacyActivity;
import com.jallevan.app.adapter.AddrAdapter;
import com.jallevan.app.utils.Fields;
import com.jallevan.app.utils.SysApplication;
import com.jallevan.app.widget.ListViewForScrollView;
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

public class SelectAddrActivity extends BaseActivity {
	private TextView tv_description;
	private TextView tv_add_addr;//增加地址
	private TextView tv_submit;//提交
	private CheckBox mCheckBox;
	
	/**
	 * The four goods_* fields are copied from the launching intent in init and stay fixed for the
	 * activity's life.
	 */
	private String goods_id=null;//兑换商品ID
	private String goods_number=null;//兑换商品数量
	private String goods_sub_type=null;
	private String goods_type=null;

	/**
	 * Reused for each entry in getListByThread, so it only ever holds the last row built.
	 */
	private Map<String, String> map; 

	private ListViewForScrollView mListView;
	private ScrollView mScrollView;
    /**
     * The same instance is handed to the adapter and refilled in place, so clearing it empties
     * what the adapter shows.
     */
    private List<Map<String, String>> list = new ArrayList<Map<String, String>>();
    private AddrAdapter adapter;
    
    /**
     * Built from the class name plus this instance's hash code, so each activity instance gets its
     * own queue; every request here and in the adapter is tagged with it.
     */
    private String QUENENAME = null;//消息队列名称
    protected boolean isStartMessageQueue = false;//消息队列状态(true:已开启 false:未开启)
	private Handler handler;


	/**
	 * What msgHandler listens for; it triggers the adapter refresh.
	 */
	private final int GET_LIST_COMPLITED = 1;
	private Handler msgHandler;


	private Handler delHandler;
	
	/**
	 * These four values are compared with goods_sub_type in the submit listener to choose how the
	 * exchange is sent.
	 */
	private String MATERIALOBJECT = "0";//实物
	private String VIRTUAL_QQ = "1";//虚拟qq
	private String VIRTUAL_PHONE = "2";//虚拟电话充值
	private String VIRTUAL_GAME = "3";//虚拟游戏点卡
	/**
	 * Set once an order is posted; the submit listener ignores taps while it is true, and no shown
	 * code sets it back to false.
	 */
	private boolean pressed = false;//兑换事件是否被按下
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.store_select_addr);
		SysApplication.getInstance().addActivity(this);//加入到SysApplication管理类中
		// The queue must be started before init, initHandler and the adapter run, because they all
		// use QUENENAME.
		QUENENAME = getClass().getName()+this.hashCode();
		FEMessageQueue.startMessageQueue(QUENENAME);
		isStartMessageQueue = true;
		init();
		
        // Must run before the adapter is built, since delHandler is passed into its constructor
        // and would otherwise be null.
        initHandler();//实例化各个Handler对象
		adapter = new AddrAdapter(this,delHandler,QUENENAME);

		adapter.setList(list);
		mListView.setAdapter(adapter);
		
		this.checkAddrList();
	}
	
	/**
	 * Requests the user's address list; the response goes to handler. Nothing is sent until both
	 * the queue name and handler exist.
	 */
	private void checkAddrList(){
		if(QUENENAME!=null&&handler!=null){
			// The "config" preferences hold the login secret and access token; both fall back to
			// an empty string when absent.
			SharedPreferences sp = getSharedPreferences("config",MODE_PRIVATE);
			String time = ""+System.currentTimeMillis();
			// app_signature is the MD5 of the stored secret, Fields.app_secret and the same
			// millisecond timestamp that is sent as app_ts, so both must come from the one time
			// string.
			FEHttpRequest.PostJson(QUENENAME, "check_addr", handler, Fields.cache_expire_sec_0,Fields.appUrl,
					"module", "address", "action", "get_list", "appid", Fields.appid,
					"app_signature", FEString.stringMD5(sp.getString("secret", "")+Fields.app_secret+time),
					"app_ts", time, "access_token", sp.getString("id", ""));
		}
		
	}	
	/**
	 * Sends the exchange order for the chosen address and sets pressed first, so a second tap
	 * cannot post it again while the reply is pending.
	 */
	private void postOrder(String goods_id,String goods_number,String address_id){
		if(QUENENAME!=null&&orderHandler!=null){
			this.pressed = true;
			SharedPreferences sp = getSharedPreferences("config",MODE_PRIVATE);
			String time = ""+System.currentTimeMillis();
			FEHttpRequest.PostJson(QUENENAME, "post_order", orderHandler, Fields.cache_expire_sec_0, Fields.appUrl,
					"module", "order", "action", "real_good_pay", "appid", Fields.appid,
					"app_signature", FEString.stringMD5(sp.getString("secret", "")+Fields.app_secret+time),
					"app_ts", time, "access_token", sp.getString("id", ""),
					"goods_id", goods_id, "address_id", address_id, "goods_number", goods_number);
		}
		
	}
	/**
	 * Reads the goods details from the intent and installs the three click listeners.
	 */
	private void init(){
		goods_id = getIntent().getStringExtra("goods_id");
		goods_number = getIntent().getStringExtra("goods_number");
		goods_type = getIntent().getStringExtra("goods_type");
		goods_sub_type = getIntent().getStringExtra("goods_sub_type");
	
		tv_add_addr = (TextView) findViewById(R.id.tv_add_addr);
		tv_submit = (TextView) findViewById(R.id.tv_submit);
		mCheckBox = (CheckBox) findViewById(R.id.checkbox);
		
		mScrollView = (ScrollView) findViewById(R.id.scrollView);
		mListView = (ListViewForScrollView) findViewById(R.id.listView);
		mListView.setOnScrollListener(null);
		
		tv_description = (TextView) findViewById(R.id.tv_description);
		tv_description.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				if(SelectAddrActivity.this!=null){
					Intent intent = new Intent(SelectAddrActivity.this,PrivacyActivity.class);
					startActivity(intent);
				}
			}});
		tv_add_addr.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				if(SelectAddrActivity.this!=null){
					Intent intent = new Intent(SelectAddrActivity.this,AddNewAddr.class);
					intent.putExtra("from","add");
					startActivity(intent);
				}
			}});
		// Submission needs, in order: no order already posted, the agreement checkbox ticked, and
		// a non-empty selected address from AddrAdapter.
		tv_submit.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				if(!SelectAddrActivity.this.pressed){
					if(!mCheckBox.isChecked()){
						Toast.makeText(getApplicationContext(), "请先阅读《菠菜币相关协议》", Toast.LENGTH_SHORT).show();
						return;
					}else{
						// AddrAdapter.address_id is cleared in onResume and after a delete, so the
						// user must pick an address again each time the screen returns.
						if(FEString.isFine(AddrAdapter.address_id)){
							Log.d("logd","adddress id = "+AddrAdapter.address_id);
							//提交兑换
							if(SelectAddrActivity.this.goods_sub_type.equals(SelectAddrActivity.this.MATERIALOBJECT)){//实物
								SelectAddrActivity.this.postOrder(SelectAddrActivity.this.goods_id,SelectAddrActivity.this.goods_number,AddrAdapter.address_id);
							}else if(SelectAddrActivity.this.goods_sub_type.equals(SelectAddrActivity.this.VIRTUAL_QQ)){//虚拟qq
								
							}else if(SelectAddrActivity.this.goods_sub_type.equals(SelectAddrActivity.this.VIRTUAL_PHONE)){//虚拟电话
								
							}else if(SelectAddrActivity.this.goods_sub_type.equals(SelectAddrActivity.this.VIRTUAL_GAME)){//虚拟游戏
								
							}
						}
					}
				}
			}});
		
	}


	/**
	 * Builds the four handlers; they run on the thread that calls this method, which is the UI
	 * thread from onCreate.
	 */
	private void initHandler(){
		handler = new Handler() {
            public void handleMessage(Message msg) {
            	switch (msg.what) {
				// FEHttpRequest responses arrive as RequestHandlerMessageId; other message types are
				// ignored.
				case FEHttpRequest.RequestHandlerMessageId:
					FEHttpContent content = (FEHttpContent) msg.obj;
					JSONObject json = content.jsonObject;
					if (content == null ||json == null)
						break;
					Log.d("logd", "json:" + json.toString());
					// A missing code reads as "none", which falls through to the default toast
					// below.
					String code = FEJson.GetStringDefault(json, "none","code");
					String message = FEJson.GetStringDefault(json, "none","msg");
					// Reads the array at data.lst_address; if it is missing the value is null and
					// the list is left unchanged.
					JSONArray jsonArray = FEJson.GetJSONArrayDefault(
							json, null, "data", "lst_address");
					Log.d("logd", message);
					Log.d("logd", code + "");

					switch (code) {
					case "0":
						if (jsonArray != null) {
							int len = jsonArray.length();
							// An empty array still clears and refreshes, so addresses deleted
							// elsewhere disappear from the screen.
							if(len<=0){//列表数量为0，清除所有列表
								list.clear();
								Message m = new Message();
								m.what = GET_LIST_COMPLITED;
								msgHandler.sendMessage(m);
							}else{
								getListByThread(jsonArray);
							}
						}
						break;
					// Codes -100, -101, -9998, -9999 and 10000 show the message and sign the user
					// out; the other listed codes only show a toast.
					case "-100":
						Toast.makeText(getApplicationContext(),message+code, Toast.LENGTH_SHORT).show();
						toLoginActivity();
						break;
					case "-101":
						Toast.makeText(getApplicationContext(),message+code, Toast.LENGTH_SHORT).show();
						toLoginActivity();
						break;
					case "-9998":
						Toast.makeText(getApplicationContext(),message+code, Toast.LENGTH_SHORT).show();
						toLoginActivity();
						break;
					case "-9999":
						Toast.makeText(getApplicationContext(),message+code, Toast.LENGTH_SHORT).show();
						toLoginActivity();
						break;
					case "-999999997":
						Toast.makeText(getApplicationContext(),message+code, Toast.LENGTH_SHORT).show();
						break;
					case "-999999998":
						Toast.makeText(getApplicationContext(),message+code, Toast.LENGTH_SHORT).show();
						break;
					case "-999999999":
						Toast.makeText(getApplicationContext(),message+code, Toast.LENGTH_SHORT).show();
						break;
					case "9000":
						Toast.makeText(getApplicationContext(),message+code, Toast.LENGTH_SHORT).show();
						break;
					case "10000":
						Toast.makeText(getApplicationContext(),message+code, Toast.LENGTH_SHORT).show();
						toLoginActivity();
						break;
					// This code only logs and leaves the current list as it is.
					case "80105":
						Log.d("logd",getClass().getName()+"用户没有填写收货地址");
						break;
					case "80107":
						Toast.makeText(getApplicationContext(),message+code, Toast.LENGTH_SHORT).show();
						break;
					default :
						Toast.makeText(getApplicationContext(),message+code, Toast.LENGTH_SHORT).show();
					}
					break;
				default:
					break;
				}
			}
		};
		// Pushes the current list into the adapter and redraws it whenever GET_LIST_COMPLITED
		// arrives.
		msgHandler = new Handler(){
			public void handleMessage(Message msg){
				super.handleMessage(msg);
				switch(msg.what){
				case GET_LIST_COMPLITED://地址列表已获取
					
					adapter.setList(list);	
					adapter.notifyDataSetChanged();
					break;
				}
			}
		};
		// Receives responses through the handler passed to AddrAdapter; on code 0 it clears the
		// selected id and reloads the list.
		delHandler = new Handler() {
            public void handleMessage(Message msg) {
            	switch (msg.what) {
				case FEHttpRequest.RequestHandlerMessageId:
					FEHttpContent content = (FEHttpContent) msg.obj;
					JSONObject json = content.jsonObject;
					if (content == null ||json == null)
						break;
					String code = FEJson.GetStringDefault(json, "none","code");
					String message = FEJson.GetStringDefault(json, "none","msg");
					Log.d("logd", message);
					Log.d("logd", code + "");

					if(code.equals("0")){
						AddrAdapter.address_id = "";//clean deleted id
						checkAddrList();
						
					}else{
						Toast.makeText(SelectAddrActivity.this, "操作失败，请重试!",Toast.LENGTH_LONG).show();
					}
					
					break;
				default:
					break;
				}
			}
		};
		// Handles the order reply: code 0 opens the result screen with status true, the sign-out
		// codes go to login, and the rest go through orderFail.
		orderHandler = new Handler() {
            public void handleMessage(Message msg) {
            	switch (msg.what) {
				case FEHttpRequest.RequestHandlerMessageId:
					FEHttpContent content = (FEHttpContent) msg.obj;
					JSONObject json = content.jsonObject;
					if (content == null ||json == null)
						break;
					Log.d("logd", "json:" + json.toString());
					String code = FEJson.GetStringDefault(json, "none","code");
					String message = FEJson.GetStringDefault(json, "none","msg");

					switch (code) {
					case "0":
						if(SelectAddrActivity.this!=null){
							SelectAddrActivity.this.pressed = true;
							Intent intent = new Intent(SelectAddrActivity.this,StorePaySucceedActivity.class);
							intent.putExtra("status", true);
							startActivity(intent);

							// GoodsDetailActivity.activity is a static reference; finishing it
							// keeps the user from returning to the goods page after the exchange.
							if(GoodsDetailActivity.activity!=null){
								GoodsDetailActivity.activity.finish();
							}
							SelectAddrActivity.this.finish();
						}
						break;
					case "-100":
						Toast.makeText(getApplicationContext(), "兑换失败-100",
								Toast.LENGTH_LONG).show();
						toLoginActivity();
						break;
					case "-101":
						Toast.makeText(getApplicationContext(), "兑换失败-101",
								Toast.LENGTH_LONG).show();
						toLoginActivity();
						break;
					case "-9998":
						Toast.makeText(getApplicationContext(), "兑换失败-9998",
								Toast.LENGTH_LONG).show();
						toLoginActivity();
						break;
					case "-9999":
						Toast.makeText(getApplicationContext(), "兑换失败-9999",
								Toast.LENGTH_LONG).show();
						toLoginActivity();
						break;
					case "-999999997":
						
						orderFail();
						
						Toast.makeText(getApplicationContext(), "兑换失败-999999997",
								Toast.LENGTH_LONG).show();
						break;
					case "-999999998":
						
						orderFail();
						
						Log.d("logd",getClass().getName()+"未知异常");
						break;
					case "-999999999":
						
						orderFail();
						
						Log.d("logd",getClass().getName()+"模块不存在");
						break;
					case "9000":
						
						orderFail();
						
						Log.d("logd",getClass().getName()+"未定义的返回码");
						break;
					// Unlike the other sign-out codes, this one starts the login flow before the
					// toast is shown.
					case "10000":
						toLoginActivity();
						Toast.makeText(getApplicationContext(), "兑换失败10000",
								Toast.LENGTH_LONG).show();
						break;
					case "190100":
						orderFail();
						Toast.makeText(getApplicationContext(), "兑换失败190100",
								Toast.LENGTH_LONG).show();
						break;
					case "190101":
						orderFail();
						Toast.makeText(getApplicationContext(), "商品不存在",
								Toast.LENGTH_LONG).show();
						break;
					case "190400":
						orderFail();
						Toast.makeText(getApplicationContext(), "兑换失败190400",
								Toast.LENGTH_LONG).show();
						break;
					case "190501":
						orderFail();
						Toast.makeText(getApplicationContext(), "兑换失败!商品库存不足",
								Toast.LENGTH_LONG).show();
						break;
					case "190601":
						orderFail();
						Toast.makeText(getApplicationContext(), "兑换失败!兑换后菠菜币余额不能少于1000",
								Toast.LENGTH_LONG).show();
						break;
					case "190001":
						orderFail();
						Toast.makeText(getApplicationContext(), "兑换失败190001", Toast.LENGTH_LONG)
								.show();
						break;
					case "190002":
						orderFail();
						Toast.makeText(getApplicationContext(), "兑换失败190002", Toast.LENGTH_LONG)
								.show();
						break;
					default:
						orderFail();
						Toast.makeText(getApplicationContext(),message+code, Toast.LENGTH_SHORT).show();
					}
					break;
				default:
					break;
				}
			}
		};
	}
	private Handler orderHandler;
	/**
	 * Shows the result screen with status false, then closes the goods page, if it is still set,
	 * and this activity, matching the success path.
	 */
	private void orderFail(){
		if(SelectAddrActivity.this!=null){
			Intent intent = new Intent(SelectAddrActivity.this,StorePaySucceedActivity.class);
			intent.putExtra("status", false);
			startActivity(intent);

			if(GoodsDetailActivity.activity!=null){
				GoodsDetailActivity.activity.finish();
			}
			SelectAddrActivity.this.finish();
		}
	}
	/**
	 * Runs on the caller's thread, not a new one, and rebuilds list from the JSON array with one
	 * map per entry.
	 */
	private void getListByThread(final JSONArray jsonArray) {

		list.clear();
		int len = jsonArray.length();
		for (int i = 0; i < len; i++) {//遍历jsonArray  
			JSONObject obj;//json对象
			try {
				obj = jsonArray.getJSONObject(i);
				// A null entry stops the loop, keeping only the entries added before it.
				if(obj==null){
					Log.d("logd","obj null");
					return;
				}
                
                // Absent fields are stored as "none".
                String  address_id =FEJson.GetStringDefault(obj, "none","address_id");
                String  receiver_name =FEJson.GetStringDefault(obj, "none","receiver_name");
                String  receiver_address =FEJson.GetStringDefault(obj, "none","receiver_address");
                String  receiver_phone =FEJson.GetStringDefault(obj, "none","receiver_phone");
                String  is_default =FEJson.GetStringDefault(obj, "none","is_default");
                String  receiver_qq =FEJson.GetStringDefault(obj, "none","receiver_qq");
                Log.d("logd","address_id:"+address_id);
				Log.d("logd","receiver_name:"+receiver_name);
				Log.d("logd","receiver_address:"+receiver_address);
				Log.d("logd","receiver_phone:"+receiver_phone);
				Log.d("logd","is_default:"+is_default);
				Log.d("logd","receiver_qq:"+receiver_qq);

                map = new HashMap<String, String>();  
                map.put("address_id", address_id);
                map.put("receiver_name", receiver_name);
                map.put("receiver_address", receiver_address);  
                map.put("receiver_phone", receiver_phone);
                map.put("is_default", is_default);
                map.put("receiver_qq", receiver_qq);
				// Every entry starts unselected; AddrAdapter reads this key.
				map.put("isCheck", "no");
                list.add(map);
                
                // A refresh message is sent after each entry, so an array of 3 addresses queues 3
                // refreshes.
                Message m = new Message();
				m.what = GET_LIST_COMPLITED;
				msgHandler.sendMessage(m);
			} catch (JSONException e) {
				e.printStackTrace();
			}  
		}
	}
	/**
	 * Signs the user out: clears all "config" preferences, including the secret and token used to
	 * sign requests, tells MobclickAgent the profile has signed off, opens LoginActivity, then
	 * calls SysApplication's exit on the activities registered in onCreate.
	 */
	private void toLoginActivity() {
		if(SelectAddrActivity.this!=null){
			SharedPreferences sp = getSharedPreferences("config", MODE_PRIVATE);
			SharedPreferences.Editor editor = sp.edit();
			editor.clear();
			editor.commit();
			MobclickAgent.onProfileSignOff();
			Intent intent = new Intent(SelectAddrActivity.this,LoginActivity.class);
			startActivity(intent);
			SysApplication.getInstance().exit();
		}
	}
	@Override
	public void onResume() {
		super.onResume();
		// Android calls onResume after onCreate, so on first launch the list is requested twice;
		// later calls pick up addresses added in AddNewAddr.
		this.checkAddrList();
		// Clearing the selection here means an address picked before leaving the screen is not
		// reused when it comes back.
		AddrAdapter.address_id  = "";
		MobclickAgent.onPageStart(this.getClass().getSimpleName());
	}
	@Override
	public void onPause() {
		super.onPause();
		// Pairs with onPageStart in onResume so MobclickAgent records this page's visible time.
		MobclickAgent.onPageEnd(this.getClass().getSimpleName());
		
	}
	@Override
	public void onDestroy() {
		// Stops this instance's queue before super.onDestroy, only if onCreate started it.
		if (isStartMessageQueue && QUENENAME != null)
			FEMessageQueue.stopMessageQueue(QUENENAME);
		super.onDestroy();
	}
  
}

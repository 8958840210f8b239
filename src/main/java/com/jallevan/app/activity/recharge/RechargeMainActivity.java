/*
 * Lets the user pick a recharge amount, turns it into a server-side order and hands the returned
 * payment parameters to the WeChat SDK, while also showing the wallet balance. Each instance opens
 * its own FEMessageQueue in onCreate and closes it in onDestroy, and every request is posted on
 * that queue with one of three Handlers that parse the JSON reply on the main thread. A payment
 * runs as a chain: an amount button sets money and calls checkOrderId (submit_order),
 * postPayHandler passes the order id to checkPayParam (pay), and the success branch of handler
 * calls sendPayReq. The payButtonIsNotPressed flag spans the whole chain, blocking new amount taps
 * and the back key until cancelLoading, onPause or onResume resets it. A fixed set of server error
 * codes clears the stored login and opens LoginActivity.
 */
package com.jallevan.app.activity.recharge;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jallevan.app.R;
import com.jallevan.app.activity.BaseActivity;
import com.jallevan.app.activity.LoginActivity;
import com.jallevan.app.utils.Fields;
import com.jallevan.app.utils.ProgressLoading;
import com.jallevan.app.utils.SysApplication;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONObject;

import sccp.fecore.base.FEJson;
import sccp.fecore.base.FEString;
import sccp.fecore.http.FEHttpContent;
import sccp.fecore.http.FEHttpRequest;
import sccp.fecore.notify.FEMessageQueue;

/**
 * 选择充值
 *
 */

public class RechargeMainActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Queue name unique to this instance (class name plus hashCode), so two open copies of the
	 * screen never share a queue; null means requests are skipped.
	 */
	private String QUENENAME = null;
	/**
	 * Set only after the queue is started, so onDestroy stops a queue only if one was opened.
	 */
	protected boolean isStartMessageQueue = false;
	/**
	 * Receives the "pay" reply and, on code 0, launches the payment; it is the last step of the
	 * chain.
	 */
	private Handler handler;
	/**
	 * Receives the "submit_order" reply carrying the new order id.
	 */
	private Handler postPayHandler;
	private Context context;
	/**
	 * Static, so the last order id stays readable through getOrderId after this instance is gone;
	 * it is overwritten by every submit_order reply, with "none" when the reply has no id.
	 */
	private static String str_order_id;
	/**
	 * Receives the wallet reply; checkBalance does nothing while this is still null.
	 */
	private Handler balanceHandler;

	private LinearLayout ll_recharge_detail;//充值详情

	/**
	 * Exactly one amount button is marked selected at a time; each select method clears the other
	 * six.
	 */
	private LinearLayout btn_10;//10元
	private LinearLayout btn_20;//20元
	private LinearLayout btn_30;//30元
	private LinearLayout btn_50;//50元
	private LinearLayout btn_100;//100元
	private LinearLayout btn_500;//500元
	private LinearLayout btn_diy;//自定义

	/**
	 * Amount sent to submit_order as a string; set by a button or the custom dialog and cleared to
	 * null in onResume.
	 */
	private String money = null;
	/**
	 * Static reference to the latest instance, passed to ProgressLoading.showLoading.
	 */
	public static Activity activity;

	private TextView tv_balance;
	private TextView tv_show_recharge;
	private TextView tv_convertible;//可兑换
	private TextView tv_guess_balance;//可竞猜

	/**
	 * True while idle. checkOrderId sets it false before sending, and any path that ends the
	 * attempt sets it back to true, so a second tap cannot start a parallel order.
	 */
	private boolean payButtonIsNotPressed = true;

	/**
	 * Holds the custom-amount dialog so its own buttons can dismiss it.
	 */
	Dialog dialog = null;

	/**
	 * Sets the screen up, starts this instance's message queue and requests the balance.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.recharge_balance);
		SysApplication.getInstance().addActivity(this);
		activity = this;
		context = this;

		QUENENAME = this.getClass().getName() + this.hashCode();
		FEMessageQueue.startMessageQueue(QUENENAME);
		isStartMessageQueue = true;

		init();

		// Must run before checkBalance: the handlers are created here, and checkBalance returns
		// silently while balanceHandler is null.
		initHandler();

		checkBalance();
	}

	/**
	 * Posts a get_my_money request and lets balanceHandler fill the balance views. It is called
	 * from onCreate and from every onResume, so on first start two balance requests go out.
	 */
	private void checkBalance() {
		if (QUENENAME != null) {
			if(balanceHandler != null){
				SharedPreferences config = getSharedPreferences("config",Context.MODE_PRIVATE);
				String append_ts = System.currentTimeMillis() + "";
				// Signature is the MD5 of stored secret plus Fields.app_secret plus the
				// millisecond timestamp, and the same timestamp is sent as app_ts. For secret "s",
				// app_secret "k" and ts "123", the input is "sk123". The same recipe is repeated
				// in the two payment requests.
				String app_signature = FEString.stringMD5(config.getString("secret", "") + Fields.app_secret + append_ts);
				String access_token = config.getString("id", "");
				String appid = Fields.appid;
				String url = Fields.appUrl;

				FEHttpRequest.PostJson(QUENENAME, "check_wallet", balanceHandler,
						Fields.cache_expire_sec_0, url,
						"module", "wallet",
						"action", "get_my_money",
						"appid", appid,
						"app_signature", app_signature,
						"app_ts", append_ts,
						"access_token", access_token);
			}
		}

	}

	/**
	 * Binds the views, routes every clickable view to onClick and fills the recharge guide text.
	 */
	private void init(){
		ll_recharge_detail = (LinearLayout) findViewById(R.id.ll_recharge_detail);
		btn_10 = (LinearLayout) findViewById(R.id.btn_10);
		btn_20 = (LinearLayout) findViewById(R.id.btn_20);
		btn_30 = (LinearLayout) findViewById(R.id.btn_30);
		btn_50 = (LinearLayout) findViewById(R.id.btn_50);
		btn_100 = (LinearLayout) findViewById(R.id.btn_100);
		btn_500 = (LinearLayout) findViewById(R.id.btn_500);
		btn_diy = (LinearLayout) findViewById(R.id.btn_diy);

		tv_balance = (TextView) findViewById(R.id.tv_balance);
		tv_show_recharge = (TextView) findViewById(R.id.tv_show_recharge);
		tv_convertible = (TextView) findViewById(R.id.tv_convertible);
		tv_guess_balance = (TextView) findViewById(R.id.tv_guess_balance);



		ll_recharge_detail.setOnClickListener(this);
		btn_10.setOnClickListener(this);
		btn_20.setOnClickListener(this);
		btn_30.setOnClickListener(this);
		btn_50.setOnClickListener(this);
		btn_100.setOnClickListener(this);
		btn_500.setOnClickListener(this);
		btn_diy.setOnClickListener(this);

		String text = "<strong>充值指引(任选其一即可充值)：</strong><br/><br/>"
				+ "<strong>①微信公众号充值：</strong>微信搜索公众号“<font color=\"red\">示例平台</font>”并关注 → 点击下方“示例充值”按钮 → 完成充值<br/><br/>"
				+ "<strong>②客服人工充值：</strong>联系客服MM进行人工充值，<font color=\"red\">客服QQ：123456789</font>";
		// Html.fromHtml turns the strong, font and br tags into styled text, and
		// LinkMovementMethod makes any links in it clickable.
		CharSequence charSequence = Html.fromHtml(text);
		tv_show_recharge.setText(charSequence);
		tv_show_recharge.setMovementMethod(LinkMovementMethod.getInstance());

		SharedPreferences config = getSharedPreferences("config", MODE_PRIVATE);
		// A stored value of "1" hides the guide; a missing key reads as "0", which shows it.
		// INVISIBLE keeps the guide's space in the layout.
		String area = config.getString("show_charge_pannel", "0");
		if(area.equals("1")){
			tv_show_recharge.setVisibility(View.INVISIBLE);
		}else{
			tv_show_recharge.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onClick(View v) {
		// The detail entry always opens; amount buttons act only while no payment attempt is
		// running.
		switch(v.getId()){
			case R.id.ll_recharge_detail://充值详情
				if(this == null){
					return;
				}
				Intent intent = new Intent(this, BalanceDetailActivity.class);
				startActivity(intent);
				break;
		case R.id.btn_10:
			if(payButtonIsNotPressed){
			selecteTen();
			}
			break;
		case R.id.btn_20:
			if(payButtonIsNotPressed){
			selecteTwenty();
			}
			break;
		case R.id.btn_30:
			if(payButtonIsNotPressed){
			selectThirty();}
			break;
		case R.id.btn_50:
			if(payButtonIsNotPressed){
			selectFifty();}
			break;
		case R.id.btn_100:
			if(payButtonIsNotPressed){
			selectOneHundred();}
			break;
		case R.id.btn_500:
			if(payButtonIsNotPressed){
			selectFiveHundred();}
			break;
		case R.id.btn_diy:
			if(payButtonIsNotPressed){
			selectDIY();}
			break;
		}
	}

	/**
	 * Marks the custom button and opens a dialog for a typed amount. Only confirm starts an order.
	 */
	private void selectDIY(){
		btn_10.setSelected(false);
		btn_20.setSelected(false);
		btn_30.setSelected(false);
		btn_50.setSelected(false);
		btn_100.setSelected(false);
		btn_500.setSelected(false);
		btn_diy.setSelected(true);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(true);
		View view = LayoutInflater.from(this).inflate(R.layout.input_money, null);
		final TextView cancel = (TextView)view.findViewById(R.id.cancel);
		final TextView confirm = (TextView)view.findViewById(R.id.confirm);
		final EditText diy_num = (EditText)view.findViewById(R.id.diy_num);
		builder.setView(view);

		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// dialog is assigned by builder.show() below, before either button can be tapped,
				// so it is set whenever these listeners run.
				dialog.dismiss();
			}

		});

		confirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				final String input_num = diy_num.getText().toString().trim();
				// Input that FEString.isFine rejects keeps the dialog open with a toast; nothing
				// else is checked here, so a value such as "00" passes and is left to the server's
				// 160101 rule.
				if(!FEString.isFine(input_num)) {
					Toast.makeText(getApplicationContext(), "请输入有效金额", Toast.LENGTH_SHORT).show();
					return;
				}
				money = input_num;
				dialog.dismiss();
				checkOrderId();
			}

		});

		dialog = builder.show();

	}

	/**
	 * Each preset method differs only in which button is selected and the amount it stores before
	 * calling checkOrderId.
	 */
	private void selectFiveHundred() {
		btn_10.setSelected(false);
		btn_20.setSelected(false);
		btn_30.setSelected(false);
		btn_50.setSelected(false);
		btn_100.setSelected(false);
		btn_500.setSelected(true);
		btn_diy.setSelected(false);
		money = "500";
		checkOrderId();
	}

	private void selectOneHundred() {
		btn_10.setSelected(false);
		btn_20.setSelected(false);
		btn_30.setSelected(false);
		btn_50.setSelected(false);
		btn_100.setSelected(true);
		btn_500.setSelected(false);
		btn_diy.setSelected(false);
		money = "100";
		checkOrderId();
	}

	private void selectFifty() {
		btn_10.setSelected(false);
		btn_20.setSelected(false);
		btn_30.setSelected(false);
		btn_50.setSelected(true);
		btn_100.setSelected(false);
		btn_500.setSelected(false);
		btn_diy.setSelected(false);
		money = "50";
		checkOrderId();
	}

	private void selectThirty() {
		btn_10.setSelected(false);
		btn_20.setSelected(false);
		btn_30.setSelected(true);
		btn_50.setSelected(false);
		btn_100.setSelected(false);
		btn_500.setSelected(false);
		btn_diy.setSelected(false);
		money = "30";
		checkOrderId();
	}

	private void selecteTwenty() {
		btn_10.setSelected(false);
		btn_20.setSelected(true);
		btn_30.setSelected(false);
		btn_50.setSelected(false);
		btn_100.setSelected(false);
		btn_500.setSelected(false);
		btn_diy.setSelected(false);
		money = "20";
		checkOrderId();
	}

	private void selecteTen() {
		btn_10.setSelected(true);
		btn_20.setSelected(false);
		btn_30.setSelected(false);
		btn_50.setSelected(false);
		btn_100.setSelected(false);
		btn_500.setSelected(false);
		btn_diy.setSelected(false);
		money = "10";
		checkOrderId();
	}



	/**
	 * First request of the payment chain. Each guard below resets the flag itself, because the
	 * loading view is not yet shown and cancelLoading would not be needed.
	 */
	private void checkOrderId(){
		payButtonIsNotPressed = false;
		if (QUENENAME == null) {
			payButtonIsNotPressed = true;
			return;
		}
		if (postPayHandler == null) {
			payButtonIsNotPressed = true;
			return;
		}
		// Stops before any request if the installed WeChat reports a supported API level below
		// this constant, which includes the case where it is not installed.
		IWXAPI wxapi = WXAPIFactory.createWXAPI(this, null);
		int CurVersionCode = wxapi.getWXAppSupportAPI();
		if (CurVersionCode < 0x22000001) {
			payButtonIsNotPressed = true;
			Toast.makeText(getApplicationContext(), "微信未安装或版本低", Toast.LENGTH_LONG).show();
			return;
		}
		if (!FEString.isFine(money)){
			payButtonIsNotPressed = true;
			return;
		}
		// Only the exact string "0" is caught here; other zero-like input goes to the server.
		if(money.equals("0")){
			payButtonIsNotPressed = true;
			Toast.makeText(getApplicationContext(), "金额不能为0", Toast.LENGTH_LONG).show();
			return;
		}

		SharedPreferences config = getSharedPreferences("config", MODE_PRIVATE);
		String append_ts = System.currentTimeMillis() + "";
		String app_signature = FEString.stringMD5(config.getString("secret", "") + Fields.app_secret + append_ts);
		String access_token = config.getString("id", "");
		String appid = Fields.appid;
		String url = Fields.appUrl;

		// The loading view stays up until cancelLoading runs, either on a failed reply or an error
		// code, in onPause, or in the logout path.
		ProgressLoading.showLoading(this, activity, tv_balance, getWindow());
		FEHttpRequest.PostJson(QUENENAME, "check_order_id", postPayHandler,
				Fields.cache_expire_sec_0, url,
				"module", "payment",
				"action", "submit_order",
				"appid", appid,
				"app_signature", app_signature,
				"app_ts", append_ts,
				"access_token", access_token,
				"money", money);
	}

	/**
	 * Second request, called from postPayHandler only with an order id that FEString.isFine
	 * accepted. The parameter hides the static field of the same name.
	 */
	private void checkPayParam(String str_order_id){
		if (QUENENAME == null) {
			payButtonIsNotPressed = true;
			return;
		}
		if (handler == null) {
			payButtonIsNotPressed = true;
			return;
		}
		SharedPreferences config = getSharedPreferences("config", MODE_PRIVATE);
		String append_ts = System.currentTimeMillis() + "";
		String app_signature = FEString.stringMD5(config.getString("secret", "") + Fields.app_secret + append_ts);
		String access_token = config.getString("id", "");
		String appid = Fields.appid;
		String url = Fields.appUrl;


		FEHttpRequest.PostJson(QUENENAME, "check_payment", handler,
				Fields.cache_expire_sec_0, url,
				"module", "payment",
				"action", "pay",
				"appid", appid,
				"app_signature", app_signature,
				"app_ts", append_ts,
				"access_token", access_token,
				"oid", str_order_id);
	}

	/**
	 * All three handlers treat RequestHandlerMessageId as a completed response. Any other value ends the
	 * attempt, and the two payment handlers then hide the loading view and reset the guard, as
	 * they do for a reply that failed. A missing code or msg is read as "none" and shown as a
	 * network error.
	 */
	private void initHandler() {
		//获取支付参数的handler
		handler = new Handler() {
			// All fields are read with defaults before the code is checked: strings become "none"
			// and timestamp becomes 0 if a path is absent.
			public void handleMessage(Message message) {
				super.handleMessage(message);

				if (FEHttpRequest.RequestHandlerMessageId != message.what) {
					cancelLoading();
					return;
				}

				FEHttpContent content = (FEHttpContent) message.obj;
				JSONObject json = content == null ? null : content.jsonObject;

				if (content == null) {
					cancelLoading();
					return;
				}

				if (json == null) {
					cancelLoading();
					return;
				}

				String code = FEJson.GetStringDefault(json, "none", "code");
				String msg = FEJson.GetStringDefault(json, "none", "msg");
				String appid  = FEJson.GetStringDefault(json, "none", "data", "obj_payment_data", "appid");
				String partnerid = FEJson.GetStringDefault(json, "none", "data", "obj_payment_data", "partnerid");
				String prepayid = FEJson.GetStringDefault(json, "none", "data", "obj_payment_data", "prepayid");
				String packageValue = FEJson.GetStringDefault(json, "none", "data", "obj_payment_data", "package");
				String noncestr = FEJson.GetStringDefault(json, "none", "data", "obj_payment_data", "noncestr");
				int timestamp = FEJson.GetInt(json , 0, "data", "obj_payment_data", "timestamp");
				String sign = FEJson.GetStringDefault(json, "none", "data", "obj_payment_data", "sign");

				Log.d("logd", "json = " + json);
				Log.d("logd", "支付code:" + code);
				Log.d("logd", "message:" + msg);
				Log.d("logd", "appid:" + appid);
				Log.d("logd", "partnerid:" + partnerid);
				Log.d("logd", "prepayid:" + prepayid);
				Log.d("logd", "packageValue:" + packageValue);
				Log.d("logd", "noncestr:" + noncestr);
				Log.d("logd", "timestamp:" + timestamp);
				Log.d("logd", "sign:" + sign);

				// An empty code or msg is treated the same as a missing one.
				if(TextUtils.isEmpty(code) || TextUtils.isEmpty(msg)){
					cancelLoading();
					Toast.makeText(getApplication(), "网络错误", Toast.LENGTH_SHORT).show();
					return;
				}

				if(TextUtils.equals(code, "none") || TextUtils.equals(msg, "none"))
				{
					cancelLoading();
					Toast.makeText(getApplication(), "网络错误", Toast.LENGTH_SHORT).show();
					return;
				}

				switch (code) {
				// Success leaves the loading view and the guard in place after sending the
				// request; they are cleared later by onPause or reset by onResume.
				case "0":
					sendPayReq(appid, partnerid, prepayid, packageValue, noncestr, timestamp, sign);
					break;
				case "9000":
					cancelLoading();
					Toast.makeText(getApplication(), "未定义的返回码", Toast.LENGTH_SHORT).show();
					break;
				// Each login-related code (-9999, -9998, -101, -100, 10000) calls toLoginActivity,
				// which cancels the loading view itself.
				case "-9999":
					Toast.makeText(getApplication(), "无效的access_token", Toast.LENGTH_SHORT).show();
					toLoginActivity();
					break;
				case "-9998":
					Toast.makeText(getApplication(), "无效的app_signature", Toast.LENGTH_SHORT).show();
					toLoginActivity();
					break;
				case "-101":
					Toast.makeText(getApplication(), "appid被禁止", Toast.LENGTH_SHORT).show();
					toLoginActivity();
					break;
				case "-100":
					Toast.makeText(getApplication(), "无效的appid", Toast.LENGTH_SHORT).show();
					toLoginActivity();
					break;
				case "10000":
					Toast.makeText(getApplication(), "无效用户", Toast.LENGTH_SHORT).show();
					toLoginActivity();
					break;
				case "-999999997":
					cancelLoading();
					Toast.makeText(getApplication(), "模块方法未定义", Toast.LENGTH_SHORT).show();
					break;
				case "-999999998":
					cancelLoading();
					Toast.makeText(getApplication(), "未知异常", Toast.LENGTH_SHORT).show();
					break;
				case "-999999999":
					cancelLoading();
					Toast.makeText(getApplication(), "模块不存在", Toast.LENGTH_SHORT).show();
					break;
				case "230000":
					cancelLoading();
					Toast.makeText(getApplication(), "每日充值不能超过5000元（人民币）", Toast.LENGTH_SHORT).show();
					break;
				case "160001":
					cancelLoading();
					Toast.makeText(getApplication(), "获取支付信息失败,请重试", Toast.LENGTH_SHORT).show();
					break;
				case "160100":
					cancelLoading();
					Toast.makeText(getApplication(), "缺少money参数", Toast.LENGTH_SHORT).show();
					break;
				case "160101":
					cancelLoading();
					Toast.makeText(getApplication(), "充值金额必须是大于0的整数", Toast.LENGTH_SHORT).show();
					break;
				case "160102":
					cancelLoading();
					Toast.makeText(getApplication(), "充值金额不能超过1千万", Toast.LENGTH_SHORT).show();
					break;
				case "160200":
					cancelLoading();
					Toast.makeText(getApplication(), "订单生成失败,请重试", Toast.LENGTH_SHORT).show();
					break;
				case "160201":
					cancelLoading();
					Toast.makeText(getApplication(), "订单不存在", Toast.LENGTH_SHORT).show();
					break;
				case "160202":
					cancelLoading();
					Toast.makeText(getApplication(), "订单状态已改变，不能支付", Toast.LENGTH_SHORT).show();
					break;
				// Unknown codes show msg followed by code, so msg "fail" with code "123" appears
				// as "fail123".
				default:
					Toast.makeText(getApplication(), msg + code, Toast.LENGTH_SHORT).show();
					cancelLoading();
					break;
				}
			}
		};
		
		//提交充值金额返回订单id的handler
		postPayHandler = new Handler() {

			// Same checks as the pay handler, but success hands the order id on instead of ending
			// the attempt.
			public void handleMessage(Message message) {
				super.handleMessage(message);

				if (FEHttpRequest.RequestHandlerMessageId != message.what) {
					cancelLoading();
					return;
				}

				FEHttpContent content = (FEHttpContent) message.obj;
				JSONObject json = content == null ? null : content.jsonObject;

				if (content == null) {
					cancelLoading();
					return;
				}

				if (json == null) {
					cancelLoading();
					return;
					}

				String code = FEJson.GetStringDefault(json, "none", "code");
				String msg = FEJson.GetStringDefault(json, "none", "msg");
				// Stored in the static field before the code is checked, so even an error reply
				// replaces the previous id.
				str_order_id = FEJson.GetStringDefault(json, "none", "data", "str_order_id");

				Log.d("logd","提交充值获取订单id = " + json);
				Log.d("logd", "code:" + code);
				Log.d("logd", "message:" + msg);
				Log.d("logd", "支付订单ID:" + str_order_id);

				if(TextUtils.isEmpty(code) || TextUtils.isEmpty(msg)){
					Toast.makeText(getApplication(), "网络错误", Toast.LENGTH_SHORT).show();
					cancelLoading();
					return;
				}

				if(TextUtils.equals(code, "none") || TextUtils.equals(msg, "none"))
				{
					Toast.makeText(getApplication(), "网络错误", Toast.LENGTH_SHORT).show();
					cancelLoading();
					return;
				}
				switch (code) {
				case "0":
					// Code 0 with no usable id still counts as a failed order and ends the
					// attempt.
					if(FEString.isFine(str_order_id)){
						checkPayParam(str_order_id);
					}else{
						cancelLoading();
						Toast.makeText(getApplication(), "订单生成失败,请重试", Toast.LENGTH_SHORT).show();
					}
					break;
				case "9000":
					cancelLoading();
					Toast.makeText(getApplication(), "未定义的返回码" + code, Toast.LENGTH_SHORT).show();
					break;
				// Login-related codes show one shared message with the code appended, then log
				// out.
				case "-9999":
					Toast.makeText(getApplication(), "登录信息出错" + code, Toast.LENGTH_SHORT).show();
					toLoginActivity();
					break;
				case "-9998":
					Toast.makeText(getApplication(), "登录信息出错" + code, Toast.LENGTH_SHORT).show();
					toLoginActivity();
					break;
				case "-101":
					Toast.makeText(getApplication(), "登录信息出错" + code, Toast.LENGTH_SHORT).show();
					toLoginActivity();
					break;
				case "-100":
					Toast.makeText(getApplication(), "登录信息出错" + code, Toast.LENGTH_SHORT).show();
					toLoginActivity();
					break;
				case "10000":
					Toast.makeText(getApplication(), "登录信息出错" + code, Toast.LENGTH_SHORT).show();
					toLoginActivity();
					break;
				case "-999999997":
					cancelLoading();
					Toast.makeText(getApplication(), "模块方法未定义", Toast.LENGTH_SHORT).show();
					break;
				case "-999999998":
					cancelLoading();
					Toast.makeText(getApplication(), "未知异常", Toast.LENGTH_SHORT).show();
					break;
				case "-999999999":
					cancelLoading();
					Toast.makeText(getApplication(), "模块不存在", Toast.LENGTH_SHORT).show();
					break;
				case "230000":
					cancelLoading();
					Toast.makeText(getApplication(), "每日充值不能超过5000元（人民币）", Toast.LENGTH_SHORT).show();
					break;
				case "160100":
					cancelLoading();
					Toast.makeText(getApplication(), "缺少money参数", Toast.LENGTH_SHORT).show();
					break;
				case "160101":
					cancelLoading();
					Toast.makeText(getApplication(), "充值金额必须是大于0的整数", Toast.LENGTH_SHORT).show();
					break;
				case "160102":
					cancelLoading();
					Toast.makeText(getApplication(), "充值金额不能超过1千万", Toast.LENGTH_SHORT).show();
					break;
				case "160200":
					cancelLoading();
					Toast.makeText(getApplication(), "订单生成失败,请重试", Toast.LENGTH_SHORT).show();
					break;
				default:
					Toast.makeText(getApplication(), msg + code, Toast.LENGTH_SHORT).show();
					cancelLoading();
					break;
				}

			}
		};
		
		//查看余额的handler
		balanceHandler = new Handler() {
			// No loading view belongs to the balance request, so failures here return without
			// cancelLoading and without touching the guard.
			public void handleMessage(Message message) {
				super.handleMessage(message);

				if (FEHttpRequest.RequestHandlerMessageId != message.what) {
					return;
				}

				FEHttpContent content = (FEHttpContent) message.obj;
				final JSONObject json = content == null ? null : content.jsonObject;

				if (content == null) {
					return;
				}

				if (json == null) {
					return;
				}

				String code = FEJson.GetStringDefault(json, "none", "code");
				String msg = FEJson.GetStringDefault(json, "none", "msg");
				String balance = FEJson.GetStringDefault(json, "none", "data", "obj_wallet", "balance");
				String can_exchange = FEJson.GetStringDefault(json, "none", "data", "obj_wallet", "convertible");

				Log.d("logd", "json:" + json.toString());
				Log.d("logd", "balance:" + balance);
				Log.d("logd", "convertible:" + can_exchange);



				// A missing code reads as "none" and falls to the default branch, which shows msg
				// followed by code.
				switch (code) {
				case "0":
					// The views are updated only when balance is present; convertible can still
					// show "none" if just that field is missing. The same balance fills both the
					// balance and guess views.
					if(!balance.equals("none")){
						tv_balance.setText(balance);
						tv_guess_balance.setText(balance);
						tv_convertible.setText(can_exchange);
					}
					break;
				case "9000":
					Toast.makeText(getApplication(), "未定义的返回码" + code, Toast.LENGTH_SHORT).show();
					break;
				case "-9999":
					Toast.makeText(getApplication(), "登录信息出错" + code, Toast.LENGTH_SHORT).show();
					toLoginActivity();
					break;
				case "-9998":
					Toast.makeText(getApplication(), "登录信息出错" + code, Toast.LENGTH_SHORT).show();
					toLoginActivity();
					break;
				case "-101":
					Toast.makeText(getApplication(), "登录信息出错" + code, Toast.LENGTH_SHORT).show();
					toLoginActivity();
					break;
				case "-100":
					Toast.makeText(getApplication(), "登录信息出错" + code, Toast.LENGTH_SHORT).show();
					toLoginActivity();
					break;
				case "10000":
					Toast.makeText(getApplication(), "登录信息出错" + code, Toast.LENGTH_SHORT).show();
					toLoginActivity();
					break;
				case "-999999997":
					Toast.makeText(getApplication(), "模块方法未定义" + code, Toast.LENGTH_SHORT).show();
					break;
				case "-999999998":
					Toast.makeText(getApplication(), "未知异常" + code, Toast.LENGTH_SHORT).show();
					break;
				case "-999999999":
					Toast.makeText(getApplication(), "模块不存在" + code, Toast.LENGTH_SHORT).show();
					break;
				default:
					Toast.makeText(getApplication(), msg + code, Toast.LENGTH_SHORT).show();
					break;
				}
			}
		};
	}

	/**
	 * Builds a PayReq from the server's payment data and sends it through IWXAPI.
	 */
	private void sendPayReq(String appid, String partnerid, String prepayid, String packageValue, String noncestr,
			int timestamp, String sign) {
		// The app id from the reply is kept in a shared static field and registered before
		// sending, since sendReq goes through the app id registered with IWXAPI.
		Fields.WEICHAT_APP_ID = appid;
		IWXAPI api = WXAPIFactory.createWXAPI(this, null);
		api.registerApp(appid);
		PayReq request = new PayReq();
		request.appId = appid;
		request.partnerId = partnerid;
		request.prepayId = prepayid;
		request.packageValue = packageValue;
		request.nonceStr = noncestr;
		// PayReq takes the timestamp as a string; a missing value gives "0".
		request.timeStamp = timestamp + "";
		request.sign = sign;
		api.sendReq(request);
	}

	public static String getOrderId(){
		return str_order_id;
	}

	/**
	 * Hides the loading view and reopens the amount buttons and the back key; every failure path
	 * of the payment handlers ends here.
	 */
	private void cancelLoading() {
		ProgressLoading.cancelLoading();
		payButtonIsNotPressed = true;
	}

	/**
	 * Clears every key in "config", including secret, id and show_charge_pannel, ends the
	 * analytics profile, opens LoginActivity and then calls SysApplication.exit.
	 */
	private void toLoginActivity(){
		cancelLoading();
		if(this == null){
			return;
		}
		SharedPreferences config = getSharedPreferences("config",MODE_PRIVATE);
		SharedPreferences.Editor editor = config.edit();
		editor.clear();
		// commit writes synchronously, so the stored credentials are gone before LoginActivity
		// starts.
		editor.commit();

		MobclickAgent.onProfileSignOff();
		Intent intent = new Intent(RechargeMainActivity.this, LoginActivity.class);
		startActivity(intent);
		SysApplication.getInstance().exit();
	}

	/**
	 * Because super is not called, the views' own state is not written to the bundle either.
	 */
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		// instance state is deliberately not saved
	}

	@Override
	protected void onDestroy() {
		// Both checks are needed: the queue is stopped only if it was started and has a name.
		if (isStartMessageQueue) {
			if (QUENENAME != null) {
				FEMessageQueue.stopMessageQueue(QUENENAME);
			}
		}
		super.onDestroy();
	}


	/**
	 * Leaving the screen, for instance when another app comes to the front, hides the loading view
	 * and reopens the buttons, so an attempt cannot stay locked.
	 */
	public void onPause() {
		super.onPause();
		cancelLoading();
		MobclickAgent.onPageEnd(this.getClass().getSimpleName());
		MobclickAgent.onPause(this);
	}

	/**
	 * Each return to the screen starts from a clean state: no attempt running, no amount chosen,
	 * and a fresh balance, which picks up any recharge made meanwhile.
	 */
	public void onResume() {
		super.onResume();
		payButtonIsNotPressed = true;
		money = null;
		checkBalance();
		MobclickAgent.onPageStart(this.getClass().getSimpleName());
		MobclickAgent.onResume(this);
	}

	@Override
	public void onBackPressed() {
		// Back is ignored while a payment attempt is running, so the screen cannot be left halfway
		// through the chain.
		if(payButtonIsNotPressed){
			super.onBackPressed();
		}
	}
}

/*
 * Lets the user change their nickname. The current name arrives as the "name" intent extra and
 * fills the edit box. Tapping save posts an edit_user_data request through a queue that belongs to
 * this instance; the queue is started in onCreate and stopped in onDestroy. The reply reaches the
 * handler built in initHandler, which closes the screen on success or shows a toast for each known
 * error code. Saving an unchanged name closes the screen without sending anything.
 */
package com.jallevan.app.activity.change_pro;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.jallevan.app.R;
import com.jallevan.app.activity.BaseActivity;
import com.jallevan.app.utils.Fields;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONObject;

import sccp.fecore.base.FEJson;
import sccp.fecore.base.FEString;
import sccp.fecore.http.FEHttpContent;
import sccp.fecore.http.FEHttpRequest;
import sccp.fecore.notify.FEMessageQueue;

public class EditNameActivity extends BaseActivity implements View.OnClickListener {
	private TextView back, save;
	private EditText editText;
	private String name = "";
	private Handler handler;
	private String QUENENAME = null;
	protected boolean isStartMessageQueue = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_name);
		// The class name plus this instance's hash code gives each open screen its own queue name,
		// so its requests and the stop in onDestroy touch only this instance's queue.
		QUENENAME = this.getClass().getName() + this.hashCode();
		FEMessageQueue.startMessageQueue(QUENENAME);
		isStartMessageQueue = true;
		init();
		// Must run before saveName can send anything, since saveName skips the request while
		// handler is null.
		initHandler();
	}

	private void initHandler() {
		handler = new Handler() {
			@Override
			public void handleMessage(android.os.Message msg) {
				super.handleMessage(msg);
				int msgCode = msg.what;
				if (FEHttpRequest.RequestHandlerMessageId == msgCode) {
					FEHttpContent content = (FEHttpContent) msg.obj;
					JSONObject resultJSONObject = content == null ? null : content.jsonObject;
					// A missing content or JSON reply is dropped with no toast, so the user stays
					// on the screen with the typed text.
					if (content == null) {
						//获取数据错误

					} else if (resultJSONObject == null) {
						//获取数据错误
					} else {
						//加载数据正常处理
						String code = FEJson.GetStringDefault(resultJSONObject,
								"none", "code");
						String m = FEJson.GetStringDefault(resultJSONObject,
								"none", "msg");
						Log.d("logd", resultJSONObject.toString());
						Log.d("logd", m);
						Log.d("logd", code + "");
						int result;
						// Maps the reply code string to a case number. A missing code comes back
						// as the "none" fallback and lands in -1. For example, msg "busy" with
						// code "7" toasts "busy7".
						switch (code) {
						case "0":
							result = 0;
							break;
						case "100000":
							result = 1;
							break;
						case "100001":
						result = 2;
						break;
						case "100500":
						result = 3;
						break;
						default:
						result = -1;
						break;
						}
						switch (result) {
						case 0:
							// Only code "0" closes the screen; every other code leaves the typed
							// text in place for another try.
							EditNameActivity.this.finish();
							break;
						case 1:
							Toast.makeText(EditNameActivity.this, "昵称长度应在4-16个字符之间", Toast.LENGTH_LONG).show();
							break;
						case 2:
							Toast.makeText(EditNameActivity.this, "修改失败！您已修改过昵称", Toast.LENGTH_LONG).show();
							break;
						case 3:
							Toast.makeText(EditNameActivity.this, "修改失败,请重新操作"+code, Toast.LENGTH_LONG).show();
							break;
						default:
							Toast.makeText(EditNameActivity.this, m+code, Toast.LENGTH_LONG).show();
							break;
						}
						
					}
				}
			}
		};
	}

	private void init() {
		back = (TextView) findViewById(R.id.tv_back);
		save = (TextView) findViewById(R.id.tv_save);
		editText = (EditText) findViewById(R.id.et_new_name);
		back.setOnClickListener(this);
		save.setOnClickListener(this);
		name = getIntent().getStringExtra("name");
		editText.setText(name);
		
		// Puts the cursor after the last character of the prefilled name.
		editText.setSelection(editText.getText().length());
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_back:
			finish();
			break;
		case R.id.tv_save:
			saveName();
			break;
		default:
			break;
		}
	}

	private void saveName() {
		// Trimmed text equal to the starting name counts as unchanged, so "Tom " against "Tom"
		// closes the screen without a request.
		if (name.equals(editText.getText().toString().trim())) {
			finish();
			return;
		}
		// The format check runs on the untrimmed text; text that fails it gets a toast and no
		// request.
		if(!FEString.isFine(editText.getText().toString())){
			Toast.makeText(this, "输入格式错误", Toast.LENGTH_LONG).show();
			return;
		}
		if (QUENENAME != null && handler != null) {
			SharedPreferences sp = getSharedPreferences("config", MODE_PRIVATE);
			String time = System.currentTimeMillis() + "";
			// The signature is the MD5 of the stored secret, then the app secret, then the same
			// millisecond time string sent as app_ts. The access_token is the stored id, and the
			// untrimmed text is sent as username.
			FEHttpRequest.PostJson(QUENENAME, "edit_user_data", handler,
					Fields.cache_expire_sec_0, Fields.appUrl, "module",
					"ucenter", "action", "edit_user_data", "appid",
					Fields.appid, "app_signature",
					FEString.stringMD5(sp.getString("secret", "")+Fields.app_secret + time), 
					"access_token",
					sp.getString("id", ""), "app_ts", time, "username",
					editText.getText().toString());
		}
	}

	@Override
	public void onPause() {
		super.onPause();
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
	protected void onDestroy() {
		// The flag check avoids stopping a queue this instance never started.
		if(QUENENAME != null && isStartMessageQueue){
			//关闭消息队列
			FEMessageQueue.stopMessageQueue(QUENENAME);
		}
		super.onDestroy();
	}
	
}

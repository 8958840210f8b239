/*
 * Collects a phone number for registration, checks it, then opens a popup that shows an image
 * verification code; submitting the popup sends the number and the typed code over HTTP. A single
 * handler, ver_Handler, receives both the code image and the HTTP reply. Depending on the reply's
 * code it reports an error, loads a fresh image, or opens InputCodeActivity with the server's
 * str_code. A message queue named for this instance is started in onCreate, used for the request
 * and stopped in onDestroy.
 */
package com.jallevan.app.activity.register;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.TextView;
import android.widget.Toast;

import com.jallevan.app.R;
import com.jallevan.app.activity.setting.VerificationPNG;
import com.jallevan.app.tool.Tool;
import com.jallevan.app.utils.SysApplication;
import com.jallevan.app.widget.ShowToast;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONException;
import org.json.JSONObject;

import sccp.fecore.base.FELog;
import sccp.fecore.base.FEString;
import sccp.fecore.http.FEHttpContent;
import sccp.fecore.http.FEHttpRequest;
import sccp.fecore.notify.FEMessageQueue;

public class RegisterActivity_2 extends Activity implements OnClickListener {

	private TextView back, next, title, tv_description;

	private EditText areaCode, phoneNum;
	PopupWindow popupWindow;
	/**
	 * Class name plus hashCode gives each activity instance its own queue name; the same name is
	 * passed to Tool.httpGET_reg_ver and to stopMessageQueue.
	 */
	private final String MESSAGEQUEUENAME = this.getClass().getName() + this.hashCode();
	/**
	 * The handler tests this value before any other, so a message with this what is always treated
	 * as a bitmap, even if another id were equal to it.
	 */
	private final int MSGWHAT = 2;
	/**
	 * Set only after the queue has started, so onDestroy stops only a queue that was actually
	 * started.
	 */
	boolean isMessageQueuenStart = false;
	EditText ver_et;
	ImageView ver_img;
	TextView err;

	Handler ver_Handler;
	ShowToast showToast;
	TextView country;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.input_phone_num);
		SysApplication.getInstance().addActivity(this);
		FEMessageQueue.startMessageQueue(MESSAGEQUEUENAME);
		isMessageQueuenStart = true;
		init();
		initHandler();
	}

	private void init() {
		showToast = new ShowToast(this);
		back = (TextView) findViewById(R.id.back);
		next = (TextView) findViewById(R.id.next);
		country = (TextView) findViewById(R.id.country);
		title = (TextView) findViewById(R.id.title);
		tv_description = (TextView) findViewById(R.id.tv_description);
		areaCode = (EditText) findViewById(R.id.et_area_code);
		phoneNum = (EditText) findViewById(R.id.et_phone_num);

		back.setOnClickListener(this);
		next.setOnClickListener(this);
		tv_description.setOnClickListener(this);

		title.setText("注册");

		String register_met = "注册即表明你同意";
		String register_met2 = "《<u>Guess条款和隐私权政策</u>》";
		String description = register_met + register_met2;
		CharSequence htmlText = Html.fromHtml(description);

		tv_description.setText(htmlText);
		tv_description.setMovementMethod(LinkMovementMethod.getInstance());

		// A one-element array lets the anonymous watcher write the value, because locals captured
		// by inner classes must be effectively final.
		final String phoneText[] = {""};
		phoneNum.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				areaCode.setText("");
				country.setText("国家");
				phoneText[0] = phoneNum.getText().toString();
				if (phoneText[0].length() == 11) {
					if (phoneText[0].startsWith("13") || phoneText[0].startsWith("14") || phoneText[0].startsWith("15")
							|| phoneText[0].startsWith("17") || phoneText[0].startsWith("18")) {
						areaCode.setText("+86");
						country.setText("中国");
					}
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		// Build.VERSION.SDK is the API level as a string. Below Lollipop (21), the two input
		// backgrounds are removed and separate line views are shown instead.
		if (Integer.parseInt(android.os.Build.VERSION.SDK) < android.os.Build.VERSION_CODES.LOLLIPOP) {
			TextView line1 = (TextView) findViewById(R.id.line1);
			TextView line2 = (TextView) findViewById(R.id.line2);
			areaCode.setBackground(null);
			phoneNum.setBackground(null);
			line1.setVisibility(View.VISIBLE);
			line2.setVisibility(View.VISIBLE);
		}
	}

	@SuppressLint("HandlerLeak")
	private void initHandler() {
		ver_Handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				int msgCode = msg.what;
				// MSGWHAT carries a Bitmap in obj; a null one is only logged before being set.
				if (msgCode == MSGWHAT) {
					Bitmap b = (Bitmap) msg.obj;
					if (b == null) {
						FELog.Std("b == null");
					}
					ver_img.setImageBitmap((Bitmap) msg.obj);
				} else if (msgCode == VerificationPNG.FIELD) {//	提示无网络
					showToast.show("网络连接断开...", Toast.LENGTH_LONG);
				} else if (msgCode == FEHttpRequest.RequestHandlerMessageId) {
					FEHttpContent con = (FEHttpContent) msg.obj;
					if (con == null) {
						err.setText("连接服务器失败");
						err.setVisibility(View.VISIBLE);
					} else {
						JSONObject jsonobj = con.jsonObject;
						if (jsonobj == null) {
							err.setText("连接服务器失败");
							err.setVisibility(View.VISIBLE);
						} else {
							FELog.Std(jsonobj.toString());
							Log.d("logd", "json=" + jsonobj.toString());

							// -1 stays as the value when the reply's code is not read, and a reply
							// whose code really is -1 is ignored without any message.
							int code = -1;
							try {
								code = jsonobj.getInt("code");
							} catch (JSONException e) {
								FELog.Std("error！！");
								return;
							}
							if (code == -1) {
							} else if (code == 10102) {
								showToast.show("手机号已被注册", Toast.LENGTH_LONG);
								dismissPopWindow();
							} else if (!Tool.ver_code(code, RegisterActivity_2.this)) {
								err.setText(getResources().getString(R.string.error));
								err.setVisibility(View.VISIBLE);
								Tool.initCode(RegisterActivity_2.this, ver_Handler, VerificationPNG.REGISTER);
							} else {
								// Success needs both data and data.str_code. If either is missing
								// or a JSONException occurs, the handler returns silently and the
								// popup stays open.
								String str_code = null;
								/**
								 * 成功
								 */
								try {
									JSONObject data = jsonobj.getJSONObject("data");
									if (data == null) {
										return;
									}
									str_code = data.getString("str_code");
									if (str_code == null) {
										return;
									}
								} catch (JSONException e) {
									return;
								}
								dismissPopWindow();
								showToast.show("短信已发送，请注意查收", Toast.LENGTH_LONG);
								Intent intent = new Intent(RegisterActivity_2.this, InputCodeActivity.class);
								// InputCodeActivity receives the source tag "reg", the server's
								// str_code and the number.
								intent.putExtra("from", "reg");
								intent.putExtra("msg_code", str_code);
								// The number goes on trimmed, as nextAction validated it.
								intent.putExtra("phone_num", phoneNum.getText().toString().trim());
								startActivity(intent);
							}
						}
					}
				}
			}
		};
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// 返回
		case R.id.back:
			finish();
			break;
		case R.id.next:
			nextAction();
			break;
		// d_cancel, d_sub and ver_img live in the popup layout. They reach this switch only
		// because initPopup registers this activity as their click listener.
		case R.id.d_cancel:
			dismissPopWindow();
			break;
		case R.id.tv_description:
			toPrivacyActivity();
			break;
		case R.id.d_sub: {
			// An empty code turns the hint red and sends nothing. Otherwise the GET runs on this
			// instance's queue, and its reply arrives in ver_Handler as RequestHandlerMessageId.
			String vercode = ver_et.getText().toString();
			if (!FEString.isFine(vercode)) {
				ver_et.setHint("验证码不能为空");
				ver_et.setHintTextColor(getResources().getColor(android.R.color.holo_red_dark));
			} else {
				Tool.httpGET_reg_ver(MESSAGEQUEUENAME, "register_put_ver", ver_Handler, phoneNum.getText().toString().trim(),
						vercode);
			}
		}
			break;
		case R.id.ver_img:
			// Tapping the image requests a new verification image through the same handler.
			if (ver_img != null) {
				Tool.initCode(RegisterActivity_2.this, ver_Handler, VerificationPNG.REGISTER);
			}
			break;

		}
	}

	private void toPrivacyActivity() {
		Intent i = new Intent(this, PrivacyActivity.class);
		startActivity(i);
	}

	private void dismissPopWindow() {
		// Dismissal is skipped once the activity is finishing.
		if (popupWindow != null && this != null && !this.isFinishing()) {
			popupWindow.dismiss();
		}
	}

	/**
	 * 下一步的动作
	 */
	private void nextAction() {
		// The trimmed number must be non-empty and pass Tool.isPhone before the popup opens. Each
		// failure shows its own short toast.
		String number = phoneNum.getText().toString().trim();
		if (!FEString.isFine(number)) {
			showToast.show("手机号码不能为空", Toast.LENGTH_SHORT);
		} else if (!Tool.isPhone(number)) {
			showToast.show("请输入正确的手机号码", Toast.LENGTH_SHORT);
		} else {
			initPopup(this, back);
		}
	}

	/**
	 * Each call inflates a new layout and rebinds the popup fields, so the handler always writes
	 * to the most recently built popup. The back parameter hides the field of the same name and is
	 * only used as the anchor.
	 */
	public void initPopup(Context con, View back) {
		DisplayMetrics metric = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metric);
		int width = metric.widthPixels; // 宽度
		int height = metric.heightPixels; // 高度

		View view = this.getLayoutInflater().inflate(R.layout.verdl_layout, null);
		TextView cancel = (TextView) view.findViewById(R.id.d_cancel);
		TextView sub = (TextView) view.findViewById(R.id.d_sub);
		// These popup fields stay null until the popup is first built, and the handler's bitmap
		// and HTTP reply branches use them, so those replies must only arrive after initPopup.
		ver_et = (EditText) view.findViewById(R.id.login_ver);
		ver_img = (ImageView) view.findViewById(R.id.ver_img);
		err = (TextView) view.findViewById(R.id.ver_err);
		ver_img.setOnClickListener((OnClickListener) con);
		// The first image code is requested as soon as the popup views exist, so its bitmap
		// message finds ver_img set.
		Tool.initCode(this, ver_Handler, VerificationPNG.REGISTER);

		cancel.setOnClickListener((OnClickListener) con);
		sub.setOnClickListener((OnClickListener) con);

		// The popup is sized from the display: 82% of the width and 30% of the height. On a
		// 1080x1920 screen that is 885x576, after the casts truncate 885.6 and 576.0.
		popupWindow = new PopupWindow(view, (int) (width * 0.82), (int) (height * 0.3));
		popupWindow.setAnimationStyle(android.R.style.Animation_Dialog);
		popupWindow.setOutsideTouchable(true);
		popupWindow.setFocusable(true);
		popupWindow.setTouchable(true);
		popupWindow.showAtLocation(back, Gravity.CENTER, 0, 0);
		popupWindow.setInputMethodMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

		WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
		// The activity window is dimmed to 0.4 alpha while the popup is up; the dismiss listener
		// below restores 1.0.
		layoutParams.alpha = 0.4f;
		getWindow().setAttributes(layoutParams);

		popupWindow.setOnDismissListener(new OnDismissListener() {

			@Override
			public void onDismiss() {
				WindowManager.LayoutParams layoutParams = RegisterActivity_2.this.getWindow().getAttributes();
				layoutParams.alpha = 1f;
				RegisterActivity_2.this.getWindow().setAttributes(layoutParams);
				// Clears the red hint colour that an empty submission may have set.
				ver_et.setHintTextColor(getResources().getColor(R.color.defult_et_ver));
			}
		});
	}

	/**
	 * 统计分析需要的
	 */
	@Override
	public void onPause() {
		super.onPause();
		// Page tracking uses the simple class name and is paired with onPageStart in onResume.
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
	protected void onDestroy() {
		// The queue is stopped and any popup dismissed before super.onDestroy, so the popup's
		// window is removed while the activity still exists.
		if (isMessageQueuenStart) {
			if (MESSAGEQUEUENAME != null) {
				FEMessageQueue.stopMessageQueue(MESSAGEQUEUENAME);
			}
		}
		if (popupWindow != null) {
			popupWindow.dismiss();
		}
		super.onDestroy();
	}

}

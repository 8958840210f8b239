/*
 * Shows a full-screen feedback popup over an activity and dims that activity while it is open. The
 * user can type feedback and a contact, attach up to five gallery photos, and dial a support
 * number. Constructing the popup displays it at once, starts a per-instance message queue, builds
 * the three response handlers and then requests the support number, so initHandler must run before
 * getkefu. Picked photos live in two index-aligned lists, which showDrawable lays out into five
 * slots and counts into PICTURE_NUMBER; submit reads that count to choose between a plain JSON
 * post and a multipart upload.
 */
package com.jallevan.app.widget;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import cn.finalteam.galleryfinal.GalleryFinal;
import cn.finalteam.galleryfinal.model.PhotoInfo;

import com.jallevan.app.R;
import com.jallevan.app.utils.Fields;
import com.jallevan.app.utils.PictureUtil;
import com.jallevan.app.utils.ProgressLoading;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.tencent.bugly.crashreport.CrashReport;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import sccp.fecore.base.FEJson;
import sccp.fecore.base.FEString;
import sccp.fecore.http.FEHttpContent;
import sccp.fecore.http.FEHttpRequest;
import sccp.fecore.http.FEHttpfileParam;
import sccp.fecore.notify.FEMessageQueue;

/**
 *  设置 -意见-
 */
public class HelpDialog extends PopupWindow implements View.OnClickListener{
	/**
	 * Request code passed to the gallery picker; the callback ignores results carrying any other
	 * code.
	 */
	private static final int REQUEST_CODE_GALLERY = 1001;
	private TextView kefu_phone;
	private Activity activity;
	private EditText content;
	private EditText qq_num;
	/**
	 * Five photo slots; a slot holding a photo is disabled, so only the slot showing the add icon
	 * opens the gallery.
	 */
	private ImageView []imageViews;
	/**
	 * Delete buttons, one per slot, made visible only over filled slots.
	 */
	private ImageView []delViews;
	private TextView submit;
	private Context context;
	private Handler getHandler;
	/**
	 * Photo count as of the last showDrawable that completed; openGallery and submit read this
	 * rather than the list sizes.
	 */
	private int PICTURE_NUMBER=0;
	/**
	 * Queue name unique to this instance (class name plus identity hash); every request here is
	 * posted on it, and onDismiss stops it.
	 */
	private String QUENENAME = getClass().getName() + hashCode();
	/**
	 * Support number from the server; it stays null until a success reply with a real number
	 * arrives, and call does nothing while it is not set.
	 */
	private String phone = null;
	private Handler postHandler;
	private Handler uploadHandler;
	private int REQUEST_CALL_PHONE =1001;
	/**
	 * Thumbnail file paths from PictureUtil, uploaded as parts image_1..image_n; index-aligned
	 * with photonamelist.
	 */
	private ArrayList<String> photolist;
	/**
	 * Original file names, sent as the image_k form values; every add and removal touches both
	 * lists at the same index.
	 */
	private ArrayList<String> photonamelist;
	/**
	 * Anchor the loading indicator is shown against during submit.
	 */
	private TextView parentTextView;
	
	public HelpDialog(Context context, View contentView, Activity activity, View parent) {
		
		super(contentView);
		this.activity=activity;
		this.context=context;
		
		parentTextView = (TextView) parent;
		
		// The queue must be running before getkefu posts the first request on it.
		FEMessageQueue.startMessageQueue(QUENENAME);

		// init also shows the popup, so constructing it is enough to display it.
		init(contentView, activity, parent);
    	/**
    	 * 实例化服务回调
    	 */
    	initHandler();
		//获取客服电话
		getkefu();
		
	}
	
	/**
	 * Binds the five photo slots, five delete buttons, text fields and buttons, and routes every
	 * click to onClick. It then shows the popup centered over parent and dims the host activity to
	 * 40% opacity until dismissal.
	 */
	public void init(View view,final Activity context,View parent){
		//图片
		imageViews = new ImageView[5];
		delViews = new ImageView[5];
        imageViews[0] = (ImageView) view.findViewById(R.id.img_one);
        imageViews[1] = (ImageView) view.findViewById(R.id.img_two);
        imageViews[2] = (ImageView) view.findViewById(R.id.img_san);
        imageViews[3] = (ImageView) view.findViewById(R.id.img_four);
        imageViews[4] = (ImageView) view.findViewById(R.id.img_five);
        
        delViews[0] = (ImageView) view.findViewById(R.id.img_del1);
        delViews[1] = (ImageView) view.findViewById(R.id.img_del2);
        delViews[2] = (ImageView) view.findViewById(R.id.img_del3);
        delViews[3] = (ImageView) view.findViewById(R.id.img_del4);
        delViews[4] = (ImageView) view.findViewById(R.id.img_del5);
		kefu_phone = (TextView) view.findViewById(R.id.kefu_phone);
		content   =  (EditText) view.findViewById(R.id.kefu_content);
		qq_num    =  (EditText) view.findViewById(R.id.kefu_QQ);
		photonamelist = new ArrayList<>();
		submit    =	(TextView) view.findViewById(R.id.kefu_submit);
		photolist = new ArrayList<>();
		imageViews[0].setOnClickListener(this);
		imageViews[1].setOnClickListener(this);
		imageViews[2].setOnClickListener(this);
		imageViews[3].setOnClickListener(this);
		imageViews[4].setOnClickListener(this);
		delViews[0].setOnClickListener(this);
		delViews[1].setOnClickListener(this);
		delViews[2].setOnClickListener(this);
		delViews[3].setOnClickListener(this);
		delViews[4].setOnClickListener(this);
		submit.setOnClickListener(this);
		kefu_phone.setOnClickListener(this);
		setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
		// 设置弹出窗体可点击
		ColorDrawable dw = new ColorDrawable(0x10000000);
		setBackgroundDrawable(dw);
		// 动画效果
		setAnimationStyle(android.R.style.Animation_Dialog);
		setOutsideTouchable(false);
		// 设置弹出窗体获得焦点，但点击其他区域不退出
		setFocusable(true);
		setTouchable(true);
		// 居中显示
		showAtLocation(parent, Gravity.CENTER, 0, 0);
		//改变activity的透明度
		final WindowManager.LayoutParams params = context.getWindow().getAttributes();
		params.alpha = 0.4f;
		context.getWindow().setAttributes(params);
		// Runs however the popup is closed: it undoes the dimming, releases the request queue and
		// cancels the loading indicator.
		setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss() {
				//改变activity的透明度
				WindowManager.LayoutParams params = context.getWindow().getAttributes();
				params.alpha = 1.0f;
				context.getWindow().setAttributes(params);
				if (QUENENAME != null) {
					FEMessageQueue.stopMessageQueue(QUENENAME);
				}
				ProgressLoading.cancelLoading();
			}
		});

	}

	/**
	 * 获取客服电话
	 */
	private void getkefu(){
		SharedPreferences sp = context.getSharedPreferences("config", Context.MODE_PRIVATE);
		String time=System.currentTimeMillis()+"";
		// The signature is the MD5 of the stored secret, the app secret and the current
		// millisecond timestamp, and the same timestamp is sent as app_ts. The reply lands in
		// getHandler, which must already exist.
		FEHttpRequest.PostJson(QUENENAME, "get_feedback_phone", getHandler,
				Fields.cache_expire_sec_24x60x60x10, Fields.appUrl,
				"module", "ucenter", "action", "get_feedback_phone",
				"appid", "YOUR_APP_ID",
				"app_signature", FEString.stringMD5(sp.getString("secret", "") + Fields.app_secret + time),
				"app_ts", time + "",
				"access_token", sp.getString("id", ""));
	}

	/**
	 * 实例化各个回调
	 */
	private  void initHandler(){
		//客服电话
		getHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
					case FEHttpRequest.RequestHandlerMessageId:
						FEHttpContent feHttpContent = (FEHttpContent) msg.obj;
						JSONObject resultJSONObject = feHttpContent.jsonObject;
						if(feHttpContent != null && resultJSONObject != null){
							// Missing fields come back as the default "none", so phone holds
							// "none" rather than null when the number is absent.
							String code = FEJson.GetStringDefault(resultJSONObject, "none","code");
							String message = FEJson.GetStringDefault(resultJSONObject, "none", "msg");
							phone = FEJson.GetStringDefault(resultJSONObject, "none", "data", "str_feedback_phone");
							Log.d("logd","kefu :" + resultJSONObject.toString());
							if(FEString.isFine(phone)){
								if(FEString.isFine(code)){
									int type;
									//0 成功
									switch (code){
										case "0":
											type = 0;
											break;
										case "101000":
											type = 1;
											break;
										default:
											type = -1;
											break;
									}
									// Code 0 with a real number writes the number into kefu_phone,
									// while code 0 with "none" clears phone so call stays inert.
									// Code 101000 shows the failure text, and any other code
									// leaves the label unchanged.
									switch (type){
										case 0:
											if(phone.equals("none")){
												phone = null;
											}else {
												kefu_phone.setText("客服电话:"+phone);
											}
											break;
										case 1:
											Log.d("logd",message+"没客服电话的数据");
											kefu_phone.setText("客服电话:获取失败！请重试！");
											break;
									}
								}
							}else{
								// Reached whenever phone fails isFine, whatever the code.
								kefu_phone.setText("客服电话:获取失败！请重试！");
							}
						}
					break;
				}
			}
		};

		//意见反馈
    	uploadHandler = new Handler(){
			// Handles the multipart feedback reply. Success and unlisted codes close the popup;
			// codes 100403, 100405 and 100406 only show their toast and leave the popup open with
			// the photos still listed.
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				int msgCode = msg.what;
				switch (msgCode) {
					case FEHttpRequest.UploadHandlerMessageId:
						FEHttpContent feHttpContent = (FEHttpContent) msg.obj;
						JSONObject resultJSONObject = feHttpContent.jsonObject;
						if(feHttpContent != null && resultJSONObject != null){
							String code = FEJson.GetStringDefault(resultJSONObject, "none","code");
							String message = FEJson.GetStringDefault(resultJSONObject, "none", "msg");

							Log.d("logd",resultJSONObject.toString());
							Log.d("logd",message);
							Log.d("logd",code+"");
							int type;
							//0 成功
							switch (code){
								case "0":
									type = 0;
									break;
								case "100403":
									type = 1;
									break;
								case "100405":
									type = 2;
									break;

								case "100406":
									type = 3;
									break;
								default:
									type = -1;
									break;
							}
					    	switch (type){
								case 0:
									Toast.makeText(context,"反馈成功!感谢您的支持！",Toast.LENGTH_LONG).show();
									dismissPopWindow();
									break;
								case 1:
									Log.d("logd",resultJSONObject.toString());
									Toast.makeText(context,"提交失败!非法图像文件！",Toast.LENGTH_LONG).show();
									break;
								case 2:
									Toast.makeText(context,"提交失败!上传文件大小不符！",Toast.LENGTH_LONG).show();
									break;
								case 3:
									Toast.makeText(context,"提交失败!上传文件后缀不允许！",Toast.LENGTH_LONG).show();
									break;
								default:
									Toast.makeText(context,"提交失败!请稍后重试！",Toast.LENGTH_LONG).show();
									dismissPopWindow();
									break;
							}

							// Called after every parsed reply, whatever the code.
							PictureUtil.deleteAccountImg();
							
						}

						break;
				}
			}
		};

		// Reply to the post without photos: both success and any other code close the popup after
		// their toast.
		postHandler = new Handler() {
	    	@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
					case FEHttpRequest.RequestHandlerMessageId:
						FEHttpContent feHttpContent = (FEHttpContent) msg.obj;
						JSONObject resultJSONObject = feHttpContent.jsonObject;
						if(feHttpContent != null && resultJSONObject != null){
							int type;
							String code = FEJson.GetStringDefault(resultJSONObject, "none", "code");
							Log.d("logd","postHandler = "+resultJSONObject.toString());
							switch (code){
								case "0":
								type = 0;
								break;
								default:
									type = -1;
									break;
							}

							switch (type){
								case 0:
									Toast.makeText(context,"反馈成功!感谢您的支持！",Toast.LENGTH_LONG).show();
									dismissPopWindow();
									break;

								default:
									Toast.makeText(context,"提交失败!请稍后重试！",Toast.LENGTH_LONG).show();
									dismissPopWindow();
									break;
							}
						}

				}
			}
		};
    	
    }


	@Override
	public void onClick(View v) {
    	// Each add slot opens the gallery. Each delete button k (0-based) removes entry k from
    	// both lists when either holds more than k, then redraws. Example: with three photos,
    	// tapping the second delete removes index 1, the third photo moves into slot 1 and the add
    	// icon moves to slot 2.
    	switch (v.getId()) {

			case R.id.kefu_phone:
				// From API 23 CALL_PHONE is a runtime permission; without it this click only
				// requests the permission and dials nothing.
				if(android.os.Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
					if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.CALL_PHONE ) != PackageManager.PERMISSION_GRANTED) {
						//没有权限，申请权限
						ActivityCompat.requestPermissions(activity,new String[] { Manifest.permission.CALL_PHONE },REQUEST_CALL_PHONE);
					}else {
						call();
					}
				}else {
					//版本号小于23直接拨打电话
					call();
				}
				break;
			case R.id.img_one:
				openGallery();
				break;

			case R.id.img_del1:
				if(photolist.size()<=0&&photonamelist.size()<=0){
					break;
				}else {
					photolist.remove(0);
					photonamelist.remove(0);
					showDrawable();
					break;
				}
	    	case R.id.img_two:
				openGallery();
	    		break;

			case R.id.img_del2:
				if(photolist.size()<=1&&photonamelist.size()<=1){
					break;
				}else {
					photolist.remove(1);
					photonamelist.remove(1);
					showDrawable();
					break;
				}

			case R.id.img_san:
				openGallery();
	    		break;

			case R.id.img_del3:
				if(photolist.size()<=2&&photonamelist.size()<=2){
					break;
				}else {
					photolist.remove(2);
					photonamelist.remove(2);
					showDrawable();
					break;
				}

			case R.id.img_four:
				openGallery();
	    		break;
			case R.id.img_del4:
				if(photolist.size()<=3&&photonamelist.size()<=3){
					break;
				}else {
					photolist.remove(3);
					photonamelist.remove(3);
					showDrawable();
					break;
				}
			case R.id.img_five:
				openGallery();
	    		break;

			case R.id.img_del5:
				if(photolist.size()<=4&&photonamelist.size()<=4){
					break;
				}else {
					photolist.remove(4);
					photonamelist.remove(4);
					showDrawable();
					break;
				}
			case R.id.kefu_submit:
				submit();
				break;
		}
		
	}

	/**
	 * 调出电话功能
	 */
	private void call(){
		if(FEString.isFine(phone)){
			try {
				//调出电话功能
				Intent callIntent = new Intent(Intent.ACTION_DIAL);
				callIntent.setData(Uri.parse("tel:"+phone));
				context.startActivity(callIntent);
			} catch (Throwable e) {
				e.printStackTrace();
				CrashReport.postCatchedException(e);
				Toast.makeText(context,"拨号应用程序出错！", Toast.LENGTH_SHORT).show();
			}finally {
				dismissPopWindow();
			}
		}
	}

	/**
	 * Appends each picked photo's thumbnail path and file name, then redraws. Example:
	 * "/sdcard/DCIM/a.jpg" gives the name "a.jpg".
	 */
	private GalleryFinal.OnHanlderResultCallback mOnHanlderResultCallback = new GalleryFinal.OnHanlderResultCallback(){
		@Override
		public void onHanlderSuccess(int reqeustCode, List<PhotoInfo> resultList) {
			if(resultList != null && resultList.size() > 0 && reqeustCode == REQUEST_CODE_GALLERY){
				String thumbPic;
				for(int i=0;i<resultList.size();i++){
					PhotoInfo info = resultList.get(i);
					String photopath = info.getPhotoPath();
					String  photoname= photopath.substring(photopath.lastIndexOf("/") + 1, photopath.length());
					try {
						// If thumbnail creation throws, the popup closes and the method returns
						// before showDrawable. Photos added earlier in this batch are left in the
						// lists, but PICTURE_NUMBER is not updated.
						thumbPic = PictureUtil.bitmapToString(photopath);
					}catch (Throwable throwable){
						throwable.printStackTrace();
						CrashReport.postCatchedException(throwable);
						Toast.makeText(context,"打开图片错误，请重试",Toast.LENGTH_LONG).show();
						dismissPopWindow();
						return;
					}

					// A bad thumbnail ends the whole batch. Photos of this batch already added
					// stay in the lists, and showDrawable below shows and counts them.
					if (!FEString.isFine(thumbPic) || !thumbPic.contains("/")){
						break;
					}
					photolist.add(thumbPic);
					photonamelist.add(photoname);
				}

				showDrawable();
			}
		}
		
		@Override
		public void onHanlderFailure(int requestCode, String errorMsg) {
			Toast.makeText(context, errorMsg, Toast.LENGTH_SHORT).show();
		}
	};

	/**
	 * Asks the picker for at most the number of free slots: with 3 photos num is 2, and with 5 num
	 * is 0, so nothing opens.
	 */
	private void openGallery(){
		if(PICTURE_NUMBER<=5){
			final int num = 5 - PICTURE_NUMBER;
			if (num > 0){
				//调出相册功能
				GalleryFinal.openGalleryMuti(REQUEST_CODE_GALLERY, num, mOnHanlderResultCallback);
				return;
			}
		}

	}


	/**
	 * Resets every slot to hidden and enabled, then fills slot i for each photo with its image and
	 * delete button and disables it. With fewer than five photos, the next slot shows the add
	 * icon. Example: two photos fill slots 0 and 1, slot 2 shows the add icon, and slots 3 and 4
	 * stay hidden.
	 */
	public void showDrawable(){
		for (int i=0;i<5;i++){
			imageViews[i].setVisibility(View.INVISIBLE);
			delViews[i].setVisibility(View.INVISIBLE);
			imageViews[i].setEnabled(true);
		}
    	DisplayImageOptions option = new DisplayImageOptions.Builder()
		.build();
		try
		{
			for (int i=0;i<photolist.size();i++){
				ImageLoader.getInstance().displayImage("file:/"+photolist.get(i),imageViews[i], option);
				imageViews[i].setVisibility(View.VISIBLE);
				delViews[i].setVisibility(View.VISIBLE);
				imageViews[i].setEnabled(false);
			}

			if(photolist.size()<=4){
				imageViews[photolist.size()].setVisibility(View.VISIBLE);
				imageViews[photolist.size()].setImageResource(R.mipmap.kefu_dialog_tv);
				delViews[photolist.size()].setVisibility(View.INVISIBLE);
			}
		}catch (Throwable throwable){
			// Any exception while laying out sets the count to 0 and closes the popup, leaving the
			// lists as they are.
			throwable.printStackTrace();
			CrashReport.postCatchedException(throwable);
			Toast.makeText(context,"发生了点意外，请重试",Toast.LENGTH_LONG).show();
			PICTURE_NUMBER = 0;
			dismissPopWindow();
			return;
		}

		//记录数量
		PICTURE_NUMBER = photolist.size();

		Log.d("logd","PICTURE_NUMBER = "+PICTURE_NUMBER);
	}

	/**
	 * 提交
	 */
	private void submit(){
		String question = content.getText().toString();
		String comunication = qq_num.getText().toString();
		if(FEString.isFine(question)){
			if(FEString.isFine(comunication)){
				FEHttpfileParam[]feHttpfileParams= new FEHttpfileParam[PICTURE_NUMBER];
				if(photolist.size()>0){
					for(int i=0;i<photolist.size();i++){
						feHttpfileParams[i]=new FEHttpfileParam("image_"+(i+1),photolist.get(i));
						Log.d("logd","feHttpfileParams["+i+"] = "+photolist.get(i));
					}
				}
				SharedPreferences sp = context.getSharedPreferences("config", Context.MODE_PRIVATE);
				String time=System.currentTimeMillis()+"";
				if (activity != null) {
					// The loading indicator stays up until the popup is dismissed, since onDismiss
					// cancels it.
					ProgressLoading.showLoading(context, activity, parentTextView, activity.getWindow());
				}
				Log.d("logd","PICTURE_NUMBER=" + PICTURE_NUMBER+"  photonamelist.size()="+photonamelist.size());
				// Zero photos go as a JSON post to postHandler with a zero cache lifetime. One to
				// five photos go as a multipart upload to uploadHandler, and each branch needs
				// PICTURE_NUMBER and photonamelist.size() to agree.
				if (PICTURE_NUMBER == 0){
					FEHttpRequest.PostJson(QUENENAME, "feedback", postHandler,
							Fields.cache_expire_sec_0, Fields.appUrl,
							"module",Fields.ucenter, "action","feedback",
							"appid", Fields.appid,
							"app_signature", FEString.stringMD5(sp.getString("secret", "") + Fields.app_secret + time),
							"access_token", sp.getString("id", ""),
							"content",question,
							"contact",comunication,
							"app_ts", time + ""
					);
					Log.d("logd","0--"+photonamelist.toString());
				}else if (PICTURE_NUMBER == 1 && photonamelist.size() == 1){
					//上传图片
					FEHttpRequest.Upload(QUENENAME,"feedback",uploadHandler,Fields.appUrl,feHttpfileParams,
							"module",Fields.ucenter,"action","feedback","appid",Fields.appid,
							"app_signature",FEString.stringMD5(sp.getString("secret", "") + Fields.app_secret+time),
							"access_token",sp.getString("id", ""),
							"content",question,
							"contact",comunication,
							"image_1",photonamelist.get(0),
							"app_ts",time+""
							
					);
					Log.d("logd","1--"+photonamelist.toString());
				}else if (PICTURE_NUMBER == 2 && photonamelist.size() == 2){
					//上传图片
					FEHttpRequest.Upload(QUENENAME,"feedback",uploadHandler,Fields.appUrl,feHttpfileParams,
							"module",Fields.ucenter,"action","feedback","appid",Fields.appid,
							"app_signature",FEString.stringMD5(sp.getString("secret", "") + Fields.app_secret+time),
							"access_token",sp.getString("id", ""),
							"content",question,
							"contact",comunication,
							"image_1",photonamelist.get(0),
							"image_2",photonamelist.get(1),
							"app_ts",time+""

					);
					Log.d("logd","2--"+photonamelist.toString());
				}else if (PICTURE_NUMBER == 3 && photonamelist.size() == 3){
					//上传图片
					FEHttpRequest.Upload(QUENENAME,"feedback",uploadHandler,Fields.appUrl,feHttpfileParams,
							"module",Fields.ucenter,"action","feedback","appid",Fields.appid,
							"app_signature",FEString.stringMD5(sp.getString("secret", "") + Fields.app_secret+time),
							"access_token",sp.getString("id", ""),
							"content",question,
							"contact",comunication,
							"image_1",photonamelist.get(0),
							"image_2",photonamelist.get(1),
							"image_3",photonamelist.get(2),
							"app_ts",time+""

					);
					Log.d("logd","3--"+photonamelist.toString());
				}else if (PICTURE_NUMBER == 4 && photonamelist.size() == 4){
					//上传图片
					FEHttpRequest.Upload(QUENENAME,"feedback",uploadHandler,Fields.appUrl,feHttpfileParams,
							"module",Fields.ucenter,"action","feedback","appid",Fields.appid,
							"app_signature",FEString.stringMD5(sp.getString("secret", "") + Fields.app_secret+time),
							"access_token",sp.getString("id", ""),
							"content",question,
							"contact",comunication,
							"image_1",photonamelist.get(0),
							"image_2",photonamelist.get(1),
							"image_3",photonamelist.get(2),
							"image_4",photonamelist.get(3),
							"app_ts",time+""

					);
					Log.d("logd","4--"+photonamelist.toString());
				}else if (PICTURE_NUMBER == 5 && photonamelist.size() == 5){
					//上传图片
					FEHttpRequest.Upload(QUENENAME,"feedback",uploadHandler,Fields.appUrl,feHttpfileParams,
							"module",Fields.ucenter,"action","feedback","appid",Fields.appid,
							"app_signature",FEString.stringMD5(sp.getString("secret", "") + Fields.app_secret+time),
							"access_token",sp.getString("id", ""),
							"content",question,
							"contact",comunication,
							"image_1",photonamelist.get(0),
							"image_2",photonamelist.get(1),
							"image_3",photonamelist.get(2),
							"image_4",photonamelist.get(3),
							"image_5",photonamelist.get(4),
							"app_ts",time+""

					);
					Log.d("logd","5--"+photonamelist.toString());
				}
			}else{
				Toast.makeText(context,"请输入您的联系方式",Toast.LENGTH_SHORT).show();
			}
		}else{
			Toast.makeText(context,"请输入反馈内容",Toast.LENGTH_SHORT).show();
		}

	}

	/**
	 * 关闭View
	 */
	private void dismissPopWindow(){
		// Skips dismissing when the popup is already closed or its activity is finishing; replies
		// and dial attempts can arrive in either state.
		if (this.isShowing() && !activity.isFinishing()) {
			this.dismiss();
		}

	}

	
}

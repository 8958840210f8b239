/*
 * Shows the signed-in user's nickname and avatar and lets the user replace the avatar or open the
 * name and address screens. The profile is fetched from the user-centre server in onCreate and
 * again on every resume. A per-instance message queue is started in onCreate and stopped in
 * onDestroy, and every request names that queue. Replies come back to one Handler, which uses
 * msg.what to tell an avatar upload reply from a profile reply. To change the avatar, a bottom
 * popup leads to either the gallery picker or the system camera, then through GalleryFinal
 * cropping into upLoadAvatar, which previews the image and uploads it; login data, the request
 * secret and the cached username live in the "config" preferences.
 */
package com.jallevan.app.activity.change_pro;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.finalteam.galleryfinal.GalleryFinal;
import cn.finalteam.galleryfinal.model.PhotoInfo;

import com.jallevan.app.R;
import com.jallevan.app.activity.BaseActivity;
import com.jallevan.app.activity.LoginActivity;
import com.jallevan.app.utils.Fields;
import io.common.utils.PermissionUtil;
import com.jallevan.app.utils.PictureUtil;
import com.jallevan.app.utils.ProgressLoading;
import com.jallevan.app.utils.SysApplication;
import com.jallevan.app.widget.ShowToast;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.tencent.bugly.crashreport.CrashReport;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

import org.json.JSONObject;

import sccp.fecore.base.FEJson;
import sccp.fecore.base.FEString;
import sccp.fecore.http.FEHttpContent;
import sccp.fecore.http.FEHttpRequest;
import sccp.fecore.http.FEHttpfileParam;
import sccp.fecore.notify.FEMessageQueue;

public class ChangeProfile extends BaseActivity implements View.OnClickListener {

	/**
	 * Name of this instance's message queue; it stays null until onCreate sets it, and updateData
	 * sends nothing while it is null.
	 */
	private String QUENENAME = null;
	private Handler handler;
	private TextView btnBack;
	private RelativeLayout btnDefaultLocation;
	private RelativeLayout btnChangeImg, btnNickName, btnLinkAccount;
	private TextView tv_nickName;
	private ImageView profileImg;
	ShowToast showToast;
	/**
	 * Request code for the camera capture, matched in onActivityResult; it is kept apart from
	 * REQUEST_STORE and REQUEST_CAMERA, which serve as both permission and GalleryFinal codes.
	 */
	private int FROM_CAMERA = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_change_pro);
		SysApplication.getInstance().addActivity(this);
		// Adding hashCode to the class name gives each open instance of this screen its own queue
		// name.
		QUENENAME = this.getClass().getName() + this.hashCode();
		FEMessageQueue.startMessageQueue(QUENENAME);
		// Recorded so that onDestroy stops only a queue that was actually started.
		isStartMessageQueue = true;
		init();
		// The handler must exist before updateData runs, because updateData sends nothing while
		// handler is null; onResume then requests the profile again, so opening the screen fetches
		// it twice.
		initHandler();
		updateData();
	}

	private void initHandler() {
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// The spinner is dismissed for every message before either branch runs, so a
				// failed or ignored reply still frees the screen.
				ProgressLoading.cancelLoading();
				int msgCode = msg.what;
				JSONObject resultJSONObject = null;
				FEHttpContent feHttpContent;
				String code = null;
				String message = null;
				String username, avatar_small, sex, region, birth, address,allow_edit_username;// 返回参数
				// An upload reply answers the avatar upload. The local account image is deleted once any
				// JSON reply arrives, whatever its code. A null reply returns early and leaves the
				// file in place. A code other than "0" says so and reads the profile again, whose
				// reply puts the server's avatar back over the preview.
				if (FEHttpRequest.UploadHandlerMessageId == msgCode) {
					// =========================头像上传
					feHttpContent = (FEHttpContent) msg.obj;
					if (feHttpContent == null) {
						Toast.makeText(getApplication(), "头像上传失败", Toast.LENGTH_SHORT).show();
						ProgressLoading.cancelLoading();
						return;
					}
					resultJSONObject = feHttpContent.jsonObject;
					if (resultJSONObject == null) {
						Toast.makeText(getApplication(), "头像上传失败", Toast.LENGTH_SHORT).show();
						ProgressLoading.cancelLoading();
						return;
					}
					code = FEJson.GetStringDefault(resultJSONObject, "none", "code");
					message = FEJson.GetStringDefault(resultJSONObject, "none", "msg");
					Log.d("logd", "avatar---" + message);
					Log.d("logd", "avatar---" + code);
					PictureUtil.deleteAccountImg();
					ProgressLoading.cancelLoading();
					isLoading = false;
					if (!"0".equals(code)) {
						Toast.makeText(getApplication(), "头像上传失败", Toast.LENGTH_SHORT).show();
						updateData();
					}
				}
				// An HTTP reply here is the profile reply. A missing field is read as "none", which is why
				// code and msg are checked against "none" below.
				if (FEHttpRequest.RequestHandlerMessageId == msgCode) {
					feHttpContent = (FEHttpContent) msg.obj;
					if (feHttpContent == null) {
						return;
					}
					resultJSONObject = feHttpContent.jsonObject;
					if (resultJSONObject == null) {
						return;
					}
					code = FEJson.GetStringDefault(resultJSONObject, "none", "code");
					message = FEJson.GetStringDefault(resultJSONObject, "none", "msg");

					FEJson.GetStringDefault(resultJSONObject, "none", "data", "obj_user_data", "uid");
					username = FEJson.GetStringDefault(resultJSONObject, "none", "data", "obj_user_data", "username");
					avatar_small = FEJson.GetStringDefault(resultJSONObject, "none", "data", "obj_user_data", "avatar_small");
					sex = FEJson.GetStringDefault(resultJSONObject, "none", "data", "obj_user_data", "sex");
					region = FEJson.GetStringDefault(resultJSONObject, "none", "data", "obj_user_data", "region");
					birth = FEJson.GetStringDefault(resultJSONObject, "none", "data", "obj_user_data", "birth");
					address = FEJson.GetStringDefault(resultJSONObject, "none", "data", "obj_user_data", "address");
					allow_edit_username=FEJson.GetStringDefault(resultJSONObject, "none", "data", "obj_user_data", "allow_edit_username");
					Log.d("logd", resultJSONObject.toString());
					Log.d("logd", message);
					Log.d("logd", "" + code);
					Log.d("logd", "" + avatar_small);
					Log.d("logd", "" + sex);
					Log.d("logd", "" + region);
					Log.d("logd", "" + birth);
					Log.d("logd", "" + address);
					Log.d("logd", "" + username);
					Log.d("logd","allow_edit_username：" +allow_edit_username);
					// An empty code or msg is treated like a missing one below: a network error
					// toast, and nothing on screen changes.
					if (TextUtils.isEmpty(code) || TextUtils.isEmpty(message)) {
						Toast.makeText(getApplication(), "网络错误", Toast.LENGTH_SHORT).show();
						return;
					}
					if (TextUtils.equals(code, "none") || TextUtils.equals(message, "none")) {
						Toast.makeText(getApplication(), "网络错误", Toast.LENGTH_SHORT).show();
						return;
					}
					// Only "0" updates the screen. The token, signature, appid and invalid-user
					// codes open the forced re-login dialog, and the field-check codes only show a
					// toast. An unlisted code shows the server's msg followed by the code, e.g.
					// msg "fail" with code "42" shows "fail42".
					switch (code) {
					case "0":
						// 刷新页面
						refreshProfile(username, avatar_small, region, birth, address,allow_edit_username);
						break;
					case "-9999":
						Toast.makeText(getApplication(), "无效的access_token", Toast.LENGTH_SHORT).show();
						toLoginActivity();
						break;
					case "-9998":// 无效的app_signature
						Toast.makeText(getApplication(), "无效的app_signature", Toast.LENGTH_SHORT).show();
						toLoginActivity();
						break;
					case "-100":
						Toast.makeText(getApplication(), "无效的appid", Toast.LENGTH_SHORT).show();
						toLoginActivity();
						break;
					case "-101":
						Toast.makeText(getApplication(), "appid被禁止", Toast.LENGTH_SHORT).show();
						toLoginActivity();
						break;
					case "10000":
						Toast.makeText(getApplication(), "无效用户", Toast.LENGTH_SHORT).show();
						toLoginActivity();
						break;
					case "100000":
						Toast.makeText(getApplication(), "昵称长度在4-16个字符之间", Toast.LENGTH_SHORT).show();
						break;
					case "100100":
						Toast.makeText(getApplication(), "性别错误", Toast.LENGTH_SHORT).show();
						break;
					case "100200":
						Toast.makeText(getApplication(), "地区长度在4-32个字符之间", Toast.LENGTH_SHORT).show();
						break;
					case "100300":
						Toast.makeText(getApplication(), "日期格式错误", Toast.LENGTH_SHORT).show();
						break;
					case "100301":
						Toast.makeText(getApplication(), "日期格式错误", Toast.LENGTH_SHORT).show();
						break;
					case "100500":
						Toast.makeText(getApplication(), "参数不能为空", Toast.LENGTH_SHORT).show();
						break;
					case "100501":
						Toast.makeText(getApplication(), "保存失败", Toast.LENGTH_SHORT).show();
						break;
					case "-999999998":
						Toast.makeText(getApplication(), "未知异常", Toast.LENGTH_SHORT).show();
						break;
					case "-999999999":
						Toast.makeText(getApplication(), "模块不存在", Toast.LENGTH_SHORT).show();
						break;
					case "-999999997":
						Toast.makeText(getApplication(), "模块方法未定义", Toast.LENGTH_SHORT).show();
						break;
					case "9000":
						Toast.makeText(getApplication(), "未定义的返回码", Toast.LENGTH_SHORT).show();
						break;
					default:
						Toast.makeText(getApplicationContext(), message + code, Toast.LENGTH_SHORT).show();
						break;
					}
				}
			}
		};

	}

	// 刷新页面
	private void refreshProfile(String username, String avatar_small, String region, String birth, String address,String allow_edit_username) {
		// Fills the nickname and avatar from a successful profile reply and stores the username
		// under "username" in "config".
		tv_nickName.setText(username);
		// Rounded corners of radius 10, with new_logo shown while loading, on failure and for an
		// empty URL.
		DisplayImageOptions option = new DisplayImageOptions.Builder().displayer(new RoundedBitmapDisplayer(10)).showImageOnLoading(R.mipmap.new_logo)
				.showImageOnFail(R.mipmap.new_logo).showImageForEmptyUri(R.mipmap.new_logo).build();
		ImageLoader.getInstance().displayImage(avatar_small, profileImg, option);
		SharedPreferences sp = getSharedPreferences("config", MODE_PRIVATE);
		Editor editor = sp.edit();
		editor.putString("username", username);// 存上username
		// commit writes synchronously, so the stored name is on disk before the method returns.
		editor.commit();
	}

	/**
	 * Binds the views, routes every row's click to onClick and shows the placeholder avatar until
	 * the profile arrives.
	 */
	private void init() {
		showToast = new ShowToast(this);
		btnBack = (TextView) findViewById(R.id.tv_back);
		tv_nickName = (TextView) findViewById(R.id.tv_nickname);
		profileImg = (ImageView) findViewById(R.id.iv_profile_img);
		btnChangeImg = (RelativeLayout) findViewById(R.id.rl_change_img);
		btnNickName = (RelativeLayout) findViewById(R.id.rl_nickname);
		btnLinkAccount = (RelativeLayout) findViewById(R.id.rl_link_account);
		btnDefaultLocation = (RelativeLayout) findViewById(R.id.rl_default_location);// 默认收货地址
		btnBack.setOnClickListener(this);
		btnChangeImg.setOnClickListener(this);
		btnNickName.setOnClickListener(this);
		btnLinkAccount.setOnClickListener(this);
		btnDefaultLocation.setOnClickListener(this);
		DisplayImageOptions option = new DisplayImageOptions.Builder().displayer(new RoundedBitmapDisplayer(10)).showImageOnLoading(R.mipmap.new_logo)
				.showImageOnFail(R.mipmap.new_logo).showImageForEmptyUri(R.mipmap.new_logo).build();
		// A null URI makes ImageLoader show the showImageForEmptyUri placeholder.
		ImageLoader.getInstance().displayImage(null, profileImg, option);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_back:
			finish();
			break;
		case R.id.rl_change_img:
			// Runtime storage permission exists only from Android 6.0 (M); older versions grant it
			// at install, so the popup opens directly.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				checkStorageAndChangeAvatar();
			} else {
				changeAvatar();
			}
			break;
		case R.id.rl_nickname:
			toEditNameActivity();
			break;
		case R.id.rl_link_account:
			break;
		case R.id.rl_default_location:// 默认收货地址
			if (this != null) {
				startActivity(new Intent(this, ManagerAddrActivity.class));
			}
			break;
		default:
			break;
		}
	}

	/**
	 * True from the start of an avatar upload until its reply arrives or the user presses back;
	 * onBackPressed uses it to hide the spinner.
	 */
	private boolean isLoading = false;
	private String[] PERMISSIONS_STORAGE = { READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE };
	/**
	 * Both codes serve twice. 1001 is the storage permission code and also GalleryFinal's picking
	 * code, and 1002 is the camera permission code and also GalleryFinal's crop code that the crop
	 * callbacks check.
	 */
	private int REQUEST_STORE = 1001;
	private int REQUEST_CAMERA = 1002;

	private void checkStorageAndChangeAvatar() {
		// Read and write must both be granted. If either is missing, both are requested together
		// and the popup waits for onRequestPermissionsResult.
		if (ActivityCompat.checkSelfPermission(this, READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
				|| ActivityCompat.checkSelfPermission(this, WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this, PERMISSIONS_STORAGE, REQUEST_STORE);
			return;
		}
		changeAvatar();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		// PermissionUtil.verifyPermissions judges the grant results. On success the blocked step
		// resumes: the avatar popup for storage, the camera for REQUEST_CAMERA.
		if (requestCode == REQUEST_STORE) {
			if (PermissionUtil.verifyPermissions(grantResults)) {
				String[] mPermissionList = new String[] { Manifest.permission.MOUNT_UNMOUNT_FILESYSTEMS };
				// This extra request uses code 123, so its result falls through to the final else
				// and goes to super; changeAvatar runs without waiting for it.
				ActivityCompat.requestPermissions(this, mPermissionList, 123);
				changeAvatar();
			} else {
				showToast.show("用户拒绝授权,无法读取图片文件！", Toast.LENGTH_LONG);
				Log.i("logd", "没有获得权限 退出");
			}
		} else if (requestCode == REQUEST_CAMERA) {
			if (PermissionUtil.verifyPermissions(grantResults)) {
				String[] mPermissionList = new String[] { Manifest.permission.MOUNT_UNMOUNT_FILESYSTEMS };
				ActivityCompat.requestPermissions(this, mPermissionList, 123);
				openCamera();
			} else {
				showToast.show("用户拒绝授权,无法使用相机！", Toast.LENGTH_LONG);
				Log.i("logd", "没有获得权限 退出");
			}
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	private void toEditNameActivity() {
		// The editor opens only when the shown nickname passes FEString.isFine, and it receives
		// that text as the "name" extra.
		if (this != null && FEString.isFine(tv_nickName.getText().toString())) {
			Intent intent = new Intent(this, EditNameActivity.class);
			intent.putExtra("name", tv_nickName.getText().toString());

			startActivity(intent);
		}
	}

	// 选择头像
	private void changeAvatar() {
		// 设置弹窗选择头像
		View view = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.pop_photo_select, null);
		final PopupWindow popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		popupWindow.setFocusable(true);
		// An ARGB colour: black with alpha 0xb0, about 69% opaque.
		ColorDrawable dw = new ColorDrawable(0xb0000000);
		popupWindow.setBackgroundDrawable(dw);
		popupWindow.setAnimationStyle(R.style.add_new_style);
		// The nickname view only gives the popup a window to attach to; Gravity.BOTTOM with zero
		// offsets pins the popup to the bottom edge.
		popupWindow.showAtLocation((View) findViewById(R.id.tv_nickname), Gravity.BOTTOM, 0, 0);
		// 弹窗显示时背景变暗
		WindowManager.LayoutParams params = this.getWindow().getAttributes();
		// Alpha 0.4 dims the whole activity window behind the popup.
		params.alpha = 0.4f;
		this.getWindow().setAttributes(params);

		// Any dismissal, whether from a button below or otherwise, runs this listener, which sets
		// the window back to full alpha.
		popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				WindowManager.LayoutParams params = getWindow().getAttributes();
				params.alpha = 1f;
				getWindow().setAttributes(params);
			}
		});

		TextView cancel = (TextView) view.findViewById(R.id.tv_cancel);
		TextView openGallery = (TextView) view.findViewById(R.id.tv_open_gallery);
		TextView openCamera = (TextView) view.findViewById(R.id.tv_open_camera);

		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				popupWindow.dismiss();
			}
		});
		openGallery.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each choice dismisses the popup first, so the window is undimmed before the next
				// screen opens.
				popupWindow.dismiss();
				// Picks a single image under request code REQUEST_STORE; the result goes to
				// mOnHanlderResultCallback.
				GalleryFinal.openGallerySingle(REQUEST_STORE, mOnHanlderResultCallback);
			}
		});
		openCamera.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				popupWindow.dismiss();
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
					// Without the camera grant, the request goes out and
					// onRequestPermissionsResult calls openCamera once the user grants it.
					if (ActivityCompat.checkSelfPermission(ChangeProfile.this, CAMERA) != PackageManager.PERMISSION_GRANTED) {
						ActivityCompat.requestPermissions(ChangeProfile.this, new String[] { CAMERA }, REQUEST_CAMERA);
						return;
					} else {
						openCamera();
					}
				} else {
					openCamera();
				}
			}
		});
	}

	// 调用系统相机
	private void openCamera() {
		try {
			Intent getImageByCamera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			// EXTRA_OUTPUT makes the camera write the full image into the account image file
			// instead of returning a thumbnail; onActivityResult reads that same file.
			getImageByCamera.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile((PictureUtil.getAccountImg())));
			startActivityForResult(getImageByCamera, FROM_CAMERA);
		} catch (Throwable e) {
			e.printStackTrace();
			CrashReport.postCatchedException(e);
			showToast.show("打开相机发生错误!\n请检查相机程序或应用权限", Toast.LENGTH_LONG);
		}
	}

	// 图库选择图片结果
	private GalleryFinal.OnHanlderResultCallback mOnHanlderResultCallback = new GalleryFinal.OnHanlderResultCallback() {
		@Override
		public void onHanlderSuccess(int reqeustCode, List<PhotoInfo> resultList) {
			if (resultList != null && resultList.size() > 0) {
				GalleryFinal.openCrop(REQUEST_CAMERA, resultList.get(0).getPhotoPath(), new GalleryFinal.OnHanlderResultCallback() {
					@Override
					public void onHanlderSuccess(int reqeustCode, List<PhotoInfo> resultList) {
						if (reqeustCode == REQUEST_CAMERA) {
							PhotoInfo info = resultList.get(0);
							upLoadAvatar(info);
						}
					}

					@Override
					public void onHanlderFailure(int requestCode, String errorMsg) {
						Log.d("logd", "错误");
					}
				});
			}
		}

		@Override
		public void onHanlderFailure(int requestCode, String errorMsg) {
			Toast.makeText(ChangeProfile.this, errorMsg, Toast.LENGTH_SHORT).show();
		}
	};
	/**
	 * Set in onCreate once the queue has been started.
	 */
	protected boolean isStartMessageQueue = false;

	/**
	 * Path of the cropped image inside upLoadAvatar, cleared once the upload request is sent.
	 */
	String filePath = null;

	// 上传头像
	private void upLoadAvatar(PhotoInfo info) {
		filePath = info.getPhotoPath();
		DisplayImageOptions option = new DisplayImageOptions.Builder().displayer(new RoundedBitmapDisplayer(10)).build();
		// The local crop is shown at once, before the server has accepted it.
		ImageLoader.getInstance().displayImage("file://" + info.getPhotoPath(), profileImg, option);
		if (filePath != null) {
			String thumbPic;
			try {
				// The result of bitmapToString is used as a file path. It must pass
				// FEString.isFine and contain '/' for the upload to go out; otherwise nothing is
				// sent and no spinner appears.
				thumbPic = PictureUtil.bitmapToString(filePath);
			} catch (Throwable e) {
				e.printStackTrace();
				CrashReport.postCatchedException(e);
				showToast.show("打开图片时发生错误！请重试！", Toast.LENGTH_LONG);
				return;
			}
			if (FEString.isFine(thumbPic) && thumbPic.contains("/")) {
				FEHttpfileParam[] feHttpfileParams = {// 上传头像字段
						new FEHttpfileParam("avatar", thumbPic), };
				// Only the file name is sent as the "avatar" text field, e.g. "/sdcard/pic/a.jpg"
				// gives "a.jpg"; the file itself travels in the "avatar" file param built above.
				thumbPic = thumbPic.substring(thumbPic.lastIndexOf("/") + 1, thumbPic.length());

				// 记录头像已更换
				SharedPreferences sp = getSharedPreferences("config", MODE_PRIVATE);
				Editor editor = sp.edit();
				// The change flag is saved before the request and is left set even if the upload
				// then fails.
				editor.putBoolean("accountImgChange", true);
				editor.commit();// 提交修改
				// 头像上传

				String time = "" + System.currentTimeMillis();
				// The reply reaches handler with msg.what equal to
				// FEHttpRequest.UploadHandlerMessageId, where the spinner shown below is
				// dismissed.
				FEHttpRequest.Upload(QUENENAME, "upload_avatar", handler, Fields.appUrl, feHttpfileParams, "module", Fields.ucenter, "action",
						"upload_avatar", "appid", Fields.appid, "app_signature",
						FEString.stringMD5(sp.getString("secret", "") + Fields.app_secret + time), "access_token", sp.getString("id", ""), "avatar",
						thumbPic, "app_ts", time);
				isLoading = true;
				ProgressLoading.showLoading(getApplicationContext(), this, tv_nickName, getWindow());
				filePath = null;
			}
		}
	}

	/**
	 * Requests the profile for the access token stored as "id", signed like the upload; the reply
	 * is handled in the RequestHandlerMessageId branch.
	 */
	private void updateData() {
		if (QUENENAME != null && handler != null) {
			SharedPreferences sp = getSharedPreferences("config", MODE_PRIVATE);
			String time = "" + System.currentTimeMillis();
			FEHttpRequest.PostJsonRefresh(QUENENAME, "request_profile", handler, // 获取用户信息
					Fields.cache_expire_sec_0, Fields.appUrl, "module", Fields.ucenter, "action", Fields.get_user_data, "appid", Fields.appid,
					"app_signature", FEString.stringMD5(sp.getString("secret", "") + Fields.app_secret + time), "access_token", sp.getString("id", ""),
					"game_id", "1", "app_ts", time);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful capture under FROM_CAMERA is handled here; gallery and crop results
		// arrive through GalleryFinal callbacks instead.
		if (requestCode == FROM_CAMERA && resultCode == RESULT_OK) {// 从相机
			// A cancelled capture is skipped, and so is a file of length 0, where nothing was
			// written, so an earlier photo left in the file is not cropped.
			if (PictureUtil.getAccountImg() != null && PictureUtil.getAccountImg().length() > 0) {
				Uri uriFromImg = Uri.fromFile(PictureUtil.getAccountImg());
				Log.d("logd", "uriFromImg.toString()" + uriFromImg.toString());
				// The photo is cropped under REQUEST_CAMERA and uploaded only when the crop
				// returns at least one image; a crop failure is ignored.
				GalleryFinal.openCrop(REQUEST_CAMERA, uriFromImg.getPath(), new GalleryFinal.OnHanlderResultCallback() {
					@Override
					public void onHanlderSuccess(int reqeustCode, List<PhotoInfo> resultList) {
						if (reqeustCode == REQUEST_CAMERA) {
							if (resultList != null && resultList.size() > 0) {
								PhotoInfo info = resultList.get(0);
								upLoadAvatar(info);
							}
						}
					}

					@Override
					public void onHanlderFailure(int requestCode, String errorMsg) {
					}
				});
			}
		}
	}

	@Override
	protected void onDestroy() {
		// Stops the queue only if onCreate started it.
		if (showToast != null) {
			showToast.cancel();
		}
		if (QUENENAME != null && isStartMessageQueue) {
			FEMessageQueue.stopMessageQueue(QUENENAME);
		}
		super.onDestroy();
	}

	// 登录超时
	private void toLoginActivity() {
		if (this == null) {
			return;
		}
		// Session-expiry dialog that back and outside touches cannot dismiss. Its only way out is
		// the confirm button, which wipes every "config" entry (including token and secret), signs
		// out of analytics, opens login and then exits through SysApplication.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// 是不能取消----------------点击物理按钮----------------
		builder.setCancelable(false);
		View view = View.inflate(this, R.layout.alert_dialog, null);
		TextView confirm = (TextView) view.findViewById(R.id.confirm);
		builder.setView(view).show();

		confirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 清除配置
				SharedPreferences sp = getSharedPreferences("config", MODE_PRIVATE);
				Editor editor = sp.edit();
				editor.clear();
				editor.commit();// 提交修改

				MobclickAgent.onProfileSignOff();
				startActivity(new Intent(ChangeProfile.this, LoginActivity.class));
				SysApplication.getInstance().exit();
			}
		});
	}

	@Override
	public void onBackPressed() {
		// Hides the upload spinner when the user leaves mid-upload, and resets the flag before the
		// activity finishes.
		if (isLoading) {
			ProgressLoading.cancelLoading();
			isLoading = false;
		}
		super.onBackPressed();
	}
	// ===================================================================数据统计
	@Override
	public void onPause() {
		super.onPause();
		// Analytics page end is logged before the session pause, the reverse of the order used in
		// onResume.
		MobclickAgent.onPageEnd(this.getClass().getSimpleName());
		MobclickAgent.onPause(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		//刷新用户信息
		updateData();
		MobclickAgent.onPageStart(this.getClass().getSimpleName());
		MobclickAgent.onResume(this);
	}
}

/*
 * Background service that collects location fixes while an activity of the app is visible and
 * uploads each fix with device details as JSON. onCreate starts a named message queue, builds both
 * handlers and configures the location client. onStartCommand schedules a 10-second timer task
 * that starts or stops the client according to myApp.isActivityVisible(). locationHandler parses
 * each "lat-lng-city" string, trims the coordinates, computes a geohash and calls uploadMsg; the
 * server reply comes back on handler, which only logs it.
 */
package com.jallevan.app.service;

import android.app.Service;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.jallevan.app.myApp;
import com.jallevan.app.tool.ZXMLocationListener;
import com.jallevan.app.utils.DeviceMsgUtils;
import com.jallevan.app.utils.Fields;
import com.jallevan.app.utils.geohash.GeoHash;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

import sccp.fecore.base.FEJson;
import sccp.fecore.base.FEString;
import sccp.fecore.http.FEHttpContent;
import sccp.fecore.http.FEHttpRequest;
import sccp.fecore.notify.FEMessageQueue;

public class UploadMsgService extends Service {
	// 定位相关
	private LocationClient mLocationClient = null;
	private BDLocationListener mListener;
	private Timer timer = null;
	// 每10秒根据界面是否可见启停定位
	private TimerTask timerTask = null;

	private Handler handler;
	private Handler locationHandler;
	/**
	 * Queue name built in onCreate from the class name plus hashCode; uploadMsg does nothing while
	 * it is null.
	 */
	private String QUENENAME = null;

	protected boolean isStartMessageQueue = false;

	/**
	 * Latest parsed fix, null until locationHandler receives a valid one, and sent as-is in each
	 * upload.
	 */
	private String lat = null;
	private String lng = null;
	private String city = null;

	/**
	 * Scan interval passed to setScanSpan: 5000 ms.
	 */
	int span = 1000 * 5;

	/**
	 * Created on the first valid fix, before the only call to uploadMsg, which reads it without a
	 * null check.
	 */
	GeoHash geoHash = null;

	@Override
	public IBinder onBind(Intent intent) {
		Log.d("logd", "onBind");
		return null;
	}

	@Override
	public void onCreate() {
		Log.d("logd", "onCreate");
		QUENENAME = getClass().getName() + hashCode();
		FEMessageQueue.startMessageQueue(QUENENAME);
		isStartMessageQueue = true;
		// Must run before the listener is built, because the listener receives locationHandler.
		initHandler();

		mListener = new ZXMLocationListener(locationHandler);
		mLocationClient = new LocationClient(getApplicationContext());
		mLocationClient.registerLocationListener(mListener);

		// Needs mLocationClient to exist already, since it ends by calling setLocOption on it.
		initLocation();

		super.onCreate();
	}

	private void initTimerTask() {
		timerTask = new TimerTask() {
			@Override
			public void run() {
				// Without a client, the task cancels the whole timer, so it stops firing.
				if (mLocationClient == null) {
					timer.cancel();
				} else {
					Log.i("location", "myApp.isActivityVisible() = " + myApp.isActivityVisible());
					
					if (!myApp.isActivityVisible()) {
						// The isStarted checks keep a running client from being restarted and a
						// stopped one from being stopped again.
						if (mLocationClient.isStarted()) {
							mLocationClient.stop();
						}
					} else {
						if (!mLocationClient.isStarted()) {
							mLocationClient.start();
						}
					}
				}
			}
		};
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d("logd", "onStartCommand");
		// One Timer is reused across start commands; the previous task is cancelled and a fresh
		// one runs at once and then every 10000 ms, so repeated starts do not stack tasks.
		if (timer == null) {
			timer = new Timer();
		}
		if (timerTask != null) {
			timerTask.cancel();
		}
		initTimerTask();
		timer.schedule(timerTask, 0, 10000);

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		Log.d("logd", "onDestroy");
		mLocationClient.stop();
		timer.cancel();
		timerTask.cancel();
		timer = null;
		// The queue is stopped only if onCreate started it and named it.
		if (isStartMessageQueue) {
			if (QUENENAME != null) {
				FEMessageQueue.stopMessageQueue(QUENENAME);
			}
		}
		super.onDestroy();
	}

	@Override
	public void unbindService(ServiceConnection conn) {
		Log.d("logd", "unbindService");
		super.unbindService(conn);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		Log.d("logd", "onUnbind");
		return super.onUnbind(intent);
	}

	/**
	 * Sends one signed upload tagged "upload_msg" on this service's queue, and the reply is
	 * delivered to handler.
	 */
	private void uploadMsg() {
		if (QUENENAME == null || handler == null) {
			return;
		}

		SharedPreferences sp = getSharedPreferences("config",
				MODE_PRIVATE);
		String service = Fields.appUrl;
		String cache = Fields.cache_expire_sec_0;
		String type = "module";
		String method = "device";
		String action = "action";
		String os = "android";
		String str_app_id = "appid";
		String app_id = Fields.appid;
		String str_app_signature = "app_signature";
		String str_app_ts = "app_ts";
		String str_access_token = "access_token";
		String access_token = sp.getString("id", "");
		// The secret is the stored "secret" value followed by Fields.app_secret, and the signature
		// is the MD5 of that secret followed by the millisecond timestamp; for example, secret
		// "ab" and timestamp "1000" give MD5("ab1000").
		String app_secret = sp.getString("secret", "") + Fields.app_secret;

		String app_ts = "" + System.currentTimeMillis();
		String app_signature = FEString.stringMD5(app_secret + app_ts);

		String str_lat = "lat";
		String str_lng = "lng";
		String str_system = "system";
		String str_custom_system = "custom_system";
		String str_device = "device";
		String str_network = "network";
		String str_geohash = "geohash";
		String str_city = "city";

		// After the action and os values, the arguments alternate between a field name and its
		// value, for example "lat" followed by lat.
		FEHttpRequest.PostJson(QUENENAME, "upload_msg", handler, cache,
				service, type, method, action, os,
				str_app_id, app_id, str_app_signature, app_signature,
				str_access_token, access_token, str_app_ts, app_ts,
				str_lat, lat, str_lng, lng, str_system,
				DeviceMsgUtils.getSysVersion(), str_custom_system,
				DeviceMsgUtils.getCustomSys(), str_device,
				DeviceMsgUtils.getDevice(), str_network,
				DeviceMsgUtils.getNetType(this), str_geohash, geoHash.getGeoHashBase32(), str_city, city);
	}


	// 定位设置
	private void initLocation() {
		// Requests high-accuracy fixes in gcj02 coordinates with an address, repeated every span
		// milliseconds.
		LocationClientOption option = new LocationClientOption();
		// 打开高精度定位模式
		option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
		option.setCoorType("gcj02"); // 设置坐标系

		option.setScanSpan(span);
		option.setIsNeedAddress(true); // 设置是否需要地址信息，默认为无地址
		option.setOpenGps(true); // 打开GPS
		option.setLocationNotify(true); // 可选，默认false
									// ，设置是否当gps有效时按照1S/1次频率输出GPS结果
		option.setIsNeedLocationDescribe(true); // 可选，默认false，设置是否需要位置语义化结果
		option.setIsNeedLocationPoiList(true); // 可选，默认false，设置是否需要POI结果
		option.setIgnoreKillProcess(false); // 可选，默认true
											// ，设置定位sdk是否在kill进程时主动停止定位
		option.SetIgnoreCacheException(false); // 可选，默认false
												// ，设置开启Cache校验时是否忽略service自身抛出的异常
		option.setEnableSimulateGps(false); // 可选，默认false
											// ，设置是否允许模拟GPS定位结果
		mLocationClient.setLocOption(option);
	}

	private void initHandler() {
		// Reads "code" from the JSON reply, defaulting to "none"; every listed code and any other
		// code just breaks, so a reply is only logged.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				int msgCode = msg.what;
				switch (msgCode) {
				case FEHttpRequest.RequestHandlerMessageId: {
					FEHttpContent feHttpContent = (FEHttpContent) msg.obj;
					if (feHttpContent == null) {
						break;
					}
					JSONObject resultJSONObject = feHttpContent.jsonObject;
					if (resultJSONObject == null) {
						break;
					}
					String code = FEJson.GetStringDefault(resultJSONObject,
							"none", "code");
					FEJson.GetStringDefault(resultJSONObject,
							"none", "msg");
					
					Log.i("location", resultJSONObject.toString());

					switch (code) {
					case "0": {
						break;
					}
					case "-100": {
						break;
					}
					case "-101": {
						break;
					}
					case "-999999997": {
						break;
					}
					case "-999999998": {
						break;
					}
					case "-999999999": {
						break;
					}
					case "-9998": {
						break;
					}
					case "-9999": {
						break;
					}
					default: {

					}
					}
					break;
				}
				}
			}
		};

		// 处理定位结果
		locationHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// addr is expected as "lat-lng-city". If it has fewer than three parts, the catch
				// returns before any upload, although lat and lng may already hold the new values.
				String addr = (String) msg.obj;

				if (addr.contains("-") && addr.length() > 3) {
					try {
						lat = addr.split("-")[0];
						lng = addr.split("-")[1];
						city = addr.split("-")[2];
					} catch (Exception e) {
						return;
					}

					Log.i("location", "lat = " + lat);
					Log.i("location", "lng = " + lng);

					if (lat.contains(".") && lng.contains(".")
							&& lat.length() > 0 && lng.length() > 0) {

						// Truncates rather than rounds to six decimals: "31.2304161" keeps 2 + 1 +
						// 6 = 9 characters and becomes "31.230416".
						if (lat.split("\\.")[1].length() > 6) {
							lat = lat
									.substring(
											0,
											lat.split("\\.")[0].length()
													+ 1
													+ lat.split("\\.")[1]
															.substring(0, 6)
															.length());
						}

						if (lng.split("\\.")[1].length() > 6) {
							lng = lng
									.substring(
											0,
											lng.split("\\.")[0].length()
													+ 1
													+ lng.split("\\.")[1]
															.substring(0, 6)
															.length());
						}

						// A single GeoHash instance is reused and updated for every later fix.
						if (geoHash == null) {
							geoHash = new GeoHash();
						}

						// If parsing or geohash computation throws, the error is only printed and
						// the upload below still runs.
						try {
							geoHash.setLocation(Double.parseDouble(lat),
									Double.parseDouble(lng));
							Log.e("logd",
									"geoHash.getGeoHashBase32() ="
											+ geoHash.getGeoHashBase32());
							Log.e("logd",
									"geoHash.getGeoHashBase32For9() ="
											+ geoHash.getGeoHashBase32For9());
						} catch (Throwable e) {
							e.printStackTrace();
						}

						// Uploads once per accepted fix, so roughly once per scan span while the
						// client is running.
						uploadMsg();
						

					}
				}
			}
		};
	}
}

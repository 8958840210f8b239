/*
 * Starts a local DCloud web app inside the host activity's ViewGroup and shows a saved screenshot
 * as the splash meanwhile. The SDK calls onCoreReady first, which initialises it and requests all
 * features. It then calls onCoreInitEnd, which chooses the app base path and starts the web app
 * with this object as splash creator. The app's main view is added hidden at ON_WEBVIEW_READY and
 * made visible at ON_PAGE_FINISHED, and onStop takes it off the root again. checkVersion is
 * separate and deletes the external app directory when the stored version code differs from the
 * installed one.
 */
package com.jallevan.app.lab.listener;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.jallevan.app.R;
import sccp.utils.AppUtil;
import io.common.utils.GetFileSizeUtil;

import io.dcloud.common.DHInterface.IApp;
import io.dcloud.common.DHInterface.ICore;
import io.dcloud.common.DHInterface.IOnCreateSplashView;
import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.DHInterface.IWebviewStateListener;
import io.dcloud.feature.internal.sdk.SDK;

import java.io.File;

  /**
   * 加载本地应用
   * 本页面代码用于处理各种状态的变化情况
   */
  public class WebAppICoreStatusListener implements ICore.ICoreStatusListener,IOnCreateSplashView { 
  
  	/**
  	 * 应用所在的子目录名称
  	 */
  	public static String APP_NAME = "guessgame";
    /**
     * Inflated in onCreateSplash and taken off rootView in onCloseSplash.
     */
    View splashView = null;
  	/**
  	 * Assigned from startWebApp and read by the page-finished callback and the stop listener.
  	 */
  	IApp app = null;
  	ProgressDialog pd = null;
    Activity activity ;
    ViewGroup rootView;


    public WebAppICoreStatusListener(Activity activity, ViewGroup rootView)
    {
        this.activity = activity;
        this.rootView = rootView;
    }

  	@Override
  	public void onCoreInitEnd(ICore coreHandler) {
        // 在Android/data目录下查找是否存在manifest.json文件
  		String BASEPATH = "/apps/" + APP_NAME;
  		String basePath =  Environment.getExternalStorageDirectory().toString();
  		// For example, external storage plus /Android/data/, the package name and /apps/guessgame.
  		basePath = basePath + "/Android/data/" + AppUtil.getPackageName(activity) + BASEPATH;
    		String filePath = basePath+"/www/manifest.json";
    		try {
    			File file = new File(filePath);
    			// If the external copy has www/manifest.json, the absolute external path replaces
    			// the relative /apps/guessgame default.
    			if(file.exists()){
    				BASEPATH = basePath;
    			}
  		} catch (Exception e) {
  			Log.i("logd","出错");
  		}
          Log.d("logd", BASEPATH);
  		String args = "{url:'http://www.baidu.com'}";
          // Passes this listener as the splash creator, so onCreateSplash and onCloseSplash are
          // called around the load.
          app = SDK.startWebApp(activity, BASEPATH, args, new IWebviewStateListener() {

              @Override
              public Object onCallBack(int pType, Object pArgs) {
                  Log.d("logd", "pType = " + pType + "------ pArgs = " + pArgs.toString());
                  switch (pType) {
                      case IWebviewStateListener.ON_WEBVIEW_READY:
                          // Bind to base webview
                          IWebview ws = (IWebview) pArgs;

                          View root = ws.obtainApp().obtainWebAppRootView().obtainMainView();
                          // When the main view already has a parent, every child of rootView is
                          // removed before the view is put back at index 0.
                          if (root.getParent() != null) {
                              rootView.removeAllViews();
                          }
                          // Kept invisible until ON_PAGE_FINISHED, so the page only appears once
                          // it has loaded.
                          root.setVisibility(View.INVISIBLE);
                          rootView.addView(root, 0);
                          break;
                      case IWebviewStateListener.ON_PAGE_FINISHED:
                          if (pd != null) {
                              pd.dismiss();
                              pd = null;
                          }
                          // The null check covers a page-finished callback that arrives before
                          // startWebApp has returned and set app.
                          if (app != null) {
                              app.obtainWebAppRootView().obtainMainView().setVisibility(View.VISIBLE);
                          }
                          break;
                      default:
                          break;
                  }
                  return null;
              }
          }, this);

  		app.setIAppStatusListener(new IApp.IAppStatusListener() {
  			
  			@Override
  			public void onStart() {
  			}

            public String onStoped(boolean p1, String p2) {
                return null;
            }
  			
  			@Override
  			public boolean onStop() {
  				// On stop, the app's main view is taken off rootView.
  				rootView.removeView(app.obtainWebAppRootView().obtainMainView());
  				return false;
  			}
  			
  			@Override
  			public void onPause(IApp p, IApp n) {
  				
  			}
  		});
  	}
  
  	@Override
  	public void onCoreReady(ICore coreHandler) {
  		// Runs before onCoreInitEnd, because startWebApp there relies on the initialised SDK.
  		SDK.initSDK(coreHandler);
  		SDK.requestAllFeature();
  	}
  
  	@Override
  	public boolean onCoreStop() {
  		return false;
  	}

    @Override
    public Object onCreateSplash(Context pContextWrapper) {
        Log.d("logd", "onCreateSplash");
        splashView = LayoutInflater.from(activity).inflate(R.layout.old_view, null);
        ImageView imageView = (ImageView) splashView.findViewById(R.id.imageView);
        // 有上次保存的截图时，用它作为启动画面
        Bitmap newb = null;
        // The screenshot is only looked for while external storage is mounted; otherwise no splash
        // is added.
        if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
            String PATH = Environment.getExternalStorageDirectory().toString();
            String basePath = PATH+ "/android/data/" + AppUtil.getPackageName(activity) + "/apps/" + APP_NAME;
            try {
                newb = BitmapFactory.decodeFile(basePath + "/screenShot.png");
                imageView.setImageBitmap(newb);
            } catch (Exception e) {

            }
            // The splash is added only when a screenshot decoded, and the method returns null in
            // every case.
            if (newb != null) {
                rootView.addView(splashView);
            }
        }

        return null;
    }

    @Override
    public void onCloseSplash() {
        Log.d("logd", "onCloseSplash");
        rootView.removeView(splashView);
    }


    // 校验版本，并删除对应的原始数据
    public void checkVersion(){
        SharedPreferences shared = activity.getSharedPreferences("webapp", activity.MODE_PRIVATE);
        // Defaults to 1 when no version code has been stored yet.
        int versionCode = shared.getInt("versionCode", 1);
        // For example, stored 1 against installed 3 stores 3 and deletes the app directory, so the
        // next start cannot find the old www/manifest.json there.
        if(versionCode == AppUtil.getVerCode(activity))
            Log.d("logd", "versionCode = " + AppUtil.getVerCode(activity));
        else {
            // 更新并删除之前的数据
            shared.edit().putInt("versionCode", AppUtil.getVerCode(activity)).commit();

            String PATH = Environment.getExternalStorageDirectory().toString();
            String basePath = PATH + "/android/data/" + AppUtil.getPackageName(activity) + "/apps/" + APP_NAME;
            File fileDir = new File(basePath);
            GetFileSizeUtil.deleteDir(fileDir);
        }
    }
  }

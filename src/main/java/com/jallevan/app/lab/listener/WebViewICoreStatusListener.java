/*
 * Loads one URL into a DCloud SDK webview and attaches it to the given ViewGroup. The constructor
 * makes the root white and registers a global-layout listener that passes each layout pass to the
 * webview once it exists. The SDK calls onCoreReady to initialise itself, then onCoreInitEnd,
 * which creates the webview, or shows a toast when the url is null. The webview is attached hidden
 * on ON_WEBVIEW_READY and shown on ON_PAGE_FINISHED, and the back key steps back through the page
 * history.
 */
package com.jallevan.app.lab.listener;

import android.app.Activity;
import android.graphics.Color;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.Toast;

import io.dcloud.common.DHInterface.ICore;
import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.DHInterface.IWebviewStateListener;
import io.dcloud.feature.internal.sdk.SDK;

/**
 * 以WebView方式加载指定的url，并挂到传入的ViewGroup上
 */
public class WebViewICoreStatusListener implements ICore.ICoreStatusListener{
	IWebview webview = null ;
	LinearLayout btns = null ;
	Activity activity = null ;
	ViewGroup mRootView = null;
    String url = null ;
    long time = 0 ;
	
	public WebViewICoreStatusListener(Activity activity, ViewGroup rootview,String url) {
        this.time = System.currentTimeMillis();
		this.activity = activity;
		this.mRootView = rootview;
		btns = new LinearLayout(activity);
		mRootView.setBackgroundColor(Color.WHITE);
		mRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {	
			@Override
			public void onGlobalLayout() {
				// webview stays null until onCoreInitEnd creates it, so layout passes before that
				// are ignored.
				if(webview != null && mRootView != null) {
					webview.onRootViewGlobalLayout(mRootView);
				}	
			}
		});
        this.url = url ;
	}

	@Override
	public void onCoreReady(ICore coreHandler) {
		try {
			// Any failure during setup is only printed, so onCoreInitEnd may still run afterwards.
			SDK.initSDK(coreHandler);
			SDK.requestAllFeature();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onCoreInitEnd(ICore iCore) 
	{
		
		// Every webview this listener creates uses the same fixed app id.
		final String appid = "test1";
        Log.d("logd", "url = " + url);
        if (url == null) {
            Toast.makeText(activity, "加载错误", Toast.LENGTH_LONG).show();
        }
        else {
            webview = SDK.createWebview(activity, url, appid, new IWebviewStateListener() {
                @Override
                public Object onCallBack(int type, Object args) {
                    switch (type) {
                        case IWebviewStateListener.ON_PAGE_STARTED:
                            Log.i("logd", "ON_PAGE_STARTED");
                            break;
                        case IWebviewStateListener.ON_PAGE_FINISHED:
                            Log.i("logd", "ON_PAGE_FINISHED");
                            try {
                                // Reads the field assigned from createWebview, and any exception
                                // here, including one from an early callback, is only logged.
                                webview.obtainFrameView().obtainMainView().setVisibility(View.VISIBLE);

                            } catch (Exception e) {
                                Log.e("logd","出错");
                            }
                            break;
                        case IWebviewStateListener.ON_PROGRESS_CHANGED:
                            Log.i("logd", "ON_PROGRESS_CHANGED");
                            break;
                        case IWebviewStateListener.ON_WEBVIEW_READY:
                            // Bind to base webview
                            ((IWebview) args).obtainFrameView().obtainMainView().setVisibility(View.INVISIBLE);
                            // Attaches the new webview to the root while it is still invisible,
                            // and ON_PAGE_FINISHED reveals it later.
                            SDK.attach(mRootView, (IWebview) args);
                            Log.i("logd","ON_WEBVIEW_READY");
                            break;
                    }
                    return null;
                }
            });

            final WebView webviewInstance = webview.obtainWebview();
            webviewInstance.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    Log.i("logd", "down in webview");
                    // One press sends a down and an up: only the down goes back a page.
                    if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
                        Log.i("logd", "down in webview and click back");
                        // With no history the listener returns false, so the back press falls
                        // through to the default handling.
                        if (webviewInstance.canGoBack()) {
                            webviewInstance.goBack();
                            return true;
                        }
                    }
                    return false;
                }
            });
            Log.d("logd", "webviewInstance.url = " + url);
        }
	}

	@Override
	public boolean onCoreStop() {
		// Returns false and does no cleanup of its own when the core stops.
		return false;
	}
	
}

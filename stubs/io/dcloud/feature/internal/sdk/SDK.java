// Stand-in for the DCloud web-runtime SDK (io.dcloud): a plain stand-in in which an Android WebView stands for its web views.
package io.dcloud.feature.internal.sdk;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import io.dcloud.common.DHInterface.IApp;
import io.dcloud.common.DHInterface.ICore;
import io.dcloud.common.DHInterface.IFrameView;
import io.dcloud.common.DHInterface.IOnCreateSplashView;
import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.DHInterface.IWebviewStateListener;

import java.io.File;

public class SDK {

    /** Starts the runtime for a host screen: its listener hears that the core is ready, then that it has started. */
    public static ICore startCore(ICore.ICoreStatusListener listener) {
        ICore core = new ICore() {
        };
        listener.onCoreReady(core);
        listener.onCoreInitEnd(core);
        return core;
    }

    /** Nothing to set up: Android provides the web views. */
    public static void initSDK(ICore core) {
    }

    /** The only feature of the stand-in, the web view, is always there. */
    public static void requestAllFeature() {
    }

    /** A web view showing url; the listener hears when it is ready, and how its page loads. */
    public static IWebview createWebview(Activity activity, String url, String appid, IWebviewStateListener listener) {
        Page page = new Page(activity, listener, null);
        listener.onCallBack(IWebviewStateListener.ON_WEBVIEW_READY, page);
        page.webView.loadUrl(url);
        return page;
    }

    /**
     * Runs the local web app at basePath: a folder on the device, or else the app's assets, holding
     * www/index.html. The launch arguments are not used by the stand-in.
     */
    public static IApp startWebApp(Activity activity, String basePath, String args, IWebviewStateListener listener,
            IOnCreateSplashView splash) {
        splash.onCreateSplash(activity);
        Page page = new Page(activity, listener, splash);
        listener.onCallBack(IWebviewStateListener.ON_WEBVIEW_READY, page);
        String root = new File(basePath).isDirectory() ? "file://" + basePath : "file:///android_asset" + basePath;
        page.webView.loadUrl(root + "/www/index.html");
        return page;
    }

    /** Puts the web view into rootView, filling it. */
    public static void attach(ViewGroup rootView, IWebview webview) {
        rootView.addView(webview.obtainFrameView().obtainMainView(),
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /** One Android WebView, standing for the runtime's web view, its frame and, for a web app, the app. */
    private static class Page implements IWebview, IFrameView, IApp {
        final WebView webView;

        Page(Activity activity, final IWebviewStateListener listener, final IOnCreateSplashView splash) {
            webView = new WebView(activity);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    listener.onCallBack(IWebviewStateListener.ON_PAGE_STARTED, Page.this);
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    if (splash != null) {
                        splash.onCloseSplash();
                    }
                    listener.onCallBack(IWebviewStateListener.ON_PAGE_FINISHED, Page.this);
                }
            });
            webView.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onProgressChanged(WebView view, int newProgress) {
                    listener.onCallBack(IWebviewStateListener.ON_PROGRESS_CHANGED, newProgress);
                }
            });
        }

        @Override
        public IApp obtainApp() {
            return this;
        }

        @Override
        public IFrameView obtainFrameView() {
            return this;
        }

        @Override
        public WebView obtainWebview() {
            return webView;
        }

        /** The web view fills the root through its layout parameters, so a new root size needs nothing more. */
        @Override
        public void onRootViewGlobalLayout(View rootView) {
        }

        @Override
        public View obtainMainView() {
            return webView;
        }

        @Override
        public IFrameView obtainWebAppRootView() {
            return this;
        }

        /** The stand-in's web app neither stops nor pauses by itself, so there is nothing to report. */
        @Override
        public void setIAppStatusListener(IAppStatusListener listener) {
        }
    }
}

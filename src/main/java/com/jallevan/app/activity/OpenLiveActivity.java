/*
 * Shows the web page named by the "url" intent extra in a WebView with JavaScript and DOM storage
 * enabled. Every link tap stays in the same WebView, and the header title follows each finished
 * page's title. Back steps through the page history before leaving the activity. An error image
 * appears on load errors and is hidden again on Back, and onPause and onResume report the page to
 * analytics.
 */
package com.jallevan.app.activity;

import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.jallevan.app.R;
import com.tencent.smtt.export.external.interfaces.SslError;
import com.tencent.smtt.export.external.interfaces.SslErrorHandler;
import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;
import com.tencent.smtt.sdk.QbSdk;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;
import com.umeng.analytics.MobclickAgent;

public class OpenLiveActivity extends BaseActivity {
    /**
     * Set to the page's title each time a page finishes loading.
     */
    private TextView title;
    WebView webView;
    /**
     * Shown by onReceivedError and hidden again by onBackPressed.
     */
    private ImageView iv_error;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.nav_bar_normal);
        title = (TextView) findViewById(R.id.title);

        QbSdk.preInit(this, null);

        webView = (WebView) findViewById(R.id.txWebview);
        iv_error = (ImageView) findViewById(R.id.iv_error);
        iv_error.setVisibility(View.GONE);
        webView.setWebChromeClient(new WebChromeClient() {
        });
        webView.getSettings().setPluginsEnabled(true);
        getWindow().setFormat(PixelFormat.TRANSLUCENT);

        int sysVersion = Integer.parseInt(android.os.Build.VERSION.SDK);
        Log.d("logd", "sys-API:" + sysVersion);

        // The extra is required, because url.contains below dereferences it.
        String url = getIntent().getStringExtra("url");
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // 5.0 and up: an HTTPS page loads no plain-HTTP parts
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(android.webkit.WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }
        // A URL containing "panda" anywhere, in the host or the path, gets its user agent replaced
        // by the literal "iphone".
        if (url.contains("panda")) {
            webView.getSettings().setUserAgentString("iphone");
        }
        //打印userAgent
        Log.d("logd", "UserAgent = " + webView.getSettings().getUserAgentString());
        webView.loadUrl(url);
        Log.d("logd", url);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedSslError(WebView webView, SslErrorHandler sslErrorHandler, SslError sslError) {
                // Any certificate error cancels that load instead of proceeding.
                sslErrorHandler.cancel();
            }

            @Override
            public void onReceivedError(WebView view, int errorCode,
                                        String description, String failingUrl) {
                iv_error.setVisibility(view.VISIBLE);
            }

            @Override
            public void onReceivedHttpError(WebView webView, WebResourceRequest webResourceRequest,
                                            WebResourceResponse webResourceResponse) {

            }

            @Override
            public void onPageFinished(WebView webView, String url) {
                // The title comes from the finished page, so each navigation relabels the header.
                String titleString = webView.getTitle();
                title.setText(titleString);
                title.setFocusable(true);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                Log.d("logd", "url = " + url);
                // Every link loads in this view; returning true keeps the WebView from also
                // handling it itself.
                webView.loadUrl(url);
                return true;
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back walks the WebView history first; only on the first page does it close the activity.
        if (webView.canGoBack()) {
            webView.goBack();

            // INVISIBLE keeps the image's layout space, unlike the GONE set in onCreate.
            iv_error.setVisibility(View.INVISIBLE);

        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Page timing is ended under the simple class name "OpenLiveActivity", matching onResume.
        MobclickAgent.onPageEnd(getClass().getSimpleName());
        MobclickAgent.onPause(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(getClass().getSimpleName());
        MobclickAgent.onResume(this);
    }

}

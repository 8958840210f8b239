/*
 * Shows the page named by the "url" Intent extra in a Tencent X5 WebView with JavaScript and DOM
 * storage turned on, and sets the title bar to each page's own title once it finishes loading.
 * Followed links load in the same view, an SSL error cancels that load, and a load error reveals
 * iv_error. onPause and onResume report page timing to MobclickAgent.
 */
package com.jallevan.app.activity;

import android.content.Intent;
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

public class WebViewActivity extends BaseActivity {

    private TextView title;

    WebView webView;
    private ImageView iv_error;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.nav_bar_normal);
        title = (TextView)findViewById(R.id.title);

        // Starts X5 core setup early with no callback; its state is only logged on the next line.
        QbSdk.preInit(this,null);
        Log.d("logd", "QbSdk.isTbsCoreInited():" + QbSdk.isTbsCoreInited());

        //初始化网页控件
        webView = (WebView) findViewById(R.id.txWebview);
        iv_error = (ImageView) findViewById(R.id.iv_error);
        iv_error.setVisibility(View.GONE);

        webView.setWebChromeClient(new WebChromeClient());
        webView.getSettings().setPluginsEnabled(true);
        getWindow().setFormat(PixelFormat.TRANSLUCENT);
        // The parsed SDK level is used only for the log line below.
        final int sysVersion = Integer.parseInt(Build.VERSION.SDK);

        Log.d("logd", "sys-API:" + sysVersion);

        Intent intent = getIntent();
        String url = intent.getStringExtra("url");
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {// 5.0 and up: an HTTPS page loads no plain-HTTP parts
            webView.getSettings().setMixedContentMode(android.webkit.WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }
        webView.loadUrl(url);
        Log.d("logd",url);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView webView, String url) {
                String titleString = webView.getTitle();
                title.setText(titleString);
                title.setFocusable(true);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                iv_error.setVisibility(View.GONE);
                webView.loadUrl(url);
                return true;
            }

            @Override
            public void onReceivedHttpError(WebView webView, WebResourceRequest webResourceRequest, WebResourceResponse webResourceResponse) {
            }

            @Override
            public void onReceivedSslError(WebView webView, SslErrorHandler sslErrorHandler, SslError sslError) {
                // Cancelling stops the page load rather than proceeding despite the certificate
                // error.
                sslErrorHandler.cancel();
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // onCreate and each followed link hide iv_error again.
                iv_error.setVisibility(View.VISIBLE);
            }
        });
    }
    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(this.getClass().getSimpleName()); // activity 界面统计，方法名为具体类名
        MobclickAgent.onPause(this);
    }
    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(this.getClass().getSimpleName());
        MobclickAgent.onResume(this);
    }
}

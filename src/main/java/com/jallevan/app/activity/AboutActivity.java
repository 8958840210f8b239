/*
 * Shows an About page by loading the server's "/about" address in a WebView under a title bar,
 * after registering itself with SysApplication so an app-wide exit can close it. The WebViewClient
 * keeps navigation inside the same view. A link with the jallevan scheme and the host "login"
 * instead clears the saved "config" preferences, exits the registered screens and opens
 * LoginActivity. Load errors reveal an error image, and pause and resume are reported to the
 * analytics agent.
 */
package com.jallevan.app.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.widget.ImageView;
import android.widget.TextView;

import com.jallevan.app.R;
import com.jallevan.app.utils.SysApplication;
import com.tencent.smtt.export.external.interfaces.SslError;
import com.tencent.smtt.export.external.interfaces.SslErrorHandler;
import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;
import com.umeng.analytics.MobclickAgent;

/**
 * About screen backed by a WebView; links using the jallevan scheme are handled in-app instead of
 * being loaded.
 */
public class AboutActivity extends BaseActivity {

    private TextView title;
    private TextView title_action;
    private ImageView iv_error;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.nav_bar_three);

        SysApplication.getInstance().addActivity(this);

        title = (TextView) findViewById(R.id.title);
        title_action = (TextView) findViewById(R.id.action);
        title.setText(R.string.aboutBocai);
        title_action.setText(R.string.save);

        title_action.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        SharedPreferences sp = getSharedPreferences("config", MODE_PRIVATE);
        sp.getString("id", "");
        sp.getString("secret", "");

        // Unlike the activity detail screen, no access token or secret is added to this address.
        String url = com.jallevan.app.utils.Fields.pageUrl + "/about";

        WebView webView = (WebView) findViewById(R.id.txWebview);
        iv_error = (ImageView) findViewById(R.id.iv_error);
        iv_error.setVisibility(View.GONE);
        webView.loadUrl(url);
        Log.d("logd", url);
        //对WebView进行配置
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);

        // setMixedContentMode exists only from API 21, so older devices keep their default
        // handling. COMPATIBILITY mode lets an HTTPS page still load some plain-HTTP resources
        // such as images.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Uri uri = Uri.parse(url);
                Log.d("logd", url);
                if (TextUtils.equals(uri.getScheme(), "jallevan")) { //消息跳转
                    Log.d("logd", uri.toString());
                    String action = uri.getHost();
                    // getHost() can return null, for example for "jallevan:login"; mapping it to ""
                    // keeps the String switch from throwing.
                    switch (action == null ? "" : action) {
                        case "login":
                            SharedPreferences sp = getSharedPreferences("config", MODE_PRIVATE);
                            SharedPreferences.Editor editor = sp.edit();
                            // clear() removes the whole "config" file, including the "id" and
                            // "secret" entries, so the login screen starts signed out. commit()
                            // writes synchronously, before exit() runs.
                            editor.clear();
                            editor.commit();
                            // Here exit() runs before LoginActivity is started, the reverse of the
                            // order used on the activity detail screen.
                            SysApplication.getInstance().exit();
                            startActivity(new Intent(AboutActivity.this, LoginActivity.class));
                            break;
                        // Any other jallevan host is swallowed: nothing loads, and true is still
                        // returned.
                        default:
                            break;
                    }
                } else {
                    view.loadUrl(url);
                }
                return true;
            }

            // Reveals the error image over the page. HTTP status errors go to onReceivedHttpError
            // below, which leaves it hidden.
            @Override
            public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
                iv_error.setVisibility(View.VISIBLE);
            }

            // Cancelling refuses the load on any certificate error, so such a page never appears.
            @Override
            public void onReceivedSslError(WebView webView, SslErrorHandler sslErrorHandler, SslError sslError) {
                sslErrorHandler.cancel();
            }

            @Override
            public void onReceivedHttpError(WebView webView, WebResourceRequest webResourceRequest, WebResourceResponse webResourceResponse) {
            }
        });
    }

    /**
     * onPageEnd comes before onPause and onPageStart after onResume, so this page's time is
     * bracketed inside the session under the simple name "AboutActivity".
     */
    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(this.getClass().getSimpleName());
        MobclickAgent.onPause(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(this.getClass().getSimpleName());
        MobclickAgent.onResume(this);
    }
}

package com.jallevan.app.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.jallevan.app.R;
import com.jallevan.app.utils.ShareUtils;
import com.jallevan.app.utils.SysApplication;
import com.tencent.smtt.export.external.interfaces.SslError;
import com.tencent.smtt.export.external.interfaces.SslErrorHandler;
import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;
import com.tencent.smtt.sdk.QbSdk;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;
import com.umeng.analytics.MobclickAgent;

import sccp.fecore.base.FEString;

public class ProvisionalActivity extends BaseActivity {

    private WebView webView;
    private ImageView title_icon, iv_error;
    private TextView name, time, share, my_title;
    private Activity mActivity;
    /**
     * Set only by onPageFinished; until then the share click does nothing.
     */
    private boolean isPageFinish = false;
    /**
     * All three are overwritten by the Intent extras in onCreate and are then passed to the share
     * popup.
     */
    private String url = "", imageUrl = "", content = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.nav_activity);
        SysApplication.getInstance().addActivity(this);
        mActivity = this;
        init();
        SharedPreferences sp = getSharedPreferences("config", Context.MODE_PRIVATE);
        String uid = sp.getString("user_id", "");
        try {
            Intent intent = getIntent();
            url = intent.getStringExtra("url");//链接地址
            content = intent.getStringExtra("wenan");//文案
            imageUrl = intent.getStringExtra("imageUrl");//缩略图
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The uid is joined with "&", so the incoming url is expected to already carry a query
        // string, e.g. "a.com/p?id=3" with uid "42" becomes "a.com/p?id=3&uid=42".
        url += "&uid=" + uid;
        QbSdk.preInit(this, null);
        webView = (WebView) findViewById(R.id.txWebview);
        iv_error = (ImageView) findViewById(R.id.iv_error);
        // Hidden before loading; nothing in this class hides it again once onReceivedError shows
        // it.
        iv_error.setVisibility(View.GONE);
        webView.setWebChromeClient(new WebChromeClient() {

        });
        webView.getSettings().setPluginsEnabled(true);
        getWindow().setFormat(PixelFormat.TRANSLUCENT);
        webView.loadUrl(url);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            // An HTTPS page loads no plain-HTTP parts
            webView.getSettings().setMixedContentMode(android.webkit.WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView webView, String url) {
                super.onPageFinished(webView, url);
                // Once true it stays true for this activity.
                isPageFinish = true;
                // The page title shown is the passed-in share text, not the page's own title.
                my_title.setText(content);
                share.setVisibility(View.VISIBLE);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String urls) {
                Uri uri = Uri.parse(urls);
                Log.d("logd", urls);
                // Only the custom jallevan scheme is handled natively; its host names the action,
                // and hosts other than login are ignored.
                if (TextUtils.equals(uri.getScheme(), "jallevan")) {
                    Log.d("logd", uri.toString());
                    String action = uri.getHost() == null ? "" : uri.getHost();
                    switch (action) {
                        case "login":
                            if (mActivity != null) {
                                SharedPreferences sp = mActivity.getSharedPreferences("config", Context.MODE_PRIVATE);
                                SharedPreferences.Editor editor = sp.edit();
                                // Clears every key in the config store, including user_id, secret
                                // and id, so the next session starts signed out.
                                editor.clear();
                                editor.commit();
                                mActivity.startActivity(new Intent(mActivity, LoginActivity.class));
                                SysApplication.getInstance().exit();
                            }
                            break;
                    }
                } else {
                    // Every other link is loaded in this same WebView instead of an outside
                    // browser.
                    webView.loadUrl(urls);
                }
                // Returning true always claims the navigation, so the WebView never follows a link
                // on its own.
                return true;
            }

            @Override
            public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
                iv_error.setVisibility(View.VISIBLE);
            }

            @Override
            public void onReceivedHttpError(WebView webView, WebResourceRequest webResourceRequest, WebResourceResponse webResourceResponse) {

            }

            @Override
            public void onReceivedSslError(WebView webView, SslErrorHandler sslErrorHandler, SslError sslError) {
                // Cancelling stops the load on any certificate error rather than proceeding.
                sslErrorHandler.cancel();
            }
        });
    }

    private void init() {
        title_icon = (ImageView) findViewById(R.id.title_icon);
        name = (TextView) findViewById(R.id.name);
        time = (TextView) findViewById(R.id.time);
        share = (TextView) findViewById(R.id.action);
        my_title = (TextView) findViewById(R.id.my_title);
        share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Whichever of the three values fails FEString.isFine is given a fallback before
                // sharing, with content falling back to a fixed label.
                if (!FEString.isFine(imageUrl)) {
                    imageUrl = "";
                }
                if (!FEString.isFine(content)) {
                    content = "分享内容";
                }
                if (!FEString.isFine(url)) {
                    url = "";
                }
                Log.d("logd", (imageUrl + "===" + content + "===" + url));
                // Sharing waits for the page to finish so the title and link match what was
                // loaded.
                if (isPageFinish) {
                    SharedPreferences sp = getSharedPreferences("config", Context.MODE_PRIVATE);
                    // The trailing arguments are key/value pairs; the access_token value is read
                    // from the stored "id" key, and the secret from "secret".
                    ShareUtils.showSharePop(getApplicationContext(), mActivity, null, my_title, getWindow(),
                            false,
                            "article_id", "",
                            "secret", sp.getString("secret", ""),
                            "access_token", sp.getString("id", ""),
                            "QUENENAME", "",
                            "imageUrl", imageUrl,
                            "id", "",
                            "title", content,
                            "article_type", "",
                            "shareUrl", url);
                }
            }
        });
        my_title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the title scrolls the page back to the top.
                webView.getView().setScrollY(0);
            }
        });
    }


    @Override
    public void onPause() {
        super.onPause();
        // onPageEnd and onPageStart use the same simple class name, so each pause closes the page
        // span opened by the matching resume.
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

/*
 * Shows the detail page for the game named by the "game_id" intent extra in an X5 WebView, and
 * closes at once when that extra is missing. The page URL is built from the stored "id" and
 * "secret" plus the game id, and the header title follows the loaded page's title. Links with the
 * "jallevan" scheme become app actions (login, opening a live stream), while other links load in
 * place. Each time the screen resumes it calls a JavaScript function in the page, and a
 * per-instance message queue runs from onCreate to onDestroy.
 */
package com.jallevan.app.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.jallevan.app.R;
import com.jallevan.app.tool.Tool;
import com.jallevan.app.utils.SysApplication;
import com.tencent.smtt.export.external.interfaces.SslError;
import com.tencent.smtt.export.external.interfaces.SslErrorHandler;
import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;
import com.umeng.analytics.MobclickAgent;

import sccp.fecore.base.FEString;
import sccp.fecore.notify.FEMessageQueue;

public class JingCaiXQActivity extends BaseActivity implements OnClickListener {
    private TextView btnBack;
    private WebView webView;
    private TextView title;
    String access_token;
    String access_token_secret;
    private ImageView iv_error;
    private Handler handler;
    /**
     * Queue name is the class name followed by hashCode(), so each instance gets its own queue.
     */
    private String QUENENAME = null;
    private boolean isStartMessageQueue = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.nav_jingcai_detail);
        SysApplication.getInstance().addActivity(this);
        QUENENAME = getClass().getName() + this.hashCode();
        FEMessageQueue.startMessageQueue(QUENENAME);
        isStartMessageQueue = true;

        btnBack = (TextView) findViewById(R.id.jingcaixq_back);
        btnBack.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        title = (TextView) findViewById(R.id.title);
        SharedPreferences sp = getSharedPreferences("config", Context.MODE_PRIVATE);
        access_token = sp.getString("id", "");
        access_token_secret = sp.getString("secret", "");
        // The whole WebView setup runs only in the branch where game_id is present.
        String game_id = getIntent().getStringExtra("game_id");
        if (game_id == null) {
            finish();
        } else {
            String url = Tool
                    .getJINGCAIXQUri(access_token, access_token_secret, game_id);
            webView = (WebView) findViewById(R.id.txWebview);
            iv_error = (ImageView) findViewById(R.id.iv_error);
            iv_error.setVisibility(View.GONE);

            webView.loadUrl(url);
            Log.d("logd", "url:" + url);
            // 设置网页可运行js
            webView.getSettings().setJavaScriptEnabled(true);
            // 启用DOM存储
            webView.getSettings().setDomStorageEnabled(true);
            // An HTTPS page loads no plain-HTTP parts
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                webView.getSettings().setMixedContentMode(android.webkit.WebSettings.MIXED_CONTENT_NEVER_ALLOW);
            }
            webView.setWebChromeClient(new WebChromeClient() {
            });
            // 设置滚动条是否消失
            webView.setVerticalScrollBarEnabled(false);
            webView.setHorizontalScrollBarEnabled(false);
            webView.setWebViewClient(new WebViewClient() {

                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    String titlestr = view.getTitle();
                    // The page title replaces the header text only when FEString.isFine accepts
                    // it; otherwise the layout's own text stays.
                    if (FEString.isFine(titlestr)) {
                        title.setText(titlestr);
                    }
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    Uri uri = Uri.parse(url);
                    Log.d("logd", url);
                    if (TextUtils.equals(uri.getScheme(), "jallevan")) {
                        Log.d("logd", uri.toString());
                        String action = uri.getHost();
                        switch (action) {
                            case "login":
                                if (JingCaiXQActivity.this != null) {
                                    SharedPreferences sp = getSharedPreferences("config", Context.MODE_PRIVATE);
                                    SharedPreferences.Editor editor = sp.edit();
                                    // clear() removes every "config" key, including id and secret,
                                    // before the exit and the start of LoginActivity.
                                    editor.clear();
                                    editor.commit();
                                    SysApplication.getInstance().exit();
                                    startActivity(new Intent(JingCaiXQActivity.this, LoginActivity.class));
                                }
                                break;
                            case "openLive":
                                toOpenLiveActivity(uri);
                                break;
                            case "addOption":
                                break;
                            case "deleteOption":
                                break;
                        }
                    } else {
                        // Returning true after loadUrl keeps ordinary links inside this WebView.
                        webView.loadUrl(url);
                    }
                    return true;
                }

                @Override
                public void onReceivedError(WebView view, int errorCode, String description,
                                            String failingUrl) {
                    // Shows the error image on a load error; nothing in this class hides it again.
                    iv_error.setVisibility(View.VISIBLE);
                }

                @Override
                public void onReceivedHttpError(WebView webView, WebResourceRequest webResourceRequest, WebResourceResponse webResourceResponse) {

                }

                @Override
                public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                    // Cancelling means a page whose certificate check failed is not loaded.
                    handler.cancel();
                }
            });
        }
    }

    /**
     * Reads the "url" query parameter, and any exception from reading it leaves url as "". A null
     * or empty value starts nothing. Otherwise the value passes through Uri.decode, so "a%20b"
     * becomes "a b", and goes to OpenLiveActivity as the "url" extra.
     */
    private void toOpenLiveActivity(Uri uri) {
        if (this != null) {
            String url = "";
            try {
                url = uri.getQueryParameter("url");
            } catch (Exception e) {

            }
            if (url != null && url.length() > 0) {
                Log.d("logd", "加载直播 = " + Uri.decode(url));
                Intent intent = new Intent(this, OpenLiveActivity.class);
                intent.putExtra("url", Uri.decode(url));
                startActivity(intent);
            }
        }
    }

    @Override
    public void onClick(View v) {
        Log.v("jingcaidan", "click");
        // Only the id iv_jingcaidan is handled, and it opens the betting-slip screen; clicks on
        // other views do nothing.
        switch (v.getId()) {
            case R.id.iv_jingcaidan:
                if (this != null) {
                    startActivity(new Intent(this, JingCaiDanActicity.class));
                }
                break;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(getClass().getSimpleName());
        MobclickAgent.onPause(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, including the first one straight after onCreate, when the page may
        // still be loading.
        webView.loadUrl("javascript:action.deleteGuessOption()");
        MobclickAgent.onPageStart(getClass().getSimpleName());
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onDestroy() {
        // Stops the queue only if onCreate started it.
        if (QUENENAME != null && isStartMessageQueue) {
            FEMessageQueue.stopMessageQueue(QUENENAME);
        }
        super.onDestroy();
    }
}

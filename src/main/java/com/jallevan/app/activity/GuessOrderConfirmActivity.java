package com.jallevan.app.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.jallevan.app.R;
import com.jallevan.app.tool.Tool;
import com.jallevan.app.utils.ShareUtils;
import com.jallevan.app.utils.SysApplication;
import com.tencent.bugly.crashreport.CrashReport;
import com.tencent.smtt.export.external.interfaces.SslError;
import com.tencent.smtt.export.external.interfaces.SslErrorHandler;
import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;
import com.umeng.analytics.MobclickAgent;

import java.net.URLDecoder;

public class GuessOrderConfirmActivity extends BaseActivity {
    private TextView back,share_action;
    private TextView title;
    private WebView webView;
    /**
     * Hidden in onCreate and made visible by onReceivedError; nothing shown here hides it again,
     * so it stays up for the rest of the page's life.
     */
    private ImageView iv_error;
    /**
     * Replaced by the "id" intent extra in onCreate, which is null when the extra is absent; it
     * goes into both the page URL and the share call.
     */
    private String id="";
    /**
     * Starts empty and keeps the last decoded share_url, so a share tapped before any
     * guess_success link passes an empty URL.
     */
    private String shareUrl="";
    private String wenan="";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.order_confirm_activity);
        SysApplication.getInstance().addActivity(this);
        title = (TextView) findViewById(R.id.title);
        back = (TextView) findViewById(R.id.back);
        share_action=(TextView)findViewById(R.id.action);
        title.setText("订单确认");
        // The stored "id" and "secret" values act as access token and secret; both default to
        // empty when nothing is saved.
        SharedPreferences sp = getSharedPreferences("config", MODE_PRIVATE);
        String access_token = sp.getString("id", "");
        String access_token_secret = sp.getString("secret", "");
        id = getIntent().getStringExtra("id");
        String url = Tool.getOrderConfirmUri(access_token, access_token_secret, id);
        webView = (WebView) findViewById(R.id.txWebview);
        iv_error = (ImageView) findViewById(R.id.iv_error);
        iv_error.setVisibility(View.GONE);
        webView.loadUrl(url);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // Mixed-content mode only exists from API 21, hence the guard; NEVER_ALLOW blocks
        // plain-http resources inside an https page.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            settings.setMixedContentMode(android.webkit.WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                final Uri uri = Uri.parse(url);
                Log.d("logd", url);

                if (TextUtils.equals(uri.getScheme(), "jallevan")) {
                    // An opaque URI such as "jallevan:back" has a null host, and switching on a
                    // null String throws, so it falls back to "" and ends in the default return.
                    String action = uri.getHost() == null ? "" : uri.getHost();
                    Log.d("logd", action);
                    switch (action) {
                        case "back": {
                            // 关闭页面
                            if(GuessOrderConfirmActivity.this!=null){
                                try{
                                    // A failure while closing is reported to the crash reporter
                                    // instead of ending the app.
                                    onBackPressed();
                                }catch (Throwable t) {
                                    Log.e("logd", "返回错误");
                                    CrashReport.postCatchedException(t);
                                }
                            }
                            return true;
                        }
                        case "login": {
                            // 到登陆页面
                            if (GuessOrderConfirmActivity.this != null) {
                                Toast.makeText(getApplicationContext(), "登录信息错误，请重新登录", Toast.LENGTH_LONG).show();
                                SharedPreferences sp = getSharedPreferences("config", MODE_PRIVATE);
                                SharedPreferences.Editor editor = sp.edit();
                                // Clearing removes every "config" entry, token and secret
                                // included; commit writes synchronously, so LoginActivity starts
                                // with empty credentials.
                                editor.clear();
                                editor.commit();
                                //登录过期 进入登录页面
                                startActivity(new Intent(GuessOrderConfirmActivity.this, LoginActivity.class));
                                // LoginActivity is started before this exit call runs.
                                SysApplication.getInstance().exit();
                            }
                            return true;
                        }
                        case "getBalance": {
                            // 支付成功，关闭竞猜单页面
                            title.setText("支付成功");
                            if (JingCaiDanActicity.activity != null) {
                                JingCaiDanActicity.activity.finish();
                            }
                            return true;
                        }
                        case "guess_history": {
                            // 查看投注历史
                            if (GuessOrderConfirmActivity.this != null) {
                                startActivity(new Intent(GuessOrderConfirmActivity.this, HistoryActivity.class));
                                // Finishing after the start keeps Back in the history screen from
                                // returning to this confirmation page.
                                finish();
                            }
                            return true;
                        }
                        case "guess_success": {
                            // 支付成功，记下分享链接并设置分享按钮
                            title.setText("支付成功");
                            if (JingCaiDanActicity.activity != null) {
                                JingCaiDanActicity.activity.finish();
                            }
                            try{
                                // A missing share_url makes decode throw NullPointerException,
                                // which leaves shareUrl and wenan as they were.
                                shareUrl=URLDecoder.decode(uri.getQueryParameter("share_url"),"UTF-8");
                                wenan=uri.getQueryParameter("wenan_content");
                            }catch(Exception e){
                                e.printStackTrace();
                            }
                            // The listener only shows the share popup. The prefs are read at click
                            // time, so it uses whatever token and secret are stored then.
                            share_action.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    try{
                                        Log.d("logd","---------"+shareUrl);
                                        SharedPreferences sp = getSharedPreferences("config", MODE_PRIVATE);
                                        // ShareUtils takes its options as alternating key and
                                        // value arguments; the "id" value is the order id taken
                                        // from the intent.
                                        ShareUtils.showSharePop(getApplicationContext(),GuessOrderConfirmActivity.this,
                                                null,share_action,getWindow(),false,"article_id","","secret",sp.getString("secret", ""),
                                                "access_token",sp.getString("id", ""),"QUENENAME","","imageUrl","",
                                                "id",id,"title",wenan,"article_type","3","shareUrl",shareUrl);
                                    }catch(Throwable t) {
                                        Log.d("logd", "分享投注单出错");
                                        t.printStackTrace();
                                    }

                                }
                            });
                            return true;
                        }
                        case "guess_share_wx":
                            // 分享到微信
                            try{
                                // Uri.getQueryParameter already decodes once, so URLDecoder is a
                                // second decode: share_url=a%252Fb gives "a%2Fb" here and "a/b"
                                // after URLDecoder.
                                shareUrl=URLDecoder.decode(uri.getQueryParameter("share_url"),"UTF-8");
                                wenan=uri.getQueryParameter("wenan_content");
                            }catch(Throwable t){
                                Log.d("logd","获取share_url出错 加载guess_success得到url = " + shareUrl);
                            }
                            // Preferences are read again on every share, so the popup always gets
                            // the credentials stored at that moment.
                            SharedPreferences sp = getSharedPreferences("config", MODE_PRIVATE);
                            ShareUtils.showSharePop(getApplicationContext(),GuessOrderConfirmActivity.this,
                                    null,share_action,getWindow(),false,"article_id","","secret",sp.getString("secret", ""),
                                    "access_token",sp.getString("id", ""),"QUENENAME","","imageUrl","",
                                    "id",id,"title",wenan,"article_type","3","shareUrl",shareUrl);
                            return true;
                        // The QQ and Weibo actions only show an "in development" toast.
                        case "guess_share_qq":
                            // 分享到qq
                            Toast.makeText(getApplicationContext(),"正在开发中...",Toast.LENGTH_SHORT).show();
                            return true;
                        case "guess_share_wb":
                            // 分享到微博
                            Toast.makeText(getApplicationContext(),"正在开发中...",Toast.LENGTH_SHORT).show();
                            return true;
                    }
                } else {
                    // Non-jallevan links are loaded into this same WebView after the cache is
                    // cleared, so the user never leaves the page.
                    webView.clearCache(true);
                    webView.clearView();
                    webView.loadUrl(url);
                    Log.d("logd", "load:--" + url);
                    return true;
                }
                // Reached by unknown jallevan hosts; these are swallowed as well.
                return true;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode,
                                        String description, String failingUrl) {
                // Only the image is revealed; the WebView keeps whatever it was showing.
                iv_error.setVisibility(View.VISIBLE);
            }

            // HTTP error statuses are ignored here, so they do not show the error image.
            @Override
            public void onReceivedHttpError(WebView webView, WebResourceRequest webResourceRequest, WebResourceResponse webResourceResponse) {
            }

            @Override
            public void onReceivedSslError(WebView webView, SslErrorHandler sslErrorHandler, SslError sslError) {
                // Cancelling aborts a load that has a certificate error instead of continuing past
                // it.
                sslErrorHandler.cancel();
            }
        });

        // The title-bar back button calls finish directly, while the page's "back" link goes
        // through onBackPressed.
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (GuessOrderConfirmActivity.this != null) {
                    finish();
                }
            }
        });
    }

    public void onPause() {
        super.onPause();
        // Page timing is ended here and started again in onResume, both under the class's simple
        // name.
        MobclickAgent.onPageEnd(this.getClass().getSimpleName());
        MobclickAgent.onPause(this);
    }

    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(this.getClass().getSimpleName());
        MobclickAgent.onResume(this);
    }

}

/*
 * Shows a betting-slip web page inside a Tencent X5 WebView and keeps a balance label in step with
 * the server. onCreate reads the stored "id" and "secret" from the "config" preferences, builds
 * the page URL from them, creates the reply handler and then posts the balance request through a
 * message queue named for this instance. The handler reads the JSON reply and either puts the
 * balance in tv_bocaibi or, on a set of codes, clears the stored credentials and opens
 * LoginActivity. Links with the "jallevan" scheme are caught in shouldOverrideUrlLoading and
 * turned into app actions, while any other link loads in the same WebView. The queue started in
 * onCreate is stopped in onDestroy.
 */
package com.jallevan.app.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.jallevan.app.R;
import com.jallevan.app.activity.recharge.RechargeMainActivity;
import com.jallevan.app.tool.Tool;
import com.jallevan.app.utils.Fields;
import com.jallevan.app.utils.SysApplication;
import com.tencent.smtt.export.external.interfaces.SslError;
import com.tencent.smtt.export.external.interfaces.SslErrorHandler;
import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONObject;

import sccp.fecore.base.FEJson;
import sccp.fecore.base.FELog;
import sccp.fecore.base.FEString;
import sccp.fecore.http.FEHttpContent;
import sccp.fecore.http.FEHttpRequest;
import sccp.fecore.notify.FEMessageQueue;

public class JingCaiDanActicity extends BaseActivity {
    /**
     * Set to the newest instance in onCreate; nothing in this class clears it.
     */
    public static Activity activity;
    private ImageView close;//关闭竞猜单
    private TextView tv_bocaibi;
    private WebView webView;
    String access_token;
    String access_token_secret;
    private ImageView iv_error;
    private Handler handler;
    /**
     * Per-instance queue name, the class name followed by hashCode(). checkGlobal posts requests
     * under this name and onDestroy stops the queue under it.
     */
    private String QUENENAME = null;
    /**
     * Set once the queue has started, so onDestroy only stops a queue that was really started.
     */
    private boolean isStartMessageQueue = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.jingcaidan_activity);
        SysApplication.getInstance().addActivity(this);
        // Adding the hash code gives each open instance its own queue.
        QUENENAME = getClass().getName() + this.hashCode();
        FEMessageQueue.startMessageQueue(QUENENAME);
        isStartMessageQueue = true;
        activity = this;
        close = (ImageView) findViewById(R.id.close);
        tv_bocaibi = (TextView) findViewById(R.id.tv_bocaibi);
        SharedPreferences sp = getSharedPreferences("config", Context.MODE_PRIVATE);
        // Both values default to "" when nothing is stored, and the URL and request are still
        // built from those empty values.
        access_token = sp.getString("id", "");
        access_token_secret = sp.getString("secret", "");
        String url = Tool.getJINGCAIDANUri(access_token, access_token_secret);
        // initHandler has to run first, because checkGlobal sends nothing while handler is null.
        initHandler();
        checkGlobal();
        webView = (WebView) findViewById(R.id.txWebview);
        iv_error = (ImageView) findViewById(R.id.iv_error);
        iv_error.setVisibility(View.GONE);
        webView.loadUrl(url);
        //设置网页可运行js
        webView.getSettings().setJavaScriptEnabled(true);
        //启用DOM存储
        webView.getSettings().setDomStorageEnabled(true);
        // An HTTPS page loads no plain-HTTP parts
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(android.webkit.WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }
        //设置滚动条是否消失
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        // Every navigation goes through this client, so links never leave the app's WebView.
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                String titlestr = view.getTitle();
                if (!FEString.isFine(titlestr)) {

                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Uri uri = Uri.parse(url);
                Log.d("logd", url);
                if (TextUtils.equals(uri.getScheme(), "jallevan")) {
                    // A null host becomes "", because a switch on a null String throws
                    // NullPointerException.
                    String action = uri.getHost() == null ? "" : uri.getHost();
                    Log.d("logd", "action:" + action);
                    switch (action) {
                        case "login":
                            if (JingCaiDanActicity.this != null) {
                                SharedPreferences sp = getSharedPreferences("config", Context.MODE_PRIVATE);
                                SharedPreferences.Editor editor = sp.edit();
                                // clear() removes every key in "config", including id and secret,
                                // before LoginActivity starts.
                                editor.clear();
                                editor.commit();
                                startActivity(new Intent(JingCaiDanActicity.this, LoginActivity.class));
                                SysApplication.getInstance().exit();
                            }
                            break;
                        case "getBalance":
                            break;
                        case "guess_now":
                            toOrderConfirmActivity(uri);
                            break;
                    }
                } else {
                    // Returning true after loadUrl keeps ordinary links in this WebView instead of
                    // handing them to another app.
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
                // Cancelling stops the load of any page whose certificate check failed.
                handler.cancel();
            }
        });
        // Tapping the balance text opens the recharge screen.
        tv_bocaibi.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (JingCaiDanActicity.this != null) {
                    startActivity(new Intent(JingCaiDanActicity.this, RechargeMainActivity.class));
                }
            }
        });
        close.setOnClickListener(new OnClickListener() {//关闭竞猜单

            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Passes the "id" query parameter on as the "id" extra; if the link has no id, the extra is
     * null.
     */
    private void toOrderConfirmActivity(Uri uri) {
        if (this != null) {
            String id = uri.getQueryParameter("id");
            Log.d("logd", "id:" + id);
            Intent intentDetail = new Intent(this, GuessOrderConfirmActivity.class);
            intentDetail.putExtra("id", id);
            startActivity(intentDetail);
        }
    }

    /**
     * Builds app_signature as the MD5 of the stored secret, Fields.app_secret and the current time
     * in milliseconds, and sends that same time string as app_ts. The reply reaches handler, and
     * any exception thrown while posting is only logged.
     */
    public void checkGlobal() {
        try {
            if (QUENENAME != null && handler != null) {
                SharedPreferences sp = getSharedPreferences("config", Context.MODE_PRIVATE);
                String time = "" + System.currentTimeMillis();
                FEHttpRequest.PostJsonRefresh(QUENENAME, "check_global", handler,
                        Fields.cache_expire_sec_0,
                        Fields.appUrl,
                        "module", "global",
                        "action", "data", "appid", Fields.appid,
                        "app_signature",
                        FEString.stringMD5(sp.getString("secret", "") + Fields.app_secret + time),
                        "access_token", sp.getString("id", ""),
                        "app_ts", time);
            }
        } catch (Exception e) {
            FELog.Std("ClassName", String.format("%s : %s", this.getClass().getName(), e));
        }
    }

    private void initHandler() {
        // Runs on the thread that called initHandler, which is the main thread from onCreate, so
        // it can touch views and show toasts directly.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                FEHttpContent feHttpContent;
                Log.d("logd", "竞猜单");
                // Only HTTP replies are handled; all others are ignored.
                if (FEHttpRequest.RequestHandlerMessageId == msg.what) {
                    feHttpContent = (FEHttpContent) msg.obj;
                    //根据返回的json顶层code值进行区分操作
                    JSONObject resultJSONObject = feHttpContent == null ? null : feHttpContent.jsonObject;
                    // A missing reply or one without JSON is dropped with no message to the user.
                    if (feHttpContent == null || resultJSONObject == null) {
                        return;
                    }
                    //取出返回值code
                    String code = FEJson.GetStringDefault(resultJSONObject, "none", "code");
                    String message = FEJson.GetStringDefault(resultJSONObject, "none", "msg");
                    FEJson.GetStringDefault(resultJSONObject, "none", "data", "str_slip_count");
                    String balance = FEJson.GetStringDefault(resultJSONObject, "none", "data",
                            "str_balance");
                    Log.d("logd", message);
                    Log.d("logd", "" + code);
                    Log.d("logd", balance + "-balance");
                    // Both an empty field and a missing field ("none") in code or msg count as a
                    // network error.
                    if (TextUtils.isEmpty(code) || TextUtils.isEmpty(message)) {
                        Toast.makeText(getApplication(), "网络错误", Toast.LENGTH_SHORT).show();
                    } else if (TextUtils.equals(code, "none") || TextUtils.equals(message, "none")) {
                        Toast.makeText(getApplication(), "网络错误", Toast.LENGTH_SHORT).show();
                    } else {
                        SharedPreferences sp = getSharedPreferences("config", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sp.edit();
                        // Codes "-100", "-101", "-9998" and "-9999" all log the user out, and "0"
                        // shows data.str_balance. That balance can read "none" if the field is
                        // missing. Any other code shows msg followed by the code, for example
                        // "fail" with "7" gives "fail7".
                        switch (code) {
                            case "-100":
                                toLoginActivity(editor);
                                break;
                            case "-101":
                                toLoginActivity(editor);
                                break;
                            case "-9998":
                                toLoginActivity(editor);
                                break;
                            case "-9999":
                                toLoginActivity(editor);
                                break;
                            case "0":
                                tv_bocaibi.setText(balance);
                                break;
                            case "-999999997":
                                Toast.makeText(getApplication(), "-999999997", Toast.LENGTH_SHORT).show();
                                break;
                            case "-999999998":
                                Toast.makeText(getApplication(), "-999999998", Toast.LENGTH_SHORT).show();
                                break;
                            case "-999999999":
                                Toast.makeText(getApplication(), "-999999999", Toast.LENGTH_SHORT).show();
                                break;
                            default:
                                Toast.makeText(getApplicationContext(), message + code, Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }
        };
    }

    /**
     * Opens LoginActivity, wipes every "config" key, commits synchronously and closes this screen.
     * The editor comes from the handler's "config" preferences.
     */
    private void toLoginActivity(SharedPreferences.Editor editor) {
        if (JingCaiDanActicity.this != null) {
            startActivity(new Intent(JingCaiDanActicity.this, LoginActivity.class));
            editor.clear();
            editor.commit();
            finish();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Ends the analytics page that onResume starts, using the same simple class name.
        MobclickAgent.onPageEnd(getClass().getSimpleName());
        MobclickAgent.onPause(this);
    }

    @Override
    public void onResume() {
        super.onResume();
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

/*
 * Displays one activity's detail page in a WebView and, in parallel, fetches a short JSON summary
 * that fills the author bar and the share data. onCreate starts a message queue named after this
 * instance, builds the views, creates the two reply handlers, sends the summary request through
 * that queue, and then configures and loads the WebView. The detail handler stores share fields,
 * which the share button later passes to ShareUtils together with handler_favorite, the handler
 * that reports the favourite result. Authentication error codes in either reply wipe the saved
 * "config" preferences and move to LoginActivity. onDestroy stops the queue.
 */
package com.jallevan.app.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.jallevan.app.R;
import com.jallevan.app.tool.Tool;
import com.jallevan.app.utils.Fields;
import com.jallevan.app.utils.ShareUtils;
import com.jallevan.app.utils.SysApplication;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.tencent.smtt.export.external.interfaces.SslError;
import com.tencent.smtt.export.external.interfaces.SslErrorHandler;
import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;
import com.tencent.smtt.sdk.QbSdk;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONObject;

import sccp.fecore.base.FEJson;
import sccp.fecore.base.FEString;
import sccp.fecore.http.FEHttpContent;
import sccp.fecore.http.FEHttpRequest;
import sccp.fecore.notify.FEMessageQueue;

public class ActivityDetail extends BaseActivity {

    private ImageView title_icon;
    private TextView name;
    private TextView time;
    private TextView share;
    private TextView my_title;
    private Handler handler;
    private Handler handler_favorite;
    private Activity mActivity;

    /**
     * Per-instance queue name, null until onCreate; checkDetail sends nothing while it is null.
     */
    private String QUENENAME = null;
    /**
     * shareUrl, articleTitle, imageUrl and shareID start empty and are filled only by a successful
     * detail reply that carries share_url. Until then the share popup receives empty strings.
     */
    private String shareUrl = "";
    private String activity_id = "";
    private String article_id = "";

    private String articleTitle = "";
    private String shareID = "";
    private String imageUrl = "";
    /**
     * Passed to the share popup as the article type; nothing here changes it from "2".
     */
    private String article_type = "2";

    /**
     * Set when the page finishes loading; the share button does nothing while it is false.
     */
    private boolean isPageFinish = false;

    private ImageView iv_error;

    /**
     * Lets onDestroy call stopMessageQueue only for a queue that was actually started.
     */
    protected boolean isStartMessageQueue = false;

    WebView webView;
    String url;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.nav_activity);

        SysApplication.getInstance().addActivity(this);

        // Appending hashCode gives each screen its own name, for example the full class name
        // followed by the hash digits. Two open detail screens therefore never share a queue.
        QUENENAME = getClass().getName() + hashCode();
        FEMessageQueue.startMessageQueue(QUENENAME);
        isStartMessageQueue = true;
        mActivity = this;
        activity_id = getIntent().getStringExtra("activity_id");
        article_id = getIntent().getStringExtra("article_id");
        // The order matters: checkDetail sends only when QUENENAME and handler are both set, so it
        // must follow the queue start and initHandler. Called earlier, it would send nothing and
        // report nothing.
        init();
        initHandler();
        checkDetail();

        SharedPreferences sp = getSharedPreferences("config", MODE_PRIVATE);
        String access_token = sp.getString("id", "");
        String access_token_secret = sp.getString("secret", "");

        // The page address is built from the stored token, the secret and activity_id. A missing
        // preference entry falls back to an empty string.
        url = Tool.getActivityDetailUri(access_token, access_token_secret, activity_id);

        QbSdk.preInit(this,null);
        webView = (WebView) findViewById(R.id.txWebview);
        iv_error = (ImageView) findViewById(R.id.iv_error);
        iv_error.setVisibility(View.GONE);

        webView.setWebChromeClient(new WebChromeClient(){});
        webView.getSettings().setPluginsEnabled(true);
        getWindow().setFormat(PixelFormat.TRANSLUCENT);

        webView.loadUrl(url);
        Log.d("logd", url);
        //对WebView进行配置
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);

        // setMixedContentMode exists only from API 21. COMPATIBILITY mode lets an HTTPS page load
        // some plain-HTTP resources.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }

        webView.setWebViewClient(new WebViewClient() {

            // The flag is never reset, so after the first finished load, later navigations inside
            // the view keep sharing enabled.
            @Override
            public void onPageFinished(WebView webView, String url) {
                super.onPageFinished(webView, url);
                isPageFinish = true;
            }

            // As on the About screen, every path returns true: ordinary URLs are reloaded in this
            // view, and jallevan links are consumed. Here the "login" host starts LoginActivity
            // before calling SysApplication.exit().
            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                Uri uri = Uri.parse(url);
                Log.d("logd", url);
                if (TextUtils.equals(uri.getScheme(), "jallevan")) { //消息跳转
                    Log.d("logd", uri.toString());
                    String action = uri.getHost();
                    switch (action) {
                        case "login":
                            if (ActivityDetail.this != null) {
                                SharedPreferences sp = ActivityDetail.this.getSharedPreferences("config", MODE_PRIVATE);
                                SharedPreferences.Editor editor = sp.edit();
                                editor.clear();
                                editor.commit();
                                startActivity(new Intent(ActivityDetail.this, LoginActivity.class));
                                SysApplication.getInstance().exit();
                            }
                            break;
                        default:
                            break;
                    }
                } else {
                    webView.loadUrl(url);
                }
                return true;
            }

            // Reveals the error image. HTTP status errors handled below do not.
            @Override
            public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
                iv_error.setVisibility(View.VISIBLE);
            }

            // Any certificate error cancels the load, so such a page never shows.
            @Override
            public void onReceivedSslError(WebView webView, SslErrorHandler sslErrorHandler, SslError sslError) {
                sslErrorHandler.cancel();
            }

            // Left empty, so HTTP error statuses neither show the error image nor stop the page.
            @Override
            public void onReceivedHttpError(WebView webView, WebResourceRequest webResourceRequest, WebResourceResponse webResourceResponse) {
            }
        });
    }

    /**
     * Requests the "short_detail" summary for activity_id through this instance's queue, with the
     * reply delivered to handler. Nothing is sent until both the queue name and handler exist.
     */
    private void checkDetail() {
        if (QUENENAME != null && handler != null) {
            // A missing or unusable activity_id only produces a toast; the request below still
            // goes out.
            if (!FEString.isFine(activity_id)) {
                Toast.makeText(getApplicationContext(), "文章不存在!", Toast.LENGTH_SHORT).show();
            }
            SharedPreferences sp = getSharedPreferences("config", Context.MODE_PRIVATE);
            // One millisecond timestamp serves as app_ts and also goes into the signature, so the
            // server can recompute it. With secret "s", app secret "a" and time "123", the MD5
            // input is "sa123".
            String time = System.currentTimeMillis() + "";
            // After the queue, tag, handler, cache setting and base URL, the remaining arguments
            // are alternating names and values, such as "module" with "activity" and "action" with
            // "short_detail".
            FEHttpRequest.GetJson(QUENENAME, "check_activity_detail", handler,
                    Fields.cache_expire_sec_0, Fields.appUrl, "module", "activity", "action", "short_detail",
                    "activity_id", activity_id, "appid", Fields.appid,
                    "app_signature", FEString.stringMD5(sp.getString("secret", "") + Fields.app_secret + time),
                    "app_ts", time, "access_token", sp.getString("id", ""));
        }
    }

    /**
     * Finds the header views and wires two clicks: sharing, which is allowed only after the page
     * has finished loading, and tapping the title, which scrolls the page view back to the top.
     */
    private void init() {
        title_icon = (ImageView) findViewById(R.id.title_icon);
        name = (TextView) findViewById(R.id.name);
        time = (TextView) findViewById(R.id.time);
        share = (TextView) findViewById(R.id.action);
        my_title = (TextView) findViewById(R.id.my_title);
        my_title.setText("活动详情");
        share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isPageFinish){
                    SharedPreferences sp = getSharedPreferences("config", Context.MODE_PRIVATE);
                    // activity_id is passed under the key "article_id". The share fields hold
                    // whatever the detail reply stored, or empty strings if no reply arrived.
                    // handler_favorite receives the favourite result from the popup.
                    ShareUtils.showSharePop(getApplicationContext(), mActivity, handler_favorite, share, getWindow(),
                            false, "article_id", activity_id,
                            "secret", sp.getString("secret", ""), "access_token", sp.getString("id", ""),
                            "QUENENAME", QUENENAME, "imageUrl", imageUrl, "id", shareID, "title", articleTitle,
                            "article_type", article_type, "shareUrl", shareUrl);
                }
            }
        });
        my_title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                webView.getView().setScrollY(0);
            }
        });
    }

    /**
     * Both handlers are created in onCreate with the no-argument constructor, so they bind to the
     * main thread's Looper. handleMessage therefore runs on the UI thread and may update views
     * directly.
     */
    private void initHandler() {
        // Handles the detail reply. Only HTTP replies are processed; all others are
        // ignored.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (FEHttpRequest.RequestHandlerMessageId == msg.what) {
                    String code;
                    String message;
                    String share_url;
                    String author_name;
                    String author_avatar;
                    String add_time;
                    String title;
                    String id;
                    String image;
                    FEHttpContent feHttpContent = (FEHttpContent) msg.obj;
                    JSONObject resultJSONObject = feHttpContent.jsonObject;
                    if (feHttpContent != null && resultJSONObject != null) {
                        // The second argument, "none", is the fallback for a missing key path. For
                        // example, a reply without data.obj_activity_detail yields "none" for all
                        // seven detail fields.
                        code = FEJson.GetStringDefault(resultJSONObject, "none", "code");
                        message = FEJson.GetStringDefault(resultJSONObject, "none", "msg");
                        share_url = FEJson.GetStringDefault(resultJSONObject, "none", "data", "obj_activity_detail", "share_url");
                        author_name = FEJson.GetStringDefault(resultJSONObject, "none", "data", "obj_activity_detail", "author_name");
                        author_avatar = FEJson.GetStringDefault(resultJSONObject, "none", "data", "obj_activity_detail", "author_avatar");
                        add_time = FEJson.GetStringDefault(resultJSONObject, "none", "data", "obj_activity_detail", "add_time");
                        title = FEJson.GetStringDefault(resultJSONObject, "none", "data", "obj_activity_detail", "title");
                        id = FEJson.GetStringDefault(resultJSONObject, "none", "data", "obj_activity_detail", "id");
                        image = FEJson.GetStringDefault(resultJSONObject, "none", "data", "obj_activity_detail", "image");
                        Log.d("logd", "活动详情\n" + message);
                        Log.d("logd", code + "");
                        Log.d("logd", "分享链接：" + share_url);
                        Log.d("logd", "作者：" + author_name);
                        Log.d("logd", "头像：" + author_avatar);
                        Log.d("logd", "时间：" + add_time);
                        // A missing code or msg reads as "none" and ends here with the
                        // network-error toast. An empty value reaches the else branch below, which
                        // shows the same toast.
                        if (!TextUtils.isEmpty(code) && !TextUtils.isEmpty(message)) {
                            if (TextUtils.equals(code, "none") || TextUtils.equals(message, "none")) {
                                Toast.makeText(getApplication(), "网络错误", Toast.LENGTH_SHORT).show();
                                return;
                            }
                            // Only "0" updates the screen. The authentication codes -9999, -9998,
                            // -100, -101 and 100000 show a toast and then log out through
                            // toLoginActivity. The other listed codes only show a toast, and an
                            // unlisted code is ignored silently.
                            switch (code) {
                                case "0": //操作成功
                                    // author_name is shown even when it is "none", while the time
                                    // and avatar skip that value.
                                    name.setText(author_name);
                                    if (!add_time.equals("none"))
                                        time.setText(add_time);
                                    if (!author_avatar.equals("none")) {
                                        // The corner radius is half the icon's current width, so a
                                        // 96-pixel icon gets radius 48 and appears as a circle.
                                        // Before layout, getWidth() returns 0 and the corners stay
                                        // square.
                                        DisplayImageOptions option = new DisplayImageOptions.Builder()
                                                .displayer(new RoundedBitmapDisplayer(title_icon.getWidth() / 2))
                                                .build();
                                        ImageLoader.getInstance().displayImage(
                                                author_avatar, title_icon, option);
                                    }
                                    // The four share fields change together, and only when
                                    // share_url exists, so they always come from the same reply.
                                    // title, image and id may still be "none".
                                    if (!share_url.equals("none")) {
                                        shareUrl = share_url;
                                        articleTitle = title;
                                        imageUrl = image;
                                        shareID = id;
                                    }
                                    break;
                                case "-9999": //无效的access_token
                                    Toast.makeText(getApplication(), "无效的access_token", Toast.LENGTH_SHORT).show();
                                    toLoginActivity();
                                    break;
                                case "-9998": //无效的app_signature
                                    Toast.makeText(getApplication(), "无效的app_signature", Toast.LENGTH_SHORT).show();
                                    toLoginActivity();
                                    break;
                                case "-100": //appid 不存在
                                    Toast.makeText(getApplication(), "appid 不存在", Toast.LENGTH_SHORT).show();
                                    toLoginActivity();
                                    break;
                                case "-101": //appid被禁止
                                    Toast.makeText(getApplication(), "appid被禁止", Toast.LENGTH_SHORT).show();
                                    toLoginActivity();
                                    break;
                                case "100000": //无效用户
                                    Toast.makeText(getApplication(), "无效用户", Toast.LENGTH_SHORT).show();
                                    toLoginActivity();
                                    break;
                                case "60101": //参数错误
                                    Toast.makeText(getApplication(), "article_id 为空", Toast.LENGTH_SHORT).show();
                                    break;
                                case "-999999999": //App模块不存在
                                    Toast.makeText(getApplication(), "模块不存在", Toast.LENGTH_SHORT).show();
                                    break;
                                case "-999999998": //未知异常
                                    Toast.makeText(getApplication(), "未知异常", Toast.LENGTH_SHORT).show();
                                    break;
                                case "-999999997": //模块方法未定义
                                    Toast.makeText(getApplication(), "模块方法未定义", Toast.LENGTH_SHORT).show();
                                    break;
                                default:
                                    break;
                            }
                        } else {
                            Toast.makeText(getApplication(), "网络错误", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }
        };

        // Handles the favourite reply sent through the share popup, applying the same "none" and
        // HTTP reply rules. Here the invalid-user code is 10000, unlike 100000 in the detail
        // handler.
        handler_favorite = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (FEHttpRequest.RequestHandlerMessageId == msg.what) {
                    String code;
                    String message;
                    FEHttpContent feHttpContent = (FEHttpContent) msg.obj;
                    JSONObject resultJSONObject = feHttpContent.jsonObject;
                    if (feHttpContent != null && resultJSONObject != null) {
                        code = FEJson.GetStringDefault(resultJSONObject, "none", "code");
                        message = FEJson.GetStringDefault(resultJSONObject, "none", "msg");

                        if (!TextUtils.isEmpty(code) && !TextUtils.isEmpty(message)) {
                            if (TextUtils.equals(code, "none") || TextUtils.equals(message, "none")) {
                                Toast.makeText(getApplication(), "网络错误", Toast.LENGTH_SHORT).show();
                                return;
                            }
                            // Success shows a "favourited" toast. Unlike the detail handler, codes
                            // 90100 to 90700 and 9000 have their own toasts, and an unlisted code
                            // shows msg followed by code. For example, msg "x" with code "12345"
                            // shows "x12345".
                            switch (code) {
                                case "0": //操作成功
                                    Toast.makeText(getApplication(), "收藏成功", Toast.LENGTH_SHORT).show();
                                    break;
                                case "-9999": //无效的access_token
                                    Toast.makeText(getApplication(), "无效的access_token", Toast.LENGTH_SHORT).show();
                                    toLoginActivity();
                                    break;
                                case "-9998": //无效的app_signature
                                    Toast.makeText(getApplication(), "无效的app_signature", Toast.LENGTH_SHORT).show();
                                    toLoginActivity();
                                    break;
                                case "-100": //appid 不存在
                                    Toast.makeText(getApplication(), "无效的appid", Toast.LENGTH_SHORT).show();
                                    toLoginActivity();
                                    break;
                                case "-101": //appid被禁止
                                    Toast.makeText(getApplication(), "appid被禁止", Toast.LENGTH_SHORT).show();
                                    toLoginActivity();
                                    break;
                                case "10000": //无效用户
                                    Toast.makeText(getApplication(), "无效用户", Toast.LENGTH_SHORT).show();
                                    toLoginActivity();
                                    break;
                                case "90100": //没有传入文章ID
                                    Toast.makeText(getApplication(), "没有传入文章ID", Toast.LENGTH_SHORT).show();
                                    break;
                                case "90200": //没有传入文章类型
                                    Toast.makeText(getApplication(), "没有传入文章类型", Toast.LENGTH_SHORT).show();
                                    break;
                                case "90201": //文章类型不存在
                                    Toast.makeText(getApplication(), "文章类型不存在", Toast.LENGTH_SHORT).show();
                                    break;
                                case "90300": //原文不存在
                                    Toast.makeText(getApplication(), "原文不存在", Toast.LENGTH_SHORT).show();
                                    break;
                                case "90400": //添加失败
                                    Toast.makeText(getApplication(), "添加收藏失败", Toast.LENGTH_SHORT).show();
                                    break;
                                case "90600": //文章已经被收藏过了
                                    Toast.makeText(getApplication(), "文章已经被收藏过了", Toast.LENGTH_SHORT).show();
                                    break;
                                case "90700": //原文已经被删除了
                                    Toast.makeText(getApplication(), "原文已经被删除了", Toast.LENGTH_SHORT).show();
                                    break;
                                case "-999999999": //App模块不存在
                                    Toast.makeText(getApplication(), "模块不存在", Toast.LENGTH_SHORT).show();
                                    break;
                                case "-999999998": //未知异常
                                    Toast.makeText(getApplication(), "未知异常", Toast.LENGTH_SHORT).show();
                                    break;
                                case "-999999997": //模块方法未定义
                                    Toast.makeText(getApplication(), "模块方法未定义", Toast.LENGTH_SHORT).show();
                                    break;
                                case "9000": //未定义的返回码
                                    Toast.makeText(getApplication(), "未定义的返回码", Toast.LENGTH_SHORT).show();
                                    break;
                                default:
                                    Toast.makeText(getApplication(), message + code, Toast.LENGTH_SHORT).show();
                                    break;
                            }
                        } else {
                            Toast.makeText(getApplication(), "网络错误", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }
        };
    }

    /**
     * Logs the user out: it wipes every "config" entry, signs the analytics profile off, opens
     * LoginActivity, and finishes both MainActivity.main and this screen. MainActivity.main must
     * be set for the finish call to succeed.
     */
    private void toLoginActivity() {
        if (this != null) {
            SharedPreferences sp = getSharedPreferences("config", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            editor.clear();
            editor.commit();
            MobclickAgent.onProfileSignOff();
            startActivity(new Intent(this, LoginActivity.class));
            MainActivity.main.finish();
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // Stops the queue before super.onDestroy. The flag and the null check restrict this to a
        // queue that onCreate started.
        if (isStartMessageQueue && QUENENAME != null) {
            FEMessageQueue.stopMessageQueue(QUENENAME);
        }
        super.onDestroy();
    }

    /**
     * onPageEnd comes before onPause and onPageStart after onResume, bracketing this page's time
     * under the simple name "ActivityDetail".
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

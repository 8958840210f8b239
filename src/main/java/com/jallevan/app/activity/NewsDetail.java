/*
 * Shows one news article: the body loads in a WebView from a URL built from the stored credentials
 * and the article ID, while a separate signed JSON request fetches the author, avatar, time and
 * share data for the header. onCreate must run init, then initHandler, then checkDetail, because
 * checkDetail sends nothing unless handler exists. The reply lands in handler, which fills the
 * header and the share fields that the share button later passes to ShareUtils. A per-instance
 * message queue, named in onCreate, carries the requests and is stopped in onDestroy.
 * Login-related reply codes and a custom-scheme link both clear the "config" preferences and route
 * to LoginActivity.
 */
package com.jallevan.app.activity;

import android.app.Activity;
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

public class NewsDetail extends BaseActivity {
    /**
     * Receives the reply to the "check_news_detail" request sent by checkDetail; it stays null
     * until initHandler runs.
     */
    private Handler handler;
    /**
     * Queue name unique to this instance, built in onCreate; the detail request and the share
     * panel are both tied to it.
     */
    private String QUENENAME = null;
    /**
     * Passed to ShareUtils, so the favorite reply from the share panel is handled here; it reads
     * only the code and msg fields.
     */
    private Handler handler_favorite;
    private ImageView title_icon, iv_error;
    private TextView name, time, share;
    private TextView my_title;
    /**
     * Same object as this, kept so the anonymous share listener can hand the activity to
     * ShareUtils.
     */
    public Activity mActivity;
    /**
     * Full article URL from Tool.getNewsDetailUri, loaded once in onCreate.
     */
    String url;
    WebView webView;
    private String shareUrl = "";//分享链接
    private String article_id = "";//文章ID
    private String articleTitle = "";//文章标题
    private String shareID = "";//分享文章ID
    private String imageUrl = "";//分享图片
    /**
     * Set by onPageFinished. The share button does nothing until it is true, so a tap while the
     * page is still loading is ignored.
     */
    private boolean isPageFinish = false;
    /**
     * Lets onDestroy stop the queue only if onCreate reached startMessageQueue.
     */
    protected boolean isStartMessageQueue = false;
    /**
     * Article type sent with every share call; nothing here changes it, so it is always "1".
     */
    private String article_type = "1";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.nav_activity);
        // Registers this activity with SysApplication, whose exit() is called by the login link
        // handler below.
        SysApplication.getInstance().addActivity(this);
        // For example, the class name "com.jallevan.app.activity.NewsDetail" followed by the
        // decimal hashCode, so two open detail screens get separate queues that each onDestroy
        // stops on its own.
        QUENENAME = this.getClass().getName() + this.hashCode();
        FEMessageQueue.startMessageQueue(QUENENAME);

        isStartMessageQueue = true;
        mActivity = this;
        // May be null if the intent lacks the extra; checkDetail tests it with FEString.isFine and
        // shows the missing-article toast when that fails.
        article_id = getIntent().getStringExtra("article_id");//文章ID

        init();
        initHandler();
        checkDetail();

        // These are the same "config" keys that checkDetail signs with: "id" is the access token
        // and "secret" the token secret. Both default to "" when absent, for example after a
        // logout cleared the file.
        SharedPreferences sp = getSharedPreferences("config",
                MODE_PRIVATE);
        String access_token = sp.getString("id", "");
        String access_token_secret = sp.getString("secret", "");

        url = Tool.getNewsDetailUri(access_token, access_token_secret, article_id);
        // Pre-initializes the WebView core; the log line records whether the core is ready yet.
        QbSdk.preInit(this, null);
        Log.d("logd", "QbSdk.isTbsCoreInited():" + QbSdk.isTbsCoreInited());

        webView = (WebView) findViewById(R.id.txWebview);
        iv_error = (ImageView) findViewById(R.id.iv_error);
        iv_error.setVisibility(View.GONE);
        webView.setWebChromeClient(new WebChromeClient() {
        });
        webView.getSettings().setPluginsEnabled(true);
        getWindow().setFormat(PixelFormat.TRANSLUCENT);

        // The parsed value is only logged; the branch below uses SDK_INT instead.
        int sysVersion = Integer.parseInt(android.os.Build.VERSION.SDK);
        Log.d("logd", "sys-API:" + sysVersion);

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // 5.0 and up: an HTTPS page loads no plain-HTTP parts
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(android.webkit.WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }
        // The client is installed before loadUrl, so the first navigation already goes through
        // these callbacks.
        WebViewClient webViewClient = new WebViewClient() {
            @Override
            public void onReceivedSslError(WebView webView, SslErrorHandler sslErrorHandler, SslError sslError) {
                // Any certificate error cancels that load instead of proceeding.
                sslErrorHandler.cancel();
            }

            @Override
            public void onReceivedError(WebView view, int errorCode,
                                        String description, String failingUrl) {
                // Reveals the error image laid out with the WebView; nothing in this activity
                // hides it again.
                iv_error.setVisibility(view.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView webView, String url) {
                super.onPageFinished(webView, url);
                Log.d("logd", "webview加载完成");
                // Unlocks the share button. It stays true for the life of the activity, even if a
                // later navigation fails.
                isPageFinish = true;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                Uri uri = Uri.parse(url);
                Log.d("logd", url);
                // 如果是跳转到该app的页面制定协议
                if (TextUtils.equals(uri.getScheme(), "jallevan")) {
                    Log.d("logd", uri.toString());
                    String action = uri.getHost();
                    // Hosts other than "login" fall through and nothing loads, because the method
                    // still returns true.
                    switch (action) {
                        case "login":
                            if (NewsDetail.this != null) {
                                SharedPreferences sp = NewsDetail.this.getSharedPreferences(
                                        "config", MODE_PRIVATE);
                                SharedPreferences.Editor editor = sp.edit();
                                // Clearing the whole "config" file drops the stored id and secret,
                                // so the next screen starts logged out.
                                editor.clear();
                                editor.commit();
                                NewsDetail.this.startActivity(
                                        new Intent(NewsDetail.this, LoginActivity.class));

                                // Called after startActivity, so the login screen is already
                                // requested before SysApplication.exit() runs.
                                SysApplication.getInstance().exit();
                            }
                            break;
                    }
                } else { // 否则还是正常的流程
                    // Every other link loads in this same WebView; returning true keeps the
                    // WebView from also loading it itself.
                    webView.loadUrl(url);
                }
                return true;
            }

            // Left empty: an HTTP error status does not show iv_error; only onReceivedError does.
            @Override
            public void onReceivedHttpError(WebView webView, WebResourceRequest webResourceRequest,
                                            WebResourceResponse webResourceResponse) {

            }

        };

        webView.setWebViewClient(webViewClient);
        webView.loadUrl(url);
        Log.d("logd", "url:" + url);

    }

    //检查是否文章是否存在
    private void checkDetail() {
        // QUENENAME is set in onCreate and handler in initHandler. If either is null, no request
        // goes out and the header stays empty.
        if (QUENENAME != null && handler != null) {
            if (!FEString.isFine(article_id)) {
                Toast.makeText(getApplicationContext(), "文章不存在!",
                        Toast.LENGTH_SHORT).show();
            }

            SharedPreferences sp = getSharedPreferences("config",
                    MODE_PRIVATE);
            // Timestamp in milliseconds as a decimal string. The same value goes out as app_ts and
            // into the signature, so the two match.
            String time = System.currentTimeMillis() + "";//毫秒数
            // The arguments after Fields.appUrl are key/value pairs of the query. app_signature is
            // the MD5 of the stored secret + Fields.app_secret + time; with no stored secret it is
            // the MD5 of Fields.app_secret + time. The reply is delivered to handler.
            FEHttpRequest.GetJson(QUENENAME, "check_news_detail", handler,
                    Fields.cache_expire_sec_0, Fields.appUrl, "module",
                    "article", "action", "short_detail", "article_id",
                    article_id, "appid", Fields.appid, "app_signature",
                    FEString.stringMD5(sp.getString("secret", "")
                            + Fields.app_secret + time), "app_ts", time,
                    "access_token", sp.getString("id", ""));
        }
    }


    //布局初始化
    private void init() {
        // These header views stay blank until handler receives the short_detail reply.
        title_icon = (ImageView) findViewById(R.id.title_icon);
        name = (TextView) findViewById(R.id.name);
        time = (TextView) findViewById(R.id.time);
        share = (TextView) findViewById(R.id.action);
        my_title = (TextView) findViewById(R.id.my_title);
        my_title.setText("资讯详情");

        //分享
        share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Shares whatever the share fields hold at tap time: empty strings unless a code
                // "0" reply carried a share_url.
                if (isPageFinish) {
                    SharedPreferences sp = getSharedPreferences("config",
                            MODE_PRIVATE);

                    //分享面板弹出
                    ShareUtils.showSharePop(getApplicationContext(), mActivity,
                            handler_favorite, share, getWindow(), false, "article_type",
                            article_type, "article_id", article_id, "QUENENAME",
                            QUENENAME, "imageUrl", imageUrl, "id", shareID,
                            "title", articleTitle, "secret",
                            sp.getString("secret", ""), "access_token",
                            sp.getString("id", ""), "shareUrl", shareUrl);
                }
            }
        });

        //点击标题回到顶部
        my_title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Scrolls the underlying view returned by getView() straight to the top, with no
                // animation.
                webView.getView().setScrollY(0);
            }
        });
    }


    private void initHandler() {
        handler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // Only the HTTP reply is acted on; all others are dropped.
                if (FEHttpRequest.RequestHandlerMessageId == msg.what) {
                    // For this message id, msg.obj is expected to be an FEHttpContent.
                    FEHttpContent feHttpContent = (FEHttpContent) msg.obj;
                    JSONObject resultJSONObject = feHttpContent.jsonObject;

                    if (feHttpContent == null || resultJSONObject == null) {
                        return;
                    }

                    // Each lookup walks the nested keys, for example data → obj_article_detail →
                    // share_url, and yields "none" when any key on the path is missing; the checks
                    // below treat "none" as absent.
                    String code = FEJson.GetStringDefault(resultJSONObject, "none", "code");
                    String message = FEJson.GetStringDefault(resultJSONObject, "none", "msg");
                    String share_url = FEJson.GetStringDefault(resultJSONObject, "none", "data", "obj_article_detail", "share_url");
                    String author_name = FEJson.GetStringDefault(resultJSONObject, "none", "data", "obj_article_detail", "author_name");
                    String author_avatar = FEJson.GetStringDefault(resultJSONObject, "none", "data", "obj_article_detail", "author_avatar");
                    String add_time = FEJson.GetStringDefault(resultJSONObject, "none", "data", "obj_article_detail", "add_time");
                    String title = FEJson.GetStringDefault(resultJSONObject, "none", "data", "obj_article_detail", "title");
                    String id = FEJson.GetStringDefault(resultJSONObject, "none", "data", "obj_article_detail", "id");
                    String image = FEJson.GetStringDefault(resultJSONObject, "none", "data", "obj_article_detail", "image");

                    Log.d("logd", "资讯详情：" + message);
                    Log.d("logd", "code " + code);
                    Log.d("logd", "分享链接：" + share_url);
                    Log.d("logd", "作者：" + author_name);
                    Log.d("logd", "头像：" + author_avatar);
                    Log.d("logd", "时间：" + add_time);

                    // An empty or "none" code or msg means the reply could not be read: a
                    // network-error toast shows and the header is left unchanged.
                    if (TextUtils.isEmpty(code) || TextUtils.isEmpty(message)) {
                        Toast.makeText(getApplication(), "网络错误",
                                Toast.LENGTH_SHORT).show();
                        return;
                    }

                    if (TextUtils.equals(code, "none")
                            || TextUtils.equals(message, "none")) {
                        Toast.makeText(getApplication(), "网络错误",
                                Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // Only "0" fills the header, and "60101" closes the screen. The five codes
                    // whose toast asks to log in again clear credentials through toLoginActivity.
                    // The three nine-digit negative codes only toast msg followed by the code. Any
                    // other code is ignored silently.
                    switch (code) {
                        case "0":
                            //设置作者
                            name.setText(author_name);

                            //设置时间
                            if (!add_time.equals("none")) {
                                time.setText(add_time);
                            }

                            //设置作者头像
                            if (!author_avatar.equals("none")) {
                                // The corner radius is half the icon's width, so a square icon
                                // renders as a circle; a width of 96 px gives radius 48. If the
                                // view has not been laid out yet, its width is 0 and the corners
                                // stay square.
                                DisplayImageOptions option = new DisplayImageOptions.Builder()
                                        .displayer(new RoundedBitmapDisplayer(title_icon.getWidth() / 2))
                                        .build();
                                ImageLoader.getInstance().displayImage(author_avatar, title_icon, option);
                            }

                            //设置分享地址
                            if (!share_url.equals("none")) {
                                // The four share fields change together, and only when share_url
                                // is present. A reply without it leaves them as they were, which
                                // is empty strings at start.
                                shareUrl = share_url;
                                articleTitle = title;
                                imageUrl = image;
                                shareID = id;
                            }
                            break;
                        case "60101":
                            Toast.makeText(getApplicationContext(), message + code,
                                    Toast.LENGTH_SHORT).show();
                            // Closes the detail screen after the toast; the toast uses the
                            // application context, so it outlives the activity.
                            finish();
                            break;
                        case "-999999999":
                            Toast.makeText(getApplicationContext(), message + code,
                                    Toast.LENGTH_SHORT).show();
                            break;
                        case "-999999998":
                            Toast.makeText(getApplicationContext(), message + code,
                                    Toast.LENGTH_SHORT).show();
                            break;
                        case "-999999997":
                            Toast.makeText(getApplicationContext(), message + code,
                                    Toast.LENGTH_SHORT).show();
                            break;
                        case "-9999":
                            Toast.makeText(getApplicationContext(), "登录信息出错,请重新登录" + code,
                                    Toast.LENGTH_SHORT).show();
                            // Clears the stored credentials and opens the login screen through
                            // toLoginActivity.
                            toLoginActivity();
                            break;
                        case "-9998":
                            Toast.makeText(getApplicationContext(), "登录信息出错,请重新登录" + code,
                                    Toast.LENGTH_SHORT).show();
                            toLoginActivity();
                            break;
                        case "-101":
                            Toast.makeText(getApplicationContext(), "登录信息出错,请重新登录" + code,
                                    Toast.LENGTH_SHORT).show();
                            toLoginActivity();
                            break;
                        case "-100":
                            Toast.makeText(getApplicationContext(), "登录信息出错,请重新登录" + code,
                                    Toast.LENGTH_SHORT).show();
                            toLoginActivity();
                            break;
                        case "100000":
                            Toast.makeText(getApplicationContext(), "登录信息出错,请重新登录" + code,
                                    Toast.LENGTH_SHORT).show();
                            toLoginActivity();
                            break;

                        // Codes not listed change nothing and show no toast.
                        default:

                            break;
                    }
                }
            }

        };

        // Parses replies the same way as handler, but maps each listed code to its own toast, and
        // unlisted codes show msg followed by the code.
        handler_favorite = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // Logs on every message, before the message id is checked.
                Log.d("logd", "收藏");
                if (FEHttpRequest.RequestHandlerMessageId == msg.what) {
                    FEHttpContent feHttpContent = (FEHttpContent) msg.obj;
                    JSONObject resultJSONObject = feHttpContent.jsonObject;
                    if (feHttpContent == null || resultJSONObject == null) {
                        return;
                    }

                    String code = FEJson.GetStringDefault(
                            resultJSONObject, "none", "code");
                    String message = FEJson.GetStringDefault(
                            resultJSONObject, "none", "msg");

                    Log.d("logd", code + "--" + message);

                    if (TextUtils.isEmpty(code) || TextUtils.isEmpty(message)) {
                        Toast.makeText(getApplication(), "网络错误", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    if (TextUtils.equals(code, "none") || TextUtils.equals(message, "none")) {
                        Toast.makeText(getApplication(), "网络错误", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // Codes 10000, -9999, -9998, -101 and -100 also end the session through
                    // toLoginActivity; all other codes only toast.
                    switch (code) {
                        case "0":
                            Toast.makeText(getApplication(), "收藏成功", Toast.LENGTH_SHORT).show();
                            break;
                        case "9000":
                            Toast.makeText(getApplication(), "未定义的返回码", Toast.LENGTH_SHORT).show();
                            break;
                        case "10000":
                            Toast.makeText(getApplication(), "无效用户", Toast.LENGTH_SHORT).show();
                            toLoginActivity();
                            break;
                        case "90100":
                            Toast.makeText(getApplication(), "没有传入文章ID", Toast.LENGTH_SHORT).show();
                            break;
                        case "90700":
                            Toast.makeText(getApplication(), "原文已经被删除了", Toast.LENGTH_SHORT).show();
                            break;
                        case "90200":
                            Toast.makeText(getApplication(), "没有传入文章类型", Toast.LENGTH_SHORT).show();
                            break;
                        case "90201":
                            Toast.makeText(getApplication(), "文章类型不存在", Toast.LENGTH_SHORT).show();
                            break;
                        case "90300":
                            Toast.makeText(getApplication(), "原文不存在", Toast.LENGTH_SHORT).show();
                            break;
                        case "90400":
                            Toast.makeText(getApplication(), "添加收藏失败", Toast.LENGTH_SHORT).show();
                            break;
                        case "90600":
                            Toast.makeText(getApplication(), "文章已经被收藏过了", Toast.LENGTH_SHORT).show();
                            break;
                        case "-999999999":
                            Toast.makeText(getApplication(), "模块不存在", Toast.LENGTH_SHORT).show();
                            break;
                        case "-999999998":
                            Toast.makeText(getApplication(), "未知异常", Toast.LENGTH_SHORT).show();
                            break;
                        case "-999999997":
                            Toast.makeText(getApplication(), "模块方法未定义", Toast.LENGTH_SHORT).show();
                            break;
                        case "-9999":
                            Toast.makeText(getApplication(), "无效的access_token", Toast.LENGTH_SHORT).show();
                            toLoginActivity();
                            break;
                        case "-9998":
                            Toast.makeText(getApplication(), "无效的app_signature", Toast.LENGTH_SHORT).show();
                            toLoginActivity();
                            break;
                        case "-101":
                            Toast.makeText(getApplication(), "appid被禁止", Toast.LENGTH_SHORT).show();
                            toLoginActivity();
                            break;
                        case "-100":
                            Toast.makeText(getApplication(), "无效的appid", Toast.LENGTH_SHORT).show();
                            toLoginActivity();
                            break;
                        default:
                            Toast.makeText(getApplicationContext(), message + code,
                                    Toast.LENGTH_SHORT).show();
                            break;
                    }
                }
            }

        };

    }

    /**
     * Ends the session: wipes "config", signs the analytics profile off, opens LoginActivity, then
     * finishes the activity held in MainActivity.main and this one. MainActivity.main must be
     * non-null when this runs.
     */
    private void toLoginActivity() {
        if (this != null) {
            SharedPreferences sp = getSharedPreferences(
                    "config", MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            editor.clear();
            editor.commit();

            // Ends the analytics profile tied to the account whose credentials were just cleared.
            MobclickAgent.onProfileSignOff();
            startActivity(
                    new Intent(this, LoginActivity.class));
            MainActivity.main.finish();
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // Runs before super.onDestroy(), and is skipped when onCreate never reached
        // startMessageQueue.
        if (isStartMessageQueue && QUENENAME != null) {
            FEMessageQueue.stopMessageQueue(QUENENAME);
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The page end is recorded before the session pause, mirroring onResume, which starts the
        // page after resuming; both use the simple class name "NewsDetail" as the page name.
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

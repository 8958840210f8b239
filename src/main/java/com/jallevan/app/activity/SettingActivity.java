/*
 * Settings screen that shows and clears the app's cache size, flips two notification switches kept
 * in the "config" preferences, asks the server for a newer version, opens the profile,
 * phone-binding, help and about screens, and logs the user out. onCreate starts a message queue
 * named after this instance, and both network requests post under that name until onDestroy stops
 * it. init must run before grantCache, because grantCache writes the size into tv_cache, which
 * init looks up. Clearing the cache deletes files on a worker thread that reports to handler. Each
 * message handler receives closes the loading box and clears isShowing, which onBackPressed checks
 * before letting the user leave. Version-check replies arrive on update_handler_setting, which
 * init builds.
 */
package com.jallevan.app.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.jallevan.app.R;
import com.jallevan.app.activity.change_pro.ChangeProfile;
import com.jallevan.app.activity.setting.BindPhone;
import com.jallevan.app.utils.Fields;
import io.common.utils.GetFileSizeUtil;
import io.common.utils.PermissionUtil;
import com.jallevan.app.utils.PictureUtil;
import com.jallevan.app.utils.ProgressLoading;
import com.jallevan.app.utils.SysApplication;
import com.jallevan.app.widget.HelpDialog;
import com.jallevan.app.widget.ShowUpdateDialog;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.tencent.android.tpush.XGPushManager;
import com.tencent.bugly.crashreport.CrashReport;
import com.tencent.smtt.sdk.QbSdk;
import com.umeng.analytics.MobclickAgent;

import java.io.File;

import org.json.JSONObject;

import sccp.fecore.base.FEJson;
import sccp.fecore.base.FEString;
import sccp.fecore.http.FEHttpContent;
import sccp.fecore.http.FEHttpRequest;
import sccp.fecore.notify.FEMessageQueue;
import sccp.fecore.storage.FEStdData;
import sccp.utils.AppUtil;

/**
 * Every tappable row and switch on this screen is routed through onClick, which dispatches on the
 * view id.
 */
public class SettingActivity extends BaseActivity implements View.OnClickListener {

    /**
     * 界面控件
     *
     */
    private TextView btnChangePro;
    private TextView btnChangePwd;
    private TextView btnAbout;
    private TextView btnBack,tv_help,tv_phone;
    private TextView btnClearCache;
    private TextView btnLogout;
    private ImageView btnNewMsg;
    private ImageView btnNoRece;
    private TextView tv_cache;
    private LinearLayout parentLayout;
    /**
     * init makes this row visible only when the stored flag show_check_upgrade equals "1";
     * otherwise it keeps the visibility set in the layout.
     */
    private TextView btnUpdate;        /**版本更新*/
    /**
     * Assigned in showHelpWindow just before it is handed to HelpDialog, so it is null until the
     * help row has been tapped once.
     */
    Activity activity;


    /**
     * Opened once in onCreate on the "config" file and read by init, noReceMsg and newMsgNotify.
     */
    private SharedPreferences sp;
    /**
     * One editor is created in onCreate and reused by both switch methods for every commit.
     */
    private SharedPreferences.Editor editor;
    /**
     * 消息队列名
     */
    private String QUENENAME = null;                        //消息队列
    /**
     * what value the cache-clearing thread posts to handler after it has deleted the cache
     * folders.
     */
    private int FRESH_CODE = 0x1;                          //数据响应(成功)--删除缓存
    /**
     * what value posted when the cache path is unusable or a deletion throws; it can be sent more
     * than once in a single clear.
     */
    private int FRESH_CODE_ERR = 0x2;                      //数据响应(失败)--删除缓存
    /**
     * Set to true when the clear-cache loading box appears and back to false when handler
     * processes a message; while it is true, onBackPressed swallows the back key.
     */
    private boolean isShowing = false;                   //判断加载框是否显示

    /**
     * Created in init rather than here, and passed to FEHttpRequest.PostJson by checkForUpdate so
     * the version reply comes back to it.
     */
    private Handler update_handler_setting;                //检查版本更新

    /**
     * 数据响应
     */
    private Handler handler = new Handler() {

        // The Handler is built during field initialisation, so it is tied to the thread that
        // constructs the activity, and messages from the worker thread in clearCache are handled
        // there. The logout request in showPopupWindow also delivers its reply here; any message,
        // whatever its what value, runs the shared closing steps at the end.
        @Override
        public void handleMessage(Message msg) {

            // Only the success code resets the label and shows the toast; the real size is not
            // recomputed here.
            if (msg.what == FRESH_CODE) {
                tv_cache.setText("0B");
                Toast.makeText(getApplicationContext(), "清除缓存完毕", Toast.LENGTH_SHORT).show();
            }
            // On FRESH_CODE_ERR only the shared steps below run, so the size label keeps whatever
            // value it showed before the clear.
            if (msg.what == FRESH_CODE_ERR) {

            }
            //删除缓存进度框
            if (SettingActivity.this != null && !SettingActivity.this.isFinishing()) {
                // The loading box is cancelled only while the activity is still alive; onDestroy
                // cancels it separately when the screen is closing.
                ProgressLoading.cancelLoading();
            }
            // Cleared for every message, so back navigation works again even after a failed clear.
            isShowing = false;  //修改标志位

        }
    };

    /**
     * 消息队列
     */
    protected boolean isStartMessageQueue = false;

    /**
     * 权限请求码
     */
    private int REQUEST_STORAGE = 1001;

    /**
     * Holds the confirmation dialog built in clearCache. Its button listeners dismiss it through
     * this field, which builder.show() fills before any button can be tapped; onDestroy dismisses
     * it if it is still showing.
     */
    Dialog dialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_setting);
        SysApplication.getInstance().addActivity(this);

        // The class name is joined with this instance's hash code, so two open instances of this
        // screen get different queue names. Both PostJson calls pass this name, and onDestroy
        // stops the queue under the same name.
        QUENENAME = getClass().getName() + this.hashCode();                          //设置消息队列名称
        FEMessageQueue.startMessageQueue(QUENENAME);                                   //开启消息队列
        // onDestroy stops the queue only when this flag is true.
        isStartMessageQueue = true;

        // The same "config" file is read again by checkForUpdate for the secret and id, and the
        // logout action clears it completely.
        sp = getSharedPreferences("config", Activity.MODE_PRIVATE);
        editor = sp.edit();

        // init must come first: grantCache, called below, sets text on tv_cache, which init finds.
        init();
        //判断权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            //判断是否有外部存储读写权限
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED &&
                    ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            == PackageManager.PERMISSION_GRANTED) {
                // With both storage permissions already granted, the cache size is computed right
                // away.
                grantCache();
            } else {
                // Otherwise the answer comes back in onRequestPermissionsResult with
                // REQUEST_STORAGE. Until then tv_cache shows the "0B" set by init, and the
                // clear-cache row has no click listener, because grantCache attaches it.
                ActivityCompat.requestPermissions(this, new String[]{
                                Manifest.permission.READ_EXTERNAL_STORAGE,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        REQUEST_STORAGE);
            }
        } else {
            // Below Android M, storage permissions are granted at install time, so the size is
            // read directly.
            grantCache();
        }


    }

    /**
     * 获取缓存
     */
    private void grantCache() {
        // The clear-cache listener is attached here and not in init, so the row responds only
        // after the storage permission is granted.
        btnClearCache = (TextView) findViewById(R.id.tv_clear_cache);
        btnClearCache.setOnClickListener(this);
        // The size text ".00B" (nothing cached) is shown as "0B". Otherwise getCacheSize runs a
        // second time for the text shown.
        if (getCacheSize().equals(".00B")) {
            tv_cache.setText("0B");
        } else {
            tv_cache.setText(getCacheSize());
        }
    }





    /**
     * 事件监听
     */
    private void init() {
        btnBack = (TextView) findViewById(R.id.tv_back);

        btnChangePro = (TextView) findViewById(R.id.tv_change_pro);
        btnChangePwd = (TextView) findViewById(R.id.tv_change_pwd);
        btnAbout = (TextView) findViewById(R.id.tv_about);
        btnLogout = (TextView) findViewById(R.id.tv_logout);
        tv_cache = (TextView) findViewById(R.id.tv_cache);
        parentLayout = (LinearLayout) findViewById(R.id.setting_layout);
        btnNewMsg = (ImageView) findViewById(R.id.iv_new_msg);
        btnNoRece = (ImageView) findViewById(R.id.iv_no_rece);

        btnUpdate = (TextView) findViewById(R.id.tv_update);
        tv_help = (TextView) findViewById(R.id.tv_help);
        tv_phone = (TextView) findViewById(R.id.tv_phone);

        //设置监听
        btnBack.setOnClickListener(this);
        btnChangePro.setOnClickListener(this);
        btnChangePwd.setOnClickListener(this);
        btnNewMsg.setOnClickListener(this);
        btnNoRece.setOnClickListener(this);
        btnAbout.setOnClickListener(this);
        btnLogout.setOnClickListener(this);
        btnUpdate.setOnClickListener(this);
        tv_help.setOnClickListener(this);
        tv_phone.setOnClickListener(this);

        //获取新消息通知及免打扰设置信息
        if (sp.getBoolean("msgNotify", true)) {
            btnNewMsg.setImageResource(R.mipmap.switch_on_normal);
        } else {
            btnNewMsg.setImageResource(R.mipmap.switching_off);
        }
        // The image shown here is only a reflection of the stored value; noReceMsg later flips the
        // stored value and then the image.
        if (sp.getBoolean("noRece", true)) {
            btnNoRece.setImageResource(R.mipmap.switch_on_normal);
        } else {
            btnNoRece.setImageResource(R.mipmap.switching_off);
        }

        //检查版本更新设置是否显示
        if (TextUtils.equals(sp.getString("show_check_upgrade", "0"), "1")) {
            // Any stored value other than "1", including the default "0", leaves the update row as
            // the layout defines it.
            btnUpdate.setVisibility(View.VISIBLE);
        }

        //缓存
        tv_cache.setText("0B");

        //检查更新
        update_handler_setting = new Handler() {

            // Handles the reply to checkForUpdate; only FEHttpRequest.RequestHandlerMessageId is
            // acted on, and every other what value falls through to the empty default.
            @Override
            public void handleMessage(Message msg) {

                //执行父类方法
                super.handleMessage(msg);

                switch (msg.what) {
                    //检查版本更新的请求结果
                    case FEHttpRequest.RequestHandlerMessageId: {

                        //解析反馈信息
                        FEHttpContent content = (FEHttpContent) msg.obj;
                        // A missing reply or one without parsed JSON ends the handling silently,
                        // with no toast.
                        JSONObject resultJSONObject = content == null ? null : content.jsonObject;

                        if (content == null || resultJSONObject == null) {
                            return;
                        }
                        Log.d("logd", "resultJSONObject=" + resultJSONObject);
                        //解析code与msg
                        String code = FEJson.GetStringDefault(resultJSONObject, "none", "code");
                        String msgs = FEJson.GetStringDefault(resultJSONObject, "none", "msg");
                        //解析data内容
                        String version_name = FEJson.GetStringDefault(resultJSONObject, "none", "data", "obj_version", "version_name");
                        String version_code = FEJson.GetStringDefault(resultJSONObject, "none", "data", "obj_version", "version_code");
                        String version_string = FEJson.GetStringDefault(resultJSONObject, "none", "data", "obj_version", "version_string");
                        String download_url = FEJson.GetStringDefault(resultJSONObject, "none", "data", "obj_version", "download_url");
                        String is_force_update = FEJson.GetStringDefault(resultJSONObject, "none", "data", "obj_version", "is_force_update");
                        //通过is_latest判断是否已经是最新版本
                        int is_latest = FEJson.GetInt(resultJSONObject, 0, "data", "obj_version", "is_latest");
                        Log.d("logd", msgs);
                        Log.d("logd", "code:" + code);
                        Log.d("logd", "version_name:" + version_name);
                        Log.d("logd", "version_code:" + version_code);
                        Log.d("logd", "version_string:" + version_string);
                        Log.d("logd", "download_url:" + download_url);
                        Log.d("logd", "is_force_update:" + is_force_update);
                        Log.d("logd", "is_latest:" + is_latest);

                        // An empty code or msg and a missing one (read as "none") both end in the
                        // same network-error toast, so a reply lacking msg is rejected even when
                        // code is "0".
                        if (TextUtils.isEmpty(code) || TextUtils.isEmpty(msgs)) {
                            Toast.makeText(getApplication(), "网络错误", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        if (TextUtils.equals(code, "none") || TextUtils.equals(msgs, "none")) {
                            Toast.makeText(getApplication(), "网络错误", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        SharedPreferences sp = getSharedPreferences("config", Activity.MODE_PRIVATE);
                        sp.edit();
                        // code "0" is success and may open the update dialog; "150101" and
                        // "150102" both only report that the app is current; three negative codes
                        // and "150103" show fixed messages.
                        switch (code) {
                            //数据更新成功
                            case "0":
                                // For code "0" without a usable download_url nothing at all is
                                // shown. Because is_latest defaults to 0, a reply with a URL but
                                // no is_latest field opens the update dialog.
                                if (!FEString.isFine(download_url)) {
                                    return;
                                }
                                //检测版本更新
                                if (is_latest == 0) {
                                    //显示更新弹窗dialog
                                    new ShowUpdateDialog(getApplicationContext(), SettingActivity.this, btnLogout, getWindow(), is_latest, "version_name", version_name,
                                            "version_code", version_code, "version_string", version_string, "download_url", download_url, "is_force_update", is_force_update);
                                } else {
                                    Toast.makeText(getApplicationContext(), "当前已为最新版本", Toast.LENGTH_SHORT).show();
                                }
                                break;
                            //已经是最新版本了
                            case "150102":
                                Toast.makeText(getApplicationContext(), "当前已为最新版本", Toast.LENGTH_SHORT).show();
                                break;
                            case "150101":
                                Toast.makeText(getApplicationContext(), "当前已为最新版本", Toast.LENGTH_SHORT).show();
                                break;
                            //模块不存在
                            case "-999999999":
                                Toast.makeText(getApplication(), "模块不存在-999999999", Toast.LENGTH_SHORT).show();
                                break;
                            //未知异常
                            case "-999999998":
                                Toast.makeText(getApplication(), "未知异常-999999998", Toast.LENGTH_SHORT).show();
                                break;
                            //模块方法未定义
                            case "-999999997":
                                Toast.makeText(getApplication(), "模块方法未定义-999999997", Toast.LENGTH_SHORT).show();
                                break;
                            //模块方法未定义
                            case "150103":
                                Toast.makeText(getApplication(), "模块方法未定义150103", Toast.LENGTH_SHORT).show();
                                break;
                            // Any other code shows the server's msg followed directly by the code,
                            // e.g. msg "fail" and code "123" give "fail123".
                            default:
                                Toast.makeText(getApplication(), msgs + code, Toast.LENGTH_SHORT).show();
                                break;
                        }

                        break;
                    }

                    default:
                        break;
                }
            }
        };
    }


    /**
     * Leaving is blocked only during a cache clear; every other back press behaves normally.
     */
    @Override
    public void onBackPressed() {
        Log.d("logd", "isShowing=" + isShowing);
        if (isShowing) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        // Ids not listed fall through to the empty default.
        switch (v.getId()) {
            case R.id.tv_back:
                finish();
                break;
            case R.id.tv_change_pro:
                //编辑个人资料
                if (SettingActivity.this != null) {
                    startActivity(new Intent(SettingActivity.this, ChangeProfile.class));
                }
                break;

            //联系客服
            case R.id.tv_help:
                showHelpWindow();
                break;

            case R.id.tv_phone:
                //跳转手机绑定界面
                toBangPhone();
                break;

            //版本更新
            case R.id.tv_update:
                checkForUpdate();
                break;

            //新消息通知开关
            case R.id.iv_new_msg:
                newMsgNotify();
                break;
            //夜间免打扰开关
            case R.id.iv_no_rece:
                noReceMsg();
                break;

            case R.id.tv_about:
                //关于
                if (SettingActivity.this != null) {
                    startActivity(new Intent(SettingActivity.this, AboutActivity.class));
                }
                break;

            case R.id.tv_clear_cache:
                //清除缓存
                clearCache();
                break;

            case R.id.tv_logout:
                //退出登录
                showPopupWindow();
                break;

            default:
                break;
        }
    }

    /**
     * 方法描述: 跳转手机绑定界面
     *
     * @method
     */
    private void toBangPhone(){
        if(SettingActivity.this!=null) {
            startActivity(new Intent(SettingActivity.this, BindPhone.class));
        }
    }


    /**
     * 方法描述: 显示帮助窗口
     *
     * @method
     */
    private void showHelpWindow() {
        // Refreshed on every tap before it is passed, together with the inflated kefu_dialog view,
        // to HelpDialog.
        activity = SettingActivity.this;
        View view = getLayoutInflater().inflate(R.layout.kefu_dialog, null);
        new HelpDialog(SettingActivity.this, view, activity, btnBack);
    }

    /**
     * 方法描述: 清除缓存
     *
     * @method
     */
    private void clearCache() {

        // Only builds and shows the confirmation; deletion starts when the confirm button is
        // tapped.
        AlertDialog.Builder builder = new AlertDialog.Builder(SettingActivity.this);
        builder.setCancelable(true);
        View view = LayoutInflater.from(SettingActivity.this).inflate(R.layout.alert_dialog_two, null);
        TextView title = (TextView) view.findViewById(R.id.title);
        TextView version_msg = (TextView) view.findViewById(R.id.version_msg);
        TextView d_cancel = (TextView) view.findViewById(R.id.d_cancel);
        TextView d_sub = (TextView) view.findViewById(R.id.d_sub);
        title.setText("提示");
        version_msg.setText("清除缓存将会影响体验效果\n确定清除？");
        builder.setView(view);
        d_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // dialog is set by builder.show() at the end of this method, before the user can
                // tap.
                dialog.dismiss();
            }
        });
        d_sub.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The confirmation closes first, then the loading box appears and isShowing is
                // set, so back is blocked until handler receives a message.
                dialog.dismiss();
                //删除缓存进度
                Activity activity = SettingActivity.this;
                // The loading box is anchored on the clear-cache row and uses this activity's
                // window.
                ProgressLoading.showLoading(getApplicationContext(), activity, btnClearCache, getWindow());
                isShowing = true;
                //清除webview缓存
                try {
                    // These library cache clears run on the main thread before the worker starts.
                    // A failure is logged and reported through CrashReport, and the file deletion
                    // below still goes ahead.
                    QbSdk.clearAllWebViewCache(SettingActivity.this, true);
                    //清除Universal-image-loader的缓存
                    ImageLoader.getInstance().clearDiskCache();
                    ImageLoader.getInstance().clearMemoryCache();
                } catch (Throwable t) {
                    Log.e("logd", "####清除缓存异常####");
                    CrashReport.postCatchedException(t);
                }

                // Kept so the worker thread can close the screen when internal deletion fails.
                final Activity context = SettingActivity.this;
                //开启线程删除缓存
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        //休眠以使进度框显示的时间长一点
                        try {
                            // An interrupt only cuts the wait short; deletion still continues.
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        //删除缓存
                        FEStdData.cleanById("FEHTTP");                             //清除FEHTTP数据

                        /***删除缓存文件目录--过程中只处理exception导致缓存未删除***/

                        String cachePath = getCacheDir().getPath();
                        // An unusable internal cache path sends only FRESH_CODE_ERR, and none of
                        // the folders are touched.
                        if (!FEString.isFine(cachePath)) {
                            Message message = Message.obtain();
                            message.what = FRESH_CODE_ERR;
                            handler.sendMessage(message);
                        } else {
                            File fileDir = new File(cachePath);
                            // The same three locations that getCacheSize adds up are deleted here:
                            // the external cache, app_webview under /data/data/<package>, and the
                            // internal cache directory.
                            File app_webView = new File("/data/data/" + getPackageName() + "/app_webview");
                            //删除SD-cache
                            if (Environment.getExternalStorageState().equals(
                                    Environment.MEDIA_MOUNTED)) {
                                // The external cache is handled only when external storage is
                                // mounted.
                                String cachePathSD = getExternalCacheDir().getPath();
                                Log.d("logd", "SD-CACHE: " + cachePathSD);
                                if (FEString.isFine(cachePathSD)) {
                                    File fileDirSD = new File(cachePathSD);
                                    try {
                                        // As in getCacheSize, the folder is created first if it is
                                        // missing, so the delete call always gets an existing
                                        // directory.
                                        if (!fileDirSD.exists()) {
                                            fileDirSD.mkdirs();
                                        }
                                        PictureUtil.deleteDir(fileDirSD);
                                    } catch (Exception e) {
                                        Log.d("logd", "获取文件夹大小出错" + e.toString());
                                        Message message = Message.obtain();
                                        message.what = FRESH_CODE_ERR;
                                        handler.sendMessage(message);
                                        e.printStackTrace();
                                    }
                                }
                            }
                            //遍历删除app_cache
                            try {
                                //如果有内置的app_webview文件夹
                                if (app_webView.exists()) {
                                    // app_webview is deleted before the internal cache, so a
                                    // failure there skips the internal cache.
                                    PictureUtil.deleteDir(app_webView);
                                }
                                PictureUtil.deleteDir(fileDir);
                            } catch (Exception ex) {
                                Log.d("logd", "删除缓存出错" + ex.toString());
                                Message message = Message.obtain();
                                message.what = FRESH_CODE_ERR;
                                handler.sendMessage(message);
                                // A failure deleting the internal cache or app_webview also closes
                                // this screen, and reports no success.
                                context.finish();
                                return;
                            }

                            // This is reached even after the external-cache catch above has
                            // posted FRESH_CODE_ERR, so the handler then gets both messages. The
                            // later FRESH_CODE sets the label to "0B".
                            Message message = Message.obtain();
                            // The success message is sent only after the internal deletions did
                            // not throw.
                            message.what = FRESH_CODE;
                            handler.sendMessage(message);
                        }

                    }

                }).start();
            }
        });
        // show() both creates and displays the dialog; the returned Dialog is stored for the
        // button listeners and for onDestroy.
        dialog = builder.show();
    }

    /**
     * 方法描述: 检查版本更新
     *
     * @method
     */
    private void checkForUpdate() {

        // Any exception while building or sending the request is only logged; no toast is shown.
        try {
            //更新方法
            if (QUENENAME != null && update_handler_setting != null) {
                // Missing secret or id are read as empty strings and still sent.
                SharedPreferences sp = getSharedPreferences("config", Activity.MODE_PRIVATE);
                String access_token_secret = sp.getString("secret", "");
                String access_token_id = sp.getString("id", "");

                // The same millisecond string is used both inside the MD5 signature (stored secret
                // + Fields.app_secret + time) and as app_ts.
                String time = System.currentTimeMillis() + "";

                // The request is tagged "check_android_setting" on this instance's queue, and its
                // reply goes to update_handler_setting; version_code is this app's current version
                // code.
                FEHttpRequest.PostJson(QUENENAME, "check_android_setting", update_handler_setting,
                        Fields.cache_expire_sec_0,
                        Fields.appUrl,
                        "module",       "appVersion",
                        "action",       "check_android",
                        "appid",        Fields.appid,
                        "app_signature",FEString.stringMD5(access_token_secret + Fields.app_secret + time),
                        "access_token", access_token_id,
                        "app_ts",       time,
                        "version_code", AppUtil.getVerCode(this) + ""
                );
                Log.d("logd", "--version_code=" + AppUtil.getVerCode(this) + "");
                Log.d("logd", "--version_name=" + AppUtil.getVerName(this) + "");
            }
        } catch (Exception e) {
            Log.d("logd", "###MianActivity获取更新信息出错### " + e.toString());
        }
    }

    /**
     * 方法描述: 获取当前缓存大小
     *
     * @method
     */
    private String getCacheSize() {
        // Returns an empty string when the internal cache path is unusable; otherwise it returns
        // the formatted sum of three folder sizes.
        String filesize = "";
        String cachePath = getCacheDir().getPath();
        Log.d("logd", cachePath);
        if (!FEString.isFine(cachePath)) {
            filesize = "";
        } else {
            File fileDir = new File(cachePath);
            // The app_webview folder is addressed by a fixed /data/data/<package> path, the same
            // one clearCache deletes.
            File app_webView = new File("/data/data/" + getPackageName() + "/app_webview");
            // Each part starts at 0 and stays 0 when it cannot be measured, so a failure lowers
            // the total instead of aborting.
            long size = 0;
            long sizeSD = 0;
            long app_webview_size = 0;
            //获取SD-cache
            if (Environment.getExternalStorageState().equals(
                    Environment.MEDIA_MOUNTED)) {
                String cachePathSD = getExternalCacheDir().getPath();
                Log.d("logd", "SD-CACHE: " + cachePathSD);
                if (FEString.isFine(cachePathSD)) {
                    File fileDirSD = new File(cachePathSD);
                    try {
                        //如果目录不存在则新建
                        if (!fileDirSD.exists()) {
                            // A missing external cache folder is created, so its size reads as
                            // empty rather than failing.
                            fileDirSD.mkdirs();
                        }
                        sizeSD = GetFileSizeUtil.getFileSize(fileDirSD);
                        Log.d("logd", "sizeSD: " + sizeSD);
                    } catch (Exception e) {
                        Log.d("logd", "获取文件夹大小出错" + e.toString());
                        e.printStackTrace();
                    }
                }
            }
            //获取app_cache大小
            try {
                //如果有内置的app_webview文件夹
                if (app_webView.exists()) {
                    app_webview_size = GetFileSizeUtil.getFileSize(app_webView);
                }
                // Because app_webview and the internal cache share one try block, an exception
                // measuring app_webview also leaves size at 0.
                size = GetFileSizeUtil.getFileSize(fileDir);
                Log.d("logd", "size: " + size);
            } catch (Exception ex) {
                Log.d("logd", "获取文件夹大小出错" + ex.toString());
                ex.printStackTrace();
            }
            // The three byte counts are added before formatting, e.g. 1024 + 512 + 0 passes 1536
            // to FormetFileSize.
            filesize = GetFileSizeUtil.FormetFileSize(size + sizeSD + app_webview_size);
        }
        return filesize;
    }

    /**
     * 方法描述: 免打扰是否开启
     *
     * @method
     */
    private void noReceMsg() {
        // The stored value is flipped first, and the switch image changes only when commit()
        // reports success, so the image never shows a value that failed to save. With the key
        // missing, the default true makes the first tap turn it off.
        if (sp.getBoolean("noRece", true)) {
            editor.putBoolean("noRece", false);
            Boolean succeed = editor.commit();
            if (succeed) {
                btnNoRece.setImageResource(R.mipmap.switching_off);
            }
        } else {
            editor.putBoolean("noRece", true);
            Boolean succeed = editor.commit();
            if (succeed) {
                btnNoRece.setImageResource(R.mipmap.switch_on_normal);
            }
        }
    }

    /**
     * 方法描述: 新消息通知是否开启
     *
     * @method
     */
    private void newMsgNotify() {

        // Same pattern as noReceMsg, for the msgNotify key: the image follows the stored value
        // only after a successful commit.
        if (sp.getBoolean("msgNotify", true)) {
            editor.putBoolean("msgNotify", false);
            Boolean succeed = editor.commit();
            if (succeed) {
                btnNewMsg.setImageResource(R.mipmap.switching_off);
            }
        } else {
            editor.putBoolean("msgNotify", true);
            Boolean succeed = editor.commit();
            if (succeed) {
                btnNewMsg.setImageResource(R.mipmap.switch_on_normal);
            }
        }
    }

    /**
     * 方法描述: 显示弹窗--退出登录
     *
     * @method
     */
    private void showPopupWindow() {
        // 加载popupWindow的布局文件
        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The popup layout has its own cancel and logout buttons, found further down through this
        // view.
        final View view = layoutInflater.inflate(R.layout.pop_logout, null);
        // 申明并new一个PopopWindow对象
        final PopupWindow popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        /** 设置popupWindow显示的模式 */
        popupWindow.setFocusable(true);
        ColorDrawable dw = new ColorDrawable(0xb0000000);
        popupWindow.setBackgroundDrawable(dw);
        // 设置动画效果
        popupWindow.setAnimationStyle(R.style.add_new_style);

        // Shown at the bottom of the window, anchored on the logout row of the settings layout.
        popupWindow.showAtLocation((View) findViewById(R.id.tv_logout), Gravity.BOTTOM, 0, 0);
        //设置屏幕透明度
        WindowManager.LayoutParams params = getWindow().getAttributes();
        // The activity window is dimmed to 40% opacity while the popup is open; the dismiss
        // listener sets it back to 1.
        params.alpha = 0.4f;
        getWindow().setAttributes(params);

        //弹窗消失监听
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            // 在dismiss中恢复透明度
            @Override
            public void onDismiss() {
                WindowManager.LayoutParams params = SettingActivity.this.getWindow().getAttributes();
                params.alpha = 1f;
                SettingActivity.this.getWindow().setAttributes(params);
            }
        });

        TextView cancel = (TextView) view.findViewById(R.id.tv_cancel);
        TextView logout = (TextView) view.findViewById(R.id.tv_logout);
        // Cancel only dismisses the popup; dismissing triggers the listener that restores the
        // window opacity.
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popupWindow.dismiss();
            }
        });
        logout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //销毁主页，取消通知
                if (SettingActivity.this != null && MainActivity.main!=null) {
                    SharedPreferences sp = getSharedPreferences("config", Activity.MODE_PRIVATE);
                    String time = System.currentTimeMillis() + "";

                    //退出登录的http请求
                    FEHttpRequest.PostJson(QUENENAME, "logout", handler,
                            Fields.cache_expire_sec_0,
                            Fields.appUrl,
                            "module", Fields.user,
                            "action", Fields.logout,
                            "appid", Fields.appid,
                            "app_signature", FEString.stringMD5(sp.getString("secret", "") + Fields.app_secret + time),
                            "app_ts", time
                    );
                    //清除配置
                    SharedPreferences.Editor editor1 = sp.edit();
                    // clear() removes every key in "config", including secret, id and both switch
                    // settings, so the next login starts from the defaults.
                    editor1.clear();
                    editor1.commit();

                    // Push registration is removed and the analytics profile signed off before the
                    // screens change.
                    XGPushManager.unregisterPush(SettingActivity.this);
                    Toast.makeText(getApplicationContext(), "退出登录", Toast.LENGTH_SHORT).show();
                    popupWindow.dismiss();
                    MobclickAgent.onProfileSignOff();
                    // LoginActivity is started before this screen and the main screen are
                    // finished.
                    Intent intent = new Intent(SettingActivity.this, LoginActivity.class);
                    startActivity(intent);
                    finish();
                    MainActivity.main.finish();

                }
            }
        });


    }

    /**
     * 方法描述: 权限回调
     *
     * @method
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only REQUEST_STORAGE is handled here. Other request codes go to the base class.
        if (requestCode == REQUEST_STORAGE) {
            // Only when the permissions are granted does the clear-cache row get its listener and
            // the real size.
            if (PermissionUtil.verifyPermissions(grantResults)) {
                grantCache(); //获取缓存大小
            } else {
                // On refusal the label keeps "0B" and the clear-cache row stays without a
                // listener.
                Log.i("logd", "没有相关权限，获取缓存信息失败");
                Toast.makeText(getApplicationContext(), "没有相关权限，获取缓存信息失败", Toast.LENGTH_LONG).show();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }


    /**
     * 退出消息
     */
    @Override
    protected void onDestroy() {

        //如果成功启动了消息队列则要关闭
        if (QUENENAME != null && isStartMessageQueue) {
            //结束消息队列
            FEMessageQueue.stopMessageQueue(QUENENAME);
        }

        // Loading and the confirmation dialog are closed before super.onDestroy, so neither stays
        // attached to the finished window.
        if (this != null) {
            ProgressLoading.cancelLoading();
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
            super.onDestroy();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Analytics page timing is ended under the simple class name, paired with the start in
        // onResume.
        MobclickAgent.onPageEnd(this.getClass().getSimpleName());
        MobclickAgent.onPause(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The page name here must match the one used in onPause for the page timing to pair up.
        MobclickAgent.onPageStart(this.getClass().getSimpleName());
        MobclickAgent.onResume(this);
    }


}

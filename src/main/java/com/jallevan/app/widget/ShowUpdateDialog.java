/*
 * Shows an app-update prompt in a popup over a dimmed activity and, when the user confirms, queues
 * the new package with the system DownloadManager. The constructor reads key/value arguments into
 * fields and then builds the popup, so the popup text reflects them. In forced mode ("1")
 * cancelling exits the app, while confirming keeps the popup open as a progress view. That view is
 * fed by a ContentObserver that queries the download by the id download() stored. In optional mode
 * cancelling stores the day of month and confirming closes the popup.
 */
package com.jallevan.app.widget;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.jallevan.app.R;
import com.jallevan.app.utils.SysApplication;
import com.tencent.bugly.crashreport.CrashReport;

import java.io.File;
import java.util.Calendar;

public class ShowUpdateDialog {
    String version_name = "";
    String version_code = "";
    String version_string = "";
    String download_url = "";
    /**
     * Only the exact string "1" turns on forced mode; the empty default and any other value mean
     * the update is optional.
     */
    String is_force_update = "";
    private PopupWindow popupWindow;
    DownloadManager dManager;
    /**
     * Written by download() before the observer is registered and read on every onChange to find
     * this one download's row.
     */
    long downloadId;
    private ProgressBar progressBar;
    TextView title;

    /**
     * Handler() binds to the looper of the thread that builds this object, and the observer below
     * posts its onChange calls through it.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            long length = (Long) msg.obj;
            Log.d("logd", "length:" + length);
        }
    };
    /**
     * It is registered for the whole downloads URI with descendants, so it may fire for any
     * download's change and re-queries by downloadId each time.
     */
    private ContentObserver downloadObserver = new ContentObserver(handler) {
        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            DownloadManager.Query query = new DownloadManager.Query().setFilterById(downloadId);
            Cursor c = null;
            long bytes_downloaded = 0;
            long bytes_total = 0;
            try {
                c = dManager.query(query);
                // No matching row leaves both counters at zero, which the check below turns into
                // no update.
                if (c != null && c.moveToFirst()) {
                    int col1 = c.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);
                    bytes_downloaded = c.getLong(col1);
                    int col2 = c.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);
                    bytes_total = c.getLong(col2);
                    int col3 = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
                    c.getLong(col3);
                }
                // 关闭游标
            } finally {
                if (c != null)
                    c.close();
            }
            // The total stays 0 until the size is known, so this also prevents dividing by zero.
            // Example: 3,145,728 of 10,485,760 bytes gives 314,572,800 / 10,485,760 = 30%; the
            // long multiply keeps large files from overflowing.
            if (bytes_total != 0) {
                int s = (int) (bytes_downloaded * 100 / bytes_total);
                progressBar.setProgress(s);
                title.setText(s + "%");
                // Once the whole file is in, the observer has nothing more to show.
                if (bytes_downloaded == bytes_total) {
                    context.getContentResolver().unregisterContentObserver(this);
                }
            }
        }
    };

    Dialog dialog = null;
    Context context;

    public ShowUpdateDialog(final Context context, final Activity mActivity, TextView viewCom, final Window window, int is_latest, String... args) {
        Log.d("logd", "进入update");
        this.context = context;
        // Arguments are read as alternating key/value pairs only when their count is non-zero and
        // even. Unknown keys are skipped and a repeated key keeps its last value, e.g.
        // ("version_name", "2.1", "is_force_update", "1").
        if (args != null && args.length != 0 && args.length % 2 != 1) {
            for (int i = 0; i < args.length; i++) {
                if (args[i].equals("version_name")) {
                    version_name = args[i + 1];
                }
                if (args[i].equals("version_code")) {
                    version_code = args[i + 1];
                }
                if (args[i].equals("version_string")) {
                    version_string = args[i + 1];
                }
                if (args[i].equals("download_url")) {
                    download_url = args[i + 1];
                }
                if (args[i].equals("is_force_update")) {
                    is_force_update = args[i + 1];
                }
            }
        }
        // Has to run after the parsing above, because the popup text and forced-mode checks read
        // the parsed fields.
        showLoading(context, mActivity, viewCom, window);

    }

    private void showLoading(final Context context, final Activity mActivity, final TextView viewCom, final Window window) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.update_layout, null);
        DisplayMetrics metric = new DisplayMetrics();
        mActivity.getWindowManager().getDefaultDisplay().getMetrics(metric);
        int width = metric.widthPixels;        // 寬
        int heightPixels = metric.heightPixels;    //高
        // Width is three quarters of the screen (1080 px gives 810) and height fills the parent.
        popupWindow = new PopupWindow(view, (int) (width * 0.75), ViewGroup.LayoutParams.MATCH_PARENT);
        popupWindow.setFocusable(true);
        popupWindow.setAnimationStyle(R.style.add_new_style);
        popupWindow.showAtLocation(viewCom, Gravity.CENTER_HORIZONTAL, 0, 0);
        WindowManager.LayoutParams params = window.getAttributes();
        // Dims the calling window to 40% while the popup is up; the dismiss listener below sets it
        // back to fully opaque.
        params.alpha = 0.4f;
        window.setAttributes(params);
        title = (TextView) view.findViewById(R.id.title);
        TextView cancel = (TextView) view.findViewById(R.id.d_cancel);
        TextView confirm = (TextView) view.findViewById(R.id.d_sub);
        TextView force_update = (TextView) view.findViewById(R.id.force_update);
        TextView version_msg = (TextView) view.findViewById(R.id.version_msg);
        TextView tv_gray_line = (TextView) view.findViewById(R.id.tv_gray_line);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar2);
        // Shows version_string as the version number; version_code is parsed but not displayed.
        version_msg.setText("版本名称:" + version_name + "\n" + "版本号:" + version_string);
        // The forced-update notice stays hidden unless forced mode is on.
        if (is_force_update.equals("1")) {
            force_update.setVisibility(View.VISIBLE);
        }
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (is_force_update.equals("1")) {
                    popupWindow.dismiss();
                    SysApplication.getInstance().exit();
                } else {
                    saveDate(context);
                    popupWindow.dismiss();
                }
            }
        });
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The download provider check comes first; when it fails the toast shows and the
                // popup stays open in both modes.
                if (!canDownloadState()) {
                    Toast.makeText(context, "请先启用下载管理器", Toast.LENGTH_SHORT).show();
                } else if (is_force_update.equals("1")) {
                    // The link check is only a substring test: the URL has to contain both "http"
                    // and ".apk" somewhere.
                    if (download_url.contains("http") && download_url.contains(".apk")) {
                        // In forced mode the popup stays open and both buttons are hidden, so the
                        // user has no button to leave it while the progress bar is updated by the
                        // observer.
                        checkPermission(context, mActivity, download_url);
                        cancel.setVisibility(View.GONE);
                        confirm.setVisibility(View.GONE);
                        progressBar.setVisibility(View.VISIBLE);
                        force_update.setVisibility(View.GONE);
                        version_msg.setVisibility(View.GONE);
                        force_update.setVisibility(View.GONE);
                        tv_gray_line.setVisibility(View.GONE);

                    } else {
                        Toast.makeText(context, "下载链接出错,请前往官网下载", Toast.LENGTH_LONG).show();
                    }

                } else {
                    // In optional mode the popup closes whether or not the link passes the check.
                    if (download_url.contains("http") && download_url.contains(".apk")) {
                        checkPermission(context, mActivity, download_url);
                        popupWindow.dismiss();
                    } else {
                        Toast.makeText(context, "下载链接出错", Toast.LENGTH_LONG).show();
                        popupWindow.dismiss();
                    }

                }
            }
        });
        // Runs on every dismissal, including those from cancel, confirm and closePop, so the
        // window's dimming is always undone.
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                WindowManager.LayoutParams params = window.getAttributes();
                params.alpha = 1f;
                window.setAttributes(params);
            }
        });
    }

    private void saveDate(Context context) {
        // 得到当前的日期
        Calendar calendar = Calendar.getInstance();
        // Only the day of the month (1-31) is stored, with no month or year, so the 15th of any
        // month saves 15.
        int today = calendar.get(Calendar.DATE);// 就是1-31号的意思
        Log.d("logd", "today:" + today);
        SharedPreferences config = context.getSharedPreferences("config", Context.MODE_PRIVATE);
        // commit() writes synchronously before returning.
        config.edit().putInt("date_day", today).commit();
    }

    /**
     * 权限考察
     */
    private void checkPermission(Context context, Activity mActivity, String download_url) {
        // Without the storage permission this only sends the request with code 1 and returns, so
        // no download starts from this call.
        int hasWriteStoragePermission = ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (hasWriteStoragePermission != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(mActivity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);

        } else {
            download(download_url, context, mActivity);
        }


    }

    private void download(String download_url, Context context, Activity mActivity) {
        try {
            File file = new File(Environment.DIRECTORY_DOWNLOADS);
            if (!file.exists() && !file.isDirectory()) {//目录不存在时创建
                file.mkdirs();
            }
            dManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            Uri uri = Uri.parse(download_url);
            DownloadManager.Request request = new DownloadManager.Request(uri);
            // The file always goes to the public Downloads directory under one fixed name.
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "jallevan.apk");
            request.setDescription("示例电竞新版本下载中...");
            request.setTitle("示例电竞新版本下载");
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            request.setMimeType("application/vnd.android.package-archive");
            request.setVisibleInDownloadsUi(true);
            //将下载请求放入队列
            downloadId = dManager.enqueue(request);
            SharedPreferences download = context.getSharedPreferences("downloadComplete", Context.MODE_PRIVATE);
            // Saves the download id under "preferences" in the "downloadComplete" file so other
            // code can match it to this download later.
            download.edit().putLong("preferences", downloadId).commit();
            //只有在强制is_force_update = 1 才注册
            if (is_force_update.equals("1")) {
                // Registered only after enqueue, so downloadId is already set when the first
                // change arrives.
                context.getContentResolver().registerContentObserver(Uri.parse("content://downloads/my_downloads"), true, downloadObserver);
            }
        } catch (Throwable e) {
            e.printStackTrace();
            CrashReport.postCatchedException(e);
            if (is_force_update.equals("1")) {
                String msg = "下载出错！请重试或前往官网下载\n\n" + "http://www.esports-app.example/";
                showDialog(msg, mActivity);
            }
        }
    }

    /**
     * Returns false when the system downloads provider is disabled in any of the three listed ways
     * or when the lookup throws, for example if that package does not exist; otherwise true.
     */
    private boolean canDownloadState() {
        try {
            int state = context.getPackageManager().getApplicationEnabledSetting("com.android.providers.downloads");
            Log.d("logd", "download state=" + state);
            if (state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED || state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_UNTIL_USED
                    || state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER) {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * 接口提示对话框，确认消退popwindow
     */
    private void showDialog(String alert_msg, final Activity mActivity) {
        // With no activity, no dialog can be built, so this only tries to close the popup.
        if (mActivity == null) {
            if (closePop()) {
                return;
            }
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
            builder.setCancelable(true);
            View view = LayoutInflater.from(mActivity).inflate(R.layout.apistatus_popup, null);
            TextView call_kf = (TextView) view.findViewById(R.id.close_app);
            TextView message = (TextView) view.findViewById(R.id.message);
            message.setText(alert_msg);
            builder.setView(view);
            // This later setCancelable(false) replaces the earlier true, so back and outside taps
            // cannot close the dialog.
            builder.setCancelable(false);
            call_kf.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The dialog field is set from builder.show() below, before the user can tap
                    // this button.
                    dialog.dismiss();
                    closePop();
                    SysApplication.getInstance().exit();
                }
            });
            dialog = builder.show();
        }
    }

    /**
     * 关闭对话框
     */

    private boolean closePop() {
        // Returns true only when the popup was never created; otherwise it dismisses the popup if
        // it is showing and returns false.
        if (popupWindow == null)
            return true;
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
        return false;
    }
}

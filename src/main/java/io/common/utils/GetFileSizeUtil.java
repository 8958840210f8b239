/*
 * Measures and clears the app's cache storage. This covers the internal cache directory and the
 * WebView cache under the app data directory. When external storage is mounted, it also covers the
 * external cache directory and a doc/update folder under the app's external apps path.
 * getCacheSize sums these with the recursive getFileSize and formats the total with
 * FormetFileSize, while clearCache removes the same places with deleteDir. Both methods build
 * these paths separately, so a location added to one must also be added to the other.
 */
package io.common.utils;

import android.app.Activity;
import android.os.Environment;
import android.util.Log;

import com.jallevan.app.lab.listener.WebAppICoreStatusListener;
import sccp.utils.AppUtil;
import sccp.fecore.base.FEString;

import java.io.File;
import java.text.DecimalFormat;

public class GetFileSizeUtil {
    /**
     * f must be an existing directory: listFiles returns null otherwise, and the loop then throws.
     * Subdirectories are summed recursively, so the result is the total byte length of every file
     * below f.
     */
    public static long getFileSize(File f) throws Exception {
        long size = 0;
        File flist[] = f.listFiles();
        for (int i = 0; i < flist.length; i++) {
            if (flist[i].isDirectory()) {
                size = size + getFileSize(flist[i]);
            } else {
                size = size + flist[i].length();
            }
        }
        return size;
    }

    /**
     * The thresholds are 1024, 1024² and 1024³, and each band divides by its lower bound. For
     * example, 1536 becomes 1536 / 1024 = 1.5, formatted "1.50K".
     */
    public static String FormetFileSize(long fileS) {// 转换文件大小
        DecimalFormat df = new DecimalFormat("#.00");
        String fileSizeString = "";
        if (fileS < 1024) {
            fileSizeString = df.format((double) fileS) + "B";
        } else if (fileS < 1048576) {
            fileSizeString = df.format((double) fileS / 1024) + "K";
        } else if (fileS < 1073741824) {
            fileSizeString = df.format((double) fileS / 1048576) + "M";
        } else {
            fileSizeString = df.format((double) fileS / 1073741824) + "G";
        }
        // The "#.00" pattern prints no leading zero, so 0 bytes formats as ".00B" and is rewritten
        // here.
        if (fileSizeString.equals(".00B")) {
            fileSizeString = "0B";
        }
        return fileSizeString;
    }

    /**
     * 获取缓存大小
     */
    public static String getCacheSize(Activity context) {
        // An empty string is returned if the internal cache path is rejected or an exception
        // escapes before formatting.
        String sizeStr = "";
        try {
            String cachePath = context.getCacheDir().getPath();
            if (FEString.isFine(cachePath)) {
                File fileDir = new File(cachePath);
                // The WebView cache is addressed by a fixed path under /data/data/<package>, not
                // through a Context directory call.
                File app_webView = new File("/data/data/" + context.getPackageName() + "/app_webview/Cache");
                long size = 0;
                long sizeSD = 0;
                long app_webview_size = 0;
                // The external locations are measured only when storage is mounted; otherwise
                // sizeSD stays 0.
                if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                    String cachePathSD = context.getExternalCacheDir().getPath();
                    String sdcard = Environment.getExternalStorageDirectory().toString();
                    // The update folder is <external
                    // storage>/Android/data/<package>/apps/<APP_NAME>/doc/update, which is the
                    // same path that clearCache deletes.
                    String sdcardBasePath = sdcard + "/Android/data/" + AppUtil.getPackageName(context) + "/apps/" + WebAppICoreStatusListener.APP_NAME;
                    String cachePathSD_package_doc_update = sdcardBasePath + "/doc/update";
                    Log.d("logd", "SD-CACHE: " + cachePathSD);
                    Log.d("logd", "cachePathSD_package_doc_update: " + cachePathSD_package_doc_update);
                    if (FEString.isFine(cachePathSD)) {
                        File fileDirSD = new File(cachePathSD);
                        // The external cache directory is created when absent so that getFileSize
                        // receives a directory rather than a missing path.
                        if (!fileDirSD.exists()) {
                            fileDirSD.mkdirs();
                        }

                        sizeSD = getFileSize(fileDirSD);
                        Log.d("logd", "sizeSD: " + sizeSD);

                        //缓存的应用更新文件
                        File fileDirSD_update = new File(cachePathSD_package_doc_update);
                        if (fileDirSD_update.exists()) {
                            sizeSD += getFileSize(fileDirSD_update);
                            Log.d("logd", "sizeSD: " + sizeSD);
                        }
                    }
                }
                // If measuring the WebView or internal cache throws, the totals already summed are
                // kept and still formatted below.
                try {
                    if (app_webView.exists()) {
                        app_webview_size = getFileSize(app_webView);
                    }
                    size = getFileSize(fileDir);
                    Log.d("logd", "size: " + size);

                } catch (Exception e) {
                    Log.d("logd", "获取文件夹大小出错" + e.toString());
                    e.printStackTrace();
                }

                sizeStr = FormetFileSize(size + sizeSD + app_webview_size);

            }
        } catch (Exception e) {
            Log.d("logd", "获取文件夹大小出错" + e.toString());
            e.printStackTrace();
        } finally {
            // Returning from finally hands back sizeStr in every case, including after a caught
            // exception.
            return sizeStr;
        }
    }

    /**
     * 清除缓存
     */
    public static String clearCache(Activity context) {
        // The result is "0" after all steps run and "-1" if any exception is thrown.
        String SUCCESS = "0";
        String ERR = "-1";
        String RESULT = SUCCESS;
        String cachePath = context.getCacheDir().getPath();
        File fileDir = new File(cachePath);
        File app_webView = new File("/data/data/" + context.getPackageName() + "/app_webview/Cache");
        try {
            // The order is external cache, update folder, WebView cache, then internal cache. An
            // exception stops the remaining steps, but deletes that return false still count as
            // success because deleteDir ignores their results.
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                String cachePathSD = context.getExternalCacheDir().getPath();
                String sdcard = Environment.getExternalStorageDirectory().toString();
                String sdcardBasePath = sdcard + "/Android/data/" + AppUtil.getPackageName(context) + "/apps/" + WebAppICoreStatusListener.APP_NAME;
                String cachePathSD_package_doc_update = sdcardBasePath + "/doc/update";
                if (FEString.isFine(cachePathSD)) {
                    File fileDirSD = new File(cachePathSD);
                    if (fileDirSD.exists()) {
                        deleteDir(fileDirSD);
                    }
                }
                if (FEString.isFine(cachePathSD_package_doc_update)) {
                    File fileDirSD_update = new File(cachePathSD_package_doc_update);
                    if (fileDirSD_update.exists()) {
                        deleteDir(fileDirSD_update);
                    }

                }
            }
            if (app_webView.exists()) {
                //手机存储
                deleteDir(app_webView);
            }
            if (fileDir.exists()) {
                //手机存储
                deleteDir(fileDir);
            }
        } catch (Exception e) {
            e.printStackTrace();
            RESULT = ERR;
        }
        return RESULT;

    }

    /**
     * 如果目录不为空，则删除目录下的所有文件
     */
    public static void deleteDir(File dir) {
        // A null, missing or non-directory argument is ignored.
        if (dir == null || !dir.exists() || !dir.isDirectory()) {
            return;
        }

        // Children are removed depth-first, so each subdirectory is empty before its own delete
        // runs, which File.delete needs for directories. The directory itself is removed last as
        // well.
        for (File file : dir.listFiles()) {
            //文件不为空，则删除文件
            if (file.isFile()) {
                file.delete();
            } else if (file.isDirectory()) {
                //如果是文件夹则递归调用本身方法
                deleteDir(file);
            }
        }
        //删除文件夹
        dir.delete();
    }

}

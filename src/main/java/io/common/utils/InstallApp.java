/*
 * Opens the given APK path, parsed as a URI, with the package-archive MIME type in a new task so
 * the system installer can handle it.
 */
package io.common.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public class InstallApp {
    public void install(Activity context, String apkPath) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setDataAndType(Uri.parse(apkPath),
                "application/vnd.android.package-archive");
        context.startActivity(intent);
    }
}

package io.common.utils;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;

public abstract class PermissionUtil {
    public static int REQUEST_CODE = 0;

    /**
     * check permission
     *
     * @param activity context
     * @param pName    permission name
     */
    public static boolean checkPermission(Activity activity, String pName) {
        // Below API 23, permissions are granted at install, so this always returns true.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || ActivityCompat.checkSelfPermission(activity, pName) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * request permission
     *
     * @param activity context
     * @param pName    permission name
     * @param requestCode permission code
     */
    public static void requestPermission(Activity activity, String[] pName, int requestCode) {
        // On older versions no request is made and no result callback arrives.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Each call overwrites the static code, so only the latest request code is kept.
            REQUEST_CODE = requestCode;
            ActivityCompat.requestPermissions(activity, pName, REQUEST_CODE);
        }
    }

    /**
     * 检测是否授权
     */
    public static boolean verifyPermissions(int[] grantResults) {
        // At least one result must be checked.
        if (grantResults.length < 1) {
            return false;
        }

        // Verify that each required permission has been granted, otherwise return false.
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}

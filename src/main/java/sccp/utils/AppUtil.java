/*
 * Each version getter reads the package's own PackageInfo through getPackageInfo and falls back to
 * a default when that lookup fails.
 */
package sccp.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * The name and version of the installed package.
 */
public class AppUtil {
	
	public static String getPackageName(Context context){
		return context.getPackageName();
	}
	
	/**
	 * 0 when the package cannot be read.
	 */
	public static int getVerCode(Context context){
		PackageInfo info = getPackageInfo(context);
		return info == null ? 0 : info.versionCode;
	}
	
	public static String getVerName(Context context){
		PackageInfo info = getPackageInfo(context);
		// Falls back to an empty string when the package cannot be read.
		return info == null ? "" : info.versionName;
	}
	
	static PackageInfo getPackageInfo(Context context){
		try{
			// Flags 0 ask for the basic PackageInfo, which already carries versionCode and
			// versionName.
			return context.getPackageManager().getPackageInfo(context.getPackageName(),0);
		}catch(PackageManager.NameNotFoundException e){
			e.printStackTrace();
			return null;
		}
	}
}

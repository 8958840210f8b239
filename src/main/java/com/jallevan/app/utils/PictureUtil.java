package com.jallevan.app.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import io.common.utils.GetFileSizeUtil;

/**
 * Image files for uploads: the camera's account image and the compressed copies that are sent.
 * All of them lie in one folder on shared storage, which deleteAccountImg empties.
 */
public class PictureUtil {
	// Longest side of a compressed copy, in pixels.
	private static final int MAX_SIDE = 800;

	private static File getImgDir() {
		File dir = new File(Environment.getExternalStorageDirectory(), "jallevan");
		dir.mkdirs();
		return dir;
	}

	/**
	 * The file that the camera writes the photo to.
	 */
	public static File getAccountImg() {
		return new File(getImgDir(), "account.jpg");
	}

	/**
	 * Deletes the account image and the compressed copies once they are uploaded.
	 */
	public static void deleteAccountImg() {
		deleteDir(getImgDir());
	}

	/**
	 * Writes a scaled-down JPEG copy of the image at srcPath and returns the copy's path.
	 */
	public static String bitmapToString(String srcPath) throws IOException {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(srcPath, options);
		int side = Math.max(options.outWidth, options.outHeight);
		options.inSampleSize = 1;
		while (side / (options.inSampleSize * 2) >= MAX_SIDE) {
			options.inSampleSize *= 2;
		}
		options.inJustDecodeBounds = false;
		Bitmap bitmap = BitmapFactory.decodeFile(srcPath, options);
		if (bitmap == null) {
			throw new IOException("cannot decode " + srcPath);
		}
		File copy = File.createTempFile("small_", ".jpg", getImgDir());
		FileOutputStream out = new FileOutputStream(copy);
		try {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 60, out);
		} finally {
			out.close();
		}
		return copy.getPath();
	}

	public static void deleteDir(File dir) {
		GetFileSizeUtil.deleteDir(dir);
	}
}

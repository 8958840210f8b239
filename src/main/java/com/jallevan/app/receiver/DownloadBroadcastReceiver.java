/*
 * Reacts to a finished download: when its id matches the one stored under "preferences" in the
 * "downloadComplete" preferences and the download succeeded, it opens the downloaded file with the
 * package installer. It looks up the status and local URI through a DownloadManager query on that
 * id.
 */
package com.jallevan.app.receiver;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;

public class DownloadBroadcastReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		// get complete download id
		long completeDownLoadId = intent.getLongExtra(
				DownloadManager.EXTRA_DOWNLOAD_ID, -1);

		SharedPreferences sPreferences = context.getSharedPreferences(
				"downloadComplete", Context.MODE_PRIVATE);
		// A missing stored id reads as 0 and a missing extra reads as -1, so two absent values
		// never match.
		long refernece = sPreferences.getLong("preferences", 0);
		if (refernece == completeDownLoadId) {
			// if download successful, auto call system tool to install apk
		    DownloadManager dManager = (DownloadManager) context
					.getSystemService(context.DOWNLOAD_SERVICE);
			Intent install = new Intent(Intent.ACTION_VIEW);
			DownloadManager.Query query = new DownloadManager.Query();
			query.setFilterById(completeDownLoadId);
			Cursor cursor = dManager.query(query);
			// moveToFirst is false on an empty result, for example when the download entry is
			// gone, and then nothing is launched.
			if ((cursor != null) && cursor.moveToFirst()) {
				int columnIndex = cursor
						.getColumnIndex(dManager.COLUMN_STATUS);
				if (DownloadManager.STATUS_SUCCESSFUL == cursor
						.getInt(columnIndex)) {
					String uriString = cursor
							.getString(cursor
									.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
					Uri uri = Uri.parse(uriString);
					install.setDataAndType(uri,
							"application/vnd.android.package-archive");
					// A receiver's context is not an activity, so the new-task flag is needed to
					// start the installer from it.
					install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(install);
				}
			}
			// The cursor is closed here rather than inside the status check, so it is released
			// even when the download did not succeed.
			if (cursor != null) {
				cursor.close();
			}
		}
	}

}

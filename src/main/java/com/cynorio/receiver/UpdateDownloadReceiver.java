/*
 * Handles a finished-download broadcast by looking up that download's row in the system
 * DownloadManager. It passes the row's local file to the installer only when the download
 * succeeded and its description equals this app's package name.
 */
package com.cynorio.receiver;

import android.annotation.TargetApi;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.cynorio.utils.Utils;

public class UpdateDownloadReceiver extends BroadcastReceiver {

    @Override
    @TargetApi(9)
    public void onReceive(Context context, Intent intent) {
        // DownloadManager exists only from API 9, so older devices ignore the broadcast.
        if (Utils.hasGingerbread()) {
            long downloadId = intent.getLongExtra(
                    DownloadManager.EXTRA_DOWNLOAD_ID, 0);
            DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(downloadId);
            Cursor c = manager.query(query);
            // If no row matches the id, moveToFirst is false and nothing is installed; the cursor
            // is closed in both cases.
            if (c.moveToFirst()) {
                int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
                // Any other status, such as failed or paused, does nothing.
                if (DownloadManager.STATUS_SUCCESSFUL == c.getInt(columnIndex)) {
                    int description_col = c.getColumnIndex(DownloadManager.COLUMN_DESCRIPTION);
                    String description = c.getString(description_col);

                    // only install downloads tagged with this app's package name
                    if (context.getPackageName().equals(description)) {
                        int uriIndex = c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI);
                        String uri = c.getString(uriIndex);
                        Utils.installApk(context, uri);
                    }
                }
            }
            c.close();
        }
    }
}

/*
 * Handles downloads through the system download manager and reports their outcome. downloadUri is
 * the entry point: it either calls download directly or first asks the user in a dialog. download
 * picks a free file name in the public Downloads folder and enqueues the request. onReceive later
 * gets the system broadcasts: on completion it queries the download by id and posts its own
 * notification, and on a notification click it opens the downloads list.
 */
package os.devwom.smbrowserlibrary.base;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.widget.Toast;

import java.io.File;

import os.devwom.smbrowserlibrary.R;
import os.devwom.smbrowserlibrary.widgets.FloatingDialogBuilder;

public class DownloadReceiver extends BroadcastReceiver {
	@SuppressLint("NewApi")
	@Override
	public void onReceive(Context context, Intent intent) {
		// Broadcast receivers have no activity task, so the downloads screen has to be started
		// with FLAG_ACTIVITY_NEW_TASK.
		if (DownloadManager.ACTION_NOTIFICATION_CLICKED.equals(intent.getAction())) {
			Intent viewIntent = new Intent(DownloadManager.ACTION_VIEW_DOWNLOADS);
			context.startActivity(viewIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		} else if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())) {
			// The id falls back to 0 if the extra is missing.
			long did = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L);
			DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
			DownloadManager.Query q = new DownloadManager.Query();
			q.setFilterById(did);
			Cursor c = dm.query(q);
			// If no row matches the id, no notification is posted, but the cursor is still closed
			// below.
			if (c.moveToFirst()) {
				String msg = context
						.getString(c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL ? R.string.notification_download_complete
								: R.string.notification_download_failed);
				String title = c.getString(c.getColumnIndex(DownloadManager.COLUMN_TITLE));
				long when = java.lang.System.currentTimeMillis();

				NotificationManager nm = (NotificationManager) context
						.getSystemService(Context.NOTIFICATION_SERVICE);

				Notification n = new Notification(android.R.drawable.stat_sys_download_done, title,
						when);
				n.flags |= Notification.FLAG_AUTO_CANCEL;
				n.setLatestEventInfo(
						context,
						c.getString(c.getColumnIndex(DownloadManager.COLUMN_TITLE)),
						msg,
						PendingIntent.getActivity(context, 0,
								new Intent(DownloadManager.ACTION_VIEW_DOWNLOADS).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK), 0));
				// The id is cast to int and its sign bit is cleared, so the notification id is
				// non-negative; for example, id 5 gives 5.
				nm.notify((int) did & 0x7fffffff, n);
			}
			c.close();
		}
	}

	@SuppressLint("NewApi")
    static void download(Context context, Uri url) {
		DownloadManager.Request r = new DownloadManager.Request(url);
		String u = url.getLastPathSegment();
		// p > 0 keeps a leading dot as part of the base name. For "report.pdf" the base is
		// "report" and the extension is "pdf".
		int p = u.lastIndexOf('.');
		String ext = "";
		if (p > 0 && !u.endsWith(".")) {
			ext = u.substring(p + 1);
			u = u.substring(0, p);
		}
		File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		if (!dir.exists() && !dir.mkdirs()) {
			Toast.makeText(context, "Unable create downloads dir", Toast.LENGTH_LONG).show();
		} else {
			File f = new File(dir, u + "." + ext);
			// Append a counter until a file name that does not exist yet is found
			for (int i = 1; i < Integer.MAX_VALUE && f.exists(); i++) {
				f = new File(dir, u + "-" + i + "." + ext);
			}
			// The loop also stops at the counter limit, so this check tells a free name apart from
			// running out of numbers.
			if (f.exists()) {
				Toast.makeText(context, "Unable locate unexistant name", Toast.LENGTH_LONG).show();
			} else {
				r.setDestinationUri(Uri.parse(f.toURI().toString()));
				r.setTitle(f.getName());
				DownloadManager dm = (DownloadManager) context
						.getSystemService(Context.DOWNLOAD_SERVICE);
				dm.enqueue(r);
			}
		}
	}

	/**
	 * When confirm is true, the download starts only from the dialog's OK button.
	 */
	public static void downloadUri(final Context context, final Uri url, boolean confirm) {
		if (!confirm) {
			download(context, url);
		} else {
			FloatingDialogBuilder b = new FloatingDialogBuilder(context);
			b.setTitle(R.string.download);
			b.setMessage(context.getString(R.string.reallywantdownload, url.toString()));
			b.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					download(context, url);
				}
			});
			b.setNegativeButton(R.string.cancel, null);
			b.show();
		}
	}
}

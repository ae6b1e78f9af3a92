/*
 * Runs a user operation between remounting its read-only file systems read-write and back
 * read-only. show opens an undismissable progress dialog, remounts on a new thread, posts execute
 * to the main thread, then remounts read-only on another thread and posts the dismissal. The
 * AutoRW_RO_Manager passed in must already hold the mounts to change.
 */
package os.devwom.smbrowserlibrary.base;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import os.devwom.smbrowserlibrary.R;

/**
 * Runs operations on read-only file systems, remounting them read-write meanwhile.
 */
public class AutoRebuildROFS {

	/**
	 * Shows a progress dialog, remounts read-write in the background, runs execute() on the main
	 * thread, and remounts read-only again.
	 */
	public static abstract class progressResult {
		private final Context context;
		private final AutoRW_RO_Manager manager;

		public progressResult(Context context, AutoRW_RO_Manager manager) {
			this.context = context;
			this.manager = manager;
		}

		/** The operation; runs on the main thread */
		protected abstract void execute();

		public void show() {
			// Not cancelable, so the user can not leave while a file system is read-write.
			final ProgressDialog dialog = ProgressDialog.show(context, null, context.getString(R.string.remounting), true, false);
			mountThen(true, new Runnable() {
				@Override
				public void run() {
					// finally makes the read-only remount run even when execute throws; the dialog
					// closes only after that remount.
					try {
						execute();
					} finally {
						mountThen(false, new Runnable() {
							@Override
							public void run() {
								dialog.dismiss();
							}
						});
					}
				}
			});
		}

		/** Remounts read-write (rw) or read-only in the background, then posts then to the main thread */
		private void mountThen(final boolean rw, final Runnable then) {
			// Failure toasts need an Activity; any other context gets only the log entry.
			final Activity activity = context instanceof Activity ? (Activity) context : null;
			new Thread("progressResult") {
				@Override
				public void run() {
					manager.mount(rw, activity);
					// The remount blocks, so only after it returns is the next step posted to the
					// main looper.
					new Handler(Looper.getMainLooper()).post(then);
				}
			}.start();
		}
	}
}

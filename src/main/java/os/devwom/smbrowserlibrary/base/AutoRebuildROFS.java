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
			final ProgressDialog dialog = ProgressDialog.show(context, null, context.getString(R.string.remounting), true, false);
			final Activity activity = context instanceof Activity ? (Activity) context : null;
			final Handler handler = new Handler(Looper.getMainLooper());
			new Thread("progressResult") {
				@Override
				public void run() {
					manager.mount(true, activity);
					handler.post(new Runnable() {
						@Override
						public void run() {
							try {
								execute();
							} finally {
								new Thread("progressResult") {
									@Override
									public void run() {
										manager.mount(false, activity);
										handler.post(new Runnable() {
											@Override
											public void run() {
												dialog.dismiss();
											}
										});
									}
								}.start();
							}
						}
					});
				}
			}.start();
		}
	}
}

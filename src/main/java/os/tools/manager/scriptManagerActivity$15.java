package os.tools.manager;

import android.content.DialogInterface;
import android.widget.Toast;

import os.devwom.smbrowserlibrary.base.SMBFileroot;
import os.devwom.smbrowserlibrary.base.SMFragment$Toast;
import os.tools.scriptmanager.R;

/**
 * Open-as menu: the chosen label decides whether the item runs as a script, opens with a forced
 * mime type, or is browsed as a directory. A label that matches nothing does nothing.
 */
class scriptManagerActivity$15 implements DialogInterface.OnClickListener {
	final scriptManagerActivity this$0;
	private final CharSequence[] val$items;
	private final SMBFileroot val$item;

	scriptManagerActivity$15(final scriptManagerActivity this$0, final CharSequence[] val$items, final SMBFileroot val$item) {
		this.this$0 = this$0;
		this.val$items = val$items;
		this.val$item = val$item;
	}
	
	public void onClick(final DialogInterface dialog, final int which) {
		final String name = this.val$items[which].toString();

		if (name.equals(this.this$0.getString(R.string.scriptexecutable))) {
			// Directories cannot be run as scripts; a toast is shown instead.
			if (this.val$item.isDirectory()) {
				SMFragment$Toast.makeText(this.this$0, R.string.errorselectedfileisdirectory, Toast.LENGTH_LONG).show();
			} else {
				this.this$0.openScriptDialog(this.val$item);
			}
		} else if (name.equals(this.this$0.getString(R.string.text))) {
			this.this$0.launchExternalActivity(this.val$item, "text/*");
		} else if (name.equals(this.this$0.getString(R.string.audio))) {
			this.this$0.launchExternalActivity(this.val$item, "audio/*");
		} else if (name.equals(this.this$0.getString(R.string.image))) {
			this.this$0.launchExternalActivity(this.val$item, "image/*");
		} else if (name.equals(this.this$0.getString(R.string.video))) {
			this.this$0.launchExternalActivity(this.val$item, "video/*");
		} else if (name.equals(this.this$0.getString(R.string.directory))) {
			this.this$0.getCurrentExecutor().readDirectory(this.val$item);
		}

	}
}

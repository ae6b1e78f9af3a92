/*
 * Acts on an "open as" choice for one file by matching the tapped label against string resources.
 * Script requires a non-directory, and text, audio, image and video launch an external activity
 * with a wildcard MIME type. Directory reads the item in the current executor.
 */
package os.tools.manager;

import android.content.DialogInterface;
import android.widget.Toast;

import os.devwom.smbrowserlibrary.base.SMBFileroot;
import os.devwom.smbrowserlibrary.base.SMFragment$Toast;
import os.tools.scriptmanager.R;

class scriptManagerActivity$15 implements DialogInterface.OnClickListener {
	final scriptManagerActivity owner;
	private final CharSequence[] items;
	private final SMBFileroot item;

	scriptManagerActivity$15(final scriptManagerActivity owner, final CharSequence[] items, final SMBFileroot item) {
		this.owner = owner;
		this.items = items;
		this.item = item;
	}
	
	public void onClick(final DialogInterface dialog, final int which) {
		// items[which] must hold the same localized strings as the resources compared below.
		// Labels are tested in order, and one matching none of them leaves onClick doing nothing.
		final String name = this.items[which].toString();

		if (name.equals(this.owner.getString(R.string.scriptexecutable))) {
			// A directory gets a long toast instead of the script dialog.
			if (this.item.isDirectory()) {
				SMFragment$Toast.makeText(this.owner, R.string.errorselectedfileisdirectory, Toast.LENGTH_LONG).show();
			} else {
				this.owner.openScriptDialog(this.item);
			}
		} else if (name.equals(this.owner.getString(R.string.text))) {
			this.owner.launchExternalActivity(this.item, "text/*");
		} else if (name.equals(this.owner.getString(R.string.audio))) {
			this.owner.launchExternalActivity(this.item, "audio/*");
		} else if (name.equals(this.owner.getString(R.string.image))) {
			this.owner.launchExternalActivity(this.item, "image/*");
		} else if (name.equals(this.owner.getString(R.string.video))) {
			this.owner.launchExternalActivity(this.item, "video/*");
		} else if (name.equals(this.owner.getString(R.string.directory))) {
			this.owner.getCurrentExecutor().readDirectory(this.item);
		}

	}
}

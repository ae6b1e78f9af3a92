/*
 * Copies a fixed MD5 string to the clipboard on long-press and shows a toast quoting it.
 * propertiesSMFileroot.computeMd5 builds one of these for each computed value.
 */
package os.tools.plugins;

import android.content.Context;
import android.text.ClipboardManager;
import android.view.View;
import android.view.View.OnLongClickListener;
import android.widget.Toast;

import os.tools.scriptmanager.R;

class Md5LongClickListener implements OnLongClickListener {
	final String md5;

	final propertiesSMFileroot fileroot;

	Md5LongClickListener(propertiesSMFileroot fileroot, String md5) {
		this.fileroot = fileroot;
		this.md5 = md5;
	}

	@SuppressWarnings("deprecation")
	@Override
	public boolean onLongClick(View view) {
		// Uses the deprecated android.text.ClipboardManager, taken from the application context of
		// the properties view.
		ClipboardManager clipboard = (ClipboardManager) fileroot.v
				.getContext().getApplicationContext()
				.getSystemService(Context.CLIPBOARD_SERVICE);
		clipboard.setText(md5);

		Toast.makeText(fileroot.v.getContext(),
				fileroot.v.getContext().getString(R.string.strcopied, md5),
				Toast.LENGTH_SHORT).show();
		// Returning true marks the long click as handled.
		return true;
	}
}

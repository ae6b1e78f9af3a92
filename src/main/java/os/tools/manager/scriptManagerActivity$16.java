/*
 * Rename dialog. On OK, a non-empty name becomes a sibling of the item under its parent, and
 * renameFull moves the item there. Empty or null input shows a short toast and returns false.
 */
package os.tools.manager;

import android.widget.Toast;

import os.devwom.smbrowserlibrary.base.SMBFileroot;
import os.devwom.smbrowserlibrary.base.SMFragment;
import os.devwom.smbrowserlibrary.base.SMFragment$Toast;
import os.devwom.smbrowserlibrary.widgets.InputDialog;
import os.tools.scriptmanager.R;

class scriptManagerActivity$16 extends InputDialog {
	final scriptManagerActivity owner;
	private final SMBFileroot item;
	
	scriptManagerActivity$16(final scriptManagerActivity owner, final SMFragment fragment, final int resTitle, final int resMessage, final String initialText, final SMBFileroot item) {
		super(fragment, resTitle, resMessage, initialText);
		this.owner = owner;
		this.item = item;
	}
	
	protected boolean OnOKAction(final String text) {
		boolean ret = false;
		if ((text != null) && (text.length() > 0)) {
			// Example: entering "b.sh" targets the parent's child "b.sh". The result of
			// renameFull, called with its third argument true, is returned.
			final SMBFileroot ficDest = this.item.getParentFile().newChild(text);
			ret = this.owner.renameFull(this.item, ficDest, true);
		} else {
			SMFragment$Toast.makeText(this.owner, R.string.fillallfields, Toast.LENGTH_SHORT).show();
		}
		
		return ret;
	}
}

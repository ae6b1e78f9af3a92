package os.tools.manager;

import android.widget.Toast;

import os.devwom.smbrowserlibrary.base.SMBFileroot;
import os.devwom.smbrowserlibrary.base.SMFragment;
import os.devwom.smbrowserlibrary.base.SMFragment$Toast;
import os.devwom.smbrowserlibrary.widgets.InputDialog;
import os.tools.scriptmanager.R;

/**
 * Rename dialog. The new name is resolved in the item's parent directory.
 */
class scriptManagerActivity$16 extends InputDialog {
	final scriptManagerActivity this$0;
	private final SMBFileroot val$item;
	
	scriptManagerActivity$16(final scriptManagerActivity this$0, final SMFragment fragment, final int resTitle, final int resMessage, final String initialText, final SMBFileroot val$item) {
		super(fragment, resTitle, resMessage, initialText);
		this.this$0 = this$0;
		this.val$item = val$item;
	}
	
	/**
	 * Returns false for empty or null text after showing a toast, and otherwise returns
	 * renameFull's result. The return value likely decides whether the dialog closes.
	 */
	protected boolean OnOKAction(final String text) {
		boolean ret = false;
		if ((text != null) && (text.length() > 0)) {
			final SMBFileroot ficDest = this.val$item.getParentFile().newChild(text);
			ret = this.this$0.renameFull(this.val$item, ficDest, true);
		} else {
			SMFragment$Toast.makeText(this.this$0, R.string.fillallfields, Toast.LENGTH_SHORT).show();
		}
		
		return ret;
	}
}

package os.tools.manager;

import os.devwom.smbrowserlibrary.base.SMFragment;
import os.devwom.smbrowserlibrary.widgets.InputDialog;

/**
 * Asks for a file name and saves the URL that scriptManagerActivity$12 stored in dialogUrlToSave.
 */
class scriptManagerActivity$20 extends InputDialog {
	final scriptManagerActivity this$0;
	
	scriptManagerActivity$20(final scriptManagerActivity this$0, final SMFragment fragment, final int resTitle, final int resMessage) {
		super(fragment, resTitle, resMessage);
		this.this$0 = this$0;
	}
	
	protected boolean OnOKAction(final String text) {
		return this.this$0.downloadAndSave(this.this$0.dialogUrlToSave, text);
	}
}

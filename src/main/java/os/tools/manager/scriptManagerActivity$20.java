/*
 * On OK, downloads from the URL that $12 stored in dialogUrlToSave, saves it under the typed text,
 * and returns downloadAndSave's result. dialogUrlToSave must be set before OK.
 */
package os.tools.manager;

import os.devwom.smbrowserlibrary.base.SMFragment;
import os.devwom.smbrowserlibrary.widgets.InputDialog;

class scriptManagerActivity$20 extends InputDialog {
	final scriptManagerActivity owner;
	
	scriptManagerActivity$20(final scriptManagerActivity owner, final SMFragment fragment, final int resTitle, final int resMessage) {
		super(fragment, resTitle, resMessage);
		this.owner = owner;
	}
	
	protected boolean OnOKAction(final String text) {
		return this.owner.downloadAndSave(this.owner.dialogUrlToSave, text);
	}
}

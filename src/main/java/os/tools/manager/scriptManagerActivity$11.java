package os.tools.manager;

import android.content.Intent;
import android.net.Uri;

import os.devwom.smbrowserlibrary.plugins.FileBrowserExecutor;
import os.devwom.smbrowserlibrary.plugins.newUriSelectorDialog;

/**
 * Routes a chosen URI either to creating a new directory (save action) or to reading it into the
 * selected tab.
 */
class scriptManagerActivity$11 extends newUriSelectorDialog {
	final scriptManagerActivity this$0;
	
	scriptManagerActivity$11(final scriptManagerActivity this$0, final FileBrowserExecutor selected) {
		super(selected);
		this.this$0 = this$0;
	}
	
	
	public void onUriSelected(final Uri uri, final boolean actionSave) {
		final Intent intent = new Intent().setData(uri);
		
		if(actionSave) {
			this.this$0.addPwdToList(intent);
		} else {
			this.this$0.selectedPwdButton.readDirectory(intent, this.this$0.Files);
		}
	}

}

/*
 * Receives a URI picked in a selector dialog built on the given executor. When saving, the URI is
 * wrapped in an Intent and passed to addPwdToList, the same call the open-in-new-tab menu entry in
 * $13 uses. Otherwise the selected tab reads it into Files.
 */
package os.tools.manager;

import android.content.Intent;
import android.net.Uri;

import os.devwom.smbrowserlibrary.plugins.FileBrowserExecutor;
import os.devwom.smbrowserlibrary.plugins.newUriSelectorDialog;

class scriptManagerActivity$11 extends newUriSelectorDialog {
	final scriptManagerActivity owner;
	
	scriptManagerActivity$11(final scriptManagerActivity owner, final FileBrowserExecutor selected) {
		super(selected);
		this.owner = owner;
	}
	
	
	public void onUriSelected(final Uri uri, final boolean actionSave) {
		final Intent intent = new Intent().setData(uri);
		
		if(actionSave) {
			this.owner.addPwdToList(intent);
		} else {
			this.owner.selectedPwdButton.readDirectory(intent, this.owner.Files);
		}
	}

}

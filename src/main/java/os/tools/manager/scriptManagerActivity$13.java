package os.tools.manager;

import android.content.DialogInterface;

import java.util.ArrayList;

import os.devwom.smbrowserlibrary.base.SMBFileroot;
import os.tools.scriptmanager.R;

/**
 * Context menu for one item. Indexes below itemsCommon.length pick common actions, matched by
 * label text; higher indexes belong to the item's plugin.
 */
class scriptManagerActivity$13 implements DialogInterface.OnClickListener {
	final scriptManagerActivity this$0;
	final CharSequence[] itemsCommon;
	final SMBFileroot item;
	final CharSequence[] items;
	
	scriptManagerActivity$13(final scriptManagerActivity this$0, final CharSequence[] val$itemsCommon, final SMBFileroot val$item, final CharSequence[] val$items) {
		this.this$0 = this$0;
		this.itemsCommon = val$itemsCommon;
		this.item = val$item;
		this.items = val$items;
	}
	
	public void onClick(final DialogInterface dialog, final int which) {
		if(which >= this.itemsCommon.length) {
			// Shifts the index so plugin entries count from 0. With 9 common items, which=11
			// becomes plugin entry 2.
			this.item.getPluginInstance().onSelectedItem(this.this$0, this.item, which-this.itemsCommon.length);
			return;
		} else {
			final String name = this.items[which].toString();
			
			if (name.equals(this.this$0.getString(R.string.copy))) {
				// Copy and move first force the item into the selection so the action applies to
				// it even when it was not selected.
				this.this$0.forceSelected(this.item);
				this.this$0.updateSelected(this.item, true, true);
				this.this$0.startSelectActionDirectory(R.id.copy);
			} else if (name.equals(this.this$0.getString(R.string.rename))) {
				this.this$0.renameDialog(this.item);
			} else if (name.equals(this.this$0.getString(R.string.delete))) {
				this.this$0.deleteDialog(this.item);
			} else if (name.equals(this.this$0.getString(R.string.move))) {
				this.this$0.forceSelected(this.item);
				this.this$0.updateSelected(this.item, true, true);
				this.this$0.startSelectActionDirectory(R.id.move);
			} else if (name.equals(this.this$0.getString(R.string.openas))) {
				this.this$0.proposeOpenAsArchive(this.item);
			} else if (name.equals(this.this$0.getString(R.string.multiselect))) {
				this.this$0.setMultiselect(true);
				this.this$0.onSelectedFile(this.item);
			} else if (name.equals(this.this$0.getString(R.string.properties))) {
				this.this$0.propertiesArchive(this.item);
			} else if (name.equals(this.this$0.getString(R.string.share))) {
				final ArrayList<SMBFileroot> uris = new ArrayList<SMBFileroot>();
				uris.add(this.item);
				this.this$0.shareFiles(uris);
			} else if (name.equals(this.this$0.getString(R.string.openinnewtab))) {
				this.this$0.addPwdToList(this.item);
			} else {
				// A label in the common range that matches no known string means the menu and this
				// list differ.
				throw new RuntimeException("Overflow " + which);
			}
		}
	}
}

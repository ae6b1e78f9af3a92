/*
 * Dispatches a tap in a per-file menu. Positions past the common entries go to the item's plugin.
 * The rest are matched by label text against string resources, so items must hold those same
 * localized strings, and each label triggers one owner action.
 */
package os.tools.manager;

import android.content.DialogInterface;

import java.util.ArrayList;

import os.devwom.smbrowserlibrary.base.SMBFileroot;
import os.tools.scriptmanager.R;

class scriptManagerActivity$13 implements DialogInterface.OnClickListener {
	final scriptManagerActivity owner;
	final CharSequence[] itemsCommon;
	final SMBFileroot item;
	final CharSequence[] items;
	
	scriptManagerActivity$13(final scriptManagerActivity owner, final CharSequence[] itemsCommon, final SMBFileroot item, final CharSequence[] items) {
		this.owner = owner;
		this.itemsCommon = itemsCommon;
		this.item = item;
		this.items = items;
	}
	
	public void onClick(final DialogInterface dialog, final int which) {
		// Plugin entries are re-based to zero: with 9 common entries, which = 11 becomes plugin
		// index 2.
		if(which >= this.itemsCommon.length) {
			this.item.getPluginInstance().onSelectedItem(this.owner, this.item, which-this.itemsCommon.length);
			return;
		} else {
			final String name = this.items[which].toString();
			
			// Copy and move first force and mark the item as selected, then start directory
			// selection with the matching menu id.
			if (name.equals(this.owner.getString(R.string.copy))) {
				this.owner.forceSelected(this.item);
				this.owner.updateSelected(this.item, true, true);
				this.owner.startSelectActionDirectory(R.id.copy);
			} else if (name.equals(this.owner.getString(R.string.rename))) {
				this.owner.renameDialog(this.item);
			} else if (name.equals(this.owner.getString(R.string.delete))) {
				this.owner.deleteDialog(this.item);
			} else if (name.equals(this.owner.getString(R.string.move))) {
				this.owner.forceSelected(this.item);
				this.owner.updateSelected(this.item, true, true);
				this.owner.startSelectActionDirectory(R.id.move);
			} else if (name.equals(this.owner.getString(R.string.openas))) {
				this.owner.proposeOpenAsArchive(this.item);
			} else if (name.equals(this.owner.getString(R.string.multiselect))) {
				this.owner.setMultiselect(true);
				this.owner.onSelectedFile(this.item);
			} else if (name.equals(this.owner.getString(R.string.properties))) {
				this.owner.propertiesArchive(this.item);
			} else if (name.equals(this.owner.getString(R.string.share))) {
				// Sharing wraps the single item in a one-element list for shareFiles.
				final ArrayList<SMBFileroot> uris = new ArrayList<SMBFileroot>();
				uris.add(this.item);
				this.owner.shareFiles(uris);
			} else if (name.equals(this.owner.getString(R.string.openinnewtab))) {
				this.owner.addPwdToList(this.item);
			} else {
				// A label that matches none of the resources throws, with the position in the
				// message.
				throw new RuntimeException("Overflow " + which);
			}
		}
	}
}

/*
 * Answers an alert about a rename that may need a remount. BRICK wraps executeRenameFull between
 * mount(true) and mount(false) on the owner's activity, and SAFE renames without remounting. Any
 * other response, CANCEL included, does nothing.
 */
package os.tools.manager;

import android.content.Context;

import os.devwom.smbrowserlibrary.base.AutoRW_RO_Manager;
import os.devwom.smbrowserlibrary.base.AutoRW_RO_Manager$Alert;
import os.devwom.smbrowserlibrary.base.AutoRW_RO_Manager$AlertResponse;
import os.devwom.smbrowserlibrary.base.SMBFileroot;

class scriptManagerActivity$18 extends AutoRW_RO_Manager$Alert {
	final scriptManagerActivity owner;
	/**
	 * remount is the manager whose two mount calls bracket the rename; oldName and newName are
	 * passed through unchanged.
	 */
	private final AutoRW_RO_Manager remount;
	private final SMBFileroot ficDest;
	private final SMBFileroot ficOrg;
	private final String newName;
	private final String oldName;

	scriptManagerActivity$18(final scriptManagerActivity owner, final Context context, final AutoRW_RO_Manager remount, final SMBFileroot ficOrg, final SMBFileroot ficDest, final String oldName, final String newName) {
		super(context);
		this.owner = owner;
		this.remount = remount;
		this.ficOrg = ficOrg;
		this.ficDest = ficDest;
		this.oldName = oldName;
		this.newName = newName;
	}
	
	protected void onClick(final AutoRW_RO_Manager$AlertResponse res) {
		switch (res) {
			case BRICK:
				remount.mount(true,this.owner.getActivity());
				this.owner.executeRenameFull(this.ficOrg, this.ficDest, this.oldName, this.newName);
				remount.mount(false,this.owner.getActivity());
				break;
			case SAFE:
				this.owner.executeRenameFull(this.ficOrg, this.ficDest, this.oldName, this.newName);
				break;
			default:
				break;
		}
	}


}

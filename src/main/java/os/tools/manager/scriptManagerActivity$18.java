package os.tools.manager;

import android.content.Context;

import os.devwom.smbrowserlibrary.base.AutoRW_RO_Manager;
import os.devwom.smbrowserlibrary.base.AutoRW_RO_Manager$Alert;
import os.devwom.smbrowserlibrary.base.AutoRW_RO_Manager$AlertResponse;
import os.devwom.smbrowserlibrary.base.SMBFileroot;

/**
 * Answer to the read-only filesystem alert before a rename.
 */
class scriptManagerActivity$18 extends AutoRW_RO_Manager$Alert {
	final scriptManagerActivity this$0;
	private final AutoRW_RO_Manager val$remount;
	private final SMBFileroot val$ficDest;
	private final SMBFileroot val$ficOrg;
	private final String val$newName;
	private final String val$oldName;

	scriptManagerActivity$18(final scriptManagerActivity this$0, final Context context, final AutoRW_RO_Manager val$remount, final SMBFileroot val$ficOrg, final SMBFileroot val$ficDest, final String val$oldName, final String val$newName) {
		super(context);
		this.this$0 = this$0;
		this.val$remount = val$remount;
		this.val$ficOrg = val$ficOrg;
		this.val$ficDest = val$ficDest;
		this.val$oldName = val$oldName;
		this.val$newName = val$newName;
	}
	
	protected void onClick(final AutoRW_RO_Manager$AlertResponse res) {
		switch (res) {
			case BRICK:
				// BRICK remounts read-write, renames, then remounts back. The remount back is
				// skipped if executeRenameFull throws. SAFE renames without remounting, and other
				// answers cancel.
				val$remount.mount(true,this.this$0.getActivity());
				this.this$0.executeRenameFull(this.val$ficOrg, this.val$ficDest, this.val$oldName, this.val$newName);
				val$remount.mount(false,this.this$0.getActivity());
				break;
			case SAFE:
				this.this$0.executeRenameFull(this.val$ficOrg, this.val$ficDest, this.val$oldName, this.val$newName);
				break;
			default:
				break;
		}
	}


}

/*
 * Acts on the chosen button of a dialog about one file. Positive opens it with an application
 * picked by its MIME type, neutral opens it as an Android package archive, and any other button
 * does nothing.
 */
package os.tools.manager;

import android.content.DialogInterface;

import os.devwom.smbrowserlibrary.base.SMBFileroot;

class scriptManagerActivity$10 implements DialogInterface.OnClickListener {
	private final scriptManagerActivity owner;
	private final SMBFileroot fic;

	scriptManagerActivity$10(final scriptManagerActivity owner, final SMBFileroot fic) {
		this.owner = owner;
		this.fic = fic;
	}

	public void onClick(final DialogInterface dialog, final int which) {
		switch (which) {
			case DialogInterface.BUTTON_POSITIVE:
				this.owner.launchExternalApplicationMimeActivity(this.fic);
				break;
				
			case DialogInterface.BUTTON_NEUTRAL:
				this.owner.launchExternalActivity(this.fic, "application/vnd.android.package-archive");
				break;

			default:
				break;
		}
	}
}

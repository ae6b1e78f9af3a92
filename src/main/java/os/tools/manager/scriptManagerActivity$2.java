/*
 * A positive answer stores a boot time offset by one hour and broadcasts an action. The close flag
 * then finishes the owner after any answer.
 */
package os.tools.manager;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.CheckBox;

/**
 * Handles the boot-time prompt.
 */
class scriptManagerActivity$2 implements DialogInterface.OnClickListener {
	final scriptManagerActivity owner;
	private final CheckBox dontAskAgain;
	private final boolean close;
	
	scriptManagerActivity$2(scriptManagerActivity owner, CheckBox dontAskAgain, boolean close) {
		this.owner = owner;
		this.dontAskAgain = dontAskAgain;
		this.close = close;
	}
	
	public void onClick(final DialogInterface dialog, final int which) {
		if (which == DialogInterface.BUTTON_POSITIVE) {
			if (this.dontAskAgain.isChecked()) {
				// 60 * 60 * 1000 is 3,600,000 ms, one hour. Checked stores a time an hour ahead of
				// now, unchecked an hour behind.
				Preferences.forceLastBoot(System.currentTimeMillis() + 60 * 60 * 1000);
			} else {
				Preferences.forceLastBoot(System.currentTimeMillis() - 60 * 60 * 1000);
			}
			final Intent i = new Intent();
			i.setAction("sdexternalapps.EXTERNAL_APPLICATIONS_AVAILABLE_AFTER_BOOT");
			this.owner.getBaseContext().sendBroadcast(i);
		}
		// close is tested for every button, so the owner finishes even after a non-positive
		// answer.
		if (this.close) {
			this.owner.finish();
		}
	}
}

package os.tools.manager;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.CheckBox;

/**
 * Handles the boot-time prompt; -1 is DialogInterface.BUTTON_POSITIVE.
 */
class scriptManagerActivity$2 implements DialogInterface.OnClickListener {
	final scriptManagerActivity this$0;
	private final CheckBox val$dontAskAgain;
	private final boolean val$close;
	
	scriptManagerActivity$2(scriptManagerActivity scriptManagerActivity, CheckBox dontAskAgain, boolean b) {
		this.this$0 = scriptManagerActivity;
		this.val$dontAskAgain = dontAskAgain;
		this.val$close = b;
	}
	
	public void onClick(final DialogInterface dialog, final int which) {
		if (which == -1) {
			if (this.val$dontAskAgain.isChecked()) {
				// Shifts the stored last-boot time one hour (3600000 ms) into the future when
				// "don't ask again" is checked, or one hour into the past otherwise.
				Preferences.forceLastBoot(System.currentTimeMillis() + 60 * 60 * 1000);
			} else {
				Preferences.forceLastBoot(System.currentTimeMillis() - 60 * 60 * 1000);
			}
			final Intent i = new Intent();
			i.setAction("sdexternalapps.EXTERNAL_APPLICATIONS_AVAILABLE_AFTER_BOOT");
			this.this$0.getBaseContext().sendBroadcast(i);
		}
		if (this.val$close) {
			this.this$0.finish();
		}
	}
}

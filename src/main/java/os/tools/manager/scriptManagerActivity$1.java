package os.tools.manager;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.CheckBox;

/**
 * Handles the prompt shown before opening an HTTP link. Positive opens it here, negative hands it
 * back to other apps, any other button is treated as impossible.
 */
class scriptManagerActivity$1 implements DialogInterface.OnClickListener {
	final scriptManagerActivity this$0;
	private final CheckBox val$dontAskAgain;
	private final boolean val$openInCurrent;
	private final Intent val$intent;

	scriptManagerActivity$1(final scriptManagerActivity this$0, final CheckBox val$dontAskAgain, final boolean val$openInCurrent, final Intent val$intent) {
		this.this$0 = this$0;
		this.val$dontAskAgain = val$dontAskAgain;
		this.val$openInCurrent = val$openInCurrent;
		this.val$intent = val$intent;
	}
	
	public void onClick(final DialogInterface dialog, final int which) {
		Intent in;
		switch(which) {
			case DialogInterface.BUTTON_POSITIVE:
				if(this.val$dontAskAgain.isChecked()) {
					Preferences.setConfirmedFlag(Preferences$ConfirmationFlag.HTTP);
				}
				if( this.val$openInCurrent ) {
					this.this$0.getCurrentExecutor().readDirectory(this.val$intent.getData());
				} else {
					// The extra marks the intent so the re-delivered intent skips the HTTP check
					// and does not prompt again.
					this.val$intent.putExtra("DO_NOT_RECHECK_HTTP_ZIP", true);
					this.this$0.onNewIntent(this.val$intent);
				}
			break;
			case DialogInterface.BUTTON_NEGATIVE:
				if(this.val$dontAskAgain.isChecked()) {
					Preferences.setConfirmedFlag(Preferences$ConfirmationFlag.HTTP);
					Preferences.setNOHandleHttp();
				}
				in = new Intent(this.val$intent.getAction(), this.val$intent.getData());
				in.addCategory(Intent.CATEGORY_BROWSABLE);
				this.this$0.startActivity(in);
				this.this$0.finish();
				break;
			case DialogInterface.BUTTON_NEUTRAL:
			default:
				// Only positive and negative buttons are expected; a neutral or unknown button
				// throws.
				throw new RuntimeException();
		}
	}
}

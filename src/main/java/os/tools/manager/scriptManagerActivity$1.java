/*
 * Handles the answer to a prompt about an HTTP link. The link's data is either opened in this app
 * or handed to another app through a browsable intent. Both answers read the "don't ask again" box
 * first and may store preference flags before acting.
 */
package os.tools.manager;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.CheckBox;

class scriptManagerActivity$1 implements DialogInterface.OnClickListener {
	final scriptManagerActivity owner;
	private final CheckBox dontAskAgain;
	private final boolean openInCurrent;
	private final Intent intent;

	scriptManagerActivity$1(final scriptManagerActivity owner, final CheckBox dontAskAgain, final boolean openInCurrent, final Intent intent) {
		this.owner = owner;
		this.dontAskAgain = dontAskAgain;
		this.openInCurrent = openInCurrent;
		this.intent = intent;
	}
	
	public void onClick(final DialogInterface dialog, final int which) {
		Intent in;
		switch(which) {
			case DialogInterface.BUTTON_POSITIVE:
				// Checking the box records the HTTP confirmation flag along with opening the link
				// here.
				if(this.dontAskAgain.isChecked()) {
					Preferences.setConfirmedFlag(Preferences$ConfirmationFlag.HTTP);
				}
				// With openInCurrent, the data URI goes straight to the current executor.
				// Otherwise the same Intent object is given the DO_NOT_RECHECK_HTTP_ZIP extra and
				// re-delivered through onNewIntent.
				if( this.openInCurrent ) {
					this.owner.getCurrentExecutor().readDirectory(this.intent.getData());
				} else {
					this.intent.putExtra("DO_NOT_RECHECK_HTTP_ZIP", true);
					this.owner.onNewIntent(this.intent);
				}
			break;
			case DialogInterface.BUTTON_NEGATIVE:
				// Declining with the box checked stores both the confirmation flag and the
				// no-handle-HTTP setting.
				if(this.dontAskAgain.isChecked()) {
					Preferences.setConfirmedFlag(Preferences$ConfirmationFlag.HTTP);
					Preferences.setNOHandleHttp();
				}
				in = new Intent(this.intent.getAction(), this.intent.getData());
				in.addCategory(Intent.CATEGORY_BROWSABLE);
				this.owner.startActivity(in);
				this.owner.finish();
				break;
			case DialogInterface.BUTTON_NEUTRAL:
			// Any other button, neutral included, throws.
			default:
				throw new RuntimeException();
		}
	}
}

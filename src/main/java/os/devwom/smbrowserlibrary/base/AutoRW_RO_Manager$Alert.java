/*
 * Builds the read-only file system question dialog and maps every way of closing it to one call of
 * the abstract onClick with an AutoRW_RO_Manager$AlertResponse. Subclasses supply onClick; the
 * constructor wires the three buttons and the cancel listener, so no path out of the dialog skips
 * the answer.
 */
package os.devwom.smbrowserlibrary.base;

import android.content.Context;
import android.content.DialogInterface;

import os.devwom.smbrowserlibrary.R;
import os.devwom.smbrowserlibrary.widgets.FloatingDialogBuilder;

/**
 * Asks what to do with an operation on a read-only file system; the answer goes to onClick.
 */
public abstract class AutoRW_RO_Manager$Alert extends FloatingDialogBuilder {

	/**
	 * Called exactly once per closing of the dialog, from a button or from cancelling.
	 */
	protected abstract void onClick(AutoRW_RO_Manager$AlertResponse response);

	public AutoRW_RO_Manager$Alert(Context context) {
		super(context);
		setTitle(R.string.readonlyfs);
		setMessage(R.string.readonlyfsask);
		setPositiveButton(R.string.remountrw, answer(AutoRW_RO_Manager$AlertResponse.BRICK));
		setNeutralButton(R.string.trywithoutremount, answer(AutoRW_RO_Manager$AlertResponse.SAFE));
		setNegativeButton(android.R.string.cancel, answer(AutoRW_RO_Manager$AlertResponse.CANCEL));
		// Back key or touch outside counts as CANCEL, the same answer as the cancel button.
		setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				onClick(AutoRW_RO_Manager$AlertResponse.CANCEL);
			}
		});
	}

	/**
	 * One listener per button, each bound to its fixed answer, so the button index is ignored.
	 */
	private DialogInterface.OnClickListener answer(final AutoRW_RO_Manager$AlertResponse response) {
		return new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				AutoRW_RO_Manager$Alert.this.onClick(response);
			}
		};
	}
}

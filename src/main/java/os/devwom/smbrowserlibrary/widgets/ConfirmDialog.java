/*
 * Yes/no confirmation dialog: constructors resolve resource ids into a title, a message and,
 * optionally, extra text shown in a TextView under the message. OK calls the subclass's
 * onOKAction; Cancel only closes.
 */
package os.devwom.smbrowserlibrary.widgets;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.TextView;

import os.devwom.smbrowserlibrary.R;

public abstract class ConfirmDialog extends FloatingDialogBuilder {

	public ConfirmDialog(Context ctx, int title, int alert, String extra) {
		super(ctx);
		// These constructors pass true so the extra text is shown; the two-argument ones pass
		// false and add no view.
		init(ctx, title, ctx.getResources().getString(alert), extra,true);
	}

	public ConfirmDialog(Context ctx, int title, int alert, int extra) {
		super(ctx);
		init(ctx, title, ctx.getResources().getString(alert),
				ctx.getString(extra),true);
	}

	public ConfirmDialog(Context ctx, int title, String alert, int extra) {
		super(ctx);
		init(ctx, title, alert, ctx.getString(extra), true);
	}

	public ConfirmDialog(Context ctx, int title, int alert) {
		super(ctx);
		init(ctx, title, ctx.getResources().getString(alert), null, false);
	}

	public ConfirmDialog(Context ctx, int title, String alert) {
		super(ctx);
		init(ctx, title, alert, null, false);
	}

	private void init(Context ctx, int title, String alert, String extra,
			boolean withTextView) {

		setTitle(title);
		setMessage(alert);
		if (withTextView) {
			TextView input = new TextView(ctx);
			input.setText(extra);
			setView(input);
		}

		// Goes through FloatingDialogBuilder's override, which clears any no-dismiss listener, so
		// OK also closes the dialog after onOKAction.
		setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				onOKAction();
			}
		});
		setNegativeButton(R.string.cancel, null);
	}

	protected abstract void onOKAction();
}

/*
 * Builds Android toasts from an SMFragment by passing its host activity, from getBaseContext, as
 * the Context. The fragment should therefore be attached to an activity when these are called.
 */
package os.devwom.smbrowserlibrary.base;

import android.content.Context;

public class SMFragment$Toast extends android.widget.Toast {
	public SMFragment$Toast(Context context) {
		super(context);
	}
	public static android.widget.Toast makeText(SMFragment context, int resId, int duation) {
		return android.widget.Toast.makeText(context.getBaseContext(), resId, duation);
	}
	public static android.widget.Toast makeText(SMFragment context, CharSequence text, int duation) {
		return android.widget.Toast.makeText(context.getBaseContext(), text, duation);
	}
}

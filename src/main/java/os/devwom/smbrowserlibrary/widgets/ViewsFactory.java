/*
 * Creates bare widgets with default styles; only the EditText gets a setting of its own.
 */
package os.devwom.smbrowserlibrary.widgets;

import android.content.Context;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

/**
 * Builds the plain views that dialogs add by code.
 */
public class ViewsFactory {
	public static CheckBox createCheckBox(Context context) {
		return new CheckBox(context);
	}

	public static TextView createTextView(Context context) {
		return new TextView(context);
	}

	public static EditText createEditText(Context context) {
		EditText e = new EditText(context);
		// Single line, so a dialog field holds one line of input and no typed newline.
		e.setSingleLine(true);
		return e;
	}

	public static Button createButton(Context context) {
		return new Button(context);
	}
}

/*
 * Shows a text field for a destination and turns the entered text into a readDirectory call on the
 * executor. The field may start with the current folder's path and may allow several lines. Empty
 * text leaves the dialog open; otherwise the text is read as an absolute path, as a uri, or as a
 * child of the current folder.
 */
package os.devwom.smbrowserlibrary.base;

import android.net.Uri;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;

import os.devwom.smbrowserlibrary.R;
import os.devwom.smbrowserlibrary.plugins.FileBrowserExecutor;
import os.devwom.smbrowserlibrary.widgets.FloatingDialogBuilder;
import os.devwom.smbrowserlibrary.widgets.ViewsFactory;

/**
 * Asks a path or uri to go to: an absolute path, a uri (zip://..., http://...) or a name relative
 * to the current folder; the executor reads it.
 */
public class FileBrowserBigTextEdit extends FloatingDialogBuilder {

	/**
	 * @param showCurrent the text starts with the path of the current folder
	 * @param multiLine   the text may take several lines
	 */
	public FileBrowserBigTextEdit(final FileBrowserExecutor executor, boolean showCurrent, boolean multiLine) {
		super(executor.getActivity());
		setTitle(R.string.gotopath);
		final EditText input = ViewsFactory.createEditText(executor.getActivity());
		// URI variation gives a keyboard suited to paths; the multi-line flag is added only when
		// asked.
		input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI
				| (multiLine ? InputType.TYPE_TEXT_FLAG_MULTI_LINE : 0));
		input.setSingleLine(!multiLine);
		SMBFileroot current = executor.getCurrentSMBFileroot();
		if (showCurrent && current != null)
			input.setText(current.getRealPath());
		setView(input);
		// The no-dismiss variant lets blank input keep the dialog open instead of closing with
		// nothing done.
		setPositiveButtonNoDismiss(R.string.ok, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Surrounding spaces are dropped, so "  /sdcard " becomes "/sdcard".
				String text = input.getText().toString().trim();
				if (text.length() == 0)
					return;
				dismiss();
				// Read again on click, since the folder may have changed while the dialog was
				// open.
				SMBFileroot current = executor.getCurrentSMBFileroot();
				if (text.startsWith("/"))
					executor.readDirectory(Uri.parse("file://" + text));
				else if (text.contains(":"))
					executor.readDirectory(Uri.parse(text));
				else if (current != null)
					executor.readDirectory(current.newChild(text));
			}
		});
		setNegativeButton(android.R.string.cancel, null);
	}
}

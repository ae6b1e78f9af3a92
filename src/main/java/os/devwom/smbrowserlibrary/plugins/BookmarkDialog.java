/*
 * Edits a bookmark's name for a uri: the field starts with the stored name or a name drawn from
 * the uri. Subclasses supply how names are read and stored. On OK a non-blank name is stored
 * first, then the dialog closes and the listener is told the uri.
 */
package os.devwom.smbrowserlibrary.plugins;

import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;

import os.devwom.smbrowserlibrary.R;
import os.devwom.smbrowserlibrary.widgets.FloatingDialogBuilder;
import os.devwom.smbrowserlibrary.widgets.ViewsFactory;

/**
 * Asks the name of a bookmark (new or existing) and stores it with updateConnection. The listener,
 * if any, is told when it is stored.
 */
public abstract class BookmarkDialog extends FloatingDialogBuilder {

	protected abstract void updateConnection(Context context, Uri filePath, String newTitle);

	protected abstract String getConectionName(Context context, Uri filePath);

	public BookmarkDialog(FileBrowserExecutor executor, final PluginInterface.onCreateConectionListener listener,
			final Uri filePath) {
		super(executor.getActivity());
		final Context context = executor.getActivity();
		setTitle(R.string.bookmark);
		final EditText input = ViewsFactory.createEditText(context);
		String name = getConectionName(context, filePath);
		if (name == null)
			name = filePath.getLastPathSegment() != null ? filePath.getLastPathSegment() : filePath.toString();
		input.setText(name);
		setView(input);
		// The no-dismiss variant keeps the dialog open when the trimmed name is empty.
		setPositiveButtonNoDismiss(R.string.ok, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String title = input.getText().toString().trim();
				if (title.length() == 0)
					return;
				// Stored before the listener runs, so the listener already sees the new name.
				updateConnection(context, filePath, title);
				dismiss();
				if (listener != null)
					listener.onCreateConnection(filePath);
			}
		});
		setNegativeButton(android.R.string.cancel, null);
	}
}

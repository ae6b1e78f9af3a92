/*
 * Builds a dialog titled with the file name. Its scrolling content is the plugin's properties
 * view, when there is one, above an Apply button. The button goes to
 * PluginManager.getPropertiesView before it is added, so the plugin can attach its behaviour.
 */
package os.devwom.smbrowserlibrary.widgets;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import os.devwom.smbrowserlibrary.R;
import os.devwom.smbrowserlibrary.base.SMBFileroot;
import os.devwom.smbrowserlibrary.plugins.PluginManager;

/**
 * Shows the properties view that the file's plugin makes, with the apply button the view drives.
 */
public class propertiesDialog extends FloatingDialogBuilder {

	public propertiesDialog(Activity activity, SMBFileroot file) {
		super(activity);
		setTitle(file.getName());
		Button apply = ViewsFactory.createButton(activity);
		// A generated id cannot clash with the ids inside the plugin's view.
		apply.setId(View.generateViewId());
		apply.setText(R.string.apply);
		LinearLayout lay = new LinearLayout(activity);
		lay.setOrientation(LinearLayout.VERTICAL);
		View v = PluginManager.getPropertiesView(activity, file, apply);
		// With no view from the plugin, only the button is shown.
		if (v != null)
			lay.addView(v);
		lay.addView(apply);
		ScrollView scroll = new ScrollView(activity);
		scroll.addView(lay);
		setView(scroll);
		setNegativeButton(R.string.close, null);
	}
}

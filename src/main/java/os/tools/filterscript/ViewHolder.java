/*
 * Holds one list row's views and the script it currently shows, so a reused row needs no repeated
 * view lookups.
 */
package os.tools.filterscript;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

class ViewHolder {
	final scriptsAdapter adapter;
	ViewHolder(scriptsAdapter adapter) {
		super();
		this.adapter=adapter;
	}
	configScript item;
	View iconView;
	TextView archive;
	ImageView icon;
	ImageView iconrun;
}

/*
 * Package-private fields filled by whoever builds the row; file is the root that row shows.
 */
package os.devwom.smbrowserlibrary.base;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * Views of a browser list item, kept as the item view's tag.
 */
class ViewHolder {
	TextView archive;
	TextView lsinfo;
	ImageView icon;
	SMBFileroot file;
}

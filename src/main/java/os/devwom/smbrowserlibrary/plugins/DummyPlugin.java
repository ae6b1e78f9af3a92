/*
 * Plugin entry for a package that is absent, holding only its package name and description. It
 * parses no uri, so no uri is routed to it, and every list, icon, view and intent method returns
 * null; callers must handle those nulls. Connection edits are ignored.
 */
package os.devwom.smbrowserlibrary.plugins;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.Button;

import os.devwom.smbrowserlibrary.base.FileBrowserActivityInterface;
import os.devwom.smbrowserlibrary.base.SMBFileroot;

/**
 * Stands for an add-on module that is not installed: it parses nothing, has no connections, and
 * being never up to date, choosing it leads to the market page of its package.
 */
public class DummyPlugin implements PluginInterface {
	private final String pkg;
	private final String description;

	public DummyPlugin(String pkg, String description) {
		this.pkg = pkg;
		this.description = description;
	}

	/**
	 * Rejects every uri, so parseIntent is never reached through uri matching.
	 */
	@Override public boolean parsesUri(Uri uri) { return false; }
	/**
	 * null stands for no file root; onSubFileroot is never called.
	 */
	@Override public SMBFileroot parseIntent(FileBrowserExecutor activity, Intent intent, OnSubFileroot onSubFileroot) { return null; }
	/**
	 * Version 0 is the value reported for a package that is not there.
	 */
	@Override public int getVersion() { return 0; }
	@Override public String getPackageName() { return pkg; }
	@Override public String getSortDescription(Context context) { return description; }
	@Override public String getUriDescriptionSort(Context context, Uri uri) { return null; }
	/**
	 * null rather than an empty array, for both connection lists.
	 */
	@Override public Uri[] getConnections(Context context) { return null; }
	@Override public Uri[] getPreferredConnections(Context context) { return null; }
	/**
	 * The three connection methods do nothing and call no listener.
	 */
	@Override public void removeConnection(FileBrowserExecutor activity, Uri uri) { }
	@Override public void editConnection(FileBrowserExecutor activity, Uri uri, onCreateConectionListener l) { }
	@Override public void createConnection(FileBrowserExecutor activity, onCreateConectionListener l) { }
	@Override public View getPropertiesView(Activity parent, SMBFileroot file, Button outBackContentsButton) { return null; }
	@Override public Bitmap getIcon(Context context) { return null; }
	@Override public Bitmap getFolderIcon(Uri uri) { return null; }
	/**
	 * Always false, the state that sends the user to the package's market page.
	 */
	@Override public boolean isUpdated() { return false; }
	/**
	 * No long-press options, so onSelectedItem has no item to handle and does nothing.
	 */
	@Override public CharSequence[] getOnLongPressOptions(Context context, SMBFileroot selectedFileroot) { return null; }
	@Override public void onSelectedItem(FileBrowserActivityInterface fbai, SMBFileroot file, int item) { }
}

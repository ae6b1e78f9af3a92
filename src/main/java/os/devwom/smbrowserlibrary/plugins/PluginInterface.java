/*
 * Contract of a file source: it says which uris it handles, turns an intent into a file root, and
 * manages its saved connections, icons, properties view and long-press options. The browser
 * queries parsesUri to route a uri, then parseIntent to build the root. An absent module is
 * represented by DummyPlugin, which answers every method with false, 0 or null, so callers must
 * accept nulls.
 */
package os.devwom.smbrowserlibrary.plugins;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.Button;

import java.io.IOException;

import os.devwom.smbrowserlibrary.base.FileBrowserActivityInterface;
import os.devwom.smbrowserlibrary.base.SMBFileroot;

/**
 * A file source (local files, archives, network modules) that the browser can open. PluginManager
 * also calls parseIntent by reflection, so implementers must keep its exact signature.
 */
public interface PluginInterface {

	/** The uri has this plugin's scheme but can not be read. */
	public static class MalformedUri extends Exception {
		/**
		 * The scheme belongs to the plugin but the rest of the uri is not valid for it.
		 */
		public MalformedUri(String msg) { super(msg); }
	}

	/** The uri can not be parsed into a file root. */
	public static class UnparseableUri extends Exception {
		/**
		 * The uri could not be turned into a file root.
		 */
		public UnparseableUri(String msg) { super(msg); }
	}

	/** Receives the file root made from a parsed uri. */
	public interface OnSubFileroot {
		void run(SMBFileroot file);
	}

	public interface onCreateConectionListener {
		/**
		 * Called after a connection is created or edited, with its uri.
		 */
		void onCreateConnection(Uri uri);
	}

	boolean parsesUri(Uri uri);
	/**
	 * May return null; DummyPlugin always does.
	 */
	SMBFileroot parseIntent(FileBrowserExecutor activity, Intent intent, OnSubFileroot onSubFileroot)
			throws IOException, MalformedUri, UnparseableUri;
	int getVersion();
	String getPackageName();
	String getSortDescription(Context context);
	String getUriDescriptionSort(Context context, Uri uri);
	Uri[] getConnections(Context context);
	Uri[] getPreferredConnections(Context context);
	void removeConnection(FileBrowserExecutor activity, Uri uri);
	void editConnection(FileBrowserExecutor activity, Uri uri, onCreateConectionListener l);
	void createConnection(FileBrowserExecutor activity, onCreateConectionListener l);
	/**
	 * outBackContentsButton is a button the plugin may set up in the properties view.
	 */
	View getPropertiesView(Activity parent, SMBFileroot file, Button outBackContentsButton);
	Bitmap getIcon(Context context);
	Bitmap getFolderIcon(Uri uri);
	boolean isUpdated();
	CharSequence[] getOnLongPressOptions(Context context, SMBFileroot selectedFileroot);
	void onSelectedItem(FileBrowserActivityInterface fbai, SMBFileroot file, int item);
}

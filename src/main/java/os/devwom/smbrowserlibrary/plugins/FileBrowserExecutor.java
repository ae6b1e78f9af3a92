/*
 * Callbacks a directory browser offers to plugins and file roots: navigation by file root or uri,
 * reloading, the current folder and its children, dialogs and activities launched through the
 * browser, sort order and bookmarking. Implementers own the Activity returned by getActivity,
 * which dialogs built from this interface use as their context.
 */
package os.devwom.smbrowserlibrary.plugins;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import os.devwom.smbrowserlibrary.base.SMBFileroot;
import os.devwom.smbrowserlibrary.base.SMBFilerootException;
import os.devwom.smbrowserlibrary.base.SMBSorter;
import os.devwom.smbrowserlibrary.base.SMFragment$FloatingDialogCancelableDismissableBuilder;

/**
 * Implemented by whatever browses a directory (a browser fragment, a tab, an editor), so plugins
 * and file roots can read directories, show dialogs and start activities through it.
 */
public interface FileBrowserExecutor {

	/** Used by a plugin to get the result of an activity it started. */
	public interface onActivityResultListener {
		void onActivityResult(int resultCode, Intent data);
	}

	void readDirectory(SMBFileroot folder);
	void readDirectory(Uri uri);
	void reload();
	SMBFileroot getCurrentSMBFileroot();
	Activity getActivity();
	void showDialog(SMFragment$FloatingDialogCancelableDismissableBuilder builder);
	/**
	 * The result is delivered to the given listener.
	 */
	void startActivityForResult(Intent intent, onActivityResultListener listener);
	void showWaiting(SMBFileroot root);
	/**
	 * The error of the last directory read, if any.
	 */
	SMBFilerootException getException();
	SMBFileroot[] getChildren();
	Bitmap getRootFolderIcon();
	String getProcesingDir();
	void setSortOrder(SMBSorter.Sort order);
	/**
	 * Name kept as declared; it pairs with setSortOrder.
	 */
	SMBSorter.Sort getShortOrder();
	void close();
	void bookmarkCurrent();
}

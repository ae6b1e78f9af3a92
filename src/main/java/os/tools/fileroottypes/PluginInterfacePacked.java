/*
 * Single plugin instance that exposes zip, tar and yaffs2 archive roots by chaining each format's
 * static helpers in a fixed order: zip, then tar, then yaffs2. The first non-null result wins. It
 * offers no long-press options and ignores item selection.
 */
package os.tools.fileroottypes;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import java.io.IOException;

import os.devwom.smbrowserlibrary.base.FileBrowserActivityInterface;
import os.devwom.smbrowserlibrary.base.SMBFileroot;
import os.devwom.smbrowserlibrary.plugins.FileBrowserExecutor;
import os.devwom.smbrowserlibrary.plugins.PluginInterface;
import os.devwom.smbrowserlibrary.plugins.PluginInterface.MalformedUri;
import os.devwom.smbrowserlibrary.plugins.PluginInterface.OnSubFileroot;
import os.devwom.smbrowserlibrary.plugins.PluginInterface.UnparseableUri;
import os.tools.plugins.PluginFilerootBase;

public class PluginInterfacePacked extends PluginFilerootBase {

	/**
	 * Private constructor, so getInstance returns the only instance.
	 */
	private PluginInterfacePacked() {}
	private static final PluginInterface instance = new PluginInterfacePacked(); 
	public static PluginInterface getInstance() { return instance; }

	@Override
	public Bitmap getFolderIcon(Uri uri) {
		// The icon is picked from the URI scheme alone.
		return FilerootPacked.getRootFolderIcon(uri.getScheme());
	}

	@Override public String getPackageName() {
		return PluginInterfacePacked.class.getPackage().getName();
	}

	@Override public boolean parsesUri(Uri uri) {
		// A null URI is simply not parsed instead of failing.
		if (uri == null) return false;
		if (FilerootZip.parsesUri(uri)) return true;
		if (FilerootTar.parsesUri(uri)) return true;
		if (FilerootYaffs2.parsesUri(uri)) return true;
		return false;
	}
	@Override public SMBFileroot parseIntent(FileBrowserExecutor fbe,
			Intent intent, OnSubFileroot osf)
			throws IOException, MalformedUri, UnparseableUri {
		// Tar and yaffs2 are tried only when zip returns null; an exception from an earlier format
		// propagates without trying the later ones.
		SMBFileroot ret = FilerootZip.parseIntent(fbe, intent, osf);
		if(ret == null)
			ret = FilerootTar.parseIntent(fbe, intent, osf);
		if(ret == null)
			ret = FilerootYaffs2.parseIntent(fbe, intent, osf);
		return ret;
	}
	@Override public CharSequence[] getOnLongPressOptions(Context context,
			SMBFileroot sfr) {
		return null;
	}
	@Override public void onSelectedItem(FileBrowserActivityInterface fbai,
			SMBFileroot sfr, int which) {  }

	/**
	 * Same zip, tar, yaffs2 chain for a file that is already browsable; null when none matches.
	 */
	public static SMBFileroot parseFile(FileBrowserExecutor fbe,
			SMBFileroot file) throws IOException {
		SMBFileroot ret = FilerootZip.parseFile(fbe, file);
		if(ret == null)
			ret = FilerootTar.parseFile(fbe, file);
		if(ret == null)
			ret = FilerootYaffs2.parseFile(fbe, file);
		return ret;
	}
}

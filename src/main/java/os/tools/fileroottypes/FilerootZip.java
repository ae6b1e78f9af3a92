/*
 * Presents a zip, apk or jar archive as a browsable root on top of FilerootPacked, building its
 * listing from a ZipFileRoot read through a RandomInputStream. Static helpers decide whether a
 * URI, intent or file is such an archive, by scheme, extension or MIME type. The same helpers open
 * the archive from http(s), file/content or a nested zip-scheme URI. Child roots and copies come
 * from the newObject overrides, which hand the base root to FilerootPacked. Owner, permission and
 * link queries return fixed values, while getPermisionsStr shows the compression ratio instead.
 */
package os.tools.fileroottypes;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import java.io.IOException;

import os.devwom.smbrowserlibrary.base.SMBFileroot;
import os.devwom.smbrowserlibrary.base.SMBFilerootAbst;
import os.devwom.smbrowserlibrary.plugins.FileBrowserExecutor;
import os.devwom.smbrowserlibrary.plugins.PluginInterface.MalformedUri;
import os.devwom.smbrowserlibrary.plugins.PluginInterface.OnSubFileroot;
import os.devwom.smbrowserlibrary.plugins.PluginInterface.UnparseableUri;
import os.devwom.smbrowserlibrary.plugins.PluginManager;
import os.devwom.smbrowserlibrary.randominputstream.HttpRandomInputStream;
import os.devwom.smbrowserlibrary.randominputstream.RandomInputStream;
import os.devwom.smbrowserlibrary.randominputstream.SMBFilerootRandomInputStream;
import os.devwom.smbrowserlibrary.utils.Bitmaps;
import os.devwom.smbrowserlibrary.utils.FileUtils;
import os.tools.fileroottypes.zip.ZipEntry;
import os.tools.fileroottypes.zip.ZipFileRoot;
import os.tools.scriptmanager.R;

public class FilerootZip extends FilerootPacked {
	/**
	 * Loaded once when the class initializes and shared by the instance and static getters.
	 */
	private static final Bitmap rootFolderBitmap=Bitmaps.getBitmapResource(R.drawable.file_zip); 
	@Override public Bitmap getRootFolderIcon() { return rootFolderBitmap; }
	public static Bitmap getRootFolderIconStatic() { return rootFolderBitmap; }
	private static final String[] EXTENSIONS={"zip", "apk", "jar" };

	FilerootZip(FileBrowserExecutor fbe, RandomInputStream file) { super(fbe, new ZipFileRoot(file), Schemes.zip); }
	private FilerootZip(FilerootZip base, FilerootPacked.MyEntry entry) { super(base, entry); }
	private FilerootZip(FilerootZip base) { super(base); }

	/**
	 * Casts first, so an argument that is not an SMBFileroot throws ClassCastException.
	 */
	@Override public int compareTo(Object another) { return compareTo((SMBFileroot) another); }
	public int compareTo(SMBFileroot another) {
		// Any root that is not a FilerootZip gets -2 regardless of its path; otherwise directories
		// sort before files and same-kind roots sort by real path.
		if(!(another instanceof FilerootZip)) return -2;
		if ((isDirectory() && another.isDirectory()) || (!isDirectory() && !another.isDirectory()))
			return getRealPath().compareTo(another.getRealPath());
		return isDirectory()?-1:1;
	}

	@Override public boolean isLink() { return false; }
	@Override public String getLink() { return null; }
	@Override public boolean isDeadlink() { return false; }
	@Override public void implReload() { }

	@Override public String getPermisionsStr() {
		long size = getSize();
		long cSize = ((ZipEntry) me).getCompressedSize();
		// Empty when the entry is stored (sizes equal) or empty (size 0), which also keeps the
		// division safe; encrypted entries show "+". Example: size 1000, compressed 250 gives the
		// display size of 250 bytes followed by " (25%)".
		return size==cSize || size==0?"":( ((ZipEntry) me).isEncripted()?"+":(" " + FileUtils.byteCountToDisplaySize(cSize) + " (" + (cSize*100) / size + "%)"));
	}
	@Override public String getUid() { return "UID"; }
	@Override public String getGid() { return "GID"; }
	@Override public boolean chmod(int ch) { return false; }
	@Override public int getPermisions() { return 0; }
	@Override public long du() { return 0; }

	@Override
	protected FilerootPacked newObject(FilerootPacked o, FilerootPacked.MyEntry mye) {
		return new FilerootZip((FilerootZip) o, (ZipEntry) mye);
	}
	@Override
	protected FilerootPacked newObject(FilerootPacked o) { return new FilerootZip((FilerootZip) o); }

	public static boolean parsesUri(Uri uri) {
		String scheme = uri.getScheme();
		return Schemes.zip.toString().equals(scheme);
	}

	private static boolean isZip(Uri uri) {
		String scheme = uri.getScheme();
		// For http(s) only the last path segment is checked, so a query string cannot hide the
		// extension; other schemes use the whole URI text.
		String ext = ("http".equals(scheme) || "https".equals(scheme))?uri.getLastPathSegment():uri.toString();
		if(ext==null) ext=uri.toString();
		// Lowercased, so "APK" or "Zip" match the lowercase list.
		ext=SMBFilerootAbst.getExtension(ext).toLowerCase();
		for(int i=0;i<EXTENSIONS.length;i++)
			if(ext.equals(EXTENSIONS[i]))
				return true;
		return false;
	}

	public static SMBFileroot parseIntent(
			FileBrowserExecutor fbe, Intent intent, OnSubFileroot osf)
			throws IOException, MalformedUri, UnparseableUri {
		// Returns null for non-archive intents and for schemes not handled below.
		if(!isZip(intent)) return null;
		Uri uri = intent.getData();
		String scheme = uri.getScheme();
		if ("http".equals(scheme) || "https".equals(scheme)) return new FilerootZip(fbe, new HttpRandomInputStream(uri.toString()));
		if ("file".equals(scheme) || "content".equals(scheme)) return new FilerootZip(fbe, new FilerootFile(fbe.getActivity(), intent).getRandomInputStream());
		if (Schemes.zip.toString().equals(scheme)) {
			String rest = uri.toString().substring(Schemes.zip.toString().length() + 1);
			int pos = rest.lastIndexOf("!//");
			if (pos < 0) throw new MalformedUri(uri.toString());
			String path = rest.substring(pos + 2);
			Uri uri2 = Uri.parse(rest.substring(0, pos));
			SMBFileroot sfr = PluginManager.parseUri(fbe, uri2, osf);
			scheme = uri2.getScheme();
			// An inner http(s) root is returned as parsed; any other inner root is wrapped in a
			// new FilerootZip over its stream.
			if (!"http".equals(scheme) && !"https".equals(scheme)) sfr = new FilerootZip(fbe, sfr.getRandomInputStream());
			if (!path.equals("/")) {
				// For a path below the root, the archive root is handed to osf before the entry at
				// that path is returned.
				osf.run(sfr);
				return sfr.newObject(path);
			}
			return sfr;
		}
		return null;
	}
	public static boolean isZip(Intent intent) {
		Uri uri = intent.getData();
		if (parsesUri(uri)) return true;
		if (isZip(uri)) return true;
		String scheme = uri.getScheme();
		// The MIME type is consulted only when neither the scheme nor the extension matched.
		return (scheme.equals("http") || scheme.equals("https") || scheme.equals("file") || scheme.equals("content"))
				&& "application/zip".equals(intent.getType());
	}
	public static SMBFileroot parseFile(FileBrowserExecutor fbe, SMBFileroot file) throws IOException {
		// Directories are rejected with a RuntimeException before the extension test; null means
		// the name does not look like a zip.
		if(file.isDirectory()) throw new RuntimeException("Unexpected");
		if (!isZip(Uri.parse(file.getEncodedPath()))) return null;
		return new FilerootZip(fbe, file.getRandomInputStream());
	}
	public static boolean catchFilerootStatic(FileBrowserExecutor fbe, SMBFileroot file) {
		// The extension test runs before the directory test, so only directories whose names end
		// in a zip extension throw here.
		if (!isZip(Uri.parse(file.getEncodedPath()))) return false;
		if(file.isDirectory()) throw new RuntimeException("Unexpected");
		try {
			SMBFilerootRandomInputStream fr = file.getRandomInputStream();
			fbe.readDirectory(new FilerootZip(fbe, fr));
			return true;
		} catch (IOException e) { e.printStackTrace(); }
		return false;
	}
}

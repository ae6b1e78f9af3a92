/*
 * FilerootJavaFile adapts a single java.io.File on the local device to the SMBFileroot contract.
 * Listing, parent and child lookups each wrap newly derived File objects in new FilerootJavaFile
 * instances, so the instances never share state. Existence, type, size, deletion, creation,
 * renaming and streams go straight to java.io. Link, owner, date and permission members return
 * fixed null, 0 or false values. Rename and replace accept only another FilerootJavaFile and throw
 * SMBFilerootException for any other type.
 */
package os.devwom.smbrowserlibrary.plugins.fileroot;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import os.devwom.smbrowserlibrary.base.MountManager;
import os.devwom.smbrowserlibrary.base.ProgressStatus;
import os.devwom.smbrowserlibrary.base.SMBFileroot;
import os.devwom.smbrowserlibrary.base.SMBFilerootAbst;
import os.devwom.smbrowserlibrary.base.SMBFilerootException;
import os.devwom.smbrowserlibrary.base.SMBFilerootFile;
import os.devwom.smbrowserlibrary.base.StaticInterface;
import os.devwom.smbrowserlibrary.plugins.PluginInterface;
import os.devwom.smbrowserlibrary.utils.RootInfo;

public class FilerootJavaFile extends SMBFilerootAbst implements SMBFilerootFile {

	/**
	 * Holds the wrapped path, which is final, so one instance always refers to the same file.
	 */
	private final File me;

	/**
	 * Lets listFiles and getParentFile wrap File objects they already hold, without rebuilding a
	 * path string.
	 */
	private FilerootJavaFile(File child) {
		me = child;
	}

	public FilerootJavaFile(String fileName) {
		me = new File(fileName);
	}

	@Override
	public int compareTo(Object another) {
		return compareTo((SMBFileroot) another);
	}

	/**
	 * Sorts directories before files, then by absolute path; for example, directory /x/z comes
	 * before file /x/a. Against any other SMBFileroot type it returns -1, which places this one
	 * first.
	 */
	public int compareTo(SMBFileroot another) {
		if (another instanceof FilerootJavaFile) {
			boolean my_isDir = isDirectory();
			// The XOR is true only when exactly one side is a directory.
			if (my_isDir ^ another.isDirectory()) {
				return my_isDir ? -1 : 1;
			} else {
				return getRealPath().compareTo(another.getRealPath());
			}
		}
		return -1;
	}

	@Override
	public Bitmap getRootFolderIcon() {
		return StaticInterface.cmds.gitDirBitmap();
	}

	@Override
	public String getRealPath() {
		return me.getAbsolutePath();
	}


	@Override
	public boolean isLink() {
		return false;
	}

	@Override
	public String getLink() {
		return null;
	}

	@Override
	public boolean isDeadlink() {
		return false;
	}

	@Override
	public void implReload() {
	}

	@Override
	public boolean exists() {
		return me.exists();
	}

	@Override
	public boolean isDirectory() {
		return me.isDirectory();
	}

	/**
	 * File.canRead reports access for the running process, not for other users.
	 */
	@Override
	public boolean canOthersR() {
		return me.canRead();
	}

	@Override
	public boolean canOthersW() {
		return me.canWrite();
	}


	@Override
	protected boolean deleteReal() {
		// Returns false instead of throwing; java.io refuses to delete a directory that is not
		// empty.
		return me.delete();
	}

	@Override
	public String getPermisionsStr() {
		return null;
	}

	@Override
	public long getLDate() {
		return 0;
	}

	@Override
	public String getDate() {

		return null;
	}

	@Override
	public String getUid() {

		return null;
	}

	@Override
	public String getGid() {

		return null;
	}

	@Override
	public boolean chmod(int permissions) {
		return false;
	}

	@Override
	public int getPermisions() {

		return 0;
	}

	@Override
	public long du() {

		return 0;
	}

	@Override
	public void createWithTextImpl(String text) throws IOException {
		// Uses the platform default charset and replaces any existing content.
		FileOutputStream fos = new FileOutputStream(me);
		fos.write(text.getBytes());
		fos.close();
	}

	@Override
	public void mkdir() throws IOException {
		// File.mkdir fails when the path already exists or its parent is missing; that boolean is
		// turned into an exception here.
		if (!me.mkdir()) {
			throw new IOException("Unable create " + me.getAbsolutePath());
		}
	}

	@Override
	public void mkdirs() throws IOException {
		// File.mkdirs also returns false when the directory already exists, so that case throws
		// too.
		if (!me.mkdirs()) {
			throw new IOException("Unable create " + me.getAbsolutePath());
		}
	}

	@Override
	public String readText() {
		return null;
	}

	@Override
	public String getName() {
		return me.getName();
	}

	@Override
	protected String getEncodedPathImpl() {
		return "file://" + getRealPath();
	}

	@Override
	public RootInfo getMountInfo() {
		return MountManager.getMountInfo(getRealPath());
	}

	@Override
	public SMBFileroot newChild(String name) {
		return newObject(name);
	}

	@Override
	public SMBFileroot newObject(String name) {
		// Joins with "/"; for example, /sdcard and x give /sdcard/x.
		return new FilerootJavaFile(getRealPath() + "/" + name);
	}

	@Override
	public SMBFileroot[] listFiles(boolean b) {
		File[] dirList;
		// When b is true, only subdirectories are kept.
		if (b) {
			// only directories
			dirList = me.listFiles(new FileFilter() {
				@Override
				public boolean accept(File pathname) {
					return pathname.isDirectory();
				}
			});
		} else {
			dirList = me.listFiles();
		}
		// File.listFiles returns null when the path is not a readable directory, which gives an
		// empty list.
		if (dirList == null) {
			dirList = new File[0];
		}
		SMBFileroot[] ret = new SMBFileroot[dirList.length];
		for (int w = 0; w < ret.length; w++) {
			ret[w] = new FilerootJavaFile(dirList[w]);
		}
		return ret;
	}

	@Override
	public boolean isRoot() {
		// True only for the file-system root itself.
		return me.getAbsolutePath().equals("/");
	}

	@Override
	public boolean renameTo(SMBFileroot dest) throws SMBFilerootException {
		if (dest instanceof FilerootJavaFile) {
			// Gives File.renameTo's boolean result unchanged, so a failed rename comes back as
			// false rather than an exception.
			return me.renameTo(((FilerootJavaFile) dest).me);
		}
		throw new SMBFilerootException("Unable cross machines");
	}

	@Override
	public SMBFileroot getParentFile() {
		return new FilerootJavaFile(me.getParentFile());
	}

	@Override
	public boolean linkTo(SMBFileroot target, boolean force) {

		return false;
	}

	@Override
	public long getSize() {
		// Directories report 0 rather than the length java.io reports for them.
		return me.isDirectory() ? 0 : me.length();
	}

	@Override
	public boolean copyToSameClass(SMBFileroot dest, boolean move, ProgressStatus ps) {

		return false;
	}


	@Override
	public boolean forceReplaceToFile(SMBFileroot dest)
			throws SMBFilerootException {
		if (dest instanceof FilerootJavaFile) {
			FilerootJavaFile df = (FilerootJavaFile) dest;
			boolean result = false;
			// The destination is deleted first; if that fails, nothing is copied and the method
			// returns false.
			if (dest.delete()) {
				try {
					// Counts as success only when copyStreams returns 0.
					result = StaticInterface.cmds.copyStreams(getInputStream(),
							df.getOutputStream(), null) == 0;
				} catch (IOException e) {
					// Only the message of the IOException is kept in the new exception.
					throw new SMBFilerootException(e.getMessage());
				}
			}
			return result;
		}
		throw new SMBFilerootException("Unable cross machines");
	}


	@Override
	public InputStream getInputStream() throws FileNotFoundException {
		// Throws FileNotFoundException when the file is missing, is a directory or cannot be read.
		return new FileInputStream(me);
	}

	@Override
	public OutputStream getOutputStream() throws FileNotFoundException {
		// FileOutputStream truncates an existing file to zero length before writing.
		return new FileOutputStream(me);
	}

	@Override
	public String getScheme() {
		return "file";
	}

	@Override
	public PluginInterface getPluginInstance() {
		return null;
	}

	@Override
	public String getResolvedRealpath() {
		return null;
	}

}

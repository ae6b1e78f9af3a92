/*
 * Represents a file or directory on a remote machine reached through a Connection. Each instance
 * keeps its path as a base directory plus a name, and caches its existence and directory flag
 * loaded from the connection's stat. Subclasses supply two factories and decode the attribute
 * objects. Listing, deletion, rename, link, chmod, mkdir and streams are all delegated to the
 * connection, using the normalized path from getRealPath. Several of these calls run through
 * NoMainLoopRunTempl, and implReload checks whether it is on the Android main looper thread before
 * loading.
 */
package os.devwom.smbrowserlibrary.plugins.fileroot;

import android.os.Looper;
import android.util.Pair;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.util.Vector;

import os.devwom.smbrowserlibrary.base.ProgressStatus;
import os.devwom.smbrowserlibrary.base.SMBFileroot;
import os.devwom.smbrowserlibrary.base.SMBFilerootAbst;
import os.devwom.smbrowserlibrary.base.SMBFilerootException;
import os.devwom.smbrowserlibrary.plugins.FileBrowserExecutor;
import os.devwom.smbrowserlibrary.utils.NoMainLoopRunTempl;

public abstract class FilerrotNetworkT extends SMBFilerootAbst {
	/**
	 * Each instance holds its own clone, taken in both constructors from the given connection or
	 * from the parent's.
	 */
	protected final Connection cInfo;
	private final FilerrotNetworkT parent;
	/**
	 * Nothing in this class sets this to true; that is left to the subclass attribute setter,
	 * while loadPath clears it when stat finds nothing or fails.
	 */
	protected boolean exists;
	private String baseDir;
	private String name;
	protected boolean isDirectory;

	/**
	 * A null or empty path maps to root "/". connect and checkConnected run on the passed-in info,
	 * after its clone was taken. Any SMBFilerootException from them becomes a ConnectException.
	 * Then reload loads the attributes, and createParent builds the parent object through the
	 * subclass factory.
	 */
	protected FilerrotNetworkT(Connection info, String path, FileBrowserExecutor exec) throws ConnectException, SMBFilerootException {
		this.cInfo = info.clonar();
		if (path != null && path.length()>0) {
			computeDirAndName(path);
		} else {
			computeDirAndName("/");
		}
		// Defaults to directory before reload, and the subclass attribute setter may overwrite it.
		this.isDirectory = true;
		if (exec != null) {
			// Connect only when an executor is given
			try {
				info.connect(exec);
				info.checkConnected();
			} catch (SMBFilerootException e) {
				throw new ConnectException("Unable connect");
			}
		}
		reload();
		parent = createParent(this);
	}

	/**
	 * Used for entries of a listing: no stat is made and the attributes come straight from the ls
	 * entry. For a root parent and child "x" the joined path is "//x". computeDirAndName splits
	 * that into baseDir "/" and name "x", and getRealPath later yields "/x".
	 */
	protected FilerrotNetworkT(FilerrotNetworkT parent, String path, Object atributes) {
		this.cInfo = parent.cInfo.clonar();
		this.parent = parent;
		computeDirAndName(parent.getRealPath() + "/" + path);
		setAtributes(atributes);
	}

	/**
	 * Returns null for the root. Otherwise it passes the normalized parent path to the subclass
	 * factory.
	 */
	protected final FilerrotNetworkT createParent(FilerrotNetworkT gthis) throws SMBFilerootException {
		String p = gthis.getParentTest();
		if (p == null) {
			return null;
		} else {
			return doNewChildClassInstance(gthis.cInfo, p);
		}
	}
	
	private FilerrotNetworkT newFilerrotNetworkRaw(Connection copyInfo, String path) {
		return doNewChildClassInstance(cInfo, path);
	}
	
	private SMBFileroot newFilerrotNetworkRaw(String name, Object atributes) {
		return doNewChildClassInstance(name, atributes);
	}
	
	/**
	 * Trailing slashes are trimmed, but a lone "/" is kept. Example: "/a/b/" becomes "/a/b", whose
	 * last slash at index 2 gives baseDir "/a" and name "b". For "/a" the slash is at index 0, so
	 * baseDir is "/" and name is "a".
	 */
	protected final synchronized void computeDirAndName(String path) {
		// Elimina slash final
		while (path.endsWith("/") && path.length() != 1) {
			path = path.substring(0, path.length()-1);
		}
		
		if (path.equals("/")) {
			baseDir = "/";
			name = "/";
		} else {
			int sl = path.lastIndexOf('/');
			if (sl > 0) {
				this.baseDir = path.substring(0, sl);
			} else {
				baseDir = "/";
			}
			this.name = path.substring(sl+1);
		}
		if (name == null || name == "" || baseDir == "") {
			throw new RuntimeException("null name");
		}
	}

	/**
	 * Example: for "/a/b" this normalizes "/a/b/.." to "/a". For "/a", "/a/.." collapses to "/".
	 * The root yields null.
	 */
	protected final String getParentTest() {
		String parent;
		if (name.equals("/")) {
			parent = null;
		} else {
			String path = getRealPath();
			path = undotPath(path);
			if (path.equals("/")) {
				parent = null;
			} else {
				parent = undotPath(path + "/..");
			}
		}
		return parent;
	}

	/**
	 * Each pass removes one "/.." together with the segment before it. Example: "/a/b/.." finds
	 * idx 4, and head "/a/" ends its last slash at 2. That leaves "/a/", and the trailing slash is
	 * then stripped to give "/a". A "/.." at index 0 returns "/" at once.
	 */
	protected final String undotPath(String path) {
		if (!path.startsWith("/")) throw new RuntimeException("Path must start with /");
		path = path.replace("//", "/");
		for (;;) {
			int idx = path.indexOf("/..");
			if (idx<0) break;
			if (idx==0) return "/";
			String head = path.substring(0,idx-1);
			int lidx = head.lastIndexOf('/');
			path= head.substring(0, lidx+1) + path.substring(idx+3);
		}
		if (path.endsWith("/") && !path.equals("/")) {
			path = path.substring(0, path.length()-1);
		}
		return path;
	}

	/**
	 * loadPath calls the unsynchronized variant directly, while implReload already holds this
	 * object's lock.
	 */
	protected final synchronized void setAtributes(Object atributes) {
		setAtributesUnsyncroniced(atributes);
	}

	protected abstract void setAtributesUnsyncroniced(Object atributes);

	@Override
	public final SMBFileroot newObject(String path) {
		if (!path.startsWith("/")) throw new RuntimeException("Must start /");
		while (path.endsWith("/")) {
			path = path.substring(0, path.length()-1);
		}
		if (path.endsWith("/")) throw new RuntimeException("Cant end /");
		return newFilerrotNetworkRaw(cInfo, path);
	}

	@Override
	public final SMBFileroot newChild(final String child) {
		// The child path is the real path, a slash and the child name. At the root this yields
		// "//x".
		return new NoMainLoopRunTempl<SMBFileroot>() {

			@Override
			protected SMBFileroot run() {
				return newChildImpl(child);
			}
		}.exec();
	}

	final SMBFileroot newChildImpl(String child) {
		return newFilerrotNetworkRaw(cInfo, getRealPath() + "/" + child);
	}

	@Override
	public int compareTo(Object another) {
		return compareTo((SMBFileroot) another);
	}

	/**
	 * Instances of another class give -2. Directories order before files, so directory "/z"
	 * against file "/a" gives -1. Two of the same kind compare by real path string.
	 */
	public final int compareTo(SMBFileroot another) {
		if (!(this.getClass().isInstance(another))) {
			return -2;
		}
		if ((isDirectory() && another.isDirectory()) || (!isDirectory() && !another.isDirectory())) {
			return getRealPath().compareTo(another.getRealPath());
		} else if (isDirectory()) {
			return -1;
		} else {
			return 1;
		}
	}

	/**
	 * The raw joined path may still contain "//" or ".." segments; getRealPath normalizes it.
	 */
	private String getPath() {
		if (name.equals("/")) {
			return "/"; // root
		}
		return this.baseDir + "/" + name;
	}

	@Override
	public final String getRealPath() {
		if (name.equals("/")) {
			return "/"; // root
		} else {
			return undotPath(getPath());
		}
	}

	@Override
	public final boolean isDirectory() {
		return isDirectory;
	}

	@Override
	public final String getName() {
		return name;
	}


	/**
	 * A null stat means not found. A thrown SMBFilerootException also marks the entry missing and
	 * is printed, not rethrown. When stat returns null or fails, the attribute fields other than
	 * exists keep their previous values.
	 */
	final void loadPath(String path) {
		try {
			Object attr = cInfo.stat(path);
			if (attr == null) { // Notffound
				exists = false;
			} else {
				setAtributesUnsyncroniced(attr);
			}
		} catch (SMBFilerootException e) {
			exists = false;
			e.printStackTrace();
		}
	}

	@Override
	public final synchronized void implReload() {

		// Off the main thread it loads directly. On the main thread the same load goes through
		// NoMainLoopRunTempl.
		if (!Thread.currentThread().equals(Looper.getMainLooper().getThread())) {
			loadPath(getRealPath());
			return;
		}
		new NoMainLoopRunTempl<Void>() {

			@Override
			protected Void run() {
				loadPath(getRealPath());
				return null;
			}
		}.exec();
	}

	@Override
	public final boolean exists() {
		return exists;
	}


	/**
	 * Depth first: files are removed with rm, subdirectories recurse, and rmdir runs on this
	 * directory last. Cancellation is checked before each entry. The cast holds because listFiles
	 * builds entries through doNewChildClassInstance.
	 */
	private void recursiveDeleteDir() throws IOException, SMBFilerootException {
		if (directoryRecursiveDeletionNeeded()) {
			SMBFileroot beans[] = listFiles(false);
			if (beans == null) throw new IOException("Unable list " + getRealPath());
			for (int i=0; i<beans.length; i++) {
				if (isCancelledIO()) throw new IOException("User cancelled");
				if (beans[i].isDirectory()) {
					((FilerrotNetworkT)beans[i]).recursiveDeleteDir();
				} else {
					cInfo.rm(beans[i].getRealPath());
				}
			}
		}
		cInfo.rmdir(getRealPath());
	}
	
	/**
	 * Implementation may override to avoid recursive deletion when it is not needed
	 */
	protected boolean directoryRecursiveDeletionNeeded() {
		return true;
	}

	@Override
	public final boolean deleteReal() {
		try {
			if (isDirectory()) {
				recursiveDeleteDir();
			} else {
				cInfo.rm(getRealPath());
			}
			return true;
		} catch (SMBFilerootException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}

	@Override
	public final boolean chmod(int permissions) {
		try {
			// Reloads after success so that cached attributes reflect the new permissions.
			cInfo.chmod(permissions, getRealPath());
			reload();
			return true;
		} catch (SMBFilerootException e) {
			e.printStackTrace();
			return false;
		}
	}

	@Override
	public final SMBFileroot[] listFiles(boolean directoriesOnly) {
		String cpath = getRealPath();
		if (isDirectory) {
			cpath += "/";
		}
		Vector<Pair<String, Object>> v = cInfo.ls(cpath);
		if (v == null) {
			return null;
		}

		for (int i=0; i<v.size(); i++) {
			if (v.get(i).first.equals(".") || v.get(i).first.equals("..")) {
				v.remove(i);
				// The index steps back so the entry shifted into the removed slot is not skipped.
				i--;
			}
		}

		SMBFileroot beans[] = new SMBFileroot[v.size()];
		int cntDir = 0;
		for (int i=0; i<beans.length; i++) {
			// Children are built from the name and the ls attributes, with no extra stat per
			// entry.
			beans[i] = newFilerrotNetworkRaw(v.get(i).first, v.get(i).second);
			if (beans[i].isDirectory()) {
				cntDir++;
			}
		}
		if (directoriesOnly) {
			// Reseleccionar directorios
			SMBFileroot tbeans[] = new SMBFileroot[cntDir];
			cntDir = 0;
			for (int i=0; i<beans.length; i++) {
				if (beans[i].isDirectory()) {
					tbeans[cntDir] = beans[i];
					cntDir++;
				}
			}
			beans = tbeans;
		}
		return beans;
	}

	@Override
	public final SMBFileroot getParentFile() {
		// The root without a parent returns itself.
		if (parent != null) {
			return parent;
		} else {
			if (isRoot()) {
				return this;
			} else {
				throw new RuntimeException("UX");
			}
		}
	}

	@Override
	public final OutputStream getOutputStream() {
		return getOutputStream(getExpectedSize());
	}

	final OutputStream getOutputStream(final long expectedSize) {
		return new NoMainLoopRunTempl<OutputStream>() {

			@Override
			protected OutputStream run() {
				// The expected size and this instance are passed along with the path to the
				// connection.
				return cInfo.getOutputStream(getRealPath(), expectedSize, FilerrotNetworkT.this);
			}
		}.exec();
	}

	@Override
	public final InputStream getInputStream() {
		return cInfo.getInputStream(getRealPath());
	}
		
	/**
	 * Returns the path as an encoded URI
	 */
	@Override
	public final String getEncodedPathImpl() {
		// Joins scheme, "://", the connection info and the real path, e.g. the real path "/a/b" at
		// the end.
		return getScheme() + "://" + cInfo.getConInfo() + getRealPath();
	}

	
	@Override
	public final boolean isRoot() {
		return getRealPath().equals("/");
	}
	
	@Override
	public final void mkdir()  {
		new NoMainLoopRunTempl<Void>() {

			@Override
			protected Void run() throws IOException {
				mkdirImpl();
				return null;
			}
		}.exec();
		
	}
	/**
	 * Failure is rethrown as IOException, and reload after success refreshes exists and
	 * isDirectory.
	 */
	final void mkdirImpl()  throws IOException {
		try {
			cInfo.mkdir(getRealPath());
		} catch (SMBFilerootException e) {
			throw new IOException("Unable create " + getRealPath());
		}
		reload();
	}
	

	@Override
	public final void mkdirs() {
		throw new RuntimeException("Unimplemented");
	}

	@Override
	public final void createWithTextImpl(final String text) {
		new NoMainLoopRunTempl<Void>() {

			@Override
			protected Void run() throws IOException {
				// Encoded with the platform default charset; the byte count, not the character
				// count, is the expected size.
				byte[] bt = text.getBytes();
				OutputStream os = getOutputStream(bt.length);
				os.write(text.getBytes());
				os.close();
				return null;
			}
			
		}.exec();
	}

	@Override
	public final boolean copyToSameClass(SMBFileroot dest, boolean overwrite, ProgressStatus prgr) throws SMBFilerootException {
		// Another class raises RuntimeException. The same connection info raises
		// SMBFilerootException. Otherwise copying goes through the inherited copyToDifferentClass.
		if (!this.getClass().isInstance(dest)) throw new RuntimeException("Copying to other class " + dest.getClass());
		FilerrotNetworkT c = (FilerrotNetworkT) dest;
		if (cInfo.getConInfo().equals(c.cInfo.getConInfo())) {
			throw new SMBFilerootException("Unable copy to same machine");
		}

		return copyToDifferentClass(c, overwrite, prgr);
	}


	@Override
	public final boolean linkTo(SMBFileroot dest, boolean delete) throws SMBFilerootException {
		// Requires the same class and the same connection info. When delete is false, an existing
		// destination makes this return false without linking; with delete true the symlink is
		// attempted without that check.
		if (!this.getClass().isInstance(dest)) throw new SMBFilerootException("Unable cross machines");
		FilerrotNetworkT c = (FilerrotNetworkT) dest;
		if (!cInfo.getConInfo().equals(c.cInfo.getConInfo())) {
			throw new SMBFilerootException("Unable cross machines");
		}
		if (!delete) {
			c.reload();
			if (c.exists()) {
				return false;
			}
		}
		return cInfo.symlink(getRealPath(), c.getRealPath());
	}

	@Override
	public final boolean renameTo(SMBFileroot dest) throws SMBFilerootException {
		if (!this.getClass().isInstance(dest)) throw new SMBFilerootException("Unable cross machines");
		final FilerrotNetworkT c = (FilerrotNetworkT) dest;
		if (!cInfo.getConInfo().equals(c.cInfo.getConInfo())) {
			throw new SMBFilerootException("Unable cross machines");
		}
		// Unlike linkTo, an existing destination is always refused here, and false is returned.
		c.reload();
		if (c.exists()) {
			return false;
		}

		return new NoMainLoopRunTempl<Boolean>() {

			@Override
			protected Boolean run() {
				String  osp = getRealPath();
				String dsp = c.getRealPath();
				return cInfo.rename(osp, dsp);
			}
			
		}.exec();
		
	}

	@Override
	public final String readText() throws IOException {
		// The whole file is read one byte at a time into memory until read returns -1.
		ByteArrayOutputStream sb = new ByteArrayOutputStream();
		InputStream is = getInputStream();
		for (;;) {
			// The bytes are decoded together in the default charset, as createWithTextImpl wrote them.
			int c = is.read();
			if (c == -1) {
				break;
			}
			sb.write(c);
		}
		is.close();
		return sb.toString();
	}

	/**
	 * Builds a listing entry from its name and raw attributes.
	 */
	protected abstract FilerrotNetworkT doNewChildClassInstance(String name, Object atributes);
	/**
	 * Builds an instance for an absolute path on the given connection.
	 */
	protected abstract FilerrotNetworkT doNewChildClassInstance(Connection copyInfo, String path);
}

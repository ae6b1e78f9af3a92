/*
 * Base class for file entries that supplies Unix permission tests and ls-style mode strings, lazy
 * MIME classification, a cached listing line, path helpers and a copy engine. Each copyTo clears a
 * process-wide cancel flag, and then copyToReal dispatches on whether the source and target have
 * the same runtime class. A copy between different classes either recurses through directories
 * with copyDirectory or streams file content with copyUsingStreamsprivate. cancelIOEvents sets the
 * shared static flag, so a cancel made through any instance stops every copy that checks the flag
 * until a later copyTo or delete clears it. Subclasses supply reload, deletion, text creation and
 * the encoded path.
 */
package os.devwom.smbrowserlibrary.base;

import android.graphics.Bitmap;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

import os.devwom.smbrowserlibrary.plugins.FileBrowserExecutor;
import os.devwom.smbrowserlibrary.randominputstream.SMBFilerootRandomInputStream;
import os.devwom.smbrowserlibrary.utils.FileUtils;
import os.devwom.smbrowserlibrary.utils.NoMainLoopRunTempl;
import os.devwom.smbrowserlibrary.utils.SMsg;

public abstract class SMBFilerootAbst implements SMBFileroot {
	public static final String USER_CANCELLED = "User cancelled";
	private static final String LOG_TAG = SMBFilerootAbst.class.getName();
	protected static DateFormat date_format = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm", Locale.US);
	/**
	 * The flag starts true and is shared by all instances, so isCancelledIO reports a cancel until
	 * copyTo or delete first clears it.
	 */
	private static boolean CancelledIO = true;
	/**
	 * The initial value is read once from preferences when the class loads. showSeInfo(boolean)
	 * overrides it for all instances.
	 */
	private static boolean showSeInfo = StaticInterface.pref.getShowSeInfo();

	/**
	 * The source writes this value into the target just before it calls the target's
	 * getOutputStream, so the target can learn the incoming byte count through getExpectedSize.
	 */
	private long expectedSize;
	
	/**
	 * A nonzero AND means that a bit of perm is set. Each caller passes a single octal bit.
	 */
	private static boolean hasPerm(final int permisions, final int perm) {
		return (permisions & perm) != 0;
	}


	/**
	 * The masks follow the POSIX st_mode layout: 04000 is set-user-ID, 02000 is set-group-ID and
	 * 01000 is the sticky bit.
	 */
	public static boolean isS_ISUID(final int permisions) {
		return hasPerm(permisions, 04000);
	}


	public static boolean isS_ISGID(final int permisions) {
		return hasPerm(permisions, 02000);
	}


	public static boolean isS_ISVTX(final int permisions) {
		return hasPerm(permisions, 01000);
	}


	/**
	 * Each octal digit holds read, write and execute as 4, 2 and 1, with owner at 0700, group at
	 * 070 and other at 07.
	 */
	public static boolean isS_IRUSR(final int permisions) {
		return hasPerm(permisions, 0400);
	}


	public static boolean isS_IWUSR(final int permisions) {
		return hasPerm(permisions, 0200);
	}


	public static boolean isS_IXUSR(final int permisions) {
		return hasPerm(permisions, 0100);
	}


	public static boolean isS_IRGRP(final int permisions) {
		return hasPerm(permisions, 040);
	}


	public static boolean isS_IWGRP(final int permisions) {
		return hasPerm(permisions, 020);
	}


	public static boolean isS_IXGRP(final int permisions) {
		return hasPerm(permisions, 010);
	}


	public static boolean isS_IROTH(final int permisions) {
		return hasPerm(permisions, 04);
	}


	public static boolean isS_IWOTH(final int permisions) {
		return hasPerm(permisions, 02);
	}


	public static boolean isS_IXOTH(final int permisions) {
		return hasPerm(permisions, 01);
	}


	public SMBFilerootAbst() {
		super();
	}

	@Override
	protected void finalize() throws Throwable {
		// An instance that is collected without being closed still runs closeImpl here.
		this.close();
		super.finalize();
	}


	public abstract void createWithTextImpl(String string) throws IOException;


	@Override
	public synchronized MimeType$TiposMime getTipoMime() {
		// The type is computed once and cached. setMime and clearMime reset it to T_UNDEFINED, so
		// the next call recomputes it.
		if (tipoMime == MimeType$TiposMime.T_UNDEFINED) {
			tipoMime = MimeType.getType(this);
		}
		return tipoMime;
	}

	@Override
	public synchronized String getMime() {
		return mime;
	}


	private void checkMime() {
		// The name is lowercased, so "App.APK" is relabelled as well.
		if (mime.equals("application/zip") && getName().toLowerCase().endsWith(".apk")) {
			mime = "application/apk";
		}
	}
	
	@Override
	public synchronized void setMime(final String mime) {
		// Only the text before the first ';' is kept, so "text/plain; charset=utf-8" becomes
		// "text/plain". checkMime then sees the stripped type.
		this.mime = mime.split(";")[0];
		this.tipoMime = MimeType$TiposMime.T_UNDEFINED;
		checkMime();
	}


	/**
	 * "UND" marks an unknown type, and clearMime restores it.
	 */
	private String mime = "UND";




	@Override
	public final synchronized void reload() {
		// Being final and synchronized, every subclass reload runs under the same monitor as the
		// MIME accessors.
		implReload();
	}

	
	protected synchronized void clearMime() {
		this.mime = "UND";
		this.tipoMime = MimeType$TiposMime.T_UNDEFINED;
	}

	private MimeType$TiposMime tipoMime = MimeType$TiposMime.T_UNDEFINED;

	@Override
	public Bitmap getIcon() {
		return icon;
	}


	@Override
	public synchronized void setIcon(final Bitmap icon) {
		this.icon = icon;
	}


	private Bitmap icon = null;


	public abstract void implReload();


	/**
	 * The result is cached in lsInfo, and getLsInfo returns null until this runs. The entries "."
	 * and ".." get an empty line.
	 */
	public final void updateLsInfo() {
		if (getName().startsWith(".") && (getName().length() == 1 || getName().equals(".."))) {
			this.lsInfo = "";
		} else {
			final StringBuilder sb = new StringBuilder();
			final char filler[] = "                                                 ".toCharArray();
			final String sid = getSID();
			final String permisions = getPermisionsStr();
			final String size_f = getFormatedSize();
			final String date = getDate();
			sb.append(permisions); // 10 chars
			final int f_size =  size_f.length();			
			// A size string shorter than 6 characters is right-aligned in 7 columns, so a
			// 3-character size gets 4 spaces. Any longer size gets exactly one space.
			sb.append(filler, 0, f_size < 6  ?  7 - f_size : 1 );
			sb.append(size_f);
			sb.append(' ');
			sb.append(date); // 16 chars
			final int sid_len = sid.length();
			// The SID goes on a second line only when it is non-empty and showSeInfo is on. It is
			// right-aligned to 32 columns, and a longer SID is appended without padding.
			if (sid_len > 0 && showSeInfo) {
				sb.append('\n');
				if (sid_len < 32) {
					sb.append(filler, 0, 32 - sid_len);
				}
				sb.append(sid);
			}
			this.lsInfo = sb.toString();
		}
	}


	@Override
	public final String getLsInfo() {
		return this.lsInfo;
	}


	private String lsInfo;


	@Override
	public final boolean delete() {
		// Clearing the shared flag first keeps an earlier cancel from blocking this deletion.
		setCancelIOEvents(false);
		return deleteReal();
	}

	protected abstract boolean deleteReal();


	@Override
	public final String getFormatedSize() {
		return FileUtils.byteCountToDisplaySize(getSize());
	}


	@Override
	public String getSID() {
		return "";
	}


	@Override
	public final void createWithText(final String content)
			throws IOException {
		createWithTextImpl(content);
		reload(); // Sino no me aparece en el explorador
	}


	protected abstract String getEncodedPathImpl();

	@Override
	public final String getDirName() {
		// The path is cut after its last '/', so "/a/b/c" gives "/a/b/". The root "/" is returned
		// unchanged.
		final String currpath = getRealPath();
		if (!currpath.equals("/")) {
			return currpath.substring(0, currpath.lastIndexOf('/') + 1);
		} else
			return currpath;
	}


	@Override
	public final String getEncodedPath() {
		final String path = getEncodedPathImpl();
		// A non-root path must not end in '/', because contains and isParent build child prefixes
		// by appending '/'.
		if (!isRoot() && path.endsWith("/")) {		
			throw new RuntimeException("Cant end in / " + this);
		}
		return path;
	}


	@Override
	public boolean isCopiable(final SMBFileroot target, final FileBrowserExecutor fex2) {
		return true;
	}

	@Override
	public boolean contains(final SMBFileroot fl) {
		// Only a directory of the same class can contain. Appending '/' keeps "/a/bc" from
		// matching inside "/a/b".
		if (isDirectory()  &&  fl.getClass().equals(getClass())) {
			return fl.getEncodedPath().startsWith(getEncodedPath() + "/");
		} else return false;
	}

	/**
	 * Equality uses name and encoded path only, not the class; hashCode uses the encoded path.
	 */
	@Override
	public final boolean equals(final Object o) {
		return (o instanceof SMBFilerootAbst) && getName().equals(((SMBFilerootAbst) o).getName()) &&
					getEncodedPath().equals(((SMBFilerootAbst) o).getEncodedPath());
	}

	@Override
	public int hashCode() {
		return getEncodedPath().hashCode();
	}


	@Override
	public final boolean copyTo(final SMBFileroot target)
			throws SMBFilerootException {
		return copyTo(target, false);
	}


	public final boolean copyTo(final SMBFileroot target,
			final boolean overwrite) throws SMBFilerootException {
		return copyTo(target, overwrite, null);
	}


	@Override
	public final boolean copyTo(final SMBFileroot target,
			final boolean overwrite, final ProgressStatus status)
			throws SMBFilerootException {
		// The flag is cleared before each top-level copy, because copyToReal and copyDirectory
		// return false while it is set.
		setCancelIOEvents(false);
		return copyToReal(this, target, overwrite, status);
	}

	public long getExpectedSize() {
		return expectedSize;
	}
	
	
	private final boolean copyUsingStreamsprivate(final SMBFileroot target,
			final ProgressStatus status) throws SMBFilerootException {
		// The input is opened first, then the size is recorded on the target, then the output is
		// opened. If opening fails, the input is closed. An IOException with a message becomes an
		// SMBFilerootException, and one without a message returns false.
		InputStream is = null;
		OutputStream os = null;
		try {
			is = getInputStream();
			if (target instanceof SMBFilerootAbst)
			((SMBFilerootAbst) target).expectedSize = this.getSize();
			os = target.getOutputStream();
		} catch (final IOException ioe) {
			ioe.printStackTrace();
			try {
				if (is != null)
					is.close();
			} catch (final IOException e) {
				e.printStackTrace();
			}
			if (ioe.getMessage() != null) {
				throw new SMBFilerootException(ioe.getMessage());
			} else
				return false;
		}
		// A cancel arrives as an IOException whose message is USER_CANCELLED and is not printed.
		// Any copy failure, or a failure to close the output, leaves resultado false.
		boolean resultado = false;
		try {
			copy(is, os, status);
			resultado = true;
		} catch (final IOException e1) {
			if (e1.getMessage() != null && e1.getMessage().equals(USER_CANCELLED))
				;
			else
				e1.printStackTrace();
		} finally {
			try {
				is.close();
			} catch (final IOException e) {
				e.printStackTrace();
			}
			try {
				os.close();
			} catch (final IOException e) {
				e.printStackTrace();
				resultado = false;
			}

		}
		// A failed or cancelled copy deletes the partial target. When the target is an
		// SMBFilerootAbst, its delete also clears the shared cancel flag.
		if (!resultado) {
			target.delete();
		}
		return resultado;
	}



	@Override
	public final boolean copyToDifferentClass(final SMBFileroot target, final boolean delete,
												final ProgressStatus status) throws SMBFilerootException {
		boolean result = false;
		// The target is reloaded first so that exists and isDirectory reflect its current state.
		// Here delete carries the overwrite flag: with it only an existing directory is refused,
		// and without it any existing target is refused.
		target.reload();
		if (delete) {
			if (target.isDirectory()) {
				SMsg.e(LOG_TAG, "Unable overwrite directories");
				return result;
			}
		} else {
			if (target.exists()) {
				return result;
			}
		}
		// A directory reports only its path to progress, while a file also reports its size.
		if (this.isDirectory()) {
			if (status != null) {
				status.setProcessingFile(this.getRealPath());
			}
			result = copyDirectory(target, status);
		} else {
			if (status != null) {
				status.setProcessingFile(getRealPath(),this.getSize());
			}
			result = copyUsingStreamsprivate(target, status);
		}
		return result;
	}
	
	
	
	
	private static final boolean copyToReal(final SMBFileroot src,
			final SMBFileroot target, final boolean overwrite,
			final ProgressStatus status) throws SMBFilerootException {
		// The flag is checked before each entry, so a directory copy stops at the next entry after
		// a cancel.
		if (isCancelledIO()) {
			return false;
		}
		// Class names are compared through toString, for example "class a.B". Matching classes go
		// to copyToSameClass.
		final boolean sameClass = target.getClass().toString()
				.equals(src.getClass().toString());
		boolean resultado;
		if (sameClass) {
			resultado = src.copyToSameClass(target, overwrite, status);
		} else {
			resultado = src.copyToDifferentClass(target, overwrite, status);
		}
		return resultado;
	}
	
	



	/**
	 * Creates the target directory, lists the children with listFiles(false) and copies each one
	 * to target.newChild(name) without overwrite. It returns false at the first failure and leaves
	 * any children already copied in place. An empty directory gives true once mkdir succeeds.
	 */
	private boolean copyDirectory(final SMBFileroot target,
			final ProgressStatus status) throws SMBFilerootException {
		boolean resultado = false;
		if (isCancelledIO()) {
			return false;
		}
		try {

			target.mkdir();
		} catch (final IOException e1) {
			e1.printStackTrace();
			return false;
		}
		final SMBFileroot[] liles;
		try {
			liles = listFiles(false);
		} catch (final SMBFilerootException e) {
			e.printStackTrace();
			return false;
		}
		for (int i = 0; i < liles.length; i++) {
			final SMBFileroot new_target = target.newChild(liles[i].getName());
			if (copyToReal(liles[i], new_target, false, status)) {
				;
			} else {
				return resultado;
			}
		}
		resultado = true;

		return resultado;
	}


	/* copyStreams returns 1 when the copy was cancelled */
	private static final void copy(final InputStream is, final OutputStream os,
			final ProgressStatus status) throws IOException {
		int res_exec;
		// Any result other than 1 counts as success. A cancel becomes an IOException so the caller
		// can tell it apart by its message.
		if ((res_exec = StaticInterface.cmds.copyStreams(is, os, status)) != 1) {

		} else {
			throw new IOException(USER_CANCELLED);
		}

	}


	@Override

	public synchronized void cancelIOEvents() {
		// The flag is static, so a cancel made here affects copies started through every instance.
		setCancelIOEvents(true);
	}


	/**
	 * Both the getter and the setter lock the class monitor, so threads see each other's updates.
	 */
	protected static synchronized boolean isCancelledIO() {
		return CancelledIO;
	}


	private static final synchronized void setCancelIOEvents(
			final boolean CancelledIO) {
		SMBFilerootAbst.CancelledIO = CancelledIO;
	}


	public String toStringMio() {
		return super.toString();
	}

	@Override
	public InputStream getIndependentInputStream() throws IOException {
		return getInputStream();

	}

	@Override
	public final boolean isParent(final SMBFileroot test_parent) {
		// Tests whether this directory is the direct parent of test_parent. If this is "/a/b", the
		// prefix is "/a/b/". "/a/b/c" trims to "/a/b/" and matches, while "/a/b/c/d" trims to
		// "/a/b/c/" and does not. The root is used without an added '/'.
		if (!isDirectory()) return false;
		String son = getEncodedPath();
		String possible_parent = test_parent.getEncodedPath();
		if (!isRoot()) son += "/"; 
		possible_parent = possible_parent.substring(0, possible_parent.lastIndexOf('/') + 1);
		return son.equals(possible_parent);
	}


	@Override
	public final String getExtension() {
		return getNameExtension(getName());
	}

	private static final String getNameExtension(final String filename) {
		// The extension is whatever follows the last dot, so "a.tar.gz" gives "gz". A name with no
		// dot, or a null name, gives "".
		final int dot = filename == null ? -1 : filename.lastIndexOf('.');
		return dot < 0 ? "" : filename.substring(dot + 1);
	}


	public static final String getExtension(final String file) {
		// Directory parts are stripped first, so the dot in "/x.d/file" is ignored and the result
		// is "".
		final int dot = file.lastIndexOf('/');
		return getNameExtension(dot >= 0 ? file.substring(dot) : file);
	}


	@Override
	public boolean isNetworkFile() {
		return true;
	}

	@Override
	public final SMBFilerootRandomInputStream getRandomInputStream() throws IOException {
		// A local file builds the stream directly. A network file builds it inside
		// NoMainLoopRunTempl's run, and the result of exec is cast back.
		if (!this.isNetworkFile()) {
			return new SMBFilerootRandomInputStream(this);
		}
			return (SMBFilerootRandomInputStream) new NoMainLoopRunTempl() {
				
				@Override
				protected SMBFilerootRandomInputStream run() throws IOException {
					return new SMBFilerootRandomInputStream(SMBFilerootAbst.this);
				}
			}.exec();
	}


	/* Metodos para UnixFilePermissions */
	private static final char mode2kind(final int mode) {
		char c;
		// Bits 0170000 hold the POSIX file type. Any value not listed gives '?', and placing the
		// default before a case does not change matching.
		switch (mode & 0170000) {
		case 0120000:
			c = 'l'; /* Symlink */
			break;
		case 0100000:
			c = '-'; /* Regular file */
			break;
		case 0060000: // block mode
			c = 'b';
			break;
		case 0040000:
			c = 'd'; /* Directory file */
			break;
		case 0010000: // fifo mode
			c = 'p';
			break;
		case 0020000: // char mode
			c = 'c';
			break;
		default: // unknown mode
			c = '?';
			break;
		case 0140000: // socket mode
			c = 's';
			break;
		}
		return c;
	}


	/**
	 * mstr needs at least 10 slots. For example, 0100755 gives "-rwxr-xr-x", 0104755 gives
	 * "-rwsr-xr-x", set-user-ID without owner execute gives 'S', and 041777 gives "drwxrwxrwt".
	 */
	protected static final void mode2str(final int mode, final char[] mstr) {
		mstr[0] = mode2kind(mode);
		mstr[1] = ((mode & 0400) != 0 ? 'r' : '-');
		mstr[2] = ((mode & 0200) != 0 ? 'w' : '-');
		if ((mode & 04000) != 0) {
			mstr[3] = ((mode & 0100) != 0 ? 's' : 'S');
		} else {
			mstr[3] = ((mode & 0100) != 0 ? 'x' : '-');
		}
		mstr[4] = ((mode & 040) != 0 ? 'r' : '-');
		mstr[5] = ((mode & 020) != 0 ? 'w' : '-');
		if ((mode & 02000) != 0) {
			mstr[6] = ((mode & 010) != 0 ? 's' : 'S');
		} else {
			mstr[6] = ((mode & 010) != 0 ? 'x' : '-');
		}
		mstr[7] = ((mode & 04) != 0 ? 'r' : '-');
		mstr[8] = ((mode & 02) != 0 ? 'w' : '-');
		if ((mode & 01000) != 0) {
			mstr[9] = ((mode & 01) != 0 ? 't' : 'T');
		} else {
			mstr[9] = ((mode & 01) != 0 ? 'x' : '-');
		}
	}


	@Override
	public final boolean isClosed() {
		return isClosed;
	}


	/**
	 * Volatile, so a close made on another thread is seen here.
	 */
	private volatile boolean isClosed = false;


	@Override
	public final void close() throws IOException {
		// The flag is set only after closeImpl returns, so if closeImpl throws, the flag stays
		// false.
		closeImpl();
		isClosed = true;
	}


	protected void closeImpl() throws IOException {
	}


	@Override
	public boolean isDeleted() {
		return false;
	}


	/**
	 * "//" pairs are collapsed and trailing slashes dropped before the last segment is cut.
	 * "/a//b/" gives "/a", "/a" gives "/", and "/" is returned as it is.
	 */
	protected static String getParentDir(String current_path) {
		current_path = current_path.replaceAll("//", "/");
		if (!current_path.equals("/")) {
			while (current_path.endsWith("/")) {
				current_path = current_path.substring(0,
						current_path.length() - 1);
			}
			String parentDir;
			final int lastIndex = current_path.lastIndexOf('/');
			if (lastIndex == 0) {
				parentDir = "/";
			} else {
				parentDir = current_path.substring(0, lastIndex);
			}
			return parentDir;
		}
		return current_path;
	}
	
	public static boolean isGlob(final String s) {
		// A '*' or '?' counts unless an odd number of backslashes comes right before it. "a\*b"
		// gives false and "a\\*b" gives true.
		final byte[] bys = s.getBytes();
		for (int i = 0; i < bys.length; i++) {
			if (bys[i] == '*' || bys[i] == '?') {
				int max = 0;
				for (int j = i - 1; j >= 0 && bys[j] == '\\'; j--) {
					max++;
				}
				if ((max & 1) != 0) continue;
				return true;
			}
		}
		return false;
	}
	
	public static void showSeInfo(final boolean showSeInfo) {
		// The new value applies to all instances, but only to lines built by later updateLsInfo
		// calls.
		SMBFilerootAbst.showSeInfo = showSeInfo;
	}
}

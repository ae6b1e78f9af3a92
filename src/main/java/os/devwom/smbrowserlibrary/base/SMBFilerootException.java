/*
 * Checked error that carries a message, optional click and long-click listeners, an icon and a
 * numeric id. A static errno table is filled from Android string resources by fillErrno.
 * checkException turns a nonzero code into an exception: a known code gets its localized text, an
 * up-arrow icon and an UpLoadOnClickListener. Before fillErrno runs, every code falls back to the
 * "Forbidden" message.
 */
package os.devwom.smbrowserlibrary.base;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.IOException;
import java.util.HashMap;

import os.devwom.smbrowserlibrary.R;
import os.devwom.smbrowserlibrary.utils.Bitmaps;

public class SMBFilerootException extends Exception {

	private static final long serialVersionUID = 1L;

	private final SMBFilerootException$onClickListener onClickListener;
	private final SMBFilerootException$onLongClickListener onLongClickListener;

	Bitmap bmp;
	public static final int ENOENT = 2;
	public static final int EACCES = 13;
	public static final int SM_FILE_ERROR = 20000;
	public final int id;
	/**
	 * The table is static and keyed by boxed Integer codes. It stays empty until fillErrno runs.
	 */
	private static HashMap errnos = new HashMap();



	public SMBFilerootException(final String msg, final SMBFilerootException$onClickListener back,
			final SMBFilerootException$onLongClickListener listener, final Bitmap bmp, final int id) {
		super(msg);
		this.onClickListener = back;
		this.onLongClickListener = listener;
		this.bmp = bmp;
		this.id = id;
	}


	public static void fillErrno(final Context context) {
		errnos.put(ENOENT, context.getString(R.string.errno2));
		errnos.put(EACCES, context.getString(R.string.errno13));
		errnos.put(SM_FILE_ERROR, context.getString(R.string.errno_sm_fileerror));
	}

	private static SMBFilerootException FilerootParseErrno(int i) {
		String mstring;
		SMBFilerootException exception = null;
		// A known code keeps itself as the id, so 2 gives the errno2 text with id 2. An unknown
		// code such as 5 gives "Forbidden 5!!" with id -1 and no icon.
		if ((mstring = (String) errnos.get(i)) != null) {
			exception = new SMBFilerootException(mstring, new UpLoadOnClickListener(),null, Bitmaps.getBitmapResource(R.drawable.arrow_up), i);
		}
		if (exception == null) exception = new SMBFilerootException("Forbidden " + i + "!!", new UpLoadOnClickListener());
		return exception;
	}


	public static void checkException(int i) throws SMBFilerootException {

		// Zero means success, and any other value throws.
		if (i != 0) {
			throw FilerootParseErrno(i);
		}

	}

	public static String getErrnoString(int i) {
		return (String) errnos.get(i);
	}

	public Bitmap getIcon() {
		return this.bmp;
	}


	public SMBFilerootException(final String message) {
		this(message, null, null, null, -1);
	}

	public SMBFilerootException(final String message, final Bitmap bmp) {
		this(message, null, null, bmp, -1);
	}

	public SMBFilerootException(final String message,
			final SMBFilerootException$onClickListener listener) {
		this(message, listener, null, null, -1);
	}

	public SMBFilerootException(final String message,
			final SMBFilerootException$onClickListener listener,
			final Bitmap bmp) {
		this(message, listener, null, bmp, -1);
	}

	public SMBFilerootException(final String message,
			final SMBFilerootException$onClickListener listener,
			final SMBFilerootException$onLongClickListener listener_l) {
		this(message, listener, listener_l, null, -1);
	}

	/**
	 * This is set only by the IOException constructor, and only when e is Retry.
	 */
	private boolean allowUp = false;

	private static boolean allowUp(final SMBFileroot f) {
		if (f != null) {
			// Returns true for any non-null file that is not packed, and for a packed file whose
			// getRootFile is non-null.
			if (!(f instanceof SMBFilerootPacked) || ((SMBFilerootPacked) f).getRootFile() != null) {
				return true;
			}
		}
		return false;
	}


	public SMBFilerootException(final SMBFileroot f, final IOException e) {
		// Retry is matched through IOException's inherited equals, which compares identity. Retry
		// shows its message alone with a reload listener and refresh icon. Any other error is
		// prefixed with its class name, so an IOException with message "x" shows "IOException: x",
		// and it gets the up listener and arrow only when allowUp(f) holds.
		this(((e.equals(Retry)) ? "" : e.getClass().getSimpleName() + ": ")
				+ e.getMessage(), (!e.equals(Retry) && allowUp(f)) ? new UpLoadOnClickListener() : new ReloadOnCLickListener(),
				Bitmaps.getBitmapResource(!e.equals(Retry) && allowUp(f) ? R.drawable.arrow_up : R.drawable.arrow_refresh));
		if (e.equals(Retry)) {
			allowUp = allowUp(f);
		}
	}

	/**
	 * These shared instances are compared by identity, so callers must pass these exact objects
	 * for the Retry test to match.
	 */
	public static final IOException PermissionDenied = new IOException(
			"Permission denied");
	public static final IOException Retry = new IOException("Retry");
	public static final IOException NotFound = new IOException("Not found");

	public SMBFilerootException$onClickListener getOnClickListener() {
		return this.onClickListener;
	}

	public SMBFilerootException$onLongClickListener getOnLongClickListener() {
		return this.onLongClickListener;
	}

	public boolean allowUp() {
		return allowUp;
	}

}

/*
 * Thin wrappers that pass the tag and message directly to android.util.Log at error, warning and
 * debug level.
 */
package os.devwom.smbrowserlibrary.utils;

import android.util.Log;

/**
 * Log messages of the library and the app.
 */
public class SMsg {
	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}

	public static void w(String tag, String msg) {
		Log.w(tag, msg);
	}

	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}
}

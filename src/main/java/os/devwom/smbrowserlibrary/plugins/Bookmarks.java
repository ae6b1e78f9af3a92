/*
 * Keeps bookmarks in private shared preferences, one string entry per bookmark with uri.toString()
 * as key and the name as value. Since the uri is the key, each uri has at most one bookmark and
 * setting it again replaces the name. Listing reads every entry, filters by scheme and sorts by
 * name.
 */
package os.devwom.smbrowserlibrary.plugins;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;

/**
 * Saved connections (bookmarks): a uri and the name the user gave it.
 */
public class Bookmarks {
	private static final String PREFS = "bookmarks";

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	/** @return the name of the bookmark, or null when the uri is not bookmarked */
	public static String getConectionName(Context context, Uri uri) {
		return prefs(context).getString(uri.toString(), null);
	}

	/**
	 * @param fileScheme true for the bookmarks of local folders (file scheme), false for the others
	 * @return the bookmarks sorted by name
	 */
	public static Uri[] getConections(Context context, boolean fileScheme) {
		final Map<String, ?> all = prefs(context).getAll();
		ArrayList<String> keys = new ArrayList<String>();
		for (String k : all.keySet()) {
			// A key with no scheme gives null, so it is listed among the non-file bookmarks.
			if ("file".equals(Uri.parse(k).getScheme()) == fileScheme)
				keys.add(k);
		}
		Collections.sort(keys, new Comparator<String>() {
			@Override
			public int compare(String a, String b) {
				// Case-insensitive by name, so "abc" and "ABD" sort together; String.valueOf turns
				// a non-string value into text rather than failing.
				return String.valueOf(all.get(a)).compareToIgnoreCase(String.valueOf(all.get(b)));
			}
		});
		Uri[] ret = new Uri[keys.size()];
		for (int i = 0; i < ret.length; i++)
			ret[i] = Uri.parse(keys.get(i));
		return ret;
	}

	public static void removeConnection(Context context, Uri uri) {
		// commit writes synchronously, so a listing right after no longer shows the uri.
		prefs(context).edit().remove(uri.toString()).commit();
	}

	public static void setConection(Context context, Uri uri, String name) {
		// Replaces any earlier name for the same uri.
		prefs(context).edit().putString(uri.toString(), name).commit();
	}
}

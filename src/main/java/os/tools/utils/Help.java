/*
 * Builds the user manual address, adding an anchor for the chosen screen, and opens it with a view
 * intent.
 */
package os.tools.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class Help {
	private static String BASE_URL = "http://help.example/docs:user-manual";
	
	/** Help topics */
	public enum ht { NONE, BROWSER, CONSOLE, FAVORITES }
	
	public static void showHelp(Context c) {
		showHelp(c, ht.NONE);
	}
	public static void showHelp(Context c, ht topic) {
		String uri;
		switch (topic) {
			case FAVORITES:
				uri = "#TOC-Favorites-screen";
				break;
			case BROWSER:
				uri = "#TOC-Browser-screen";
				break;
			case CONSOLE:
				uri = "#TOC-SM-Console";
				break;
			// NONE gets an empty anchor, so the manual opens at its start.
			default:
				uri = "";
				break;
		}
		uri = BASE_URL+uri;
		
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(uri));
		// Required because the Context passed in may not be an Activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		c.startActivity(intent);
	}
}

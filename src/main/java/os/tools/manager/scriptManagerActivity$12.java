/*
 * A background thread works out a file name for a URL and stores both the URL and the name on the
 * owner. $20 later downloads from dialogUrlToSave.
 */
package os.tools.manager;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

class scriptManagerActivity$12 extends Thread {
	final scriptManagerActivity owner;
	private final URL uri2;

	scriptManagerActivity$12(final scriptManagerActivity owner, final URL uri2) {
		this.owner = owner;
		this.uri2 = uri2;
	}

	public void run() {
		String headerField = null;
		try {
			final HttpURLConnection con = (HttpURLConnection)this.uri2.openConnection();
			// getHeaderField opens the connection itself. If parsing yields no name or an
			// IOException occurs, headerField stays null.
			headerField = scriptManagerActivity.parseContentDisposition(con.getHeaderField("Content-Disposition"));
			con.disconnect();
		}
		catch (IOException ex) {
			ex.printStackTrace();
		}
		if (headerField == null) {
			final String string = this.uri2.toString();
			// Falls back to the text after the last character with code 47. If that character is
			// absent, lastIndexOf gives -1 and the whole URL string is used.
			headerField = string.substring(string.lastIndexOf(47) + 1);
		}

		this.owner.dialogUrlToSave = this.uri2;
		this.owner.dialogInputText = headerField;

	}
}

/*
 * Builds and launches a share chooser once the files are readable. A single file is sent with its
 * own MIME type and its name in the subject. Several files go as a URI list of any type.
 */
package os.tools.manager;

import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;

import os.devwom.smbrowserlibrary.base.ExternalROModifierIface;
import os.devwom.smbrowserlibrary.base.MimeType;
import os.devwom.smbrowserlibrary.base.SMBFileroot;
import os.tools.scriptmanager.R;

class scriptManagerActivity$14 implements ExternalROModifierIface.onReadableFile {
	final scriptManagerActivity owner;
	private final int numfiles;
	
	scriptManagerActivity$14(final scriptManagerActivity owner, final int numfiles) {
		this.owner = owner;
		this.numfiles = numfiles;
	}
	
	public void onReadableFileDone(final ArrayList files) {
		// The count must match the one given at construction; a mismatch throws.
		if (files.size() != this.numfiles) {
			throw new RuntimeException("Unexpected");
		} else {


			final Intent shareIntent;
			String title;
			if (this.numfiles == 1) {
				shareIntent = new Intent(Intent.ACTION_SEND);

				final SMBFileroot item = (SMBFileroot) files.get(0);

				title = this.owner.getString(R.string.zt_mail_file) + ": " + item.getName();

				String mime = MimeType.getAndroidMimetype(item);
				if(mime == null) {
					mime = "*/*";
				}
				shareIntent.setType(mime);
				shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(item.getEncodedPath()));
			} else {
				// Every other count takes the multiple branch, including zero when both counts are
				// zero. Each file's encoded path is parsed into a Uri.
				shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
				shareIntent.setType("*/*");
				final ArrayList<Uri> arrayList = new ArrayList<Uri>();
				for (final SMBFileroot file : (ArrayList<SMBFileroot>) files) {
					arrayList.add(Uri.parse(file.getEncodedPath()));
				}
				shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, arrayList);
				title = "Multiple files";
			}
			shareIntent.putExtra("android.intent.extra.SUBJECT", title);

			// The chooser is launched through startActivityCheckRedables, with the share label as
			// its title.
			this.owner.startActivityCheckRedables(Intent.createChooser(shareIntent, this.owner.getString(R.string.share)));
		}
	}
}

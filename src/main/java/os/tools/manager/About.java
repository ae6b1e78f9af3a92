/*
 * Shows an about dialog. It reads the installed package's version name and, for builds that are
 * not pro, adds the license state. It then renders that message above the help and credits text in
 * a TextView, linkified for general links, @mentions, the "SManager" word and the get-pro text.
 * For builds that are not pro it also adds a negative button that removes the license or starts
 * installing one, chosen by a second LicenseChecker.isLicensed call.
 */
package os.tools.manager;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.SpannableString;
import android.text.util.Linkify;
import android.widget.TextView;
import android.widget.Toast;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import os.tools.main.launcherActivityReal;
import os.tools.scriptmanager.LicenseChecker;
import os.tools.scriptmanager.R;

public class About
{
	private static final String HOMEPAGE = "http://manual.example/docs";

	public static void show(final Context contex)
	{
		final PackageInfo info;
		try
		{
			// Looking up the app's own package should not fail, but if it throws
			// NameNotFoundException a toast is shown and no dialog opens.
			info = contex.getPackageManager().getPackageInfo(contex.getPackageName(), PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e)
		{
			Toast.makeText(contex, "Unable show help", Toast.LENGTH_SHORT).show();
			return;
		}
		final String version = info.versionName;

		final String getPro = contex.getString(R.string.getpro);
		final String title = contex.getString(R.string.about)+" "+ contex.getString(R.string.zt_app_name);
		String message = String.format("Version: %s",version);
		// A package name ending in "pro" marks the paid edition, which skips both the license
		// suffix and the license button.
		boolean pro = contex.getPackageName().endsWith("pro");
		if(!pro)
		{
			if(LicenseChecker.isLicensed(contex))
			{
				message += " (" + contex.getString(R.string.licensedto,LicenseChecker.getCustomerEmail())+").";
			} else
			{
				// The getPro text is appended here so that the later Linkify pass, which uses
				// getPro as its pattern, turns it into a link.
				message += " (Ads)."+getPro;
			}
		}
		String credits = contex.getString(R.string.about_help) +"\n" + contex.getString(R.string.credits)+":\n";
		credits += "Jonas Weber (German translation)";
		TextView txtView = new TextView(contex);
		final SpannableString s = new SpannableString(credits);
		txtView.setPadding(5, 5, 5, 5);
		txtView.setText(message+"\n\n"+s);
		Linkify.addLinks(txtView, Linkify.ALL);
		// Matches "@" plus letters, digits, "_" or "-". mentionFilter keeps only group 1, so
		// "@abc" links to the prefix followed by "abc".
		final Pattern MY_PATTERN = Pattern.compile("@([A-Za-z0-9_-]+)");
		final Linkify.TransformFilter mentionFilter = new Linkify.TransformFilter() {
			public final String transformUrl(final Matcher match, String url) { return match.group(1); }		
		};
		final Linkify.TransformFilter emptyFilter = new Linkify.TransformFilter() {
			public final String transformUrl(final Matcher match, String url) { return ""; }
		};
		Linkify.addLinks(txtView, MY_PATTERN, "http://twitter.com/", null, mentionFilter);
		// emptyFilter returns an empty string, so every match links to exactly the given base URL.
		Linkify.addLinks(txtView, Pattern.compile("SManager"), HOMEPAGE, null, emptyFilter);
		// Pattern.compile treats the getPro resource string as a regex, so any regex
		// metacharacters in its translation change what matches.
		Linkify.addLinks(txtView, Pattern.compile(getPro), "https://play.google.com/store/apps/details?id=os.tools.scriptmanagerpro", null, emptyFilter);

		AlertDialog.Builder builder = new AlertDialog.Builder(contex)
		.setTitle(title)
		.setCancelable(true)
		.setIcon(R.drawable.icon)
		.setPositiveButton(contex.getString(R.string.ok), null)
		.setView(txtView);
		if(!pro)
		{
			// The license state is queried again here, not reused from the message branch, so the
			// two could disagree if it changes in between.
			if(LicenseChecker.isLicensed(contex))
			{
				builder.setNegativeButton(R.string.uninstalllicense, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						LicenseChecker.uninstallLicense(contex);
					}
				});
			}else
			{
				builder.setNegativeButton(R.string.installlicense, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						launcherActivityReal.installLicenseFile(contex);
					}
				});
			}
		}
		builder.show();
	}
}

/*
 * Exercises the file plugin. The first test starts the launcher, finds the browser fragment nested
 * inside its pages, and runs the three long-press options of a temporary file by index, checking a
 * symlink, the clipboard and a move into the base folder. The second test stores three bookmarks,
 * checks which plugin lists each and in what order, renames one through the edit dialog and
 * removes another.
 */
package os.tools.plugins;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static os.tools.TestUi.openFolder;
import static os.tools.TestUi.waitFor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.ClipboardManager;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Files;

import os.devwom.smbrowserlibrary.plugins.Bookmarks;
import os.devwom.smbrowserlibrary.plugins.FileBrowserExecutor;
import os.devwom.smbrowserlibrary.plugins.PluginInterface;
import os.tools.fileroottypes.FilerootFile;
import os.tools.fileroottypes.PluginInterfacePacked;
import os.tools.manager.scriptManagerActivity;
import os.tools.scriptmanager.R;
import os.tools.scriptmanager.launcherActivity;

/** Local folders through the file plugin: long-press actions from the browser page, and bookmarks. */
@RunWith(RobolectricTestRunner.class)
public class LocalActionsTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void longPress() throws Exception {
		// Statics outlive a test while each test gets a new data folder: install the daemon there.
		Field inited = FilerootFile.class.getDeclaredField("isInited");
		inited.setAccessible(true);
		// The field is static, so setBoolean takes null as its target.
		inited.setBoolean(null, false);
		FragmentActivity launcher = Robolectric.buildActivity(launcherActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		scriptManagerActivity browser = null;
		// The browser page is a child fragment of one of the launcher's top-level fragments, so
		// both levels are searched; browser stays null if none is found.
		for (Fragment pages : launcher.getSupportFragmentManager().getFragments())
			for (Fragment f : pages.getChildFragmentManager().getFragments())
				if (f instanceof scriptManagerActivity) browser = (scriptManagerActivity) f;
		File home = tmp.newFolder("home");
		// The base folder is the target of option 0, "Move to home".
		PreferenceManager.getDefaultSharedPreferences(launcher).edit().putString("basedir", home.getPath()).commit();
		File c = tmp.newFile("c.txt");
		FilerootFile file = new FilerootFile(c.getPath());
		PluginInterface plugin = file.getPluginInstance();
		// onSelectedItem takes an index into this array, so the order here fixes what the calls
		// below do.
		assertArrayEquals(new CharSequence[]{"Move to home", "Link", "Copy path to clipboard"}, plugin.getOnLongPressOptions(launcher, file));

		// Link: the page waits for a folder; "select this" links the file into the folder it shows
		File links = tmp.newFolder("links");
		FileBrowserExecutor tab = browser.getCurrentExecutor();
		openFolder(tab, links);
		// Index 1 is Link: the page waits for a folder, and the selectthis button picks the one
		// shown in the tab.
		plugin.onSelectedItem(browser, file, 1);
		browser.getView().findViewById(R.id.selectthis).performClick();
		waitFor(() -> Files.isSymbolicLink(new File(links, "c.txt").toPath()));
		// The link stores the file's absolute path.
		assertEquals(c.getPath(), Files.readSymbolicLink(new File(links, "c.txt").toPath()).toString());

		// Index 2 copies the path to the clipboard and confirms it with a toast.
		plugin.onSelectedItem(browser, file, 2);
		assertEquals(c.getPath(), ((ClipboardManager) launcher.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());
		assertEquals("Copied: " + c.getPath(), ShadowToast.getTextOfLatestToast());

		// Index 0 moves the file into the base folder set above.
		plugin.onSelectedItem(browser, file, 0);
		assertFalse(c.exists());
		assertTrue(new File(home, "c.txt").exists());
	}

	@Test
	public void bookmarks() {
		final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// The proxy answers getActivity with the activity and returns null from every other
		// method.
		FileBrowserExecutor executor = (FileBrowserExecutor) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class[]{FileBrowserExecutor.class}, (p, m, a) -> m.getName().equals("getActivity") ? activity : null);
		Uri sdcard = Uri.parse("file:///sdcard/Music"), data = Uri.parse("file:///data/local"), zip = Uri.parse("zip:file:///sdcard/a.zip!//");
		Bookmarks.setConection(activity, sdcard, "music");
		Bookmarks.setConection(activity, data, "local");
		Bookmarks.setConection(activity, zip, "a zip");
		PluginInterface files = PluginFileroot.getInstance();
		// Local folders only, sorted by name; the archive plugin gets the others.
		assertArrayEquals(new Uri[]{data, sdcard}, files.getConnections(activity));
		assertArrayEquals(new Uri[]{zip}, PluginInterfacePacked.getInstance().getConnections(activity));
		assertEquals("music", files.getUriDescriptionSort(activity, sdcard));

		files.editConnection(executor, sdcard, null);
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// The edit dialog's view is the text field, filled with the current description.
		EditText name = (EditText) shadowOf(d).getView();
		assertEquals("music", name.getText().toString());
		name.setText("Albums");
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals("Albums", files.getUriDescriptionSort(activity, sdcard));
		// After the rename, "Albums" sorts before "local", so the order flips.
		assertArrayEquals(new Uri[]{sdcard, data}, files.getConnections(activity));

		files.removeConnection(executor, data);
		// Removing the data bookmark leaves only the renamed music folder.
		assertArrayEquals(new Uri[]{sdcard}, files.getConnections(activity));
	}
}

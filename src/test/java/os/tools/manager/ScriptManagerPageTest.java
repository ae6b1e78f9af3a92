/*
 * Drives the launcher's browser page under Robolectric against a temporary folder of three text
 * files and two subfolders, covering navigation, tabs, file operations, menu dialogs, incoming
 * intents and archives read from disk, from a local HTTP server or from a truncated file. Each
 * test starts the activity through open, start or launch, which set controller and page. The
 * helpers then act on the page's adapter, path buttons and latest dialog, idling the main looper
 * after each action so posted work and dialogs exist before the assertions run. Listing and file
 * operations finish asynchronously, so tests poll with waitFor instead of sleeping. tearDown shuts
 * down whichever controller the last start left.
 */
package os.tools.manager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static os.tools.TestUi.findView;
import static os.tools.TestUi.openFolder;
import static os.tools.TestUi.resolve;
import static os.tools.TestUi.serve;
import static os.tools.TestUi.waitFor;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Random;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;


import os.devwom.smbrowserlibrary.base.SMBFileroot;
import os.tools.fileroottypes.FilerootPackedTest;
import os.tools.main.LauncherActivityMainFragment.TypeFragment;
import os.tools.main.launcherActivityReal;
import os.tools.scriptmanager.R;
import os.tools.scriptmanager.launcherActivity;

/** The browser page (SCRIPT_MANAGER) of the launcher on a folder of the test. */
@RunWith(RobolectricTestRunner.class)
public class ScriptManagerPageTest {
	/**
	 * Each test gets a new directory that is deleted afterwards, so files created or moved by one
	 * test never reach another.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private File dir;
	/**
	 * Replaced by start and by the saved-state rebuild; tearDown only shuts down the controller
	 * held here at the end.
	 */
	private ActivityController<launcherActivity> controller;
	/**
	 * The browser fragment of the current activity; it must be fetched again after recreate or a
	 * rebuild, because the old instance belongs to the discarded activity.
	 */
	private scriptManagerActivity page;

	@Before
	public void setUp() throws IOException {
		// The three one-letter files are the targets of copy, move, rename and delete; "sub" is
		// used for navigation and tabs, and "dest" receives copies and moves.
		dir = tmp.newFolder("files");
		write("a.txt", "A");
		write("b.txt", "B");
		write("c.txt", "C");
		new File(dir, "sub").mkdir();
		new File(dir, "dest").mkdir();
	}

	@After
	public void tearDown() {
		// Null only when the test never started an activity; otherwise the activity is taken
		// through the rest of its lifecycle.
		if (controller != null) controller.pause().stop().destroy();
	}

	private void write(String name, String text) throws IOException {
		try (FileOutputStream os = new FileOutputStream(new File(dir, name))) {
			os.write(text.getBytes());
		}
	}

	/**
	 * Setting the class makes the intent explicit to the launcher; waiting for any entry means the
	 * first folder has been read into the adapter.
	 */
	private void open(Intent intent) {
		start(intent.setClass(RuntimeEnvironment.getApplication(), launcherActivity.class));
		waitFor(() -> !names().isEmpty());
	}

	private void start(Intent intent) {
		// setup() runs create, start and resume; the SCRIPT_MANAGER page is then taken from the
		// launcher, because every helper works on it.
		controller = Robolectric.buildActivity(launcherActivity.class, intent).setup();
		page = (scriptManagerActivity) ((launcherActivityReal) controller.get()).getFragment(TypeFragment.SCRIPT_MANAGER);
	}

	/** Opens a folder in the current tab and waits for one of its entries. */
	private void show(File folder, String entry) {
		openFolder(page.getCurrentExecutor(), folder);
		// Waiting for a named entry rather than a non-empty list matters because the previous
		// folder's list may still be shown.
		waitFor(() -> names().contains(entry));
	}

	private List<String> names() {
		// Returns an empty list while the adapter does not exist yet, so waitFor conditions can be
		// polled from the moment the activity starts; the order is the adapter's order, which
		// tests compare with expected lists.
		List<String> ret = new ArrayList<String>();
		if (page.myArrayAdapter != null)
			for (int i = 0; i < page.myArrayAdapter.getCount(); i++)
				ret.add(((SMBFileroot) page.myArrayAdapter.getItem(i)).getName());
		return ret;
	}

	private SMBFileroot item(String name) {
		// indexOf gives -1 for a missing name, so callers first wait until the name is listed.
		return (SMBFileroot) page.myArrayAdapter.getItem(names().indexOf(name));
	}

	private String current() {
		// Null while the selected tab has no folder; otherwise the real path, which tests compare
		// with File.getPath().
		return page.selectedPwdButton.dir == null ? null : page.selectedPwdButton.dir.getRealPath();
	}

	/** Long-presses an entry and picks a label of its menu. */
	private void longPress(String name, int label) {
		page.onLongSelected(item(name));
		shadowOf(Looper.getMainLooper()).idle();
		// The item is matched by its localized label rather than its position, so a change in the
		// order of the menu does not break the tests; an absent label fails with an
		// AssertionError.
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		CharSequence[] items = shadowOf(menu).getItems();
		for (int i = 0; i < items.length; i++)
			if (items[i].toString().equals(page.getString(label))) {
				shadowOf(menu).clickOnItem(i);
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		throw new AssertionError("no " + page.getString(label));
	}

	private void menu(int id) {
		// The page is called directly with a fake item that carries only the id, bypassing any
		// options menu.
		page.onMenuItemClick(new RoboMenuItem(id));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Types into the latest input dialog and presses OK. */
	private void answer(String text) {
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// findView takes the first EditText in the dialog's view tree; a rejected value leaves the
		// dialog open, so tests can call answer again.
		findView(dialog.getWindow().getDecorView(), EditText.class).setText(text);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Starts the app by its launcher intent and shows the test's folder on its browser page. */
	private void launch(String entry) {
		// The package's launch intent starts the app as a user would, without a folder, and show
		// then moves the current tab to the test's folder.
		start(RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("os.tools.scriptmanager"));
		show(dir, entry);
	}

	/** A zip in the test's folder; each entry holds 3000 bytes drawn from its name. */
	private byte[] zip(String name, String... entries) throws IOException {
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bo)) {
			for (String e : entries) {
				zip.putNextEntry(new ZipEntry(e));
				zip.write(content(e));
			}
		}
		// The archive goes to disk and its bytes are returned, so callers can truncate a copy or
		// serve it over HTTP.
		Files.write(new File(dir, name).toPath(), bo.toByteArray());
		return bo.toByteArray();
	}

	private static byte[] content(String entry) {
		byte[] b = new byte[3000];
		// Seeding with the entry name's hash makes the bytes repeatable, so a test rebuilds the
		// expected content from the name alone, for example content("dir/d.txt") against the
		// copied d.txt.
		new Random(entry.hashCode()).nextBytes(b);
		return b;
	}

	/**
	 * Taps an entry of the list once it is listed (an archive opened from an intent is listed twice)
	 * and its type is known (the icon is drawn).
	 */
	private void tap(String name) {
		waitFor(() -> names().contains(name) && !item(name).getMime().equals("UND"));
		// The click goes through the list view with no child view and id 0, which is enough for
		// the page's item handler.
		page.Files.performItemClick(null, names().indexOf(name), 0);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits for the file operation to end and for the tab to open the folder it reads again. */
	private void waitForFinishedOperation(File folder) {
		waitFor(() -> !page.filesModifier.isModifing() && folder.getPath().equals(current()));
	}

	@Test
	public void browsesTabsAndFolders() {
		open(new Intent(Intent.ACTION_VIEW, Uri.parse("file://" + dir.getPath())));
		assertEquals(dir.getPath(), current());
		page.Files.performItemClick(null, names().indexOf("sub"), 0); // a tap on the folder
		waitFor(() -> (dir.getPath() + "/sub").equals(current()));
		// True means the page used the back press itself to go up a folder rather than leaving the
		// activity.
		assertTrue(page.onBackPressed());
		waitFor(() -> dir.getPath().equals(current()) && names().contains("sub"));

		longPress("sub", R.string.openinnewtab);
		waitFor(() -> (dir.getPath() + "/sub").equals(current()));
		// The folder opened in a second tab, and that tab became the selected one.
		assertEquals(2, page.openedPwdButtons.getChildCount());
		// Closing the selected tab returns to the remaining tab, which still shows the test's
		// folder.
		page.selectedPwdButton.findViewById(R.id.close).performClick(); // the x of the tab
		waitFor(() -> dir.getPath().equals(current()));
		assertEquals(1, page.openedPwdButtons.getChildCount());

		// without a licence at most three tabs are open: a fourth reuses the current one
		for (int tab = 2; tab <= 4; tab++) {
			show(dir, "sub");
			longPress("sub", R.string.openinnewtab);
			waitFor(() -> (dir.getPath() + "/sub").equals(current()));
		}
		assertEquals(3, page.openedPwdButtons.getChildCount());
		assertEquals(page.getString(R.string.maxopenedtabsinads), ShadowToast.getTextOfLatestToast());

		// the tabs survive a configuration change
		controller.recreate();
		page = (scriptManagerActivity) ((launcherActivityReal) controller.get()).getFragment(TypeFragment.SCRIPT_MANAGER);
		waitFor(() -> (dir.getPath() + "/sub").equals(current()));
		assertEquals(3, page.openedPwdButtons.getChildCount());
	}

	@Test
	public void openUriOfAnotherAppOpensItsFolderOnAColdStartAndItsArchiveInTheRunningApp() throws IOException {
		// The archive's bytes come from FilerootPackedTest, whose top level holds "dir" and
		// "top.txt".
		Files.write(new File(dir, "pack.zip").toPath(), FilerootPackedTest.zip());
		// On a cold start a folder URI simply opens that folder in the single tab.
		open(resolve(new Intent("os.devwom.smanager.OPEN_URI", Uri.fromFile(dir))));
		assertEquals(dir.getPath(), current());
		// Sent to the running activity, the URI of the archive's root opens it in a second tab
		// instead of replacing the first.
		controller.newIntent(resolve(new Intent("os.devwom.smanager.OPEN_URI", Uri.parse("zip:" + Uri.fromFile(new File(dir, "pack.zip")) + "!//"))));
		waitFor(() -> names().equals(Arrays.asList("dir", "top.txt")));
		assertEquals(2, page.openedPwdButtons.getChildCount());
	}

	@Test
	public void copiesMovesRenamesAndDeletes() throws IOException {
		open(new Intent(Intent.ACTION_VIEW, Uri.parse("file://" + dir.getPath())));
		// two files selected, then copied by a long-press on the destination
		longPress("a.txt", R.string.multiselect);
		page.Files.performItemClick(null, names().indexOf("b.txt"), 0); // a tap adds it
		page.findViewById(R.id.copy).performClick();
		// While a copy is pending, a long press on a folder picks it as the destination instead of
		// opening its menu.
		page.onLongSelected(item("dest"));
		waitForFinishedOperation(new File(dir, "dest"));
		assertTrue(new File(dir, "dest/a.txt").isFile() && new File(dir, "dest/b.txt").isFile());
		// A copy leaves the sources in place.
		assertTrue(new File(dir, "a.txt").isFile());

		show(dir, "c.txt");
		longPress("c.txt", R.string.move);
		page.onLongSelected(item("dest"));
		waitForFinishedOperation(new File(dir, "dest"));
		assertTrue(new File(dir, "dest/c.txt").isFile());
		assertFalse(new File(dir, "c.txt").exists());

		show(dir, "a.txt");
		longPress("a.txt", R.string.rename);
		// An empty name is rejected with a toast and the dialog stays open, so the next answer
		// goes to the same dialog.
		answer("");
		assertEquals(page.getString(R.string.fillallfields), ShadowToast.getTextOfLatestToast());
		answer("renamed.txt");
		waitFor(() -> names().contains("renamed.txt"));
		assertTrue(new File(dir, "renamed.txt").isFile());

		longPress("b.txt", R.string.delete);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitForFinishedOperation(dir);
		assertFalse(new File(dir, "b.txt").exists());
	}

	@Test
	public void createsFoldersAndScriptsWithValidNames() throws IOException {
		// Kept so the rebuilt activity receives the same intent as the first one.
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("file://" + dir.getPath()));
		open(intent);
		menu(R.id.newdir);
		// the process dies with the dialog shown: a new activity comes back from the saved state
		AlertDialog before = (AlertDialog) ShadowDialog.getLatestDialog();
		Bundle saved = new Bundle();
		// Saving the state and stopping the activity without destroying it, then building a new
		// one from that bundle, stands in for the process being killed.
		controller.saveInstanceState(saved).pause().stop();
		controller = Robolectric.buildActivity(launcherActivity.class, intent).setup(saved);
		page = (scriptManagerActivity) ((launcherActivityReal) controller.get()).getFragment(TypeFragment.SCRIPT_MANAGER);
		shadowOf(Looper.getMainLooper()).idle();
		// The dialog shown now is a new instance rebuilt from the saved state, not the old one.
		assertNotSame(before, ShadowDialog.getLatestDialog());
		answer("x/y");
		// A slash is among the forbidden characters listed in the message, so "x/y" is refused and
		// the dialog stays open.
		assertEquals(page.getString(R.string.invalidchars, "\\ / * ?"), ShadowToast.getTextOfLatestToast());
		answer("newdir");
		File newdir = new File(dir, "newdir");
		waitFor(() -> newdir.isDirectory() && newdir.getPath().equals(current())); // made, then opened

		show(dir, "newdir");
		menu(R.id.newscript);
		answer("run.sh");
		waitFor(() -> new File(dir, "run.sh").isFile());
		// A new script starts with a shell header line.
		assertTrue(new String(Files.readAllBytes(new File(dir, "run.sh").toPath())).startsWith("#!/system/bin/sh"));
		show(dir, "run.sh");
		page.Files.performItemClick(null, names().indexOf("run.sh"), 0); // a script opens the script dialog
		assertTrue(ShadowDialog.getLatestDialog() instanceof scriptDialog);
	}

	@Test
	public void eachArchiveKindOpensWhenTappedAndListsEveryEntry() throws Exception {
		File archives = tmp.newFolder("archives");
		// writeArchives fills the folder with the archive files named in the loop below.
		FilerootPackedTest.writeArchives(archives);
		// The launch lands on the test's folder, where "dest" is the copy target used in every
		// pass.
		launch("dest");
		for (String archive : new String[]{"a.zip", "a.tar", "a.tgz", "a.tbz2", "a.ab", "s.tar", "y.img"}) {
			show(archives, archive);
			tap(archive);
			waitFor(() -> names().equals(Arrays.asList("dir", "top.txt")));
			tap("dir");
			waitFor(() -> names().equals(Arrays.asList("sub", "a.txt", "b.txt")));
			tap("sub");
			waitFor(() -> names().equals(Arrays.asList("c.txt")));
			// Two back presses go from "sub" up to "dir" and then to the archive's root.
			page.onBackPressed();
			page.onBackPressed();
			waitFor(() -> names().equals(Arrays.asList("dir", "top.txt")));
			// copied out to a local folder
			longPress("top.txt", R.string.copy);
			// Switching the tab back to the test's folder lets "dest" be long-pressed as the
			// destination while the copy is pending.
			show(dir, "dest");
			page.onLongSelected(item("dest"));
			waitForFinishedOperation(new File(dir, "dest"));
			File copy = new File(dir, "dest/top.txt");
			assertArrayEquals(archive, FilerootPackedTest.body("top.txt"), Files.readAllBytes(copy.toPath()));
			// Removing the copy lets the next archive's copy land on an empty name.
			copy.delete();
		}
	}

	@Test
	public void aboutShowsTheRefusedLicence() {
		open(new Intent(Intent.ACTION_VIEW, Uri.parse("file://" + dir.getPath())));
		menu(R.id.about);
		AlertDialog about = (AlertDialog) ShadowDialog.getLatestDialog();
		// findText gathers every non-button text in the dialog, so the assertion does not depend
		// on which view holds the licence line.
		String text = findText(about.getWindow().getDecorView());
		assertTrue(text, text.contains("(Ads)."));
		assertEquals(page.getString(R.string.installlicense), about.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
	}

	@Test
	public void quickRebootWarningRunsTheBootScriptsAndHttpLinksAskFirst() {
		open(new Intent(Intent.ACTION_VIEW, Uri.parse("file://" + dir.getPath())));
		// The quick reboot action reaches the running activity as a new intent and shows a warning
		// first.
		controller.newIntent(new Intent("os.devwom.smanager.QUICK_REBOOT"));
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog warning = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(page.getString(R.string.fastreboot), shadowOf(warning).getMessage().toString());
		findView(warning.getWindow().getDecorView(), android.widget.CheckBox.class).setChecked(true); // not for an hour
		warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		// Only the most recent broadcast is checked, so earlier broadcasts do not matter.
		assertEquals("sdexternalapps.EXTERNAL_APPLICATIONS_AVAILABLE_AFTER_BOOT", sent.get(sent.size() - 1).getAction());
		// With the box checked, the stored time lies more than 50 minutes ahead (50 × 60 × 1000 =
		// 3,000,000 ms).
		assertTrue(Preferences.getLastBoot() > System.currentTimeMillis() + 50 * 60 * 1000);

		// an http zip is not opened before the user agrees; "no" hands it to the browser
		controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("http://127.0.0.1:1/x.zip")));
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(page.getString(R.string.letsmanagerhandlehttp), shadowOf(ask).getMessage().toString());
		// While the question is open no tab has been added for the zip.
		assertEquals(1, page.openedPwdButtons.getChildCount());
		ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent browser = shadowOf(controller.get()).getNextStartedActivity();
		assertEquals("http://127.0.0.1:1/x.zip", browser.getDataString());
		// The browsable category and the original URL show that the link was handed on unchanged.
		assertTrue(browser.hasCategory(Intent.CATEGORY_BROWSABLE));
	}

	@Test
	public void sharedFilesArrivePreselected() {
		open(new Intent(Intent.ACTION_VIEW, Uri.parse("file://" + dir.getPath())));
		ArrayList<Uri> shared = new ArrayList<Uri>();
		shared.add(Uri.fromFile(new File(dir, "a.txt")));
		shared.add(Uri.fromFile(new File(dir, "b.txt")));
		// Two shared file URIs arrive in one SEND_MULTIPLE intent as a stream list.
		controller.newIntent(new Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, shared));
		waitFor(() -> page.openedPwdButtons.getChildCount() == 2 && names().contains("a.txt")); // a tab on their folder
		// The page switches to multiselect with both shared files already selected.
		assertEquals(scriptManagerActivity.thisStatus.BROWSING_MULTISELECT, page.status);
		assertEquals(2, page.selectedFiles.size());
		assertEquals(View.VISIBLE, page.findViewById(R.id.toolbar_multiselect).getVisibility());
	}

	@Test
	public void homeHelpAndAdvancedOptionsOfTheMenu() {
		// commit writes the base folder synchronously, so the page reads it as soon as it starts.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("basedir", dir.getPath() + "/sub").commit();
		open(new Intent(Intent.ACTION_VIEW, Uri.parse("file://" + dir.getPath())));
		menu(R.id.home); // the place picker: HOME opens the base folder in this tab
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		waitFor(() -> (dir.getPath() + "/sub").equals(current()));
		assertEquals(1, page.openedPwdButtons.getChildCount());

		menu(R.id.help);
		Intent help = shadowOf(controller.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, help.getAction());
		// Help opens a web page through a VIEW intent whose anchor points at the browser screen
		// section.
		assertTrue(help.getDataString(), help.getDataString().endsWith("#TOC-Browser-screen"));

		menu(R.id.advanced);
		AlertDialog advanced = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(page.getString(R.string.configuration), shadowOf(advanced).getItems()[0].toString());
		// The first entry of the advanced menu starts the Preferences activity.
		shadowOf(advanced).clickOnItem(0);
		assertEquals(Preferences.class.getName(), shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aZipOverHttpListsEveryEntryAndCopiesOneOut() throws IOException {
		// Vector is synchronized, so the list can be filled from the server's threads while the
		// test thread reads it.
		List<String> ranges = new Vector<String>();
		HttpServer server = serve("/x.zip", zip("x.zip", "a.txt", "b.txt", "dir/c.txt", "dir/d.txt"), () -> true, ranges);
		try {
			launch("x.zip");
			Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("http://127.0.0.1:" + server.getAddress().getPort() + "/x.zip"));
			// targetActivity is set only for an activity alias, so this checks that http views
			// reach the launcher through an alias.
			ActivityInfo to = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(view, 0).activityInfo;
			assertEquals(launcherActivity.class.getName(), to.targetActivity);
			// The intent is addressed to the alias itself, as the system would deliver it.
			controller.newIntent(view.setClassName(to.packageName, to.name));
			shadowOf(Looper.getMainLooper()).idle();
			AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
			ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // let it handle http
			waitFor(() -> ShadowDialog.getLatestDialog() != ask); // and open a network file
			((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			// Folders come before files, so "dir" is listed ahead of "a.txt".
			waitFor(() -> names().equals(Arrays.asList("dir", "a.txt", "b.txt")));
			tap("dir");
			waitFor(() -> names().equals(Arrays.asList("c.txt", "d.txt")));

			longPress("d.txt", R.string.copy);
			File dest = new File(dir, "dest");
			openFolder(page.getCurrentExecutor(), dest);
			// "Select this" takes the folder shown in the tab as the destination of the pending
			// copy.
			page.findViewById(R.id.selectthis).performClick();
			waitForFinishedOperation(dest);
			assertArrayEquals(content("dir/d.txt"), Files.readAllBytes(new File(dest, "d.txt").toPath()));
			// A non-empty list means the zip was read by ranged requests rather than downloaded
			// whole.
			assertFalse(ranges.isEmpty()); // read by seeking
		} finally {
			// The zero delay stops the server at once, even when an assertion failed.
			server.stop(0);
		}
	}

	@Test
	public void aCorruptArchiveShowsItsErrorInThePathBar() throws IOException {
		byte[] zip = zip("ok.zip", "a.txt", "b.txt");
		// Keeping only the first half of a valid zip makes a corrupt archive.
		Files.write(new File(dir, "bad.zip").toPath(), Arrays.copyOf(zip, zip.length / 2));
		launch("bad.zip");
		tap("bad.zip");
		waitFor(() -> page.selectedPwdButton.getException() != null);
		ViewGroup bar = (ViewGroup) page.findViewById(R.id.error);
		// The path bar's error area shows the tab's exception message in its first child.
		assertEquals(page.selectedPwdButton.getException().getMessage(), ((TextView) bar.getChildAt(0)).getText().toString());
	}

	@Test
	public void anMp3InAZipOpensThroughACopy() throws IOException {
		File sdcard = new File("/sdcard");
		// The real /sdcard path of the host is used, so the cleanup removes it only when this test
		// created it.
		boolean hadSdcard = sdcard.exists();
		zip("music.zip", "song.mp3", "other.mp3", "dir/c.txt");
		try {
			launch("music.zip");
			tap("music.zip");
			tap("song.mp3");
			AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
			assertEquals(page.getString(R.string.norwaccesaskusecopy), shadowOf(ask).getMessage().toString());
			// The neutral button chooses to work on a copy of the entry.
			ask.getButton(DialogInterface.BUTTON_NEUTRAL).performClick(); // use a copy
			File copy = new File("/sdcard/Android/data/os.tools.scriptmanager/cache/song.mp3");
			waitFor(() -> shadowOf(controller.get()).peekNextStartedActivityForResult() != null);
			Intent chooser = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
			// The chooser wraps the VIEW intent, whose data is the copied file in the app's cache
			// folder.
			assertEquals(Uri.fromFile(copy), ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getData());
			assertArrayEquals(content("song.mp3"), Files.readAllBytes(copy.toPath()));
		} finally {
			// Reverse order deletes children before their parents, so each folder is empty when it
			// is deleted.
			if (!hadSdcard && sdcard.exists()) Files.walk(sdcard.toPath()).sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
		}
	}

	private static String findText(View v) {
		// Searches depth first; each non-button TextView adds its text and a newline, and views
		// that are not groups add nothing.
		if (v instanceof TextView && !(v instanceof android.widget.Button)) return ((TextView) v).getText().toString() + "\n";
		String ret = "";
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				ret += findText(((ViewGroup) v).getChildAt(i));
		return ret;
	}
}

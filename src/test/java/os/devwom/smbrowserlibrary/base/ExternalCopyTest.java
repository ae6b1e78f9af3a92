/*
 * Drives ExternalROModifier inside a running FileBrowser. setUp writes "old" to both the original
 * file and its cache copy, which sit in separate folders. It also answers the mount commands so
 * that the original's folder is a mount of its own, read-only when readOnly is set, with remounts
 * logged to calls. viewerReturns rebuilds the modifier from a saved Bundle, as after a restart,
 * changes the copy as a viewer would, and then delivers the activity result. The modifier then
 * compares the copy against the md5 taken before the change.
 */
package os.devwom.smbrowserlibrary.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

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
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import os.devwom.smbrowserlibrary.LibraryWiring;
import os.devwom.smbrowserlibrary.R;
import os.devwom.smbrowserlibrary.plugins.PluginManager;
import os.devwom.smbrowserlibrary.utils.FileUtils;
import os.tools.manager.FileBrowser;

/**
 * A file other apps can not read is opened through a copy in the app's cache; when the viewer
 * returns, a changed copy is written back after asking. The cache is a fixed /sdcard path
 * (ExternalROModifierIface.getCachedFileCopy; ScriptManagerPageTest makes a copy there through the
 * page): here the copy's state comes the way the app restores it (its saved bundle), with the copy
 * in the test's folder.
 */
@RunWith(RobolectricTestRunner.class)
public class ExternalCopyTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private ActivityController<FileBrowser> controller;
    private FileBrowserFragment browser;
    /**
     * The file the user opened and the copy handed to the viewer; both start as "old", so they
     * match.
     */
    private File orig, copy;
    /**
     * Read by the df answer on each call, so a test sets it before the modifier checks the mount.
     */
    private boolean readOnly;
    /**
     * Logged remounts, in the form "remount <mount point> <rw>".
     */
    private final List<String> calls = new ArrayList<String>();

    @Before
    public void setUp() throws Exception {
        LibraryWiring.initFileroot(RuntimeEnvironment.getApplication());
        orig = new File(tmp.newFolder("sys"), "conf.txt");
        copy = new File(tmp.newFolder("cache"), "conf.txt");
        Files.write(orig.toPath(), "old".getBytes());
        Files.write(copy.toPath(), "old".getBytes());
        controller = Robolectric.buildActivity(FileBrowser.class,
                new Intent(Intent.ACTION_GET_CONTENT).setData(Uri.fromFile(tmp.getRoot()))).setup();
        shadowOf(Looper.getMainLooper()).idle();
        browser = (FileBrowserFragment) controller.get().getSupportFragmentManager().findFragmentById(android.R.id.content);
        // the folder of the file is a mount of its own, read-only when the test says so
        Map<String, Object> commands = new HashMap<String, Object>();
        commands.put("getRootMode", true);
        // The mount point is the original's parent folder, so writing back to orig has to remount
        // exactly that folder.
        commands.put("getDFInfoKb", (Function<Object[], Object>) a -> new ArrayList<String>(Arrays.asList(
                "/dev/block/sda1\t1000\t250\t750\t25\t" + orig.getParent() + "\t" + (readOnly ? "ro" : "rw") + "\text4")));
        // calls.add returns true, so every remount reports success.
        commands.put("remount", (Function<Object[], Object>) a -> calls.add("remount " + a[1] + " " + a[2]));
        LibraryWiring.overrideCommands(commands);
    }

    @After
    public void tearDown() {
        LibraryWiring.restoreCommands();
        controller.pause().stop().destroy();
    }

    /** The viewer got the copy (its md5 kept), may change it (text), and returns */
    private AlertDialog viewerReturns(String text) throws Exception {
        Bundle saved = new Bundle();
        // Tells the modifier it has a pending copy to check when the result arrives.
        saved.putBoolean("ERM_mustCheckRestore", true);
        // The md5 of the copy before the viewer ran; a different md5 afterwards means the copy
        // changed.
        saved.putStringArray("ERM_MD5", new String[]{FileUtils.getMd5File(copy)});
        // The selected and destination entries are parallel arrays of file uris, one pair per
        // opened file.
        saved.putStringArray("ERM_SELECTED", new String[]{"file://" + orig.getPath()});
        saved.putStringArray("ERM_DEST", new String[]{"file://" + copy.getPath()});
        browser.externarModifier = new ExternalROModifier(browser, saved);
        // The copy is changed after its md5 is taken, as a viewer would change it; writing "old"
        // again keeps it equal.
        Files.write(copy.toPath(), text.getBytes());
        // The viewer's activity result, delivered without any returned data.
        browser.onActivityResult(1000, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        // The dialog the check raised, or null when none has been raised in the test so far.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private String content(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()));
    }

    @Test
    public void aFileOthersCanNotReadAsksForACopyFirst() throws Exception {
        File zip = new File(tmp.getRoot(), "a.zip");
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(zip))) {
            z.putNextEntry(new ZipEntry("a.txt"));
        }
        // A member of a zip archive, which the test expects other apps can not read directly.
        Uri member = Uri.parse("zip:" + Uri.fromFile(zip) + "!//a.txt");
        // The empty callback discards the sub roots; only the final root is launched.
        browser.launchExternalActivity(PluginManager.parseUri(browser, member, f -> { }), "text/plain");
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(browser.getString(R.string.norwaccesaskusecopy), shadowOf(ask).getMessage().toString());
        // The neutral button offers to make a copy, while the positive one opens the member as it
        // is.
        assertEquals(browser.getString(R.string.createcopy), ask.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // open directly
        shadowOf(Looper.getMainLooper()).idle();
        Intent chooser = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
        // The viewer is started through a chooser wrapping a view intent whose data is the member
        // uri itself, not a copy.
        assertEquals(member, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getData());
    }

    @Test
    public void anUnchangedCopyIsDroppedAndARefusedOneIsNotWrittenBack() throws Exception {
        // An unchanged copy raises no dialog; the copy is deleted and the modifier is cleared.
        assertNull(viewerReturns("old"));
        assertFalse(copy.exists());
        assertNull(browser.externarModifier);

        // The first check deleted the copy, so it is written again for the second round.
        Files.write(copy.toPath(), "old".getBytes());
        AlertDialog ask = viewerReturns("new");
        assertEquals(browser.getString(R.string.askupdate), shadowOf(ask).getMessage().toString());
        // Refusing the update leaves the original untouched and still clears the modifier.
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("old", content(orig));
        assertNull(browser.externarModifier);
    }

    @Test
    public void aChangedCopyIsWrittenBackAfterAskingRemountingItsFolderForTheTime() throws Exception {
        readOnly = true;
        AlertDialog ask = viewerReturns("new");
        // The question is titled with the file's name.
        assertEquals("conf.txt", shadowOf(ask).getTitle().toString());
        // Nothing is written before the user answers.
        assertEquals("old", content(orig));
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog remount = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(browser.getString(R.string.readonlyfsask), shadowOf(remount).getMessage().toString());
        remount.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // BRICK: remount RW
        // The write back is awaited: the loop idles the main looper and sleeps until both remounts
        // are logged, giving up after 10 seconds, so the assertions below report whatever
        // happened.
        for (long end = System.currentTimeMillis() + 10000; calls.size() < 2 && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals("new", content(orig));
        assertFalse(copy.exists());
        // The folder is remounted read-write for the write and back to read-only after it, in that
        // order.
        assertEquals(Arrays.asList("remount " + orig.getParent() + " true", "remount " + orig.getParent() + " false"), calls);
    }
}

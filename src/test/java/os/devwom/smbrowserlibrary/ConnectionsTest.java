/*
 * Drives the connections dialog of a running file browser through Robolectric. setUp saves one
 * bookmark before the activity starts, so that bookmark is the first row. show() opens a fresh
 * dialog whose selection callback only records "open <uri> <newBrowse>" into calls. menu()
 * long-clicks that first row and picks an entry from its context menu. Every dialog step is
 * followed by idling the main looper, because the dialog work is posted there and
 * ShadowDialog.getLatestDialog would otherwise still return the earlier dialog.
 */
package os.devwom.smbrowserlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import os.devwom.smbrowserlibrary.base.FileBrowserFragment;
import os.devwom.smbrowserlibrary.base.StaticInterface;
import os.devwom.smbrowserlibrary.plugins.Bookmarks;
import os.devwom.smbrowserlibrary.plugins.PluginManager;
import os.devwom.smbrowserlibrary.plugins.newUriSelectorDialog;
import os.tools.manager.FileBrowser;

/** The connections dialog: saved connections and system folders, open, delete, add. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionsTest {
    @org.junit.Rule
    public org.junit.rules.TemporaryFolder tmp = new org.junit.rules.TemporaryFolder();
    /**
     * The bookmark every test starts with; tests compare opened uris and stored names against it.
     */
    private final Uri saved = Uri.parse("file:///storage/music/");
    /**
     * Records from the selection callback, in order; tests read either the first or the last
     * entry.
     */
    private final List<String> calls = new ArrayList<String>();
    private ActivityController<FileBrowser> controller;
    private FileBrowserFragment browser;

    @Before
    public void setUp() throws Exception {
        LibraryWiring.initFileroot(RuntimeEnvironment.getApplication());
        // Saved before the activity is built, so the dialog's list already holds it at position 0.
        Bookmarks.setConection(RuntimeEnvironment.getApplication(), saved, "My music");
        // ACTION_GET_CONTENT on the test's temporary folder gives the browser a real, empty
        // directory to start in.
        controller = Robolectric.buildActivity(FileBrowser.class,
                new Intent(Intent.ACTION_GET_CONTENT).setData(Uri.fromFile(tmp.getRoot()))).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // The browser fragment sits directly in the activity's content view, and the dialog needs
        // it as its parent.
        browser = (FileBrowserFragment) controller.get().getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    @After
    public void tearDown() {
        // Null when setUp failed before the activity was built, so teardown does not hide the
        // original error.
        if (controller != null) controller.pause().stop().destroy();
    }

    /**
     * Each call builds and shows a new dialog; callers that call it twice get two dialogs that
     * share one calls list.
     */
    private AlertDialog show() {
        new newUriSelectorDialog(browser) {
            @Override
            public void onUriSelected(Uri uri, boolean newBrowse) {
                calls.add("open " + uri + " " + newBrowse);
            }
        }.show();
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static ListView list(AlertDialog d) {
        return find(d.getWindow().getDecorView());
    }

    /**
     * Depth-first search of the dialog's view tree for the first ListView whose adapter has at
     * least one item. Empty list views are passed over, and null is returned when none qualifies.
     */
    private static ListView find(android.view.View v) {
        if (v instanceof ListView && ((ListView) v).getAdapter() != null && ((ListView) v).getAdapter().getCount() > 0)
            return (ListView) v;
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                ListView l = find(((android.view.ViewGroup) v).getChildAt(i));
                if (l != null) return l;
            }
        return null;
    }

    @Test
    public void listsSavedConnectionsAndSystemFolders() {
        ListAdapter items = list(show()).getAdapter();
        // Saved connections come before the system folders, so row 0 is the bookmark.
        assertEquals("My music", ((PluginManager.connectionInfo) items.getItem(0)).name);
        boolean dataHome = false;
        // The position of the system folders is not fixed, so every row after the first is
        // searched for "DATA home".
        for (int i = 1; i < items.getCount(); i++)
            dataHome |= "DATA home".equals(((PluginManager.connectionInfo) items.getItem(i)).name);
        assertTrue(dataHome);
        // The row view is clicked directly, so the test relies on the adapter's rows carrying
        // their own click handling. A plain click opens in the same browser, which is reported as
        // newBrowse false.
        items.getView(0, null, list(show())).performClick();
        assertEquals("open " + saved + " false", calls.get(0));
    }

    @Test
    public void savedConnectionIsDeletedFromItsMenu() {
        menu(0); // delete
        // Deleting through the menu removes the only saved connection from storage, not just from
        // the list.
        assertEquals(0, Bookmarks.getConections(RuntimeEnvironment.getApplication(), true).length);
    }

    private AlertDialog menu(int item) {
        ListView l = list(show());
        // Row 0 is the saved connection; a long click opens its menu, and the index passed in
        // picks delete (0), rename (1), open (2) or properties (3).
        l.getAdapter().getView(0, null, l).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(item);
        shadowOf(Looper.getMainLooper()).idle();
        // The latest dialog once the chosen entry has run, which is the one that entry opened.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void savedConnectionIsRenamedOpenedInANewTabAndShownFromItsMenu() {
        AlertDialog edit = menu(1);
        // The rename dialog's view is the name field itself, prefilled with the current name.
        android.widget.EditText name = (android.widget.EditText) shadowOf(edit).getView();
        assertEquals("My music", name.getText().toString());
        // A name of only a space: the test expects whitespace alone to count as empty.
        name.setText(" ");
        edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // an empty name is refused
        // A refused name keeps the dialog open instead of dismissing it, so the user can correct
        // it.
        assertTrue(edit.isShowing());
        name.setText("Tunes");
        edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Tunes", Bookmarks.getConectionName(RuntimeEnvironment.getApplication(), saved));

        StaticInterface.pref.setBookmarksOnNewBrowse(true); // the box "open in new tab", as left last time
        menu(2); // open
        // The preference turns the plain open from the menu into newBrowse true; the last entry is
        // read because each open appends to calls.
        assertEquals("open " + saved + " true", calls.get(calls.size() - 1));

        // properties: the file plugin's view, above the apply button it drives
        android.view.ViewGroup props = (android.view.ViewGroup) ((android.view.ViewGroup) shadowOf(menu(3)).getView()).getChildAt(0);
        // The properties dialog's view wraps a group of two children: the file plugin's own view
        // first, then the apply button labelled from the library's string.
        assertEquals(2, props.getChildCount());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.apply),
                ((android.widget.Button) props.getChildAt(1)).getText().toString());
    }

    @Test
    public void addingAConnectionOfAnAbsentModuleOpensTheMarket() {
        // The positive button of the connections dialog opens the list of connection types that
        // can be added.
        show().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog add = (AlertDialog) ShadowDialog.getLatestDialog();
        // The ssh module is not installed here, so its entry offers installation instead of a new
        // connection.
        assertEquals("Install ssh/sftp module", add.getListView().getAdapter().getItem(0).toString());
        shadowOf(add).clickOnItem(0);
        // Choosing it starts an activity with the store uri for the module's package, which is
        // read back from the shadow application.
        Intent market = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Uri.parse("market://details?id=os.devwom.smanager.ssh"), market.getData());
    }
}

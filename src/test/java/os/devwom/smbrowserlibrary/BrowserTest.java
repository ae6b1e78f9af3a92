/*
 * Drives the FileBrowser activity under Robolectric on a temporary folder that holds three files
 * and one subfolder, and checks what FileBrowserFragment shows and returns. Each test starts the
 * activity with an intent through open(), which idles the main looper and keeps the fragment found
 * in android.R.id.content. Helpers then read the displayed order from the adapter, click views and
 * pick sort options, idling the looper after each step so posted work runs before the asserts.
 * tearDown ends whatever activity a test started. The last test checks SynchronizedStack on its
 * own, with plain threads.
 */
package os.devwom.smbrowserlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static os.tools.TestUi.findView;
import static os.tools.TestUi.resolve;
import static os.tools.TestUi.waitFor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import os.devwom.smbrowserlibrary.base.FileBrowserFragment;
import os.devwom.smbrowserlibrary.base.MimeType$TiposMime;
import os.devwom.smbrowserlibrary.base.SMBFileroot;
import os.devwom.smbrowserlibrary.utils.SynchronizedStack;
import os.tools.manager.FileBrowser;

/** The browser and picker (FileBrowserFragment in the FileBrowser activity) on a folder of the test. */
@RunWith(RobolectricTestRunner.class)
public class BrowserTest {
    /**
     * TemporaryFolder gives each test a fresh folder and removes it afterwards.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private File dir;
    private org.robolectric.android.controller.ActivityController<FileBrowser> controller;
    private Activity activity;
    private FileBrowserFragment browser;

    @Before
    public void setUp() throws Exception {
        // Runs before the folder is filled and before any activity starts.
        LibraryWiring.initFileroot(RuntimeEnvironment.getApplication());
        dir = tmp.newFolder("pick");
        // The sizes and dates give each sort a different order. By size the order is a.png (10),
        // C.sh (20), b.txt (300). By date it is C.sh, a.png, b.txt. By name, ignoring case, it is
        // a, b, C.
        write("b.txt", 300, 1300000000000L);
        write("a.png", 10, 1200000000000L);
        write("C.sh", 20, 1000000000000L);
        // zdir is the only folder, and every listing checked below puts it first.
        new File(dir, "zdir").mkdir();
    }

    @org.junit.After
    public void tearDown() {
        // Null when a test never called open(), as the stack test does.
        if (controller != null) controller.pause().stop().destroy();
    }

    private void write(String name, int size, long date) throws IOException {
        try (FileOutputStream os = new FileOutputStream(new File(dir, name))) {
            byte[] b = new byte[size];
            // Only a.png gets a non-zero start, the first bytes of a PNG signature, so its type
            // can be told from its content; the other files are all zero bytes.
            if (name.endsWith(".png")) System.arraycopy(new byte[]{(byte) 0x89, 'P', 'N', 'G'}, 0, b, 0, 4);
            os.write(b);
        }
        // The date is set after the stream is closed, so the write does not move it again.
        new File(dir, name).setLastModified(date);
    }

    private void open(Intent intent) {
        // setup() runs create, start and resume. The tests change only the intent to switch
        // between plain, multiple and folder picking.
        controller = Robolectric.buildActivity(FileBrowser.class, intent).setup();
        activity = controller.get();
        // Idles so that work posted during startup has run before the fragment is read.
        shadowOf(Looper.getMainLooper()).idle();
        browser = (FileBrowserFragment) ((FileBrowser) activity).getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    /**
     * Returns names in the adapter's order, which is the order the list shows.
     */
    private List<String> names() {
        List<String> ret = new ArrayList<String>();
        for (int i = 0; i < browser.myArrayAdapter.getCount(); i++)
            ret.add(browser.myArrayAdapter.getItem(i).getName());
        return ret;
    }

    private void click(int id) {
        browser.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * option is the menu item id handed to performIdentifierAction. The tests use 0 for date and 1
     * for size, and picking the same option twice reverses the order.
     */
    private void sort(int option) {
        click(R.id.sort);
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(option, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns -1 when the name is not listed.
     */
    private int position(String name) {
        return names().indexOf(name);
    }

    @Test
    public void browsesSortsAndFilters() {
        open(new Intent(Intent.ACTION_GET_CONTENT).setData(Uri.fromFile(dir)));
        assertEquals(dir.getAbsolutePath(), browser.getCurrentSMBFileroot().getRealPath());
        // folders first, then names ignoring case
        assertEquals(Arrays.asList("zdir", "a.png", "b.txt", "C.sh"), names());
        // the type comes from the content, the icon from a background thread
        SMBFileroot png = browser.myArrayAdapter.getItem(position("a.png"));
        assertEquals(MimeType$TiposMime.T_IMAGE, png.getTipoMime());
        // Busy-waits up to 5 s without idling the looper, because the icon is set off the main
        // thread; the assert below fails if it never arrives.
        for (long end = System.currentTimeMillis() + 5000; png.getIcon() == null && System.currentTimeMillis() < end; )
            Thread.yield();
        assertTrue(png.getIcon() != null);

        sort(1); // size
        // The folder stays first and the files rise by size: 10, 20, 300.
        assertEquals(Arrays.asList("zdir", "a.png", "C.sh", "b.txt"), names());
        sort(1); // size again: descending
        assertEquals(Arrays.asList("zdir", "b.txt", "C.sh", "a.png"), names());
        sort(0); // date
        // Oldest first: C.sh, then a.png, then b.txt.
        assertEquals(Arrays.asList("zdir", "C.sh", "a.png", "b.txt"), names());

        click(R.id.filter);
        ((EditText) browser.findViewById(R.id.filterBox)).setText("*.P?G");
        assertEquals(Arrays.asList("a.png"), names());
        click(R.id.dontfilterfolder); // folders are no more filtered
        assertEquals(Arrays.asList("zdir", "a.png"), names());
        click(R.id.dontfilter);
        assertEquals(4, names().size());

        // the path bar opens the folder clicked on
        browser.readDirectory(Uri.fromFile(new File(dir, "zdir")));
        // The view with id error holds the path bar. Its last child names the current folder, and
        // the child before it leads to the parent.
        android.view.ViewGroup bar = (android.view.ViewGroup) browser.findViewById(R.id.error);
        assertEquals("/zdir", ((android.widget.TextView) bar.getChildAt(bar.getChildCount() - 1)).getText().toString());
        bar.getChildAt(bar.getChildCount() - 2).performClick();
        assertEquals(dir.getAbsolutePath(), browser.getCurrentSMBFileroot().getRealPath());

        // a path typed after "home"
        click(R.id.home);
        // The home button opens a dialog with a text field for a path; its positive button opens
        // that path.
        AlertDialog go = (AlertDialog) ShadowDialog.getLatestDialog();
        findView(go.getWindow().getDecorView(), EditText.class).setText(new File(dir, "zdir").getAbsolutePath());
        go.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(new File(dir, "zdir").getAbsolutePath(), browser.getCurrentSMBFileroot().getRealPath());
    }

    @Test
    public void theListFollowsChangesInTheFolder() throws Exception {
        open(new Intent(Intent.ACTION_GET_CONTENT).setData(Uri.fromFile(dir)));
        // Written after the list is shown, with no call to refresh it.
        write("new.txt", 1, 1100000000000L);
        // Sleeps and idles the looper for up to 10 s, so a change noticed off the main thread can
        // reach the list.
        for (long end = System.currentTimeMillis() + 10000; !names().contains("new.txt") && System.currentTimeMillis() < end; ) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The listed names serve as the failure message.
        assertTrue(names().toString(), names().contains("new.txt"));
    }

    @Test
    public void aFolderThatCanNotBeReadShowsItsErrorAndGoesUp() {
        open(new Intent(Intent.ACTION_GET_CONTENT).setData(Uri.fromFile(dir)));
        // Taken before the folder is deleted, so the entry points at a path that no longer exists.
        SMBFileroot zdir = browser.myArrayAdapter.getItem(position("zdir"));
        new File(dir, "zdir").delete();
        browser.readDirectory(zdir);
        android.view.ViewGroup bar = (android.view.ViewGroup) browser.findViewById(R.id.error);
        // On a failed read, the first child of the path bar shows the exception's message and the
        // file list is hidden.
        assertEquals(browser.getException().getMessage(), ((android.widget.TextView) bar.getChildAt(0)).getText().toString());
        assertEquals(View.INVISIBLE, browser.Files.getVisibility());
        // Clicking the error area goes back up to the folder that was shown and shows the list
        // again.
        browser.findViewById(R.id.Layauterror).performClick();
        assertEquals(dir.getAbsolutePath(), browser.getCurrentSMBFileroot().getRealPath());
        assertEquals(View.VISIBLE, browser.Files.getVisibility());
    }

    @Test
    public void newFolderChecksTheName() {
        open(new Intent(Intent.ACTION_GET_CONTENT).setData(Uri.fromFile(dir)));
        click(R.id.newdir);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText name = findView(dialog.getWindow().getDecorView(), EditText.class);
        // Each pair is a name and the toast it must raise: an empty name, a name with a slash, and
        // the name of the folder already there. The dialog stays open after each.
        String[][] rejected = {{"", activity.getString(R.string.fillallfields)},
                {"x/y", activity.getString(R.string.invalidchars, "\\ / * ?")},
                {"zdir", activity.getString(R.string.palreadyexists, "zdir")}};
        for (String[] r : rejected) {
            name.setText(r[0]);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(r[1], ShadowToast.getTextOfLatestToast());
            assertTrue(dialog.isShowing());
        }
        // The field still holds "zdir" from the last rejected name, so Done must refuse it too.
        name.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_DONE); // the keyboard's Done refuses alike
        assertTrue(dialog.isShowing());
        name.setText("new folder");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // A valid name closes the dialog, makes the folder and moves the browser into it.
        assertTrue(!dialog.isShowing());
        assertTrue(new File(dir, "new folder").isDirectory());
        assertEquals(new File(dir, "new folder").getAbsolutePath(), browser.getCurrentSMBFileroot().getRealPath());
    }

    @Test
    public void pickerReturnsTheChosenFile() {
        open(new Intent(Intent.ACTION_GET_CONTENT).setData(Uri.fromFile(dir)));
        // In the plain picker, tapping a folder opens it instead of returning it.
        browser.Files.performItemClick(null, position("zdir"), 0); // a folder is opened
        assertEquals(new File(dir, "zdir").getAbsolutePath(), browser.getCurrentSMBFileroot().getRealPath());
        // Goes back to the top folder so position() again maps names to rows of that listing.
        browser.readDirectory(Uri.fromFile(dir));
        browser.Files.performItemClick(null, position("b.txt"), 0);
        // Tapping a file returns its file URI with RESULT_OK and finishes the activity.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("file://" + new File(dir, "b.txt").getAbsolutePath(), shadowOf(activity).getResultIntent().getDataString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aReadableFileOpensThroughAChooser() {
        open(new Intent(Intent.ACTION_GET_CONTENT).setData(Uri.fromFile(dir)));
        // The caller supplies the type. The chooser wraps an ACTION_VIEW of the file's URI with
        // that type and is started for a result.
        browser.launchExternalActivity(browser.myArrayAdapter.getItem(position("b.txt")), "text/plain");
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("file://" + new File(dir, "b.txt").getAbsolutePath(), view.getDataString());
        assertEquals("text/plain", view.getType());
    }

    @Test
    public void multiplePickReturnsTheChosenFiles() {
        // resolve() makes the intent explicit, the way the package manager routes this custom
        // action. The extra sets the label of the select button.
        open(resolve(new Intent(FileBrowserFragment.ACTION_SM_PICK_FILES).setData(Uri.fromFile(dir))
                .putExtra("org.openintents.extra.BUTTON_TEXT", "Attach")));
        assertEquals("Attach", ((android.widget.Button) browser.findViewById(R.id.selectthis)).getText().toString());
        browser.Files.performItemClick(null, position("b.txt"), 0);
        browser.Files.performItemClick(null, position("C.sh"), 0);
        // A second tap on a chosen file unselects it, so only C.sh is returned.
        browser.Files.performItemClick(null, position("b.txt"), 0); // unselected again
        click(R.id.selectthis);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        // Several files come back as ACTION_SEND_MULTIPLE, with their URIs in EXTRA_STREAM.
        assertEquals(Intent.ACTION_SEND_MULTIPLE, result.getAction());
        assertEquals(Arrays.asList(Uri.parse("file://" + new File(dir, "C.sh").getAbsolutePath())),
                result.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void directoryPickerRefusesFilesAndReturnsTheFolder() {
        open(resolve(new Intent(FileBrowserFragment.ACTION_OI_PICK_DIRECTORY).setData(Uri.fromFile(dir))));
        // A folder picker answers a file tap with a toast and sets no result.
        browser.Files.performItemClick(null, position("b.txt"), 0);
        assertEquals(activity.getString(R.string.filesarenotselectable), ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        click(R.id.selectthis);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The select button returns the folder being shown.
        assertEquals("file://" + dir.getAbsolutePath(), shadowOf(activity).getResultIntent().getDataString());
    }

    /** The icon loader's request stack: a push wakes the waiting pop also while a peek waits. */
    @Test
    public void aPushWakesThePopAlsoWhileAPeekWaits() throws Exception {
        // Both threads block on the empty stack, and the push must wake the pop even though the
        // peek is waiting too.
        final SynchronizedStack stack = new SynchronizedStack();
        final Object[] popped = new Object[1];
        // An interruption ends each thread quietly; both are interrupted at the end so neither
        // stays blocked.
        Thread peek = new Thread(() -> { try { stack.peek(); } catch (InterruptedException e) { } });
        Thread pop = new Thread(() -> { try { popped[0] = stack.pop(); } catch (InterruptedException e) { } });
        // Starts peek first and waits until it blocks before starting pop, so both are waiting
        // when the push comes.
        for (Thread t : new Thread[]{peek, pop}) {
            t.start();
            waitFor(() -> t.getState() == Thread.State.WAITING);
        }
        stack.push(dir);
        // A bounded wait: if the pop never wakes, popped[0] stays null and the assert fails.
        pop.join(5000);
        // The stack is empty again after the pop, so the peek is still waiting and is ended here;
        // pop is interrupted in case it never woke.
        peek.interrupt();
        pop.interrupt();
        assertEquals(dir, popped[0]);
    }
}

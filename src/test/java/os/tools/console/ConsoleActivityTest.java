/*
 * Robolectric tests that open launcherActivity with a script or shell intent and drive its Console
 * page. They wait on the main looper until the real shell started by ConsoleActivity prints into
 * the emulator view, then type through the input connection, the extra keys, the keyboard or touch
 * events. The checks cover the transcript, the exit code view and the active page. The controller
 * field keeps the last launched activity so that tearDown can kill a shell still running.
 */
package os.tools.console;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static os.tools.TestUi.resolve;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

import os.tools.fileroottypes.FilerootFile;
import os.tools.filterscript.configScript;
import os.tools.filterscript.configScriptDB;
import os.tools.manager.androidShellPty;
import os.tools.main.LauncherActivityMainFragment;
import os.tools.main.LauncherActivityMainFragment.TypeFragment;
import os.tools.scriptmanager.R;
import os.tools.scriptmanager.launcherActivity;
import os.tools.utils.Unpacker;
import os.tools.widgets.Keyboard;

/** The Console page of the launcher running stored scripts. */
@RunWith(RobolectricTestRunner.class)
public class ConsoleActivityTest {

    private ActivityController<launcherActivity> controller;

    @After
    public void tearDown() {
        if (controller != null) {
            ConsoleActivity c = console();
            // Shells such as sleep 30 would otherwise keep running past the end of the test.
            if (c != null && c.ejecutando != null && c.ejecutando.getShell().isRunning()) {
                c.ejecutando.getShell().kill();
            }
        }
    }

    private ConsoleActivity console() {
        return (ConsoleActivity) controller.get().getFragment(TypeFragment.CONSOLE);
    }

    private void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // The loop runs up to 1000 rounds of 20 ms, about 20 seconds, idling before each check; a
        // failure message carries the console transcript.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out waiting for " + what + ": " + transcript(console()));
    }

    private static File write(String name, String body) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        return file;
    }

    /** Opens the launcher with intent and waits for the Console page to run its script. */
    private ConsoleActivity start(Intent intent) throws Exception {
        // setup brings the activity to resumed; the page counts as started once ejecutando is set.
        controller = Robolectric.buildActivity(launcherActivity.class, intent).setup();
        final ConsoleActivity console = console();
        waitFor("the script to start", () -> console.ejecutando != null);
        return console;
    }

    /** Stores a script and opens it on the Console page, as ConsoleActivity.launch does. */
    private ConsoleActivity run(String body) throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        File file = write("test.sh", body);
        configScript script = new configScript(file.getPath());
        script.setAlias("test");
        configScriptDB.putRecord(ctx, script);
        // The record is read back by path so the launch intent is built from the stored record.
        script = configScriptDB.getRecord(ctx, file.getPath());
        return start(ConsoleActivity.getLaunchIntent(ctx, script));
    }

    private static String transcript(ConsoleActivity console) {
        return console.emulatorView.getTranscriptText();
    }

    @Test
    public void scriptPrintsReadsInputAndShowsItsExitCode() throws Exception {
        final ConsoleActivity console = run("echo line one\necho line two\nread x\necho \"got:$x\"\nexit 3\n");
        waitFor("the output", () -> transcript(console).contains("line two"));
        // The committed text goes to the shell's input, answering read x with hello.
        console.emulatorView.onCreateInputConnection(new EditorInfo()).commitText("hello\n", 1);
        final TextView exitcode = (TextView) console.findViewById(R.id.exitcode);
        // Once the script ends, the exit code view becomes visible and shows 3 through the
        // exitcode string.
        waitFor("the exit code", () -> exitcode.getVisibility() == View.VISIBLE);
        String out = transcript(console);
        assertTrue(out, out.contains("line one\nline two\n"));
        assertTrue(out, out.contains("got:hello"));
        assertEquals(console.getString(R.string.exitcode, 3), exitcode.getText().toString());
    }

    @Test
    public void extraKeySendsItsEscapeSequence() throws Exception {
        // IFS= and -r keep the read line exactly as typed, and od -c prints each byte of it, so
        // the bytes that the keys send become visible.
        final ConsoleActivity console = run("IFS= read -r x\nprintf '%s' \"$x\" | od -An -c\n");
        LinearLayout keys = (LinearLayout) console.findViewById(R.id.extrakeys);
        View arrowLeft = null;
        for (int i = 0; i < keys.getChildCount(); i++) {
            // The left arrow key is found among the extra keys by its label text.
            if (console.getString(R.string.zt_key_arrowL).equals(((TextView) keys.getChildAt(i)).getText().toString())) {
                arrowLeft = keys.getChildAt(i);
            }
        }
        long t = SystemClock.uptimeMillis();
        arrowLeft.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        arrowLeft.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, 1, 1, 0));
        // Ctl applies to the next key typed: 'a' becomes 001
        console.emulatorView.pressExtraButton(consoleExtraButtons.getExtraButtons(console.getBaseContext())[0]);
        console.emulatorView.onCreateInputConnection(new EditorInfo()).commitText("a\n", 1);
        // od shows the arrow's bytes as 033 [ D, followed by the Ctl-modified a.
        waitFor("the bytes read", () -> transcript(console).contains("033   [   D 001"));
    }

    @Test
    public void tapOnTheUpperRightQuarterHidesAndShowsTheExtraKeys() throws Exception {
        final ConsoleActivity console = run("read x\n");
        View bar = console.findViewById(R.id.extrakeysscroll);
        EmulatorView view = console.emulatorView;
        for (int visibility : new int[] { View.GONE, View.VISIBLE }) {
            long t = SystemClock.uptimeMillis();
            // The tap lands three quarters across and a quarter down; the first tap hides the bar
            // and the second shows it again.
            float x = view.getWidth() * 3 / 4, y = view.getHeight() / 4;
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x, y, 0));
            assertEquals(visibility, bar.getVisibility());
        }
    }

    @Test
    public void smcCopyRequestCopiesAFileAndTooFewArgumentsGetTheError() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        File src = new File(ctx.getFilesDir(), "src.txt");
        File dst = new File(ctx.getFilesDir(), "dst.txt");
        try (FileOutputStream out = new FileOutputStream(src)) {
            out.write("data".getBytes(StandardCharsets.UTF_8));
        }
        // the app installs smc once per process, into the data folder of the first test
        String smc = FilerootFile.getBinDir() + "smc";
        // Creates the bin folder under the app's data folder before smc is copied into it.
        Unpacker.checkDirs(ctx.getFilesDir().getParent(), new String[] { "bin" });
        Unpacker.copyFile(ctx, smc, R.raw.smc);
        // the app expands the wildcards of the request
        final ConsoleActivity console = run(smc + " copy '" + src.getParent() + "/s?c.*' " + dst + "; echo \"rc1=$?\"\n"
                + smc + " copy " + src + " 2>&1; echo \"rc2=$?\"\n");
        // The quoted pattern reaches smc unexpanded and matches src.txt. The second call has only
        // one argument, and 2>&1 brings its error into the transcript.
        waitFor("both answers", () -> transcript(console).contains("rc2="));
        String out = transcript(console);
        assertTrue(out, out.contains("rc1=0"));
        assertEquals("data", new String(java.nio.file.Files.readAllBytes(dst.toPath()), StandardCharsets.UTF_8));
        // Too few arguments print this text and end with status 254.
        assertTrue(out, out.contains("Too few Arguments\nrc2=254"));
    }

    @Test
    public void scriptFileFromAnotherAppRunsWithItsArguments() throws Exception {
        Intent first = new Intent("os.tools.devwom.action.LAUNCH_SCRIPT", Uri.fromFile(write("args.sh", "echo \"args:$1,$2\"\n")));
        // Both action names resolve to the launcher; the RUN_ARGS_EXTRA extras become $1 and $2,
        // and "a b" stays a single argument.
        final ConsoleActivity console = start(resolve(first.putExtra("RUN_ARGS_EXTRA1", "a b").putExtra("RUN_ARGS_EXTRA2", "c")));
        waitFor("the output", () -> transcript(console).contains("args:a b,c"));
        Intent second = new Intent("os.tools.scriptmanager.action.LAUNCH_SCRIPT", Uri.fromFile(write("args2.sh", "echo \"two:$1,$2\"\n")));
        // The new intent reaches the running launcher, and the same Console page runs the second
        // script.
        controller.newIntent(resolve(second.putExtra("RUN_ARGS_EXTRA1", "d").putExtra("RUN_ARGS_EXTRA2", "e f")));
        waitFor("the second output", () -> transcript(console).contains("two:d,e f"));
    }

    @Test
    public void backAfterTheOnlyScriptEndedReturnsToTheDefaultPage() throws Exception {
        final ConsoleActivity console = run("echo done\n");
        final TextView exitcode = (TextView) console.findViewById(R.id.exitcode);
        waitFor("the exit code", () -> exitcode.getVisibility() == View.VISIBLE);
        LinearLayout bar = (LinearLayout) console.findViewById(R.id.openedshells_list);
        for (int i = 0; i < bar.getChildCount(); i++) { // sessions of earlier tests stay in the app's list
            androidShellPty.dataEjecutando other = androidShellPty.getScript((Integer) bar.getChildAt(i).getTag());
            if (other != null && other != console.ejecutando) {
                // Dropping every other session leaves the ended script as the only one, so back
                // leaves the Console page.
                androidShellPty.removeFromFGBG(other);
            }
        }
        controller.get().onBackPressed();
        final LauncherActivityMainFragment pages = (LauncherActivityMainFragment) controller.get()
                .getSupportFragmentManager().findFragmentByTag("main"); // the pager moves in steps from a thread
        // Back moves the pager to the script manager page.
        waitFor("the default page", () -> pages.getActiveTypeFragment() == TypeFragment.SCRIPT_MANAGER);
        Thread.sleep(100); // a second move would end after the first
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void deletedScriptIdIsReported() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(ConsoleActivity.ACTION_SCRIPTID_RUN, Uri.parse("scriptid://scriptid/id/999"));
        // The scriptid: uri carries the id 999, which no stored script has.
        controller = Robolectric.buildActivity(launcherActivity.class, intent.setClass(ctx, launcherActivity.class)).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // The toast reports the missing id.
        assertEquals(ctx.getString(R.string.scriptconfigdeleted, 999L), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shellRunsTypedCommandsAndTheBarKillsIt() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        // The shell: uri opens an interactive shell instead of a script file.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("shell:/")).setClass(ctx, launcherActivity.class);
        final ConsoleActivity console = start(intent);
        console.emulatorView.onCreateInputConnection(new EditorInfo()).commitText("echo hi-$((1+2))\n", 1);
        // hi-3 shows that the shell evaluated the arithmetic rather than echoing the typed text.
        waitFor("the command output", () -> transcript(console).contains("hi-3"));
        // The kill button of the bar ends the shell, after which the exit code view is shown.
        console.findViewById(R.id.imgkill_close).performClick();
        final TextView exitcode = (TextView) console.findViewById(R.id.exitcode);
        waitFor("the exit code", () -> exitcode.getVisibility() == View.VISIBLE);
        assertTrue(!console.ejecutando.getShell().isRunning());
    }

    @Test
    public void sessionsBarReattachesAnEarlierScript() throws Exception {
        // sleep 30 keeps the first script running while the second takes over the page.
        final ConsoleActivity console = run("echo first-script; sleep 30\n");
        waitFor("the first script", () -> transcript(console).contains("first-script"));
        androidShellPty.dataEjecutando first = console.ejecutando;
        Intent second = new Intent("os.tools.scriptmanager.action.LAUNCH_SCRIPT", Uri.fromFile(write("second.sh", "echo second-script; sleep 30\n")));
        controller.newIntent(second.setClass(RuntimeEnvironment.getApplication(), launcherActivity.class));
        waitFor("the second script", () -> transcript(console).contains("second-script"));
        // Only the second script is killed; the first keeps running.
        console.ejecutando.getShell().kill();
        LinearLayout bar = (LinearLayout) console.findViewById(R.id.openedshells_list);
        for (int i = 0; i < bar.getChildCount(); i++) {
            // The Integer tag of each bar entry looks up a running script, so the entry of the
            // first one is the one clicked.
            if (androidShellPty.getScript((Integer) bar.getChildAt(i).getTag()) == first) {
                bar.getChildAt(i).performClick();
            }
        }
        // Clicking the entry starts an activity; handing that intent to the launcher reattaches
        // the first script.
        controller.newIntent(shadowOf(controller.get()).getNextStartedActivity());
        waitFor("the first script again", () -> console.ejecutando == first && transcript(console).contains("first-script"));
    }

    @Test
    @Config(qualifiers = "land")
    public void landscapeKeyboardKeysTypeTheirCharacters() throws Exception {
        final ConsoleActivity console = run("read -r x\necho \"got:$x\"\n");
        // Takes row 3 of the left keys in the landscape layout, and the first key of that row.
        LinearLayout row = (LinearLayout) ((LinearLayout) console.findViewById(R.id.left_keys)).getChildAt(3);
        Keyboard.Key q = (Keyboard.Key) row.getChildAt(0);
        long t = SystemClock.uptimeMillis();
        console.keyboard.MiOnTouch(q, MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        console.keyboard.MiOnTouch(q, MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, 1, 1, 0));
        // Enter ends the read, so the script prints the character of the touched key.
        console.keyboard.keyDownS(KeyEvent.KEYCODE_ENTER);
        waitFor("the typed key", () -> transcript(console).contains("got:" + q.getChar()));
    }

    @Test
    public void chosenFontSizeGoesToTheScriptsTerminal() throws Exception {
        // Robolectric's legacy Paint measures every glyph 1x0, so the rows and columns do not follow
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("fontsizecustom", "20").commit();
        final ConsoleActivity console = run("read x\n");
        console.onMenuItemClick(new RoboMenuItem(R.id.font));
        AlertDialog fonts = (AlertDialog) ShadowDialog.getLatestDialog();
        int last = fonts.getListView().getCount() - 1;
        // The last entry of the font list is the custom size, 20 from fontsizecustom.
        assertTrue(fonts.getListView().getAdapter().getItem(last).toString().startsWith("C: 20 => "));
        shadowOf(fonts).clickOnItem(last);
        // Choosing it passes 20 to the running script's terminal.
        assertEquals(20, console.ejecutando.getFontSize());
    }

    private static void touch(View view, long t, int action, float x, float y) {
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }

    @Test
    public void dragScrollsTheHistoryAndAFastHorizontalFlingSwitchesPage() throws Exception {
        // 2000 lines fill the history above the screen, while read x keeps the script alive.
        final ConsoleActivity console = run("seq 1 2000; read x\n");
        waitFor("the output", () -> transcript(console).contains("\n2000\n"));
        EmulatorView view = console.emulatorView;
        // a slow, slowing sideways drift turns the drag into a scroll
        long t = SystemClock.uptimeMillis();
        float x = 100, y = 50;
        touch(view, t, MotionEvent.ACTION_DOWN, x, y);
        for (int i = 0; i < 10; i++) {
            // i/2 is integer division, so the steps are 5,5,4,4,3,3,2,2,1,1: 30 px sideways
            // against 300 px down, each step slower than the last.
            x += 5 - i / 2;
            y += 30;
            touch(view, t += 20, MotionEvent.ACTION_MOVE, x, y);
        }
        touch(view, t += 20, MotionEvent.ACTION_UP, x, y);
        // A negative top row means the view shows history above the live screen.
        assertTrue("top row " + view.getTopRow(), view.getTopRow() < 0);

        LauncherActivityMainFragment pages = null;
        // The pager fragment is found among the activity's fragments by its class.
        for (android.support.v4.app.Fragment f : controller.get().getSupportFragmentManager().getFragments()) {
            if (f instanceof LauncherActivityMainFragment) {
                pages = (LauncherActivityMainFragment) f;
            }
        }
        assertEquals(TypeFragment.CONSOLE, pages.getActiveTypeFragment());
        // Moving 260 px sideways in 20 ms is a fast horizontal fling, which moves the pager from
        // the Console page to Favorites.
        touch(view, t += 500, MotionEvent.ACTION_DOWN, 20, 200);
        touch(view, t + 10, MotionEvent.ACTION_MOVE, 150, 200);
        touch(view, t + 20, MotionEvent.ACTION_UP, 280, 200);
        final LauncherActivityMainFragment pager = pages; // the pager moves in steps from a thread
        waitFor("the Favorites page", () -> pager.getActiveTypeFragment() == TypeFragment.FAVORITES);
    }
}

/*
 * Checks the three script pickers. Each test seeds the script store, builds the picker activity,
 * waits for its page through scripts, taps rows, and reads the result Intent or the started
 * activity. scripts stores the controller for the @After teardown and drains the main looper
 * before looking up the page, since the list is filled by posted work. The tests rely on rows
 * following the seeded positions, so positions 0, 1 and 2 map to the records stored with those
 * positions.
 */
package os.tools.filterscript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.widget.ListView;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import os.devwom.smbrowserlibrary.base.SMFragment;
import os.tools.console.ConsoleActivity;
import os.tools.scriptmanager.R;

@RunWith(RobolectricTestRunner.class)
public class ScriptPickersTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * Declared with a wildcard because each test builds a different picker activity. closePicker
     * needs it, so every test must pass through scripts.
     */
    private ActivityController<?> picker;

    @After
    public void closePicker() {
        // the page stops listening to the script store when paused
        picker.pause().stop().destroy();
    }

    /** The script list of the picker's page, once its posted work ran. */
    private ListView scripts(ActivityController<? extends FragmentActivity> c) {
        picker = c;
        shadowOf(Looper.getMainLooper()).idle();
        // The picker's page is taken as the first fragment of its support fragment manager.
        SMFragment f = (SMFragment) c.get().getSupportFragmentManager().getFragments().get(0);
        return (ListView) f.findViewById(R.id.scripts);
    }

    @Test
    public void allScriptsSelectorReturnsThePickedScript() {
        configScriptDB.putRecord(ctx, new configScript("/sd/p.sh", "pick", 0, "", "/", 0, false));
        // The id is read back from the store because putRecord assigns it.
        long id = configScriptDB.getRecord(ctx, "/sd/p.sh").getId();
        ActivityController<allScriptsActivitySelector> c = Robolectric.buildActivity(allScriptsActivitySelector.class).setup();
        allScriptsActivitySelector a = c.get();
        ListView lv = scripts(c);
        // Picking a row sets RESULT_OK with the record's id, alias, path and the app's package,
        // then finishes the activity.
        lv.performItemClick(null, 0, 0);

        ShadowActivity sa = shadowOf(a);
        assertEquals(Activity.RESULT_OK, sa.getResultCode());
        Intent r = sa.getResultIntent();
        // The -1 default makes a missing extra fail the comparison instead of matching by chance.
        assertEquals(id, r.getLongExtra("id", -1));
        assertEquals("pick", r.getStringExtra("alias"));
        assertEquals("/sd/p.sh", r.getStringExtra("name"));
        assertEquals(ctx.getPackageName(), r.getStringExtra("package"));
        assertTrue(a.isFinishing());
    }

    @Test
    public void multiSelectorReturnsTheTappedScriptsThatExist() throws Exception {
        File f = new File(ctx.getFilesDir(), "there.sh");
        // Only there.sh exists on disk; gone.sh and other.sh point to paths that are never
        // created.
        f.createNewFile();
        configScriptDB.putRecord(ctx, new configScript(f.getPath(), "there", 0, "", "/", 0, false));
        configScriptDB.putRecord(ctx, new configScript("/sd/gone.sh", "gone", 0, "", "/", 1, false));
        configScriptDB.putRecord(ctx, new configScript("/sd/other.sh", "other", 0, "", "/", 2, false));
        ActivityController<multiSelectorActivity> c = Robolectric.buildActivity(multiSelectorActivity.class).setup();
        multiSelectorActivity a = c.get();
        ListView lv = scripts(c);
        lv.performItemClick(null, 0, 0);
        lv.performItemClick(null, 1, 1);
        lv.performItemClick(null, 2, 2);
        lv.performItemClick(null, 2, 2); // a second tap unselects
        // Back returns the current selection as the result instead of cancelling.
        a.onBackPressed();

        ShadowActivity sa = shadowOf(a);
        assertEquals(Activity.RESULT_OK, sa.getResultCode());
        // the missing file is left out
        assertEquals(String.valueOf(configScriptDB.getRecord(ctx, f.getPath()).getId()),
                sa.getResultIntent().getStringExtra("result"));
        assertTrue(a.isFinishing());
    }

    @Test
    public void launcherListsTheGivenIdsAndRunsTheTappedOneInTheConsole() {
        configScriptDB.putRecord(ctx, new configScript("/sd/a.sh", "a", 0, "", "/", 0, false));
        configScriptDB.putRecord(ctx, new configScript("/sd/b.sh", "b", 0, "", "/", 1, false));
        configScriptDB.putRecord(ctx, new configScript("/sd/c.sh", "c", 0, "", "/", 2, false));
        long c = configScriptDB.getRecord(ctx, "/sd/c.sh").getId();
        Intent i = new Intent(ctx, scriptsLauncherActivity.class)
                .putExtra("scripts", configScriptDB.getRecord(ctx, "/sd/a.sh").getId() + ";" + c).putExtra("bg", true);
        ActivityController<scriptsLauncherActivity> ac = Robolectric.buildActivity(scriptsLauncherActivity.class, i).setup();
        ListView lv = scripts(ac);
        assertEquals(2, lv.getAdapter().getCount());
        // Position 1 is c, the second id in the extra.
        lv.performItemClick(null, 1, 1);

        // a background run needs the licence: without it the console runs the script
        Intent run = shadowOf(ac.get()).getNextStartedActivity();
        assertEquals(ConsoleActivity.ACTION_SCRIPTID_RUN, run.getAction());
        // The console learns which script to run from a scriptid URI ending in the record id.
        assertEquals("scriptid://scriptid/id/" + c, run.getDataString());
        assertTrue(ac.get().isFinishing());
    }
}

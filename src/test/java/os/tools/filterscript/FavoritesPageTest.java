/*
 * Drives the launcher's favourites page under Robolectric. Each test seeds the script store,
 * either directly or through the script dialog, and then opens the launcher on the FAVORITES page.
 * It acts on the page's views and checks the adapter rows, toasts, started activities and stored
 * records. openFavorites sets the shared launcher controller that the @After hook tears down, so
 * every test calls it exactly once before acting. rows flattens the list into "alias:flags" pairs
 * in display order, so an ordering check becomes a single string comparison.
 */
package os.tools.filterscript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.time.Duration;

import os.tools.main.LauncherActivityMainFragment.TypeFragment;
import os.tools.main.launcherActivityReal;
import os.tools.manager.scriptDialog;
import os.tools.scriptmanager.R;
import os.tools.scriptmanager.launcherActivity;

@RunWith(RobolectricTestRunner.class)
public class FavoritesPageTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    /**
     * Runs every task already posted to the main looper. The page fills its list from posted work,
     * so an assertion made without this would read a stale adapter.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Set only by openFavorites. closeLauncher dereferences it, so a test that never opens the
     * page would throw a NullPointerException in teardown.
     */
    private ActivityController<launcherActivity> launcher;

    @After
    public void closeLauncher() {
        // the page stops listening to the script store when paused
        launcher.pause().stop().destroy();
    }

    private favoritesActivity openFavorites() {
        // setup() runs the create, start and resume lifecycle, and the switch intent selects the
        // favourites fragment at launch.
        launcher = Robolectric.buildActivity(launcherActivity.class,
                launcherActivityReal.getSwitchToIntent(ctx, TypeFragment.FAVORITES, false)).setup();
        launcherActivity a = launcher.get();
        idle();
        // The cast holds because the fragment registered for FAVORITES is a favoritesActivity.
        return (favoritesActivity) a.getFragment(TypeFragment.FAVORITES);
    }

    private static String rows(favoritesActivity fav) {
        ListAdapter ad = ((ListView) fav.findViewById(R.id.scripts)).getAdapter();
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < ad.getCount(); i++) {
            // Every adapter item is expected to be a configScript; any other item type makes this
            // cast throw.
            configScript s = (configScript) ad.getItem(i);
            b.append(s.getAlias()).append(':').append(s.getFlags()).append(' ');
        }
        // trim drops the separator after the last pair, so "a:4 b:4" has no trailing space.
        return b.toString().trim();
    }

    @Test
    public void scriptDialogSavesTwoAliasesWithFlagsShownOnFavorites() throws Exception {
        // The script is written into the app's files folder so the dialog is given a path that
        // exists.
        File f = new File(ctx.getFilesDir(), "hello.sh");
        FileWriter w = new FileWriter(f);
        w.write("#!/system/bin/sh\necho hi\n");
        w.close();
        favoritesActivity fav = openFavorites();

        // The dialog is bound to the file's full path, which is also the key the store is queried
        // by below.
        scriptDialog d = new scriptDialog(fav, f.getPath());
        d.show();
        idle();
        EditText alias = (EditText) d.findViewById(R.id.alias);
        // an empty alias is refused: nothing is stored and the field gets a name back
        alias.setText("");
        d.findViewById(R.id.save).performClick();
        idle();
        assertEquals(ctx.getString(R.string.bt_definealias), ShadowToast.getTextOfLatestToast());
        assertEquals("hello.sh", alias.getText().toString());
        // With the empty alias refused, the path still has no record.
        assertFalse(configScriptDB.isConfigured(ctx, f.getPath(), null));

        // The first alias gets run-as-root only, because the notify click below is refused.
        alias.setText("first");
        d.findViewById(R.id.Vrunasroot).performClick();
        // notify is a paid flag: refused while the licence check refuses
        d.findViewById(R.id.VrunNotify).performClick();
        assertEquals(ctx.getString(R.string.onlyproversion), ShadowToast.getTextOfLatestToast());
        d.findViewById(R.id.save).performClick();
        // newalias starts a second alias on the same path; "second" is then saved with favourite
        // and at-boot set.
        d.findViewById(R.id.newalias).performClick();
        alias.setText("second");
        d.findViewById(R.id.Vrunfavorite).performClick();
        d.findViewById(R.id.Vrunatboot).performClick();
        d.findViewById(R.id.save).performClick();
        // The dialog's alias list now holds both saved aliases of the one path.
        assertEquals(2, ((ListView) d.findViewById(R.id.aliases)).getAdapter().getCount());
        // Run saves, then the console runs the shown alias
        d.findViewById(R.id.run).performClick();
        idle();
        // The started action is "script:" followed by the record id of "second", the alias shown
        // when Run was pressed.
        assertEquals("script:" + configScriptDB.getRecordDeprecated(ctx, f.getPath(), "second").getId(),
                shadowOf(launcher.get()).getNextStartedActivity().getAction());

        // favourites first
        assertEquals("second:12 first:1", rows(fav));
    }

    @Test
    public void editModeMovesAFavouriteDown() {
        // Both records sit in folder "/" at positions 0 and 1, so the page starts with a above b.
        configScriptDB.putRecord(ctx, new configScript("/sd/a.sh", "a", 4, "", "/", 0, false));
        configScriptDB.putRecord(ctx, new configScript("/sd/b.sh", "b", 4, "", "/", 1, false));
        favoritesActivity fav = openFavorites();
        assertEquals("a:4 b:4", rows(fav));

        // The edit menu item puts the page into edit mode; down moves the selected row one step
        // and done commits the new order.
        fav.onMenuItemClick(new RoboMenuItem(R.id.edit));
        fav.findViewById(R.id.down).performClick();
        fav.findViewById(R.id.done).performClick();
        idle();
        assertEquals("b:4 a:4", rows(fav));
        // Reading the store back through getAllUnderFolder shows the move was persisted, not only
        // redrawn.
        assertEquals("b", ((configScript) configScriptDB.getAllUnderFolder(ctx, "/", 0).get(0)).getAlias());
    }

    @Test
    public void nestedFoldersOpenAndALongPressWithSingleTouchOnlyOpensTheDialog() {
        // Folders are added parent first, and the script lives two levels down in "/a/b".
        configScriptDB db = new configScriptDB(ctx);
        db.addFolder("/a");
        db.addFolder("/a/b");
        db.close();
        configScriptDB.putRecord(ctx, new configScript("/sd/x.sh", "x", 4, "", "/a/b", 0, false));
        // commit writes the preference synchronously, so the page reads single-touch mode when it
        // is built.
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putBoolean("singletouchfavorites", true).commit();
        favoritesActivity fav = openFavorites();
        ListView list = (ListView) fav.findViewById(R.id.scripts);
        // The first tap opens "/a" and the second opens "/a/b"; each idle lets the list reload
        // before position 0 is tapped again.
        list.performItemClick(null, 0, 0);
        idle();
        list.performItemClick(null, 0, 0);
        idle();
        assertEquals("x:4", rows(fav));

        // held past the long-press timeout, then released: the dialog opens and nothing runs
        View row = list.getChildAt(0);
        long t = SystemClock.uptimeMillis();
        // y is the vertical middle of the first row, so both events hit that row.
        float y = row.getTop() + row.getHeight() / 2f;
        // The down and up events share downTime t, so the list treats them as one gesture.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
        // idleFor advances the looper clock by two seconds and runs the posted long-press callback
        // before the release arrives.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        list.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10, y, 0));
        idle();
        assertTrue(ShadowDialog.getLatestDialog() instanceof scriptDialog);
        // In single-touch mode a plain tap would start the script, so the null result shows the
        // release after the long press started nothing.
        assertNull(shadowOf(launcher.get()).getNextStartedActivity());
    }
}

/*
 * Drives configScriptDB through the application context. It stores script rows keyed by path,
 * where one path may carry several aliases, and virtual folder rows whose path starts with
 * "folder:". The tests also cover flag queries, the upgrade from a version 1 table, and copying
 * rows from another edition's content provider when it is installed. Tests that need a fresh file
 * delete bookmarks.db first, because an earlier start in the same process may already have made
 * one.
 */
package os.tools.filterscript;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;

import os.tools.broadcasts.OnBootUpReceiver;
import os.tools.scriptmanager.launcherActivity;

@RunWith(RobolectricTestRunner.class)
public class ConfigScriptDBTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    /**
     * Only path, alias and flags vary. Args are empty, the parent is "/", and the last two values
     * are fixed at Integer.MAX_VALUE and false.
     */
    private static configScript script(String path, String alias, int flags) {
        return new configScript(path, alias, flags, "", "/", Integer.MAX_VALUE, false);
    }

    /**
     * Takes the raw ArrayList as the queries return it. The aliases are joined by single spaces in
     * list order, so the assertions also check that order.
     */
    private static String aliases(ArrayList list) {
        StringBuilder b = new StringBuilder();
        for (Object o : list) b.append(((configScript) o).getAlias()).append(' ');
        return b.toString().trim();
    }

    @Test
    public void aliasesOfOnePathFollowRenameAndDelete() {
        configScriptDB.putRecord(ctx, script("/sd/a.sh", "one", 1));
        configScriptDB.putRecord(ctx, script("/sd/a.sh", "two", 8));
        configScriptDB.putRecord(ctx, script("/sd/b.sh", "b", 0));
        assertArrayEquals(new String[] { "one", "two" }, configScriptDB.getRecordAliases(ctx, "/sd/a.sh"));
        // The two rows of one path report their flags together: 1 and 8 give 9.
        assertEquals(9, new configScriptDB(ctx).getRecordFlags("/sd/a.sh"));

        // renaming onto a configured path replaces the rows that were there
        configScriptDB.rename(ctx, "/sd/a.sh", "/sd/b.sh");
        assertFalse(configScriptDB.isConfigured(ctx, "/sd/a.sh", null));
        assertArrayEquals(new String[] { "one", "two" }, configScriptDB.getRecordAliases(ctx, "/sd/b.sh"));

        // The row is picked by both path and alias, so only "one" is removed.
        configScriptDB.delete(ctx, configScriptDB.getRecordDeprecated(ctx, "/sd/b.sh", "one"));
        assertArrayEquals(new String[] { "two" }, configScriptDB.getRecordAliases(ctx, "/sd/b.sh"));
        // Every stored path under /sd moves to the same name under /data.
        configScriptDB.renameDirectory(ctx, "/sd", "/data");
        assertTrue(configScriptDB.isConfigured(ctx, "/data/b.sh", "two"));
        // names are taken as they are, not as patterns
        configScriptDB.putRecord(ctx, script("/my (1)/c.sh", "c", 0));
        configScriptDB.renameDirectory(ctx, "/my (1)", "/my $2");
        assertTrue(configScriptDB.isConfigured(ctx, "/my $2/c.sh", "c"));
        configScriptDB.delete(ctx, "/data/b.sh");
        // Once no row for the path is left, the flag lookup returns -1.
        assertEquals(-1, new configScriptDB(ctx).getRecordFlags("/data/b.sh"));
    }

    @Test
    public void virtualFoldersMoveRenameAndDelete() {
        configScriptDB db = new configScriptDB(ctx);
        // addFolder returns the folder record, which is kept so it can be renamed later.
        configScript a = db.addFolder("/a (1)");
        db.addFolder("/a (1)/b");
        db.close();
        configScriptDB.putRecord(ctx, script("/sd/x.sh", "x", configScriptFlags.FLG_FAVORITE));
        configScript x = configScriptDB.getRecord(ctx, "/sd/x.sh");
        // After the move, the listing of the folder holds both the subfolder b and the script x.
        assertTrue(configScriptDB.updateParent(ctx, x, "/a (1)"));
        assertEquals("b x", aliases(configScriptDB.getAllUnderFolder(ctx, "/a (1)", 0)));

        // a name already used in the same folder is refused
        assertFalse(configScriptDB.renameRecordAlias(ctx, configScriptDB.getRecordDeprecated(ctx, "folder:/a (1)/b", "b"), "b"));
        // renaming a folder moves its subtree
        assertTrue(configScriptDB.renameRecordAlias(ctx, a, "c"));
        // Renaming the folder to c changes its path to /c and its child's to /c/b.
        assertEquals("b x", aliases(configScriptDB.getAllUnderFolder(ctx, "/c", 0)));
        assertTrue(configScriptDB.isConfigured(ctx, "folder:/c/b", "b"));

        // deleting the folder drops its subfolders; scripts go back to the root, unfavourited
        configScriptDB.deleteFolder(ctx, configScriptDB.getRecordDeprecated(ctx, "folder:/c", "c"));
        assertFalse(configScriptDB.isConfigured(ctx, "folder:/c/b", null));
        x = configScriptDB.getRecord(ctx, "/sd/x.sh");
        assertEquals("/", x.getParent());
        assertFalse(x.getFlag(configScriptFlags.FLG_FAVORITE));
    }

    @Test
    public void bootNetworkAndEventQueriesSkipFoldersAndSetReceivers() {
        // A folder row is added to show that the queries below return only scripts.
        new configScriptDB(ctx).addFolder("/boot");
        configScriptDB.putRecord(ctx, script("/sd/boot.sh", "boot", configScriptFlags.FLG_RUN_AT_BOOT));
        configScriptDB.putRecord(ctx, script("/sd/net.sh", "net", configScriptFlags.FLG_RUN_AT_NETWORK));
        configScriptDB.putRecord(ctx, script("/sd/ev.sh", "ev", configScriptFlags.FLG_RUN_BLUETOOTH));
        assertEquals("boot", aliases(configScriptDB.getAllBootable(ctx, false)));
        // With 2 as the argument, only the network script is returned.
        assertEquals("net", aliases(configScriptDB.getAllScripts(ctx, 2, false)));
        // Storing a row with an event flag such as FLG_RUN_BLUETOOTH makes hasSMEvents true, and
        // the boot receiver is left enabled.
        assertTrue(configScriptDB.hasSMEvents(ctx));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, ctx.getPackageManager()
                .getComponentEnabledSetting(new ComponentName(ctx, OnBootUpReceiver.class)));
    }

    @Test
    public void upgradeFromVersion1ClearsNetworkFlagOfScripts() {
        ctx.deleteDatabase("bookmarks.db"); // the app's start may have made one already
        // Builds the version 1 table by hand with these columns and version 1, so the next open
        // runs the upgrade.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(ctx.getDatabasePath("bookmarks.db"), null);
        old.execSQL("CREATE TABLE Scripts (id INTEGER PRIMARY KEY, script TEXT, alias TEXT, flags INTEGER, "
                + "args TEXT, parent TEXT, favoriteindex INTEGER, isdirectory INTEGER)");
        old.execSQL("INSERT INTO Scripts VALUES (5,'/sd/n.sh','n',3,'-x','/',0,0)");
        old.execSQL("INSERT INTO Scripts VALUES (6,'folder:/f','f',6,'','/',1,1)");
        old.setVersion(1);
        old.close();

        configScript n = configScriptDB.getRecord(ctx, "/sd/n.sh");
        assertEquals(5, n.getId());
        // The script's flags 3 become 1 once bit 2 is cleared, while the folder keeps its 6, so
        // the upgrade leaves folder rows alone.
        assertEquals(1, n.getFlags());
        assertEquals("-x", n.getArgs());
        assertEquals(6, configScriptDB.getRecord(ctx, "folder:/f").getFlags());
    }

    /** The other edition's provider, as migrate() reads it. */
    public static class OtherEdition extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Answers only the /Scripts path; any other query gets null. Its single row uses the same
         * columns as the Scripts table.
         */
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            if (!uri.getPath().equals("/Scripts")) return null;
            MatrixCursor c = new MatrixCursor(new String[] { "id", "script", "alias", "flags", "args", "parent",
                    "favoriteindex", "isdirectory" });
            c.addRow(new Object[] { 42, "/sd/pro.sh", "pro", 8, "-q", "/", 0, 0 });
            return c;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * Registers a package with that name and version code 28, plus its provider under the
     * dataprovider authority, so the app sees the other edition as installed.
     */
    private void installOtherEdition() {
        PackageInfo pro = new PackageInfo();
        pro.packageName = "os.tools.scriptmanagerpro";
        pro.versionCode = 28;
        shadowOf(ctx.getPackageManager()).installPackage(pro);
        Robolectric.buildContentProvider(OtherEdition.class).create("os.tools.scriptmanagerpro.dataprovider");
    }

    @Test
    public void firstStartOffersTheOtherEditionsScriptsAndYesCopiesThem() {
        installOtherEdition();
        ctx.deleteDatabase("bookmarks.db"); // a start in an earlier test of this process may have made one
        Intent launch = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        Robolectric.buildActivity(launcherActivity.class, launch).setup();
        // Idling the main looper lets the offer dialog appear. The positive button accepts the
        // offer, and a second idle lets the copy finish before the check.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The copied row keeps the provider's id 42.
        assertEquals("/sd/pro.sh", configScriptDB.getRecord(ctx, 42).getRealpath());
    }

    @Test
    public void migrationReplacesScriptsWithTheOtherEditionsKeepingIds() {
        configScriptDB.putRecord(ctx, script("/sd/local.sh", "local", 0));
        installOtherEdition();
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();

        // migrateDB asks before it acts, and the positive button of the latest dialog confirms.
        configScriptDB.migrateDB(a);
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The local script is gone, so the migration replaces the table instead of merging into
        // it.
        assertFalse(configScriptDB.isConfigured(ctx, "/sd/local.sh", null));
        configScript pro42 = configScriptDB.getRecord(ctx, 42);
        assertEquals("/sd/pro.sh", pro42.getRealpath());
        assertEquals("-q", pro42.getArgs());
    }
}

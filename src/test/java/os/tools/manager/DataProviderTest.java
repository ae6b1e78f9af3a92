/*
 * Registers the data provider under its authority, seeds one script, and queries through the
 * content resolver. The Scripts table returns the record's columns, Scheduler returns an empty
 * cursor, an unknown table returns null, and an insert returns null.
 */
package os.tools.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import os.tools.filterscript.configScript;
import os.tools.filterscript.configScriptDB;

@RunWith(RobolectricTestRunner.class)
public class DataProviderTest {
    @Test
    public void scriptsAndSchedulerAreQueriedReadOnly() {
        Context ctx = RuntimeEnvironment.getApplication();
        // setupContentProvider binds the provider to this authority, so the resolver's queries
        // reach it.
        Robolectric.setupContentProvider(dataProvider.class, "os.tools.scriptmanager.dataprovider");
        // The record is stored with flags 8, which the Scripts query must return unchanged.
        configScriptDB.putRecord(ctx, new configScript("/sd/p.sh", "p", 8, "-v", "/", 3, false));
        ContentResolver cr = ctx.getContentResolver();

        Cursor c = cr.query(Uri.parse("content://os.tools.scriptmanager.dataprovider/Scripts"),
                new String[] { "*" }, null, null, null);
        assertEquals(1, c.getCount());
        assertTrue(c.moveToFirst());
        assertEquals("/sd/p.sh", c.getString(c.getColumnIndex("script")));
        assertEquals(8, c.getInt(c.getColumnIndex("flags")));
        c.close();

        Cursor s = cr.query(Uri.parse("content://os.tools.scriptmanager.dataprovider/Scheduler"),
                null, null, null, null);
        assertNotNull(s);
        // Scheduler has no rows, yet still answers with a cursor rather than null.
        assertEquals(0, s.getCount());
        s.close();
        assertNull(cr.query(Uri.parse("content://os.tools.scriptmanager.dataprovider/Other"), null, null, null, null));
        // The provider answers a write on Scripts with null.
        assertNull(cr.insert(Uri.parse("content://os.tools.scriptmanager.dataprovider/Scripts"), null));
    }
}

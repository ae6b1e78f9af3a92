/*
 * Stores schedules in SQLite, in a single "sch" table of scheduler.db with columns id, frecuency,
 * alias and scripts. The scripts column holds script ids, each followed by ";". Each static method
 * creates a helper, opens the database, does one job and closes it. Saving and deleting then
 * notify SManagerApp. Reading parses the scripts text back into scriptIdPair lists by looking each
 * id up in configScriptDB, which drops unknown ids and supplies aliases. Two further methods
 * replace all rows from another cursor and strip a removed script's id from every schedule.
 */
package os.tools.scheduler;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import os.tools.filterscript.configScript;
import os.tools.filterscript.configScriptDB;
import os.tools.main.SManagerApp;

public class schedulerDB extends SQLiteOpenHelper {

    private static final int VERSION = 1;
    private static final String FILE = "scheduler.db";
    private static final String TABLE_NAME = "sch";
    /**
     * These indexes follow the column order in SQLCREATE, and the SELECT * reads depend on that
     * order.
     */
    private static final int IDX_ID = 0;
    private static final int IDX_FRECUENCY = 1;
    private static final int IDX_ALIAS = 2;
    private static final int IDX_SCRIPTS = 3;
    private static final String SQLCREATE = "CREATE TABLE "
            + TABLE_NAME + " (id INTEGER PRIMARY KEY, frecuency INTEGER ,alias TEXT,scripts TEXT)";
    /**
     * Used by the instance getSchedules to resolve script aliases.
     */
    private Context mContext;

    public schedulerDB(Context context) {
        super(context, FILE, null, VERSION);
        mContext = context;
    }

    /**
     * Round-trips the schedule's script ids through getScripts, so aliases are refreshed, vanished
     * scripts drop out and the list comes back sorted. Example: ids 3 and 7 become "3;7;", and if
     * 7 has no record only 3 remains.
     */
    public static void updateScripts(Context context, schedule sched) {
        List<schedule.scriptIdPair> scriptsIds = sched.getScripts();
        Iterator<schedule.scriptIdPair> it = scriptsIds.iterator();
        String scriptids = "";
        while (it.hasNext()) {
            schedule.scriptIdPair scs = it.next();
            scriptids += scs.id + ";";
        }
        scriptsIds = getScripts(context, scriptids);
        sched.setScripts(scriptsIds);
    }

    private void putSchedule(SQLiteDatabase db, schedule sched) {
        long schId = sched.getId();
        List<schedule.scriptIdPair> scripts = sched.getScripts();
        Iterator<schedule.scriptIdPair> it = scripts.iterator();
        String scriptsS = "";
        while (it.hasNext()) {
            schedule.scriptIdPair script = it.next();
            scriptsS += script.id + ";";
        }
        // An id of zero or less marks a schedule with no row yet. The id generated by insert is
        // written back so later saves take the UPDATE branch.
        if (schId <= 0) {
            ContentValues flags = new ContentValues();
            flags.put("frecuency", sched.getFrequencyValue());
            flags.put("alias", sched.getAlias());
            flags.put("scripts", scriptsS);
            schId = db.insert(TABLE_NAME, null, flags);
            sched.setId(schId);
        } else {
            // An existing row is rewritten in place, keyed by its id.
            String SQL = "UPDATE " + TABLE_NAME
                    + " SET frecuency=" + sched.getFrequencyValue()
                    + ",alias='" + configScriptDB.getEscaped(sched.getAlias())
                    + "' ,scripts='" + scriptsS + "'"
                    + " WHERE id=" + schId;
            db.execSQL(SQL);
        }

    }

    public void onCreate(SQLiteDatabase db) {
        db.execSQL(SQLCREATE);
    }

    /**
     * No upgrade steps exist; VERSION is still 1.
     */
    public void onUpgrade(SQLiteDatabase db,
            int oldVersion,
            int newVersion) {
    }

    /**
     * Closes the database before notifying, so listeners that re-read the schedules see the saved
     * row.
     */
    public static void putSchedule(Context context, schedule sched) {
        schedulerDB helper = new schedulerDB(context);
        SQLiteDatabase db = helper.getWritableDatabase();
        helper.putSchedule(db, sched);
        db.close();
        SManagerApp.notifyUpdatedShedules(context);
    }

    private void deleteSchedule(SQLiteDatabase db, schedule sched) {
        String SQL = "DELETE FROM " + TABLE_NAME
                + " WHERE id=" + sched.getId();
        db.execSQL(SQL);
    }

    public static void deleteSchedule(Context context, schedule sched) {
        schedulerDB helper = new schedulerDB(context);
        SQLiteDatabase db = helper.getWritableDatabase();
        helper.deleteSchedule(db, sched);
        db.close();
        SManagerApp.notifyUpdatedShedules(context);
    }

    private static Vector<schedule.scriptIdPair> getScripts(Context context, String scriptids) {
        Vector<schedule.scriptIdPair> scripts = new Vector<schedule.scriptIdPair>();
        // A trailing ";" leaves no empty last item after split. An empty column yields [""], which
        // fails parsing and is skipped, giving an empty list. Example: "3;x;7;" parses 3 and 7 and
        // skips "x".
        String[] scripIds = scriptids.split(";");
        for (int indx = 0; indx < scripIds.length; indx++) {
            long scripId;
            try {
                scripId = Long.valueOf(scripIds[indx]);
            } catch (Exception ex) {
                continue;
            }
            configScript config = configScriptDB.getRecord(context, scripId);
            // A script is kept only if configScriptDB returns a record with the same id; its alias
            // comes from that record.
            if (config != null && scripId == config.getId()) {
                scripts.add(new schedule.scriptIdPair(scripId, config.getAlias()));
            }
        }
        // Sorted with scriptIdPair's compareTo, so callers get a stable order no matter how the
        // ids were stored.
        Collections.sort(scripts);
        return scripts;
    }

    /**
     * Reads the cursor's current row by fixed column index and resolves its script list.
     */
    private static schedule getRecord(Context context, Cursor c) {
        schedule sched = new schedule(c.getLong(IDX_ID), c.getLong(IDX_FRECUENCY),
                        c.getString(IDX_ALIAS), getScripts(context, c.getString(IDX_SCRIPTS)));
        return sched;
    }

    private Vector<schedule> getSchedules(SQLiteDatabase db) {
        Vector<schedule> scheds = new Vector<schedule>();
        Cursor c = db.rawQuery(" SELECT * FROM " + TABLE_NAME + " ", null);
        // An empty table skips the loop and returns an empty vector.
        if (c.moveToFirst()) {
            do {
                schedule sched = getRecord(mContext, c);
                scheds.add(sched);
            } while (c.moveToNext());
        }
        c.close();
        return scheds;

    }

    public static Vector<schedule> getSchedules(Context context) {
        Vector<schedule> scheds;
        schedulerDB helper = new schedulerDB(context);
        SQLiteDatabase db = helper.getReadableDatabase();
        scheds = helper.getSchedules(db);
        db.close();
        return scheds;
    }
    
    public static boolean hasActiveSchedule( Context context) {
        boolean result = false;
        Vector<schedule> scheds = getSchedules(context);
        for (schedule sched : scheds) {
            if (sched.isActivated()) {
                result = true;
                break;
            }
        }
        return result;
    }
    public static schedule getSchedule(Context context, long id) {
        schedule sched = null;
        schedulerDB helper = new schedulerDB(context);
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor c = db.rawQuery(" SELECT * FROM " + TABLE_NAME
                + " where id=" + id, null);
        if (c.moveToFirst()) {
            sched = getRecord(context, c);
        }
        c.close();
        db.close();
        // Callers receive a blank schedule instead of null when no row matches the id.
        if (sched == null) {
            sched = new schedule();
        }
        return sched;
    }

    public String getTableName() {
        return TABLE_NAME;
    }

    /**
     * Copies one row, including its id, from a cursor with the same column layout, so schedule ids
     * are kept. The values go in as bind arguments.
     */
    private static void migrateScript(SQLiteDatabase db, Cursor c) {
        String SQL = "INSERT INTO "
                + TABLE_NAME
                + " (" + "id"
                + ", " + "frecuency"
                + ", " + "alias"
                + ", " + "scripts"
                + ")"
                + " VALUES (?, ?, ?, ?)";
        db.execSQL(SQL, new Object[] {
                c.getLong(0) /*id*/,
                c.getLong(IDX_FRECUENCY),
                c.getString(IDX_ALIAS) /*alias*/,
                c.getString(IDX_SCRIPTS) /*scripts*/ });
	}

    public static void replaceSchedulersFromCursor(Context context, Cursor c) {
        schedulerDB helper = new schedulerDB(context);
        SQLiteDatabase db = helper.getReadableDatabase();
        // All existing rows are deleted before the copy, so the table ends up holding exactly the
        // rows of c. The cursor itself is left open for the caller.
        db.execSQL("delete from " + TABLE_NAME + ";");
        if (c.moveToFirst()) {
            do {
                migrateScript(db, c);
            } while (c.moveToNext());
        }
        db.close();
    }

    /**
     * Removes script id from every schedule's scripts list. Example: with id 3, "3;7;3;" becomes
     * "7;".
     */
    public static void scriptRemoved(Context context, long id) {
        schedulerDB helper = new schedulerDB(context);
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor c = db.rawQuery(" SELECT * FROM " + TABLE_NAME, null);
        Vector<Long> remainingId = new Vector<Long>();
        if (c.moveToFirst()) {
            do {
                String scriptids = c.getString(IDX_SCRIPTS);
                String[] scripIds = scriptids.split(";");
                if (scripIds != null && scripIds.length > 0) {
                    // remainingId is reused for each row, so it is cleared before parsing.
                    remainingId.clear();
                    boolean found = false;
                    for (int indx = 0; indx < scripIds.length; indx++) {
                        long scripId;
                        try {
                            scripId = Long.valueOf(scripIds[indx]);
                        } catch (Exception ex) {
                            continue;
                        }
                        if (scripId == id) {
                            found = true;
                            continue;
                        }
                        remainingId.add(scripId);
                    }
                    // Only rows that contained the id are rewritten; others stay as they were.
                    if (found) {
                        Iterator<Long> it = remainingId.iterator();
                        String scriptidsNew = "";
                        while (it.hasNext()) {
                            scriptidsNew += it.next().toString() + ";";
                        }
                        db.execSQL("UPDATE " + TABLE_NAME
                                + " SET scripts='" + scriptidsNew+"'"
                                + " WHERE id=" + c.getLong(IDX_ID));

                    }
                }
            } while (c.moveToNext());
        }
        c.close();
        db.close();
    }
}

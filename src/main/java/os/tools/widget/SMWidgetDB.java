/*
 * SQLite helper for widgets.db, which keeps one row per launcher widget holding the script id the
 * widget runs and a flags word. The static putWidget, deleteWidget and getWidget methods each open
 * a fresh helper, run their statement on a writable database and close it. On creation the table
 * is filled from widgets that older builds kept in SharedPreferences. On upgrade the table is
 * rebuilt: version-1 rows are converted from script name and alias to script id, and later rows
 * are copied with flags reset to 0.
 */
package os.tools.widget;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Map;
import java.util.Vector;

import os.tools.filterscript.configScript;
import os.tools.filterscript.configScriptDB;

public class SMWidgetDB extends SQLiteOpenHelper {

    /**
     * Raising this number makes the framework call onUpgrade with the stored version as
     * oldVersion.
     */
    private static final int VERSION = 3;
    private static final String SQLCREATE = "CREATE TABLE Widgets (id INTEGER, scriptid INTEGER, flags INTEGER )";
    private static final String FILE = "widgets.db";
    private Context mContext;
    /**
     * Column positions follow the column order in SQLCREATE, because rows are read with SELECT *.
     */
    private static final int IDX_ID = 0;
    private static final int IDX_SCRIPTID = 1;
    private static final int IDX_FLAGS = 2;
    /**
     * In the version-1 table, columns 1 and 2 held the script's name and alias instead of its id.
     */
    private static final int IDX_NAME_OLD = 1;
    private static final int IDX_ALIAS_OLD = 2;
    private static final String PREFS_NAME = "os.tools.widget.SMWidgetProvider";
    /**
     * Old preference keys are this prefix followed by the widget id, so prefix_42 maps to widget
     * 42.
     */
    private static final String PREF_PREFIX_KEY = "prefix_";

    public SMWidgetDB(Context context) {
        super(context, FILE, null, VERSION);
        mContext = context;
    }

    @SuppressWarnings( "unchecked" )
    private void migrateOldWidget( SQLiteDatabase db) {
        // Las versiones anteriores guardaban los widgets en las preferencias,
        // por lo que es necesario establecer la compatibilidad
        
        // Search in the previous versions for widgets leftovers
        SharedPreferences prefs = mContext.getSharedPreferences(PREFS_NAME, 0);
        // Every preference value is then read as a string and passed to configScriptDB.getRecord.
        Map<String, String> copy = ( Map<String, String>) prefs.getAll();
        
        String[] names = new String[ copy.size() ];
        for ( int i = 0 ; i < names.length ; i++)
            names[i] = "";
        
        for ( String key : copy.keySet() ) {
            String value = prefs.getString(key, "");
            // Skip unknown
            if ( value == null | value.length() == 0)
                continue;
            // The text after the prefix is parsed as the widget id. A key without a numeric suffix
            // raises NumberFormatException.
            int id = Integer.valueOf( key.substring(PREF_PREFIX_KEY.length()));
            configScript script = configScriptDB.getRecord(mContext, value);
            // Writes through the database handed to onCreate instead of opening the helper again.
            putWidget(db, id, script , 0);
        }
    }

    private void putWidget(SQLiteDatabase db, int id, configScript script , int flg ) {
        // Deleting first keeps at most one row per widget id, so a second put replaces the first.
        deleteWidget(db, id );
        String sql = " INSERT INTO Widgets (id , scriptid, flags) VALUES ( "+id+" , "+script.getId()+" , "+flg+" )";
        db.execSQL(sql);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(SQLCREATE);

        // The table must exist before the old preference widgets are inserted into it.
        migrateOldWidget(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // En la DB se guardan los WIDGETS configurados en el launcher.
        Vector<Pair> oldwidget = null;
        // The version-1 rows are read while the old name and alias columns still exist, before the
        // table is rebuilt.
        if ( oldVersion < 2 ){
            oldwidget = getWidgetsOld( mContext, db);
        }
        
        // All rebuild steps run in one transaction, so a failure part way through leaves the old
        // table in place.
        db.beginTransaction();
        try {
            // Only widgets whose script is still configured survive this path, because
            // getWidgetsOld drops the rest.
            if ( oldVersion < 2 ) {
                // 1) Crear tmp temporal
                db.execSQL(" CREATE TEMPORARY TABLE t2_backup(id INTEGER, scriptid INTEGER, flags INTEGER )");

                // 2) Insert olds
                for ( Pair pair : oldwidget) {
                    String sql = " INSERT INTO t2_backup (id , scriptid , flags) VALUES ( "+pair.wid_id+" , "+pair.script_id+" , 0 )";
                    db.execSQL(sql);
                }

                // 4) Drop current
                db.execSQL(" DROP TABLE Widgets ");

                // 5) Create new
                db.execSQL(SQLCREATE);

                // 6) Insert anterior 
                db.execSQL( " INSERT INTO Widgets SELECT * FROM t2_backup ");

                // 7) Real down
                db.execSQL( " DROP TABLE t2_backup ");
            } else {
                // Desde la version 2: poner los flags a 0
                
                // 1) Crear tmp temporal
                db.execSQL(" CREATE TEMPORARY TABLE t2_backup(id INTEGER, scriptid INTEGER, flags INTEGER )");

                // From version 2, each widget keeps its id and script id, but its flags are reset
                // to 0.
                Cursor cursor = db.rawQuery( " SELECT * FROM Widgets ", null);
                if ( cursor.moveToFirst() ) {
                    do { 
                        String sql = " INSERT INTO t2_backup (id , scriptid , flags) VALUES ( "+cursor.getInt(IDX_ID)+" , "+cursor.getInt(IDX_SCRIPTID)+" , 0 )";
                        db.execSQL(sql);
                    } while (cursor.moveToNext());
                }
                cursor.close();

                // 4) Drop current
                db.execSQL(" DROP TABLE Widgets ");

                // 5) Create new
                db.execSQL(SQLCREATE);

                // 6) Insert anterior 
                db.execSQL( " INSERT INTO Widgets SELECT * FROM t2_backup ");

                // 7) Real down
                db.execSQL( " DROP TABLE t2_backup ");
            }
            // The transaction is committed only when every step succeeded; otherwise
            // endTransaction rolls it back.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public static void putWidget(Context context, int id, configScript script , int flg) {
        // Each static call opens and closes its own connection, so callers hold no database state
        // between calls.
        SMWidgetDB db = new SMWidgetDB(context);
        SQLiteDatabase writableDb = db.getWritableDatabase();

        db.putWidget(writableDb, id, script , flg);

        writableDb.close();
    }
    
    private void deleteWidget( SQLiteDatabase db, int id) {
        db.execSQL(" DELETE FROM Widgets WHERE id="+id);        
    }

    public static void deleteWidget(Context context, int id) {
        SMWidgetDB db = new SMWidgetDB(context);
        SQLiteDatabase writableDb = db.getWritableDatabase();

        db.deleteWidget( writableDb, id);

        writableDb.close();
    }
    
    /**
     * Pairs a script with the flags stored for its widget. Flags 1 means background and flags 0
     * does not.
     */
    public static class configScriptWidget {

        public configScriptWidget(configScript script, int flags) {
            this.script = script;
            this.flags = flags;
        }
     
        final int flags;
        public final configScript script;
        public static final int FLG_BACKGROUND = 1;

        public boolean isBackground(){
            return (flags & FLG_BACKGROUND) != 0;
        }
    }
    
    /**
     * Returns null when no row matches the id or when configScriptDB.getRecord finds no script.
     * Only the first matching row is used.
     */
    public static configScriptWidget getWidget(Context context, long id) {
        SMWidgetDB db = new SMWidgetDB(context);
        SQLiteDatabase writableDb = db.getWritableDatabase();

        Cursor c = writableDb.rawQuery(" SELECT * FROM Widgets WHERE id="+id, null);

        configScriptWidget ret = null;
        // A positive count with no first row is treated as an internal error and throws.
        if ( c.getCount() > 0) {
            if (c.moveToFirst()) {
                configScript configScript = configScriptDB.getRecord(context, c.getInt(IDX_SCRIPTID));
                if ( configScript != null)
                    ret = new configScriptWidget(configScript, c.getInt(IDX_FLAGS));
            } else 
                throw new RuntimeException("No registers??");
        }
        c.close();

        writableDb.close();
        return ret;
    }


    /*
     * Las versiones antiguas guardaban nombre y alias del script,
     * hay que consultar con ellos si esta configurado...
     */
    private Vector getWidgetsOld(Context context, SQLiteDatabase db) {
        // Returns Pairs of widget id and script id built from version-1 rows, leaving out widgets
        // whose name and alias no longer match a configured script.
        Vector result = new Vector();

        String sql = " SELECT * FROM Widgets ";
        Cursor cursor = db.rawQuery( sql, null);

        if ( cursor.moveToFirst() ) {
            do { 
                int ia = cursor.getInt(IDX_ID);
                String name = cursor.getString(IDX_NAME_OLD);
                String alias = cursor.getString(IDX_ALIAS_OLD);
                
                if ( configScriptDB.isConfigured(context, name, alias)) {
                    // The deprecated lookup by name and alias turns the old row into the script's
                    // id.
                    configScript cs = configScriptDB.getRecordDeprecated( context, name , alias);
                    result.add(new Pair(ia, cs.getId()));
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
        return result;
    }
}

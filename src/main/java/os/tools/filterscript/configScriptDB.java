/*
 * Keeps per-script settings in one SQLite table: a path, an alias, flag bits, arguments, a parent
 * folder, a favorite index and a directory marker. Most public entry points are static: each
 * builds a helper, opens the database, runs one query or update, and closes both. Virtual folders
 * are rows whose name is "folder:" plus a path and whose isdirectory column is 1. Other rows point
 * to a folder through the parent column, so folder move, rename and delete walk that chain
 * recursively. Each write calls modified(), which stamps a shared timestamp and flags the instance
 * so that close() notifies registered listeners. When the helper is built for migration and the
 * database file is first created, rows can be copied from the counterpart package's content
 * provider once the user confirms.
 */
package os.tools.filterscript;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.BaseColumns;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import os.devwom.smbrowserlibrary.base.SMBFileroot;
import os.devwom.smbrowserlibrary.widgets.FloatingDialogBuilder;
import os.tools.fileroottypes.FilerootFile;
import os.tools.main.SManagerApp;
import os.tools.manager.scriptManagerActivity;
import os.tools.scheduler.scheduleBroadcastReceiver;
import os.tools.scheduler.schedulerDB;
import os.tools.scriptmanager.R;

/**
 * Each instance is short-lived, opened and closed per operation. Its callListeners flag records
 * whether this instance wrote anything.
 */
public class configScriptDB extends SQLiteOpenHelper{

	private final Context mContext;
	private static final String FILE = "bookmarks.db";
	/**
	 * Opening a file with a lower stored version runs onUpgrade, which rebuilds the table in this
	 * layout.
	 */
	private static final int VERSION = 3;
	private static final String TABLE_NAME = "Scripts";
	/**
	 * The column order here must match the IDX_ constants, because every query uses SELECT * and
	 * reads columns by position.
	 */
	private static final String SQLCREATE = "CREATE TABLE " + TABLE_NAME +" ("+
	Scripts.ID+" INTEGER PRIMARY KEY, "+ 
	Scripts.NAME+" TEXT, "+ 
	Scripts.ALIAS+" TEXT,"+
	Scripts.FLAGS+" INTEGER, "+
	Scripts.ARGS+" TEXT, "+
	Scripts.PARENT+" TEXT, "+ 
	Scripts.FAVORITEINDEX+" INTEGER,"+
	Scripts.ISDIRECTORY+" INTEGER"+
	")";
	/**
	 * Shared by all instances. Until the first write it holds the class-load time, so
	 * getLastModification never returns zero.
	 */
	private static long lastModification=System.currentTimeMillis();
	/**
	 * Only a positive result is cached. Once the file has been seen, existDBFile stops checking
	 * the disk.
	 */
	private static boolean existDB=false;
	
	/**
	 * These positions are valid only while SELECT * returns the columns in the SQLCREATE order.
	 */
	private static final int IDX_ID=0;
	private static final int IDX_NAME=1;
	private static final int IDX_ALIAS=2;
	private static final int IDX_FLAGS=3;
	private static final int IDX_ARGS=4;
	private static final int IDX_PARENT=5;
	private static final int IDX_FAVORITEINDEX=6;
	private static final int IDX_ISDIRECTORY=7;
	
	
    /**
     * The NAME column is stored as "script". It holds either a real file path or a "folder:" path
     * for virtual folders.
     */
    public final static class Scripts implements BaseColumns {
        public static final String ID = "id";
        public static final String NAME = "script";
        public static final String ALIAS = "alias";
        public static final String FLAGS = "flags";
        public static final String ARGS = "args";
        public static final String PARENT = "parent";
        public static final String FAVORITEINDEX = "favoriteindex";
        public static final String ISDIRECTORY = "isdirectory";
        
    }
    
	public configScriptDB(Context context){
		this(context, false);
	}

	/**
	 * Constructor for configScript db access.
	 * 
	 * @param context if 'migrableDB' is set to true then must be a instance of Activity.<br/>
	 * Otherwise, use {@link #configScriptDB(Context)} for read & write mode without migration dialog.
	 * @param migrableDB boolean parameter. 'true' to check for a free to pro or pro to free migration
	 */
	private configScriptDB(final Context context, final boolean migrableDB){
		super(context, FILE, null, VERSION);
		mContext=context;
		askMigration=migrableDB;
		// Migration shows dialogs and onCreate casts mContext to Activity, so a non-Activity
		// context is refused here rather than later inside onCreate.
		if (askMigration) if (!(this.mContext instanceof Activity)) throw new RuntimeException("Unexpected");
	}
	
	/**
	 * Read in onCreate, which runs lazily on the first getReadableDatabase or getWritableDatabase
	 * call, not in the constructor.
	 */
	private final boolean askMigration;
	/**
	 * Set by modified() and read by close(). It is not cleared there, so closing the same instance
	 * twice notifies twice.
	 */
	private boolean callListeners=false;
	
	
	/**
	 * Listeners run after the database is closed, and only if this instance performed a write
	 * through modified().
	 */
	@Override
	public synchronized void close() {
		super.close();
		if (callListeners) callOnScriptsDBlistener();
	}
	
	/* (non-Javadoc)
	 * @see android.database.sqlite.SQLiteOpenHelper#onCreate(android.database.sqlite.SQLiteDatabase)
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		// The table must exist before migrate, because doMigration empties and refills it.
		db.execSQL(SQLCREATE);
		if(askMigration) migrate((Activity)mContext, db, false);
	}
	
	/* (non-Javadoc)
	 * @see android.database.sqlite.SQLiteOpenHelper#onUpgrade(android.database.sqlite.SQLiteDatabase, int, int)
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion,int newVersion) {
		// For files at version 1 or earlier, every non-directory row with flag bit 2 is passed
		// through setFlag(false, 2) and written back. putScript updates by id because rows read
		// from the table carry their stored id.
		if (oldVersion<=1){
			ArrayList<configScript> scripts=getAllScripts(db, 2);
			for (configScript script : scripts){
				script.setFlag(false, 2);
				putScript(db, script);
			}
		}
	    // The table is rebuilt by copying into a temporary table, dropping, recreating with sqln
	    // and copying back. If any step throws, endTransaction without setTransactionSuccessful
	    // rolls everything back and the old table stays.
	    db.beginTransaction();
	    try {
			String sqln = "id INTEGER PRIMARY KEY, "+ 
						Scripts.NAME+" TEXT, "+ 
						Scripts.ALIAS+" TEXT,"+
						Scripts.FLAGS+" INTEGER, "+
						Scripts.ARGS+" TEXT, "+
						Scripts.PARENT+" TEXT, "+ 
						Scripts.FAVORITEINDEX+" INTEGER,"+
						Scripts.ISDIRECTORY+" INTEGER";
	        db.execSQL("CREATE TEMPORARY TABLE t1_backup("+sqln+")");
	        // The existing id is copied, so rows keep their ids and anything stored elsewhere
	        // that refers to an id still matches.
	        db.execSQL("INSERT INTO t1_backup " +
	        					"SELECT  "+Scripts.ID+" , "+
	        						Scripts.NAME+" , "+ 
									Scripts.ALIAS+" ,"+
									Scripts.FLAGS+" , "+
									Scripts.ARGS+" , "+
									Scripts.PARENT+" , "+ 
									Scripts.FAVORITEINDEX+" ,"+
									Scripts.ISDIRECTORY+" "+
								"FROM "+TABLE_NAME);
	        db.execSQL("DROP TABLE "+TABLE_NAME);
	        db.execSQL("CREATE TABLE "+TABLE_NAME+"("+sqln+")");
	        // SELECT * works here because t1_backup and the new table were both created from the
	        // same sqln column list.
	        db.execSQL("INSERT INTO "+TABLE_NAME+" SELECT * FROM t1_backup");
	        db.execSQL("DROP TABLE t1_backup");
	        db.setTransactionSuccessful();
	    } finally {
	        db.endTransaction();
	    }
	}

	
	/**
	 * An id of zero or less means the row is new and gets an INSERT; otherwise an UPDATE by id is
	 * used. Text values are wrapped in quotes after getEscaped, while numbers and the directory
	 * flag (true becomes 1) are concatenated directly.
	 */
	private void putScript(SQLiteDatabase db , configScript script ){
		modified();
		long id=script.getId();
		db.execSQL(
				id<=0?
						"INSERT INTO "+TABLE_NAME+" ("+
							Scripts.NAME+", "+
							Scripts.ALIAS+","+
							Scripts.FLAGS+","+
							Scripts.ARGS+", "+
							Scripts.PARENT+", "+
							Scripts.FAVORITEINDEX+","+							
							Scripts.ISDIRECTORY+
							") VALUES ('"+
							getEscaped(script.getRealpath())+"',"+
							"'"+getEscaped(script.getAlias())+"',"+
							" "+script.getFlags()+" ,"+
							"'"+getEscaped(script.getArgs())+"',"+
							"'"+getEscaped(script.getParent())+"',"+
							" "+script.getFavoriteIndex()+" , "+
							" "+(script.getIsDirectory()?1:0)+")"
						:
							"UPDATE "+TABLE_NAME+" SET "+
									Scripts.NAME+"='"+getEscaped(script.getRealpath())+"',"+
									Scripts.ALIAS+"='"+getEscaped(script.getAlias())+"',"+
									Scripts.FLAGS+"="+script.getFlags()+" ,"+
									Scripts.ARGS+"='"+getEscaped(script.getArgs())+"',"+
									Scripts.PARENT+"='"+getEscaped(script.getParent())+"',"+
									Scripts.FAVORITEINDEX+"="+script.getFavoriteIndex()+" , "+
									Scripts.ISDIRECTORY+"="+(script.getIsDirectory()?1:0)+" "+
								"WHERE "+Scripts.ID+"="+id);
		// The generated id is found again by name and alias, and exactly one match is required. If
		// a row with the same path and alias already existed, the count is 2 and a
		// RuntimeException is thrown.
		if (id<=0){
			final Cursor cursor = db.rawQuery(" SELECT * FROM "+TABLE_NAME+" "+
												"WHERE "+Scripts.NAME+"=? AND "+Scripts.ALIAS+"=?", 
												new String[]{script.getRealpath(), script.getAlias()});
			final int count = cursor.getCount();
			if (count<=0 || count>1) throw new RuntimeException("Multiple registers ="+count);
			if(!cursor.moveToFirst()){
				throw new RuntimeException("No registers??");
			}
			// Writing the id back means a later putScript on the same object takes the UPDATE
			// branch.
			script.setId(cursor.getInt(IDX_ID));
			cursor.close();
		}
	}

	/**
	 * Builds a configScript from the cursor's current row by column position; any nonzero
	 * isdirectory value becomes true.
	 */
	private configScript getRecord(Cursor cursor) {
		return new configScript(
			cursor.getLong(IDX_ID),
			cursor.getString(IDX_NAME),
			cursor.getString(IDX_ALIAS),
			cursor.getInt(IDX_FLAGS),
			cursor.getString(IDX_ARGS),
			cursor.getString(IDX_PARENT),
			cursor.getInt(IDX_FAVORITEINDEX),
			cursor.getInt(IDX_ISDIRECTORY)!=0);
	}
	/**
	 * Doubles each single quote so the value can sit inside a SQL string literal, e.g. it's
	 * becomes it''s. A null argument throws NullPointerException.
	 */
	public static String getEscaped(String full) {
		return full.replaceAll("'", "''");
	}
	
	/**
	 * Returns null when no row has this id. The helper itself is left open; the static caller
	 * closes it.
	 */
	private configScript getRecord(long id){
		configScript ret=null;
		final SQLiteDatabase db = getReadableDatabase();
		final Cursor cursor = db.rawQuery(" SELECT * FROM "+TABLE_NAME+" WHERE id="+id, null);
		if (cursor.getCount()<=0)
			db.close();
		else{
			if(!cursor.moveToFirst()){
				throw new RuntimeException("No registers??");
			}
			ret=getRecord(cursor);
			cursor.close();
			db.close();
		}
		return ret;
	}
	
	/**
	 * A null or empty alias matches every alias of the path. ORDER BY alias makes the
	 * alphabetically first one win.
	 */
	private configScript getRecord(String realpath, String alias){
		configScript ret;
		final SQLiteDatabase db = getReadableDatabase();
		final Cursor cursor = db.rawQuery(" SELECT * FROM "+TABLE_NAME+" "+
							"WHERE "+Scripts.NAME+"=? "+getQueryAlias(alias)+
							" ORDER BY "+Scripts.ALIAS, 
							new String[]{realpath});
		// When nothing is stored, the result is a new configScript built from the path alone, not
		// null. Callers cannot tell "missing" from the result alone, which is why putRecord also
		// calls isConfigured.
		if (cursor.getCount()<=0)
			ret=new configScript(realpath);
		else{
			if(!cursor.moveToFirst()){
				throw new RuntimeException("No registers??");
			}
			ret=getRecord(cursor);
		}
		cursor.close();
		db.close();
		return ret;
	}
	
	/** @return a integer combining all flags found. -1 if none register found for the given script path */
	public int getRecordFlags(String realpath){
		int ret=0;
		final SQLiteDatabase db = getReadableDatabase();
		final Cursor cursor = db.rawQuery(" SELECT * FROM "+TABLE_NAME+" "+
							"WHERE "+Scripts.NAME+"=?", 
							new String[]{realpath});
		if (cursor.getCount()<=0)
			ret=-1;
		else{
			if(!cursor.moveToFirst()){
				throw new RuntimeException("No registers??");
			}
			// The do/while starts on the row moveToFirst selected, so the first row is included.
			do{
				ret|=cursor.getInt(IDX_FLAGS);
			}while(cursor.moveToNext());
		}
		cursor.close();
		db.close();
		return ret;
	}
	
	
	/**
	 * Writes only when something changed. It then tells SManagerApp to refresh its network-change,
	 * boot-up and event script sets.
	 */
	private void putRecord(configScript script ){
		final configScript readScript = getRecord(script.getRealpath(), script.getAlias());
		// The equality check alone is not enough, because getRecord returns a default object when
		// no row exists and that default could equal the argument.
		if (readScript.equals(script) && isConfigured(script.getRealpath(), script.getAlias())) return;
		final SQLiteDatabase db = getWritableDatabase();
		putScript(db, script);
		db.close();
		modified();
		// These notifications run after db.close(), so anything they read sees the committed row.
		SManagerApp.notifyUpdatedNetworkChangeScripts(mContext);
		SManagerApp.notifyUpdatedBootUpScripts(mContext);
        SManagerApp.notifyUpdatedEventsScripts(mContext);
	}
	
	/**
	 * Returns an empty string for no alias filter, or a clause that starts with "AND" and no
	 * leading space. For example, alias x gives AND alias='x'. Callers must leave a space before
	 * it.
	 */
	private String getQueryAlias(String alias) {
		return alias==null||alias.length()==0?"":"AND "+Scripts.ALIAS+"='"+getEscaped(alias)+"'";
	}
	
	/**
	 * With a null alias, every alias of the path is removed. The caller owns db and must close it.
	 */
	private void removeRecord(SQLiteDatabase db, String realpath, String alias){
		modified();
		final Cursor cursor = db.rawQuery(" SELECT * FROM "+TABLE_NAME+" "+
										"WHERE "+Scripts.NAME+"='"+getEscaped(realpath)+"' "+getQueryAlias(alias), 
										null);
		// Each matching id is handed to schedulerDB.scriptRemoved before the delete, while the ids
		// can still be read.
		if(cursor.moveToFirst()){
			do{
				schedulerDB.scriptRemoved(mContext, cursor.getLong(IDX_ID));
			}while(cursor.moveToNext());
		}
		cursor.close();
		
		// The WHERE clause here must stay identical to the SELECT above, so that exactly the
		// reported ids are deleted.
		db.execSQL("DELETE FROM "+TABLE_NAME+" WHERE "+Scripts.NAME+"='"+getEscaped(realpath)+"' "+getQueryAlias(alias));
	}
	
	public static void removeRecord(Context ctx, String realpath, String alias){
		final configScriptDB db = new configScriptDB(ctx);
		db.removeRecord(realpath, alias);
		db.close();
	}
	private void removeRecord(String realpath, String alias){
		final SQLiteDatabase db = getWritableDatabase();
		removeRecord(db, realpath, alias);
		db.close();
			
		modified();
	}
	
	
	private void removeRecord(configScript script){
		removeRecord(script.getRealpath(), script.getAlias());
	}
	
	/**
	 * Gives rows stored under oldRealPath the path realpath, keeping their aliases.
	 */
	private void renameRecord(SQLiteDatabase db, String oldRealPath, String realpath){
			// Every alias already stored under the target path is deleted first, so the renamed
			// rows do not sit beside stale rows under the same name.
			removeRecord(db, realpath, null);
			modified();
			db.execSQL("UPDATE "+TABLE_NAME+" SET "+
				Scripts.NAME+"='"+getEscaped(realpath)+"' "+
				"WHERE "+Scripts.NAME+"='"+getEscaped(oldRealPath)+"'");
	}
	
	private void renameRecord(configScript script, String realpath){
		modified();
		final SQLiteDatabase db = getWritableDatabase();
		renameRecord(db, script.getRealpath(), realpath);
		db.close();
	}
	
	/**
	 * Returns the aliases of one path, sorted, or an empty array when none are stored.
	 */
	public static String[] getRecordAliases(Context ctx, String realPath) {
		String ret[]=null;
		final configScriptDB db=new configScriptDB(ctx);
		final ArrayList<String> aliases=new ArrayList<String>();
		final SQLiteDatabase database = db.getReadableDatabase();
		final Cursor cursor = database.rawQuery(" SELECT * FROM "+TABLE_NAME+" "+
									"WHERE "+Scripts.NAME+"='"+getEscaped(realPath)+"'", null);
		if(cursor.moveToFirst()){
			do{
				aliases.add(cursor.getString(IDX_ALIAS));
			}while(cursor.moveToNext());
		}
		cursor.close();
		database.close();
    	Collections.sort(aliases);
		ret=new String[aliases.size()];
	    for (int k=0;k<ret.length;k++) ret[k]=aliases.get(k);
	    db.close();
		return ret;
	}
	
	/**
	 * Lists the direct children of a virtual folder by the parent column, sorted by configScript's
	 * own ordering.
	 */
	public static ArrayList getAllUnderFolder(Context ctx, String folder, int flags) {
		final configScriptDB db=new configScriptDB(ctx);
		final ArrayList all=new ArrayList();
		final SQLiteDatabase database = db.getReadableDatabase();
		final Cursor cursor = database.rawQuery(" SELECT * FROM "+TABLE_NAME+" "+
									"WHERE "+Scripts.PARENT+"='"+getEscaped(folder)+"'", null);
		if(cursor.moveToFirst()){
			do{
				final configScript script = db.getRecord(cursor);
				// A flags value of 0 means no filter. Otherwise a row stays if it shares any bit
				// with flags, and directories are always kept.
				if (flags==0) all.add(script);
				else if ((script.getFlags()&flags)!=0||script.getIsDirectory()) all.add(script);
			}while(cursor.moveToNext());
		}
		cursor.close();
		database.close();
    	Collections.sort(all);
    	db.close();
	    return all;
	}
	
	/**
	 * Checks the file first because opening the helper would create an empty database file as a
	 * side effect.
	 */
	public static ArrayList getAll(Context ctx, int flags, boolean forceLoad){
		// With forceLoad false and no file yet, an empty list is returned and no database is
		// created.
		if (!forceLoad && !existDBFile(ctx)) return new ArrayList();
		return getAll(ctx, flags);
	}
	
	public static ArrayList getAll(Context ctx, int flags){
		final configScriptDB db=new configScriptDB(ctx);
		final ArrayList all=new ArrayList();
		final SQLiteDatabase database = db.getReadableDatabase();
		final Cursor cursor = database.rawQuery(" SELECT * FROM "+TABLE_NAME, null);
		if(cursor.moveToFirst()){
			do{
				if (flags==0 || (cursor.getInt(IDX_FLAGS)&flags)!=0)
					all.add(db.getRecord(cursor));
			}while(cursor.moveToNext());
		}
		cursor.close();
		database.close();
    	Collections.sort(all);
	    db.close();
	    return all;
	}
	
	/**
	 * Selects rows whose path lies directly in folderName. Rows in deeper subfolders and "folder:"
	 * rows are left out.
	 */
	public static ArrayList getAll(Context ctx, String folderName){
		final configScriptDB db=new configScriptDB(ctx);
		final ArrayList all=new ArrayList();
		final SQLiteDatabase database = db.getReadableDatabase();
		final Cursor cursor = database.rawQuery(" SELECT * FROM "+TABLE_NAME, null);
		folderName+="/";
		// keep a single trailing slash
		while (folderName.endsWith("//")) folderName=folderName.substring(0, folderName.length()-1);
		if(cursor.moveToFirst()){
			do{
				final String sname=cursor.getString(IDX_NAME);
				// For example, with folderName "/sdcard/", "/sdcard/a.sh" has folder part
				// "/sdcard/" and matches. "/sdcard/x/b.sh" has "/sdcard/x/" and does not.
				String sfolder=sname.substring(0, sname.lastIndexOf('/')+1);
				final boolean b1=sfolder.equals(folderName);
				final boolean b2=sname.startsWith(folderName);
				if (b1 && b2){
					all.add(db.getRecord(cursor));
				}
			}while(cursor.moveToNext());
		}
		cursor.close();
		database.close();
    	Collections.sort(all);
	    db.close();
	    return all;
	}

	/**
	 * Like getAll(ctx, String), but it returns distinct path strings instead of records.
	 */
	public static ArrayList getAllScriptNames(Context ctx, String folderName){
		final configScriptDB db=new configScriptDB(ctx);
		final ArrayList all=new ArrayList();
		final SQLiteDatabase database = db.getReadableDatabase();
		final Cursor cursor = database.rawQuery(" SELECT DISTINCT "+Scripts.NAME+" FROM "+TABLE_NAME, null);
		// "/" is kept as is here, where the other variant turns it into "//" and trims it back.
		if(!folderName.equals("/")){
			folderName+="/";
			// keep a single trailing slash
			while (folderName.endsWith("//")) folderName=folderName.substring(0, folderName.length()-1);
		}
		if(cursor.moveToFirst()){
			do{
				// Column 0 is the only column selected, so IDX_NAME does not apply here.
				final String sname=cursor.getString(0);
				String sfolder=sname.substring(0, sname.lastIndexOf('/')+1);
				final boolean b1=sfolder.equals(folderName);
				final boolean b2=sname.startsWith(folderName);
				if (b1 && b2){
					all.add(sname);
				}
			}while(cursor.moveToNext());
		}
		cursor.close();
		database.close();
    	Collections.sort(all);
	    db.close();
	    return all;
	}
	
	public static ArrayList getAll(Context ctx){
		return getAll(ctx, 0);
	}
	
	/**
	 * Directories are excluded, and rows come back ordered by alias, ignoring case; no further
	 * sort is applied. The caller owns database and closes it.
	 */
	private ArrayList getAllScripts(SQLiteDatabase database, int flags) {
		final ArrayList all=new ArrayList();
		final Cursor cursor = database.rawQuery(
				" SELECT * FROM "+TABLE_NAME+" WHERE "+Scripts.ISDIRECTORY+"=0 ORDER BY "+
						Scripts.ALIAS+" COLLATE NOCASE", 
				null);
    	if(cursor.moveToFirst()){
    		do{
    			if (flags==0 || (cursor.getInt(IDX_FLAGS)&flags)!=0)
    				all.add(getRecord(cursor));
    		}while(cursor.moveToNext());
    	}
    	cursor.close();
	    return all;
	}
	
	/**
	 * Synchronized because existDB is a static flag shared across threads.
	 */
	private static synchronized boolean existDBFile(Context contex){
		// getDatabasePath only resolves the path, so this check creates nothing.
		if (!existDB) existDB=contex.getDatabasePath(FILE).exists();
		return existDB;
	}
	
	/**
	 * With doAlways false and no database file, an empty list is returned without creating the
	 * file.
	 */
	public static ArrayList getAllScripts(Context context, int flags, boolean doAlways){
		if(!doAlways && !existDBFile(context)) return new ArrayList();
		final configScriptDB db=new configScriptDB(context);
		final SQLiteDatabase database = db.getReadableDatabase();
		final ArrayList all = db.getAllScripts(database, flags);
		database.close();
    	db.close();
	    return all;
	}
	
	/**
	 * Lists the non-directory rows that have flag bit 8 set.
	 */
	public static ArrayList getAllBootable(Context ctx, boolean forceload){
		return getAllScripts(ctx, 8, forceload);
	}

	 
	 /**
	  * Works on real file paths: every row whose path begins with the old directory gets that
	  * prefix swapped.
	  */
	 public static void renameDirectory(Context ctx, String oldName, String newName) {
		 final configScriptDB db=new configScriptDB(ctx);
		 final SQLiteDatabase sdb = db.getReadableDatabase();
		 final SQLiteDatabase dbWrite = db.getWritableDatabase();
		 final Cursor cursor = sdb.rawQuery(" SELECT * FROM "+TABLE_NAME, null);
		 // The trailing slash keeps "/sdcard/older/x" from matching a rename of "/sdcard/old". For
		 // example, "/sdcard/old/a.sh" becomes "/sdcard/new/a.sh".
		 oldName+="/";
		 oldName=oldName.replace("//", "/");
		 newName+="/";
		 newName=newName.replace("//", "/");
		 
		 if(cursor.moveToFirst()){
				do{
					String sname=cursor.getString(IDX_NAME);
					// Each row is handled separately through renameRecord, so any existing rows at
					// the new path are deleted before the rename.
					if (sname.startsWith(oldName)){
						// oldName and newName are quoted so they are matched and inserted literally.
						db.renameRecord(dbWrite, sname, sname.replaceFirst(Pattern.quote(oldName),Matcher.quoteReplacement(newName)));
					}
				}while(cursor.moveToNext());
			}
			cursor.close();
			sdb.close();
			dbWrite.close();
	    	db.close();
	}
	
	
	public static boolean isConfigured(Context ctx, String rPath, String alias) {
		final configScriptDB db=new configScriptDB(ctx);
		return db.isConfigured(rPath, alias);
	}
	/**
	 * True when at least one row has this path and, if an alias is given, that alias.
	 */
	private boolean isConfigured(String rPath, String alias) {
		final SQLiteDatabase db = getReadableDatabase();
		final Cursor cursor = db.rawQuery(" SELECT * FROM "+TABLE_NAME+" "+
				"WHERE "+Scripts.NAME+"=? "+getQueryAlias(alias), 
				new String[]{rPath});
		int count = cursor.getCount();
		cursor.close();
		db.close();
		return count>0;
	}
	
	/**
	 * A null alias removes every alias of the path, together with their scheduler entries.
	 */
	public static void delete(Context ctx, String realPath) {		
		final configScriptDB db = new configScriptDB(ctx);
		db.removeRecord(realPath, null);
		db.close();
	}
	public static void delete(Context ctx, configScript script){
		final configScriptDB db = new configScriptDB(ctx);
		db.removeRecord(script);
		db.close();
	}
	
	public static void rename(Context ctx, String oldRealPath, String realPath){
		final configScriptDB db=new configScriptDB(ctx);
		final SQLiteDatabase wdb = db.getWritableDatabase();
		db.renameRecord(wdb , oldRealPath, realPath);
		wdb.close();
		db.close();
	}
	
	public static configScript getRecord(Context ctx, long id){
		final configScriptDB db=new configScriptDB(ctx);
		final configScript ret = db.getRecord(id);
		db.close();
		return ret;
	}
	
	/**
	 * Ignores aliases: it returns the alphabetically first alias row, or an unsaved default when
	 * the path has no row.
	 */
	public static configScript getRecord(Context ctx, String realPath){
		final configScriptDB db=new configScriptDB(ctx);
		final configScript ret = db.getRecord(realPath, null);
		db.close();
		return ret;
	}
	
	public static configScript getRecordDeprecated(Context ctx, String realPath, String alias){
		final configScriptDB db=new configScriptDB(ctx);
		final configScript ret = db.getRecord(realPath, alias);
		db.close();
		return ret;
	}
	
	public static void putRecord(Context ctx, configScript bit){
		final configScriptDB db=new configScriptDB(ctx);
		db.putRecord(bit);
		db.close();
	}
	
    /**
     * Matches on path and alias, not on id.
     */
    public void updateFavoriteIndex(configScript script ,int index) {
    	final SQLiteDatabase db = getWritableDatabase();
		modified();
        // The index is written as a quoted literal; the INTEGER column's affinity stores it as a
        // number.
        db.execSQL("UPDATE "+TABLE_NAME+" SET "+
        		Scripts.FAVORITEINDEX+"='"+index+"'"+
        		" WHERE "+Scripts.NAME+"='"+getEscaped(script.getRealpath())+"'"+
                " AND "+Scripts.ALIAS+"='"+getEscaped(script.getAlias())+"'");
        db.close();
    }
    
    public static boolean updateParent(Context ctx, configScript script, String parent){
		final configScriptDB db=new configScriptDB(ctx);
		boolean ret = db.updateParent(script, parent);
		db.close();
		return ret;
    }
    /**
     * Returns false without changing anything when a directory would collide with an existing
     * folder at the target. Both branches move the row to the end of the favorites by setting the
     * largest int as its index.
     */
    private boolean updateParent(configScript script, String parent){
    	String updates="";
		if (script.getIsDirectory()) {
			String newPath=("folder:"+parent+"/"+script.getAlias()).replace("//", "/");
			// Descendants are renamed before this row, but the UPDATE below still finds the row by
			// its old name because renameDir changes only child rows.
			if(isConfigured(newPath, script.getAlias())) return false;
			renameDir(script.getRealpath(), newPath);
        	updates+=Scripts.NAME+"='"+getEscaped(newPath)+"' ";
        	updates+=","+Scripts.PARENT+"='"+getEscaped(parent)+"'";
		}else{
			updates+=Scripts.PARENT+"='"+getEscaped(parent)+"'";
		}
    	
    	// The WHERE clause uses the pre-move path and alias read from script.
    	final SQLiteDatabase db = getWritableDatabase();
		modified();
        db.execSQL("UPDATE "+TABLE_NAME+" SET "+
        							updates+" ,"+
        							Scripts.FAVORITEINDEX+"=2147483647 "+
        							"WHERE "+Scripts.NAME+"='"+getEscaped(script.getRealpath())+"'"+
        							" AND "+Scripts.ALIAS+"='"+getEscaped(script.getAlias())+"'");
        db.close();
        return true;
    }
    
    public static boolean renameRecordAlias(Context ctx, configScript script, String alias){
		final configScriptDB db=new configScriptDB(ctx);
		boolean ret = db.renameRecordAlias(script, alias);
		db.close();
		return ret;
    }
    /**
     * A folder's name is derived from its alias, so directories change both name and alias and
     * rename their descendants. Plain scripts change only the alias, and the call fails if that
     * path already has the new alias.
     */
    private boolean renameRecordAlias(configScript script, String alias){
    	String updates="";
		if (script.getIsDirectory()) {
			String newPath=("folder:"+script.getParent()+"/"+alias).replace("//", "/");
			if (isConfigured(newPath, alias)) return false;
        	updates+=Scripts.NAME+"='"+getEscaped(newPath)+"' ";
        	updates+=","+Scripts.ALIAS+"='"+getEscaped(alias)+"'";
        	renameDir(script.getRealpath(), newPath);
		}else{
			// The check is per path, so the same alias may still be used by other paths.
			if (isConfigured(script.getRealpath(), alias)) return false;
			updates+=Scripts.ALIAS+"='"+getEscaped(alias)+"'";
		}
        	
        	
        	final SQLiteDatabase db = getWritableDatabase();
    		modified();
            db.execSQL("UPDATE "+TABLE_NAME+" SET "+
									updates+" "+
									"WHERE "+Scripts.NAME+"='"+getEscaped(script.getRealpath())+"'"+
									" AND "+Scripts.ALIAS+"='"+getEscaped(script.getAlias())+"'");
            db.close();
            return true;
    }

    /**
     * All descendant updates run in one transaction, so a failure part-way leaves none of them
     * applied.
     */
    private void renameDir(String oldName, String newName) {
    	modified();
		final SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		try{
			renameDir(db, oldName, newName);
			db.setTransactionSuccessful();
		}finally{
			db.endTransaction();
		}
		db.close();
	}
    /**
     * Both names arrive with the "folder:" prefix. The parent column stores paths without it, so
     * the prefix is stripped before querying children.
     */
    private void renameDir(SQLiteDatabase db,String oldName, String newName) {
    	// The substring assumes both arguments start with "folder:"; shorter strings throw
    	// StringIndexOutOfBoundsException.
    	oldName=oldName.substring("folder:".length());
    	newName=newName.substring("folder:".length());
    	final Cursor cursor = db.rawQuery(" SELECT * FROM "+TABLE_NAME+" "+
			"WHERE "+Scripts.PARENT+"=?", new String[]{oldName});
    	modified();
    	// Only subfolder rows are rewritten here. Plain scripts keep their names, and only their
    	// parent is moved by the final UPDATE.
    	if(cursor.moveToFirst()){
			do{
				// only subfolders are renamed recursively
				boolean conditionalDir = cursor.getInt(IDX_ISDIRECTORY)!=0;
				if (!conditionalDir) continue;
				String oldPath=cursor.getString(IDX_NAME);
				// oldName and newName are quoted so they are matched and inserted literally.
				String newPath=oldPath.replaceFirst(Pattern.quote(oldName),Matcher.quoteReplacement(newName));
		        // For example, renaming "/a" to "/b" turns child "folder:/a/c" into "folder:/b/c".
		        db.execSQL("UPDATE "+TABLE_NAME+" SET "+
							Scripts.NAME+"='"+getEscaped(newPath)+"' "+
							"WHERE "+Scripts.NAME+"='"+getEscaped(cursor.getString(IDX_NAME))+"'");
		        // The recursion is given the child's old name from the cursor, so it finds
		        // grandchildren whose parent is still "/a/c" and moves them to "/b/c".
		        if (conditionalDir) renameDir(db, cursor.getString(IDX_NAME), newPath);
			}while(cursor.moveToNext());
    	}
        // Runs after the loop so that the SELECT above still saw the children under the old
        // parent.
        db.execSQL("UPDATE "+TABLE_NAME+" SET "+
				Scripts.PARENT+"='"+getEscaped(newName)+"' "+
				"WHERE "+Scripts.PARENT+"='"+getEscaped(oldName)+"'");
        cursor.close();
	}

	/**
	 * Folder rows are deleted depth-first along with their subfolders. Scripts inside are kept but
	 * detached by unfavoriteScript.
	 */
	private void deleteFolder(SQLiteDatabase db, String realPath, String alias) {
		modified();
		final String newRealPath=realPath.substring("folder:".length());
    	final Cursor cursor = db.rawQuery(" SELECT * FROM "+TABLE_NAME+" "+
			"WHERE "+Scripts.NAME+"=? AND "+Scripts.ALIAS+"=?", new String[]{realPath, alias});
    	if(cursor.moveToFirst()){
			do{
				
				// Children are processed before the folder row is removed, while the parent links
				// to it still exist.
				if (cursor.getInt(IDX_ISDIRECTORY)!=0){
					final Cursor cursor2 = db.rawQuery(" SELECT * FROM "+TABLE_NAME+" "+
							"WHERE "+Scripts.PARENT+"=?", new String[]{newRealPath});
					if(cursor2.moveToFirst()){
						do{
							deleteFolder(db, cursor2.getString(IDX_NAME), cursor2.getString(IDX_ALIAS));
						}while(cursor2.moveToNext());
					}
					cursor2.close();
					removeRecord(db, realPath, alias);
				}else{
					// A non-directory child keeps its row but loses bit 4 and moves to the root.
					unfavoriteScript(db, cursor.getString(IDX_NAME), cursor.getString(IDX_ALIAS));
				}
			}while(cursor.moveToNext());
    	}
        cursor.close();
	}
    
    public static void deleteFolder(Context ctx, configScript script){
    	final configScriptDB db=new configScriptDB(ctx);
		db.deleteFolder(script);
		db.close();
    }
    
    private void deleteFolder(configScript script){
		modified();
		final SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		try{
			deleteFolder(db, script.getRealpath(), script.getAlias());
			db.setTransactionSuccessful();
		}finally{
			db.endTransaction();
		}
		db.close();
    	
    }
    
    
    /**
     * Clears flag bit 4 (the bit addFolder sets on new folders), sets the parent to "/" and the
     * index to the largest int. For example, flags 12 become 8.
     */
    private void unfavoriteScript(SQLiteDatabase db, String realpath, String alias) {
    	final Cursor cursor = db.rawQuery(" SELECT * FROM "+TABLE_NAME+" "+
			"WHERE "+Scripts.NAME+"=? AND "+Scripts.ALIAS+"=?", new String[]{realpath, alias});
    	modified();
		if(cursor.moveToFirst()){
			do{
				// Every matching row gets the same update, computed from the first row's flags
				// because the WHERE clause is not narrowed per row.
				db.execSQL("UPDATE "+TABLE_NAME+" SET "+
						Scripts.FLAGS+"="+(cursor.getInt(IDX_FLAGS)&~4)+", "+
						Scripts.PARENT+"='/' ,"+
						Scripts.FAVORITEINDEX+"=2147483647 "+
						"WHERE "+Scripts.NAME+"='"+getEscaped(realpath)+"' "+
						"AND "+Scripts.ALIAS+"='"+getEscaped(alias)+"'");
			}while (cursor.moveToNext());
		}
		cursor.close();
	}
    
    
    
    
    
	/**
	 * The path must contain a '/'; otherwise substring(0, -1) throws
	 * StringIndexOutOfBoundsException.
	 */
	public configScript addFolder(String path) {
		path=path.replace("//", "/");
		// For example, "/a//b" becomes "/a/b", giving parent "/a", alias "b" and name
		// "folder:/a/b".
		String parent = path.substring(0, path.lastIndexOf('/'));
		if(parent.length()==0) parent="/";
		// New folders get flags 4, empty args, the largest int as favorite index and the directory
		// marker.
		final configScript ret = new configScript("folder:"+path, path.substring(path.lastIndexOf('/')+1), 4, "" , 
				parent, Integer.MAX_VALUE, true);
		putRecord(ret);
		return ret;
	}

	/**
	 * Only FilerootFile instances can count as configured, and any alias of the path is enough.
	 */
	public static boolean hasConfiguration(Context ctx, SMBFileroot file){
		return file instanceof FilerootFile&&(configScriptDB.isConfigured(ctx, file.getRealPath(), null ));
	}
	
	public String getTableName() {
		return TABLE_NAME;
	}

	/**
	 * Copies one source row by position 0 to 7 and keeps its id, so the target table holds the
	 * same ids as the source.
	 */
	private void migrateScript(SQLiteDatabase db,Cursor cursor) {
		modified();
		String query="INSERT INTO "+TABLE_NAME+" ("+
				Scripts.ID+", "+Scripts.NAME+", "+
				Scripts.ALIAS+","+
				Scripts.FLAGS+","+
				Scripts.ARGS+", "+
				Scripts.PARENT+", "+
				Scripts.FAVORITEINDEX+","+							
				Scripts.ISDIRECTORY+
				") VALUES ("+
				" "+cursor.getLong(0)+","+
				"'"+getEscaped(cursor.getString(1))+"',"+
				"'"+getEscaped(cursor.getString(2))+"',"+
				" "+cursor.getInt(3)+" ,"+
				"'"+getEscaped(cursor.getString(4))+"',"+
				"'"+getEscaped(cursor.getString(5))+"',"+
				" "+cursor.getInt(6)+" , "+
				"  "+cursor.getInt(7)+")";
		db.execSQL(query);
	}
	
	/**
	 * Replaces the local table with the source rows and lets schedulerDB replace scheduler data
	 * from the second cursor. It then closes both cursors (and db when close is set), notifies
	 * listeners and reschedules tasks.
	 */
	final void doMigration(SQLiteDatabase db,boolean close,Cursor scripts,Cursor scheduler){
		if(scripts!=null){
			modified();
			// Every local row is deleted, so whatever was stored before the migration is lost.
			db.execSQL("delete from Scripts;");
			if(scripts.getCount()>0) if(scripts.moveToFirst()){
				do{
					migrateScript(db, scripts);
				}while(scripts.moveToNext());
			}
		}
		// Scheduler rows are replaced even when the scripts cursor is null.
		if(scheduler!=null)
			schedulerDB.replaceSchedulersFromCursor(mContext, scheduler);
		if(scripts!=null) scripts.close();
		if(scheduler!=null) scheduler.close();
		if(close) db.close();
		callOnScriptsDBlistener();
		scheduleBroadcastReceiver.scheduleTasks(mContext);
	}
	
    /**
     * Returns false when the counterpart is missing or too old, when a provider query throws, or
     * when both cursors are empty. Otherwise it shows a confirmation dialog and returns true
     * before the user answers.
     */
    private boolean migrate(Activity ctx, final SQLiteDatabase db, final boolean close){
    	if(!isMigrable(ctx)){
    		return false;
    	}
    	String URI="content://os.tools.";
    	final String packageNamme_=ctx.getPackageName();
    	// A package name ending in "pro" reads from the counterpart without that suffix, and any
    	// other name reads from the one with it.
    	String pack=packageNamme_.endsWith("pro")?"scriptmanager":"scriptmanagerpro";
		final String uri=URI+pack+".dataprovider/Scripts";
		final String[] projection={"*"};
		Cursor scripts=null;
		Cursor scheduler=null;
		final ContentResolver contentResolver = ctx.getContentResolver();
		final Uri scriptsUri = Uri.parse(uri);
		try{
			scripts = contentResolver.query(scriptsUri, projection, null, null, null);
		}catch(Exception e){
			e.printStackTrace();
			return false;
		}
		
		final Uri schedulerUri = Uri.parse(URI+pack+".dataprovider/Scheduler");
		try{
			scheduler = contentResolver.query(schedulerUri, projection, null, null, null);
		}catch(Exception e){
			e.printStackTrace();
			if(scripts!=null) scripts.close();
			return false;
		}
		// The empty then-branch lets only the else run: when neither cursor has rows, both are
		// closed and migration is abandoned.
		if((scripts!=null&&scripts.getCount()>0) ||
			(scheduler!=null&&scheduler.getCount()>0))  ;else{
				if(scripts!=null) scripts.close();
				if(scheduler!=null) scheduler.close();
				return false;
		}
		if((scripts!=null&&scripts.getCount()>0) ||
			(scheduler!=null&&scheduler.getCount()>0)){
			
			final Cursor cursor=scripts;
			final Cursor cursor1=scheduler;
			
			// The cursors stay open while the dialog is showing. The dismiss listener closes them,
			// and closes db when close is set, whichever button was pressed.
			final FloatingDialogBuilder builder=new FloatingDialogBuilder(ctx);
			
			builder.setMessage(ctx.getString(R.string.wantmigratedbs, scriptManagerActivity.getOtherPackageNemonic(ctx)));
			builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (which==DialogInterface.BUTTON_POSITIVE){
						doMigration(getWritableDatabase(),true,cursor,cursor1);
					}
				}
			});
			builder.setNegativeButton(R.string.no, null);
			builder.setOnDismissListenerCompat(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					if(cursor!=null) cursor.close();
					if(cursor1!=null) cursor1.close();
					if(close) db.close();
				}
			});
			// show() does not block, so the calling method may close its helper before the user
			// answers. The positive button then opens a new writable database through
			// getWritableDatabase.
			builder.show();
			
		}else{
			doMigration(db, close, scripts, scheduler);
		}
        return true;
    }

	/**
	 * Needs the counterpart installed with versionCode 28 or higher. An older one shows an
	 * explanatory message, and a missing one returns false silently.
	 */
	private static boolean isMigrable(Context ctx){
		PackageInfo pack = scriptManagerActivity.getOtherPackageProAds(ctx);
		if (pack!=null)
			if (pack.versionCode<28){
				AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
				builder.setMessage(ctx.getString(R.string.minversiontomigrate, scriptManagerActivity.getOtherPackageNemonic(ctx)));
				builder.setPositiveButton(R.string.ok,null);
				builder.show();
			}else return true;		
		return false;
	}

	/**
	 * Explicit migration on request; unlike checkMigrateDB, it runs even when the database file
	 * already exists.
	 */
	public static void migrateDB(Activity ctx) {
		final configScriptDB db = new configScriptDB(ctx, true);
		db.migrate(ctx, db.getWritableDatabase(),true);
		db.close();
	}
	
	/**
	 * Opening and closing runs onCreate only when the file does not exist yet, which is the only
	 * time a fresh install offers migration here.
	 */
	public static void checkMigrateDB(Activity ctx) {
		final configScriptDB db = new configScriptDB(ctx, true);
		db.getReadableDatabase().close();
		db.close();
	}
	public static long getLastModification() {
		return lastModification;
	}
	private void modified(){
		lastModification=System.currentTimeMillis();
		callListeners=true;
	}
	
	static Vector listeners=null;
	/**
	 * Removing first means a listener registered twice is still called once.
	 */
	public static synchronized void registerOnScriptsDBlistener(scriptsDBlistener listener){
		unregisterOnScriptsDBlistener(listener);
		if (listeners==null) listeners=new Vector();
		listeners.add(listener);
	}
	public static synchronized void unregisterOnScriptsDBlistener(scriptsDBlistener listener){
		// Loops until remove returns false, so every copy of the listener is removed.
		if (listeners!=null) while(listeners.remove(listener)){;}
	}
	/**
	 * Runs on the thread that closes the writing helper or finishes migration. Listeners must not
	 * register or unregister from another thread while this loop runs.
	 */
	private static synchronized void callOnScriptsDBlistener() {
		if (listeners!=null) for(scriptsDBlistener listen : (Vector<scriptsDBlistener>)listeners){
			listen.onScriptDBlistener();
		}
	}

	/**
	 * Checks non-directory rows for flag bit 256. It returns false without creating the database
	 * when the file does not exist.
	 */
	public static boolean hasSMEvents(Context context) {
		return configScriptDB.getAllScripts(context, 256, false).size()>0;
	}
	
}

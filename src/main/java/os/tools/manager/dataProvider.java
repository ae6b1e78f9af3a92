/*
 * Exposes two SQLite tables, script configurations and scheduler entries, to other components as a
 * read-only content provider. Both database helpers are built in onCreate and shared by every
 * query. Each query picks the helper and table from the end of the request URI. Insert, delete and
 * update are accepted but change nothing.
 */
package os.tools.manager;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import os.tools.filterscript.configScriptDB;
import os.tools.scheduler.schedulerDB;

public class dataProvider extends ContentProvider  {

	private configScriptDB bookmarks=null;
	private schedulerDB scheduler=null;
	
		
	
	@Override
	public boolean onCreate() {
		bookmarks = new configScriptDB(getContext());
		scheduler = new schedulerDB(getContext());
		// Always true, because a constructor call never yields null.
		return ((bookmarks!=null) && (scheduler!=null))?true:false ;
	}

	
	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {

		Cursor cspec=null;
		SQLiteDatabase cbdb=null;
			
		String uris = uri.toString();
		SQLiteQueryBuilder sqlBuilder= new SQLiteQueryBuilder();
		
		// Matching is on the suffix of the whole URI string, so any URI ending in /Scripts reads
		// the script table.
		if( uris.endsWith("/Scripts") ) {
				
			cbdb = bookmarks.getReadableDatabase();
			sqlBuilder.setTables(bookmarks.getTableName());
				
		} else if( uris.endsWith("/Scheduler") ) {
			
			cbdb= scheduler.getReadableDatabase();
			sqlBuilder.setTables(scheduler.getTableName());
			
			
		} else {
			// An unknown URI gets a null cursor rather than an exception.
			return null;
		}

		Cursor cursor = sqlBuilder.query(cbdb, projection, selection, selectionArgs, null, null, sortOrder);
		// make sure that potential listeners are getting notified
		cursor.setNotificationUri(getContext().getContentResolver(), uri);

		return cursor;
	}
	

	@Override
	public String getType(Uri uri) {

		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {

		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		return 0;
	}


}

/*
 * An SQLite helper whose file sits under LicenseHelper.getStoragePath and holds two tables. The
 * first is a queue of sync actions, keyed by a unique timestamp and read back in timestamp order.
 * The second maps each Dropbox path to its last known revision string. Instances come from open(),
 * which returns null when the file cannot be opened. Each public method opens the database, runs
 * one statement or query and closes it again, so no connection is held between calls.
 */
package com.evderex.genialwriting2.dropbox;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.evderex.genialwriting2.FileUtils;
import com.evderex.genialwriting2.LicenseHelper;

import java.io.File;
import java.util.ArrayList;

import junit.framework.Assert;

public final class SyncDatabase extends SQLiteOpenHelper {
	private final static String TAG = SyncDatabase.class.getSimpleName();
	private static final int DATABASE_VERSION = 1;
	private static final String TABLE_NAME_ACTION = "Action_Table";
	private static final String TABLE_NAME_FILE_REV = "FileRev_Table";
	/**
	 * Static, so every instance in the process shares one sequence; it starts at 0 in each
	 * process, where the clock value wins.
	 */
	private static long lastTimestamp = 0;


	private SyncDatabase(Context context) {
		super(context, getDbPath(), null, DATABASE_VERSION);
	}

	private static String getDbPath() {
		final String DB_NAME        =   "gw_dropbox_sync.db";
		return LicenseHelper.getStoragePath() + File.separator + DB_NAME;
	}

	public static boolean exists() {
		return FileUtils.fileExists(getDbPath());
	}
	
	public static boolean deleteDatabase() {
		return FileUtils.deleteFile(getDbPath());
	}
	
	public static SyncDatabase open(Context context) {
		SyncDatabase syncDb = new SyncDatabase(context);
		if (syncDb != null) {
			try {
				// The first open of a new file runs onCreate, so both tables exist before any
				// other method is used.
				SQLiteDatabase db = syncDb.getReadableDatabase();
				db.close();
			} catch (SQLiteException e) {
				e.printStackTrace();
			    syncDb = null;
			}	
		}
		return syncDb;
	}

	/**
	 * Removes every occurrence of the storage path: with storage "/sd/gw", "/sd/gw/notes/a.txt"
	 * becomes "/notes/a.txt".
	 */
	public static String stripBasePath(String fname) {
		return fname.replace(LicenseHelper.getStoragePath(), "");
	}
	
	
	/**
	 * True when at least one queued action has exactly this path, whatever its action code.
	 */
	public boolean hasActionForPath(String path) {
		boolean ret = false;
		Cursor cursor;
		SQLiteDatabase db = getReadableDatabase();
		
		String[] rowFields = {"timestamp"};
		String selection = "dpPath=?";
		String[] selectionArgs = {path};
		cursor = db.query(TABLE_NAME_ACTION, rowFields, selection, selectionArgs, null, null, null);
		if(cursor != null) {
			ret = cursor.getCount() > 0;
			cursor.close();
		}	

		db.close();
		return ret;
	}


	public void cancelUpload(String path) {
		SQLiteDatabase db = getWritableDatabase();
		// Removes only the rows whose Action is 1 for this path; rows with other codes stay
		// queued.
		db.delete(TABLE_NAME_ACTION, "Action=1 AND dpPath=?", new String[] { path });
		db.close();
	}

	public void deleteActionsForPath(String path) {
		SQLiteDatabase db = getWritableDatabase();
		db.delete(TABLE_NAME_ACTION, "dpPath =?", new String[] { path });
		db.close();
	}
	
	/**
	 * Clears actions first and returns the row count. Columns are read by index, so this relies on the
	 * CREATE TABLE order: timestamp, Action, dpPath, Other.
	 */
	public int loadActions(ArrayList<SyncAction> actions) {
		// Throws an AssertionFailedError on null before anything is cleared.
		Assert.assertNotNull(actions);
		actions.clear();
		
		SQLiteDatabase db = getReadableDatabase();
		String sqlCmd = "SELECT * FROM " + TABLE_NAME_ACTION + " ORDER BY timestamp";
		Cursor cursor = db.rawQuery(sqlCmd, null);
	    while (cursor.moveToNext()) {
	    	actions.add(new SyncAction(cursor.getLong(0), cursor.getInt(1), cursor.getString(2), cursor.getString(3)));
	    }
	    cursor.close();
        db.close();
        return actions.size();
	}

	/**
	 * timestamp is the primary key, so an action added in the same millisecond as the last one
	 * takes the next free value.
	 */
	static long nextTimestamp() {
		// With lastTimestamp 1000 and the clock at 1000, this yields 1001; with the clock at 1005,
		// it yields 1005.
		lastTimestamp = Math.max(System.currentTimeMillis(), lastTimestamp + 1);
		return lastTimestamp;
	}

	public void addAction(int action, String dpPath, String otherPath) {
		ContentValues values = new ContentValues();
		values.put("timestamp", nextTimestamp());
		values.put("Action", action);
		values.put("dpPath", dpPath);
		values.put("Other", otherPath);

		SQLiteDatabase db = getWritableDatabase();
		// Because nextTimestamp only grows, rows added in one process never share a primary key,
		// and loadActions returns them in the order they were added.
		db.insert(TABLE_NAME_ACTION, null, values);
		db.close();	
	}
	
	public void deleteActionByTimestamp(long timestamp) {
		SQLiteDatabase db = getWritableDatabase();
		db.delete(TABLE_NAME_ACTION, "timestamp=" + timestamp, null);
		db.close();
	}

	public void saveRevision(String dpPath, String rev) {
		ContentValues values = new ContentValues();
		values.put("dpPath", dpPath);
		values.put("rev", rev);

		SQLiteDatabase db = getWritableDatabase();
		try {
			// dpPath is the primary key, so a second save for the same path throws here, and the
			// update then replaces its rev: saving "r1" and then "r2" leaves one row with "r2".
			db.insertOrThrow(TABLE_NAME_FILE_REV, null, values);
		} catch (SQLiteConstraintException e) {
			db.update(TABLE_NAME_FILE_REV, values, "dpPath = ?", new String[]{dpPath});
		}	
		db.close();	
	}
	
	
	public void updateRevisionPath(String dpOld, String dpNew){
		ContentValues values = new ContentValues();
		values.put("dpPath", dpNew);
		
		SQLiteDatabase db = getWritableDatabase();
		// Moves the stored revision to the new path; if dpOld has no row, nothing changes.
		db.update(TABLE_NAME_FILE_REV, values, "dpPath = ?", new String[]{dpOld});
		db.close();	

	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		// The column order here is the order loadActions reads by index.
		db.execSQL("CREATE TABLE "+TABLE_NAME_ACTION+" (timestamp INTEGER PRIMARY KEY, Action SMALLINT, dpPath TEXT,Other TEXT);");
		db.execSQL("CREATE TABLE "+TABLE_NAME_FILE_REV+" (dpPath TEXT PRIMARY KEY, rev TEXT);");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// An upgrade discards every queued action and stored revision, then recreates empty
		// tables.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME_ACTION);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME_FILE_REV);
		onCreate(db);
	}	

	public void deleteRevision(String dpPath) {
		SQLiteDatabase db = getWritableDatabase();
		try {
			// Deleting a path with no row removes nothing; an SQLite error is only printed, and
			// the database is still closed.
			db.delete(TABLE_NAME_FILE_REV, "dpPath =?", new String[] { dpPath });
		} catch (SQLiteException e) {
			e.printStackTrace();
		}
		db.close();
	}


	public String getRevision(String dpPath) {
		String rev = null;
		Cursor cursor;
		SQLiteDatabase db = getReadableDatabase();
		String[] rowFields = new String[] {"rev"};
		String selection = "dpPath=?";
		String[] selectionArgs = new String[] {dpPath};
		
		// The primary key allows at most one row, so the first row is the answer, and null stays
		// when none exists.
		cursor = db.query(TABLE_NAME_FILE_REV, rowFields, selection, selectionArgs, null, null, null);
		if(cursor!= null){
			if(cursor.moveToNext()) {
				rev = cursor.getString(0);
			}
			cursor.close();
		}		
		db.close();
		return rev;
	}
}

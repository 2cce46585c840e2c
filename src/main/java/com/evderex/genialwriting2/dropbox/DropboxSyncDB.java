/*
 * Keeps a SQLite database of pending Dropbox sync work and last known file revisions, stored as a
 * file under LicenseHelper's storage path. It holds a note action queue and a revision table keyed
 * by Dropbox path, both created in onCreate, plus a separate PDF action queue that exists only
 * after createPdfTable is called. Most methods open the database, run one statement and close it
 * again, so callers never hold a handle. Instances come only from createDropboxSyncDB. Action keys
 * come from SyncDatabase.nextTimestamp, and the listAll methods return rows sorted by that key, so
 * queued actions come back in the order they were added.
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

public final class DropboxSyncDB extends SQLiteOpenHelper {
	/**
	 * Action codes stored in the SMALLINT Action column; xTable_cancel_Upload matches
	 * ACTION_UPLOAD by value, so changing a code orphans rows already queued.
	 */
	public static final int ACTION_DOWNLOAD = 0;
    public static final int ACTION_UPLOAD = 1;
    public static final int ACTION_MOVE_NOTE = 2;
	public static final int ACTION_DELETE = 4;
	public static final int ACTION_NEW_NOTEBOOK = 5;  //建立新笔记本
    public static final int ACTION_MOVE_NOTEBOOK = 7;  //移动笔记本（或改名）
	
	/**
	 * One row of an action queue as read back by the listAll methods; mOtherText is always null
	 * for PDF rows and otherwise holds whatever text was passed to action_add.
	 */
	public static final class ActionItem{
		public long mTimestamp;  //timeStamp即为主键
		public int mAction;
		public String mDropboxPath;
		public String mOtherText;
		public ActionItem(long timeStamp, int action, String dropboxPath, String otherText){
			mTimestamp = timeStamp;
			mAction = action;
			mDropboxPath = dropboxPath;
			mOtherText = otherText;
		}
	}


	/**
	 * Opens and at once closes a readable database so the file is created now and an open failure
	 * surfaces here; on SQLiteException it returns null, so callers must null-check the result.
	 */
	public static DropboxSyncDB createDropboxSyncDB(Context cx){
        DropboxSyncDB db = new DropboxSyncDB(cx);
        try {
            db.getReadableDatabase().close();
        }catch(SQLiteException ex){
            ex.printStackTrace();
            db = null;
        }
        return db;
    }

	private DropboxSyncDB(Context cx) {
		// Version 1; raising it makes SQLiteOpenHelper call onUpgrade, which wipes all stored sync
		// state.
		super(cx, getFullPath(), null, 1);
	}

	/**
	 * Counts sqlite_master rows of type table with the given name; returns false for a null name,
	 * a null or closed database, or a query with no first row.
	 */
	private boolean isTableExists(SQLiteDatabase db, String tableName) {
	    if (tableName == null || db == null || !db.isOpen()) {
	      return false;
	    }
	    Cursor cursor = db.rawQuery(
	        "SELECT COUNT(*) FROM sqlite_master WHERE type = ? AND name = ?",
	        new String[] {"table", tableName});
	    
	    if(!cursor.moveToFirst()) {
	      return false;
	    }
	    
	    int count = cursor.getInt(0);
	    cursor.close();
	    return count > 0;
	  }

	@Override
	public void onCreate(SQLiteDatabase db) {
		// The millisecond timestamp is the primary key, so rows come out in insertion order; an
		// action added in the same millisecond as the last one takes the next free value.
		db.execSQL("CREATE TABLE " + Action_Table + " (" + Column_PK_TimeStamp + " INTEGER PRIMARY KEY, " + 
	               Column_Action + " SMALLINT, " + Column_Path + " TEXT," + Column_Other  + " TEXT);");
		// One revision row per Dropbox path; fileRev_InsertOrUpdate depends on this primary key to
		// detect an existing row.
		db.execSQL("CREATE TABLE " + FileRev_Table + " (" + Column_Path + " TEXT PRIMARY KEY, " + 
	               Column_Rev + " TEXT);");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// All pending actions and revisions are discarded; the PDF table is dropped but not
		// recreated, so isPdfTableCreated reports false until createPdfTable runs again.
		db.execSQL("DROP TABLE IF EXISTS " + Action_Table);
		db.execSQL("DROP TABLE IF EXISTS " + FileRev_Table);
		db.execSQL("DROP TABLE IF EXISTS " + PdfAction_Table);
		this.onCreate(db);
	}
	
	/**
	 * Checks the database file on storage directly, without opening the helper.
	 */
	public static boolean isExist(){
		return FileUtils.fileExists(getFullPath());
	}
	
	public static boolean deleteDatabase(){
		return FileUtils.deleteFile(getFullPath());
	}
	
	private static String getFullPath(){
		return LicenseHelper.getStoragePath() + File.separator + "gw_dropbox_sync.db";
	}
	
	/**
	 * String.replace removes every occurrence of the storage path; for example, storage path
	 * /sdcard/gw turns /sdcard/gw/notes/a.gw into /notes/a.gw, and a path outside the storage root
	 * comes back unchanged.
	 */
	public static String localPathToDropboxPath(String localPath){
		return localPath.replace(LicenseHelper.getStoragePath(), "");
	}
	
	public void fileRev_delete(String dropboxPath){
		SQLiteDatabase db = this.getWritableDatabase();
		try{
			// A failing delete is only printed, so the caller cannot tell whether the old revision
			// is still stored.
			db.delete(FileRev_Table, Column_Path + " =?", new String[]{dropboxPath});
		}catch(SQLiteException ex){
			ex.printStackTrace();
		}
		db.close();
	}

	/**
	 * Works as an upsert on the path key; only a constraint failure switches to update, and any
	 * other insert error propagates to the caller.
	 */
	public void fileRev_InsertOrUpdate(String dropboxPath, String rev){   
		ContentValues cv = new ContentValues();
		cv.put(Column_Path, dropboxPath);
		cv.put(Column_Rev, rev);
		
		SQLiteDatabase db = this.getWritableDatabase();
		try{
			db.insertOrThrow(FileRev_Table, null, cv);
		}catch(SQLiteConstraintException ex){ //插入失败说明已经存在
			db.update(FileRev_Table, cv, Column_Path + " = ?", new String[]{dropboxPath});
		}	
		db.close();
	}

    /**
     * Rekeys an existing revision row so a moved file keeps its known revision; if no row has the
     * old path, nothing changes.
     */
    public void fileRev_move(String oldDropboxPath, String newDropboxPath){
        ContentValues cv = new ContentValues();
        cv.put(Column_Path, newDropboxPath);

        SQLiteDatabase db = this.getWritableDatabase();
        db.update(FileRev_Table, cv, Column_Path + " = ?", new String[]{oldDropboxPath});
        db.close();
    }

	/**
	 * Returns the stored revision for the path, or null when no row exists.
	 */
	public String fileRev_getRev(String dropboxPath){
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cs = db.query(FileRev_Table, new String[]{Column_Rev}, 
				Column_Path + "=?", new String[]{dropboxPath}, null, null, null);
		
		String localRev = null;
		if(cs != null){
			if( cs.moveToNext() ) // 将游标移动到下一行
				localRev = cs.getString(0);
			cs.close();
		}
		db.close();
		return localRev;
	}

	/**
	 * A path counts as modified while any queued note action of any type names it; the PDF queue
	 * is not consulted.
	 */
	public boolean isModified(String dropboxPath){
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cs = db.query(Action_Table, new String[]{Column_PK_TimeStamp}, 
				Column_Path + "=?", new String[]{dropboxPath}, null, null, null);
		
		boolean isModified = false;
		if(cs != null){
			isModified = (cs.getCount() > 0);
			cs.close();
		}
		db.close();
		return isModified;
	}

	public void action_cancel_Upload(String dropboxPath){
		xTable_cancel_Upload(Action_Table, dropboxPath);
	}

	/**
	 * Shared by both queues: deletes only upload rows for the path, so queued downloads, moves and
	 * deletes for it stay.
	 */
	private void xTable_cancel_Upload(String tableName, String dropboxPath){
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete(tableName, Column_Action + "=" + ACTION_UPLOAD + " AND " + Column_Path + "=?", 
				new String[]{dropboxPath});  //取消上传，就是把该路径的上传action删除
		db.close();
	}

	/**
	 * The key comes from SyncDatabase.nextTimestamp, which gives the queue its order when
	 * action_listAll reads it back.
	 */
	public void action_add(int action, String dropboxPath, String otherText /*may be null*/){
		ContentValues cv = new ContentValues();
		cv.put(Column_PK_TimeStamp, SyncDatabase.nextTimestamp());
		cv.put(Column_Action, action);
		cv.put(Column_Path, dropboxPath);
		cv.put(Column_Other, otherText);
		
		SQLiteDatabase db = this.getWritableDatabase();
		db.insert(Action_Table, null, cv);	
		db.close();
	}

	/**
	 * Removes every queued note action for the path, whatever its type.
	 */
	public void action_clear(String dropboxPath){
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete(Action_Table, Column_Path + " =?", new String[]{dropboxPath});
		db.close();
	}
	
	/**
	 * The key is a long, so it is concatenated into the where clause rather than bound.
	 */
	public void action_delete(long timeStamp){
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete(Action_Table, Column_PK_TimeStamp + "=" + timeStamp, null);
		db.close();		
	}

	/**
	 * Clears the caller's list, then fills it with all queued note actions in ascending key order
	 * and returns the count; a null list fails the assertion. The column indexes 0 to 3 follow the
	 * column order of the CREATE TABLE in onCreate.
	 */
	public int action_listAll(ArrayList<ActionItem> actions){
		Assert.assertNotNull(actions);
		actions.clear();

		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery("SELECT * FROM " + Action_Table + " ORDER BY " + Column_PK_TimeStamp, null);
		while(cursor.moveToNext()){
			actions.add(new ActionItem(cursor.getLong(0),  //timeStamp
					                   cursor.getInt(1),    //Action
					                   cursor.getString(2), //DropboxPath
					                   cursor.getString(3))); //Other, may be null
		}
		cursor.close();
		db.close();
		
		return actions.size();
	}
	
	/**
	 * PdfAction_Table is created only by createPdfTable, never by onCreate.
	 */
	private static final String Action_Table = "Action_Table";
	private static final String FileRev_Table = "FileRev_Table";
	private static final String PdfAction_Table = "PdfAct_Table";
	
	private static final String Column_PK_TimeStamp = "timestamp";
	private static final String Column_PK_DbPath = "dpPath";
	private static final String Column_Action = "Action";
	private static final String Column_Path = "dpPath";
	private static final String Column_Other = "Other";
	private static final String Column_Rev = "rev";
	
	
	//-------------------------- Pdf 同步的表，Pdf的上传和其它文件是分开的
	public void dropPdfTable(){
		SQLiteDatabase db = this.getWritableDatabase();
		db.execSQL("DROP TABLE IF EXISTS " + PdfAction_Table);
	}
	
	/**
	 * Pdf的表是否已建立
	 */
	public boolean isPdfTableCreated(){
		// Checked through sqlite_master because onCreate never creates this table.
		SQLiteDatabase db = this.getReadableDatabase();
		return isTableExists(db, PdfAction_Table);
	}
	
	/**
	 * Uses a plain CREATE TABLE, so calling it while the table exists throws SQLiteException;
	 * check isPdfTableCreated first.
	 */
	public void createPdfTable(){
		createPdfTable(this.getWritableDatabase());
	}

	private void createPdfTable(SQLiteDatabase db){
		// PDF rows have no Other column, which is why pdf_action_listAll fills mOtherText with
		// null.
		db.execSQL("CREATE TABLE " + PdfAction_Table + " (" + Column_PK_TimeStamp + " INTEGER PRIMARY KEY, " + 
	               Column_Action + " SMALLINT, " + Column_Path + " TEXT);");
	}
	
	public void pdf_action_cancel_Upload(String dropboxPath){
		xTable_cancel_Upload(PdfAction_Table, dropboxPath);
	}

	/**
	 * Requires the PDF table to exist; the key comes from the same nextTimestamp call as note
	 * actions.
	 */
	public void pdf_action_add(int action, String dropboxPath){
		ContentValues cv = new ContentValues();
		cv.put(Column_PK_TimeStamp, SyncDatabase.nextTimestamp());
		cv.put(Column_Action, action);
		cv.put(Column_Path, dropboxPath);
		
		SQLiteDatabase db = this.getWritableDatabase();
		db.insert(PdfAction_Table, null, cv);	
		db.close();
	}

	public void pdf_action_clear(String dropboxPath){
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete(PdfAction_Table, Column_Path + " =?", new String[]{dropboxPath});
		db.close();
	}
	
	public void pdf_action_delete(long timeStamp){
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete(PdfAction_Table, Column_PK_TimeStamp + "=" + timeStamp, null);
		db.close();		
	}

	/**
	 * Same as action_listAll but reads only three columns from the PDF queue.
	 */
	public int pdf_action_listAll(ArrayList<ActionItem> actions){
		Assert.assertNotNull(actions);
		actions.clear();

		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery("SELECT * FROM " + PdfAction_Table + " ORDER BY " + Column_PK_TimeStamp, null);
		while(cursor.moveToNext()){
			actions.add(new ActionItem(cursor.getLong(0),  //timeStamp
					                   cursor.getInt(1),    //Action
					                   cursor.getString(2), //DropboxPath
					                   null)); //Other, may be null
		}
		cursor.close();
		db.close();
		
		return actions.size();
	}
	
}

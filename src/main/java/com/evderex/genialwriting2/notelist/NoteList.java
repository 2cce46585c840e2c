/*
 * Shows the notes and notebook folders of one folder as a RecyclerView grid or strip list, and
 * handles the user's actions on them. gotoPath swaps between two cached ItemAdapters and restarts
 * a FolderObserver on the shown folder. The observer's delete events reach the handler's thread
 * through NoteListHandler, which also shows Dropbox revision lists fetched on a background thread.
 * Long presses mostly open an ActionPopup whose actions work on mSelectedItem, which is also held
 * while a tapped note is open so handleNoteUpdatedResult can refresh it afterwards. Creations,
 * renames and deletions update the adapter and, when Dropbox credentials are stored, record sync
 * actions or queue deletions.
 */
package com.evderex.genialwriting2.notelist;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.FileObserver;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.dropbox.client2.DropboxAPI;
import com.evderex.genialwriting2.ActionItem;
import com.evderex.genialwriting2.ActionPopup;
import com.evderex.genialwriting2.AppSettings;
import com.evderex.genialwriting2.DismissListener;
import com.evderex.genialwriting2.FileUtils;
import com.evderex.genialwriting2.InputPassDialog;
import com.evderex.genialwriting2.ItemInfo;
import com.evderex.genialwriting2.LicenseHelper;
import com.evderex.genialwriting2.NoteRecord;
import com.evderex.genialwriting2.NotebookCover;
import com.evderex.genialwriting2.NotebookNameDialog;
import com.evderex.genialwriting2.OnActionItemClickListener;
import com.evderex.genialwriting2.R;
import com.evderex.genialwriting2.UiHelper;
import com.evderex.genialwriting2.Utils;
import com.evderex.genialwriting2.dropbox.DropboxCargadorService;
import com.evderex.genialwriting2.dropbox.DropboxSyncDB;
import com.evderex.genialwriting2.dropbox.SyncDatabase;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public final class NoteList extends RecyclerView {
		
	/**
	 * Built by the default Handler constructor during field initialisation, so it runs on the
	 * looper of the thread that constructs the NoteList. Messages posted from the FolderObserver
	 * thread and the revision-fetch thread are handled there.
	 */
	private static class NoteListHandler extends Handler {		
		
		/**
		 * Held weakly so queued messages do not keep the view alive; once it is collected,
		 * handleMessage drops every message.
		 */
		private WeakReference<NoteList> mNoteListRef = null;
		/**
		 * Row checked in the revision dialog; -1 until a dialog has been shown.
		 */
		private int mDropboxRevSelectedIndex = -1;
		
		NoteListHandler(NoteList noteList) {
			mNoteListRef = new WeakReference<NoteList>(noteList);
		}
		
        @Override
        public void handleMessage(Message msg) {        	
        	final NoteList noteList = mNoteListRef.get();
        	if (noteList == null) {
        		return;
        	}

            switch (msg.what) {
                case MESSAGE_NOTE_DELETED:{
                		// msg.obj is the name FileObserver reports, relative to the watched
                		// folder, so it is joined to the current work path to rebuild the full
                		// path. Whoever deleted the file queued its remote deletion; a download
                		// deletes a note just before writing it again.
                		String fullPath = noteList.mCurrentAdapter.getWorkPath() + File.separator + msg.obj;
                		// Checked when the message is handled rather than when the event fired, so
                		// a note written again in between keeps its list entry.
                		if(!FileUtils.fileExists(fullPath))
                			noteList.deleteItemByFullPath(fullPath);
                	}
                    break;
                case MESSAGE_DROPBOX_REVISIONS:{                	
                	if (msg.obj != null) {
                		
                		@SuppressWarnings("unchecked")
						final List<DropboxAPI.Entry> entries = (List<DropboxAPI.Entry>)msg.obj;
                		int cnt = entries.size();                		
                		if (cnt > 0) {
                			// Parses Dropbox's fixed English timestamp format; Locale.US keeps day
                			// and month names parseable on devices set to other languages.
                			final SimpleDateFormat dropboxDateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
                			final String[] items = new String[cnt];
                			
                			int count = 0;                			
                			for (DropboxAPI.Entry ent : entries) {
				            	try {
									Date date = dropboxDateFormat.parse(ent.modified);
									// Each row shows the revision time in the device's own
									// date-time style, then the size in readable units.
									items[count] = DateFormat.getDateTimeInstance().format(date) + "  " + Utils.humanReadableByteCount(ent.bytes);
								} catch (ParseException e) {
									// If the timestamp does not parse, the raw string is shown
									// instead, so the rows and entries never go out of step.
									items[count] = ent.modified + "  " + Utils.humanReadableByteCount(ent.bytes);
								} 
				            	count++;
                			}                			         			                			           			                			
                			
                			final Context c = noteList.getContext();
                			
                			// Reset for each dialog to the pre-checked first row; items and entries
                			// share indices, so one index picks both the entry and its label.
                			mDropboxRevSelectedIndex = 0;
                			new AlertDialog.Builder(c)
                			.setIcon(R.drawable.popup_dropbox_history)
                			.setTitle(c.getString(R.string.version_history_of_s, entries.get(0).path))
                			.setSingleChoiceItems(items, 0, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {									
									mDropboxRevSelectedIndex = which;
								}
							})
							.setPositiveButton(R.string.button_restore, new DialogInterface.OnClickListener() {							
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// The guard only matters if the index is -1; it is set to 0
									// just before the dialog opens, so it is normally at least 0.
									if(mDropboxRevSelectedIndex >= 0) {
										dropboxRestoreConfirm(c, entries.get(mDropboxRevSelectedIndex), items[mDropboxRevSelectedIndex]);
									}
								}
							})
							.setNegativeButton(android.R.string.cancel, null)
							.create()
							.show();
                		}                		
                	}
                	break;
                }
            }
        }
    }
    
    private static final String TAG = "NoteList";
	
	/**
	 * What codes for NoteListHandler: deleted-note events from FolderObserver and revision lists
	 * from dropboxShowHistory.
	 */
	private final static int MESSAGE_NOTE_DELETED 			= 2;
	private final static int MESSAGE_DROPBOX_REVISIONS 		= 10;

    /**
     * Action ids given to the ActionPopup items in the constructor and matched in mActionEvent;
     * the same id is also used to show or hide an item.
     */
    private final static int ID_ACTION_Delete           	= 1;
    private final static int ID_ACTION_EditNotebook     	= 2;	
    private final static int ID_ACTION_DropboxHistory   	= 3;

    private final static int ID_ACTION_LockNotebook     	= 4;
    private final static int ID_ACTION_UnLockNotebook   	= 5;
    
    /**
     * Folder shown at the top level; backToRoot returns here and isInRoot compares against it.
     */
    private String mRootPath;
	
	/**
	 * Width the last full init ran with; 0 means init has not run yet.
	 */
	private int mOldInitWidth = 0;	
	private int mItemPerRow = 2;
	private int mItemWidth;
	private int mItemHeight;
		
	private Listener mListener;
	/**
	 * Built once in the constructor with all five actions; onItemLongPress shows or hides them for
	 * the item that was pressed.
	 */
	private ActionPopup mQuickAction = null;	//當LongPress的時候顯示 ActionMenu
	private ItemInfo mSelectedItem = null;	//Keep ListView 最新被長按的 itemInfo
	
	private ItemAdapter mCurrentAdapter;   	// 目前被顯示的 Adapter
	/**
	 * A single cached adapter: gotoPath reuses it if the user goes back to its folder, so at most
	 * two adapters are kept.
	 */
	private ItemAdapter mPreviousAdapter;  	// Cache : 前一個被顯示的 Adapter
	
	/**
	 * Scroll position and offset of the notebook last entered from the list, stored by
	 * entryNotebook and used then reset to 0 by backToRoot.
	 */
	private int mExitRootPosition;
	private int mExitRootOffset;
	
	/**
	 * True while inside a notebook whose colour is black; setHomeTheme then always uses the
	 * in_deathnote background.
	 */
	private boolean isInDeathNote = false;
	/**
	 * Bitmap behind the current background drawable; it is recycled when replaced and in
	 * releaseAll.
	 */
	private Bitmap mBmpListBg;
	
	/**
	 * Dialog currently shown by newNotebook or dropboxShowHistory; newNotebook won't open a second
	 * one while it is set, and hideShownDialogIfShown dismisses and clears it.
	 */
	private Dialog mShowDlg;
	
	private NoteListHandler mHandler = new NoteListHandler(this);
	
	protected FolderObserver mFolderObserver;
	
	public boolean hasSelectedItem() {
		return mSelectedItem != null;
	}
	 
	public String getCurrentPath() {
		return mCurrentAdapter.getWorkPath();
	}
	
	/** 
	 * 如果選定了一個 Note 就回傳 NoteFileName	 	 
	 * @return NoteFileName  (ex : noteFileName.ZGW)
	 */	
	public String getSelectedNoteFileName() {
		return (mSelectedItem == null || mSelectedItem.isNotebook) ? null : mSelectedItem.getFileName();
	}
	
	/**
	 * New items go at position 0, the top of the list.
	 */
	public void addNewNote(String fileName, int syncStatus) {
		mCurrentAdapter.addNewItemToFirst(ItemInfo.newNote(fileName, syncStatus));
	}
	
	public void addNewNotebook(String folderName) {
		mCurrentAdapter.addNewItemToFirst(ItemInfo.newNotebook(folderName));
	}
	
	/**
	 * A sync action is recorded only when Dropbox credentials are stored; the path is passed
	 * through stripBasePath first. The list then scrolls to the top, where the new notebook was
	 * inserted.
	 */
	public void afterNotebookCreated(String newNotebookPath) {
		Context c = getContext();
		if(DropboxCargadorService.hasStoredCredentials(c)) {
			SyncDatabase db = SyncDatabase.open(c);
			if(db != null) {
				db.addAction(DropboxSyncDB.ACTION_NEW_NOTEBOOK, SyncDatabase.stripBasePath(newNotebookPath), null);
				db.close();
			}
		}				
		addNewNotebook(newNotebookPath);
		smoothScrollToPosition(0);
	}
	
	/**
	 * The adapter is updated first; the sync record then stores the new path as the first argument
	 * and the old one as the second.
	 */
	public void afterItemMoved(String fromPath, String toPath) {
		mCurrentAdapter.moveItem(fromPath, toPath);
		
		Context c = getContext();
		if(DropboxCargadorService.hasStoredCredentials(c)) {
			SyncDatabase db = SyncDatabase.open(c);
			if(db != null) {
				db.addAction(DropboxSyncDB.ACTION_MOVE_NOTEBOOK, SyncDatabase.stripBasePath(toPath), SyncDatabase.stripBasePath(fromPath));
				db.close();
			}
		}
	}
	
	/**
	 * Runs after the file or folder is gone from disk. It clears the selection, removes the entry
	 * from the current adapter and queues the remote deletion.
	 */
	public void afterItemDeleted(String fullPath) {
		Log.i(TAG, "afterItemDeleted > " + fullPath);
		
		mSelectedItem = null;
		mCurrentAdapter.deleteItemByFullPath(fullPath);
		
		Context c = getContext();
		DropboxCargadorService.queueDeletion(c, fullPath);
	}
	
	public void afterBackFromPaperActivity() {
		mSelectedItem = null;
	}
	
	public void setListener(Listener l) {
		mListener = l;
	}
	
	/**
	 * Picks the background for the theme. Unknown themes and black notebooks get in_deathnote_bg.
	 * The view's id is used to store the resource id now in use, so calling again with the same
	 * result does not decode anything.
	 */
	public void setHomeTheme(int theme) {
		int newDrawableRes = 0;		
		if(!isInDeathNote) {
			if(theme == AppSettings.HOME_THEME_DARK1) newDrawableRes = R.drawable.home_bg_dark1;
			else if(theme == AppSettings.HOME_THEME_LIGHT1) newDrawableRes = R.drawable.home_bg_light1;			
			else if(theme == AppSettings.HOME_THEME_DARK2) newDrawableRes = R.drawable.home_bg_dark2;
			else if(theme == AppSettings.HOME_THEME_LIGHT2) newDrawableRes = R.drawable.home_bg_light2;
			else newDrawableRes = R.drawable.in_deathnote_bg;
		} else newDrawableRes = R.drawable.in_deathnote_bg;		
		
		if(getId() != newDrawableRes) {				
			Bitmap oldBg = mBmpListBg;
			
			Resources r = getResources();
			mBmpListBg = BitmapFactory.decodeResource(r, newDrawableRes);
			BitmapDrawable newBackground = new BitmapDrawable(r, mBmpListBg);
			// Pattern backgrounds tile over the whole list; the in_deathnote image gets bounds the
			// size of the view instead.
			if(newDrawableRes != R.drawable.in_deathnote_bg) {
				newBackground.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
			} else {
				newBackground.setBounds(0, 0, getWidth(), getHeight());
			}				
			
			setBackgroundDrawable(newBackground);
			setId(newDrawableRes);			
			// The old bitmap is recycled only after the new drawable is set, so the view never
			// draws a recycled bitmap.
			if(oldBg != null)
				oldBg.recycle();
		}
	}
	
	public void setListStyle(int nNoteListStyle) {
		if(AppSettings.listStyle != nNoteListStyle) {
			// The global style is written before init, because init reads AppSettings.listStyle
			// to size items. Cached thumbnails are released because their size depends on the
			// style.
			AppSettings.listStyle = nNoteListStyle;
			init(getMeasuredWidth(), true);
			if(mCurrentAdapter != null) { 
				mCurrentAdapter.releaseThumbnails();
				mCurrentAdapter.notifyDataSetChanged();
			}
			if(mPreviousAdapter != null) {
				mPreviousAdapter.releaseThumbnails();
			}
			
			setAdapter(mCurrentAdapter);
			requestLayout();
		}
	}
	
	public boolean isCurrentPath(String path) {
		// Compares with the current adapter's folder as an exact string; with no adapter the
		// answer is false.
		return mCurrentAdapter != null ? mCurrentAdapter.getWorkPath().contentEquals(path) : false;
	}
	
	public boolean isInRoot() {
		return isCurrentPath(mRootPath);
	}
	
	/**
	 * The list is hidden while it goes back to the root adapter and theme, so the jump is not
	 * seen.
	 */
	public void backToRoot() {		
		setVisibility(View.INVISIBLE);		
		gotoPath(mRootPath);
		isInDeathNote = false;
		setHomeTheme(AppSettings.paperPattern);
		if(mListener != null)
			mListener.exitNotebook();
		
		// Waits 100 ms so the root adapter can be laid out, then scrolls back to where
		// entryNotebook saved the position and shows the list again. The cast works because init
		// always sets a GridLayoutManager, which extends LinearLayoutManager.
		postDelayed(new Runnable() {
               public void run() {
				LinearLayoutManager layoutManager = (LinearLayoutManager) getLayoutManager();
				layoutManager.scrollToPositionWithOffset(mExitRootPosition, mExitRootOffset);
				mExitRootPosition = 0;
				mExitRootOffset = 0;
				
				setTranslationX(0);
				setVisibility(View.VISIBLE);
            }
         }, 100);		
	}
	
	/**
	 * 設定目前的 NoteList 裡的 ItemView 是否要處理點擊事件
	 */
	public void enableChildrenTouchEvent(boolean enable) {
		Log.v(TAG, "ChildrenTouchEvent : " + (enable ? "Enable" : "Disable"));
		
		// Only child views that are attached now are changed; views bound later keep their default
		// click state.
		final int nCount = getChildCount();
		Log.v(TAG, "ChildrenTouchEvent nCount = " + nCount);
		
		for(int i = 0; i < nCount; i++) {
			View childView = getChildAt(i);
			childView.setClickable(enable);
			childView.setLongClickable(enable);	
			
			if(!enable) {
				// When disabling, a pending long press is also cancelled and the pressed
				// background transition is reset, so no item stays highlighted.
				childView.cancelLongPress();				
				ItemAdapter.resetTransitionBackground(childView);
			}
		}
	}
	
	/**
	 * Sets up layout from the full screen width, builds the shared long-press popup, then opens
	 * lastPath if it contains the root path, otherwise the root.
	 */
	public NoteList(Context c, String rootPath, String lastPath) {
		super(c);
		
		mRootPath = rootPath;
		setClipToPadding(false);		
		setHasFixedSize(true);
		// A black background is shown until a theme is set with setHomeTheme.
		setBackgroundColor(Color.BLACK);		
		
		init(UiHelper.screenWidth, true);
		
		Resources r = getResources(); 
		
		final ActionPopup quickAction = new ActionPopup(c, LinearLayout.HORIZONTAL);
		quickAction.addItem(new ActionItem(ID_ACTION_Delete, c.getString(R.string.PaperMenu_Delete), r.getDrawable(R.drawable.popup_delete)));
		quickAction.addItem(new ActionItem(ID_ACTION_EditNotebook, c.getString(R.string.HomeMenu_EditNotebook), r.getDrawable(R.drawable.popup_edit_notebook)));
		quickAction.addItem(new ActionItem(ID_ACTION_DropboxHistory, c.getString(R.string.action_history_restore), r.getDrawable(R.drawable.popup_dropbox_history)));
		
		quickAction.addItem(new ActionItem(ID_ACTION_LockNotebook, c.getString(R.string.lock), r.getDrawable(R.drawable.popup_lock)));
		quickAction.addItem(new ActionItem(ID_ACTION_UnLockNotebook, c.getString(R.string.unlock), r.getDrawable(R.drawable.popup_unlock)));
		quickAction.setActionItemListener(mActionEvent);
		// Dismissing the popup without choosing an action also clears the selection, so the list
		// takes taps and long presses again.
		quickAction.setDismissListener(new DismissListener() {			
			@Override
			public void onDismiss() {
				Log.v(TAG, "QuickAction onDismiss : mSelectedItem Set NULL");
				mSelectedItem = null;
			}
		});
		
		mQuickAction = quickAction;		
				
		// A substring test: any lastPath that contains mRootPath is accepted.
		if(lastPath == null || !lastPath.contains(mRootPath)) {
			gotoPath(mRootPath);
		} else 
			gotoPath(lastPath);		
	}	
	
	/**
	 * 釋放 NoteList 內所有資源.
	 */
	public void releaseAll() {
		if (mFolderObserver != null) {
			mFolderObserver.stopWatching();
			mFolderObserver = null;
		}
		
		mSelectedItem = null;
		mListener = null;
		if(mBmpListBg != null) {
			mBmpListBg.recycle();
			mBmpListBg = null;
		}
		
		setAdapter(null);
		
		if(mPreviousAdapter != null) {
			mPreviousAdapter.releaseAll();
			mPreviousAdapter = null;
		}
		if(mCurrentAdapter != null) {
			mCurrentAdapter.releaseAll();
			mCurrentAdapter = null;
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Any drag closes the popup, so it does not stay over content that has scrolled away.
		if(ev.getAction() == MotionEvent.ACTION_MOVE) {
			if(mQuickAction.isShowing())
				mQuickAction.dismiss();
		}		
		return super.onTouchEvent(ev);
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Not forced, so layout passes that keep the same width do nothing.
		init(w, false);
	}	
		
	/**
	 * 當配置改變時.或被初始化時, 重新設定 NoteList 內相關配置值.<br/>
	 * 1. 重新依據螢幕寬度與 [Grid|List style] 取得最佳的 Item View 寬高<br/>
	 * 2. 重新設定 LayoutManager
	 * @param newWidth
	 * @param forceChange
	 */
	public void init(int newWidth, boolean forceChange) {
		// Skips when the width has not changed unless forced. A width of 0, as from
		// getMeasuredWidth before measuring, is ignored even when forced, and mOldInitWidth stays
		// the same.
		if(!forceChange && newWidth == mOldInitWidth)
    		return;
		
		if(newWidth == 0) {
			return;
		}
		
		Log.i(TAG, "init Width = " + newWidth);
		
		// A change in layout closes any open dialog held in mShowDlg.
		hideShownDialogIfShown();
		mOldInitWidth = newWidth;
		
    	int nMargin = UiHelper.leftPadding;	//螢幕上下左右要預留的空間
    	
    	// Grid style: sizeVariant columns, plus one in landscape where the width is first reduced
    	// by UiHelper.itemHeight. Example in portrait: width 1080, margin 20, two columns gives
    	// (1080 - 3*20)/2 = 510 wide and 510*1.25 = 637 high.
    	if(AppSettings.listStyle == 0) {    		
    		int count = UiHelper.sizeVariant;
    		// Orientation is judged from the stored screen size, not from newWidth.
    		if(UiHelper.screenWidth > UiHelper.screenHeight) {
    			newWidth -= UiHelper.itemHeight;
    			count++;    			
    		}
    		
    		mItemWidth  = (newWidth - ((count + 1) * nMargin)) / count;
    		mItemHeight = (int)(mItemWidth * 1.25f);
    		mItemPerRow = count;
    		
    		setPadding(nMargin, nMargin, nMargin, nMargin);
    	} else {    		
    		// Strip style: one item per row. In landscape the size is fixed; in portrait the width
    		// fills the view less both margins and the height keeps the strip ratio. Example:
    		// width 1080, margin 20, strip 300 over side 1080 gives 1040 wide and about 288 high.
    		if(UiHelper.screenWidth > UiHelper.screenHeight) {
    			mItemWidth  = UiHelper.minScreenSide;
    			mItemHeight = UiHelper.stripThumbHeight;
    		} else {
    			mItemWidth  = newWidth - (nMargin * 2);
    			mItemHeight = (int)(mItemWidth * ((float) UiHelper.stripThumbHeight / UiHelper.minScreenSide));
    		}
    		
    		mItemPerRow = 1;    		
    		setPadding(0, nMargin, 0, nMargin);    		
    	}
    	
    	// A fresh GridLayoutManager is set on each run, so the column count follows mItemPerRow.
    	setLayoutManager(new GridLayoutManager(getContext(), mItemPerRow, LinearLayoutManager.VERTICAL, false));
	}	 	
	
	public int getItemWidth() {
		return mItemWidth;
	}
	
	public int getItemHeight() {
		return mItemHeight;
	}
	
	public void deleteItemByFullPath(String fullPath) {		
		mCurrentAdapter.deleteItemByFullPath(fullPath);		
	}
		
	public void cancelSyncing(String fullPath) {		
		// Does nothing if the path is not an item in the current folder.
		ItemInfo info = mCurrentAdapter.findItemInfoByFullPath(fullPath);
		if(info == null)
			return;
		
		cancelSyncing(info);		
	}
	
	/**
	 * An upload that is cancelled goes back to modified, so it is still waiting to upload. A
	 * cancelled download goes back to ok, and other statuses are left as they are.
	 */
	public void cancelSyncing(ItemInfo info) {
		int syncStatus = info.getSyncStatus();
		if(syncStatus == ItemInfo.SYNC_STATUS_UPLOADING) {
			info.setSyncStatus(ItemInfo.SYNC_STATUS_MODIFIED);
			mCurrentAdapter.notifyChanged(info);
		} else if(syncStatus == ItemInfo.SYNC_STATUS_DOWNLOADING) {
			info.setSyncStatus(ItemInfo.SYNC_STATUS_OK);
			mCurrentAdapter.notifyChanged(info);
		}
	}
	
	public void clearAllSyncStatus() {
		// Works only on the items of the current folder.
		for(ItemInfo info : mCurrentAdapter.mItemList) {
			info.setSyncStatus(ItemInfo.SYNC_STATUS_NONE);
		}
		mCurrentAdapter.notifyDataSetChanged();
	}
	
	public void cancelAllSyncing() {
		for(ItemInfo info : mCurrentAdapter.mItemList) {
			cancelSyncing(info);
		}
	}
	
	public boolean isExist(String fullPath) {		
		return mCurrentAdapter.findItemInfoByFullPath(fullPath) != null;
	}
	
	/**
	 * Sync updates for items not in the current folder are dropped.
	 */
	public void setSyncStatus(String fullPath, int syncStatus) {
		Log.d(TAG, String.format("setSyncStatus > %s : %d", fullPath, syncStatus));
		ItemInfo info = mCurrentAdapter.findItemInfoByFullPath(fullPath);			
		if(info != null) {					
			int old = info.getSyncStatus();
			info.setSyncStatus(syncStatus);
			
			if(syncStatus == ItemInfo.SYNC_STATUS_OK) {
				// A finished download has replaced the file, so the cached thumbnail is dropped
				// and built again.
				if(old == ItemInfo.SYNC_STATUS_DOWNLOADING) { // 更新縮圖
					info.setImage(null); 
				}
			}
			mCurrentAdapter.notifyChanged(info);
		}
	}
	
	public void syncFileConflict(String fullPath, String conflictedFileFullPath) {
		Log.w(TAG, String.format("syncFileConflict > %s -> %s", fullPath, conflictedFileFullPath));
		
		ItemInfo info = mCurrentAdapter.findItemInfoByFullPath(fullPath);			
		if(info != null) {					
			// Points the existing entry at the conflicted copy's file name and marks it synced.
			info.setNoteFileName(FileUtils.lastPathComponent(conflictedFileFullPath));
			info.setSyncStatus(ItemInfo.SYNC_STATUS_OK);
			
			mCurrentAdapter.notifyChanged(info);
		}
	}
    
	/**
	 * 從 NoteList 目前所在層，進入一個筆記本.
	 */
    protected void entryNotebook(View expandFrom, ItemInfo notebook) {
    	// Saves where the tapped notebook sits so backToRoot can scroll back to it; the offset is
    	// kept 10 pixels above its top.
    	LinearLayoutManager layoutManager = ((LinearLayoutManager)getLayoutManager());
    	mExitRootPosition = layoutManager.getPosition(expandFrom);
    	mExitRootOffset = expandFrom.getTop() - 10;
    	
    	Log.i(TAG, "Exit RootPosition = " + mExitRootPosition);
    	Log.i(TAG, "Exit RootOffset = " + mExitRootOffset);
    	
    	if(mListener != null)
    		mListener.preEntryNotebook(notebook);
    	
		gotoPath(mCurrentAdapter.getWorkPath() + File.separator + notebook.getFileName());
		
		// Set after gotoPath and before setHomeTheme, which reads it to choose the background.
		isInDeathNote = (notebook.getNotebookColor() == Color.BLACK); 
		setHomeTheme(AppSettings.paperPattern);
    }
    
    /**
     * 進到指定的路徑.
     */
    public void gotoPath(String path) {
    	mSelectedItem = null;
    	
    	Log.v(TAG, "gotoPath -> " + path);
    	// Only the shown folder is watched; the old observer is stopped before the adapter
    	// changes.
    	if(mFolderObserver != null) {
    		mFolderObserver.stopWatching();
    		mFolderObserver = null;    		
    	}
    	
    	// The cached adapter is reused only if it is for this path and still has as many items as
    	// AppSettings.countNotes reports; then the two adapters swap places. Otherwise a new
    	// adapter is built and the current one becomes the cache, dropping the older cache.
    	if(mPreviousAdapter != null && mPreviousAdapter.getWorkPath().contentEquals(path) && mPreviousAdapter.getItemCount() == AppSettings.countNotes(path)) {
    		ItemAdapter tempAdapter = mCurrentAdapter;
			mCurrentAdapter = mPreviousAdapter;
			mPreviousAdapter = tempAdapter; 
    	} else {
	    	ItemAdapter adapter = new ItemAdapter(getContext(), this, path);
			adapter.setOnItemEventListener(mItemClickEvent);		
			
			mPreviousAdapter = mCurrentAdapter;
			mCurrentAdapter = adapter;
    	}
    	
    	setAdapter(mCurrentAdapter);
    	
    	// The observer watches the adapter's work path, the same base that MESSAGE_NOTE_DELETED
    	// joins names onto.
    	mFolderObserver = new FolderObserver(mCurrentAdapter.getWorkPath());
    	mFolderObserver.startWatching();
    }
    
    /**
     * Called after a note has been edited or made. Its sync status becomes modified when Dropbox
     * credentials exist, none otherwise.
     */
    public void handleNoteUpdatedResult(String fileName) {
		int oriSyncStatus = DropboxCargadorService.hasStoredCredentials(getContext()) ? ItemInfo.SYNC_STATUS_MODIFIED : ItemInfo.SYNC_STATUS_NONE;
		// mSelectedItem is set when a note is opened from the list, so an edited note is found
		// here without a path search, moved to the top and gets a fresh thumbnail.
		if(mSelectedItem != null) {
			mSelectedItem.setSyncStatus(oriSyncStatus);						
			mSelectedItem.setImage(null);	// 筆記已經變更故圖片要更新				
			
			mCurrentAdapter.moveToFirst(mSelectedItem);
			mSelectedItem = null;
			mCurrentAdapter.notifyDataSetChanged();
		} else {
			if(!isExist(mCurrentAdapter.getWorkPath() + File.separator + fileName)) {
				// 如果不是修改現有的筆記，就建立新的
				addNewNote(fileName, oriSyncStatus);				
			} else {
				// A note already in the list but not selected is left as it is, and the list does
				// not scroll.
				return;
			}
		}
		
		smoothScrollToPosition(0);
    }
    
    private void deleteSelectedItem(ItemInfo selectedItem) {
    	if(selectedItem == null)
    		return;
    	
    	// Notebooks and notes need different confirmations.
    	if(selectedItem.isNotebook)
    		deleteNotebookQ(selectedItem);
    	else
    		deleteNoteQ(selectedItem);    	  
    }
    
    private void deleteNotebookQ(final ItemInfo info) {
    	if(info.getFileName() == null || info.getFileName().length() == 0) return;
    	
    	Context c = getContext();

    	AlertDialog.Builder builder = new AlertDialog.Builder(c);
		builder.setTitle(R.string.HomeMenu_DelNotebook);
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		
		// The notebook path is built on the storage root, and only folders holding no ZGW notes
		// may be deleted; otherwise the dialog just says the notebook is not empty.
		final String strFullPath = LicenseHelper.getStoragePath() + File.separator + info.getFileName();
		if(FileUtils.queryFileCount(strFullPath, "ZGW") == 0) {
			builder.setMessage(R.string.Home_DeleteNBConfirm);
			builder.setPositiveButton(R.string.PaperMenu_Delete, new DialogInterface.OnClickListener() {				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The list and sync queue change only if the folder was really deleted.
					if(FileUtils.deleteDirectory(strFullPath)) {
						afterItemDeleted(strFullPath);
					}
				}
			});
			
			builder.setNegativeButton(android.R.string.cancel, null);
		} else {
			builder.setMessage(R.string.Home_NBisNotEmpty);			
			builder.setPositiveButton(android.R.string.ok, null);
		}
		
    	builder.create().show();
	}
    
    private void deleteNoteQ(final ItemInfo info) {
    	Context c = getContext();
		new AlertDialog.Builder(c)
		.setTitle(R.string.PaperMenu_Delete)
		.setIcon(android.R.drawable.ic_dialog_alert)
		.setMessage(R.string.Paper_DeleteNoteConfirm)
		.setPositiveButton(R.string.PaperMenu_Delete, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String currentPath = mCurrentAdapter.getWorkPath();				
				String paperFullPath = currentPath + File.separator + info.getFileName();
				// The list and sync queue change only if the file was really deleted.
				if(FileUtils.deleteFile(paperFullPath))
					afterItemDeleted(paperFullPath);					
			}
		})
		.setNegativeButton(android.R.string.cancel, null)    					
		.create()
		.show();
	}
    
    public boolean isOkForNewItem(int infoTitleId) {
    	// getAdapter is the same as mCurrentAdapter after gotoPath, so the count is for the shown
    	// folder only.
    	int itemCount = getAdapter().getItemCount();
    	// Compares the number of items in the shown folder with 120, the same figure shown in the
    	// message.
    	boolean result = itemCount < 120;
    			
    	if(!result) {
    		Context c = getContext();
    		String info = String.format(c.getString(R.string.Home_ItemsReachedLimit), 120);
        	
    		// The caller's title id names the action that was refused.
    		new AlertDialog.Builder(c)
    			.setIcon(android.R.drawable.ic_dialog_alert)
    			.setPositiveButton(android.R.string.ok, null)
    			.setTitle(infoTitleId)
    			.setMessage(info)
    			.create()
    			.show();    		
    	}
    	
    	return result;
    }
    
	/**
	 * 產生一個新的 Notebook.
	 */
	public void newNotebook() {
		// Stops a second naming dialog while one, or the revision progress dialog, is still open.
		if(mShowDlg != null)
			return;

		if(isOkForNewItem(R.string.HomeMenu_NewNotebook)) {
			NotebookNameDialog settingDialog = new NotebookNameDialog(getContext(), null);		
			mShowDlg = settingDialog;
			
			settingDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {				
				@Override
				public void onDismiss(DialogInterface d) {					
					NotebookNameDialog dialog = (NotebookNameDialog)d;
					if(dialog != null) {
						if(dialog.nameConfirmed) {
							// The folder name encodes the chosen name, colour and pattern, and the
							// list entry is made from it.
							String folderName = NotebookCover.formatLabel(dialog.name, dialog.color, dialog.patternType);
			        		
			        		afterNotebookCreated(folderName);			        					        		
						}
			    		
			    		// Runs on every dismissal, confirmed or not, so mShowDlg is cleared and a
			    		// new dialog can be opened.
			    		dialog.release();
			    		mShowDlg = null;
					}					
				}
			});
			settingDialog.show();
		}
	}
	
	/**
	 * 編輯一個 Notebook 的屬性. 如: Name、Color、Pattern
	 * @param notebookInfo
	 */
	private void editNotebook(final ItemInfo notebookInfo) {
		if(notebookInfo == null) return;
		
		Context c = getContext();		
		// The dialog starts with the notebook's current colour, pattern and name.
		NotebookNameDialog settingDialog = new NotebookNameDialog(c, NoteRecord.ofRecord(notebookInfo.getNotebookColor(), notebookInfo.mNB_PatternType, notebookInfo.getNotebookName()));
		settingDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface d) {
				NotebookNameDialog dialog = (NotebookNameDialog)d;
				if(dialog != null) {
					if(dialog.nameConfirmed) {
						// Renaming the folder to the new encoded label is how the properties are
						// saved; if the rename fails, nothing else changes.
						String fromPath = LicenseHelper.getStoragePath() + File.separator + notebookInfo.getFileName();
			    		String folderName = NotebookCover.formatLabel(dialog.name, dialog.color, dialog.patternType);
			    		String toPath = LicenseHelper.getStoragePath() + File.separator + folderName;		    									    		
			    		
			    		if(FileUtils.rename(fromPath, toPath)) {
			    			notebookInfo.setNotebookName(dialog.name);			    			
			    			notebookInfo.setNotebookColor(dialog.color);
			    			notebookInfo.mNB_PatternType = dialog.patternType;
			    			
			    			Bitmap cover = notebookInfo.getImage();
			    			// A cover that is already loaded is redrawn in place, in the style
			    			// used now, instead of being dropped.
			    			if(cover != null) {
			    				boolean isGridStyle = AppSettings.listStyle == 0; 
			    				NotebookCover.updateBitmap(getResources(), isGridStyle, cover, notebookInfo.getNotebookName(), notebookInfo.getNotebookColor(), notebookInfo.mNB_PatternType);
			    			}
			    			
			        		afterItemMoved(fromPath, toPath);			        		
			    		}
					}
					
		    		dialog.release();
				}				
			}
		});
		settingDialog.show();
	}
	
	/**
	 * Returns at once for a null item. The caller's cancel listener is the only thing run after
	 * the password dialog closes.
	 */
	private void showInputPassDialog(ItemInfo info, int okBtnResId, DialogInterface.OnCancelListener onCancelListener) {
		if(info == null)
			return;
			
		InputPassDialog inputPassDlg = new InputPassDialog(getContext(), info, okBtnResId);
		inputPassDlg.setOnCancelListener(onCancelListener);
		inputPassDlg.show();
	}
	
	private void lockNotebook(final ItemInfo itemInfo) {
		showInputPassDialog(itemInfo, R.string.lock, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// Shown from the cancel listener, this dialog reads the password from itemInfo at
				// that moment.
				Context c = getContext();			
				new AlertDialog.Builder(c)
					.setTitle(R.string.nb_locked)							
					.setMessage(String.format("%s : %s", c.getString(R.string.password), itemInfo.getPassword()))
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					})
					.show();
			}
		});
	}
	
	private void unlockNotebook(ItemInfo itemInfo) {
		showInputPassDialog(itemInfo, R.string.unlock, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				Context c = getContext();			
				new AlertDialog.Builder(c)
					.setTitle(R.string.nb_unlocked)							
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					})
					.show();
			}
		});
	}
		
	/**
	 * 讀取 Dropbox Cloud 目前檔案的 revision history.
	 * @param info
	 */
	private void dropboxShowHistory(final ItemInfo info) {
		// Without a network only a message is shown; otherwise a progress dialog stays up while a
		// background thread fetches the revisions.
		final Context c = getContext();
		if(!DropboxCargadorService.isNetworkAvailable(c)) {
			new AlertDialog.Builder(c)
			.setMessage(R.string.no_internet_connection)
			.setPositiveButton(android.R.string.ok, null)
			.create()
			.show();
			return;
		}
		
		mShowDlg = ProgressDialog.show(c,
				c.getString(R.string.progress_getting_revisions_list), c.getString(R.string.Paper_PleaseWait), true);

		new Thread(new Runnable() {
			@Override
			public void run() {								
				// Runs off the UI thread; the list reaches the user only as a
				// MESSAGE_DROPBOX_REVISIONS message to mHandler. A null result sends nothing, so
				// only the progress dialog closes.
				String fileFullPath = mCurrentAdapter.getWorkPath() + File.separator + info.getFileName();
				String dropboxFullPath = SyncDatabase.stripBasePath(fileFullPath);
				List<DropboxAPI.Entry> entries = DropboxCargadorService.getRevisions(c, dropboxFullPath);
				if(entries != null) {
					mHandler.sendMessage(Message.obtain(null, MESSAGE_DROPBOX_REVISIONS, 0, 0, entries));
				}
				hideShownDialogIfShown();
			}
		}).start();
	}		
	
	/**
	 * Used by init on layout changes and by the revision thread when the fetch ends.
	 */
	private void hideShownDialogIfShown() {
		if(mShowDlg != null) {
			mShowDlg.dismiss();
			mShowDlg = null;
		}
	}
	
	/**
	 * Static because it is called from the static NoteListHandler, which passes the context, entry
	 * and row label itself.
	 */
	private static void dropboxRestoreConfirm(final Context c, final DropboxAPI.Entry entry, final String desc) {
		new AlertDialog.Builder(c)
		.setIcon(R.drawable.popup_dropbox_history)
		.setTitle(entry.path)
		.setMessage(c.getString(R.string.restore_to_s, desc))
		.setPositiveButton(R.string.button_restore, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				DropboxCargadorService.restoreRevision(c, entry.path, entry.rev);
			}
		})
		.setNegativeButton(android.R.string.cancel, null)
		.create()
		.show();
	}
    
    /**
     * Each action works on the item saved by onItemLongPress and gets null if none is saved.
     */
    private OnActionItemClickListener mActionEvent = new OnActionItemClickListener() {		
		@Override
		public void onActionItemClick(ActionPopup source, int pos, int actionId) {
			Log.v(TAG, "QuickAction onItemClick actionId : " + actionId);
			switch(actionId) {
				case ID_ACTION_Delete:          deleteSelectedItem(mSelectedItem); break;
				case ID_ACTION_EditNotebook:    editNotebook(mSelectedItem); break;
				case ID_ACTION_DropboxHistory:  dropboxShowHistory(mSelectedItem); break;
				case ID_ACTION_LockNotebook:    lockNotebook(mSelectedItem); break;
				case ID_ACTION_UnLockNotebook:  unlockNotebook(mSelectedItem);  break;
			}
			mSelectedItem = null; // the popup's dismiss listener is not told after an item click
		}
	};
    
    /**
     * Both callbacks return early while an item is selected, so a second tap or long press cannot
     * start over an open popup or an open note.
     */
    private ItemAdapter.OnItemEventListener mItemClickEvent = new ItemAdapter.OnItemEventListener() {
		@Override
		public void onItemClick(final View itemView, final ItemInfo itemInfo, int pos) {
			if(mSelectedItem != null) return;
			
			if(itemInfo.isNotebook) {
				// A notebook with no password opens at once. A locked one opens from the password
				// dialog's cancel listener; 0 is passed as its button resource id.
				if(itemInfo.getPassword() == null)
					entryNotebook(itemView, itemInfo);
				else {
					showInputPassDialog(itemInfo, 0, new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							entryNotebook(itemView, itemInfo);
						}
					});
				}
			} else { 
				Context c = getContext();
				int syncStatus = itemInfo.getSyncStatus();
				// A note that is uploading or downloading cannot be opened; a toast asks the user
				// to wait.
				if(syncStatus == ItemInfo.SYNC_STATUS_UPLOADING || syncStatus == ItemInfo.SYNC_STATUS_DOWNLOADING) {
					Toast.makeText(c, R.string.DropboxSyncingWait, Toast.LENGTH_LONG).show();
					return;
				}
				
				if(mListener != null) {
					// mSelectedItem is kept so handleNoteUpdatedResult can update this note on
					// return.
					mSelectedItem = itemInfo;
					mListener.onNoteClicked(itemView, itemInfo);
				}				
			}
		}

		@Override
		public boolean onItemLongPress(View itemView, ItemInfo itemInfo, int pos) {
			// true is returned in every case, so a long press never also counts as a click.
			if(mSelectedItem != null) return true;
			
			ActionPopup qa = mQuickAction;
			if(itemInfo.isNotebook) {
				mSelectedItem = itemInfo;
				
				qa.setItemVisible(ID_ACTION_EditNotebook, true);
				qa.setItemVisible(ID_ACTION_DropboxHistory, false);
				
				boolean hasPassword = itemInfo.getPassword() != null;
				
				qa.setItemVisible(ID_ACTION_LockNotebook, !hasPassword);
				qa.setItemVisible(ID_ACTION_UnLockNotebook, hasPassword);
				
				qa.showFromView(itemView);
			} else {
				Context c = itemView.getContext();
				// Without Dropbox credentials a note has no history, so a long press goes straight
				// to the delete confirmation and leaves the selection empty.
				if(!DropboxCargadorService.hasStoredCredentials(c)) {
					deleteNoteQ(itemInfo);
					return true;
				}
				
				mSelectedItem = itemInfo;
				
				qa.setItemVisible(ID_ACTION_EditNotebook, false);
				qa.setItemVisible(ID_ACTION_DropboxHistory, true);
					
				qa.setItemVisible(ID_ACTION_LockNotebook, false);
				qa.setItemVisible(ID_ACTION_UnLockNotebook, false);
				
				qa.showFromView(itemView);				
			}
			
			return true;
		}
	};
    
    /**
     * onEvent runs on FileObserver's own thread, so deletions are sent on to mHandler rather than
     * changing the list here.
     */
    protected final class FolderObserver extends FileObserver {
		private FolderObserver(String path) {
	        super(path, ALL_EVENTS);
	        Log.i(TAG, "FolderObserver" + path);
	    }                        

	    @Override
	    public void onEvent(int event, String path) {
	        // Masks the event to the standard kinds. Events with no name and files that are not
	        // ZGW are ignored, so folder changes never reach the list.
	        final int action = event & ALL_EVENTS;
	        if(path == null)
	        	return;
	        
	        String fileExt = FileUtils.getPathExtension(path);
	        if(!fileExt.equalsIgnoreCase("ZGW"))
	        	return;	        
	        
	        switch (action) {
	            case CREATE:{
	            		Log.v(TAG, "[Obs] 沒處理 CREATE > "+ path);
	            	}
	                break;
	            // The name is sent as it comes, relative to the watched folder.
	            case DELETE:{
		    			mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_NOTE_DELETED, path));
		    			Log.v(TAG, "[Obs] DELETE > "+ path);	    			
	            	}
	                break;
	            case DELETE_SELF:{
	            		Log.d(TAG, "[Obs] 沒處理 DELETE_SELF > "+ path);
		        	}
		            break;	            
	        }	        
	    }                
	}

    /**
     * Notes are opened, and moves into and out of notebooks are reported, through this host
     * callback; preEntryNotebook runs before the folder changes and exitNotebook after the root is
     * shown.
     */
    public interface Listener {
		 public boolean onNoteClicked(View noteView, ItemInfo noteInfo);
		 public void preEntryNotebook(ItemInfo info);
		 public void exitNotebook();
	}
}

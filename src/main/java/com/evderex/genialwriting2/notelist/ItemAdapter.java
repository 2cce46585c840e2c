/*
 * Turns one folder listing into RecyclerView items and keeps the list and the view notifications
 * in step as notes are added, deleted, moved or changed. A missing image is rendered when the item
 * is bound and then stays in its ItemInfo until releaseThumbnails or releaseAll drops it. Item
 * holders send clicks and long presses to the listener given to setOnItemEventListener, and run a
 * press highlight on the item's background.
 */
package com.evderex.genialwriting2.notelist;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.evderex.genialwriting2.AppSettings;
import com.evderex.genialwriting2.ItemInfo;
import com.evderex.genialwriting2.NotebookCover;
import com.evderex.genialwriting2.UiHelper;
import com.evderex.genialwriting2.cache.CellDocument;
import com.evderex.genialwriting2.dropbox.DropboxCargadorService;
import com.evderex.genialwriting2.dropbox.SyncDatabase;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * The notes (.ZGW files) and notebooks (bracket-named folders) of one folder, newest first, for
 * NoteList. Each item's thumbnail or cover is kept in its ItemInfo; a null image is drawn again.
 */
public final class ItemAdapter extends RecyclerView.Adapter<ItemAdapter.ItemHolder> {

	public interface OnItemEventListener {
		void onItemClick(View itemView, ItemInfo itemInfo, int pos);
		boolean onItemLongPress(View itemView, ItemInfo itemInfo, int pos);
	}

	public List<ItemInfo> mItemList = new ArrayList<ItemInfo>();
	private final String mWorkPath;
	private final NoteList mNoteList;
	private OnItemEventListener mListener;

	public ItemAdapter(Context c, NoteList noteList, String path) {
		mNoteList = noteList;
		mWorkPath = path;
		// listFiles returns null when the path is not a readable directory; the adapter then stays
		// empty, but mWorkPath is still set.
		File[] files = new File(path).listFiles(new AppSettings.ZgwItemFilter());
		if (files == null)
			return;
		// Comparing b with a sorts in descending order, and Long.compare avoids the overflow that
		// subtracting two timestamps could cause.
		Arrays.sort(files, new Comparator<File>() {
			public int compare(File a, File b) {
				return Long.compare(b.lastModified(), a.lastModified());
			}
		});
		// With Dropbox linked, a note with a pending sync action is modified (4), else synced (1).
		SyncDatabase db = DropboxCargadorService.hasStoredCredentials(c) ? SyncDatabase.open(c) : null;
		for (File f : files) {
			// Notebooks get no sync status. For a note, the database is queried with the file path
			// after stripBasePath.
			ItemInfo info = f.isDirectory() ? ItemInfo.newNotebook(f.getName()) : ItemInfo.newNote(f.getName(),
					db == null ? ItemInfo.SYNC_STATUS_NONE : db.hasActionForPath(SyncDatabase.stripBasePath(f.getPath())) ? ItemInfo.SYNC_STATUS_MODIFIED : ItemInfo.SYNC_STATUS_OK);
			// The ItemInfo factories can return null, and such files are left out of the list.
			if (info != null)
				mItemList.add(info);
		}
		// The database is opened only when credentials are stored, so it is closed only in that
		// case.
		if (db != null)
			db.close();
	}

	public String getWorkPath() {
		return mWorkPath;
	}

	public void setOnItemEventListener(OnItemEventListener l) {
		mListener = l;
	}

	@Override
	public int getItemCount() {
		return mItemList.size();
	}

	@Override
	public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		GwNoteItemView view = new GwNoteItemView(parent.getContext());
		// startTransition fades from the first layer to the second, so the transparent layer must
		// come first and the orange one second.
		view.setBackgroundDrawable(new TransitionDrawable(new Drawable[] {
				new ColorDrawable(Color.TRANSPARENT), new ColorDrawable(UiHelper.colorOrange) }));
		return new ItemHolder(view);
	}

	@Override
	public void onBindViewHolder(ItemHolder holder, int pos) {
		ItemInfo info = mItemList.get(pos);
		// Size is read from NoteList on every bind, so recycled views pick up the current item
		// size. Margin is half of leftPadding on each side: leftPadding 20 gives 10 px all round.
		int w = mNoteList.getItemWidth();
		int h = mNoteList.getItemHeight();
		RecyclerView.LayoutParams lp = new RecyclerView.LayoutParams(w, h);
		int margin = UiHelper.leftPadding / 2;
		lp.setMargins(margin, margin, margin, margin);
		holder.itemView.setLayoutParams(lp);

		// A notebook cover is drawn into a new w×h bitmap. A note's thumbnail is loaded from
		// mWorkPath plus its file name.
		if (info.getImage() == null) {
			if (info.isNotebook) {
				Bitmap cover = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
				NotebookCover.updateBitmap(mNoteList.getResources(), AppSettings.listStyle == 0, cover,
						info.getNotebookName(), info.getNotebookColor(), info.mNB_PatternType);
				info.setImage(cover);
			} else
				info.setImage(CellDocument.loadThumbnail(mWorkPath + File.separator + info.getFileName(), AppSettings.listStyle));
		}
		GwNoteItemView view = (GwNoteItemView)holder.itemView;
		view.setImageBitmap(info.getImage());
		// Notebooks never show a sync badge.
		view.updateStatus(info.isNotebook ? GwNoteItemView.SYNC_STATUS_NONE : info.getSyncStatus());
		// The holder keeps the bound item so its click handlers report that item and not a
		// position lookup.
		holder.info = info;
	}

	public void addNewItemToFirst(ItemInfo info) {
		if (info == null)
			return;
		mItemList.add(0, info);
		notifyItemInserted(0);
	}

	/** The item whose work path and file name make fullPath, ignoring case, or null. */
	public ItemInfo findItemInfoByFullPath(String fullPath) {
		for (ItemInfo info : mItemList) {
			// The built path uses File.separator, so fullPath must be in the same form to match.
			if ((mWorkPath + File.separator + info.getFileName()).equalsIgnoreCase(fullPath))
				return info;
		}
		return null;
	}

	public void deleteItemByFullPath(String fullPath) {
		ItemInfo info = findItemInfoByFullPath(fullPath);
		if (info == null)
			return;
		// The index is taken before removal so notifyItemRemoved gets the old position.
		int pos = mItemList.indexOf(info);
		mItemList.remove(pos);
		notifyItemRemoved(pos);
	}

	/** An item already renamed to toPath is redrawn; otherwise the one at fromPath leaves this folder. */
	public void moveItem(String fromPath, String toPath) {
		// The toPath lookup comes first: a match means the item is still in this folder.
		ItemInfo info = findItemInfoByFullPath(toPath);
		if (info != null)
			notifyChanged(info);
		else
			deleteItemByFullPath(fromPath);
	}

	/** With a payload the same view is bound again, so no copy still showing a released image is drawn. */
	public void notifyChanged(ItemInfo info) {
		// pos is -1 for an item not in the list, and nothing is notified.
		int pos = mItemList.indexOf(info);
		if (pos >= 0)
			notifyItemChanged(pos, info);
	}

	public void moveToFirst(ItemInfo info) {
		if (mItemList.remove(info))
			mItemList.add(0, info);
	}

	public void releaseThumbnails() {
		for (ItemInfo info : mItemList)
			info.releaseImage();
	}

	public void releaseAll() {
		// Images are released while the items are still reachable, before the list is cleared.
		releaseThumbnails();
		mItemList.clear();
		mListener = null;
	}

	/** Takes the press highlight off an item view. */
	public static void resetTransitionBackground(View v) {
		((TransitionDrawable)v.getBackground()).resetTransition();
	}

	final class ItemHolder extends RecyclerView.ViewHolder
			implements View.OnClickListener, View.OnLongClickListener, View.OnTouchListener {
		ItemInfo info;

		ItemHolder(View v) {
			super(v);
			v.setOnClickListener(this);
			v.setOnLongClickListener(this);
			v.setOnTouchListener(this);
		}

		@Override
		public void onClick(View v) {
			// getAdapterPosition can be RecyclerView.NO_POSITION while a layout change is pending.
			mListener.onItemClick(v, info, getAdapterPosition());
		}

		@Override
		public boolean onLongClick(View v) {
			// The highlight is reset before the listener runs, so it does not stay filled after a
			// long press.
			resetTransitionBackground(v);
			return mListener.onItemLongPress(v, info, getAdapterPosition());
		}

		/** The highlight fills in while a press lasts toward a long press, and goes when it ends. */
		@Override
		public boolean onTouch(View v, MotionEvent e) {
			// The fade lasts the long-press timeout, so it reaches full orange when a long press
			// fires. MOVE leaves it running; UP and CANCEL reset it. Returning false lets the
			// click and long-click listeners still get the event.
			if (e.getActionMasked() == MotionEvent.ACTION_DOWN)
				((TransitionDrawable)v.getBackground()).startTransition(ViewConfiguration.getLongPressTimeout());
			else if (e.getActionMasked() != MotionEvent.ACTION_MOVE)
				resetTransitionBackground(v);
			return false;
		}
	}
}

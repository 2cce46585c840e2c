/*
 * Shows a note thumbnail and draws a sync-status badge in its bottom-right corner, plus an orange
 * frame while the view is selected. The badge bitmaps and frame paint are static and shared by
 * every instance. initResource must run before badges or frame appear, and releaseResource
 * recycles them, after which views draw only the image. updateStatus uses postInvalidate, so it
 * can be called off the UI thread.
 */
package com.evderex.genialwriting2.notelist;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.widget.ImageView;

import com.evderex.genialwriting2.UiHelper;
import com.evderex.genialwriting2.R;

public final class GwNoteItemView extends ImageView {
	public static final int SYNC_STATUS_NONE = 0;
	public static final int SYNC_STATUS_OK = 1;
	public static final int SYNC_STATUS_UPLOADING = 2;
	public static final int SYNC_STATUS_DOWNLOADING = 3;
	public static final int SYNC_STATUS_MODIFIED = 4;
	
	public GwNoteItemView(Context context) {
		super(context);
	}
	
	/**
	 * Each resource is created only if still null, so repeated calls reuse what is already loaded.
	 */
	public static void initResource(Resources res){  //预先加载同步状态的图片
		if(BITMAP_SYNC_OK == null)
			BITMAP_SYNC_OK = BitmapFactory.decodeResource(res, R.drawable.note_status_sync_ok);
		
		if(BITMAP_SYNCING == null)
			BITMAP_SYNCING = BitmapFactory.decodeResource(res, R.drawable.note_status_syncing);
		
		if(BITMAP_MODIFIED == null)
			BITMAP_MODIFIED = BitmapFactory.decodeResource(res, R.drawable.note_status_modified);
			
		if(PAINT_FRAME == null){
			PAINT_FRAME = new Paint();
			PAINT_FRAME.setStyle(Paint.Style.STROKE);
			PAINT_FRAME.setStrokeWidth(UiHelper.dpToPxFloat(6));
			PAINT_FRAME.setColor(UiHelper.colorOrange);
		}
	}
	
	/**
	 * Bitmaps are recycled and nulled; onDraw then finds null fields and skips badge and frame
	 * instead of drawing recycled bitmaps.
	 */
	public static void releaseResource(){
		PAINT_FRAME = null;
		if(BITMAP_SYNC_OK != null){
			BITMAP_SYNC_OK.recycle();
			BITMAP_SYNC_OK = null;
		}
			
		if(BITMAP_SYNCING != null){
			BITMAP_SYNCING.recycle();
			BITMAP_SYNCING = null;
		}
		
		if(BITMAP_MODIFIED != null){
			BITMAP_MODIFIED.recycle();
			BITMAP_MODIFIED = null;
		}
	}
	
	public int getSyncStatus(){
		return mSyncStatus;
	}
	
	public void updateStatus(int newStatus){
		mSyncStatus = newStatus;
		this.postInvalidate();
	}
	
	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);  //图像

		Bitmap bmp = null;
		// Uploading and downloading share one badge; SYNC_STATUS_NONE and any unknown code draw no
		// badge.
		switch(mSyncStatus){
		case SYNC_STATUS_NONE:
			break;
		case SYNC_STATUS_OK:
			bmp = BITMAP_SYNC_OK;
			break;
		case SYNC_STATUS_UPLOADING:
		case SYNC_STATUS_DOWNLOADING:
			bmp = BITMAP_SYNCING;
			break;
		case SYNC_STATUS_MODIFIED:
			bmp = BITMAP_MODIFIED;
			break;	
		}

		if(bmp != null){ //同步状态
			// Inset 3 px from the right and bottom edges; for example, a 30 px badge on a 200 by
			// 200 view is drawn at (167, 167).
			canvas.drawBitmap(bmp, this.getWidth() - bmp.getWidth() - 3, this.getHeight() - bmp.getHeight() - 3, null); 
		}
		
		if(isSelected() && PAINT_FRAME != null)
			canvas.drawRect(0, 0, getWidth(), getHeight(), PAINT_FRAME);
	}

	private int mSyncStatus = SYNC_STATUS_NONE;
	private static Bitmap BITMAP_SYNC_OK = null;   //只加载一次就够了
	private static Bitmap BITMAP_SYNCING = null;
	private static Bitmap BITMAP_MODIFIED = null;
	
	private static Paint PAINT_FRAME = null;
}

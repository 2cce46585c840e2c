/*
 * Shows an image with a status badge in its bottom-right corner and an orange frame while it is
 * pressed. The badge bitmaps and the frame paint are static and shared by every instance: until
 * loadBitmaps runs, the null checks in onDraw draw nothing extra, and releaseBitmaps recycles them
 * for all views at once. setStatus picks the badge and redraws.
 */
package com.evderex.genialwriting2;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.widget.ImageView;

public class GwNoteItemView extends ImageView {

	private static Paint selectionPaint = null;
	private static Bitmap syncedIcon = null, syncingIcon = null, pendingIcon = null;
	/**
	 * Starts at 0, which draws no badge; only 1, 2 and 3 map to an icon.
	 */
	private int status = 0;


	public GwNoteItemView(final Context context) {
		super(context);
	}


	/**
	 * Each bitmap and the paint are created only while null, so repeated calls decode nothing
	 * twice.
	 */
	public static void loadBitmaps(final Resources res) {
		if (null == syncedIcon) {
			syncedIcon = BitmapFactory.decodeResource(res, R.drawable.gw_picker_check);
		}
		if (null == syncingIcon) {
			syncingIcon = BitmapFactory.decodeResource(res, R.drawable.gw_picker_check_solid);
		}
		if (null == pendingIcon) {
			pendingIcon = BitmapFactory.decodeResource(res, R.drawable.gw_picker_checked);
		}
		if (null == selectionPaint) {
			selectionPaint = new Paint();
			selectionPaint.setStyle(Paint.Style.STROKE);
			// The stroke is centered on the view's edges, so roughly half of the 6dp width falls
			// inside the view.
			selectionPaint.setStrokeWidth(UiHelper.dpToPxFloat(6));
			selectionPaint.setColor(UiHelper.colorOrange);
		}
	}


	public static void releaseBitmaps() {
		selectionPaint = null;
		// Recycling affects every view sharing these bitmaps; nulling them lets onDraw skip them
		// and lets a later loadBitmaps decode fresh copies.
		if (null != syncedIcon) {
			syncedIcon.recycle();
			syncedIcon = null;
		}
		if (null != syncingIcon) {
			syncingIcon.recycle();
			syncingIcon = null;
		}
		if (null != pendingIcon) {
			pendingIcon.recycle();
			pendingIcon = null;
		}
	}


	public void setStatus(final int status) {
		this.status = status;
		invalidate();
	}


	public int getStatus() {
		return status;
	}


	@Override
	protected void onDraw(final Canvas canvas) {
		super.onDraw(canvas);

		Bitmap icon = null;
		switch (status) {
			case 1:
				icon = syncedIcon;
				break;

			case 2:
				icon = syncingIcon;
				break;

			case 3:
				icon = pendingIcon;
				break;

			default:
				break;
		}

		if (null != icon) {
			// The badge sits 3px in from the right and bottom edges.
			canvas.drawBitmap(icon, getWidth() - icon.getWidth() - 3, getHeight() - icon.getHeight() - 3, null);
		}

		if (!isSelected()) {
			return;
		}

		if (null != selectionPaint) {
			canvas.drawRect(0, 0, getWidth(), getHeight(), selectionPaint);
		}
	}


	@Override
	public boolean onTouchEvent(final MotionEvent me) {
		switch (me.getAction()) {
			// Pressing marks the view selected so the frame appears; release or cancel clears it
			// again.
			case MotionEvent.ACTION_DOWN:
				setSelected(true);
				break;

			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				setSelected(false);
				invalidate();
				break;
		}
		// Returning the superclass result keeps normal click handling working.
		return super.onTouchEvent(me);
	}

}

package com.evderex.genialwriting2;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Shared by all note items. A tap or a long press is handed to the list's listener; the item's
 * own onTouchEvent still runs for its selection frame.
 */
class NoteTouchListener extends GestureDetector.SimpleOnGestureListener implements View.OnTouchListener {

	private GestureDetector detector;
	private View target;

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (detector == null)
			detector = new GestureDetector(v.getContext(), this);
		if (event.getAction() == MotionEvent.ACTION_DOWN)
			target = v;
		detector.onTouchEvent(event);
		v.onTouchEvent(event);
		return true;
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		ZgwNotesListView.listener.onItemTap(target);
		return true;
	}

	@Override
	public void onLongPress(MotionEvent e) {
		ZgwNotesListView.listener.onItemLongPress(target);
	}
}

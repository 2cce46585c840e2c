package com.evderex.genialwriting2;

import android.view.View;

/**
 * Receives taps and long presses on the items of a ZgwNotesListView.
 */
interface ItemTouchListener {
	void onItemTap(View view);
	boolean onItemLongPress(View view);
}

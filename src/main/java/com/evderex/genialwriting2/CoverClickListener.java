package com.evderex.genialwriting2;

import android.view.View;

/**
 * Shared by all notebook covers; hands the tapped cover to the list's listener.
 */
class CoverClickListener implements View.OnClickListener {

	@Override
	public void onClick(View view) {
		ZgwNotesListView.listener.onItemTap(view);
	}
}

/*
 * Handles a tap on one ActionPopup row: it reports the row's index and view ID, then closes the
 * popup unless that item is sticky.
 */
package com.evderex.genialwriting2;

import android.view.View;

class ItemClickListener implements View.OnClickListener {
	final int position;

	final ActionPopup popup;

	ItemClickListener(ActionPopup parent, int _position) {
		popup = parent;
		position = _position;
	}

	public void onClick(View v) {
		if (popup.actionListener != null)
			popup.actionListener.onActionItemClick(popup, position, v.getId());

		if (!popup.getActionItem(position).isSticky()) {
			// Set before dismiss so the popup's onDismiss does not notify its dismiss listener.
			popup.itemClicked = true;
			popup.dismiss();
		}
	}
}

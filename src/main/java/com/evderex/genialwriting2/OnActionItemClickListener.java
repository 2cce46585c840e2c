/*
 * Receives the popup, the tapped item's index and its action ID.
 */
package com.evderex.genialwriting2;

public interface OnActionItemClickListener {
	public abstract void onActionItemClick( ActionPopup source, int pos, int actionId );
}

/*
 * ActionPopup calls onDismiss when it closes other than through an item tap.
 */
package com.evderex.genialwriting2;

public interface DismissListener {
	public abstract void onDismiss();
}

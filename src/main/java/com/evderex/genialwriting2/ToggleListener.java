/*
 * Callback reporting whether the UI is displayed and whether the pen is down.
 */
package com.evderex.genialwriting2;

public interface ToggleListener {

	void onPenStateChanged(boolean uiDisplayed, boolean penDown);
	
}

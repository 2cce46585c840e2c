package com.evderex.genialwriting2;

public interface ToggleListener {

	void onPenStateChanged(boolean isMainScreen, boolean willAnimate);
	
}

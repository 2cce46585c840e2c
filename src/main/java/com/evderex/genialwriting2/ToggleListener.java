package com.evderex.genialwriting2;

public interface ToggleListener {

	void onToggle(boolean isMainScreen, boolean willAnimate);
	
}

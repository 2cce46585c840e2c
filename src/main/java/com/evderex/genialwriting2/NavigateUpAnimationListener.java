/*
 * Clears the title as the animation starts and loads the root folder on repeat.
 */
package com.evderex.genialwriting2;

import android.view.animation.Animation;

class NavigateUpAnimationListener implements Animation.AnimationListener
{
	final HomeActivity activity;

	NavigateUpAnimationListener(HomeActivity parent) {
		this.activity = parent;
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
		// A longer path, e.g. /r/a against root /r, is a subfolder; at root later repeats do
		// nothing.
		if(activity.currentPath.length() > activity.rootPath.length()) {
			activity.loadFolder(activity.rootPath);
		}
	}

	@Override
	public void onAnimationStart(Animation animation) {
		activity.titleView.setText("");
	}

	@Override
	public void onAnimationEnd(Animation animation) { }
}

/*
 * Opens the selected note once its animation ends, or hands it to the widget when the activity was
 * started for a widget.
 */
package com.evderex.genialwriting2;

import android.appwidget.AppWidgetManager;
import android.view.animation.Animation;
import android.widget.Toast;

import com.evderex.genialwriting2.dropbox.DropboxCargadorService;

class OpenAfterAnimationListener implements Animation.AnimationListener 
{
	final HomeActivity activity;

	OpenAfterAnimationListener(HomeActivity parent) {
		this.activity = parent;
	}

	@Override
	public void onAnimationStart(Animation animation) { }

	@Override
	public void onAnimationRepeat(Animation animation) { }
	
	@Override
	public void onAnimationEnd(Animation animation) {
		// Nothing happens if the selection was cleared during the animation.
		if(activity.selectedView == null)
			return;
		
		// No widget id means a normal open; a note whose status is 2 only shows a message and
		// stays closed.
		if(activity.appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) 
		{
			if(activity.selectedView instanceof GwNoteItemView 
					&& 2 == ((GwNoteItemView)activity.selectedView).getStatus()) 
			{
				Toast.makeText(activity.getApplicationContext(), 
				2131099738, Toast.LENGTH_LONG).show();
			} 
			else 
			{
				DropboxCargadorService.stopSync(activity);
				activity.openPaper(activity.selectedView);
			}
		} 
		else 
		{			
			activity.selectNoteForWidget(activity.selectedView);
		}
	}
}

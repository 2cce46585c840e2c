/*
 * Renders widgets on the IntentService worker thread, passing each intent's extras from onUpdate
 * to NoteWidgetProviderBase.updateWidget.
 */
package com.evderex.genialwriting2.widget;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;

public final class UpdateWidgetService extends IntentService {
	
	public UpdateWidgetService() {
		super("WidgetService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (null != intent) {
			Bundle extras = intent.getExtras();
			if (null != extras) {
				// Missing extras become 0, null and false, and reach updateWidget as they are.
				int appWidgetId = extras.getInt("AppWidgetId");
				String path = extras.getString("Path");
				String filename = extras.getString("FileName");
				boolean drawFrame = extras.getBoolean("UseFreeStyleFrame");
				NoteWidgetProviderBase.updateWidget(getApplicationContext(), appWidgetId, path, filename, drawFrame);
			}
		}
	}
}

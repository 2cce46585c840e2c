/*
 * Turns a list of Dropbox revision entries, sent as message 10, into a single-choice dialog whose
 * rows show each revision's time and size. The activity is held weakly, so messages arriving after
 * it is gone are dropped. selectedIndex is written by SelectedIndexListener and read by
 * OpenSelectedEntryListener.
 */
package com.evderex.genialwriting2;

import android.app.AlertDialog;
import android.os.Handler;
import android.os.Message;

import com.dropbox.client2.DropboxAPI.Entry;
import com.evderex.genialwriting2.dropbox.DropboxCargadorService;

import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

class EntryListHandler extends Handler 
{
	int selectedIndex = -1;
	private WeakReference activityRef = null;

	EntryListHandler(HomeActivity activity) {
		activityRef = new WeakReference(activity);
	}

	@Override
	public void handleMessage(Message msg) 
	{
		HomeActivity activity = (HomeActivity) activityRef.get();
		if(null != activity && msg.what == 10) {
			if(msg.obj == null) return;
			@SuppressWarnings("unchecked")
			List<Entry> entries = (List<Entry>) msg.obj;
			if(entries != null) {
				int count = entries.size();
				if(count > 0) {
					// Parses modified in a fixed US-locale pattern and reprints it in the default
					// date-time style; on ParseException the raw string is kept.
					SimpleDateFormat parser = new SimpleDateFormat(
							"EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
					// Row i labels entries.get(i), and the confirm listener relies on that
					// pairing.
					String[] items = new String[count];
					int index = 0;
					for(Entry entry: entries) {
						DropboxCargadorService.handleEntry(entry);
						try {
							items[index] = DateFormat.getDateTimeInstance().format(
									parser.parse(entry.modified)) + "  " + 
									HomeActivity.formatFileSize(entry.bytes);
						} catch (ParseException e) {
							items[index] = entry.modified + "  " + 
							HomeActivity.formatFileSize(entry.bytes);
						}
						index ++;
					}
					// Matches the row checked at start, so confirming without a tap picks the
					// first entry.
					selectedIndex = 0;
					new AlertDialog.Builder(activity)
					.setIcon(2130837505)
					.setTitle(activity.getString(2131099743, 
							entries.get(0).path))
					.setSingleChoiceItems(items, 0, new SelectedIndexListener(this))
					.setPositiveButton(2131099739,
							new OpenSelectedEntryListener(this, activity, entries, items))
					.setNegativeButton(android.R.string.cancel, null)
					.create().show();
				}
			}
		}
	}
}

/*
 * Copies old-version notes and folders, one ImportItem at a time in the background, to the same
 * path under the new root, reporting to the activity's progress bar and list. Each item goes to
 * importing, then to imported, duplicate or error, with a progress update after each change so its
 * row redraws. The activity's cancelled flag is polled between items, and the result tells
 * onPostExecute whether the run was cancelled.
 */
package com.evderex.genialwriting2;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;

import com.evderex.genialwriting2.cache.CellDocument;
import com.evderex.genialwriting2.cache.LayoutItem;

import java.io.File;
import java.util.ArrayList;

class ImportFilesTask extends AsyncTask<ArrayList<ImportItem>, Integer, Long> 
{
	final ImportOldVerActivity activity;

	ImportFilesTask(ImportOldVerActivity parent) {
		super();
		this.activity = parent;
	}

	@Override
	protected Long doInBackground(ArrayList<ImportItem>... params) 
	{
		ArrayList<ImportItem> items = params[0];
		int num_files = items.size();

		LayoutItem.applyScale(0, true);
		// A source like /sd/GenialWriting/a becomes /sd/GenialWriting2/a; only the first match is
		// replaced.
		String old_root = File.separator + "GenialWriting" + File.separator;
		String new_root = File.separator + "GenialWriting2" + File.separator;
		
		int imageWidth = UiHelper.pageThumbWidth;
		// Both buffers are shared by every export and recycled after the loop; the page is 1.25
		// times as tall as wide, e.g. 200 by 250.
		Bitmap pageBuff = Bitmap.createBitmap(imageWidth, 
				(int) (imageWidth * 1.25f), Bitmap.Config.ARGB_8888);

		int thumbWidth = UiHelper.minScreenSide;
		Bitmap tmbBuff = Bitmap.createBitmap(thumbWidth, UiHelper.stripThumbHeight, Bitmap.Config.ARGB_8888);
		
		Resources res = activity.getResources();
		for(int i = 0; i < num_files; i ++) {
			if(activity.cancelled)
				break;
			
			ImportItem item = items.get(i);
			// status: 2 importing, 3 duplicated, 1 imported, -1 error
			item.status = 2;
			publishProgress(i);

			String source = item.path;
			String target = source.replaceFirst(old_root, new_root);
			boolean succ;
			
			if(!item.isDirectory) {
				succ = FileUtils.fileExists(target);
				if(!succ) {
					// Cuts the last four characters off the title, so titles need at least four.
					succ = CellDocument.exportWithThumbnails(res, 
							item.title.substring(0, item.title.length() -  4), 
							source, target, pageBuff, tmbBuff);
				} else {
					item.status = 3;
				}
			} else {
				succ = FileUtils.dirExists(target);
				if(!succ) {
					succ = FileUtils.makeDir(target);
				} else {
					item.status = 3;
				}
			}
			
			if(item.status != 3)
				item.status = succ? 1 : -1;
			publishProgress(i);
		}
		if(pageBuff != null) {
			pageBuff.recycle();
		}
		if(tmbBuff != null) {
			tmbBuff.recycle();
		}
		return (long)(activity.cancelled? -1 : 1);
	}

	@Override
	protected void onPostExecute(Long result) {
		if(result == 1) {
			activity.showImportStopped();
		}
	}

	@Override
	protected void onProgressUpdate(Integer... index)
	{
		int position = index[0];
		if(activity.progressBar != null)
			activity.progressBar.setProgress(position + 1);
		if(activity.listView != null) {
			activity.listView.invalidateViews();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
				activity.listView.smoothScrollToPosition(position + 1);
			}
		}
	}
}

/*
 * Loads a folder into the import activity, then sends message 1 so ImportProgressHandler refreshes
 * its list, unless importHandler is null.
 */
package com.evderex.genialwriting2;

class ImportFileRunnable implements Runnable 
{
	final ImportOldVerActivity activity;

	final String path;

	ImportFileRunnable(ImportOldVerActivity parent, String path) {
		this.activity = parent;
		this.path = path;
	}

	@Override
	public void run()
	{
		activity.loadFolder(path);
		if(activity.importHandler != null)
			activity.importHandler.sendEmptyMessage(1);
	}
}

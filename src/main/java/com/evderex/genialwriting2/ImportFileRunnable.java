package com.evderex.genialwriting2;

/**
 * Loads the given folder, then sends message 1 so the list refreshes.
 */
class ImportFileRunnable implements Runnable 
{
	final ImportOldVerActivity activity;

	final String message;

	ImportFileRunnable(ImportOldVerActivity parent, String message) {
		this.activity = parent;
		this.message = message;
	}

	@Override
	public void run()
	{
		activity.loadFolder(message);
		if(activity.importHandler != null)
			activity.importHandler.sendEmptyMessage(1);
	}
}

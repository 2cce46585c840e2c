package com.evderex.genialwriting2;

import android.content.DialogInterface;

/**
 * Any button on this dialog cancels the import.
 */
class ImportConfirmListener implements DialogInterface.OnClickListener
{
	final ImportOldVerActivity activity;

	ImportConfirmListener(ImportOldVerActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		activity.cancelImport();
	}
}

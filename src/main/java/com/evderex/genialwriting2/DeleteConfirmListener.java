package com.evderex.genialwriting2;

import android.content.DialogInterface;

import com.evderex.genialwriting2.dropbox.DropboxCargadorService;

class DeleteConfirmListener implements DialogInterface.OnClickListener
{
  final PaperActivity activity;
  
  DeleteConfirmListener(PaperActivity activity)
  {
    this.activity = activity;
  }
  
  @Override
  public void onClick(DialogInterface dialog, int which)
  {
    // The content is copied to the clipboard before anything is deleted.
    activity.paperView.copyToClipboard(activity.getApplicationContext());

    // RESULT_MERGE_NOTE and the queued remote deletion happen only if the file delete succeeded. Unsaved
    // documents are just marked clean. The activity finishes in every case.
    if (activity.fileName != null)
    {
      if (FileUtils.deleteFile(activity.getFilePath()))
      {
        activity.setResult(PaperActivity.RESULT_MERGE_NOTE, null);
        activity.paperView.markClean();
        
        DropboxCargadorService.queueDeletion(activity, 
            activity.getFilePath());
      }
    }
    else
      activity.paperView.markClean();
    activity.finish();
  }
}

/*
 * Background job that copies the paper to the clipboard and saves the document, queuing a Dropbox
 * upload only when saveDocument returns 1. The progress dialog closes and the activity finishes
 * whatever the save returned.
 */
package com.evderex.genialwriting2;

import com.evderex.genialwriting2.dropbox.DropboxCargadorService;

class SaveAndFinishTask implements Runnable
{
  final PaperActivity activity;
  
  SaveAndFinishTask(PaperActivity activity)
  {
    this.activity = activity;
  }
  
  @Override
  public void run()
  {
    activity.paperView.copyToClipboard(activity.getApplicationContext());
    if (1 == activity.paperView.saveDocument(activity.getFilePath()))
    {
      DropboxCargadorService.queueUpload(activity, activity.getFilePath());
    }

    activity.dismissProgress();
    activity.finishWithResult();
  }
}

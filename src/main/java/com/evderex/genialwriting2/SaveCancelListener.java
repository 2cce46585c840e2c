/*
 * On dialog cancel, starts the background save-to-storage task if a pending path was chosen;
 * without one, cancelling does nothing.
 */
package com.evderex.genialwriting2;

import android.content.DialogInterface;

class SaveCancelListener implements DialogInterface.OnCancelListener
{
  final PaperActivity activity;
  
  SaveCancelListener(PaperActivity activity)
  {
    this.activity = activity;
  }
  
  @Override
  public void onCancel(DialogInterface dialog)
  {
    if (activity.pendingPath != null)
      activity.runBackgroundTask(PaperActivity.TASK_SAVE_TO_STORAGE, null);
  }
}

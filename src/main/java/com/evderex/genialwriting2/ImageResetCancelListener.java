package com.evderex.genialwriting2;

import android.content.DialogInterface;

class ImageResetCancelListener implements DialogInterface.OnCancelListener
{
  final PaperActivity activity;
  
  ImageResetCancelListener(PaperActivity activity)
  {
    this.activity = activity;
  }
  
  @Override
  public void onCancel(DialogInterface dialog)
  {
    // Restores the overflow icon to match autoHide once the dialog is cancelled.
    activity.menuButton.setImageResource(AppSettings.autoHide ? 
        R.drawable.ic_action_overflow_on : R.drawable.ic_action_overflow_off);
  }
}

/*
 * Closes the activity when the dialog it is attached to is cancelled, whether by the back key or
 * by cancel().
 */
package com.evderex.genialwriting2;

import android.content.DialogInterface;

class FinishCancelListener implements DialogInterface.OnCancelListener
{
  final PaperActivity activity;
  
  FinishCancelListener(PaperActivity activity)
  {
    this.activity = activity;
  }
  
  @Override
  public void onCancel(DialogInterface dialog)
  {
    activity.finish();
  }
}

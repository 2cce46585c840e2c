package com.evderex.genialwriting2;

import android.content.DialogInterface;

/**
 * Cancelling the dialog finishes the activity.
 */
class FinishOnCancelListener2 implements DialogInterface.OnCancelListener
{
  final PaperActivity activity;
  
  FinishOnCancelListener2(PaperActivity activity)
  {
    this.activity = activity;
  }
  
  @Override
  public void onCancel(DialogInterface dialog)
  {
    activity.finish();
  }
}

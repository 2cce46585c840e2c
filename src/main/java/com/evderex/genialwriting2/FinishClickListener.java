/*
 * Closes the activity when any button of the dialog it is attached to is clicked; which button it
 * was is not checked.
 */
package com.evderex.genialwriting2;

import android.content.DialogInterface;

class FinishClickListener implements DialogInterface.OnClickListener
{
  final PaperActivity activity;
  
  FinishClickListener(PaperActivity activity)
  {
    this.activity = activity;
  }
  
  @Override
  public void onClick(DialogInterface dialog, int which)
  {
    activity.finish();
  }
}

/*
 * Dialog button handler that cancels the clicked dialog, so any cancel listener on that dialog
 * then runs.
 */
package com.evderex.genialwriting2;

import android.content.DialogInterface;

class CancelClickListener implements DialogInterface.OnClickListener
{
  final PaperActivity activity;
  
  CancelClickListener(PaperActivity activity)
  {
    this.activity = activity;
  }
  
  @Override
  public void onClick(DialogInterface dialog, int which)
  {
    dialog.cancel();
  }
}

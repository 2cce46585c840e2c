/*
 * Dialog button handler that calls the activity's refreshPaper(true) for whichever button is
 * clicked.
 */
package com.evderex.genialwriting2;

import android.content.DialogInterface;

class RefreshClickListener implements DialogInterface.OnClickListener
{
  final PaperActivity activity;
  
  RefreshClickListener(PaperActivity activity)
  {
    this.activity = activity;
  }
  
  @Override
  public void onClick(DialogInterface dialog, int which)
  {
    activity.refreshPaper(true);
  }
}

/*
 * On dialog dismissal, posts message 410 to the activity's handler with a 100 ms delay, but only
 * when refreshOnDismiss is true; otherwise dismissal does nothing here.
 */
package com.evderex.genialwriting2;

import android.content.DialogInterface;

class KeyboardOnDismissListener implements DialogInterface.OnDismissListener
{
  final PaperActivity activity;
  final boolean refreshOnDismiss;

  KeyboardOnDismissListener(PaperActivity activity, boolean refreshOnDismiss)
  {
    this.activity = activity;
    this.refreshOnDismiss = refreshOnDismiss;
  }
  
  @Override
  public void onDismiss(DialogInterface dialog)
  {
    if (refreshOnDismiss)
      activity.handler.sendEmptyMessageDelayed(410, 100);
  }
}

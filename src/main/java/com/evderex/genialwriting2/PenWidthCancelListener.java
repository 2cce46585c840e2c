package com.evderex.genialwriting2;

import android.content.DialogInterface;

/**
 * Stores the dialog's width in the selected 1-based slot and updates that button and the pen.
 * penWidthIndex must lie within 1 and the array length.
 */
class PenWidthCancelListener implements DialogInterface.OnCancelListener
{
  final PaperActivity activity;

  PenWidthCancelListener(PaperActivity activity)
  {
    this.activity = activity;
  }
  
  @Override
  public void onCancel(DialogInterface dlg)
  {
    PenWidthDialog dialog = (PenWidthDialog)dlg;
    int width = dialog.penWidth; 
    int slot = AppSettings.penWidthIndex - 1;
    AppSettings.penWidths[slot] = width;
    activity.penWidthButtons[slot].setPenWidth(width);
    activity.writeArea.setPenWidth(width);
  }
}

/*
 * Applies the palette's selected colour to the cover preview and redraws it. Nothing happens while
 * the cover shows its deathNote style, or when the selection is 0 because the touch hit no swatch.
 */
package com.evderex.genialwriting2;

import android.view.View;

class ColorPaletteClickListener implements View.OnClickListener
{
  final NotebookNameDialog dialog;

  ColorPaletteClickListener(NotebookNameDialog dialog)
  {
    this.dialog = dialog;
  }

  @Override
  public void onClick(View view)
  {
    if (!dialog.cover.deathNote)
    {
      int color = dialog.palette.getSelectedColor();
      if (color != 0)
      {
        dialog.cover.setColor(color);
        dialog.cover.invalidate();
      }
    }
  }
}

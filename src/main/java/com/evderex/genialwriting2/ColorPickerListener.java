package com.evderex.genialwriting2;

class ColorPickerListener implements ColorSelectListener
{
  final PaperActivity activity;
  
  ColorPickerListener(PaperActivity activity)
  {
    this.activity = activity;
  }
  
  @Override
  public void onColorSelected(int color)
  {
    // penColorIndex is 1-based. Slots 1..3 store the colour; any other value only sets the pen
    // colour.
    int slot = AppSettings.penColorIndex - 1;
    if (slot >= 0 && slot < 3)
    {
      activity.colorButtons[slot].setColor(color);
      AppSettings.penColors[slot] = color;
    }
    activity.writeArea.setPenColor(color);
  }
}

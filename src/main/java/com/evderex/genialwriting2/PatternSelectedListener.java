/*
 * Keeps the cover preview in step with the pattern spinner: the selected position becomes the
 * pattern type and the cover redraws. An empty selection leaves the cover as it is.
 */
package com.evderex.genialwriting2;

import android.view.View;
import android.widget.AdapterView;

class PatternSelectedListener implements AdapterView.OnItemSelectedListener
{
  final NotebookNameDialog dialog;
  
  PatternSelectedListener(NotebookNameDialog dialog)
  {
    this.dialog = dialog;
  }
  
  @Override
  public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
  {
    dialog.cover.setPatternType(position);
    dialog.cover.invalidate();
  }

  @Override
  public void onNothingSelected(AdapterView<?> parent)
  {
  }
}

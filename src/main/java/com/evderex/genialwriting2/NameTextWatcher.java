/*
 * Watches the name field of a new notebook. When the text is exactly "Death Note", the cover
 * switches to that style in black with pattern 0. When the text moves away from it, the cover gets
 * an empty style title, the palette's selected colour and the dialog's pattern. Only
 * afterTextChanged acts, and it reads the field itself, not the Editable.
 */
package com.evderex.genialwriting2;

import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;

class NameTextWatcher implements TextWatcher
{
  final NotebookNameDialog dialog;
  
  NameTextWatcher(NotebookNameDialog dialog)
  {
    this.dialog = dialog;
  }
  
  @Override
  public void beforeTextChanged(CharSequence s, int start, int count, int after)
  {
  }

  @Override
  public void onTextChanged(CharSequence s, int start, int before, int count)
  {
  }

  @Override
  public void afterTextChanged(Editable e)
  {
    String text = dialog.nameEdit.getText().toString();
    if (text.equals("Death Note"))
    {
      dialog.cover.setStyle(text, 
          Color.BLACK, 0 /*pattern*/);
      dialog.cover.invalidate();
    }
    else if (dialog.cover.deathNote)
    {
      dialog.cover.setStyle("", 
          dialog.palette.getSelectedColor(), dialog.patternType);
      dialog.cover.invalidate();
    }
  }
}

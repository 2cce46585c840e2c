/*
 * Handles the OK press. An empty name only shows an error. For an existing notebook with unchanged
 * name, colour and pattern, the dialog just closes. Otherwise the folder path built from all three
 * must not exist. A new notebook then goes through checkName, which creates the folder; an edited
 * one only sets nameConfirmed and closes.
 */
package com.evderex.genialwriting2;

import android.content.Context;
import android.view.View;

import java.io.File;

class SaveClickListener implements View.OnClickListener
{
  final NotebookNameDialog dialog;

  SaveClickListener(NotebookNameDialog dialog)
  {
    this.dialog = dialog;
  }
  
  @Override
  public void onClick(View view)
  {
    final Context context = dialog.getContext();
    if (dialog.nameEdit.length() == 0)
    {
      dialog.nameEdit.setError(context.getText(R.string.enter_name));
    }
    else
    {
      String name = dialog.nameEdit.getText().toString();
      int color = dialog.cover.color;
      int pattern = dialog.cover.patternType;
      boolean dirty = true;
      boolean rename = false;

      if (dialog.name != null)
      {
        // Name, colour and pattern together form the folder label, so a change to any of them
        // counts as a rename.
        if (name.equals(dialog.name) 
            && dialog.color == color && dialog.patternType == pattern)
          dirty = false;
        else
          rename = true;
        if (!dirty)
        {
          dialog.dismiss();
          return;
        }
      }

      // Rename if name is changed and name is valid.
      final String path = LicenseHelper.getStoragePath() 
          + File.separator + NotebookCover.formatLabel(name, color, pattern);
      // A folder already holding that label blocks both cases and leaves the dialog's stored
      // values untouched.
      if (!FileUtils.fileExists(path))
      {
        dialog.name = name;
        dialog.color = color;
        dialog.patternType = pattern;
        if (rename)
        {
          dialog.nameConfirmed = true;
          dialog.dismiss();
        }
        else
          dialog.checkName(path);
      }
      else
        dialog.nameEdit.setError(context.getText(R.string.name_taken));
    }    
  }
}

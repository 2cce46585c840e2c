/*
 * Stores the chosen path as the activity's pendingPath and always accepts by returning true.
 * Before that it counts notes for a folder, or queries the count of ZGW files otherwise.
 */
package com.evderex.genialwriting2;

class FileSaveCallback implements SelectionListener
{
  final PaperActivity activity;
  
  FileSaveCallback(PaperActivity activity)
  {
    this.activity = activity;
  }
  
  @Override
  public boolean onSelect(boolean toFolder, String path)
  {
    if (toFolder)
      AppSettings.countNotes(path);
    else
      FileUtils.queryFileCount(path, "ZGW");
      
    activity.pendingPath = path;
    return true;
  }
}

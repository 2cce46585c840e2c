package com.evderex.genialwriting2;

class FileSaveCallback implements SelectionListener
{
  final PaperActivity activity;
  
  FileSaveCallback(PaperActivity activity)
  {
    this.activity = activity;
  }
  
  @Override
  public boolean onSelect(boolean cloudFile, String path)
  {
    if (cloudFile)
      AppSettings.countNotes(path);
    else
      FileUtils.queryFileCount(path, "ZGW");
      
    activity.pendingPath = path;
    return true;
  }
}

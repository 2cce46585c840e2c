/*
 * Runnable that calls the activity's saveToStorage on whatever thread runs it.
 */
package com.evderex.genialwriting2;

class SaveToStorageTask implements Runnable
{
  final PaperActivity activity;
  
  SaveToStorageTask(PaperActivity activity)
  {
    this.activity = activity;
  }
  
  @Override
  public void run()
  {
    activity.saveToStorage();
  }
}

package com.evderex.genialwriting2;

/**
 * Runnable that calls saveToStorage on whatever thread runs it.
 */
class ReloadTask implements Runnable
{
  final PaperActivity activity;
  
  ReloadTask(PaperActivity activity)
  {
    this.activity = activity;
  }
  
  @Override
  public void run()
  {
    activity.saveToStorage();
  }
}

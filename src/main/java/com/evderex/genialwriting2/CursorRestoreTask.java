package com.evderex.genialwriting2;

/**
 * Loads the document, then restores clipboard content and cursor position. Success is reported
 * through the handler only once the view is shown; a load failure is reported at once.
 */
class CursorRestoreTask implements Runnable
{
  final PaperActivity activity;

  CursorRestoreTask(PaperActivity activity)
  {
    this.activity = activity;
  }
  
  @Override
  public void run()
  {
    PaperView paperView = activity.paperView;
    int messageId;
    if (paperView.loadDocument(activity.getFilePath()))
    {
      paperView.restoreFromClipboard();
      paperView.setCursorPosition(activity.savedPosition);
      messageId = 301; // loaded
      while (!paperView.isShown())
      {
        // A screen that is closing never shows the view: nothing is reported to it.
        if (activity.isFinishing())
          return;
        try
        {
          // Polls every 50 ms. An interrupt ends the task.
          Thread.sleep(50);
        }
        catch (InterruptedException e)
        {
          return;
        }
      }
    }
    else
      messageId = 300; // loading failed
    activity.handler.sendEmptyMessage(messageId);
  }
}

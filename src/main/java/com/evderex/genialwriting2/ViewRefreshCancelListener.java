package com.evderex.genialwriting2;

import android.content.DialogInterface;

import com.evderex.genialwriting2.cache.CellDocument;

class ViewRefreshCancelListener implements DialogInterface.OnCancelListener
{
  final PaperActivity activity;
  
  ViewRefreshCancelListener(PaperActivity activity)
  {
    this.activity = activity;
  }
  
  /**
   * Applies the settings dialog on cancel: line spacing, language and theme, each redrawn only when it
   * reports a change.
   */
  @Override
  public void onCancel(DialogInterface dlg)
  {
    PenSettingsDialog dialog = (PenSettingsDialog)dlg;
    PaperView view = activity.paperView;
    if (view.setLineSpacing(AppSettings.lineSpacingLevel))
    {
      view.refreshView();
    }
    // Swaps both action icons between the text and eraser forms when setLanguage accepts the
    // selected language.
    if (view.setLanguage(AppSettings.languageType))
    {
      view.refreshView();
      final boolean leftToRight = AppSettings.languageType != CellDocument.LANGUAGE_ARABIC;
      activity.backspaceButton.setImageResource(leftToRight ? 
          R.drawable.ic_action_abc : R.drawable.ic_action_erase);
      activity.newlineButton.setImageResource(leftToRight ? 
          R.drawable.ic_action_abc_left : R.drawable.ic_action_erase_left);
      // Only size classes 0 and 1 rebuild the toolbar, for the current orientation and depending
      // on whether adView exists.
      if (UiHelper.sizeClass < 2) // Adaptive action bar.
      {
        boolean landscape = UiHelper.screenWidth > UiHelper.screenHeight;
        activity.layoutToolbar(activity.sideLayout,
            landscape, false, activity.adView != null);
      }
    }
    // The background is reapplied only when the theme actually changed.
    if (view.setPattern(dialog.getSelectedIndex()))
      activity.applyBackground();
  }
}

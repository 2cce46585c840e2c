/*
 * Cancel listener that finishes the given MainActivity, so cancelling the dialog also closes that
 * activity.
 */
package com.evderex.genialwriting2;

import android.content.DialogInterface;

class FinishOnCancelListener implements DialogInterface.OnCancelListener
{
    final MainActivity activity;

    FinishOnCancelListener(MainActivity act)
    {
        activity = act;
    }

    public void onCancel(DialogInterface dialog)
    {
        activity.finish();
    }
}

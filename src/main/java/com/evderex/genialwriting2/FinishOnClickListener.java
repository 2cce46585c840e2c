/*
 * Dialog button handler that finishes MainActivity whichever button was pressed.
 */
package com.evderex.genialwriting2;

import android.content.DialogInterface;

class FinishOnClickListener implements DialogInterface.OnClickListener
{
    final MainActivity activity;
    
    FinishOnClickListener(MainActivity act)
    {
        activity = act;
    }

    public void onClick(DialogInterface dialog, int which) 
    {
        activity.finish();
    }
}

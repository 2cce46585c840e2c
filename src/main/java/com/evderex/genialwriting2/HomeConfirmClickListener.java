/*
 * Starts the import of old-version notes when the confirm dialog's button is pressed; which button
 * was pressed is not checked.
 */
package com.evderex.genialwriting2;

import android.content.DialogInterface;

class HomeConfirmClickListener implements DialogInterface.OnClickListener {

    final HomeActivity activity;
    
    HomeConfirmClickListener(HomeActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public void onClick(DialogInterface dialogInterface, int whichButton) {
        activity.openImportOldVersion();
    }   
       
}

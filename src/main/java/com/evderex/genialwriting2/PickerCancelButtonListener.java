/*
 * Closes the folder picker with dismiss when its cancel button is pressed, without calling the
 * selection callback.
 */
package com.evderex.genialwriting2;

import android.view.View;

class PickerCancelButtonListener implements View.OnClickListener {

    final FolderPickerDialog dialog;

    PickerCancelButtonListener(FolderPickerDialog dialog) {
        this.dialog = dialog;
    }
    
    @Override
    public void onClick(View view) {
        dialog.dismiss();
    }
}

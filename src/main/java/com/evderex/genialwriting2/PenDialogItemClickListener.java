/*
 * Handles swatch-grid clicks: the clicked cell's id, which PenGridAdapter sets to its position,
 * becomes the dialog's selectedIndex, and the dialog is cancelled.
 */
package com.evderex.genialwriting2;

import android.view.View;
import android.widget.AdapterView;

class PenDialogItemClickListener implements AdapterView.OnItemClickListener {
    
    final PenSettingsDialog dialog;
    
    PenDialogItemClickListener(PenSettingsDialog d) {
        this.dialog = d;
    }
    
    @Override
    public void onItemClick(AdapterView parent, View v, int position, long id) {
        v.setSelected(true);
        dialog.selectedIndex = v.getId();
        dialog.cancel();
    }
}

/*
 * Reports a tapped picker row to the selection callback, and closes the picker when the callback
 * accepts the choice.
 */
package com.evderex.genialwriting2;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

class PickerItemClickListener implements AdapterView.OnItemClickListener {

    final FolderPickerDialog picker;
    final SelectionListener selectionListener;

    PickerItemClickListener(FolderPickerDialog picker, SelectionListener callback) {
        this.picker = picker;
        this.selectionListener  = callback;
    }
    
    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        SelectionListener listener = selectionListener;
        // Without a callback, clicks are ignored.
        if (null != listener) {
            ListView listView = picker.listView;
            PickerAdapter adapter = (PickerAdapter)listView.getAdapter();
            PickerItem selected = adapter.getItemAt(position);
            // Color index 0 marks the root entry or a "(0)" bundle, which are reported as a plain
            // folder.
            boolean isFolder = 0 == selected.colorIndex;

            // Returning false keeps the picker open for another choice.
            if (listener.onSelect(isFolder, selected.path)) {
                picker.cancel();
            }
        }
    }
}

/*
 * Passes the scan-finished message to the picker on the thread whose looper the handler was
 * created on.
 */
package com.evderex.genialwriting2;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

class PickerHandler extends Handler {
    private WeakReference reference = null;
    
    PickerHandler(FolderPickerDialog dialog) {
        super();
        reference = new WeakReference(dialog);
    }

    @Override
    public void handleMessage(Message msg) {
        // The dialog is held weakly so a queued message doesn't keep a closed dialog alive. A
        // collected dialog, or any code other than 1000, is ignored.
        FolderPickerDialog dialog = (FolderPickerDialog)reference.get();
        if (null != dialog) {
            if (msg.what == 1000) {
                dialog.updateView();
            }
        }
    }
}

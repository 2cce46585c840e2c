package com.evderex.genialwriting2;

/**
 * Scans on a background thread, then posts what 1000 so the list is built on the handler's thread.
 */
class FolderLoadTask implements Runnable {

    final FolderPickerDialog dialog;
    final String folderPath;
    
    FolderLoadTask(FolderPickerDialog dialog, String folderPath) {
        this.dialog = dialog;
        this.folderPath = folderPath;
    }
    
    @Override
    public void run() {
        dialog.scanDirectory(folderPath);
        // The handler is dropped when the dialog is closed during the scan.
        PickerHandler handler = dialog.handler;
        if (handler != null) {
            handler.sendEmptyMessage(1000);
        }
    }
   
}

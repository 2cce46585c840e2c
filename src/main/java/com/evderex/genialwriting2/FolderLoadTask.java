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
        dialog.handler.sendEmptyMessage(1000);
    }
   
}

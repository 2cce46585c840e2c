/*
 * Holds one picker row: its display name, folder path and color index.
 */
package com.evderex.genialwriting2;

final class PickerItem {
    
    public String title;
    public String path;
    public int colorIndex;
    
    PickerItem(FolderPickerDialog dialog) {
    }

}

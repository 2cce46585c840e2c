/*
 * Receives the picked folder path; returning true closes the picker.
 */
package com.evderex.genialwriting2;

public interface SelectionListener {
    boolean onSelect(boolean toFolder, String folderPath);
}

/*
 * A one-method callback for recomputing which controls are visible; PaperVisibilityUpdater
 * implements it for the undo button.
 */
package com.evderex.genialwriting2;

public interface VisibilityListener {
    void refreshVisibility();
}

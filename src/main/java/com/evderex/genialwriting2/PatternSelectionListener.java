/*
 * Receives the pattern number picked in PatternPickerDialog, which is the view id minus 100.
 */
package com.evderex.genialwriting2;

public interface PatternSelectionListener {
	public void onPatternSelected(int patt_id);
}

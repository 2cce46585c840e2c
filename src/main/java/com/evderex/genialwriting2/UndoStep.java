package com.evderex.genialwriting2;

import com.evderex.genialwriting2.cache.LayoutItem;

/**
 * Holds an operation type and layout entry for the owning UndoStack.
 */
final class UndoStep {
	final UndoStack owner;

	int type;
	LayoutItem entry;

	UndoStep(UndoStack owner, int type, LayoutItem entry) {
		this.owner = owner;
		this.type = type;
		this.entry = entry;
	}
}

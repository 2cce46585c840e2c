package com.evderex.genialwriting2;

import com.evderex.genialwriting2.cache.LayoutItem;

/**
 * Holds a position and layout entry for the owning UndoStack.
 */
final class PendingOpen {
	final UndoStack owner;

	int position;
	LayoutItem entry;

	PendingOpen(UndoStack owner, int position, LayoutItem entry) {
		this.owner = owner;
		this.position = position;
		this.entry = entry;
	}
}

package com.evderex.genialwriting2;

/**
 * Held by a ZgwNotesListView for its items.
 */
final class NotesAdapter {
	final ZgwNotesListView list;

	NotesAdapter(ZgwNotesListView list) {
		this.list = list;
	}
}

package com.evderex.genialwriting2;

/**
 * Held by a ZgwNotesListView for its items.
 */
final class NotesAdapter {
	NotesAdapter(ZgwNotesListView list) {
	}
}

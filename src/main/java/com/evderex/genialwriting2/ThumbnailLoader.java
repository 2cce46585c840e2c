package com.evderex.genialwriting2;

import android.graphics.Bitmap;

import com.evderex.genialwriting2.cache.CellDocument;

import java.util.Vector;

/**
 * Loads the thumbnails of the given note items of a list off the UI thread and shows each one on
 * the UI thread. The items are taken and marked clean when the loader is made, so a later draw
 * pass does not queue them again.
 */
final class ThumbnailLoader implements Runnable {

	final ZgwNotesListView list;
	final Vector<GwNoteItemView> views = new Vector<GwNoteItemView>();
	final Vector<NoteRecord> notes = new Vector<NoteRecord>();

	ThumbnailLoader(ZgwNotesListView list, Vector<Integer> indices) {
		this.list = list;
		for (Integer index : indices) {
			final GwNoteItemView view = (GwNoteItemView)list.getChildAt(index);
			final NoteRecord ni = (NoteRecord)view.getTag();
			ni.dirty = false;
			views.add(view);
			notes.add(ni);
		}
	}

	@Override
	public void run() {
		final int style = list.listStyle;
		for (int i = 0; i < views.size(); ++i) {
			final GwNoteItemView view = views.get(i);
			final NoteRecord ni = notes.get(i);
			final Bitmap bitmap = CellDocument.loadThumbnail(ni.name, style);
			if (bitmap != null) {
				list.post(new Runnable() {
					public void run() {
						// The view may have been reused or removed meanwhile.
						if (view.getTag() == ni)
							ZgwNotesListView.replaceImage(view, bitmap);
					}
				});
			}
		}
	}
}

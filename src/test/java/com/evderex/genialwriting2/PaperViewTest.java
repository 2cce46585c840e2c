/*
 * Tests the PaperView rules the editor relies on, using a bare activity whose metrics UiHelper has
 * set up. Edits are made through the view's own methods, and text() reads back the cell list, with
 * '|' for type 0 cells, '_' for other non-character cells, and characters as they are. Two views
 * in one test share cut cells only through the clipboard file that copyToClipboard writes and
 * restoreFromClipboard reads. The static helpers countFittingLines and decodeSampledFile are
 * tested on their own.
 */
package com.evderex.genialwriting2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.evderex.genialwriting2.cache.BlockItem;
import com.evderex.genialwriting2.cache.CellDocument;
import com.evderex.genialwriting2.cache.CharItem;
import com.evderex.genialwriting2.cache.LayoutItem;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Rules of PaperView the editor jobs rest on: undo/redo groups, the paste buffer file, page fitting, the size an inserted image is decoded at. */
@RunWith(RobolectricTestRunner.class)
public class PaperViewTest {

	Activity activity;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Metrics must be set before any view is built, because row heights and bitmap limits come
		// from UiHelper.
		UiHelper.initMetrics(activity);
	}

	private PaperView newView() {
		// The listener is left empty because these tests never check visibility.
		return new PaperView(activity, new VisibilityListener() {
			public void refreshVisibility() {}
		});
	}

	private static String text(PaperView view) {
		StringBuilder sb = new StringBuilder();
		for (LayoutItem item : view.document.getCells())
			sb.append(item instanceof CharItem ? ((CharItem)item).getChar() : item.getType() == 0 ? '|' : '_');
		return sb.toString();
	}

	@Test
	public void undoAndRedoRestoreInsertionsAndBackspaces() {
		PaperView view = newView();
		// pushUndo starts the group that the typing below joins.
		view.pushUndo();
		view.insertSequence("ab");
		view.insertSpace();
		view.undo();					// the whole typing group goes
		assertEquals("", text(view));
		view.redo();
		assertEquals("ab_", text(view));
		// After redo the cursor is back after the three restored cells.
		assertEquals(3, view.getActiveCursor());

		view.backspace();
		view.backspace();
		assertEquals("a", text(view));
		view.pushUndo();
		view.insertSequence("x");		// typed after the backspaces: same group
		view.insertNewline();
		assertEquals("ax|", text(view));
		// One undo reverts both backspaces and the typing after them, returning to "ab_". After
		// that nothing is left to undo.
		view.undo();
		assertEquals("ab_", text(view));
		assertEquals(3, view.getActiveCursor());
		assertEquals(false, view.canUndo());
	}

	@Test
	public void cutAndPasteGoThroughTheClipboardFileToAnotherNote() {
		PaperView view = newView();
		view.pushUndo();
		view.insertSequence("hello");
		view.setCursorPosition(1);
		view.markSelection(true);
		view.setCursorPosition(3);
		view.markSelection(false);
		// Selecting 1 to 3 in "hello" takes "el", leaving "hlo".
		view.cutSelection();
		assertEquals("hlo", text(view));
		// Called after the cut, this still carries "el" to the other view, so the cut cells are
		// kept by the view until written out.
		view.copyToClipboard(activity);
		view.undo();
		assertEquals("hello", text(view));

		PaperView other = newView();
		other.restoreFromClipboard();
		// Two pastes give "elel", each leaving the cursor after what it inserted, ending at 4.
		other.paste();
		other.paste();
		assertEquals("elel", text(other));
		assertEquals(4, other.getActiveCursor());
	}

	@Test
	public void countFittingLinesCountsTheCellsOfWholeLines() {
		CellDocument doc = new CellDocument();
		String lines = "a|b|c|";
		for (int i = 0; i < lines.length(); i++) {
			char c = lines.charAt(i);
			// "a|b|c|" makes three lines of two cells each, every line ended by a BlockItem.
			doc.addCell(c == '|' ? new BlockItem() : new CharItem(c, 0xff000000, 0), i);
		}
		int rowHeight = UiHelper.scaleForSize(doc.getLineSpace(), UiHelper.iconSize);
		// 2.5 rows of height hold two whole lines, that is 4 cells. Exactly three rows hold all 6,
		// and half a row holds none.
		assertEquals(4, PaperView.countFittingLines(doc, 480, rowHeight * 2 + rowHeight / 2));
		assertEquals(6, PaperView.countFittingLines(doc, 480, rowHeight * 3));
		assertEquals(0, PaperView.countFittingLines(doc, 480, rowHeight / 2));
		doc.release();
	}

	@Test
	public void aWideImageIsDecodedBelowTwiceTheLimit() throws Exception {
		File wide = File.createTempFile("wide", ".png");
		// The source is twelve times the limit wide, and the decoded width must end up below twice
		// the limit.
		ImageIO.write(new BufferedImage(UiHelper.maxBitmapSize * 12, 20, BufferedImage.TYPE_INT_RGB), "png", wide);
		assertTrue(UiHelper.decodeSampledFile(wide.getPath()).getWidth() < UiHelper.maxBitmapSize * 2);
		wide.delete();
	}
}

/*
 * Checks ImportOldVerActivity, which lists notes and folders found in the GenialWriting folder of
 * external storage and imports chosen ones into GenialWriting2. Fixtures are version-1 notes
 * written by CellDocumentTest.writeV1. The activity fills its list and imports in the background,
 * so each test polls with WidgetTest.waitFor before asserting.
 */
package com.evderex.genialwriting2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.evderex.genialwriting2.cache.CellDocument;
import com.evderex.genialwriting2.cache.CellDocumentTest;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShadowLicenceAppAbsent.class)
public class ImportOldVerActivityTest {

	@Test
	public void importsCheckedOldNoteAndMarksDuplicate() throws Exception {
		File ext = Environment.getExternalStorageDirectory();
		File oldDir = new File(ext, "GenialWriting"), newDir = new File(ext, "GenialWriting2");
		oldDir.mkdirs();
		newDir.mkdirs();
		CellDocumentTest.writeV1(new File(oldDir, "a.zgw"));
		CellDocumentTest.writeV1(new File(oldDir, "b.zgw"));
		// b.zgw already exists in the new folder; its length is kept to show the import leaves
		// that file unchanged.
		CellDocumentTest.writeV1(new File(newDir, "b.zgw"));
		long before = new File(newDir, "b.zgw").length();

		final ImportOldVerActivity activity = Robolectric.buildActivity(ImportOldVerActivity.class).setup().get();
		WidgetTest.waitFor(() -> activity.listView.getAdapter() != null);
		assertEquals(2, activity.listView.getAdapter().getCount());
		activity.importButton.performClick();
		// The list order is not fixed, so the index of a.zgw is found first and b is the other
		// row.
		int ia = ((ImportItem) activity.files.get(0)).title.equals("a.zgw") ? 0 : 1;
		final ImportItem a = (ImportItem) activity.files.get(ia), b = (ImportItem) activity.files.get(1 - ia);
		// Statuses 0 and 2 are waited out; the final status is 1 for the imported note and 3 for
		// the one already present.
		WidgetTest.waitFor(() -> a.status != 0 && a.status != 2 && b.status != 0 && b.status != 2);

		assertEquals(1, a.status);
		assertEquals(3, b.status);
		assertEquals(before, new File(newDir, "b.zgw").length());
		String v2 = new File(newDir, "a.zgw").getPath();
		CellDocument doc = new CellDocument();
		// The imported copy opens with result 0, its cell types read "2103", two cells are cached,
		// and thumbnails 0 and 1 both load.
		assertEquals(0, doc.open(v2));
		assertEquals("2103", CellDocumentTest.types(doc));
		assertEquals(2, doc.cache.size());
		assertNotNull(CellDocument.loadThumbnail(v2, 0));
		assertNotNull(CellDocument.loadThumbnail(v2, 1));
		// The row for a.zgw shows the activity's shared checkedIcon bitmap in its view with id 3.
		LinearLayout row = (LinearLayout) activity.listView.getAdapter().getView(ia, null, activity.listView);
		assertSame(activity.checkedIcon, ((BitmapDrawable) ((ImageView) row.findViewById(3)).getDrawable()).getBitmap());
	}

	@Test
	public void folderWithNoNumberInItsBracketsIsListedByName() throws Exception {
		File oldDir = new File(Environment.getExternalStorageDirectory(), "GenialWriting");
		// A bracket with no number in it still lists the folder, titled by the text before the
		// bracket.
		new File(oldDir, "Notes(x)").mkdirs();
		final ImportOldVerActivity activity = Robolectric.buildActivity(ImportOldVerActivity.class).setup().get();
		WidgetTest.waitFor(() -> activity.listView.getAdapter() != null);
		assertEquals(1, activity.files.size());
		assertEquals("Notes", ((ImportItem) activity.files.get(0)).title);
	}

	@Test
	public void noOldFolderGivesEmptyList() throws Exception {
		final ImportOldVerActivity activity = Robolectric.buildActivity(ImportOldVerActivity.class).setup().get();
		// With no old folder, a toast is shown, no adapter is set and the file list stays empty.
		WidgetTest.waitFor(() -> ShadowToast.getLatestToast() != null);
		assertNotNull(ShadowToast.getLatestToast());
		assertNull(activity.listView.getAdapter());
		assertEquals(0, activity.files.size());
	}
}

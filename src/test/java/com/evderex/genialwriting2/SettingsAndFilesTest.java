/*
 * Checks that settings and note files behave as the rest of the app expects. Settings written into
 * the static AppSettings fields are saved, cleared, and read back through freshLoad. Note and
 * folder moves, renames and copies go through FileUtils on a temporary folder. The folder picker's
 * entries depend on which folder names are under the storage root, and a notebook password is
 * stored, read back by a fresh ItemInfo, and checked through InputPassDialog. Storage-root folders
 * created in one test stay on disk for the rest of the run.
 */
package com.evderex.genialwriting2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsAndFilesTest {

	private static void freshLoad(Context context) throws Exception {
		// The private static m_Preferences is cleared by reflection so that loadSettings starts
		// with no preferences object, as a new process would.
		Field prefs = AppSettings.class.getDeclaredField("m_Preferences");
		prefs.setAccessible(true);
		prefs.set(null, null);
		AppSettings.loadSettings(context);
	}

	@Test
	public void settingsWrittenByOneScreenAreReadBackByAFreshLoad() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		freshLoad(context);
		// The load also sets up screen metrics, which matters when nothing else has run before it,
		// such as a widget starting cold.
		assertTrue(UiHelper.itemHeight > 0); // metrics are set up for a cold widget start
		assertEquals("", AppSettings.productKey);

		// what the pen, colour, resize, language, spacing, edit-mode and home pattern screens write
		AppSettings.penWidthIndex = 2;
		AppSettings.penWidths[1] = 33;
		AppSettings.penColorIndex = 3;
		AppSettings.penColors[2] = 0xff123456;
		AppSettings.writeHeight = 300;
		AppSettings.bottomMargin = 40;
		AppSettings.languageType = 3;
		AppSettings.lineSpacingLevel = 2;
		AppSettings.autoHide = false;
		AppSettings.autoHideDelay = 1.5f;
		AppSettings.keepScreenOn = true;
		AppSettings.paperPattern = 4;
		AppSettings.listStyle = 1;
		// Persists the values set above through AppSettings' own save path.
		AppSettings.saveSettings(true, true);

		// New arrays and zeroed fields replace the saved values, so only a real read from
		// preferences brings them back.
		AppSettings.penWidths = new int[3];
		AppSettings.penColors = new int[3];
		AppSettings.writeHeight = AppSettings.bottomMargin = AppSettings.languageType = AppSettings.lineSpacingLevel = 0;
		AppSettings.paperPattern = AppSettings.listStyle = AppSettings.penWidthIndex = AppSettings.penColorIndex = 0;
		AppSettings.autoHide = true;
		AppSettings.keepScreenOn = false;
		freshLoad(context);

		assertEquals(2, AppSettings.penWidthIndex);
		assertEquals(33, AppSettings.penWidths[1]);
		assertEquals(3, AppSettings.penColorIndex);
		// With penColorIndex 3 the selected colour is read from slot 2, the value stored at
		// penColors[2].
		assertEquals(0xff123456, AppSettings.getSelectPenColor());
		assertEquals(300, AppSettings.writeHeight);
		assertEquals(40, AppSettings.bottomMargin);
		assertEquals(3, AppSettings.languageType);
		assertEquals(2, AppSettings.lineSpacingLevel);
		assertFalse(AppSettings.autoHide);
		assertEquals(1.5f, AppSettings.autoHideDelay, 0f);
		assertTrue(AppSettings.keepScreenOn);
		assertEquals(4, AppSettings.paperPattern);
		assertEquals(1, AppSettings.listStyle);
	}

	@Test
	public void fileRulesMoveIntoFolderRenameAndCopyOver() throws Exception {
		File root = Files.createTempDirectory("fu").toFile();
		String note = AppSettings.joinPath(root.getPath(), "1.ZGW");
		write(note, "new");
		String folder = AppSettings.joinPath(root.getPath(), "Book[1]");
		assertTrue(FileUtils.makeDir(folder));

		// a file is moved into the folder, keeping its name
		assertTrue(FileUtils.rename(note, folder));
		assertFalse(FileUtils.fileExists(note));
		String moved = AppSettings.joinPath(folder, "1.ZGW");
		assertTrue(FileUtils.fileExists(moved));

		// a folder is renamed
		String renamed = AppSettings.joinPath(root.getPath(), "Book{2}");
		assertTrue(FileUtils.rename(folder, renamed));
		assertTrue(FileUtils.dirExists(renamed));
		assertFalse(FileUtils.dirExists(folder));
		moved = AppSettings.joinPath(renamed, "1.ZGW");

		// copying over an existing file replaces it only when forced
		String other = AppSettings.joinPath(root.getPath(), "2.ZGW");
		write(other, "older content");
		// Without forcing, the copy is refused and returns false when the target exists, and the
		// target keeps its content.
		assertFalse(FileUtils.copyFile(moved, other, false));
		assertArrayEquals("older content".getBytes(), Files.readAllBytes(new File(other).toPath()));
		assertTrue(FileUtils.copyFile(moved, other, true));
		assertArrayEquals("new".getBytes(), Files.readAllBytes(new File(other).toPath()));
		assertEquals(2, AppSettings.countNotes(root.getPath())); // 2.ZGW and Book{2}

		// a forced copy of a file that is gone keeps the one there
		assertFalse(FileUtils.copyFile(AppSettings.joinPath(root.getPath(), "gone.ZGW"), other, true));
		assertArrayEquals("new".getBytes(), Files.readAllBytes(new File(other).toPath()));
		// a name shorter than the extension is no note
		write(AppSettings.joinPath(root.getPath(), "a"), "x");
		// Only 2.ZGW counts here: 1.ZGW sits inside Book{2}, and "a" is not a note.
		assertEquals(1, FileUtils.queryFileCount(root.getPath(), "ZGW"));
	}

	@Test
	public void folderPickerOffersTheRootAndEachNumberedNotebook() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		String root = LicenseHelper.getStoragePath();
		// no storage folder yet: the root alone
		FolderPickerDialog picker = new FolderPickerDialog(activity, "", (toFolder, path) -> true);
		WidgetTest.waitFor(() -> picker.listView.getAdapter() != null);
		assertEquals(1, picker.listView.getAdapter().getCount());

		new File(root, "Ideas(12)").mkdirs();
		new File(root, "Odd(x)").mkdirs();
		new File(root, "Empty[]").mkdirs();
		FolderPickerDialog second = new FolderPickerDialog(activity, "", (toFolder, path) -> true);
		WidgetTest.waitFor(() -> second.listView.getAdapter() != null);
		// Of the three new folders, only "Ideas(12)" is offered, titled without its number.
		// "Odd(x)" and "Empty[]" are left out.
		assertEquals(2, second.listView.getAdapter().getCount());
		assertEquals("Ideas", ((PickerItem)second.items.get(1)).title);
	}

	@Test
	public void lockedNotebookKeepsNoPlainPasswordAndOpensWithItAfterARestart() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		File folder = new File(LicenseHelper.getStoragePath(), "Trips(-5142082)");
		folder.mkdirs();
		ItemInfo.newNotebook(folder.getName()).setPassword("abcd");
		// The password file is read as text to check the plain password is not in it.
		String stored = new String(Files.readAllBytes(new File(folder, ".password").toPath()));
		assertFalse(stored.contains("abcd"));

		// a new process reads the file back: a wrong password is refused, the right one opens
		ItemInfo notebook = ItemInfo.newNotebook(folder.getName());
		// The dialog's verdict is read from the EditText: an error set means refused, and no error
		// means accepted.
		assertNotNull(enterPassword(activity, notebook, "wxyz").getError());
		assertNull(enterPassword(activity, notebook, "abcd").getError());
		// a file written before hashing holds the password itself and still opens with it
		write(new File(folder, ".password").getPath(), "efgh");
		assertNull(enterPassword(activity, ItemInfo.newNotebook(folder.getName()), "efgh").getError());
	}

	/** Opens the password dialog for a locked notebook, types the text and presses OK. */
	private static EditText enterPassword(Activity activity, ItemInfo notebook, String text) {
		// The third constructor argument is passed as 0, as in every call here.
		InputPassDialog dialog = new InputPassDialog(activity, notebook, 0);
		dialog.show();
		EditText edit = HomeJobsTest.find(dialog.getWindow().getDecorView(), EditText.class);
		edit.setText(text);
		((ViewGroup)HomeJobsTest.find(dialog.getWindow().getDecorView(), Button.class).getParent()).getChildAt(1).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return edit;
	}

	private static void write(String path, String text) throws Exception {
		// Uses the platform default charset. A failed write leaves the writer unclosed, which is
		// acceptable for a test file.
		FileWriter w = new FileWriter(path);
		w.write(text);
		w.close();
	}
}

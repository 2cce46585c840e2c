/*
 * Starts the note editor with the same intent extras its callers use: the working folder under
 * "WrkPth" and, optionally, the note's file name under "FlNe". It then drives it through clicks,
 * keyboard input, touch strokes, menu items and dialogs. The helpers share one pattern: after each
 * action they idle the main looper or wait until progressDialog is null, because loading, saving
 * and image work finish asynchronously. Results are checked through text(), the note's cell
 * sequence, and through the result code and extras the activity finishes with. The files written
 * under the storage root, and the static AppSettings fields, are shared state that the settings
 * test resets and reads back.
 */
package com.evderex.genialwriting2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.SeekBar;

import com.evderex.genialwriting2.cache.CharItem;
import com.evderex.genialwriting2.cache.LayoutItem;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The note editor (PaperActivity) started by an intent as HomeActivity and other apps start it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowLicenceAppAbsent.class)
public class PaperActivityTest {

	/**
	 * Storage root that notes are saved in and that the "WrkPth" extra points to.
	 */
	private String root;

	@Before
	public void setUp() throws Exception {
		root = LicenseHelper.getStoragePath();
		// Created up front so saving and folder listing find the folder.
		new File(root).mkdirs();
		// settings are read from this run's preferences
		HomeJobsTest.newDevice();
	}

	@Test
	public void newNoteIsSavedOnBackAndOpensAsSaved() {
		String name = saveNewNote("Hi");
		// A new note is named with digits and the .ZGW extension.
		assertTrue(name.matches("\\d+\\.ZGW"));
		assertTrue(new File(root, name).isFile());

		PaperActivity b = open(note(root, name));
		assertEquals("Hi", text(b));
	}

	@Test
	public void handwritingKeyboardAndEditKeys() {
		PaperActivity a = open(note(root, null));
		// A stroke followed by the left button commits one cell.
		stroke(a);
		a.leftButton.performClick();
		assertEquals(1, a.paperView.getLength());

		stroke(a);
		assertEquals(1, a.paperView.getLength());
		// Without that button, a stroke commits only after autoHideDelay seconds. The extra 100 ms
		// makes sure the delayed task has run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis((long)(AppSettings.autoHideDelay * 1000) + 100));
		assertEquals(2, a.paperView.getLength());

		InputConnection ic = a.paperView.paper.onCreateInputConnection(new EditorInfo());
		ic.commitText("ab", 1);
		ic.setComposingText("c", 1);
		ic.finishComposingText();
		// The two committed strokes show as #2 cells. "ab" is committed directly, and "c" arrives
		// as composing text that finishComposingText keeps.
		assertEquals("#2#2abc", text(a));

		click(a, PaperActivity.BUTTON_SPACE);
		click(a, PaperActivity.BUTTON_NEWLINE);
		// Space adds a type 1 cell and newline a type 0 cell.
		assertEquals("#2#2abc#1#0", text(a));
		click(a, PaperActivity.BUTTON_BACKSPACE);
		assertEquals("#2#2abc#1", text(a));
		click(a, PaperActivity.BUTTON_UNDO);
		assertEquals("#2#2abc#1#0", text(a));
		// Action item 4 takes the note back to where it was before the undo.
		new PaperViewActionListener(a.paperView).onActionItemClick(null, 0, 4);
		assertEquals("#2#2abc#1", text(a));
	}

	@Test
	public void selectCopyCutPasteAndImageFromGallery() throws Exception {
		PaperActivity a = open(note(root, null));
		a.paperView.paper.onCreateInputConnection(new EditorInfo()).commitText("abc", 1);
		PaperViewActionListener actions = new PaperViewActionListener(a.paperView);
		// Cells 0 to 2, "ab", are selected. Action item 2 leaves the text as it is, and action
		// item 8 with the cursor at 3 then inserts "ab", giving "abcab".
		select(a, actions, 0, 2);
		actions.onActionItemClick(null, 0, 2);
		a.paperView.setCursorPosition(3);
		actions.onActionItemClick(null, 0, 8);
		assertEquals("abcab", text(a));
		select(a, actions, 1, 3);
		// Action item 1 removes the selection from 1 to 3 ("bc"), so "abcab" becomes "aab".
		actions.onActionItemClick(null, 0, 1);
		assertEquals("aab", text(a));

		a.paperView.setCursorPosition(3);
		click(a, PaperActivity.BUTTON_EDIT);
		click(a, PaperActivity.BUTTON_IMAGE);
		Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		Uri uri = Uri.parse("content://media/external/images/media/7");
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// A 40×30 PNG is served for the content URI the gallery result points at.
		ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", png);
		shadowOf(a.getContentResolver()).registerInputStreamSupplier(uri,
				() -> new ByteArrayInputStream(png.toByteArray()));
		shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		// The image is decoded in the background: the note is done once it holds four cells and
		// the progress dialog has closed.
		WidgetTest.waitFor(() -> a.paperView.getLength() == 4 && a.progressDialog == null);
		assertEquals("aab#2", text(a));
	}

	@Test
	@Config(qualifiers = "xlarge-port")
	public void penAndPaperSettingsAreKeptAcrossRuns() {
		ActivityController<PaperActivity> run = Robolectric.buildActivity(PaperActivity.class, note(root, null)).setup();
		PaperActivity a = run.get();
		// Waits for the loading to finish before using the pen buttons.
		settle(a);

		a.penWidthButtons[0].performClick();	// the selected width again: width dialog
		Dialog dialog = ShadowDialog.getLatestDialog();
		find(dialog, SeekBar.class).setProgress(5);
		// The dialog's width depends on UiHelper.mediumGap, so the expected value is built from
		// it.
		int width = UiHelper.mediumGap + 10;
		find(dialog, Button.class).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Choosing the second width button is expected to leave penWidthIndex at 2 after the
		// restart.
		a.penWidthButtons[1].performClick();
		a.colorButtons[0].performClick();		// the selected colour again: colour picker
		GridView colors = find(ShadowDialog.getLatestDialog(), GridView.class);
		clickItem(colors, 5);

		click(a, PaperActivity.BUTTON_MENU);	// edit mode: auto input options
		dialog = ShadowDialog.getLatestDialog();
		find(dialog, CheckBox.class).setChecked(false);
		// The unchecked box and progress 12 come back after the restart as autoHide false and a
		// delay of 1.5 s.
		find(dialog, SeekBar.class).setProgress(12);
		dialog.cancel();

		View handle = a.findViewById(PaperActivity.BUTTON_CORNER_TOP);
		// The top handle is dragged 40 px up. The resulting height of 500 is later expected as the
		// saved writeHeight.
		handle.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 10, 100));
		handle.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, 10, 60));
		handle.dispatchTouchEvent(event(MotionEvent.ACTION_UP, 10, 60));
		int height = a.writeArea.getLayoutParams().height;
		assertEquals(500, height);

		click(a, PaperActivity.BUTTON_EDIT);
		click(a, PaperActivity.BUTTON_MENU);	// pen settings: line spacing
		ShadowDialog.getLatestDialog().findViewById(52).performClick();
		click(a, PaperActivity.BUTTON_MENU);	// language
		ShadowDialog.getLatestDialog().findViewById(102).performClick();
		click(a, PaperActivity.BUTTON_MENU);	// swatch
		clickItem(find(ShadowDialog.getLatestDialog(), GridView.class), 4);
		// The three menu choices show in the open document as line space 2, language 3 and pattern
		// 4.
		assertEquals(2, a.paperView.document.getLineSpace());
		assertEquals(3, a.paperView.document.getLanguage());
		assertEquals(4, a.paperView.document.getPattern());
		run.pause().stop().destroy();

		// Every value under test is cleared, so the asserts after reopening can only pass if the
		// editor reloads them from saved preferences.
		AppSettings.penWidths[0] = AppSettings.penColors[0] = AppSettings.penWidthIndex = 0;
		AppSettings.lineSpacingLevel = AppSettings.languageType = AppSettings.writeHeight = 0;
		AppSettings.autoHide = true;
		AppSettings.autoHideDelay = 0;
		// Running setUp again repeats the start-up steps before the editor is opened again.
		setUpQuietly();
		open(note(root, null));
		assertEquals(width, AppSettings.penWidths[0]);
		assertEquals(2, AppSettings.penWidthIndex);
		assertEquals(ColorPickerDialog.colors[5], AppSettings.penColors[0]);
		assertEquals(2, AppSettings.lineSpacingLevel);
		assertEquals(3, AppSettings.languageType);
		assertEquals(false, AppSettings.autoHide);
		assertEquals(1.5f, AppSettings.autoHideDelay, 0.01f);
		assertEquals(height, AppSettings.writeHeight);
	}

	@Test
	public void copyShareMoveAndDelete() {
		String name = saveNewNote("x");
		// The numeric part of the name, with ".ZGW" cut off, so the expected names of later copies
		// can be built.
		long stem = Long.parseLong(name.substring(0, name.length() - 4));
		File other = new File(root, "Other(3)");
		other.mkdirs();

		PaperActivity a = open(note(root, name));
		// Menu item 6 copies the note to the first folder in the picker, here Other(3). The second
		// copy finds the name taken and gets the next number.
		for (int i = 0; i < 2; i++)
			pickFolder(a, 6);
		assertTrue(new File(other, name).isFile());
		assertTrue(new File(other, (stem + 1) + ".ZGW").isFile());

		// Menu item 1 shares the note as a JPEG stream through a chooser.
		shadowOf(a).clickMenuItem(1);
		Intent chooser = shadowOf(a).getNextStartedActivityForResult().intent;
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("image/jpeg", share.getType());
		assertNotNull(share.getParcelableExtra(Intent.EXTRA_STREAM));

		// Menu item 2 moves the note. The original leaves the root, the number after the two
		// copies is used in Other(3), and the editor finishes with RESULT_MERGE_NOTE.
		pickFolder(a, 2);
		WidgetTest.waitFor(a::isFinishing);
		assertEquals(PaperActivity.RESULT_MERGE_NOTE, shadowOf(a).getResultCode());
		assertTrue(!new File(root, name).exists());
		assertTrue(new File(other, (stem + 2) + ".ZGW").isFile());

		PaperActivity b = open(note(other.getPath(), name));
		// Menu item 3 asks before deleting. The positive button carries the delete label, and the
		// editor finishes with result code 3.
		shadowOf(b).clickMenuItem(3);
		Button delete = ShadowAlertDialog.getLatestAlertDialog().getButton(Dialog.BUTTON_POSITIVE);
		assertEquals(b.getString(R.string.btn_delete), delete.getText().toString());
		delete.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(b.isFinishing());
		assertTrue(!new File(other, name).exists());
		assertEquals(3, shadowOf(b).getResultCode());
	}

	@Test
	public void aCopyTakesTheNameOfNoOtherNote() throws Exception {
		String name = saveNewNote("x");
		long stem = Long.parseLong(name.substring(0, name.length() - 4));
		// the folder holds notes under the note's name and the five next ones: the copy replaces none
		File other = new File(root, "Other(3)");
		other.mkdirs();
		for (int i = 0; i <= 5; i++)
			Files.write(new File(other, (stem + i) + ".ZGW").toPath(), new byte[] {1});
		pickFolder(open(note(root, name)), 6);
		// Each of those files still holds one byte, so the copy replaced none of them.
		for (int i = 0; i <= 5; i++)
			assertEquals(1, new File(other, (stem + i) + ".ZGW").length());
	}

	@Test
	public void getContentReturnsAnImageOfTheNote() {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
				.setClass(RuntimeEnvironment.getApplication(), PaperActivity.class);
		PaperActivity a = open(intent);
		a.paperView.paper.onCreateInputConnection(new EditorInfo()).commitText("Hi", 1);
		click(a, PaperActivity.BUTTON_EDIT);
		// In image-picking mode, Back returns an OK result carrying a data URI for the note's
		// image.
		back(a);
		ShadowActivity sa = shadowOf(a);
		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_OK, sa.getResultCode());
		assertNotNull(sa.getResultIntent().getData());
	}

	// ---- helpers ----

	private void setUpQuietly() {
		try {
			setUp();
		} catch (Exception e) {
			// Wraps the checked exception so setUp can be called from a method that declares no
			// throws.
			throw new AssertionError(e);
		}
	}

	/** A new note written with the keyboard and closed with Back; returns its file name. */
	private String saveNewNote(String text) {
		PaperActivity a = open(note(root, null));
		a.paperView.paper.onCreateInputConnection(new EditorInfo()).commitText(text, 1);
		// Edit mode is switched before Back, as a user leaves the keyboard first.
		click(a, PaperActivity.BUTTON_EDIT);
		back(a);
		WidgetTest.waitFor(a::isFinishing);
		ShadowActivity sa = shadowOf(a);
		// The editor reports the saved note by handing back its folder and file name in the same
		// extras it was opened with.
		assertEquals(PaperActivity.RESULT_FILE_EDITED, sa.getResultCode());
		assertEquals(root, sa.getResultIntent().getStringExtra("WrkPth"));
		return sa.getResultIntent().getStringExtra("FlNe");
	}

	private void pickFolder(PaperActivity a, int menuId) {
		// Clicks the menu item, then the first entry in the folder list once the list has loaded.
		// It waits until the copy or move work ends and the progress dialog has closed.
		shadowOf(a).clickMenuItem(menuId);
		FolderPickerDialog picker = (FolderPickerDialog)ShadowDialog.getLatestDialog();
		WidgetTest.waitFor(() -> picker.listView.getAdapter() != null);
		picker.listView.performItemClick(null, 0, 0);
		WidgetTest.waitFor(() -> a.progressDialog == null);
	}

	/**
	 * Without a name the editor opens a new note in the folder.
	 */
	private static Intent note(String path, String name) {
		Intent it = new Intent(RuntimeEnvironment.getApplication(), PaperActivity.class);
		it.putExtra("WrkPth", path);
		if (name != null)
			it.putExtra("FlNe", name);
		return it;
	}

	private static PaperActivity open(Intent intent) {
		PaperActivity a = Robolectric.buildActivity(PaperActivity.class, intent).setup().get();
		settle(a);
		return a;
	}

	private static void settle(PaperActivity a) {
		WidgetTest.waitFor(() -> a.progressDialog == null);
	}

	private static void back(PaperActivity a) {
		// onKeyDown is called directly, then the looper is idled so any posted save or finish
		// runs.
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void click(PaperActivity a, int id) {
		a.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void select(PaperActivity a, PaperViewActionListener actions, int start, int end) {
		a.paperView.setCursorPosition(start);
		actions.onActionItemClick(null, 0, 20);
		a.paperView.setCursorPosition(end);
		actions.onActionItemClick(null, 0, 10);
	}

	private static void clickItem(GridView grid, int position) {
		// The item view is made by the adapter with no recycled view, so the click gets a real
		// row.
		grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, 0);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void stroke(PaperActivity a) {
		WriteAreaView w = a.writeArea;
		// Four events through dispatchTouchEvent make one short stroke inside the write area.
		w.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 40, 40));
		w.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, 70, 60));
		w.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, 100, 45));
		w.dispatchTouchEvent(event(MotionEvent.ACTION_UP, 100, 45));
	}

	private static MotionEvent event(int action, float x, float y) {
		// The down and event times are both the current uptime, so each event looks like a new
		// gesture start as far as timing goes.
		long now = SystemClock.uptimeMillis();
		return MotionEvent.obtain(now, now, action, x, y, 0);
	}

	/** The note as text: characters as they are, other cells as # and their type. */
	private static String text(PaperActivity a) {
		StringBuilder sb = new StringBuilder();
		for (LayoutItem item : a.paperView.document.getCells())
			sb.append(item instanceof CharItem ? String.valueOf(((CharItem)item).getChar()) : "#" + item.getType());
		return sb.toString();
	}

	private static <T extends View> T find(Dialog dialog, Class<T> type) {
		return find(dialog.getWindow().getDecorView(), type);
	}

	private static <T extends View> T find(View view, Class<T> type) {
		// The match is on exact class, so a subclass is not found. A CheckBox, for example, never
		// matches Button. The search is depth first and returns the first match in child order, or
		// null if there is none.
		if (view.getClass() == type)
			return type.cast(view);
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++) {
				T found = find(((ViewGroup)view).getChildAt(i), type);
				if (found != null)
					return found;
			}
		return null;
	}
}

/*
 * Drives HomeActivity under Robolectric through its home-screen jobs: listing notes and notebooks
 * with thumbnails, switching list style, making, opening, renaming and deleting a notebook,
 * deleting a note by long press, keeping a chosen paper across a restart, and the About dialog's
 * key check. Each test first resets shared statics through newDevice so it behaves like a fresh
 * process. It then builds the activity with start, which draws frames through settle so animations
 * and their listeners finish before any assertion. Fixtures are real files under the storage path:
 * writeNote saves a one-character document whose page is one solid colour, so a thumbnail can be
 * checked by its centre pixel.
 */
package com.evderex.genialwriting2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.evderex.genialwriting2.cache.CellDocument;
import com.evderex.genialwriting2.cache.CharItem;
import com.evderex.genialwriting2.dropbox.DropboxCargadorService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.concurrent.locks.LockSupport;
import java.lang.reflect.Field;
import java.time.Duration;

/** Home screen jobs: listing and view toggle, notebooks and note deletion, home paper, About. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowLicenceAppAbsent.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeJobsTest {

	/**
	 * Kept so a test can pause, stop and destroy the activity before starting another, as the
	 * paper-restart test does.
	 */
	private ActivityController<HomeActivity> controller;
	/**
	 * Folder the tests write fixtures into and count folders in; read only after newDevice has
	 * reset the statics and mounted storage.
	 */
	private String root;

	@Before
	public void newProcess() throws Exception {
		newDevice();
		root = LicenseHelper.getStoragePath();
	}

	/**
	 * Statics live on between tests in one JVM: starts each test as a new process would, on a device
	 * with its storage mounted (Robolectric starts with it removed) and an ANDROID_ID.
	 */
	static void newDevice() throws Exception {
		// The cached preferences object is a private static, so it is cleared by reflection with a
		// null target; the next settings load must build it again.
		Field prefs = AppSettings.class.getDeclaredField("m_Preferences");
		prefs.setAccessible(true);
		prefs.set(null, null);
		// Reset together with the licence flag, since both are statics an earlier test in the same
		// JVM may have changed.
		UiHelper.sizeClass = -1;
		LicenseHelper.licensed = false;
		ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
		// A fixed ANDROID_ID, which the About test later expects to find after the device-id
		// label.
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "3f2a91c4b7d05e68");
	}

	/**
	 * Robolectric's setup runs create, start and resume and makes the window visible; settle then
	 * lets entrance animations run out.
	 */
	private HomeActivity start() {
		controller = Robolectric.buildActivity(HomeActivity.class).setup();
		settle(controller.get());
		return controller.get();
	}

	/** Draws frames of the window as its ViewRootImpl would, so view animations and their listeners run. */
	static void settle(Activity a) {
		// One off-screen 480x800 target is reused for every frame; its pixels are never read.
		Bitmap frame = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		View decor = a.getWindow().getDecorView();
		// 40 frames of 20 ms each move the main looper on by about 800 ms in all.
		for (int i = 0; i < 40; i++) {
			// Animations take their time from mDrawingTime in the attach info, so each frame sets
			// it to the current uptime before drawing; without this their progress would not
			// follow the clock.
			ReflectionHelpers.setField(ReflectionHelpers.getField(decor, "mAttachInfo"), "mDrawingTime", SystemClock.uptimeMillis());
			decor.draw(new Canvas(frame));
			// Runs callbacks posted during the draw and moves the clock, so the next frame sees a
			// later time.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
	}

	/**
	 * Sends one event at (5, 5) in the view's coordinates, with down time equal to event time;
	 * dispatch is synchronous, so the event can be recycled right after.
	 */
	private static void touch(View v, int action) {
		long t = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(t, t, action, 5, 5, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	/**
	 * Depth-first search in child order that returns the first view of the type, the root
	 * included, or null when no view matches.
	 */
	static <T extends View> T find(View v, Class<T> type) {
		if (type.isInstance(v))
			return type.cast(v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup)v).getChildCount(); i++) {
				T found = find(((ViewGroup)v).getChildAt(i), type);
				if (found != null)
					return found;
			}
		return null;
	}

	/**
	 * The cast expects the item's drawable to be a BitmapDrawable; tests compare the pixel with
	 * the page colour writeNote fills.
	 */
	private static int centre(GwNoteItemView item) {
		Bitmap b = ((BitmapDrawable)item.getDrawable()).getBitmap();
		return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
	}

	/**
	 * True when the view or any descendant is a TextView whose whole text equals the given string
	 * exactly.
	 */
	private static boolean hasText(View v, String text) {
		if (v instanceof TextView && text.equals(((TextView)v).getText().toString()))
			return true;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup)v).getChildCount(); i++)
				if (hasText(((ViewGroup)v).getChildAt(i), text))
					return true;
		return false;
	}

	/**
	 * Creates the folder when missing and saves one cell, the character 'a' in opaque black, with
	 * a 60x75 page filled 0xff3366cc and a blank 60x20 second bitmap; the save must succeed, the
	 * document is released, and the full path comes back.
	 */
	static String writeNote(String folder, String name) {
		String path = folder + File.separator + name;
		new File(folder).mkdirs();
		CellDocument doc = new CellDocument();
		doc.addCell(new CharItem('a', 0xff000000, false), 0);
		Bitmap page = Bitmap.createBitmap(60, 75, Bitmap.Config.ARGB_8888);
		page.eraseColor(0xff3366cc);
		assertTrue(doc.save(path, page, Bitmap.createBitmap(60, 20, Bitmap.Config.ARGB_8888)));
		doc.release();
		return path;
	}

	/** Enters a name in the notebook dialog that is open and presses its OK button. */
	private static void nameNotebook(HomeActivity a, String name) {
		// The cast expects the activity's current dialog to be the notebook name dialog; the first
		// Button found in its window is pressed as OK.
		NotebookNameDialog d = (NotebookNameDialog)a.dialog;
		d.nameEdit.setText(name);
		find(d.getWindow().getDecorView(), Button.class).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Keeps directories only, so notes saved as files are not counted.
	 */
	private static File[] folders(String path) {
		return new File(path).listFiles(File::isDirectory);
	}

	@Test
	public void startListsNotesAndNotebooksWithThumbnailsAndTogglesView() {
		// The folder name carries a bracketed suffix, and the cover is expected to show only the
		// text before the bracket.
		new File(root, "Trips(-5142082)").mkdirs();
		writeNote(root, "Note1.ZGW");
		HomeActivity a = start();

		ZgwNotesListView list = a.noteList;
		// One notebook and one note give two children.
		assertEquals(2, list.getChildCount());
		NotebookCover cover = find(list, NotebookCover.class);
		assertEquals("Trips", cover.title);
		GwNoteItemView item = find(list, GwNoteItemView.class);
		// Thumbnails appear asynchronously, so the test waits up to 1500 rounds of 20 ms (about 30
		// s), drawing frames between checks, until the centre shows the page colour.
		for (int i = 0; i < 1500 && centre(item) != 0xff3366cc; i++) {
			LockSupport.parkNanos(20000000L);
			settle(a);
		}
		assertEquals(0xff3366cc, centre(item));

		// Button 203 sets list style 1 on both the list and AppSettings and becomes the selected
		// one; button 202 returns the list to style 0.
		a.findViewById(203).performClick();
		assertEquals(1, list.listStyle);
		assertEquals(1, AppSettings.listStyle);
		assertTrue(a.findViewById(203).isSelected());
		assertFalse(a.findViewById(202).isSelected());
		a.findViewById(202).performClick();
		assertEquals(0, list.listStyle);
	}

	@Test
	public void notebookNewOpenUpRenameDelete() {
		HomeActivity a = start();
		// Menu item 3 opens the name dialog for a new notebook; the folder made starts with the
		// name and an opening bracket.
		shadowOf(a).clickMenuItem(3);
		nameNotebook(a, "Trips");
		File[] made = folders(root);
		assertEquals(1, made.length);
		assertTrue(made[0].getName().startsWith("Trips("));
		NotebookCover cover = find(a.noteList, NotebookCover.class);
		assertEquals("Trips", cover.title);

		// A down and an up at the same point act as a tap that opens the notebook.
		touch(cover, MotionEvent.ACTION_DOWN);
		touch(cover, MotionEvent.ACTION_UP);
		settle(a);
		assertEquals(made[0].getPath(), a.currentPath);

		// Back from inside a notebook returns to the root folder.
		a.onBackPressed();
		settle(a);
		assertEquals(a.rootPath, a.currentPath);

		cover = find(a.noteList, NotebookCover.class);
		touch(cover, MotionEvent.ACTION_DOWN);
		touch(cover, MotionEvent.ACTION_UP);
		settle(a);
		// With the notebook open, menu item 5 renames it: still one folder, the current path
		// follows the new name, and the title shows it.
		shadowOf(a).clickMenuItem(5);
		nameNotebook(a, "Travel");
		File[] renamed = folders(root);
		assertEquals(1, renamed.length);
		assertTrue(renamed[0].getName().startsWith("Travel("));
		assertEquals(renamed[0].getPath(), a.currentPath);
		assertEquals("Travel", a.titleView.getText().toString());

		// Menu item 4 asks to delete the open notebook; confirming removes the folder and returns
		// to an empty root.
		shadowOf(a).clickMenuItem(4);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle(a);
		assertEquals(0, folders(root).length);
		assertEquals(a.rootPath, a.currentPath);
		assertEquals(0, a.noteList.getChildCount());
	}

	@Test
	public void syncStatusWithNoPathOrAShortOneLeavesTheList() {
		// Credentials are saved before start so the activity starts with a linked cloud account.
		DropboxCargadorService.saveCredentials(RuntimeEnvironment.getApplication(), "key", "secret");
		String notebook = new File(root, "Trips(-5142082)").getPath();
		new File(notebook).mkdirs();
		HomeActivity a = start();
		// no path; a short name in the open root folder
		syncStatus(3, null);
		// Neither a null path nor a one-character name with no file behind it changes the list,
		// which keeps the notebook alone.
		syncStatus(3, "/a");
		assertEquals(1, a.noteList.getChildCount());
		// the service's own status still reaches the list
		writeNote(root, "n.ZGW");
		// The note exists on disk before the broadcast, so status 3 for its path adds it as the
		// second child.
		syncStatus(3, "/n.ZGW");
		assertEquals(2, a.noteList.getChildCount());

		// a short path outside the open notebook
		NotebookCover cover = find(a.noteList, NotebookCover.class);
		touch(cover, MotionEvent.ACTION_DOWN);
		touch(cover, MotionEvent.ACTION_UP);
		settle(a);
		// Status 2 for a root-level path does not move the list out of the open notebook.
		syncStatus(2, "/A");
		assertEquals(notebook, a.currentPath);
	}

	/** SYNC_STATUS as the sync service sends it. */
	static void syncStatus(int status, String path) {
		// The status goes under SyncStatus and the slash-prefixed path, relative to the storage
		// root, under DpbxPath; idling the main looper delivers it to registered receivers.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.evderex.genialwriting2.SYNC_STATUS")
				.putExtra("SyncStatus", status).putExtra("DpbxPath", path));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void deleteNoteFromLongPress() {
		String note = writeNote(root, "Note1.ZGW");
		HomeActivity a = start();
		GwNoteItemView item = find(a.noteList, GwNoteItemView.class);

		touch(item, MotionEvent.ACTION_DOWN);
		// Holding the finger down for one second of looper time passes the long-press timeout, so
		// the long press fires before the release.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		touch(item, MotionEvent.ACTION_UP);
		// The long press should leave a confirmation; its positive button deletes both the file
		// and the list item.
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		assertFalse(new File(note).exists());
		assertEquals(0, a.noteList.getChildCount());
	}

	@Test
	public void homePaperChosenInPickerStaysAfterRestart() throws Exception {
		HomeActivity a = start();
		// Menu item 6 opens the paper picker; view 101 chooses the line paper, which the test
		// reads back through the scroll view's id, and view 9 is pressed before teardown.
		shadowOf(a).clickMenuItem(6);
		Dialog picker = ShadowDialog.getLatestDialog();
		picker.findViewById(101).performClick();
		assertEquals(R.drawable.pb_line, a.scrollView.getId());
		picker.findViewById(9).performClick();
		controller.pause().stop().destroy();

		// newProcess clears the cached preferences and paperPattern is zeroed by hand, so a value
		// of 1 after the restart comes from saved settings rather than the old static.
		newProcess();
		AppSettings.paperPattern = 0;
		a = start();
		assertEquals(1, AppSettings.paperPattern);
		assertEquals(R.drawable.pb_line, a.scrollView.getId());
	}

	@Test
	public void aboutShowsVersionAndWrongKeyLeavesUnlicensed() throws Exception {
		HomeActivity a = start();
		// Read from the package manager, so the check follows whatever versionName the build sets.
		String version = a.getPackageManager().getPackageInfo(a.getPackageName(), 0).versionName;
		shadowOf(a).clickMenuItem(1);
		Dialog about = ShadowDialog.getLatestDialog();
		assertTrue(about instanceof AboutDialog);
		// The app name, a space, "v" and the version must appear together in one text view.
		assertTrue(hasText(about.getWindow().getDecorView(), a.getString(R.string.gw_app_name) + " v" + version));

		assertTrue(hasText(about.getWindow().getDecorView(), a.getString(R.string.gw_device_id) + "3f2a91c4b7d05e68"));
		((EditText)about.findViewById(R.id.gw_product_key_editor)).setText("0123456789abcdef");
		assertTrue(about.findViewById(R.id.gw_confirm_product_key_button).isEnabled());
		about.findViewById(R.id.gw_confirm_product_key_button).performClick();
		assertFalse(LicenseHelper.licensed);
		assertTrue(about.isShowing());
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertFalse(new File(android.os.Environment.getExternalStorageDirectory(), "GenialWriting.license").exists());
	}
}

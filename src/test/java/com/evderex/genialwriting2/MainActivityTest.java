/*
 * Drives MainActivity, the second home screen, whose items live in a NoteList whose ItemAdapter
 * the tests read directly. newProcess resets the device through HomeJobsTest.newDevice, and start
 * builds and settles the activity before finding the list in its window. Tests cover listing and
 * locking a notebook with a password, repeated touches inside a notebook, deleting from the editor
 * and SYNC_STATUS updates, the drawer's cloud and Wi-Fi switches, the 120-item limit on new
 * notebooks, restoring an earlier revision, and redrawing a reused notebook cover.
 */
package com.evderex.genialwriting2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Switch;

import com.evderex.genialwriting2.dropbox.DropboxCargadorService;
import com.evderex.genialwriting2.dropbox.DropboxSettingActivity;
import com.evderex.genialwriting2.dropbox.SyncAction;
import com.evderex.genialwriting2.dropbox.SyncDatabase;
import com.evderex.genialwriting2.notelist.ItemAdapter;
import com.evderex.genialwriting2.notelist.NoteList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

/** The second home screen: MainActivity started directly, as the system starts a declared activity. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowLicenceAppAbsent.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {

	private Application app;
	private String root;

	@Before
	public void newProcess() throws Exception {
		app = RuntimeEnvironment.getApplication();
		HomeJobsTest.newDevice();
		root = LicenseHelper.getStoragePath();
	}

	private NoteList start() {
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		HomeJobsTest.settle(a);
		return HomeJobsTest.find(a.getWindow().getDecorView(), NoteList.class);
	}

	/**
	 * Finds the item by full path, takes its index in the adapter's list, and asks the layout
	 * manager for the view at that position; the result is null when that row is not laid out.
	 */
	private static View itemView(NoteList list, String fullPath) {
		ItemAdapter items = (ItemAdapter)list.getAdapter();
		return list.getLayoutManager().findViewByPosition(items.mItemList.indexOf(items.findItemInfoByFullPath(fullPath)));
	}

	/** Types a password into the dialog that is open and presses its OK button. */
	private static EditText password(String text) {
		// Searches the newest dialog's window: the first EditText takes the password, and the
		// second child of the first Button's parent is pressed as OK.
		View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		EditText edit = HomeJobsTest.find(dialog, EditText.class);
		edit.setText(text);
		((ViewGroup)HomeJobsTest.find(dialog, Button.class).getParent()).getChildAt(1).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return edit;
	}

	@Test
	public void listsNotesAndNotebooksAndLocksANotebook() {
		String notebook = root + File.separator + "Trips(-5142082)";
		new File(notebook).mkdirs();
		String note = HomeJobsTest.writeNote(root, "Note1.ZGW");
		NoteList list = start();
		ItemAdapter items = (ItemAdapter)list.getAdapter();
		assertEquals(2, items.getItemCount());
		assertEquals("Trips", items.findItemInfoByFullPath(notebook).getNotebookName());
		assertEquals(0xff3366cc, items.findItemInfoByFullPath(note).getImage().getPixel(30, 37));

		// long press → Lock, a password; then a tap asks for it: a wrong one is refused, the right one opens
		itemView(list, notebook).performLongClick();
		((ActionPopup)ReflectionHelpers.getField(list, "mQuickAction")).popupWindow.getContentView().findViewById(4).performClick();
		password("abcd");
		// Locking writes a .password file into the notebook folder.
		assertTrue(new File(notebook, ".password").exists());
		itemView(list, notebook).performClick();
		// A wrong password sets an error on the field and the list stays at the root.
		assertNotNull(password("wxyz").getError());
		assertTrue(list.isInRoot());
		password("abcd");
		assertEquals(notebook, list.getCurrentPath());
	}

	@Test
	public void touchesInsideANotebookOneAfterAnother() {
		String notebook = root + File.separator + "Trips(-5142082)";
		new File(notebook).mkdirs();
		NoteList list = start();
		// A notebook without a password opens on a plain tap once the looper idles.
		itemView(list, notebook).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(notebook, list.getCurrentPath());
		// a touch, the finger lifted, then the next touch: each gesture gets its own velocity tracker
		View content = (View)list.getParent();
		// The loop asserts nothing: it passes when two full gestures in a row dispatch without an
		// exception.
		for (int i = 0; i < 2; i++) {
			long now = SystemClock.uptimeMillis();
			content.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 50, 50, 0));
			content.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 50, 50, 0));
		}
	}

	@Test
	public void editorDeletionAndSyncStatusReachTheList() {
		DropboxCargadorService.saveCredentials(app, "key", "secret");
		String note = HomeJobsTest.writeNote(root, "Note1.ZGW");
		NoteList list = start();
		MainActivity a = (MainActivity)list.getContext();
		itemView(list, note).performClick();
		HomeJobsTest.settle(a);
		// Opening a note starts the editor for a result; its intent is replayed into a real
		// PaperActivity.
		Intent open = shadowOf(a).getNextStartedActivityForResult().intent;
		PaperActivity p = Robolectric.buildActivity(PaperActivity.class, open).setup().get();
		WidgetTest.waitFor(() -> p.progressDialog == null);
		// Calls the delete confirmation as its OK button would, with no dialog and index 0.
		new DeleteConfirmListener(p).onClick(null, 0);
		// The editor's result code and intent are handed back to MainActivity, which drops the
		// note from the list.
		shadowOf(a).receiveResult(open, shadowOf(p).getResultCode(), shadowOf(p).getResultIntent());
		assertEquals(0, list.getAdapter().getItemCount());
		// the list's folder watcher sees the deletion too
		WidgetTest.waitFor(() -> ShadowLog.getLogsForTag("NoteList").stream().anyMatch(l -> l.msg.equals("[Obs] DELETE > Note1.ZGW")));
		shadowOf(Looper.getMainLooper()).idle();
		ArrayList<SyncAction> actions = new ArrayList<SyncAction>();
		// The deletion must leave exactly one queued sync action, of type 4, in the sync database.
		SyncDatabase db = SyncDatabase.open(app);
		db.loadActions(actions);
		db.close();
		assertEquals(1, actions.size());
		assertEquals(4, actions.get(0).action);

		// SYNC_STATUS as the service sends it: 3 a note it downloaded, 2 one it deleted
		HomeJobsTest.writeNote(root, "r.ZGW");
		HomeJobsTest.syncStatus(3, "/r.ZGW");
		// Status 3 for an existing file marks its item with sync status 1; status 2 for the same
		// path then removes it.
		assertEquals(1, ((ItemAdapter)list.getAdapter()).findItemInfoByFullPath(root + "/r.ZGW").getSyncStatus());
		HomeJobsTest.syncStatus(2, "/r.ZGW");
		assertEquals(0, list.getAdapter().getItemCount());
	}

	@Test
	public void drawerSwitchesLinkTheCloudAndChooseWifi() {
		DropboxCargadorService.saveCredentials(app, "key", "secret");
		MainActivity a = (MainActivity)start().getContext();
		// building the linked drawer opens no screen: only the permission request was started
		assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(a).getNextStartedActivityForResult().intent.getAction());
		assertNull(shadowOf(a).getNextStartedActivityForResult());
		// Switch 500 is the sync switch and 501 the Wi-Fi-only one; the Wi-Fi row is visible, and
		// one click turns Wi-Fi-only off.
		Switch sync = a.findViewById(500), wifi = a.findViewById(501);
		assertEquals(View.VISIBLE, ((View)wifi.getParent()).getVisibility());
		wifi.performClick();
		assertFalse(DropboxSettingActivity.isOnlyWifi(app));

		// a tap opens the cloud settings screen; it returns linked (1), so the sync starts and the switch shows on
		sync.performClick();
		Intent settings = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(DropboxSettingActivity.class.getName(), settings.getComponent().getClassName());
		// Result 1 from the settings screen starts the service with SYNC_START and leaves the sync
		// switch checked.
		shadowOf(a).receiveResult(settings, 1, null);
		assertEquals("com.evderex.genialwriting2.SYNC_START", shadowOf(app).getNextStartedService().getAction());
		assertTrue(sync.isChecked());
	}

	@Test
	public void aFullFolderTakesNoNewNotebook() {
		// 120 notebook folders fill the root; button 204 then shows the limit message formatted
		// with 120.
		for (int i = 0; i < 120; i++)
			new File(root, "B" + i + "(-5142082)").mkdirs();
		start().getRootView().findViewById(204).performClick();
		assertEquals(app.getString(R.string.Home_ItemsReachedLimit, 120), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	@Test
	public void restoreTakesThePreCheckedRevision() throws Exception {
		// A temporary folder named by a system property holds the server copy of the note, so
		// version history has a revision to list.
		File server = Files.createTempDirectory("server").toFile();
		System.setProperty("dropbox.server.dir", server.getPath());
		DropboxCargadorService.saveCredentials(app, "key", "secret");
		String note = HomeJobsTest.writeNote(root, "Note1.ZGW");
		Files.copy(new File(note).toPath(), new File(server, "Note1.ZGW").toPath());
		NoteList list = start();
		// long press → Version history; Restore with the first row as the dialog checks it asks to confirm that one
		itemView(list, note).performLongClick();
		((ActionPopup)ReflectionHelpers.getField(list, "mQuickAction")).popupWindow.getContentView().findViewById(3).performClick();
		WidgetTest.waitFor(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Cleared before the final assertion, so a failing title check still leaves the property
		// unset for later tests.
		System.clearProperty("dropbox.server.dir");
		// The confirmation that follows is titled with the note's slash-prefixed remote path.
		assertEquals("/Note1.ZGW", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
	}

	@Test
	public void aNotebookCoverTakesANewPatternInPlace() {
		MainActivity a = (MainActivity)start().getContext();
		// the name dialog's cover, first striped, then labelled at the same size: as a new labelled one draws it
		NotebookCover reused = new NotebookCover(a), fresh = new NotebookCover(a);
		// The reused cover draws once with pattern 2, then switches to pattern 0 and must match,
		// pixel for pixel, a cover given pattern 0 from the start.
		reused.setStyle("A", 0xffcc3333, 2);
		shot(reused);
		reused.setPatternType(0);
		fresh.setStyle("A", 0xffcc3333, 0);
		assertTrue(shot(fresh).sameAs(shot(reused)));
	}

	private static Bitmap shot(View cover) {
		// Lays the cover out at 100x125 and draws it into a bitmap of the same size, so two covers
		// compare at equal size.
		cover.layout(0, 0, 100, 125);
		Bitmap b = Bitmap.createBitmap(100, 125, Bitmap.Config.ARGB_8888);
		cover.draw(new Canvas(b));
		return b;
	}
}

/*
 * Each test points the sync service at a fresh server folder through the dropbox.server.dir
 * property. It links by storing credentials, writes notes on the local or server side, and runs
 * sync(), which starts the service and waits until it stops itself. The test then checks file
 * contents on both sides and the SYNC_STATUS broadcasts. setUp must run before any service use: it
 * sets the property, calls HomeJobsTest.newDevice, creates the storage folder and reports a
 * connected Wi-Fi network.
 */
package com.evderex.genialwriting2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;

import com.evderex.genialwriting2.dropbox.DropboxCargadorService;
import com.evderex.genialwriting2.dropbox.DropboxSettingActivity;
import com.evderex.genialwriting2.dropbox.SyncDatabase;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Cloud sync against the local-folder server of the Dropbox client replacement in stubs/. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowLicenceAppAbsent.class)
public class DropboxSyncTest {
	/**
	 * TemporaryFolder gives each test its own server folder and deletes it after the test.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Application app;
	private File server;
	private File local;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		server = tmp.newFolder("server");
		// Set before any service starts and cleared in tearDown, so later tests do not inherit
		// this folder.
		System.setProperty("dropbox.server.dir", server.getPath());
		HomeJobsTest.newDevice();
		local = new File(LicenseHelper.getStoragePath());
		local.mkdirs();
		// The phone is on Wi-Fi (sync is Wi-Fi only by default).
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Sync runs only on Wi-Fi by default, so without this network every sync() would do
		// nothing.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
	}

	@After
	public void tearDown() {
		System.clearProperty("dropbox.server.dir");
	}

	private static final int LINK_BUTTON = 101, UNLINK_BUTTON = 102; // ids of DropboxSettingActivity's buttons

	@Test
	public void linkThenUnlink() {
		ActivityController<DropboxSettingActivity> controller = Robolectric.buildActivity(DropboxSettingActivity.class).setup();
		controller.get().findViewById(LINK_BUTTON).performClick();
		// Idling the main looper runs the work posted by the link click before the assertions.
		shadowOf(Looper.getMainLooper()).idle();
		DropboxSettingActivity activity = controller.get();
		assertTrue(DropboxCargadorService.hasStoredCredentials(app));
		assertEquals(1, shadowOf(activity).getResultCode());
		assertEquals(View.VISIBLE, activity.findViewById(UNLINK_BUTTON).getVisibility());

		// There is no idle after this click, so the unlink must take effect within the click
		// itself.
		activity.findViewById(UNLINK_BUTTON).performClick();
		assertFalse(DropboxCargadorService.hasStoredCredentials(app));
		assertEquals(0, shadowOf(activity).getResultCode());
		assertEquals(View.VISIBLE, activity.findViewById(LINK_BUTTON).getVisibility());
	}

	@Test
	public void localNotesReachTheServer() throws Exception {
		link();
		write(new File(local, "Trip[1]/a.ZGW"), "first");
		File note = write(new File(local, "b.ZGW"), "note b");
		sync(); // first run: the whole local tree
		assertEquals("first", read(new File(server, "Trip[1]/a.ZGW")));
		assertEquals("note b", read(new File(server, "b.ZGW")));

		write(note, "note b, changed");
		// After the first run only queued changes are expected to upload, so the edited note is
		// queued by hand.
		DropboxCargadorService.queueUpload(app, note.getPath());
		sync();
		assertEquals("note b, changed", read(new File(server, "b.ZGW")));
		assertEquals(3, server.list().length); // Trip[1], b.ZGW and the server's own .dropbox
	}

	@Test
	public void serverFileArrivesWithStatus() throws Exception {
		link();
		// The first sync runs on an empty tree, so the second sync meets r.ZGW as a new server
		// file.
		sync();
		write(new File(server, "Ideas[2]/r.ZGW"), "remote");
		sync();
		assertEquals("remote", read(new File(local, "Ideas[2]/r.ZGW")));
		// Status paths are relative to the sync root and start with "/", for the folder as well as
		// the file.
		assertTrue(hasStatus(3, "/Ideas[2]"));
		assertTrue(hasStatus(3, "/Ideas[2]/r.ZGW"));
	}

	@Test
	public void remoteDeleteRemovesLocalNote() throws Exception {
		link();
		File note = write(new File(local, "Mixed Case.ZGW"), "x");
		sync();
		// Deleting straight from the server folder acts as a remote delete. The name has a space
		// and mixed case.
		assertTrue(new File(server, "Mixed Case.ZGW").delete());
		sync();
		assertFalse(note.exists());
		assertTrue(hasStatus(2, "/Mixed Case.ZGW"));
	}

	@Test
	public void olderRevisionRestoredFromHistory() throws Exception {
		link();
		File note = write(new File(local, "n.ZGW"), "version 1");
		sync();
		write(note, "version 2");
		DropboxCargadorService.queueUpload(app, note.getPath());
		sync();
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		// The note's long-press menu, item 3
		HomeActivity.startDropboxSyncFor(home, NoteRecord.ofFile(note.getPath(), 1));
		AlertDialog versions = null;
		// Polls up to 200 times at 50 ms, 10 s in all. ProgressDialog is a subclass of
		// AlertDialog, so the progress dialog is skipped until the revision list appears.
		for (int i = 0; i < 200 && versions == null; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
			AlertDialog latest = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
			versions = (latest instanceof ProgressDialog) ? null : latest;
		}
		// The two uploads leave two revisions.
		assertEquals(2, versions.getListView().getCount());
		shadowOf(versions).clickOnItem(1); // the older one
		// The first positive button picks the revision and the second confirms the restore. The
		// restored content is checked only after another sync.
		versions.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		sync();
		assertEquals("version 1", read(note));
	}

	@Test
	public void failedDownloadKeepsLocalNote() throws Exception {
		link();
		File note = write(new File(local, "keep.ZGW"), "mine");
		SyncDatabase db = SyncDatabase.open(app);
		db.addAction(0, "/keep.ZGW", null); // not on the server
		db.close();
		// The queued download finds nothing on the server, and the local content must be
		// unchanged.
		sync();
		assertEquals("mine", read(note));
	}

	private void link() {
		// Links without the settings screen by storing credentials directly.
		DropboxCargadorService.saveCredentials(app, "key", "secret");
	}

	/** Starts a sync as HomeActivity does and runs it to the end. */
	private void sync() throws Exception {
		DropboxCargadorService.startSync(app);
		Intent start = null;
		// getNextStartedService removes each started intent, so this drains the queue and keeps
		// the last SYNC_START intent.
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
			if ("com.evderex.genialwriting2.SYNC_START".equals(i.getAction())) {
				start = i;
			}
		}
		assertNotNull(start);
		// onCreate and then onStartCommand run with flags 0 and startId 1.
		DropboxCargadorService service = Robolectric.buildService(DropboxCargadorService.class, start)
				.create().startCommand(0, 1).get();
		// Waits up to 400 times at 50 ms, 20 s in all, for the service to call stopSelf.
		for (int i = 0; i < 400 && !shadowOf(service).isStoppedBySelf(); i++) {
			Thread.sleep(50);
		}
		// Idling delivers the main-thread work and broadcasts from the sync before the test
		// asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private boolean hasStatus(int status, String path) {
		// getBroadcastIntents holds every broadcast sent so far in the test, so a status from any
		// earlier sync also counts.
		for (Intent i : shadowOf(app).getBroadcastIntents()) {
			if ("com.evderex.genialwriting2.SYNC_STATUS".equals(i.getAction())
					&& i.getIntExtra("SyncStatus", -1) == status && path.equals(i.getStringExtra("DpbxPath"))) {
				return true;
			}
		}
		return false;
	}

	private static File write(File f, String text) throws Exception {
		// Parent folders such as Trip[1] are created first so that the write can succeed.
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return f;
	}

	private static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}
}

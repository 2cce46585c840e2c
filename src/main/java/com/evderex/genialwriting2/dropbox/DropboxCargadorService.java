/*
 * Runs Dropbox synchronisation on a background thread inside an Android service. The start action
 * spawns a thread that runs run(). run() builds a session from the stored credentials and, on a
 * first run with no sync database, scans local storage to queue folder creations and uploads. It
 * then replays the queued action journal and pulls remote changes through a delta cursor kept in a
 * file. Static helpers let the rest of the app queue uploads, deletions and moves, and start or
 * stop the service. Progress goes out as SYNC_STATUS broadcasts, and a notification carrying a
 * stop action is shown while work happens.
 */
package com.evderex.genialwriting2.dropbox;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.util.Log;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.DropboxAPI.DeltaEntry;
import com.dropbox.client2.DropboxAPI.DeltaPage;
import com.dropbox.client2.DropboxAPI.DropboxFileInfo;
import com.dropbox.client2.DropboxAPI.Entry;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.exception.DropboxServerException;
import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.session.Session;
import com.evderex.genialwriting2.LicenseHelper;
import com.evderex.genialwriting2.AppSettings;
import com.evderex.genialwriting2.FileUtils;
import com.evderex.genialwriting2.R;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public final class DropboxCargadorService extends Service implements Runnable {

	/**
	 * Sessions are limited to the app's own folder, so every remote path here is relative to that
	 * folder.
	 */
	private static final Session.AccessType accessType = Session.AccessType.APP_FOLDER;
	
	/**
	 * Records whether the sync notification is showing: 0 means none, 520 is the id while it is
	 * shown. It is static, so it is shared by all threads and instances.
	 */
	private static int notificationId = 0; 
	
	/**
	 * Non-null while a sync run is in progress; onStartCommand checks it so a second start action
	 * cannot launch a second thread, and run() clears it on each exit path.
	 */
	volatile Thread syncThread = null;
	/**
	 * Set by the stop action. processQueue checks it after each action and run() checks it before
	 * the delta pass, so a stop takes effect between steps, never in the middle of a transfer.
	 */
	volatile boolean stopRequested = false;
	
    @Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {		
		if (intent != null) {
			String action = intent.getAction();
			if ("com.evderex.genialwriting2.SYNC_START".equals(action) && syncThread == null) {
				syncThread = new Thread(this);
				// Reset before the thread starts so that a stop left over from an earlier run
				// cannot cancel this one.
				stopRequested = false;
				syncThread.start();
				new Thread(new ConnectivityPoller(this)).start();
			} else if ("com.evderex.genialwriting2.STOP".equals(action)) {
				stopRequested = true;
			}
		} else {
			stopSelf(startId);
		}
		return START_NOT_STICKY;
	}


	@Override
	public void run() {
		AndroidAuthSession session = buildSession(this);
		if (session == null || !session.isLinked()) {
			// Not linked to dropbox account -> which is not an error. So quit
			syncThread = null;
			stopSelf();
			return;
		}
		DropboxAPI<AndroidAuthSession> api = new DropboxAPI<AndroidAuthSession>(session);
		
		// Checked before open() so that the first-run decision depends on the state that existed
		// before this run touched the database.
		boolean recoveryNeeded = SyncDatabase.exists();

		SyncDatabase db = SyncDatabase.open(this);
		if (!recoveryNeeded) {
			// There is no database - first run.
			showSyncNotification(this);
			String storagePath = LicenseHelper.getStoragePath();
			// Queue uploads for local files and record the revisions of matching remote files
			uploadLocalTree(api, storagePath, storagePath, AppSettings.getSortComparator(), new AppSettings.ZgwItemFilter(), db);
		}
		
		// Revisions of files uploaded in this run, keyed by remote path. applyDelta uses it to
		// skip downloading the change that our own upload produced.
		HashMap<String, String> uploadedRevs = new HashMap<String, String>(); 
		processQueue(this, api, db, uploadedRevs);

		db.close();

		if (!stopRequested) {
			// Continue if not cancelled.
			String startCursor = readDeltaCursor();
			String cursor = applyDelta(this, api, db, startCursor, uploadedRevs);
			// The cursor is written only when it advanced. For example, a null start cursor and a
			// returned cursor gets saved, but if the first delta call fails the start cursor comes
			// back and nothing is written.
			if (cursor != null && !cursor.equals(startCursor)) {
				saveDeltaCursor(cursor);
			}
		}
		uploadedRevs.clear();
		cancelSyncNotification(this);
		syncThread = null;
		stopSelf();
	}

	
	/**
	 * Recursively queues work for a local tree. The remote path is the absolute path with root
	 * removed: root "/sd/gw" and file "/sd/gw/Notes/page" give "/Notes/page". A folder's
	 * create-folder action is queued before its contents, so parents come first in the queue. A
	 * file is skipped only when the remote copy has the same byte length; a failed metadata lookup
	 * leaves upload true, so the file is queued.
	 */
	private static void uploadLocalTree(DropboxAPI<AndroidAuthSession> api, String root,
			String path, Comparator<File> comp,	FileFilter fileFilter, SyncDatabase db) {
		// Scan the tree and upload files.
		// Files will not be uploaded if an entry with the same path and same file length exists.
		File dir = new File(path);
		File[] entries = dir.listFiles(fileFilter);
		if (entries != null && entries.length != 0) {
			// Sorting gives the queue a repeatable order for the same tree.
			Arrays.sort(entries, comp);
			for (File file : entries) {
				String fullPath = file.getAbsolutePath();
				String dpbxPath = fullPath.replace(root, "");
				if (!file.isDirectory()) {
					boolean upload = true;
					try {
						Entry remote = api.metadata(dpbxPath, 1, null, false, null);
						if (remote != null && remote.bytes == file.length()) {
							// There is already a file with the same path and same file size. Don't upload!
							upload = false;
							// The remote revision is recorded so that later uploads of this path
							// can name it as the parent.
							db.saveRevision(dpbxPath, remote.rev);
						}
					} catch (DropboxException e) {
						e.printStackTrace();
					}
					if (upload) {
						db.addAction(DropboxSyncDB.ACTION_UPLOAD, dpbxPath, null);
					}
				} else {
					db.addAction(DropboxSyncDB.ACTION_NEW_NOTEBOOK, dpbxPath, null);
					uploadLocalTree(api, root, fullPath, comp, fileFilter, db);
				}
			}
		}
	}
	
	/**
	 * Loads the queued actions, performs each one against the server, and removes it from the
	 * queue by its timestamp once it is handled. Server errors 400, 401 and 507 keep the action
	 * for a later run, and other server errors drop it. Any other DropboxException, such as a
	 * network failure, also keeps it, because deleteAction stays false.
	 */
	private static void processQueue(DropboxCargadorService service, DropboxAPI<AndroidAuthSession> api, SyncDatabase db, HashMap<String, String> uploadedRevs) {
		ArrayList<SyncAction> actions = new ArrayList<SyncAction>();
		if (db.loadActions(actions) != 0) {
			showSyncNotification(service);
			String root = LicenseHelper.getStoragePath();
			for (SyncAction ac : actions) {
				boolean deleteAction = false;
				try {
					switch (ac.action) {
					case DropboxSyncDB.ACTION_DOWNLOAD: { // download
						boolean exists = FileUtils.fileExists(root + ac.path);
						if (exists) {
							// Status 1 is sent only when a local file is about to be overwritten;
							// afterwards 0 is sent for an overwrite and 3 for a new file.
							broadcastStatus(service, 1, ac.path);
						}
						String rev = downloadFile(api, root, ac.path, null);
						if (rev != null) {
							db.saveRevision(ac.path, rev);
						}
						deleteAction = true;
						broadcastStatus(service, exists ? 0 : 3, ac.path);
					} break;
					case DropboxSyncDB.ACTION_MOVE_NOTE: // rename
						// ac.other holds the old path and ac.path the new one, matching the order
						// in which recordChange queues them.
						Entry move = api.move(ac.other, ac.path);
						handleEntry(move);
						deleteAction =true;
						if (move != null) {
							db.saveRevision(move.path, move.rev);
						}
						break;
					case DropboxSyncDB.ACTION_NEW_NOTEBOOK: // create folder
						Entry mkdir = api.createFolder(ac.path);
						handleEntry(mkdir);
						deleteAction = true;
						break;
					case DropboxSyncDB.ACTION_UPLOAD: // upload
						broadcastStatus(service, 1, ac.path);
						// Sending the stored revision as the parent lets the server detect that
						// the remote file changed since it was last synced.
						String parentRev = db.getRevision(ac.path);
						Entry entry = null;
						try {
							entry = uploadFile(api, root, ac.path, parentRev);
							if (entry != null) {
								// When the server stores the upload under a different path, the
								// local file is copied to that name and the original is deleted.
								// This happens only when the new path stays inside the storage
								// root and the copy succeeded.
								if ((ac.path.compareTo(entry.path) != 0) && isInsideRoot(root, entry.path)
										&& FileUtils.copyFile(root + ac.path, root + entry.path, true)) {
									FileUtils.deleteFile(root + ac.path);
								}
								uploadedRevs.put(entry.path, entry.rev);
							}
						} catch (DropboxServerException de) {
							de.printStackTrace();
							// A 400 with a known parent revision is treated as a stale revision.
							// The current revision is fetched and the upload is retried once, and
							// errors from the retry go to the outer handler.
							if ((parentRev != null) && (de.error == DropboxServerException._400_BAD_REQUEST)) {
								// Get the current revision, and retry...
								Entry currEntry = api.metadata(ac.path, 1, null, false, null);
								Log.w("DropboxCargadorService", "upload again : parent rev = " +currEntry.rev);
								entry = uploadFile(api, root, ac.path, currEntry.rev);
							}
						}
						if (entry != null) {
							db.saveRevision(entry.path, entry.rev);
						}
						broadcastStatus(service, 0, ac.path);
						deleteAction = true;
						break;
					case DropboxSyncDB.ACTION_DELETE: // delete
						// The local revision is forgotten first, and server errors on delete are
						// ignored, so the action leaves the queue unless another kind of
						// DropboxException is thrown.
						db.deleteRevision(ac.path);
						try {
							api.delete(ac.path);
						} catch (DropboxServerException e) {
							// ignore deletion error
						}
						deleteAction = true;
						break;
					case DropboxSyncDB.ACTION_MOVE_NOTEBOOK: // move
						handleEntry(api.move(ac.other, ac.path));
						deleteAction = true;
						break;
					default:
						// Unknown action codes are dropped so they cannot block the queue.
						deleteAction = true;
						break;
					}
				} catch (DropboxServerException e1) {
					// Dropbox server error
					e1.printStackTrace();
					switch (e1.error) {
					case DropboxServerException._400_BAD_REQUEST:
					case DropboxServerException._401_UNAUTHORIZED:
					case DropboxServerException._507_INSUFFICIENT_STORAGE:
						// Keep this action in the queue.
						break;
					default:
						deleteAction = true;
						break;
					}
				} catch (DropboxException e2) {
					e2.printStackTrace();
				} 
				if (deleteAction) {
					db.deleteActionByTimestamp(ac.timestamp);
				}
				if (service.stopRequested) {
					break;
				}
			}
		}
	}
	
	/**
	 * Pages through the remote delta starting at startCursor until hasMore is false. Entries with
	 * metadata are creations or updates, and entries without metadata are deletions. The cursor
	 * advances only after a whole page is processed, so if an exception stops the loop, the
	 * returned cursor makes the next run fetch that page again. UpdateBySync is broadcast once at
	 * the end, and only if an existing local file was overwritten.
	 */
	public static String applyDelta(final DropboxCargadorService service, DropboxAPI<AndroidAuthSession> api, SyncDatabase db, String startCursor, HashMap<String, String> uploadedRevs) {
		String cursor = startCursor;
		boolean filesChanged = false;
		boolean more = true;
		String root = null;

		while (more) {
			try {
				Log.i("DropboxCargadorService", "1) delta : " + cursor);
				DeltaPage<Entry> page = api.delta(cursor);
				root = LicenseHelper.getStoragePath();
				// entries have DeltaEntry elements
				int n = page.entries.size();
				if (n > 0) {
					showSyncNotification(service);
				}
				for (int i = 0; i < n; i++) {
					DeltaEntry<Entry> deltaEntry = page.entries.get(i);
					if (deltaEntry.metadata != null) {
						Entry metadata = deltaEntry.metadata;
						handleEntry(metadata);
						if (metadata.isDir) {
							// Directory
							if (FileUtils.makeDir(root + metadata.path)) {
								broadcastStatus(service, 3, metadata.path);
							}
						} else {
							// Download files having different revisions
							String skippedRev = uploadedRevs.get(metadata.path);
							// A download is skipped only when the remote revision equals the one
							// this run uploaded; a later remote edit has a different revision and
							// is downloaded.
							boolean skipDownload = (skippedRev != null) && skippedRev.equals(metadata.rev);
							if (!skipDownload) {
								boolean exists = FileUtils.fileExists(root + metadata.path);
								if (exists) {
									broadcastStatus(service, 1, metadata.path);
								}
								// Download
								String rev = downloadFile(api, root, metadata.path, null);
								if (rev != null) {
									db.saveRevision(metadata.path, rev);
								}
								if (exists) {
									broadcastStatus(service, 0, metadata.path);
									filesChanged = true;
								} else {
									broadcastStatus(service, 3, metadata.path);
								}
							} else {
								Log.i("DropboxCargadorService", "Skip download : " + metadata.path);
							}
						}
					} else {
						Log.e("DropboxCargadorService", "deltaEntry.metadata is null : " + deltaEntry.lcPath);
						// root was set earlier in this loop iteration, so it is not null here.
						String path = localCase(root, deltaEntry.lcPath);
						// A null metadata entry means the path was deleted remotely. A local folder
						// is deleted as a directory and anything else as a file. Status 2 is
						// broadcast only when the local delete succeeds.
						if ((path != null) && isInsideRoot(LicenseHelper.getStoragePath(), path) && (
								!new File(LicenseHelper.getStoragePath() + path).isDirectory() ?
										FileUtils.deleteFile(LicenseHelper.getStoragePath() + path) :
											FileUtils.deleteDirectory(LicenseHelper.getStoragePath() + path))) {
							broadcastStatus(service, 2, path);
						}
					}
				}
				cursor = page.cursor;
				more = page.hasMore;
			} catch (DropboxException e) {
				e.printStackTrace();
				break;
			} 
		}
		if (filesChanged) {
			service.sendBroadcast(new Intent("com.evderex.genialwriting2.UpdateBySync"));
		}
		return cursor;
	}
	
	public static void handleEntry(Entry entry) {
	}      

	// Delta names deleted paths in lower case; this finds the local file or folder whatever its case.
	private static String localCase(String root, String lcPath) {
		// Walks one component at a time: for "/notes/a" with local "Notes/A", it lists root,
		// matches "Notes", lists root + "/Notes", matches "A", and returns "/Notes/A". A component
		// with no local match is kept as given.
		String path = "";
		// The first character is dropped before splitting, so lcPath must start with "/".
		for (String name : lcPath.substring(1).split("/")) {
			String[] names = new File(root + path).list();
			for (int i = 0; names != null && i < names.length; i++) {
				if (names[i].equalsIgnoreCase(name)) {
					name = names[i];
				}
			}
			path += "/" + name;
		}
		return path;
	}
	
	public static void recordChange(boolean moved, Context context, String fromPath, String toPath) {
		// Nothing is queued unless credentials are stored, so edits made while unlinked are never
		// synced.
		if (hasStoredCredentials(context)) {
			SyncDatabase db = SyncDatabase.open(context);
			if (db != null) {
				fromPath = SyncDatabase.stripBasePath(fromPath);
				toPath = SyncDatabase.stripBasePath(toPath);
				// On a move, pending file actions for the old path are dropped, its
				// revision moves to the new path, and a rename is queued. An upload of the new
				// path is queued in both cases.
				if (moved) {
					db.cancelUpload(fromPath);
					db.updateRevisionPath(fromPath, toPath);
					db.addAction(DropboxSyncDB.ACTION_MOVE_NOTE, toPath, fromPath);
				}
				db.addAction(DropboxSyncDB.ACTION_UPLOAD, toPath, null);
				db.close();
			}
		}
	}
	
	/**
	 * Uploads one local file under the given parent revision. It returns null instead of throwing
	 * when the local file is missing, while DropboxException reaches the caller. The stream is
	 * closed on every path.
	 */
	private static Entry uploadFile(DropboxAPI<AndroidAuthSession> api, String root, 
			String path, String parentRev) throws DropboxException {
		Entry uploaded = null;
		FileInputStream fis = null;
		try {
			final File file = new File(root + path);
			fis = new FileInputStream(file);
			uploaded = api.putFile(path, fis, file.length(), parentRev, null);
			handleEntry(uploaded);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return uploaded;
	}
	
	/**
	 * Downloads the remote file into the storage tree and returns its revision, or null when the
	 * path lies outside root, the file is not found, or the call fails.
	 */
	private static String downloadFile(DropboxAPI<AndroidAuthSession> api, 
			String root, 
			String path,
			String rev) throws DropboxException {
		String downloadedRev = null;
		if (!isInsideRoot(root, path)) {
			Log.e("DropboxCargadorService", path + " is outside the storage folder.");
			return null;
		}
		String finalPath = root + path;
		// The download goes to a sibling "<name>.downloading" file. The finally block moves it
		// onto the final path once the download succeeded, and deletes whatever remains at the
		// temporary path.
		String srcPath = finalPath + ".downloading";
		BufferedOutputStream bos = null;
		File file = null;
		try {
			file = new File(srcPath);
			bos = new BufferedOutputStream(new FileOutputStream(file, false));
			// A null rev requests the latest revision.
			DropboxFileInfo info = api.getFile(path, rev, bos, null);
			downloadedRev = info.getMetadata().rev;
			Log.i("DropboxCargadorService", "  DL => DropboxFileInfo Rev : " + downloadedRev);
		} catch (FileNotFoundException e) {
			Log.e("DropboxCargadorService", path +" not found.");
		} finally {
			if (bos != null) {
				try {
					bos.close();
					if (downloadedRev != null) {
						FileUtils.copyFile(srcPath, finalPath, true);
					}
				} catch (IOException e) {
				}
			}
			if (file != null) {
				file.delete();
			}
		}
		return downloadedRev;
	}

	/**
	 * Canonical paths resolve ".." and links. Root "/sd/gw" with path "/../x" becomes "/sd/x",
	 * which fails the test.
	 */
	private static boolean isInsideRoot(String root, String path) {
		try {
			String base = new File(root).getCanonicalPath();
			String target = new File(root + path).getCanonicalPath();
			// The separator is appended so that "/sd/gw2/x" does not pass as being inside
			// "/sd/gw".
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return target.equals(base) || target.startsWith(prefix);
		} catch (IOException e) {
			// A path that cannot be resolved counts as outside.
			return false;
		}
	}

	// Remote operations
	
	public static List<Entry> getRevisions(Context context, String path) {
		List<Entry> revisions = null;
		AndroidAuthSession session = buildSession(context);
		if (session != null && session.isLinked()) {
			DropboxAPI<AndroidAuthSession> api = new DropboxAPI<AndroidAuthSession>(session);
			try {
				revisions = api.revisions(path, 8);
				int i = 0;
				while (revisions.size() > i) {
					if (revisions.get(i).bytes == 0) {
						// Deleted revision
						revisions.remove(i);
					} else {
						++i;
					}
				}
			} catch (DropboxException e) {
				e.printStackTrace();
			}
		}
		return revisions;
	}

	private static void broadcastStatus(Context context, int phase, String path) {
		// Phases used in this class: 1 before work on a path, 0 after an update, 2 after a local
		// delete, 3 for a new file or folder.
		Intent intent = new Intent("com.evderex.genialwriting2.SYNC_STATUS");
		intent.putExtra("SyncStatus", phase);
		intent.putExtra("DpbxPath", path);
		context.sendBroadcast(intent);
	}
	
	/**
	 * Restores a revision on the server. Only on success are pending actions for the path replaced
	 * by a download, so a queued upload cannot overwrite the restored version. If nothing was
	 * pending, nothing is queued here. A sync is then started, subject to canSyncNow.
	 */
	public static void restoreRevision(Context context, String path, String revision) {
		AndroidAuthSession session = buildSession(context);
		boolean remoteOk = false;
		if (session != null && session.isLinked()) {
			DropboxAPI<AndroidAuthSession> api = new DropboxAPI<AndroidAuthSession>(session);
			try {
				DropboxAPI.Entry entry = api.restore(path, revision);
				handleEntry(entry);
				remoteOk = true;
			} catch (DropboxException e) {
				e.printStackTrace();
			}
		}
		if (remoteOk) {
			SyncDatabase db = SyncDatabase.open(context);
			if (db != null) {
				if (db.hasActionForPath(path)) {
					// Replace pending actions for this path with a download of the restored version
					db.deleteActionsForPath(path);
					db.addAction(DropboxSyncDB.ACTION_DOWNLOAD, path, null);
				}
				db.close();
			}
			// Start another sync operation.
			startSync(context);
		}
	}
	
	// Manage action journal
	
	public static void queueDeletion(Context context, String vPath) {
		// Any pending upload of the path is cancelled first so that the deleted file is not
		// uploaded again after the delete.
		if (hasStoredCredentials(context)) {
			SyncDatabase db = SyncDatabase.open(context);
			if (db != null) {
				vPath = SyncDatabase.stripBasePath(vPath);
				db.cancelUpload(vPath);
				db.addAction(DropboxSyncDB.ACTION_DELETE, vPath, null);
				db.close();
			}
		}
	}
	
	public static void queueUpload(Context context, String vPath) {
		if (hasStoredCredentials(context)) {
			vPath = SyncDatabase.stripBasePath(vPath);
			SyncDatabase db = SyncDatabase.open(context);
			if (db != null) {
				db.cancelUpload(vPath);
				db.addAction(DropboxSyncDB.ACTION_UPLOAD, vPath, null);
				db.close();
			}
		}
	}
		
	// Delta cursor management
	
	public static String readDeltaCursor() {
		// Returns the first line of "dropbox.delta" in the storage folder, or null when the file
		// is missing, in which case the delta starts from the beginning.
		String cursor = null;
		final String cursorPath = LicenseHelper.getStoragePath() + File.separator + "dropbox.delta";
		try {
			BufferedReader reader = new BufferedReader(new FileReader(cursorPath));
			cursor = reader.readLine();
			reader.close();
		} catch (FileNotFoundException e) {
			Log.i("DropboxCargadorService", "FileNotFound : dropbox.delta");
		}catch (IOException e) {
			e.printStackTrace();
		}
		return cursor;	
	}
	
	protected static void saveDeltaCursor(String cursor) {
		final String cursorPath = LicenseHelper.getStoragePath() + File.separator + "dropbox.delta";
		// Write to file
		try {
			// The file is overwritten without a trailing newline; readLine returns the whole
			// cursor.
			FileWriter fw = new FileWriter(cursorPath, false);
			fw.append(cursor);
			fw.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	// Helpers
	
	public static void unlinkAccount(Context context) {
		// The stop only takes effect between actions, so a running sync may continue briefly with
		// the session it already built.
		stopSync(context);
		clearCredentials(context);
	}

	public static void startSync(Context context) {
		// When the network check fails, nothing is started and nothing is reported.
		if (canSyncNow(context)) {
			Intent intent = new Intent("com.evderex.genialwriting2.SYNC_START");
			intent.setClass(context, DropboxCargadorService.class);
			context.startService(intent);
		}	
	}
	
	public static void stopSync(Context context) {
		Intent intent = new Intent("com.evderex.genialwriting2.STOP");
		intent.setClass(context, DropboxCargadorService.class);
		context.startService(intent);
	}

	/**
	 * Needs only an available network, while canSyncNow also requires it to be connected and
	 * respects the Wi-Fi-only setting.
	 */
	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		return (ni != null && ni.isAvailable());
	}
	
	public static boolean canSyncNow(Context context) {
		ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		if (ni == null || !ni.isConnected()) {
			return false;
		}
		if (!DropboxSettingActivity.isOnlyWifi(context)) {
			return true;
		}
		// For example, with Wi-Fi-only on and a mobile connection active, this returns false.
		return (ni.getType() == ConnectivityManager.TYPE_WIFI);
	}
	
	private static void showSyncNotification(Context context) {
		// Posts the notification only when it is not already showing, using id 520 as the flag.
		// Tapping it sends STOP to this service, and FLAG_AUTO_CANCEL then removes it.
		if (notificationId != 520) {
			Intent stopIntent = new Intent(context, DropboxCargadorService.class);
			stopIntent.setAction("com.evderex.genialwriting2.STOP");
			PendingIntent pendingIntent = PendingIntent.getService(context, 0, stopIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			String titleText = context.getString(R.string.app_name) + ' ' + context.getString(R.string.pref_dropbox);
			String contentText = context.getString(R.string.synchronizing);
			NotificationManager notificationManager = (NotificationManager)context.getSystemService(NOTIFICATION_SERVICE);
			notificationId = 520;
			Notification notification = new Notification(android.R.drawable.stat_notify_sync, titleText, System.currentTimeMillis());
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
			notification.setLatestEventInfo(context, titleText, contentText, pendingIntent);
			notificationManager.notify(notificationId, notification);
		}
	}
	
	private static void cancelSyncNotification(Context context) {
		if (notificationId != 0) {
			NotificationManager notificationManager = (NotificationManager)context.getSystemService(NOTIFICATION_SERVICE);
			notificationManager.cancel(notificationId);
			// Reset so that the next showSyncNotification call posts the notification again.
			notificationId = 0;
		}
	}
	
	// Session
	
	public static AndroidAuthSession buildSession(Context context) {
		// Stored credentials give a session built with that token pair. Otherwise the session has
		// no token, and callers check isLinked() before using it.
		AppKeyPair appKeys = new AppKeyPair("YOUR_APP_KEY", "YOUR_APP_SECRET");
		String[] stored = loadCredentials(context);
		AndroidAuthSession session;
		if (stored != null) {
		    AccessTokenPair accessToken = new AccessTokenPair(stored[0], stored[1]);
		    session = new AndroidAuthSession(appKeys, accessType, accessToken);
		} else {
		    session = new AndroidAuthSession(appKeys, accessType);
		}
		return session;
	}

	
	public static boolean hasStoredCredentials(Context context) {
		// Linked means both values are present in the private "drbxacc" preferences.
		SharedPreferences prefs = context.getSharedPreferences("drbxacc", Context.MODE_PRIVATE);
		String key = prefs.getString("ACCESS_KEY", null);
		String secret = prefs.getString("ACCESS_SECRET", null);
	    return (key != null) && (secret != null);
	}
	
	public static void saveCredentials(Context context, String key, String secret) {
		Editor e = context.getSharedPreferences("drbxacc", Context.MODE_PRIVATE).edit();
		e.putString("ACCESS_KEY", key);
		e.putString("ACCESS_SECRET", secret);
		// commit() writes synchronously, so the credentials are stored before buildSession can
		// next read them.
		e.commit();
	}

	private static void clearCredentials(Context context) {
		Editor e = context.getSharedPreferences("drbxacc", Context.MODE_PRIVATE).edit();
		// Removes every entry in "drbxacc", which makes hasStoredCredentials false and stops
		// further changes being queued.
		e.clear();
		e.commit();		
	}
	
	public static String[] loadCredentials(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("drbxacc", Context.MODE_PRIVATE);
		String key = prefs.getString("ACCESS_KEY", null);
		String secret = prefs.getString("ACCESS_SECRET", null);
    	if (key == null || secret == null) {
    		return null;
    	}
    	// The order key then secret is what buildSession expects as stored[0] and stored[1].
    	return new String[]{key, secret};
	}

}

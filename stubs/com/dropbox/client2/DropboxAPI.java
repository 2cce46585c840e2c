/* Small working replacement of the old Dropbox client library (com.dropbox.client2.DropboxAPI, 1.x). The server
 * is a folder on this machine, named by the system property "dropbox.server.dir" (default: "dropbox-server" under
 * java.io.tmpdir). Files and folders live there as they are; its ".dropbox" subfolder holds the change journal
 * (one line per change: number, kind f/d/x for file/folder/deleted, size, time, path) and a copy of each file
 * revision. The number of a change is its revision (in hex) and the delta cursor. Files put into or removed from
 * the folder by hand count as changes at the next call. Paths are matched without regard to case, as Dropbox does. */
package com.dropbox.client2;

import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.exception.DropboxServerException;
import com.dropbox.client2.session.Session;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;

public class DropboxAPI<SESS_T extends Session> {

	public static class Entry {
		public long bytes;
		public boolean isDir;
		public String modified;
		public String path;
		public String rev;
	}

	public static class DropboxFileInfo {
		private final Entry metadata;

		DropboxFileInfo(Entry metadata) {
			this.metadata = metadata;
		}

		public Entry getMetadata() {
			return metadata;
		}
	}

	public static class DeltaEntry<MD> {
		public final String lcPath;
		public final MD metadata;

		DeltaEntry(String lcPath, MD metadata) {
			this.lcPath = lcPath;
			this.metadata = metadata;
		}
	}

	public static class DeltaPage<MD> {
		public final List<DeltaEntry<MD>> entries;
		public final String cursor;
		public final boolean hasMore;

		DeltaPage(List<DeltaEntry<MD>> entries, String cursor, boolean hasMore) {
			this.entries = entries;
			this.cursor = cursor;
			this.hasMore = hasMore;
		}
	}

	// One journal line.
	private static final class Change {
		long seq;
		char kind;
		long bytes, time;
		String path;
	}

	private static final Object LOCK = new Object();
	private static final String META = ".dropbox";

	private final SESS_T session;
	private File root;
	private final ArrayList<Change> journal = new ArrayList<Change>();
	private final HashMap<String, Change> latest = new HashMap<String, Change>();

	public DropboxAPI(SESS_T session) {
		this.session = session;
	}

	public Entry metadata(String path, int fileLimit, String hash, boolean list, String rev) throws DropboxException {
		synchronized (LOCK) {
			load();
			Change c = live(path);
			if (c == null) {
				throw new DropboxServerException(DropboxServerException._404_NOT_FOUND);
			}
			return entry(c);
		}
	}

	// A parentRev that was never a revision of the path is refused (400); one that is no longer the latest
	// keeps the server copy and stores the upload under a free name "name (n).ext", as does a new upload
	// (null parentRev) over an existing file.
	public Entry putFile(String path, InputStream is, long length, String parentRev, ProgressListener listener)
			throws DropboxException {
		synchronized (LOCK) {
			load();
			Change current = live(path);
			if (parentRev != null && revision(path, parentRev) == null) {
				throw new DropboxServerException(DropboxServerException._400_BAD_REQUEST);
			}
			File target = disk(path);
			if (current != null && (current.kind == 'd' || !rev(current).equals(parentRev))) {
				String name = target.getName();
				int dot = name.lastIndexOf('.') > 0 ? name.lastIndexOf('.') : name.length();
				for (int n = 1; target.exists() || live(remote(target)) != null; n++) {
					target = new File(target.getParentFile(), name.substring(0, dot) + " (" + n + ")" + name.substring(dot));
				}
			}
			target.getParentFile().mkdirs();
			load();
			try {
				FileOutputStream out = new FileOutputStream(target);
				try {
					copy(is, out, length);
				} finally {
					out.close();
				}
			} catch (IOException e) {
				throw new DropboxException(e);
			}
			return entry(record(target));
		}
	}

	public DropboxFileInfo getFile(String path, String rev, OutputStream os, ProgressListener listener)
			throws DropboxException {
		synchronized (LOCK) {
			load();
			Change c = live(path);
			if (c == null || c.kind != 'f') {
				throw new DropboxServerException(DropboxServerException._404_NOT_FOUND);
			}
			try {
				FileInputStream in = new FileInputStream(copyOf(c));
				try {
					copy(in, os, -1);
				} finally {
					in.close();
				}
			} catch (IOException e) {
				throw new DropboxException(e);
			}
			return new DropboxFileInfo(entry(c));
		}
	}

	public Entry createFolder(String path) throws DropboxException {
		synchronized (LOCK) {
			load();
			if (live(path) != null) {
				throw new DropboxServerException(DropboxServerException._403_FORBIDDEN);
			}
			disk(path).mkdirs();
			load();
			return entry(live(path));
		}
	}

	public Entry move(String fromPath, String toPath) throws DropboxException {
		synchronized (LOCK) {
			load();
			Change from = live(fromPath);
			if (from == null) {
				throw new DropboxServerException(DropboxServerException._404_NOT_FOUND);
			}
			Change to = live(toPath);
			if (to != null && to != from) {
				throw new DropboxServerException(DropboxServerException._403_FORBIDDEN);
			}
			File target = new File(disk(parent(toPath)), name(toPath));
			target.getParentFile().mkdirs();
			if (!disk(fromPath).renameTo(target)) {
				throw new DropboxException("move failed: " + fromPath);
			}
			load();
			return entry(live(toPath));
		}
	}

	public void delete(String path) throws DropboxException {
		synchronized (LOCK) {
			load();
			if (live(path) == null) {
				throw new DropboxServerException(DropboxServerException._404_NOT_FOUND);
			}
			deleteTree(disk(path));
			load();
		}
	}

	// Newest first; a deletion is an entry of 0 bytes.
	public List<Entry> revisions(String path, int revLimit) throws DropboxException {
		synchronized (LOCK) {
			load();
			ArrayList<Entry> revs = new ArrayList<Entry>();
			for (int i = journal.size() - 1; i >= 0 && revs.size() < revLimit; i--) {
				if (lc(journal.get(i).path).equals(lc(path))) {
					revs.add(entry(journal.get(i)));
				}
			}
			if (revs.isEmpty()) {
				throw new DropboxServerException(DropboxServerException._404_NOT_FOUND);
			}
			return revs;
		}
	}

	public Entry restore(String path, String rev) throws DropboxException {
		synchronized (LOCK) {
			load();
			Change c = revision(path, rev);
			if (c == null || c.kind != 'f') {
				throw new DropboxServerException(DropboxServerException._404_NOT_FOUND);
			}
			File target = disk(path);
			target.getParentFile().mkdirs();
			load();
			copyFile(copyOf(c), target);
			return entry(record(target));
		}
	}

	// A null or unknown cursor lists everything there is (reset); otherwise the latest change of each path
	// changed since the cursor, parents before their contents, metadata null for a deleted path.
	public DeltaPage<Entry> delta(String cursor) throws DropboxException {
		synchronized (LOCK) {
			load();
			long since = -1;
			try {
				since = (cursor == null) ? -1 : Long.parseLong(cursor);
			} catch (NumberFormatException e) {
			}
			TreeMap<String, DeltaEntry<Entry>> changes = new TreeMap<String, DeltaEntry<Entry>>();
			for (Change c : (since < 0) ? latest.values() : journal) {
				if (c.seq > since && !(since < 0 && c.kind == 'x')) {
					changes.put(lc(c.path), new DeltaEntry<Entry>(lc(c.path), (c.kind == 'x') ? null : entry(c)));
				}
			}
			String next = Long.toString(journal.isEmpty() ? 0 : journal.get(journal.size() - 1).seq);
			return new DeltaPage<Entry>(new ArrayList<DeltaEntry<Entry>>(changes.values()), next, false);
		}
	}

	// The server folder

	// Reads the journal, then journals what changed in the folder since.
	private void load() throws DropboxException {
		if (!session.isLinked()) {
			throw new DropboxServerException(DropboxServerException._401_UNAUTHORIZED);
		}
		root = new File(System.getProperty("dropbox.server.dir",
				new File(System.getProperty("java.io.tmpdir"), "dropbox-server").getPath()));
		new File(root, META).mkdirs();
		journal.clear();
		latest.clear();
		try {
			BufferedReader reader = new BufferedReader(new FileReader(new File(root, META + "/journal")));
			for (String line; (line = reader.readLine()) != null; ) {
				String[] fields = line.split("\t", 5);
				Change c = new Change();
				c.seq = Long.parseLong(fields[0]);
				c.kind = fields[1].charAt(0);
				c.bytes = Long.parseLong(fields[2]);
				c.time = Long.parseLong(fields[3]);
				c.path = fields[4];
				journal.add(c);
				latest.put(lc(c.path), c);
			}
			reader.close();
		} catch (java.io.FileNotFoundException e) {
		} catch (IOException e) {
			throw new DropboxException(e);
		}
		HashMap<String, Change> gone = new HashMap<String, Change>(latest);
		scan(root, gone);
		for (Change c : new TreeMap<String, Change>(gone).values()) {
			if (c.kind != 'x') {
				add('x', 0, System.currentTimeMillis(), c.path);
			}
		}
	}

	private void scan(File dir, HashMap<String, Change> gone) throws DropboxException {
		File[] files = dir.listFiles();
		if (files == null) {
			return;
		}
		for (File f : files) {
			String path = remote(f);
			if (path.equals("/" + META)) {
				continue;
			}
			Change c = gone.remove(lc(path));
			if (f.isDirectory()) {
				if (c == null || c.kind != 'd' || !c.path.equals(path)) {
					add('d', 0, f.lastModified(), path);
				}
				scan(f, gone);
			} else if (c == null || c.kind != 'f' || c.bytes != f.length() || c.time != f.lastModified()
					|| !c.path.equals(path)) {
				record(f);
			}
		}
	}

	// Journals the file as it is now, with a copy of its content.
	private Change record(File f) throws DropboxException {
		Change c = add('f', f.length(), f.lastModified(), remote(f));
		copyFile(f, copyOf(c));
		return c;
	}

	private Change add(char kind, long bytes, long time, String path) throws DropboxException {
		Change c = new Change();
		c.seq = journal.isEmpty() ? 1 : journal.get(journal.size() - 1).seq + 1;
		c.kind = kind;
		c.bytes = bytes;
		c.time = time;
		c.path = path;
		try {
			FileWriter w = new FileWriter(new File(root, META + "/journal"), true);
			w.write(c.seq + "\t" + kind + "\t" + bytes + "\t" + time + "\t" + path + "\n");
			w.close();
		} catch (IOException e) {
			throw new DropboxException(e);
		}
		journal.add(c);
		latest.put(lc(path), c);
		return c;
	}

	private Change live(String path) {
		Change c = latest.get(lc(path));
		return (c != null && c.kind != 'x') ? c : null;
	}

	private Change revision(String path, String rev) {
		for (Change c : journal) {
			if (rev(c).equals(rev) && lc(c.path).equals(lc(path))) {
				return c;
			}
		}
		return null;
	}

	// The place of a remote path in the folder, in the case of what is there already.
	private File disk(String path) {
		Change c = live(path);
		if (c != null || norm(path).length() == 0) {
			return (c != null) ? new File(root, c.path) : root;
		}
		return new File(disk(parent(path)), name(path));
	}

	private File copyOf(Change c) {
		return new File(root, META + "/" + rev(c));
	}

	private String remote(File f) {
		return f.getPath().substring(root.getPath().length()).replace(File.separatorChar, '/');
	}

	private Entry entry(Change c) {
		Entry e = new Entry();
		e.bytes = c.bytes;
		e.isDir = c.kind == 'd';
		e.modified = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US).format(new Date(c.time));
		e.path = (c.path.length() == 0) ? "/" : c.path;
		e.rev = rev(c);
		return e;
	}

	private static String rev(Change c) {
		return Long.toHexString(c.seq);
	}

	private static String norm(String path) {
		path = path.startsWith("/") ? path : "/" + path;
		return path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
	}

	private static String parent(String path) {
		path = norm(path);
		return path.substring(0, Math.max(0, path.lastIndexOf('/')));
	}

	private static String name(String path) {
		path = norm(path);
		return path.substring(path.lastIndexOf('/') + 1);
	}

	private static String lc(String path) {
		return norm(path).toLowerCase(Locale.US);
	}

	private static void deleteTree(File f) {
		File[] files = f.listFiles();
		if (files != null) {
			for (File child : files) {
				deleteTree(child);
			}
		}
		f.delete();
	}

	// Copies up to length bytes (all if length < 0).
	private static void copy(InputStream in, OutputStream out, long length) throws IOException {
		byte[] buf = new byte[8192];
		int n;
		while (length != 0 && (n = in.read(buf, 0, (length < 0 || length > buf.length) ? buf.length : (int) length)) > 0) {
			out.write(buf, 0, n);
			length = (length < 0) ? length : length - n;
		}
	}

	private static void copyFile(File from, File to) throws DropboxException {
		try {
			FileInputStream in = new FileInputStream(from);
			try {
				FileOutputStream out = new FileOutputStream(to);
				try {
					copy(in, out, -1);
				} finally {
					out.close();
				}
			} finally {
				in.close();
			}
		} catch (IOException e) {
			throw new DropboxException(e);
		}
	}
}

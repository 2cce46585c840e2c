/* Part of a small working replacement of the old Dropbox client library (com.dropbox.client2, 1.x):
 * what DropboxAPI needs of a session. */
package com.dropbox.client2.session;

public interface Session {
	enum AccessType { APP_FOLDER }

	boolean isLinked();
}

/* Part of a small working replacement of the old Dropbox client library (com.dropbox.client2, 1.x):
 * the base of its errors. */
package com.dropbox.client2.exception;

public class DropboxException extends Exception {
	public DropboxException(String message) {
		super(message);
	}

	public DropboxException(Throwable cause) {
		super(cause);
	}
}

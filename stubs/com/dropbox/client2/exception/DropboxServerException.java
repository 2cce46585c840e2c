/* Part of a small working replacement of the old Dropbox client library (com.dropbox.client2, 1.x):
 * an error the (local folder) server answers, with its HTTP-like code. */
package com.dropbox.client2.exception;

public class DropboxServerException extends DropboxException {
	public static final int _400_BAD_REQUEST = 400;
	public static final int _401_UNAUTHORIZED = 401;
	public static final int _403_FORBIDDEN = 403;
	public static final int _404_NOT_FOUND = 404;
	public static final int _507_INSUFFICIENT_STORAGE = 507;

	public final int error;

	public DropboxServerException(int error) {
		super("Dropbox server error " + error);
		this.error = error;
	}
}

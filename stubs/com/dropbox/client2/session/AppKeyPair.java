/* Part of a small working replacement of the old Dropbox client library (com.dropbox.client2, 1.x):
 * the app's key pair (unchecked here). */
package com.dropbox.client2.session;

public class AppKeyPair extends TokenPair {
	public AppKeyPair(String key, String secret) {
		super(key, secret);
	}
}

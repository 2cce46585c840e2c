/* Part of a small working replacement of the old Dropbox client library (com.dropbox.client2, 1.x):
 * the access token pair a sign-in grants. */
package com.dropbox.client2.session;

public class AccessTokenPair extends TokenPair {
	public AccessTokenPair(String key, String secret) {
		super(key, secret);
	}
}

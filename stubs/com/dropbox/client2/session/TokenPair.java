/* Part of a small working replacement of the old Dropbox client library (com.dropbox.client2, 1.x):
 * a key and its secret. */
package com.dropbox.client2.session;

public abstract class TokenPair {
	public final String key;
	public final String secret;

	public TokenPair(String key, String secret) {
		this.key = key;
		this.secret = secret;
	}
}

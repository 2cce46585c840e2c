/* Stand-in for the sign-in of the old Dropbox client library (com.dropbox.client2.android.AndroidAuthSession).
 * No account, no browser: startAuthentication grants a made-up access token pair at once, as if the user had
 * allowed access, and restarts the calling activity the way coming back from the sign-in screen resumes it;
 * authenticationSuccessful and finishAuthentication then hand the pair to the session. unlink forgets it. */
package com.dropbox.client2.android;

import android.app.Activity;
import android.content.Context;

import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.session.Session;

import java.util.UUID;

public class AndroidAuthSession implements Session {
	// Result of the last sign-in, kept until a session takes it in finishAuthentication.
	private static AccessTokenPair granted = null;

	private AccessTokenPair accessTokenPair;

	public AndroidAuthSession(AppKeyPair appKeyPair, AccessType type) {
		this(appKeyPair, type, null);
	}

	public AndroidAuthSession(AppKeyPair appKeyPair, AccessType type, AccessTokenPair accessTokenPair) {
		this.accessTokenPair = accessTokenPair;
	}

	public boolean isLinked() {
		return accessTokenPair != null;
	}

	public void unlink() {
		accessTokenPair = null;
	}

	public AccessTokenPair getAccessTokenPair() {
		return accessTokenPair;
	}

	public void startAuthentication(Context context) {
		granted = new AccessTokenPair(UUID.randomUUID().toString(), UUID.randomUUID().toString());
		if (context instanceof Activity) {
			((Activity) context).recreate();
		}
	}

	public boolean authenticationSuccessful() {
		return granted != null;
	}

	public void finishAuthentication() throws IllegalStateException {
		if (granted == null) {
			throw new IllegalStateException("No sign-in to finish");
		}
		accessTokenPair = granted;
		granted = null;
	}
}

package com.evderex.genialwriting2;

import android.content.ComponentName;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/** Test shadow: startService answers null for a service no installed package provides (as a device does). */
@Implements(className = "android.app.ContextImpl")
public class ShadowLicenceAppAbsent extends ShadowContextImpl {
	@Implementation
	@Override
	protected ComponentName startService(Intent intent) {
		if (RuntimeEnvironment.getApplication().getPackageManager().resolveService(intent, 0) == null) {
			return null;
		}
		return super.startService(intent);
	}
}

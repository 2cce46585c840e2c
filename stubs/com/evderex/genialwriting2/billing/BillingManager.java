// Stand-in for the app's in-app billing client (its source is not in the drop). No store is reached:
// it answers unpaid.
package com.evderex.genialwriting2.billing;

import android.app.Activity;

public class BillingManager {

	public BillingManager(Activity activity) {
	}

	public void close() {
	}
}

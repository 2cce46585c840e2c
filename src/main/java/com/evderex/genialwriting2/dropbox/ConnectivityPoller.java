package com.evderex.genialwriting2.dropbox;

/**
 * Checks the network every 5 seconds until the sync run ends, and sets stopRequested itself after
 * three failed checks in a row.
 */
class ConnectivityPoller implements Runnable {
	final DropboxCargadorService service;

	ConnectivityPoller(DropboxCargadorService cargadorService) {
		service = cargadorService;
	}

	@Override
	public void run() {
		// retries left when no net
		int retry = 3;
		while (!service.stopRequested && service.syncThread != null) {
			boolean available = DropboxCargadorService.isNetworkAvailable(service.getApplication());
			if (!available) {
				--retry;
			} else {
				// The network is back, so the misses start over.
				retry = 3;
			}	

			if (retry > 0) {
				try {
					// 5 sec
					Thread.sleep(5000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			} else {
				service.stopRequested = true;
			}
		}
	}
}

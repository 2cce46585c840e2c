/*
 * A plain holder for one queued sync row as read by SyncDatabase.loadActions, with the same four
 * columns in the same order.
 */
package com.evderex.genialwriting2.dropbox;

public final class SyncAction {

	public long timestamp;		
	public int action;
	public String path;
	public String other;

	public SyncAction(long timestamp, int action, String path, String other) {
		this.timestamp = timestamp;
		this.action = action;
		this.path = path;
		this.other = other;
	}
}

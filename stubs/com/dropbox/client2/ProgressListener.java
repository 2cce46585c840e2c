/* Part of a small working replacement of the old Dropbox client library (com.dropbox.client2, 1.x) that keeps
 * the server in a folder on this machine (see DropboxAPI). Transfers are local, so nothing reports progress. */
package com.dropbox.client2;

public abstract class ProgressListener {
}

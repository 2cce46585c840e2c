/*
 * One row of the import list: its title, path, colour and import status, which starts at 0 before
 * the task reaches it.
 */
package com.evderex.genialwriting2;

class ImportItem 
{
	final ImportOldVerActivity activity;

	public String title;
	public String path;
	public boolean isDirectory;
	public int color;
	public int status;
	
	ImportItem(ImportOldVerActivity activity) {
		this.activity = activity;
		isDirectory = false;
		color = 0;
		status = 0;
	}
}

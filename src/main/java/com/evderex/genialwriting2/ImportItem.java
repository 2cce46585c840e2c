package com.evderex.genialwriting2;

class ImportItem 
{
	final ImportOldVerActivity activity;

	public String title;
	public String path;
	public boolean isDirect;
	public int color;
	public int status;
	
	ImportItem(ImportOldVerActivity activity) {
		this.activity = activity;
		isDirect = false;
		color = 0;
		status = 0;
	}
}

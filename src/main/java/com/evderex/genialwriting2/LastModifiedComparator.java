/*
 * Orders files by modification time, newest first, for sorting lists of files.
 */
package com.evderex.genialwriting2;

import java.io.File;
import java.util.Comparator;

class LastModifiedComparator implements Comparator
{
	final HomeActivity activity;
	
	public int compareModified(File file1, File file2)
	{
		final long t1 = file1.lastModified();
		final long t2 = file2.lastModified();
		// A positive difference means file1 is newer, so it sorts first: times 200 and 100 give
		// 100, returned as -1.
		final long result = t1 - t2;
		if (result > 0)
		{
			return -1;
		}
		if (result < 0)
		{
			return 1;
		}
		return 0;
	}
	
	@Override
	public int compare (Object o1, Object o2)
	{
		return compareModified((File)o1, (File)o2);
	}
	
	LastModifiedComparator(HomeActivity ha)
	{
		activity = ha;
	}
}

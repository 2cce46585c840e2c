/*
 * Static helpers over java.io.File for storage checks, existence tests, counting files by
 * extension, creating, moving, copying and deleting, plus string helpers for extensions and the
 * last path component. Each operation catches its own exceptions, logs the outcome under one tag
 * and reports success as a boolean instead of throwing.
 */
package com.evderex.genialwriting2;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public final class FileUtils {
    private final static String TAG = "ZpStorageManager";
    private final static String FAILED = "FAILED";
    private final static String OK = "OK";

    static public boolean isExternalStorageAvailable() {
	// True only when the state is exactly mounted; read-only media count as unavailable.
	return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    // ---------------------------------------------

    static public boolean dirExists(String strDirectory) {
	File savedir = new File(strDirectory);

	if (savedir.exists() && savedir.isDirectory()) {
	    return true;
	}
	return false;
    }

    static public boolean fileExists(String strFileFullPath) {
	File saveFile = new File(strFileFullPath);
	if (saveFile.exists())
	    return true;
	return false;
    }
    
    // ---------------------------------------------
    public static class ExtensionFileFilter implements FileFilter {
	private String mStrChkDotExtension;
	private int mChkDotExtLen = 0;

	public ExtensionFileFilter(String strExtension) {
	    // The dot is prepended so "ZGW" matches "a.zgw" but not "azgw".
	    mStrChkDotExtension = "." + strExtension;
	    mChkDotExtLen = mStrChkDotExtension.length();
	}

	@Override
	public boolean accept(File pathname) {
	    if (pathname.isDirectory())
		return false;

	    String tf = pathname.getName();
	    // Case-insensitive compare of the name's tail; a name shorter than the extension gives a
	    // negative offset and regionMatches returns false.
	    return tf.regionMatches(true, tf.length() - mChkDotExtLen, mStrChkDotExtension, 0, mChkDotExtLen);
	}
    };

    static public int queryFileCount(String strDirectory, String strExtension) {
	File saveDir = new File(strDirectory);

	// listFiles gives null for a missing or unreadable folder, counted as 0.
	File[] allItems = saveDir.listFiles(new ExtensionFileFilter(strExtension));
	if (null != allItems) {
	    return allItems.length;
	} else {
	    return 0;
	}
    }

    static public boolean makeDir(String strDirectory) {
	boolean bSuccessCreate = false;
	try {
	    File saveDir = new File(strDirectory);
	    // Returns false when the folder already exists, so false does not always mean failure.
	    if (!saveDir.isDirectory())
		bSuccessCreate = saveDir.mkdirs(); // 試圖建立所需的資料夾。
	} catch (SecurityException e) {
	    e.printStackTrace();
	}
	return bSuccessCreate;
    }

    static public boolean rename(String strSrcFileFullPath, String strDestFileFullPath) {
	boolean bMoveOK = false;

	File moveFrom = new File(strSrcFileFullPath);
	File moveTo = new File(strDestFileFullPath);

	// A folder is renamed to the destination path; a file is moved into the destination folder
	// under its own name, e.g. "/a/x.zgw" with "/b" becomes "/b/x.zgw".
	if (moveFrom.isDirectory()) {
	    bMoveOK = moveFrom.renameTo(moveTo);
	} else {
	    bMoveOK = moveFrom.renameTo(new File(moveTo, moveFrom.getName()));
	}

	Log.i(TAG, String.format("[moveTo] %s => %s   - %s", strSrcFileFullPath, strDestFileFullPath, (bMoveOK ? OK : FAILED)));

	return bMoveOK;
    }

    static public boolean copyFile(String strSrcFile, String strDestFile, boolean bForceCopy) {
	int length;

	boolean bCopyResult = false;

	File copyFrom, copyTo;

	copyTo = new File(strDestFile);
	boolean bCopyToExist = copyTo.exists();
	// Without force an existing destination is left alone and false returned.
	if (!bForceCopy && bCopyToExist) {
	    return false;
	} else {
	    try {
		copyFrom = new File(strSrcFile);

		// The destination is kept when the source cannot be read.
		if (bCopyToExist && copyFrom.canRead()) {
		    copyTo.delete();
		}

		// A missing source leaves the result false; createNewFile then the streams truncate and
		// fill the destination.
		if (copyFrom.exists()) {
		    copyTo.createNewFile();

		    // try-with-resources closes both streams even when a read or write throws.
		    try (FileInputStream in = new FileInputStream(copyFrom);
			    FileOutputStream out = new FileOutputStream(copyTo)) {
			// Copy the bits from input stream to output stream
			byte[] buf = new byte[1024];
			while ((length = in.read(buf)) != -1) {
			    out.write(buf, 0, length);
			}
		    }

		    bCopyResult = true;
		}
	    } catch (FileNotFoundException e) {
		e.printStackTrace();
	    } catch (SecurityException e) {
		e.printStackTrace();
	    } catch (IOException e) {
		e.printStackTrace();
	    }
	}

	Log.i(TAG, String.format("[copyFile] %s => %s   - %s", strSrcFile, strDestFile, (bCopyResult ? OK : FAILED)));
	return bCopyResult;
    }

    static public boolean deleteDirectory(String strDirectory) {
	boolean deleted = false;

	try {
	    File saveDir = new File(strDirectory);

	    File[] allItems = saveDir.listFiles();

	    if (null != allItems) {
		// Only direct children are deleted; a non-empty subfolder stays, and then the folder
		// delete below fails.
		for (File item : allItems) {
		    item.delete();
		}
	    }

	    if (saveDir.isDirectory()) {
		deleted = saveDir.delete();
	    }

	} catch (SecurityException e) {
	    e.printStackTrace();
	}

	Log.i(TAG, String.format("[deleteDir] %s  - %s", strDirectory, (deleted ? OK : FAILED)));

	return deleted;
    }

    static public boolean deleteFile(String strFileFullPath) {
	boolean deleted = false;

	try {
	    deleted = (new File(strFileFullPath)).delete();
	} catch (SecurityException e) {
	    e.printStackTrace();
	}

	Log.i(TAG, String.format("[deleteFile] %s  - %s", strFileFullPath, (deleted ? OK : FAILED)));

	return deleted;
    }

    // -----------------------------------------------
    static public String removePathExtension(String str) {
	// Cuts at the last dot, e.g. "a.b.zgw" gives "a.b"; no dot returns the string as is.
	int index = str.lastIndexOf('.');
	if (index == -1) {
	    return str;
	} else {
	    return str.substring(0, index);
	}
    }

    static public String getPathExtension(String str) {
	int index = str.lastIndexOf('.');
	if (index == -1) {
	    return "";
	} else {
	    // Text after the last dot, e.g. "note.ZGW" gives "ZGW"; no dot gives "".
	    return str.substring(index + 1);
	}
    }

    static public String lastPathComponent(String strFullPath) {
	final int index = strFullPath.lastIndexOf(File.separator);
	return (index == -1 ? strFullPath : strFullPath.substring(index + 1));
    }
}

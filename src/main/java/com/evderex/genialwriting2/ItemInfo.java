/*
 * Describes one item of the library, either a notebook folder or a note file, as chosen by
 * isNotebook. Notebooks come from newNotebook, which parses color and pattern from a folder name
 * and loads the password, and notes come from newNote. One int field is the color for a notebook
 * and the sync status for a note, so setNotebookColor and setSyncStatus write the same value. A
 * notebook's password lives in a ".password" file whose path is built from getFileName, so
 * changing the title, color or pattern changes which file is read or written. The item also owns
 * an optional bitmap, which it recycles when the bitmap is replaced or released.
 */
package com.evderex.genialwriting2;

import android.graphics.Bitmap;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;

public final class ItemInfo {
	public static final int SYNC_STATUS_NONE = 0;
	public static final int SYNC_STATUS_OK = 1;
	public static final int SYNC_STATUS_UPLOADING = 2;
	public static final int SYNC_STATUS_DOWNLOADING = 3;
	public static final int SYNC_STATUS_MODIFIED = 4;
	
	private static final String kNotebookPassFileName = ".password";
	
	/**
	 * Holds the color for a notebook and one of the SYNC_STATUS values for a note.
	 */
	private int mNbColor_NoteSyncStatus = SYNC_STATUS_NONE;
	private String mName;
	private Bitmap mImage;
	
	// The password as set in this run; after a load, what the file holds: its hash, or the plain
	// text of a file written before hashing.
	private String password;
	
	public int mNB_PatternType = 0;
	public boolean isNotebook = true;
	
	public long lastModified;

	/**
	 * The note constructor clears isNotebook, which otherwise starts true.
	 */
	private ItemInfo(int syncStatus, String fileName) {
		isNotebook = false;
		mName = fileName;
		mNbColor_NoteSyncStatus = syncStatus;
	}

	private ItemInfo(int color, int pattern, String title) {
		mNbColor_NoteSyncStatus = color;
		mNB_PatternType = pattern;
		mName = title;
	}
	
	public void setSyncStatus(int status) {
		mNbColor_NoteSyncStatus = status;
	}
	
	public int getSyncStatus() {
		return mNbColor_NoteSyncStatus;
	}
	
	public void setNoteFileName(String name) {
		// Notebook names change only through setNotebookName, so this call is ignored for them.
		if(isNotebook) {
			return;
		}
		mName = name;
	}

	// Folder name is "<title>(color)", "<title>[color]" or "<title>{color}";
	// the bracket kind selects the pattern type 0, 1 or 2.
	public static ItemInfo newNotebook(String folderName) {
		int pattern = 0;
		int closeIdx, openIdx;
		
		// folderName must be non-empty, since its last character is read first.
		char lastC = folderName.charAt(folderName.length() - 1);
		
		if(lastC == ')') {
			closeIdx = folderName.length() - 1;
			// lastIndexOf takes the final opener: "A(b)(3)" gives title "A(b)", color 3 and
			// pattern 0, while "Work[12]" gives pattern 1 and color 12.
			openIdx = folderName.lastIndexOf('(');
		}
		else if(lastC == ']') {
			closeIdx = folderName.length() - 1;
			openIdx = folderName.lastIndexOf('[');
			pattern = 1;
		}
		else if(lastC == '}') {
			closeIdx = folderName.length() - 1;
			openIdx = folderName.lastIndexOf('{');
			pattern = 2;
		}
		else {
			// A name not ending in ), ] or } returns null, as does one with no matching opener.
			closeIdx = openIdx = -1;
		}
		
		ItemInfo retItem = null;
		if(openIdx >= 0) {
			try {
				int nbColor = 
						Integer.parseInt(folderName.substring(openIdx+1, closeIdx));

				retItem = new ItemInfo(nbColor, pattern, 
						folderName.substring(0, openIdx));		
				
				retItem.loadNotebookSettings();
				
			}
			catch (NumberFormatException e) { 
				// parseInt throws before retItem is set, so a non-numeric color such as "Work(x)"
				// returns null.
				return retItem;
			}
		}

		return retItem;
	}
	
	public static ItemInfo newNote(String noteFile, int syncStatus) {
		return new ItemInfo(syncStatus, noteFile);
	}
	
	public String getFileName() {
		return (isNotebook) ? 
				NotebookCover.formatLabel(mName, 
						mNbColor_NoteSyncStatus, mNB_PatternType) 
				: mName ;
	}

	public String getNotebookName() {
		return isNotebook ? mName : null;
	}
	
	public void setNotebookName(String name) {
		if(isNotebook) {
			mName = name;
		}
	}
	
	public void setNotebookColor(int color) {
		mNbColor_NoteSyncStatus = color;
	}

	public int getNotebookColor() {
		return mNbColor_NoteSyncStatus;
	}

	public Bitmap getImage() {
		return mImage;
	}

	public void releaseImage() {
		if(mImage != null) {
			// Recycling frees the pixels, so no caller may keep drawing a bitmap once it has been
			// released or replaced.
			mImage.recycle();
			mImage = null;
		}
	}

	public void setImage(Bitmap image) {
		releaseImage();

		mImage = image;
	}
	
	public String getPassword() {
		return password;
	}
	
	public void setPassword(String password) {
		// Equal values skip the file write, whether they are the same reference, the same text, or
		// both null.
		if(this.password != password) {
			if(this.password == null || password == null 
					|| this.password.compareTo(password) != 0) {

				String oldPassword = this.password;
				this.password = password;
				// A password that could not be written is not kept, so a lock never lives in
				// memory alone.
				if(!saveNotebookSettings())
					this.password = oldPassword;
			}
		}
	}
	
	// The file keeps the SHA-256 hex of the password, never the password itself.
	static String hashPassword(String password) {
		try {
			// Signum 1 keeps the digest positive, and %064x pads to 64 hex digits because
			// BigInteger drops leading zeros; a digest starting with byte 00 would otherwise print
			// only 62.
			return String.format("%064x", new BigInteger(1,
					MessageDigest.getInstance("SHA-256").digest(password.getBytes("UTF-8"))));
		} catch (Exception e) {
			// Checked exceptions from the digest or encoding lookup leave as an unchecked
			// exception.
			throw new IllegalStateException(e);
		}
	}

	public void loadNotebookSettings() {
		FileReader fReader = null;
		BufferedReader bReader = null;
		
		String pwFilePath = LicenseHelper.getStoragePath()
				+ java.io.File.separator + getFileName() 
				+ java.io.File.separator +  kNotebookPassFileName;
		// Resetting first means a missing file leaves the notebook unlocked. Only the first line
		// is read, and an empty file also gives null.
		password = null;
		
		try {
			fReader = new FileReader(pwFilePath);
			
			bReader = new BufferedReader(fReader);
			password = bReader.readLine();

		} 
		catch (FileNotFoundException e) {
			Log.i(this.getClass().getSimpleName(), "No NB Settings File");
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		finally {
			if(bReader != null) {
				try {
					bReader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if(fReader != null) {
				try {
					fReader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	// Answers false when the password file could not be written.
	public boolean saveNotebookSettings() {
		FileWriter fWriter = null;
		boolean saved = true;
        String pwFilePath = LicenseHelper.getStoragePath() 
        		+ java.io.File.separator + getFileName() 
        		+ java.io.File.separator + kNotebookPassFileName;
		
		if(password == null) {
			// Clearing the password deletes the file and reports success whatever deleteFile does.
			FileUtils.deleteFile(pwFilePath);
		}
		else {
	        try {
	        	// The file is overwritten rather than appended, so it holds only the newest hash.
	        	fWriter = new FileWriter(pwFilePath, false);
				fWriter.write(hashPassword(password));
			} 
	        catch (IOException e) {
				e.printStackTrace();
				saved = false;
			}
	        finally {
		        if(fWriter != null) {
		        	try {
						fWriter.close();
					} catch (IOException e) {
						e.printStackTrace();
						// A failed close also counts as a failed save.
						saved = false;
					}
		        }
			}
		}
		return saved;
	}
}

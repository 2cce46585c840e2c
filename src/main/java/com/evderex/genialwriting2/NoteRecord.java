package com.evderex.genialwriting2;

/**
 * Holds a note's name, version and flags. Callers set dirty when they change the record.
 */
public final class NoteRecord
{
	boolean dirty;
	int version;
	int flags;
	
	String name;
	boolean fromFile;
	
	/**
	 * Records from ofRecord get fromFile true, and those from ofFile get false with flags left at
	 * 0.
	 */
	private NoteRecord(int version, int flags, String name) {
		this.dirty = false;
		this.version = 0;
		this.flags   = 0;
		this.fromFile = true;
		this.version = version;
		this.flags   = flags;
		this.name    = name;
	}
	
	private NoteRecord(String path, int fileVersion) {
		this.dirty = false;
		this.version = 0;
		this.flags   = 0;
		this.fromFile = false;
		this.name  = path;
		this.version = fileVersion;
	}
	
	public static NoteRecord ofRecord(int version, int flags, String name) {
		return new NoteRecord(version, flags, name);
	}
	
	static NoteRecord ofFile(String path, int fileVersion) {
		return new NoteRecord(path, fileVersion);
	}
}

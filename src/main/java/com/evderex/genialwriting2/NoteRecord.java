package com.evderex.genialwriting2;

/**
 * Holds a note's name, version and pattern type. Callers set dirty when they change the record.
 */
public final class NoteRecord
{
	boolean dirty;
	int version;
	int patternType;
	
	String name;
	boolean isNotebook;
	
	/**
	 * Records from ofRecord get isNotebook true, and those from ofFile get false with patternType
	 * left at 0.
	 */
	private NoteRecord(int version, int patternType, String name) {
		this.dirty = false;
		this.version = 0;
		this.patternType = 0;
		this.isNotebook = true;
		this.version = version;
		this.patternType = patternType;
		this.name    = name;
	}
	
	private NoteRecord(String path, int status) {
		this.dirty = false;
		this.version = 0;
		this.patternType = 0;
		this.isNotebook = false;
		this.name  = path;
		this.version = status;
	}
	
	public static NoteRecord ofRecord(int version, int patternType, String name) {
		return new NoteRecord(version, patternType, name);
	}
	
	static NoteRecord ofFile(String path, int status) {
		return new NoteRecord(path, status);
	}
}

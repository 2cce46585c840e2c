/*
 * Collects the characters and items of the line being wrapped, together with the line and column
 * cursor that items advance as they place themselves.
 */
package com.evderex.genialwriting2.cache;

import java.util.ArrayList;

public class TextLine {
	private char[] chars = new char[128];
	private int length = 0;
	
	public int line, column;
	protected int lineStart;
	
	protected ArrayList items = new ArrayList();
	
	public TextLine() { this(0,0); }
	
	public TextLine( int line, int col ) {
		this.line = line;
		this.column = col;
		this.lineStart = 0;
	}
	
	public final CharItem getItem( int index ) {
		return (CharItem)items.get(index);
	}
	
	public void append( CharItem ci ) {
		// Holds at most 127 chars, leaving room for the zero that toCharArray writes.
		if( length < 127 ) {
			chars[length++] = ci.chars[0];
			items.add(ci);
		}
	}

	public void clear() {
		length = 0;
		if( !items.isEmpty() ) items.clear();
	}

	public boolean isEmpty() {
		return length == 0;
	}

	public int length() {
		return length;
	}
	
	public char[] toCharArray() {
		chars[length] = 0;
		return chars;
	}
}

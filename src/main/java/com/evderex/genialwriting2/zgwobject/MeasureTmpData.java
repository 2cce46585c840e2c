/*
 * Collects the characters of the word being measured for text wrapping. Each added gwChar puts its
 * first char into a fixed 128-slot buffer and is also kept in a parallel list, so the same index
 * reaches both. Callers clear, add, then read the chars or the list.
 */
package com.evderex.genialwriting2.zgwobject;

import java.util.ArrayList;

/**
 *
 * Field for measure text wrapping
 *
 */
public final class MeasureTmpData
{
	private char[] GwTempChars = new char[128];
	private int	mLenTmpChars = 0;
	
	/**
	 * The cap of 127 leaves slot 127 free for the terminating 0 that getGwChars writes; chars
	 * added past the cap are silently dropped from both the buffer and the list.
	 */
	protected static final int MAX_TEMP_CHARS_LEN = 127;
	protected ArrayList<gwChar> GwTempCharsList = new ArrayList<gwChar>();

	public int UsedLineCount = 0;
	public int UsedLineWidth = 0;
	
	/// Measure 过程中, 是否需要先 通知当前被填满的NoteCell一下? 在数据源讲起来有点拗口. - -
	/// 第几行了. 这时候, 如果有行高变化, 再去Measure当前Cell(或当前Cell的前面的Cell)
	protected int NotifyNextCell_LineCnt = 0;
	
	public void clearGwChars()
	{
		mLenTmpChars = 0;
		if (!GwTempCharsList.isEmpty())
		{
			GwTempCharsList.clear();
		}
	}
	public boolean isEmptyGwChars()
	{
		return (mLenTmpChars == 0);
	}
	public void addGwChar(gwChar gc)
	{
		if (mLenTmpChars < MAX_TEMP_CHARS_LEN)
		{
			GwTempChars[mLenTmpChars] = gc.mCHAR[0];
			mLenTmpChars++;
			GwTempCharsList.add(gc);
		}
	}
	public int getGwCharsLen()
	{
		return mLenTmpChars;
	}
	public char[] getGwChars()
	{
		// Writes a 0 after the last char so readers can find the end; since at most 127 chars are
		// stored, the index stays inside the 128-slot array.
		GwTempChars[mLenTmpChars] = 0;
		return GwTempChars;
	}
	public gwChar getGwCharFromList(int nIndex)
	{
		return GwTempCharsList.get(nIndex);
	}
	
}

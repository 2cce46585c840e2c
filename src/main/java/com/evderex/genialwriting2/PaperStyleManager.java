/*
 * Maps a paper style number to how the page background is drawn and what color its ruled lines
 * get. getPattern writes either a drawable resource id or an ARGB color into the caller's one-slot
 * array and returns which kind it wrote, so the caller must check the return value before using
 * the slot.
 */
package com.evderex.genialwriting2;

import android.graphics.Color;

public final class PaperStyleManager {
	
	public static final int TYPE_COLOR = 0;
	public static final int TYPE_PATTERN = 1;
	
	public static final int PAPER_COLOR_DEFAULT = Color.rgb(240, 240, 240);
	/**
	 * Alpha 0x90 makes the default lines a partly transparent gray.
	 */
	public static final int LINE_COLOR_DEFAULT = 0x90707070;

	/**
	 * 20 covers style numbers 0 to 19: getPattern has explicit cases for 1 through 19, and 0 falls
	 * to its default.
	 */
	public static int getMaxCounts() {
		return 20;
	}
	
	/**
	 * i must have at least one element; style 0 or any unlisted number such as 25 gives
	 * PAPER_COLOR_DEFAULT with TYPE_COLOR.
	 */
	public static int getPattern(int mPaperStyle, int[] i) {
		int nRet = TYPE_PATTERN;
		
		switch (mPaperStyle) {
		case 1:
			i[0] = R.drawable.paper_pattern_1;
			break;
		case 2:
			i[0] = R.drawable.paper_pattern_2;
			break;
		case 3:
			i[0] = R.drawable.paper_pattern_3;
			break;
		case 4:
			i[0] = R.drawable.paper_pattern_4;
			break;
		case 5:
			i[0] = R.drawable.paper_pattern_5;
			break;
		case 6:
			i[0] = R.drawable.paper_pattern_6;
			break;
		case 7:
			i[0] = R.drawable.paper_pattern_7;
			break;

		case 8:
			i[0] = Color.rgb(175, 175, 175);
			nRet = TYPE_COLOR;
			break;
		case 9:
			i[0] = Color.rgb(39, 39, 39);
			nRet = TYPE_COLOR;
			break;
		case 10:
			i[0] = 0xffc2cebc;
			nRet = TYPE_COLOR;
			break;
		case 11:
			i[0] = Color.rgb(218, 191, 170);
			nRet = TYPE_COLOR;
			break;
		case 12:
			i[0] = Color.rgb(170, 210, 216);
			nRet = TYPE_COLOR;
			break;
		case 13:
			i[0] = 0xfffdc689;
			nRet = TYPE_COLOR;
			break;
		case 14:
			i[0] = 0xffe5bee5;
			nRet = TYPE_COLOR;
			break;
			
		case 15:
			i[0] = R.drawable.paper_polka_dot_1;
			break;
		case 16:
			i[0] = R.drawable.paper_polka_dot_2;
			break;
		case 17:
			i[0] = R.drawable.paper_polka_dot_3;
			break;
			
		case 18:
			i[0] = 0xff94a8c2;
			nRet = TYPE_COLOR;
			break;
			
		case 19:
			i[0] = Color.rgb(102, 201, 207);
			nRet = TYPE_COLOR;
			break;
			
		default:
			i[0] = PAPER_COLOR_DEFAULT;
			nRet = TYPE_COLOR;
			break;
		}
		return nRet;
	}
	
	public static int getLineColor(int mPaperStyle) {
		int nColor = LINE_COLOR_DEFAULT;
		switch (mPaperStyle) {
		// Only style 8, the mid-gray paper, gets opaque white lines; every other style keeps the
		// translucent default.
		case 8:
			nColor = 0xffffffff; 
			break;
		default:
			nColor = LINE_COLOR_DEFAULT;
			break;
		}
		
		return nColor;
	}
}

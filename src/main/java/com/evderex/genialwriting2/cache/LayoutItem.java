/*
 * Base for items in the text layout. Static metrics and paints are shared by all items. applyScale
 * sets row height, cell width and text size, and setViewSize sets view width, wrap width and right
 * edge, so both must run before items measure, lay out or draw. Each item then keeps its own line
 * index and bounds.
 */
package com.evderex.genialwriting2.cache;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;

import com.evderex.genialwriting2.AppSettings;
import com.evderex.genialwriting2.UiHelper;

public abstract class LayoutItem extends ZipXmlBase {

	public static int rowHeight = 0;
	public static int cellWidth = 0;
	
	public static int applyScale( int level, boolean resize ) {
		AppSettings.lineSpacingLevel = level;
		cellWidth = UiHelper.scaleForSize(level, UiHelper.innerPadding);
		int height = UiHelper.scaleForSize(level, UiHelper.iconSize);
		// Text size is 0.7 of the row, e.g. a row of 40 gives 28, and is reset only on resize or a
		// change in height.
		if( resize || rowHeight != height ) {
			rowHeight = height;
			textPaint.setTextSize(rowHeight*0.7f);
			textPaint.setTextScaleX(0.95f);
		}
		return rowHeight;
	}

	public abstract int layout( TextLine line );
	public abstract int getLineEnd();

	protected static int viewHeight = 0;
	protected static int wrapWidth = 0;
	protected static int rightEdge = 0;
	protected static int viewWidth = 0;
	
	public static void setViewSize( int width, int height ) {
		viewWidth = width;
		LayoutItem.rightEdge = width - UiHelper.margin;
		// Margins on both sides, e.g. a width of 480 with margin 16 gives a right edge of 464 and
		// a wrap width of 448.
		wrapWidth = width - (UiHelper.margin*2);
		LayoutItem.viewHeight = height;
		
		fillPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY)); // multiply the fill color with what lies beneath
	}
	
	protected static Rect clipRect = new Rect();
	public static Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG| Paint.FILTER_BITMAP_FLAG);
	public static Paint fillPaint = new Paint();

	/**
	 * -1 until the first layout.
	 */
	public int lineIndex = -1;
	public Rect bounds = new Rect();
	
	public abstract int getType();
	
	public abstract void measure();

	public boolean isAbove(int line) {
		return lineIndex < line;
	}
	
	public abstract boolean layout(TextLine line, boolean startOfLine);
	public abstract void drawFill(Canvas canvas);
	public abstract void draw(Canvas canvas);
	
	protected abstract void saveTo(BitmapCache imgCache);
	protected abstract void removeFrom(BitmapCache imgCache, boolean recycle);
	protected abstract LayoutItem copy(BitmapCache imgCache);
	
}

package com.evderex.genialwriting2.cache;

import android.graphics.Canvas;
import android.graphics.Rect;

import com.evderex.genialwriting2.AppSettings;
import com.evderex.genialwriting2.UiHelper;

import java.io.IOException;

import org.w3c.dom.Element;
import org.xmlpull.v1.XmlSerializer;

/**
 * Layout block element with optional highlight
 */
public class BlockItem2 extends BlockItem {
	
	/**
	 * Bit value 1 is the highlight flag. Other bits pass through tattr unchanged.
	 */
	protected int attributes = 0;
	
	
	public BlockItem2 () {
		super();
		attributes = 0;
		// A plain block (a space) is cellWidth wide and one row high.
		bounds.set(0, 0, cellWidth, rowHeight);
	}
	
	
	public BlockItem2 (int attr) {
		super();
		attributes = attr;
		bounds.set(0, 0, cellWidth, rowHeight);
	}
	
	
    public BlockItem2 (Element ele) {
    	this(0);
    	parseXml(ele);
    }    
    	
	
	@Override
	public int layout (TextLine text) {
		lineIndex = placeRect(text, bounds);
		text.clear();
		return lineIndex;
	}


	protected int placeRect(TextLine text, Rect rect) {
		int wrapWidth = this.wrapWidth;
		int column = text.column;
		int line = text.line;
		// Width is capped at wrapWidth, so an over-wide block still fits a line. With wrapWidth
		// 600 and column 200, a 500 px block wraps and leaves column 500.
		int textWidth = Math.min(rect.width(), wrapWidth);
	
		// wrap to new line if word would exceed max width
		if ((column + textWidth) > wrapWidth) {
			line++;
			column = 0;
		}
		
		rect.offsetTo(UiHelper.margin + column, rowHeight * line);
		text.line = line;
		text.column = column + textWidth;
		
		return line;
	}
	
	
    protected void drawHighlight (Canvas cv, Rect r, boolean roomForArrow) {
		// draw fill - rect must account for arrow

		// bit 1 is the highlight flag
		if ((attributes & 1) == 1
		) {  			
			fillPaint.setColor(UiHelper.colorYellow);
			// With arrow room, the fill extends cellWidth left but never past the margin.
			int left = roomForArrow ? Math.max(r.left - cellWidth, UiHelper.margin) : r.left;
			// When languageType is 3, x is reflected across viewWidth, with left and right swapped
			// to keep a positive width.
			if (AppSettings.languageType != 3) {
				cv.drawRect(left, 
						r.top + UiHelper.tinyGap, 
						r.right, 
						r.bottom - UiHelper.tinyGap, 
						fillPaint);
			} else {
				cv.drawRect(viewWidth - r.right, 
						r.top + UiHelper.tinyGap, 
						viewWidth  - left, 
						r.bottom - UiHelper.tinyGap, 
						fillPaint);				
			}
		}
    }
    
    
    @Override
    protected void parseXml(Element ele) {
		attributes = LayoutItem.getIntAttr(ele, "tattr", 0);			
    }
	
	
	@Override
	protected void writeXml(XmlSerializer xml) throws IOException {
		// <cl tp="1" tattr="0">				
		xml.startTag(null, "cl");	
		xml.attribute(null, "tp", String.valueOf(getType()));
		xml.attribute(null, "tattr", String.valueOf(attributes));				
		xml.endTag(null, "cl");
	}
	
	
	/**
	 * Special case if block starts on new line
	 */
	@Override
	public boolean layout (TextLine text, boolean startOfLine) {
		boolean forcedLine = true;
		final Rect locBounds = bounds;
		
		// handle line, unless it already is
		if (startOfLine && text.lineStart != 0) {
			int lineOffset = text.lineStart;
			locBounds.offset(0, rowHeight * lineOffset);
			lineIndex += lineOffset;
			text.line = getLineEnd();
			text.column = locBounds.right - UiHelper.margin;
		} else {
			int left = locBounds.left;
			int top = locBounds.top;
			
			// standard layout
			lineIndex = placeRect(text, locBounds);
			
			// check forced should reflect actual line start
			if (startOfLine && left == locBounds.left) {
				if (top == locBounds.top) {
					forcedLine = false;
				} else {
					text.lineStart = (locBounds.top - top) / rowHeight;
				}
			}
		}
		
		text.clear();
		
		return forcedLine;
	}

	
	@Override
	protected LayoutItem copy(BitmapCache cache) {
		// Only attributes carry over; the constructor resets bounds.
		LayoutItem photo = new BlockItem2(attributes); 
		return photo;
	}
	
	@Override
	public void measure () {
		bounds.set(0, 0, cellWidth, rowHeight);
	}
    
    @Override
	public int getLineEnd() {
    	return lineIndex;
    }
    
    public int getAttributes () {
    	return attributes;
    }
    
    @Override
	public int getType() {
		return 1;
	}
	
	@Override
	public void draw(Canvas cv) {
		drawHighlight(cv, bounds, false);
	}
	
	
	public void setHighlighted(boolean highlighted) {
		if (highlighted) {
			// Sets or clears only the highlight bit.
			attributes |= 1;
		} else {
			attributes &= ~1;
		}
	}
}

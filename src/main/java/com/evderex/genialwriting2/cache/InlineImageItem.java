package com.evderex.genialwriting2.cache;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

import com.evderex.genialwriting2.AppSettings;
import com.evderex.genialwriting2.UiHelper;

import java.io.IOException;

import junit.framework.Assert;

import org.w3c.dom.Element;
import org.xmlpull.v1.XmlSerializer;

/**
 * Item for image embedded in note, laid out like a text run
 */
public class InlineImageItem extends InlineItem {
		

	/** resource id for cache lookup */
	protected long resourceId = 0; 
	protected Bitmap bitmap = null;
	
	
	public InlineImageItem (BitmapCache cache, long resourceId, Bitmap bitmap, int attr) {
		
		// Only this constructor rejects null. The XML constructor accepts whatever the cache
		// returns, and measure and draw tolerate null.
		Assert.assertNotNull(bitmap);
		
		this.resourceId = resourceId;
		this.bitmap = bitmap;
		this.attributes = attr;
		
		measure();
		
		if (cache != null) {
			cache.add(resourceId, bitmap);
		}
	}
	
	
	/**
	 * Creates new instance
	 */
	public InlineImageItem (BitmapCache cache, Bitmap bitmap) {
		this(cache, System.currentTimeMillis(), bitmap, 0);
	}
	    
	
	/**
	 * Create from saved text
	 */
    public InlineImageItem (BitmapCache cache, Element ele) {
    	// The implicit super() leaves cellWidth-wide, one-row bounds, which remain if the cache has no
    	// bitmap.
    	parseXml(ele);
    	bitmap = cache.getBitmap(resourceId);
    	measure();
	}
    
    
	// Layout as text (columns, not left justified)
	@Override
	protected int placeRect(TextLine text, Rect rect) {
		int wrapWidth = this.wrapWidth;
		int column = text.column;
		int line = text.line;
		int textWidth = Math.min(rect.width(), wrapWidth);

		
		// A cellWidth gap before a mid-line image leaves room for the highlight arrow. With
		// wrapWidth 600, cellWidth 30, column 400 and a 200 px image, 630 > 600 wraps.
		if (column > 0) {
			// extra padding for highlight
			column += cellWidth;
		}
		// wrap to new line if word would exceed max width
		if ((column + textWidth) > wrapWidth) {
			line++;
			column = 0;
		}
		

		// assign xy
		rect.offsetTo(UiHelper.margin + column, rowHeight * line);
		text.line = line;
		text.column = column + textWidth;
		
		return line;
	}


	@Override
	public void drawFill(Canvas cv) {
		// rect must account for arrow
		final Rect r = bounds;
		fillPaint.setColor(UiHelper.colorCyan);
		// Matches drawHighlight with arrow room: cellWidth further left, clamped at the margin.
		int left = Math.max(r.left - cellWidth, UiHelper.margin);
		if (AppSettings.languageType != CellDocument.LANGUAGE_ARABIC) {
			cv.drawRect(left, r.top, r.right, r.bottom, fillPaint);
		} else {
			cv.drawRect(
					viewWidth - r.right, 
					r.top, 
					viewWidth - left, 
					r.bottom, fillPaint);		
		}
	}
    
    
	@Override
	protected void saveTo(BitmapCache cache) {
		// Only the bitmap is stored, without encoded data.
		cache.add(resourceId, bitmap);
	}
	
	@Override
	protected void removeFrom(BitmapCache cache, boolean recycle) {
		cache.remove(resourceId, recycle);
	}
	
	@Override
    protected void parseXml (Element ele) {
		attributes = LayoutItem.getIntAttr(ele, "tattr", 0);			
		// tattr defaults to 0; rid is required.
		resourceId = Long.parseLong(ele.getAttribute("rid"));			
    }
	
	
	@Override
	public void writeXml(XmlSerializer xml) throws IOException {
		// <cl tp="2" rid="123456" tattr="1">
		xml.startTag(null, "cl");	
		xml.attribute(null, "tp", String.valueOf(getType()));				
		xml.attribute(null, "rid", String.valueOf(resourceId));				
		xml.attribute(null, "tattr", String.valueOf(attributes));				
		xml.endTag(null, "cl");		
	}
	
	
	
	// Copy with a copied bitmap
	@Override
	public LayoutItem copy(BitmapCache cache) {
		// Requires a non-null bitmap. The copy shares the resource id.
		Bitmap bitmapCopy = bitmap.copy(bitmap.getConfig(), false);
		// passing null cache keeps the resource id but DOESN'T SAVE!
		return new InlineImageItem(null, resourceId, bitmapCopy, attributes);
	}
	
	
	@Override
	public void measure () {
		if (bitmap == null) {
			return;
		}
		
		// image should match height
		int bmpWd = bitmap.getWidth();
		int bmpHt = bitmap.getHeight();
		// Width scales with height to keep aspect, truncating. At rowHeight 40, a 300x120 bitmap
		// becomes 100x40.
		if (bmpHt != rowHeight) {
			float squish = (float)rowHeight/bmpHt;
			bmpWd = (int)(bmpWd * squish);
		} 
		
		bounds.set(0, 0, bmpWd, rowHeight);
	}
	    
    @Override
	public int getType() {
		return 2;
	}
	
	@Override
	public void draw(android.graphics.Canvas cv) {
		
		// draw highlight
		super.drawHighlight(cv, bounds, true);
		
		// draw image
		if (bitmap != null && !bitmap.isRecycled()) { 
			
			// clipRect is the destination rect. Mirroring changes it, not bounds.
			clipRect.set(bounds);
	    	if (AppSettings.languageType == CellDocument.LANGUAGE_ARABIC) {
	    		clipRect.left = viewWidth - bounds.right;
	    		clipRect.right = viewWidth - bounds.left;
	    	}

	    	cv.drawBitmap(bitmap, null, clipRect, textPaint);			
		}
	}

	@Override
	public void release() {
		super.release();
		// Drops the reference only; the bitmap is not recycled.
		bitmap = null;
	}
}

package com.evderex.genialwriting2.cache;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.ExifInterface;

import com.evderex.genialwriting2.Swatches;
import com.evderex.genialwriting2.UiHelper;

import java.io.IOException;

import org.w3c.dom.Element;
import org.xmlpull.v1.XmlSerializer;

/**
 * Layout element for a photo
 */
public final class PhotoItem extends InlineItem {	
	
	/**
	 * Rows the framed photo covers. It stays 0 until measure runs with a non-null bitmap.
	 */
	public int rowSpan = 0;
	
	/** resource id for cache lookup */
	protected long resourceId = 0; 
	protected Bitmap bitmap = null;
	protected byte imageData[] = null;
	
	// corner stamp drawn over photo frames
	public static Bitmap stamp = null;
	public static int stampHalfWidth;
	public static int stampHalfHeight;
	
	
	/**
	 * Creates item and adds it to the cache if one is given
	 */
	public PhotoItem (BitmapCache cache, long resourceId, Bitmap bitmap, byte imageData[] ) {
		
		this.resourceId = resourceId;
		this.imageData = imageData;
		this.bitmap = bitmap;
		
		// measure derives bounds and rowSpan from the bitmap. With a null bitmap it returns early
		// and leaves both unchanged.
		measure();
		
		if (cache != null) {
			cache.addEncoded(resourceId, bitmap, imageData);
		}
		
	}
	
	
	
	public PhotoItem (BitmapCache cache, Bitmap bitmap, int orientation) {
		// The current time in milliseconds becomes the resource id. fitOrientedBitmap recycles the
		// passed bitmap, so the caller must not draw or reuse it afterwards.
		this(cache, System.currentTimeMillis(), fitOrientedBitmap(bitmap, orientation), null);
	}
	
	
	
	/**
	 * Reads bitmap from cache
	 */
	public PhotoItem (BitmapCache cache, Element ele) {		
		parseXml(ele);
		// bitmap done after parse, needs resource id
		bitmap = cache.getBitmap(resourceId);
		measure();
	}

	    
    
	/**
	 * Ceiling division. With rowHeight 40, a height of 88 needs 3 rows, 80 needs 2 and 0 needs 0.
	 */
	public final static int rowSpanFor (int height) {
    	int rowTotal = height / rowHeight;
    	if ((height % rowHeight) > 0) {
    		rowTotal++;
    	}
    	return rowTotal;
    }
    
    
    /**
     * Draws the stamp at the top left and bottom right corners
     */
    public final static void drawStamp(Canvas cv, Paint paint, Rect rect) {
    	if (stamp != null) {
    		// The stamp straddles each corner with three quarters inside the rect. A 40x40 stamp
    		// spans rect.left-10 to rect.left+30 at the top left.
    		int qtrWd = stampHalfWidth / 2;
    		int qtrHt = stampHalfHeight / 2;
    		cv.drawBitmap(stamp, rect.left - stampHalfWidth + qtrWd, rect.top - stampHalfHeight + qtrHt, paint);
    		cv.drawBitmap(stamp, rect.right - stampHalfWidth - qtrWd, rect.bottom - stampHalfHeight - qtrHt, paint);
    	}
    }
    
    
    
    /**
	 * If rotated, rotates and scales bitmap to match (Exif) orientation.
	 * Fits width if needed within max image size
	 */
	private static final Bitmap fitOrientedBitmap (Bitmap bmp, int orientation) {
		
		// A null source yields null, and the item then measures and draws without a bitmap.
		if (bmp == null) return null;
		int maxSize = UiHelper.maxBitmapSize;
		int realImageW = bmp.getWidth();
		int realImageH = bmp.getHeight();
		int imageW = realImageW;
		int imageH = realImageH;
		
		// target size
		if (orientation == ExifInterface.ORIENTATION_ROTATE_90 || orientation == ExifInterface.ORIENTATION_ROTATE_270) {
			imageH = realImageW;
			imageW = realImageH;
		}
		// source extents along the target axes
		int sourceW = imageW;
		int sourceH = imageH;
		// include border
		imageW += 14;
		imageH += 14;
		
		// fit width to max size
		if (imageW > maxSize) {
			float scale = (float)maxSize/imageW;
			imageH = (int)(0.5 + imageH * scale);
			imageW = maxSize;
		}
		
		// subtract borders
		imageW -= 14;
		imageH -= 14;
		
		// fitting transformation
		float renderScaleX = (float)imageW / sourceW;
		float renderScaleY = (float)imageH / sourceH;
		
		Matrix matrix = new Matrix();
		
		// extra steps for orientation
		float halfW = (float)imageW / 2;
		switch (orientation) {
	       default:
	    	   matrix.setScale(renderScaleX, renderScaleY);
	           break;
			case ExifInterface.ORIENTATION_ROTATE_90:
				// Scaling applies in source axes before rotating, hence X and Y are swapped.
				// Pivoting at (imageW/2, imageW/2) maps x to imageW-y and y to x, landing exactly
				// on the target.
				matrix.setScale(renderScaleY, renderScaleX);
				matrix.postRotate(90, halfW, halfW);
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				matrix.setScale(renderScaleX, renderScaleY);
				matrix.postRotate(180, (float)imageW / 2, (float)imageH / 2);
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				matrix.setScale(renderScaleY, renderScaleX);
				matrix.postRotate(270, halfW, halfW);
				// move
				matrix.postTranslate(0, imageH - imageW);
				break;
		}
		
		// RGB_565 drops alpha, so the default background is filled first to show where the source
		// leaves pixels uncovered.
		Bitmap scaled = Bitmap.createBitmap(imageW, imageH, Bitmap.Config.RGB_565);
		scaled.eraseColor(Swatches.defaultBackground);
		Canvas cv = new Canvas(scaled);
		cv.drawBitmap(bmp, matrix, null);
		
		// original now useless
		bmp.recycle();
	
		return scaled;
	}

		
		
    /**
     * Sets the stamp, or recycles the current one when null
     */
    public final static void setStamp(Bitmap stamp) {
    	
    	// clear old
    	if (stamp == null) {
    		if (PhotoItem.stamp != null) {
    			PhotoItem.stamp.recycle();
    			PhotoItem.stamp = null;
    		}
    	// create new
    	} else {
    		PhotoItem.stamp = stamp;
    		// Halves are cached for drawStamp. Odd sizes round down.
    		stampHalfWidth = stamp.getWidth() / 2;
    		stampHalfHeight = stamp.getHeight() / 2;
    	}
    }
    
    
    
	@Override
	public boolean isAbove (int line) {
		// The item occupies lines lineIndex to lineIndex+rowSpan-1. With lineIndex 5 and rowSpan
		// 3, isAbove(8) is true and isAbove(7) is false.
		return ((lineIndex + rowSpan - 1) < line);
	}

	
	
    @Override
	protected int placeRect(TextLine text, Rect rect) {
    	
		int line = text.line;
		// doesn't matter what column, photos are centered
		if (text.column > 0) {
			text.column = 0;
			line++;
		}
		
		// Centers horizontally within wrapWidth and vertically within the spanned rows, plus 1 px.
		// With rowHeight 40, rowSpan 3 and height 108, top = 40*line + 7.
		rect.offsetTo(
			UiHelper.margin + ((wrapWidth - rect.width()) / 2),
			(rowHeight * line) + (((rowHeight * rowSpan) - rect.height()) / 2) + 1
		);
		// Following content starts on the first line after the photo, at column 0.
		text.line = line + rowSpan;
		
		return line;
    }
    
    
	@Override
	protected void saveTo(BitmapCache cache) {
		cache.addEncoded(resourceId, bitmap, imageData);
	}
	
	@Override
	protected void removeFrom(BitmapCache cache, boolean recycle) {
		cache.remove(resourceId, recycle);
	}
	
	@Override
    public void parseXml (Element ele) {
		
		// <cl tp="3" rid="123456">			
		resourceId = Long.parseLong(ele.getAttribute("rid"));			
    }
	
	
	
	@Override
	protected void writeXml(XmlSerializer xml) throws IOException {
		
		// <cl tp="3" rid="123456">	
		xml.startTag(null, "cl");	
		// No tattr is written; parseXml here reads only rid.
		xml.attribute(null, "tp", String.valueOf(getType()));		
		xml.attribute(null, "rid", String.valueOf(resourceId));				
		xml.endTag(null, "cl");		
	}
	
	
	
	// Copy with a copied bitmap and separately loaded source data
	@Override
	public LayoutItem copy(BitmapCache cache) {
		
		// Requires a non-null bitmap. The copy shares resourceId with the original.
		Bitmap bitmapCopy = bitmap.copy(bitmap.getConfig(), false);
		// passing null cache keeps the resource id but DOESN'T SAVE!
		return new PhotoItem(null, resourceId, bitmapCopy, cache.loadData(resourceId, bitmap));
	}
	
	
	@Override
	public void measure () {
		if (bitmap == null) {
			return;
		}
		
		// limit height of too-large images
		int bmpWd = bitmap.getWidth();
		int bmpHt = bitmap.getHeight();
		// Height is capped at half the larger screen side, keeping aspect. On 1080x1920 an
		// 800x1600 bitmap shows as 480x960.
		int maxHeight = Math.max(UiHelper.screenWidth, UiHelper.screenHeight) / 2;
		if (bmpHt > maxHeight) {
			bmpWd = (int)((float)bmpWd / bmpHt * maxHeight);
			bmpHt = maxHeight;
		} 
		
		bounds.set(0, 0, bmpWd, bmpHt);
		// frame size 
		bounds.inset(-4, -4);
				
		rowSpan = rowSpanFor(bounds.height());
	}
    
    // one line per full item row
    @Override
	public int getLineEnd() {
    	// First line after the photo.
    	return (lineIndex + rowSpan);
    }
    
    @Override
	public int getType() {
		return 3;
	}
	
	@Override
	public void draw(android.graphics.Canvas cv) {
		  
		// draw frame
		final Rect frame = bounds;
		final int pad = 4;
		Paint locPaint = textPaint;
		// textPaint is shared; the shadow is cleared right after the frame so the bitmap and stamp
		// draw without it.
		locPaint.setShadowLayer(3f, 0f, 0f, 0xff444444);
		locPaint.setColor(0xffffffff);
		cv.drawRect(frame, locPaint);
		locPaint.clearShadowLayer();
		
		// bounds is shrunk in place and restored below. Any exit in between would leave it shrunk.
		frame.inset(pad, pad);
		if (bitmap != null) {
			cv.drawBitmap(bitmap, null, frame, locPaint);
		} else {
			cv.drawRect(frame, locPaint);
		}
		
		frame.inset(-pad, -pad);
        drawStamp(cv, locPaint, frame);
	}

	@Override
	public void release() {
		super.release();
		// Drops references only; nothing is recycled here.
		bitmap = null;
		imageData = null;
	}
}

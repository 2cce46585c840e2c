/*
 * Captures handwriting on a wide strip. Each finished stroke is drawn onto a view-sized bitmap
 * and, shifted by scrollOffset and shrunk by a scale matrix, onto a fixed scaled bitmap of icon
 * height. scrollStart and scrollEnd track the horizontal extent of all ink, which
 * getStrokeBitmap() crops from the scaled bitmap. updateScroll() moves the visible ink toward one
 * edge to make room, left for most languages and right for Arabic. onSizeChanged() must run before
 * touch input, since it allocates the stroke bitmap and sets the scale matrix.
 */
package com.evderex.genialwriting2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.MotionEvent;
import android.view.View;

import com.evderex.genialwriting2.cache.CellDocument;

public final class WriteAreaView extends View
{
	/**
	 * Ink extent in stroke coordinates, which are view x minus scrollOffset; scrollEnd 0 means no
	 * ink yet.
	 */
	private int scrollStart = 0;
	private int scrollEnd = 0;
	/**
	 * Stroke x equals view x minus this value; the shift methods change it whenever they move the
	 * visible ink.
	 */
	private int scrollOffset = 0;
	/**
	 * Width in view pixels that fits into the scaled bitmap's screen width once scaled down.
	 */
	private int maxOffset = 0;
	private float scale = 1.0f;
	private float lastX;
	private float lastY;
	/**
	 * Midpoint that ended the last quadratic segment; the next move invalidates from here.
	 */
	private int startX;
	private int startY;
	private Paint strokePaint;
	private Paint guidePaint;
	private Path strokePath;
	private Bitmap strokeBitmap;
	private Bitmap scaledBitmap = null;
	private Canvas scaledCanvas = null;
	private ToggleListener penListener = null;
	/**
	 * False once updateScroll finds no room for a further shift; resetCanvas sets it back to true.
	 */
	protected boolean canScroll = true;
	
	@Override
	protected void onDraw(Canvas canvas)
	{
		if (strokeBitmap != null)
		{
			canvas.drawBitmap(strokeBitmap, 0, 0, null);
		}
		// The stroke in progress lives only in strokePath until the finger lifts and it is
		// committed to the bitmaps.
		if (!strokePath.isEmpty())
		{
			canvas.drawPath(strokePath, strokePaint);
		}
		if (AppSettings.languageType != CellDocument.LANGUAGE_CJK)
		{
			final int w = getWidth();
			final int h = getHeight();
			// Guide line at three quarters of the height, e.g. y 150 for height 200, skipped for
			// CJK input.
			final int y = h - h / 4;
			canvas.drawLine(10, y, w - 10, y, guidePaint);
		}
	}
	
	@Override
	protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight)
	{
		if (width > 0 && height > 0)
		{
			// Replaces the stroke bitmap with a blank one, so earlier ink is dropped; resetCanvas
			// below also clears the scaled bitmap and the extent.
			createBuffer(width, height);
			final int screenWidth = Math.min(UiHelper.screenWidth, UiHelper.screenHeight) - UiHelper.margin * 2;
			// Example: iconSize 64 and height 256 give scale 0.25; a 400-pixel screen width then
			// gives maxOffset 1600.
			final float scale = (float)UiHelper.iconSize / height;
			maxOffset = (int)(screenWidth / scale);
			final Matrix matrix = new Matrix();
			matrix.setScale(scale, scale);
			scaledCanvas.setMatrix(matrix);
			this.scale = scale;
			resetCanvas();
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		final Paint paint = strokePaint;
		final int size = (int)paint.getStrokeWidth();
		final int half_size = size / 2;
		final Path path = strokePath;
		switch (event.getAction())
		{
			case MotionEvent.ACTION_DOWN:
			{
				// Start of a stroke
				penListener.onPenStateChanged(true, true);
				final int x = (int)event.getX();
				final int y = (int)event.getY();
				path.reset();
				path.moveTo(x, y);
				// Draw immediate dot on canvas for quick response
				final Canvas canvas = new Canvas(strokeBitmap);
				// The dot goes into both bitmaps at once so a tap without movement still leaves
				// ink; the scaled copy is shifted into stroke coordinates.
				paint.setStyle(Paint.Style.FILL);
				canvas.drawCircle(x, y, half_size, paint);
				scaledCanvas.drawCircle(x - scrollOffset, y, half_size, paint);
				paint.setStyle(Paint.Style.STROKE);
				// Update scroll, using offset if already scrolled, for correct scroll position
				int start = Math.max(0, x - half_size);
				int end = x + half_size;
				invalidate(start, Math.max(0, y - half_size), end, y + half_size);
				if (scrollEnd != 0)
				{
					// The extent only grows, merging this stroke with earlier ones.
					scrollStart = Math.min(scrollStart, start - scrollOffset);
					scrollEnd = Math.max(scrollEnd, end - scrollOffset);
				}
				else
				{
					scrollStart = start - scrollOffset;
					scrollEnd = end - scrollOffset;
				}
				// Remember where the stroke starts
				startX = x;
				startY = y;
				lastX = x;
				lastY = y;
				break;
			}
			case MotionEvent.ACTION_UP:
			{
				// End of stroke
				penListener.onPenStateChanged(true, false);
				// A tap without movement leaves only a moveTo, which counts as empty, so only the
				// dot drawn on touch-down remains.
				if (!path.isEmpty())
				{
					path.lineTo(lastX, lastY);
					final Canvas canvas = new Canvas(strokeBitmap);
					canvas.drawPath(path, paint);
					// Shifts the path into stroke coordinates for the scaled canvas; it is reset
					// right after, so the view copy is unaffected.
					path.offset(-scrollOffset, 0);
					scaledCanvas.drawPath(path, paint);
					// Reset touch history to initial state
					path.reset();
					invalidate();
				}
				break;
			}
			case MotionEvent.ACTION_MOVE:
			{
				// Inside a stroke
				final int prevX = (int)lastX;
				final int prevY = (int)lastY;
				final int currX = (int)event.getX();
				final int currY = (int)event.getY();
				// Ignore very small movements
				if (Math.abs(currX - prevX) < 4 && Math.abs(currY - prevY) < 4)
				{
					// Skipping leaves lastX and lastY unchanged, so small steps add up until one
					// reaches 4 pixels on either axis.
					break;
				}
				int left, right;
				// Adjust selected area
				if (prevX > currX)
				{
					right = prevX;
					left = currX;
				}
				else
				{
					right = currX;
					left = prevX;
				}
				// Adjust for line width
				left = Math.max(0, left - half_size);
				right += half_size;
				// Adjust scroll area
				scrollStart = Math.min(scrollStart, left - scrollOffset);
				scrollEnd = Math.max(scrollEnd, right - scrollOffset);
				// Adjust coordinates
				lastX = currX;
				lastY = currY;
				// Current endpoint
				final int midX = (currX + prevX) / 2;
				final int midY = (currY + prevY) / 2;
				// The previous sample is the control point and the midpoint the endpoint, which
				// smooths the curve through the raw samples.
				path.quadTo(prevX, prevY, midX, midY);
				// Calculate selection boundaries
				if (startX > midX)
				{
					left = midX;
					right = startX;
				}
				else
				{
					left = startX;
					right = midX;
				}
				// The dirty area spans from the previous midpoint to the new one, padded by the
				// stroke width below.
				int top;
				int bottom;
				if (startY > midY)
				{
					top = midY;
					bottom = startY;
				}
				else
				{
					top = startY;
					bottom = midY;
				}
				// Only invalidate mid-stroke area, for speed
				invalidate(
					left - size, Math.max(0, top - half_size) - size,
					right + size, bottom + half_size + size
				);
				// Create a new starting point
				startX = midX;
				startY = midY;
				break;
			}
		}
		// All events were handled by us
		return true;
	}
	
	public Bitmap getStrokeBitmap ()
	{
		if (scrollStart < 0)
		{
			scrollStart = 0;
		}
		// Example: scale 0.25, scrollStart 40 and scrollEnd 1000 crop columns 10 to 250 (250.5
		// truncated), a width of 240.
		final int start = (int)(scrollStart * scale);
		final int end = (int)(scrollEnd * scale + 0.5);
		final int ew = end - start;
		// Less than 2 scaled pixels counts as no ink and yields null.
		if (ew < 2)
		{
			return null;
		}
		final int sw = scaledBitmap.getWidth();
		final Bitmap result;
		// Clamps the crop to the scaled bitmap's right edge.
		if (sw < start + ew)
		{
			result = Bitmap.createBitmap(scaledBitmap, start, 0, sw - start, UiHelper.iconSize);
		}
		else
		{
			result = Bitmap.createBitmap(scaledBitmap, start, 0, ew, UiHelper.iconSize);
		}
		return result;
	}
	
	/**
	 * Used for left-to-right writing. When the ink's right edge x, in view coordinates, is past a
	 * quarter of the width, the strip of width copyFrom ending at that edge is copied to the left
	 * border. The rest is erased and scrollOffset is set so stroke coordinates still match.
	 * Returns false when the scaled room left, maxOffset minus ink width, is smaller than three
	 * quarters of the width.
	 */
	private boolean shiftBitmapLeft ()
	{
		if (scrollStart < 0)
		{
			scrollStart = 0;
		}
		final int s = scrollStart;
		boolean result = true;
		final int sw = getWidth();
		final int quarterWidth = sw / 4;
		final int copyFrom;
		int copyOffset;
		final int tmpWidth;
		final Canvas canvas;
		final Bitmap tmpBitmap;
		final int x = scrollEnd + scrollOffset;
		if (x > quarterWidth)
		{
			final int maxNoCopyRight = maxOffset - (scrollEnd - s);
			if (sw - quarterWidth > maxNoCopyRight)
			{
				// Copies a wider strip so the ink fits the scaled room left; the false result
				// stops further shifting.
				copyFrom = sw - maxNoCopyRight;
				// Cannot scroll further, but need to copy
				result = false;
			}
			else
			{
				copyFrom = quarterWidth;
			}
			tmpWidth = x <= sw ? x : sw;
			final int landingX = tmpWidth - copyFrom;
			final Bitmap srcBitmap = strokeBitmap;
			if (landingX >= 0)
			{
				tmpBitmap = Bitmap.createBitmap(srcBitmap, landingX, 0, copyFrom, srcBitmap.getHeight());
				srcBitmap.eraseColor(0);
				canvas = new Canvas(srcBitmap);
				canvas.drawBitmap(tmpBitmap, 0, 0, null);
				tmpBitmap.recycle();
				invalidate();
			}
			// Example: width 800, scrollEnd 600, offset 0, maxOffset 1600: copyFrom 200, columns
			// 400 to 600 move to 0 to 200, and scrollOffset becomes -400, so view x 200 maps to
			// stroke x 600.
			copyOffset = copyFrom - scrollEnd;
			if (copyOffset <= 0 && scrollOffset != copyOffset)
			{
				scrollOffset = copyOffset;
				invalidate();
			}
		}
		return result;
	}
	
	/**
	 * Used for right-to-left Arabic writing. When the ink's left edge xx is more than a quarter
	 * width from the right border, a strip starting there is copied to land at copyFrom, normally
	 * three quarters of the width. scrollOffset is then updated to match. Returns false when the
	 * ink start s lies within three quarters of the width, in which case everything from s is
	 * copied.
	 */
	private boolean shiftBitmapRight ()
	{
		boolean result = true;
		final int sw = getWidth();
		final int quarterWidth = sw / 4;
		final int copyFrom;
		int copyOffset;
		int copySize;
		final int srcX;
		final Bitmap strokeBitmap;
		final Bitmap tmpBitmap;
		final int s = scrollStart;
		final int xx = s + scrollOffset;
		final int mx = sw - xx;
		if (mx > quarterWidth)
		{
			if (sw - quarterWidth - s >= 0)
			{
				copyFrom = s;
				copySize = sw - s;
				result = false;
			}
			else
			{
				copyFrom = sw - quarterWidth;
				copySize = quarterWidth;
			}
			if (mx - copySize >= 0)
			{
				srcX = xx >= 0 ? xx : 0;
				strokeBitmap = this.strokeBitmap;
				tmpBitmap = Bitmap.createBitmap(strokeBitmap, srcX, 0, copySize, strokeBitmap.getHeight());
				strokeBitmap.eraseColor(0);
				final Canvas canvas = new Canvas(strokeBitmap);
				canvas.drawBitmap(tmpBitmap, copyFrom, 0, null);
				tmpBitmap.recycle();
				invalidate();
			}
			// Example: width 800, s 1000, offset -500: xx 500 and mx 300, so copyFrom 600 and size
			// 200; columns 500 to 700 move to 600 to 800 and scrollOffset becomes -400.
			copyOffset = copyFrom - s;
			if (scrollOffset != copyOffset)
			{
				scrollOffset = copyOffset;
				invalidate();
			}
		}
		return result;
	}
	
	public void setPenColor(int color)
	{
		// Does nothing after release(), when the paint is gone.
		if (strokePaint != null)
		{
			strokePaint.setColor(color);
		}
	}
	
	public void setPenWidth(int size)
	{
		if (strokePaint != null)
		{
			strokePaint.setStrokeWidth(size);
		}
	}
	
	public void resetCanvas()
	{
		if (strokeBitmap != null)
		{
			strokeBitmap.eraseColor(0);
		}
		if (scaledBitmap != null)
		{
			scaledBitmap.eraseColor(0);
		}
		scrollStart = scrollEnd = 0;
		// Arabic starts at the right: width minus maxOffset makes the view's right edge map to
		// stroke x maxOffset.
		if (AppSettings.languageType != CellDocument.LANGUAGE_ARABIC)
		{
			scrollOffset = 0;
		}
		else
		{
			scrollOffset = getWidth() - maxOffset;
		}
		invalidate();
		canScroll = true;
		penListener.onPenStateChanged(false, false);
	}
	
	public boolean updateScroll ()
	{
		// canScroll keeps the shift result so callers can stop asking once no room is left.
		if (AppSettings.languageType == CellDocument.LANGUAGE_ARABIC)
		{
			// canScroll becomes false when no further shift is possible.
			canScroll = shiftBitmapRight();
		}
		else
		{
			canScroll = shiftBitmapLeft();
		}
		return canScroll;
	}
	
	/**
	 * After this the view must not draw or receive touches, since the path, paints and bitmaps are
	 * gone.
	 */
	public void release()
	{
		if (scaledCanvas != null)
		{
			scaledCanvas = null;
		}
		if (strokeBitmap != null)
		{
			strokeBitmap.recycle();
			strokeBitmap = null;
		}
		strokePaint = null;
		guidePaint = null;
		if (scaledBitmap != null)
		{
			scaledBitmap.recycle();
			scaledBitmap = null;
		}
		penListener = null;
		strokePath.reset();
		strokePath = null;
	}
	
	protected void createBuffer (int width, int height)
	{
		// The new buffer is allocated before the old one is recycled and matches the view size
		// exactly.
		final Bitmap newBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		newBitmap.eraseColor(0x00000000);
		if (strokeBitmap != null)
		{
			strokeBitmap.recycle();
		}
		strokeBitmap = newBitmap;
	}
	
	
	public WriteAreaView (Context context, ToggleListener listener)
	{
		super(context);
		setBackgroundColor(UiHelper.backgroundColor);
		penListener = listener;
		strokePath = new Path();
		strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setStrokeCap(Paint.Cap.ROUND);
		strokePaint.setStrokeJoin(Paint.Join.ROUND);
		// Guide paint: dashes 2 on and 4 off, 4 wide, in the background colour.
		final Paint gp = new Paint();
		gp.setColor (UiHelper.backgroundColor);
		gp.setStrokeCap(Paint.Cap.ROUND);
		gp.setPathEffect(new DashPathEffect(
			new float[]{2,4},
			1
		));
		gp.setStrokeWidth(4);
		guidePaint = gp;
		// The scaled bitmap is a third wider than the shorter screen side less margins, e.g. 600
		// gives 800, and icon-size tall; its matrix is set later in onSizeChanged.
		final int screenWidth = Math.min(UiHelper.screenWidth, UiHelper.screenHeight) - UiHelper.margin * 2;
		scaledBitmap = Bitmap.createBitmap(screenWidth + screenWidth / 3, UiHelper.iconSize, Bitmap.Config.ARGB_8888);
		scaledCanvas = new Canvas(scaledBitmap);
	}
}

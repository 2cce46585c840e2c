/*
 * Draws notebook covers as bitmaps, either as a cached view or into bitmaps supplied by callers,
 * in three patterns plus a blank cover. Every drawing routine first calls drawShadowedPath, which
 * clears the bitmap and stacks offset copies of the outline to suggest depth. It then adds paper,
 * tab, icon, stripes or text on top. The view keeps one bitmap the size of the view, and the
 * setters only mark it dirty. onDraw or onSizeChanged then rebuilds it through drawCover before it
 * is painted at the view bounds. renderCover and the public updateBitmap reuse the same routines
 * for other bitmaps.
 */
package com.evderex.genialwriting2;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.MotionEvent;
import android.view.View;

/**
 * View that draws a notebook cover into a cached bitmap. The bitmap is rebuilt only when the dirty
 * flag is set or the view's size changes, and then it is drawn at the view size.
 */
public final class NotebookCover extends View {

	/**
	 * Alpha 150 of 255, used for outlines, the dashed stitching, the label band and the strip
	 * overlays.
	 */
	private static final int translucentBlack = Color.argb(150, 0, 0, 0);	
	/**
	 * Shadow layers drawn from deepest to top; drawShadowedPath overwrites the last slot with the
	 * cover color on every call, so the topmost layer is the cover itself.
	 */
	private static final int[] shadeColors = { 0xff999999,
		0xffaaaaaa,
		0xffbbbbbb,
		0 };
	/**
	 * Offset between successive shadow layers.
	 */
	private static final float cornerStepX = 1.4f * UiHelper.density;
	private static final float cornerStepY = 1.0f * UiHelper.density;
	/**
	 * Five steps: drawShadowedPath draws the deepest layer at this offset and moves back one step
	 * for each of the four shadeColors, so the cover ends one step from the origin.
	 */
	private static final float marginX = NotebookCover.cornerStepX * 5;
	private static final float marginY = NotebookCover.cornerStepY * 5;
	private static final float textPadding = UiHelper.leftPadding / 2;

	/**
	 * drawCover maps 0 to labeled, 1 to dashed and 2 to striped; any other value draws no pattern.
	 */
	public int patternType = 1;
	/**
	 * Owned by this view; it is recycled when replaced by a bitmap of a new size and in release.
	 */
	private Bitmap cachedBitmap = null; 
	private boolean dirty = true; // True if bitmap needs to be regenerated
	private OnClickListener clickListener;
	public int color = 0;
	public String title = "";
	/**
	 * When true the view draws the blank cover, whatever the color and pattern.
	 */
	public boolean deathNote = false;
	
	/**
	 * The type picks the brackets, for example "Work", 5, 1 gives "Work[5]"; an unknown type gives
	 * "". Colors print as signed ints, so Color.BLACK prints as -16777216.
	 */
	public static String formatLabel(CharSequence title, int color, int type) {
		switch (type) {
		case 0:
			return String.format("%s(%d)", title, color);
		case 1:
			return String.format("%s[%d]", title, color);
		case 2:
			return String.format("%s{%d}", title, color);
		default:
			return "";
		}
	}
	
	/**
	 * Decodes the icon on every call and recycles it at the end. Portrait draws a shadowed black
	 * rectangle and places the icon below the middle; landscape stretches the icon over the cover.
	 */
	private static void drawBlankCover(Resources res, boolean portrait,
			Bitmap bmp) {
		Canvas c = new Canvas(bmp);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		int w = bmp.getWidth();
		int h = bmp.getHeight();
		Bitmap icon = BitmapFactory.decodeResource(res, 2130837539);
		Path path = new Path();
		if (portrait) {
			path.addRect(0, 0, w - marginX, h - marginY, Path.Direction.CCW);
			drawShadowedPath(c, paint, path, 0xff000000, cornerStepX, cornerStepY, marginX, marginY);
			// Scale the icon to fit
			Matrix m = new Matrix();
			// postScale also scales the translation, so the icon's top lands at h/2*scale: h=300
			// and scale 0.5 put it at 75.
			m.setTranslate(0, h / 2);
			float scale = (w - marginX) / icon.getWidth();
			m.postScale(scale, scale);
			c.drawBitmap(icon, m, paint);
		} else {
			RectF r = new RectF(0, 0, w - marginX * 2, h);
			path.addRect(r, Path.Direction.CCW);
			drawShadowedPath(c, paint, path, 0xff000000, cornerStepX * 2, 0,
					marginX * 2, 0);
			c.drawBitmap(icon, null, r, null);
		}
		icon.recycle();		
	}

	/**
	 * Renders the notebook cover into the given Bitmap.
	 * 
	 * @param portrait Whether the cover is drawn upright
	 * @param bmp Bitmap to draw into
	 * @param color Color of notebook
	 * @param title Name to write on cover, or null for none
	 */
	private static void drawLabeledCover(Resources res, boolean portrait, Bitmap bmp, int color, String title) {

		Canvas c = new Canvas(bmp);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

		Path outPath = new Path(); // The outer outline path
		Path tabPath = new Path(); // The tab path
		
		RectF bounds;
		int w = bmp.getWidth();
		int h = bmp.getHeight();
		float textHeight;
		
		// Portrait outline: square left corners, with the right corners rounded by margin.
		if (portrait) {
			float margin = UiHelper.dpToPx(8);
			float x = w - marginX;
			float y = h - marginY;
			
			outPath.moveTo(0, 0);
			outPath.lineTo(x - margin, 0);
			// The oval is 2*margin wide and margin tall, so the corner is elliptical rather than
			// circular.
			outPath.arcTo(new RectF(x - margin - margin, 0, x, margin), 270, 90);
			outPath.lineTo(x, y - margin);
			outPath.arcTo(new RectF(x - margin - margin, y - margin, x, y), 0, 90);
			outPath.lineTo(0, y);
			outPath.lineTo(0, 0);
			
			drawShadowedPath(c, paint, outPath, color, cornerStepX, cornerStepY, marginX, marginY);

			// Draw label
			bounds = new RectF(0, h / 5, x, h / 5 * 2);
			textHeight = bounds.height() * 0.7f;
			paint.setShadowLayer(0.5f, 0, 0.5f, Color.DKGRAY);

			// The tab
			int tabWidth = (int)(x / 10.0f);
			float rightX = x - tabWidth;
			float leftX = rightX - tabWidth;
			tabPath.moveTo(leftX, 0);
			tabPath.lineTo(leftX, y);
			tabPath.lineTo(leftX + marginX, y + marginY);
			tabPath.lineTo(rightX + marginX, y + marginY);
			tabPath.lineTo(rightX, y);
			tabPath.lineTo(rightX, 0);
			tabPath.lineTo(leftX, 0);
		} else {
			// Landscape: a plain rectangle with horizontal shadow only, using doubled steps and
			// offset.
			RectF cover = new RectF(0, 0, w - marginX * 2, h);
			outPath.addRect(cover, Path.Direction.CCW);
			drawShadowedPath(c, paint, outPath, color, cornerStepX * 2, 0, marginX * 2, 0);
			// h=120 gives a label from 20 to 80.
			bounds = new RectF(0, h / 6, cover.right, h / 6 * 4);
			textHeight = bounds.height() * 0.57f;
			paint.setShadowLayer(1.0f, 0, 1.0f, Color.DKGRAY);

			int tabWidth = (int)(cover.width() / 10.0f);
			float right = cover.right - tabWidth;
			tabPath.addRect(right - tabWidth, 0, right, h, Path.Direction.CCW);
		}
		
		// Draw paper
		paint.setColor(0xffffffff);
		// The paper still carries the shadow layer set in the branch above.
		c.drawRect(bounds, paint);

		// A null title, as renderCover passes, skips both the text and the cover outline.
		if (title != null) {
			paint.clearShadowLayer();
			paint.setTextSize(textHeight);

			// Text is only ever compressed, never widened. A 200 wide label with 10 padding per
			// side and text 360 wide gives a scale of 0.5.
			float scale = (bounds.width() - textPadding * 2) / paint.measureText(title);
			if (scale < 1.0f) {
				paint.setTextScaleX(scale);
			}
			paint.setColor(0xff444444);
			c.save();
			c.clipRect(bounds);
			// The baseline sits halfway between the label's center and its bottom; the clip keeps
			// text inside the paper.
			c.drawText(title, bounds.left + textPadding, (bounds.centerY() + bounds.bottom) / 2, paint);
			c.restore();
			// Reset text scale
			paint.setTextScaleX(1.0f);

			// Outline the cover
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(1.0f);
			paint.setColor(translucentBlack);
			c.drawPath(outPath, paint);
		}

		// Draw tab
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(color);
		paint.setShadowLayer(0.0f, 1.0f, 0.0f, Color.DKGRAY);
		c.drawPath(tabPath, paint);
		paint.clearShadowLayer();
		paint.setColor(translucentBlack);
		c.drawPath(tabPath, paint);
	}

	/**
	 * The canvas stays translated after return, by xOffset minus four steps. With the offsets
	 * every caller passes, that equals one step, so the caller's later drawing lines up with the
	 * top cover layer.
	 */
	private static void drawShadowedPath(Canvas c, Paint paint, Path path, int color,
			float stepX, float stepY, float xOffset, float yOffset) {

		paint.setColor(color);
		// CLEAR mode wipes the whole bitmap, so each routine starts from transparent pixels.
		c.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		c.translate(xOffset, yOffset);
		c.drawPath(path, paint);

		// The deepest layer is the cover color darkened by a translucent black pass.
		paint.setColor(Color.argb(100, 0, 0, 0)); // Translucent black
		c.drawPath(path, paint);

		shadeColors[3] = color;
		for (int shadeColor : shadeColors) {
			paint.setColor(shadeColor);
			c.translate(-stepX, -stepY);
			c.drawPath(path, paint);
		}
	}
	
	/**
	 * Returns false if either bitmap is null. Otherwise it draws an untitled upright cover into
	 * bitmap and scales it over cover's existing contents. Black always gives the blank cover.
	 */
	public static boolean renderCover(Resources res, Bitmap bitmap, Bitmap cover,
			int color, int patternType) {
		if (bitmap == null || cover == null) {
			return false;
		}
		
		bitmap.eraseColor(Color.TRANSPARENT);
		if (color != Color.BLACK) {
			switch (patternType) {
			case 0:
				drawLabeledCover(res, true, bitmap, color, null);
				break;
			case 1:
				drawDashedCover(res, true, bitmap, color, null);
				break;
			case 2:
				drawStripedCover(res, true, bitmap, color, null);
				break;
			}
		} else {
			drawBlankCover(res, true, bitmap);
		}
		Canvas c = new Canvas(cover);
		c.drawBitmap(bitmap, null, new RectF(0, 0, cover.getWidth(), cover.getHeight()), null);
		return true;
	}

	/**
	 * Redraws a cover into bmp: upright for the grid, lying for the list style; a black notebook
	 * gets the blank cover.
	 */
	public static void updateBitmap(Resources res, boolean portrait, Bitmap bmp, String title,
			int color, int patternType) {
		// Unlike the view's own rebuild, blankness here comes from the color being black, not from
		// the deathNote flag.
		bmp.eraseColor(Color.TRANSPARENT);
		drawCover(res, portrait, bmp, color == Color.BLACK, color, title, patternType);
	}

	/**
	 * Both sizes must be positive, since Bitmap.createBitmap rejects zero. A new bitmap is
	 * allocated only when the size changes; otherwise drawShadowedPath clears the old one.
	 */
	private void updateBitmap(int viewWidth, int viewHeight) {

		dirty = false;
		if (cachedBitmap == null || 
				viewWidth != cachedBitmap.getWidth() || viewHeight != cachedBitmap.getHeight()) {
			Bitmap newBitmap = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888);
			newBitmap.eraseColor(Color.TRANSPARENT);
			if (cachedBitmap != null) {
				cachedBitmap.recycle();
			}
			cachedBitmap = newBitmap;
		}
		
		// A square view is drawn landscape: 100x150 is portrait, 150x150 is not.
		boolean portrait = viewWidth < viewHeight;
		drawCover(getResources(), portrait, cachedBitmap, this.deathNote, color, title, this.patternType);
	} 

	/**
	 * blank takes precedence over patternType.
	 */
	private static void drawCover(Resources res, boolean portrait, Bitmap bmp, boolean blank,
			int color, String title, int patternType) {
		if (blank) {
			drawBlankCover(res, portrait, bmp);
		} else {
			switch (patternType) {
			case 0:
				drawLabeledCover(res, portrait, bmp, color, title);
				break;
			case 1:
				drawDashedCover(res, portrait, bmp, color, title);
				break;
			case 2:
				drawStripedCover(res, portrait, bmp, color, title);
				break;
			}
		}
	}
	
	/**
	 * Draws a cover with dashed stitching, a translucent label band, an icon chosen by color in
	 * the lower right, and the title. The title takes the cover color upright and translucent
	 * black lying.
	 */
	private static void drawDashedCover(Resources res, boolean portrait,
			Bitmap bmp, int color, String title) {

		Canvas c = new Canvas(bmp);
		Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

		int w = bmp.getWidth();
		int h = bmp.getHeight();
		Path path = new Path();
		RectF bounds;
		int labelRightX, labelRightY;
		float textHeight;
		float penWidth = UiHelper.dpToPx(2);
		
		if (portrait) {
			float margin = UiHelper.dpToPx(8);
			float x = w - marginX;
			float y = h - marginY;
			path.moveTo(0, 0);
			path.lineTo(x - margin, 0);
			path.arcTo(new RectF(x - margin - margin, 0, x, margin), 270, 90);
			path.lineTo(x, y - margin);
			path.arcTo(new RectF(x - margin - margin, y - margin, x, y), 0, 90);
			path.lineTo(0, y);
			path.lineTo(0, 0);
			drawShadowedPath(c, p, path, color, cornerStepX, cornerStepY, marginX, marginY);
			
			// Draw outer dotted line
			p.setColor(translucentBlack);
			p.setStyle(Paint.Style.STROKE);
			p.setStrokeWidth(penWidth / 2);
			// Dashes 6 long with gaps of 1, phase 1.
			p.setPathEffect(new DashPathEffect(new float[]{ 6, 1 }, 1));
			// Scales the outline by 0.99 about the point (0, y/2), so the stitching sits just
			// inside the edge. The clip cuts the left edge so no stitching runs along the spine.
			c.save();
			c.translate(0, y / 2);
			c.scale(0.99f, 0.99f);
			c.translate(0, -y / 2);
			c.clipRect(0 + 1, 0 - penWidth, x + penWidth, y + penWidth);
			c.drawPath(path, p);
			// restore drops only the scale and clip; the translation from drawShadowedPath was
			// applied before save and remains.
			c.restore();
			
			// Draw page
			p.setPathEffect(null);
			p.setStyle(Paint.Style.FILL_AND_STROKE);
			c.drawLine(0, 0, 0, y, p);
			// The band runs from 18% to 36% of h, and the text starts at the band's full height.
			float bounds_height = h * 0.18f;
			bounds = new RectF(0, bounds_height, x - penWidth, bounds_height * 2);
			textHeight = bounds_height;
			p.setColor(translucentBlack);
			c.drawRect(bounds, p);
			
			// Bottom-right anchor for the icon.
			labelRightX = (int)(x - penWidth);
			labelRightY = (int)(y - penWidth);
		} else {
			// Draw cover
			RectF cover = new RectF(0, 0, w - marginX * 2, h);
			path.addRect(cover, Path.Direction.CCW);
			drawShadowedPath(c, p, path, color, cornerStepX * 2, 0, marginX * 2, 0);
			
			// Draw paper
			p.setColor(translucentBlack);
			p.setStrokeWidth(0.5f);
			// A thin solid line marks the cover edge, then a thicker dashed line runs penWidth
			// inside it.
			c.drawLine(cover.right, 0, cover.right, h, p);
			p.setPathEffect(new DashPathEffect(new float[]{ 12, 2 }, 2));
			p.setStrokeWidth(penWidth);
			float right = cover.right - penWidth;
			c.drawLine(right, 0, right, h, p);
			p.setPathEffect(null);
			c.drawLine(0, 0, 0, cover.bottom, p);
			
			// Integer division: h=100 gives 33, so the band spans 16.5 to 49.5.
			float bounds_height = h / 3;
			
			// Set bounds for drawing label
			float margin = UiHelper.dpToPx(12);
			bounds = new RectF(margin / 2, bounds_height / 2,
				cover.right - margin, bounds_height / 2 + bounds_height);
			textHeight = bounds_height;
			
			labelRightX = (int)(right - penWidth);
			labelRightY = (int)(h - penWidth);
		}
		
		// Pick the icon matching the cover color
		int resId;
		switch (color) {
		case -11358898:
			resId = 2130837598;
			break;
		case -8026747:
			resId = 2130837588;
			break;
		case -6833194:
			resId = 2130837592;
			break;
		case -6302014:
			resId = 2130837589;
			break;
		case -5142082:
			resId = 2130837590;
			break;
		case -4284031:
			resId = 2130837597;
			break;
		case -3128757:
			resId = 2130837594;
			break;
		case -2522841:
			resId = 2130837593;
			break;
		case -1315861:
			resId = 2130837591;
			break;
		case -818786:
			resId = 2130837595;
			break;
		case -592511:
			resId = 2130837596;
			break;
		default:
			resId = 2130837599;
		}
		// If decoding returns null the icon is skipped and the text is still drawn.
		Bitmap icon = BitmapFactory.decodeResource(res, resId);
		if (icon != null) {
			// Scale icon to fit
			int icon_w = icon.getWidth();
			int icon_h = icon.getHeight();
			float scale;
			// A wide upright icon is fitted to 2/3 of the width, otherwise to half the height; a
			// lying icon is fitted to 2/3 of the height. For w=150 and a 300x200 icon, scale is
			// 100/300 and the compound assignment truncates 66.7 to 66.
			if (portrait) {
				if (icon_w > icon_h) {
					scale = (w * 2 / 3) / ((float)icon_w);
				} else {
					scale = (h / 2) / ((float)icon_h);
				}
			} else {
				scale = (h * 2 / 3) / ((float)icon_h);
			}
			icon_w *= scale;
			icon_h *= scale;
			// The paint alpha would tint the bitmap, and it is still 150 from translucentBlack.
			p.setAlpha(255);
			c.drawBitmap(icon, null, new RectF(labelRightX - icon_w, labelRightY - icon_h,
					labelRightX, labelRightY), p);
			icon.recycle();
		}

		if (title != null) {
			// Draw text in notebook label
			textHeight *= 0.8f;  // Shrink text a bit
			p.setTextSize(textHeight);

			float scale = (bounds.width() - textPadding * 2) / p.measureText(title);
			if (scale < 1.0f) {
				p.setTextScaleX(scale);
			}
			// Reuses the color parameter as the text color.
			if (!portrait) {
				// Landscape text is translucent black
				color = translucentBlack;
			}
			p.setColor(color);
			c.save();
			c.clipRect(bounds);
			c.drawText(title, bounds.left + textPadding, (bounds.bottom + bounds.centerY()) / 2, p);
			c.restore();
			// Reset text scale
			p.setTextScaleX(1.0f);
		}
	}

	/**
	 * Draws a rectangular cover with a dark left strip. It tiles a pattern over the cover and adds
	 * the title centered or compressed, with an underline.
	 */
	private static void drawStripedCover(Resources res, boolean portrait,
			Bitmap bmp, int color, String title) {

		Canvas c = new Canvas(bmp);
		Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

		int w = bmp.getWidth();
		int h = bmp.getHeight();
		Path path = new Path();
		float margin = UiHelper.dpToPx(4);
		// Integer division. Lying covers double it and shift the band up by half: h=120 gives a
		// band of 40 to 80, moved to 20 to 60.
		float bounds_height = h / 6;
		float x = w - marginX;
		float y;
		
		RectF leftBounds;
		RectF textBounds;

		if (portrait) {
			// Set up the default cover bounds
			y = h - marginY;
			path.addRect(0, 0, x, y, Path.Direction.CCW);
			
			leftBounds = new RectF(0, 0, w / 8f, y);
			textBounds = new RectF(leftBounds.right + margin, bounds_height,
					x - margin, 2 * bounds_height);
			drawShadowedPath(c, p, path, color, cornerStepX, cornerStepY, marginX, marginY);
		} else {
			margin *= 2;
			bounds_height *= 2;
			// Leaves room for the doubled landscape shadow offset.
			x -= marginX;
			y = h;
			path.addRect(0, 0, x, y, Path.Direction.CCW);
			leftBounds = new RectF(0, 0, w / 8f, y);
			
			textBounds = new RectF(leftBounds.right + margin, bounds_height,
					x - margin, 2 * bounds_height);
			textBounds.offset(0, -bounds_height / 2);
			drawShadowedPath(c, p, path, color, cornerStepX * 2, 0, marginX * 2, 0);
		}

		// Outline the cover
		p.setColor(translucentBlack);
		p.setStyle(Paint.Style.STROKE);
		p.setStrokeWidth(0.5f);
		if (portrait) {
			c.drawPath(path, p);
		} else {
			// Lying covers outline only the right edge.
			c.drawLine(x, 0, x, y, p);
		}

		// Fill the left strip
		p.setStyle(Paint.Style.FILL);
		c.drawRect(leftBounds, p);

		// Overlay the tiled pattern on the cover
		Bitmap patternBitmap = BitmapFactory.decodeResource(res, 2130837538);
		p.setShader(new BitmapShader(patternBitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
		// SRC_ATOP paints the pattern only where the bitmap already has pixels and keeps their
		// alpha, so the pattern tints both the cover and the strip.
		p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
		c.drawPath(path, p);
		p.setXfermode(null);
		p.setShader(null);
		// Decoded on every call and recycled right after use.
		patternBitmap.recycle();

		if (title != null) {
			// If space is too small, shrink the text
			float penWidth = UiHelper.borderWidth;
			p.setTextSize(bounds_height * 0.8f);
			float bandWidth = textBounds.width();
			float textWidth = p.measureText(title);
			float scale = bandWidth / textWidth;
			// Center the text horizontally
			float textX = textBounds.left;
			// Text that fits is centered. For example bandWidth=200 and textWidth=150 shift it by 25.
			// Text that doesn't fit is compressed and left-aligned.
			if (scale >= 1.0f) {
				textX += (bandWidth - textWidth) / 2;
			} else {
				p.setTextScaleX(scale);
			}
			c.save();
			c.clipRect(textBounds);
			// The baseline sits penWidth above the band bottom, and the underline sits 2*penWidth
			// below it.
			c.drawText(title, textX, textBounds.bottom - penWidth, p);
			c.restore();

			// Reset scale after drawing label
			p.setTextScaleX(1.0f);

			// Draw line under text
			float lineY = textBounds.bottom + penWidth * 2;
			p.setStrokeWidth(penWidth);
			c.drawLine(textBounds.left, lineY, textBounds.right, lineY, p);
		}
	}

	/**
	 * Only sets the flag; the rebuild happens on the next onDraw or size change.
	 */
	public void invalidateCache() {
		this.dirty = true;
	}

	/*
	 * Returns the title and color, bracketed according to the pattern type.
	 */	
	public String getLabel() {
		return formatLabel(this.title, this.color, this.patternType);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		// The cached bitmap has the view's size, so it is normally drawn at scale 1.
		if (dirty) {
			updateBitmap(getWidth(), getHeight());
		}
		if (cachedBitmap != null) {
			canvas.drawBitmap(cachedBitmap, null, new RectF(0, 0, getWidth(), getHeight()), null);			
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// A size change redraws the cover: its shape follows the view's portrait or landscape shape.
		if (dirty || w != oldw || h != oldh) {
			updateBitmap(w, h);
		}
		super.onSizeChanged(w, h, oldw, oldh);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Consumes every event so the gesture keeps arriving. ACTION_UP fires the listener only
		// while the view is still selected.
		switch (event.getAction()) {
		case android.view.MotionEvent.ACTION_DOWN:
			setSelected(true);
			break;
		case android.view.MotionEvent.ACTION_UP:
			if (isSelected() && clickListener != null) {
				clickListener.onClick(this);
			}
			break;
		default:
			break;
		}
		return true;
	}
	
	/**
	 * 
	 * Recycles the cachedBitmap and nullifies all references.
	 */
	public void release() {
		if (cachedBitmap != null) {
			cachedBitmap.recycle();
			cachedBitmap = null;
		}
		this.clickListener = null;
		this.title = null;
		setTag(null);
	}

	public void setColor(int color) {
		// These setters mark the cache dirty only on a real change and do not call invalidate.
		if (this.color != color) {
			this.color = color;
			this.dirty = true;
		}
	}
	
	@Override
	public void setOnClickListener(OnClickListener listener) {
		this.setClickable(true);
		this.clickListener = listener;
	}

	public void setPatternType(int patternType) {
		if (this.patternType != patternType) {
			this.patternType = patternType;
			this.dirty = true;
		}
	}
	
	public void setStyle(String title, int color, int patternType) {
		// title must not be null. deathNote is set only for one exact name combined with
		// black, and dirty is always set.
		this.deathNote = (title.equals("Death Note") && color == Color.BLACK);
		this.title = title;
		this.color = color;
		this.patternType = patternType;
		this.dirty = true;
	}
	
	public NotebookCover(Context context) {
		super(context);
	}
}

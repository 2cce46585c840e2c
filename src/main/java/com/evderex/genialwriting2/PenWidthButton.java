/*
 * Draws a checkable swatch that previews a pen: a round dot with the pen's stroke width and color.
 * The dot sits on an inset rounded background, gray when checked and transparent otherwise. With a
 * tip icon the dot moves down and left, and checked buttons show the icon in the top-right corner.
 * onMeasure makes the button square when one measured side is zero.
 */
package com.evderex.genialwriting2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.widget.CompoundButton;

public final class PenWidthButton extends CompoundButton {

	private Paint penPaint;
	private int uncheckedColor = 0x00000000;
	private int checkedColor = 0xffcccccc;
	private Bitmap optionTipIcon;

	public PenWidthButton(Context context) {
		super(context);
		Paint p = this.penPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		p.setStrokeCap(Paint.Cap.ROUND);
		p.setStrokeJoin(Paint.Join.ROUND);
		p.setColor(Color.BLACK);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Draw the background
		final int dish = 3;
		// Inset by 3 px; drawWidth, one sixth of the inset width, is the dot's offset when an icon
		// is set.
		RectF rr = new RectF(dish, dish, getWidth() - dish, getHeight() - dish);
		float drawWidth = rr.width() / 6;
		float radius = UiHelper.swatchCornerRadius;

		Paint paint = this.penPaint;
		// One paint serves the fill and the dot, so the pen color is saved here and restored after
		// the background.
		int color = paint.getColor();
		boolean checked = this.isChecked();
		paint.setColor(checked ? this.checkedColor : this.uncheckedColor);
		canvas.drawRoundRect(rr, radius, radius, paint);
		canvas.clipRect(rr);
		
		paint.setColor(color);
		Bitmap bmp = optionTipIcon;
		if (bmp == null) {
			// With a round cap, a point draws a disc whose diameter is the stroke width.
			canvas.drawPoint(rr.centerX(), rr.centerY(), paint);
		} else {
			canvas.drawPoint(rr.centerX() - drawWidth, rr.centerY() + drawWidth, paint);
		}

		// Draw the tip icon on checked buttons
		if (checked && bmp != null) {
			// The icon sits radius/2 in from the top and right edges.
			canvas.drawBitmap(bmp, getWidth() - bmp.getWidth() - radius / 2, radius / 2, null);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int w = getMeasuredWidth();
		int h = getMeasuredHeight();
		// A measured 0x48 becomes 48x48.
		if (w == 0) w = h;
		if (h == 0) h = w;
		setMeasuredDimension(w, h);
	}

	/**
	 * Drops the references held by this button.
	 */
	public void release() {
		optionTipIcon = null;
		
		// penPaint is null afterwards, so onDraw, setPenColor and setPenWidth must not be called
		// after release.
		penPaint = null;
	}

	@Override
	public void setChecked(boolean checked) {
		super.setChecked(checked);
		// Redraws so the background fill follows the new checked state.
		invalidate();
	}

	public void setOptionTipIcon(Bitmap bitmap) {
		this.optionTipIcon = bitmap;
	}

	public void setPenColor(int color) {
		penPaint.setColor(color);
	}

	public void setPenWidth(int width) {
		penPaint.setStrokeWidth(width);
		invalidate();
	}
}

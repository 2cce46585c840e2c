/*
 * Draws a checkable color swatch: the box filled in the current color, a vertical shading gradient
 * over it, a tip icon in the top-right corner when checked, and a border that is 2dp orange when
 * checked and 1dp gray otherwise. A single Paint holds the swatch color between draws, so onDraw
 * borrows it for the shading and the border and then restores it. onSizeChanged builds the
 * gradient that onDraw uses.
 */
package com.evderex.genialwriting2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.widget.CompoundButton;

public final class ColorButton extends CompoundButton {

	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Bitmap optionTipIcon;
	private LinearGradient gradient;


	public ColorButton(final Context context) {
		super(context);
	}


	public int getColor() {
		return paint.getColor();
	}


	@Override
	protected void onDraw(final Canvas canvas) {
		final Paint paint = this.paint;
		final int color = paint.getColor();
		// Only the exact value 0 (fully transparent black) skips drawing; argb(0, 255, 0, 0) is
		// not 0 and still draws.
		if (0 == color) {
			return;
		}

		final boolean selected = isChecked();
		final float grid = UiHelper.dpToPxFloat(1);
		final RectF box = new RectF(3, 3, getWidth() - 3, getHeight() - 3);
		canvas.drawRect(box, paint);

		paint.setShader(gradient);
		canvas.drawRect(box, paint);
		paint.setShader(null);

		final Bitmap icon = optionTipIcon;
		if (selected && icon != null) {
			// The icon is inset one dp from the top and right edges.
			canvas.drawBitmap(icon, getWidth() - icon.getWidth() - grid, grid, null);
		}

		paint.setColor(selected ? UiHelper.colorOrange : Color.GRAY);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(selected ? 2 * grid : grid);
		canvas.drawRect(box, paint);

		// Restoring color and fill style keeps getColor returning the swatch color and makes the
		// next draw fill rather than stroke.
		paint.setColor(color);
		paint.setStyle(Paint.Style.FILL);
	}


	@Override
	protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
		// The gradient spans twice the view height, so only its first half is visible: for h = 100
		// the bottom edge at y = 100 shows the midpoint between 0 and gradientColor.
		gradient = new LinearGradient(0, 0, 0, 2 * h,
				0, UiHelper.gradientColor, Shader.TileMode.MIRROR);
		super.onSizeChanged(w, h, oldw, oldh);
	}


	/**
	 * Afterward paint is null, so setColor, getColor and onDraw must not run on this button again.
	 */
	public void release() {
		gradient = null;
		paint = null;
		optionTipIcon = null;
	}


	@Override
	public void setChecked(final boolean checked) {
		super.setChecked(checked);
		invalidate();
	}


	public void setColor(final int color) {
		paint.setColor(color);
		invalidate();
	}


	public void setColor(final int r, final int g, final int b) {
		setColor(Color.rgb(r, g, b));
	}


	public void setColor(final int a, final int r, final int g, final int b) {
		setColor(Color.argb(a, r, g, b));
	}


	/**
	 * No invalidate here, so a new icon shows only at the next redraw.
	 */
	public void setOptionTipIcon(final Bitmap icon) {
		optionTipIcon = icon;
	}

}

/*
 * Shows a pattern drawable tiled as the view background under a thin rounded border. The border is
 * thicker and orange while selected, gray otherwise. onSizeChanged keeps the border bounds at the
 * view size, and release recycles the background bitmap.
 */
package com.evderex.genialwriting2;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;

public class PatternDemoView extends View {

	private Paint strokePaint = null;
	private RectF bounds = null;

	public PatternDemoView(Context context, int resId) {
		super(context);
		Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
		p.setStrokeWidth(1f);
		p.setStyle(Paint.Style.STROKE);
		this.strokePaint = p;
		this.bounds = new RectF();

		Resources res = context.getResources();
		Bitmap bmp = BitmapFactory.decodeResource(res, resId);
		// If decoding fails the view has no pattern background but still draws its border.
		if (bmp != null) {
			BitmapDrawable bd = new BitmapDrawable(res, bmp);
			if (bd != null) {
				bd.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
			}
			setBackgroundDrawable(bd);
		}
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// The same paint is reconfigured on each draw, so selection changes show on the next
		// redraw.
		Paint p = strokePaint;
		float strokeWidth = UiHelper.borderWidth;
		if (isSelected()) {
			p.setStrokeWidth(strokeWidth * 2);
			p.setColor(UiHelper.colorOrange);
		} else {
			p.setStrokeWidth(strokeWidth);
			p.setColor(Color.GRAY);
		}
		canvas.drawRoundRect(bounds, 1f, 1f, p);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		this.bounds.set(0, 0, w, h);
		super.onSizeChanged(w, h, oldw, oldh);
	}
	
	public void release() {
		// Assumes the background is the BitmapDrawable set in the constructor. Because bounds
		// becomes null, the view must not be drawn after release.
		BitmapDrawable bd = (BitmapDrawable)getBackground();
		if (bd != null) {
			Bitmap b = bd.getBitmap();
			if (b != null) {
				if (!b.isRecycled()) {
					b.recycle();
				}
			}
		}
		bounds = null;
	}
}

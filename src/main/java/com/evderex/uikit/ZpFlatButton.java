/*
 * A clickable Android view that paints a rounded rectangle with an optional left icon and a
 * centered title, looking raised until pressed. The constructor converts padding, text size and
 * shadow thickness from dp to pixels. onMeasure sizes the view from its content, and onSizeChanged
 * sets mRect, which both draw and onTouchEvent read. Touch handling tracks the pressed state
 * itself and redraws on each change, so draw shows the face either lifted above a darker shadow or
 * sitting flat on it.
 */
package com.evderex.uikit;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.evderex.genialwriting2.UiHelper;

public class ZpFlatButton extends View {
	private static final String TAG = "ZpFlatButton";
	private int mColor = Color.GRAY;
	private int mTextColor = Color.WHITE;

	private float mTextSizePx;
	private String mTitle;
	
	private RectF mRect; 

	private Paint mPaint;
	/**
	 * Gap between icon and text in raw pixels, not converted from dp.
	 */
	private int mIconTextPadding = 6;
	private Bitmap leftIcon;
	private float fRound = 4;
	/**
	 * Vertical shadow depth in pixels; it is used for the mRect inset, the lift offset in draw and
	 * the extra measured height.
	 */
	private int thickness;

	public ZpFlatButton(Context context, String title) {
		super(context);

		mTitle = title;
		mRect = new RectF();

		int padding = UiHelper.dpToPx(8);
		setPadding(padding, padding, padding, padding);

		mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mTextSizePx = UiHelper.dpToPxFloat(24);
		
		thickness = UiHelper.dpToPx(2);

		setClickable(true);
	}

	public void setColor(int color) {
		mColor = color;
	}

	public void setTextColor(int textColor) {
		mTextColor = textColor;
	}

	public void setTextSize(float textSizePx) {
		mTextSizePx = textSizePx;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			setPressedInvalidate(true);
			break;
		case MotionEvent.ACTION_UP:
			// Clicks only if the finger is still inside, because MOVE clears the pressed state
			// once it leaves mRect. The base class's pending tap is dropped first, so it does not
			// click a second time from its pre-pressed state inside a scrolling container.
			cancelLongPress();
			if (isPressed()) {
				performClick();
				setPressedInvalidate(false);
			}
			break;
		case MotionEvent.ACTION_MOVE: {
			// Dragging back inside restores the pressed state, so a release there still clicks.
			boolean contains = mRect.contains(event.getX(), event.getY());
			if (isPressed() != contains){
				setPressedInvalidate(contains);
			}
		}
			break;
		case MotionEvent.ACTION_CANCEL:
			setPressedInvalidate(false);
			break;
		}
		// The base class also sees every event, which keeps its click, focus and accessibility
		// handling.
		return super.onTouchEvent(event);
	}

	private void setPressedInvalidate(boolean pressed) {
		setPressed(pressed);
		postInvalidate();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Insetting top and bottom by thickness leaves room for the face to move up by thickness
		// while the shadow stays at mRect.
		mRect.set(0, thickness, w, h - thickness);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);

		Rect textSize = new Rect();
		if (mTitle != null) {
			mPaint.setTextSize(mTextSizePx);
			mPaint.getTextBounds(mTitle, 0, mTitle.length(), textSize);
		}

		int imageWidth = 0;
		int imageHeight = 0;
		// Width is computed from content only when the parent does not fix it. For example, with
		// 16px padding on each side, 100px of text and no icon, the width is 16+100+16=132.
		if (widthMode != MeasureSpec.EXACTLY) {
			if (leftIcon != null) {
				imageWidth = leftIcon.getWidth();
				if (imageWidth < 0) {
					imageWidth = 0;
				}
			}
			if (imageWidth == 0) {
				width = getPaddingLeft() + textSize.width()
						+ getPaddingRight();
			} else {
				width = getPaddingLeft() + imageWidth + mIconTextPadding
						+ textSize.width() + getPaddingRight();

			}
		}

		if (leftIcon != null) {
			imageHeight = leftIcon.getHeight();
			if (imageHeight < 0) {
				imageHeight = 0;
			}
		}
		// Height ignores the parent's spec and always wraps the taller of the icon and the text,
		// plus padding and the shadow thickness.
		height = getPaddingTop()
				+ Math.max(imageHeight, textSize.height())
				+ getPaddingBottom() + thickness;

		Log.i(TAG,
				"setMeasuredDimension Width = " + width + " Height = " + height);
		setMeasuredDimension(width, height);
	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		canvas.save();

		// When not pressed, draw a darker shadow below and lift the face up
		if (!isPressed()) {
			mPaint.setColor(UiTool.darkerColor(mColor));
			canvas.drawRoundRect(mRect, fRound, fRound, mPaint);
			canvas.translate(0, - thickness);
		}

		mPaint.setColor(mColor);
		canvas.drawRoundRect(mRect, fRound, fRound, mPaint);

		float originLeft = mRect.left;
		if (leftIcon != null) {
			canvas.drawBitmap(leftIcon, getPaddingLeft(), getPaddingTop(),
					mPaint);
			// Moving the left edge past the icon makes centerX, and so the title, center in the
			// space to the right of the icon.
			mRect.left = getPaddingLeft() + leftIcon.getWidth()
					+ mIconTextPadding;
		}

		if (mTitle != null) {
			mPaint.setColor(mTextColor);
			mPaint.setTextSize(mTextSizePx);
			Paint.FontMetricsInt fontMetrics = mPaint.getFontMetricsInt();
			// Centers the glyph box vertically. For example, top=2, height=40, font top=-30 and
			// bottom=8 give 2+(40-8+(-30))/2+30=33, so the text spans 3..41, centered at 22 like
			// the rect.
			float baseline = mRect.top
					+ (mRect.height() - fontMetrics.bottom + fontMetrics.top)
					/ 2 - fontMetrics.top;
			mPaint.setTextAlign(Align.CENTER);
			canvas.drawText(mTitle, mRect.centerX(), baseline, mPaint);
		}

		// mRect persists and is used for hit tests and later draws, so the shift for the icon must
		// be undone.
		mRect.left = originLeft;

		canvas.restore();
	}
}

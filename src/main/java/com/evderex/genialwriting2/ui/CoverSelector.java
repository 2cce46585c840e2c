/*
 * A horizontal carousel view that shows cover bitmaps side by side and lets the user choose one by
 * dragging, flinging, or tapping near an edge. arrangeNotebooks lays the covers out in content
 * coordinates, with cover 0 centred in the view, and the view scrolls via scrollX. snapToCover
 * stores a target in mGotoIdx and moves the Scroller. computeScroll follows the Scroller, and once
 * it has finished it commits the target to mSelectIdx and notifies the listener. The index given
 * to the constructor is applied on the first layout without animation.
 */
package com.evderex.genialwriting2.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Log;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Scroller;

import com.evderex.genialwriting2.R;

import java.util.ArrayList;

public class CoverSelector extends View {
	private static final int TOUCH_STATE_REST = 0;
	private static final int TOUCH_STATE_SCROLLING = 1;

	/**
	 * In pixels per second, the unit set by computeCurrentVelocity(1000, ...).
	 */
	private static final int SNAP_VELOCITY = 600;
	private static final int INVALID_INDEX = -1;
	private static final String TAG = "CoverSelector";
	
	private static final int SHADOW_SIZE = 12;
	
	protected int mCoverWidth;
	protected int mCoverHeight;
	protected int mCoverMargin;
	
	/**
	 * Holds one bound per cover, in the same order as mExtCoverArray, in unscrolled content
	 * coordinates.
	 */
	protected ArrayList<Rect> mBoundArray = new ArrayList<Rect>();
	protected Bitmap[] mExtCoverArray;
	
	private VelocityTracker mVelocityTracker;
	private Scroller mScroller;
	private int m_nTouchState = TOUCH_STATE_REST;
	private int m_nTouchSlop;
	private int m_nMaximumVelocity;
	private int m_nLastMotionX;
	
	private int mSelectIdx = 0;
	/**
	 * Pending target cover; INVALID_INDEX means there is none.
	 */
	private int mGotoIdx = INVALID_INDEX;
	
    protected Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    
	public CoverSelector(Context context, int coverIdx, Bitmap[] coverArray) {
		super(context);
		
		mPaint.setColor(0xFF444444);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(3);
		
        setBackgroundResource(R.drawable.bg_inner_shadow);
        
        // The array must not be empty, and every cover is laid out at the size of the first one.
        Bitmap bitmap = coverArray[0];
        mCoverWidth = bitmap.getWidth();
        mCoverHeight = bitmap.getHeight();
        // Example: a cover width of 90 gives a margin of 30.
        mCoverMargin = mCoverWidth / 3;
        
		mExtCoverArray = coverArray;
		
		for(Bitmap bmp : coverArray) {
			mBoundArray.add(new Rect(0, 0, mCoverWidth, mCoverHeight));
		}
        
		ViewConfiguration configuration = ViewConfiguration.get(context);
		m_nTouchSlop = configuration.getScaledTouchSlop();
		m_nMaximumVelocity = configuration.getScaledMaximumFlingVelocity();
		mScroller = new Scroller(context);
		
		mGotoIdx = coverIdx;   
	}
	
	public void releaseAll()
	{
		mExtCoverArray = null;
		mScroller = null;
		mPaint = null;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int specModeWidth = MeasureSpec.getMode(widthMeasureSpec);
        final int specModeHeight = MeasureSpec.getMode(heightMeasureSpec);

        // Only UNSPECIFIED specs are replaced, with the cover size plus room for the shadow; other
        // modes pass through unchanged.
        if (specModeWidth == MeasureSpec.UNSPECIFIED) {
        	widthMeasureSpec = MeasureSpec.makeMeasureSpec(mCoverWidth, MeasureSpec.EXACTLY);
        }
        
        if (specModeHeight == MeasureSpec.UNSPECIFIED) {
        	heightMeasureSpec = MeasureSpec.makeMeasureSpec(mCoverHeight + SHADOW_SIZE, MeasureSpec.EXACTLY);
        }
        
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		
		if(mExtCoverArray != null)	{
			// Positions are recomputed on every layout, because they depend on the current width
			// and height.
			arrangeNotebooks();
			
			if(mGotoIdx != INVALID_INDEX) {
				snapToCover(mGotoIdx, false);
			}
		}
	}
	
	protected void arrangeNotebooks() {
		int N = mExtCoverArray.length;
		if(N == 0) 
			return;
		
		Rect coverBound;
		int right = 0;
		int left, top;
		int startX = getWidth() / 2;
		// Example: width 480, cover 90 and margin 30 put cover 0 at 195..285 and cover 1 at
		// 315..405. Covers are centred vertically at 52% of the height.
		int startY = (int) (getHeight() * 0.52F);
		
		for(int i = 0; i < N; ++i) {
			coverBound = mBoundArray.get(i);
			
			if(i > 0)
				left = right + mCoverMargin;
			else
				left = startX - mCoverWidth / 2;
			
			right = left + mCoverWidth;
			top = startY - mCoverHeight / 2;
			coverBound.set(left, top, right, top + mCoverHeight);
		}
	}
	
    public void snapToDestination() {
        final int coverPitch = mCoverWidth + mCoverMargin;
        final int scrollX = getScrollX();
        // Cover i is centred at scrollX i * pitch, so this rounds to the nearest cover. Example:
        // cover 90 and margin 30 give a pitch of 120, and scrollX 250 gives (250+60)/120 = 2.
        final int nearestCover = (scrollX + (coverPitch / 2)) / coverPitch;
        
        snapToCover(nearestCover, true);
    }

    protected void snapToCover(int nCoverIdx, boolean bAnimate) {
    	Log.d(TAG, "snapToCover : " + nCoverIdx);
    	
    	// Requests made while an animation is running are dropped, so taps and flings during a
    	// scroll do nothing.
    	if(!mScroller.isFinished())
    		return;
    	if(mExtCoverArray == null)
    		return;
    	
        // Clamps the index, so an edge tap on the first cover asks for -1 and becomes 0.
        mGotoIdx = Math.max(0, Math.min(nCoverIdx, mExtCoverArray.length - 1));
        final int halfWidth = getWidth() / 2;
        
        Rect coverBound = mBoundArray.get(mGotoIdx);
        
        // The scrollX that puts the cover's centre at the view's centre. For cover 1 above: 315 +
        // 45 - 240 = 120, which is one pitch.
        final int newX = coverBound.left + (coverBound.right - coverBound.left) / 2 - halfWidth;
        final int delta = newX - getScrollX();
        
        if(delta != 0) {
            if(bAnimate)
                mScroller.startScroll(getScrollX(), 0, delta, 0, 400);
            else
                mScroller.setFinalX(newX);
            
            invalidate();
        }
    }

	@Override
	public void computeScroll() {
		if(mExtCoverArray == null)
    		return;
		
		// While the Scroller runs, the view follows it and redraws. Once it finishes, any pending
		// index is committed a single time and cleared, and the listener fires only if the index
		// changed.
		if(mScroller.computeScrollOffset()) {
			scrollTo(mScroller.getCurrX(), 0);
			invalidate();
		}
		else if (mGotoIdx != INVALID_INDEX) {
        	int nCoverIdx = Math.max(0, Math.min(mGotoIdx, mExtCoverArray.length - 1));
            mGotoIdx = INVALID_INDEX;
            
            if(mSelectIdx != nCoverIdx) {
            	onCoverSelected(nCoverIdx);
            }
		}
	}
	
	/**
	 * Called with the new index after the scroll has settled.
	 */
	public interface OnCoverSelectedListener {
		public void coverChanged(int coverIdx);
	}
	
	protected OnCoverSelectedListener mCoverSelListener = null;
	
	public int getSelectedIndex() {
		return mSelectIdx;
	}
	
	private void onCoverSelected(int nCoverIdx) {
		mSelectIdx = nCoverIdx;
		
		if(mCoverSelListener != null) {
			mCoverSelListener.coverChanged(nCoverIdx);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if(!isEnabled())
			return false;
		
		if(mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		
		mVelocityTracker.addMovement(event);
		final int action = event.getAction();
		
		switch(action) {
		case MotionEvent.ACTION_DOWN:{
			m_nLastMotionX = (int)event.getX();
			break;
		}
		case MotionEvent.ACTION_MOVE: {
			// The system slop applies until scrolling starts; after that any move of more than one
			// pixel is followed.
			int touchSlop = m_nTouchSlop;
			if(m_nTouchState == TOUCH_STATE_SCROLLING) {
				touchSlop = 1;
			}
			final int x = (int)event.getX();
			// Positive when the finger moves left, which scrolls toward higher cover indices.
			final int deltaX = m_nLastMotionX - x;
			if (Math.abs(deltaX) > touchSlop) {
				m_nLastMotionX = x;
				scrollBy(deltaX, 0);
				if(m_nTouchState != TOUCH_STATE_SCROLLING)
					m_nTouchState = TOUCH_STATE_SCROLLING;
			}
			break;
		}
		case MotionEvent.ACTION_CANCEL: {
			// A cancelled drag ends as a slow one does, on the nearest cover.
			if(m_nTouchState == TOUCH_STATE_SCROLLING) {
				m_nTouchState = TOUCH_STATE_REST;
				snapToDestination();
			}
			if(mVelocityTracker != null) {
	            mVelocityTracker.recycle();
	            mVelocityTracker = null;
	        }
			break;
		}
		case MotionEvent.ACTION_UP: {
			
			if(m_nTouchState == TOUCH_STATE_SCROLLING) {
				m_nTouchState = TOUCH_STATE_REST;
				final VelocityTracker tracker = mVelocityTracker;
				if(tracker != null && mExtCoverArray != null) {
					tracker.computeCurrentVelocity(1000, m_nMaximumVelocity);
		            int velocityX = (int)tracker.getXVelocity();
		            
					// A positive velocity means the finger moved right, so the previous cover is
					// chosen. The step is taken from mSelectIdx, not from the current scroll
					// position.
					if(velocityX > SNAP_VELOCITY && mSelectIdx > 0) {
						snapToCover(mSelectIdx - 1, true);
					} 
					else if(velocityX < -SNAP_VELOCITY && mSelectIdx < (mExtCoverArray.length - 1)) {
						snapToCover(mSelectIdx + 1, true);
					}
					else {
						// A slow drag, or a fling past either end, settles on the nearest cover.
						snapToDestination();
					}
				}
			} else {
				// a tap near the left or right edge moves to the neighbouring cover
				final int viewWidth = getWidth();
				// Taps left of edgeWidth go back one cover, and taps right of width minus edgeWidth go
				// forward one. Example: width 480, cover 90 and margin 30 give 165, the right edge
				// of the previous cover.
				final int edgeWidth = (viewWidth - mCoverWidth - mCoverMargin * 2) / 2;
				
				// With no scroll in progress, m_nLastMotionX still holds the ACTION_DOWN position,
				// because moves within the slop do not update it.
				if(m_nLastMotionX < edgeWidth) {
					snapToCover(mSelectIdx - 1, true);
				}
				else if(m_nLastMotionX > viewWidth - edgeWidth) {
					snapToCover(mSelectIdx + 1, true);
				}
			}
			
			if(mVelocityTracker != null) {
	            mVelocityTracker.recycle();
	            mVelocityTracker = null;
	        }
			break;
		}
		}
		return true;	
	}
	
	@Override
    protected void onDraw(Canvas canvas) {
		final int scrollX = getScrollX();
		
		if(mExtCoverArray != null)	{
			final int nWidth = getWidth();
			final int right = scrollX + nWidth;
			final int N = mExtCoverArray.length;
			Rect coverBound;
			
			for(int i = 0; i < N; ++i) {
				coverBound = mBoundArray.get(i);
				
				// Draws only the covers that overlap the visible span from scrollX to scrollX plus
				// the width; the canvas is already translated by the scroll.
				if(coverBound.right >= scrollX && coverBound.left <= right)
					canvas.drawBitmap(mExtCoverArray[i], null, mBoundArray.get(i), null);
			}
		}
		
		super.onDraw(canvas);
		
		// The border is drawn at the scrolled position, so it stays fixed on screen while the
		// covers move.
		canvas.drawRect(scrollX, 0, scrollX + getWidth(), getHeight(), mPaint);
    }
};

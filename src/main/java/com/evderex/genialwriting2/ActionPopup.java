/*
 * A popup menu of ActionItems, built from an inflated layout and shown through the PopupWindow
 * inherited from BasePopup. addItem inflates one row per item, gives the row the item's action ID,
 * and attaches an ItemClickListener holding the item's index in items. showAt and showFromView
 * measure the content, work out the window position, then set the arrow and animation before
 * showing. The itemClicked flag is shared with ItemClickListener: each show clears it, and a
 * non-sticky item tap sets it, so onDismiss calls dismissListener only when the popup closed some
 * other way. release empties the containers and the list.
 */
package com.evderex.genialwriting2;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class ActionPopup extends BasePopup implements PopupWindow.OnDismissListener {
	
	/** 准备添加到的容器 */
	private FrameLayout scrollContainer;
	private LinearLayout itemContainer;
	
	/** 箭头 */
	private ImageView arrowDown;
	private ImageView arrowUp;

	/**
	 * Items appear in the order they were added, so an index here matches the position given to
	 * that item's ItemClickListener.
	 */
	private List items = new ArrayList();
	private DismissListener dismissListener;
	
	boolean itemClicked;
	/** 监听每个item点击事件 */
	OnActionItemClickListener actionListener;
	
	private View contentView;
	private LayoutInflater inflater;
	private int orientation;
	/**
	 * Measured on the first show and then kept, so it reflects the items present at that time.
	 */
	private int popupWidth = 0;
	
	/** 1~4 为固定的动画，5 按位置自动选择 */
	private int animStyle;
	/**
	 * The index the next added item will get.
	 */
	private int itemCount;
	/**
	 * HORIZONTAL selects the horizontal layout; any other value gets the vertical one.
	 */
	public ActionPopup(Context context, int _orientation) {
		
		super(context);
		orientation = _orientation;
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if( orientation == LinearLayout.HORIZONTAL )
			setLayout(R.layout.gw_action_menu_h);
		else
			setLayout(R.layout.gw_action_menu_v);

		animStyle = 5;
		itemCount = 0;
		popupWindow.setOnDismissListener(this);
	}
	
	/**
	 * Inflates the layout and looks up the container, both arrows and the scroll frame by ID, so
	 * the layout file must contain all four IDs.
	 */
	public void setLayout(int layoutId) {

		contentView = inflater.inflate(layoutId, null);
		itemContainer = (LinearLayout)contentView.findViewById(R.id.menu_container);
		arrowDown = (ImageView)contentView.findViewById(R.id.arrow_down);
		arrowUp = (ImageView)contentView.findViewById(R.id.arrow_up);
		scrollContainer = (FrameLayout)contentView.findViewById(R.id.container_popup);
		contentView.setLayoutParams(new ViewGroup.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
				android.view.ViewGroup.LayoutParams.WRAP_CONTENT));
		setContentView(contentView);
	}
	
	/**
	 * Centers the popup horizontally on xCenter and offsets it vertically by half its height. With
	 * h = 200: yDown = 300 gives pointDown and wY = 200, while yDown = 50 gives wY = 150. Both
	 * arrows stay hidden in this variant.
	 */
	public void showAt(View anchor, int xCenter, int yDown) {
		show();
		itemClicked = false;
    	contentView.measure(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
    	int h = contentView.getMeasuredHeight();
    	if( popupWidth == 0 )
    		popupWidth = contentView.getMeasuredWidth();
    	
    	// For example, popupWidth 300, xCenter 1000 and screenWidth 1080 give 850. Since 850 + 300
    	// exceeds 1080, wX becomes 770, leaving a 10 px gap on the right; it is clamped at 0 on
    	// narrow screens.
    	int wX = xCenter - popupWidth / 2;
    	if( wX + popupWidth > UiHelper.screenWidth ) {
    		wX = UiHelper.screenWidth - popupWidth - 10;
    		if( wX < 0 )
    			wX = 0;
    	}
    	
    	int wY = 0;
    	final int ypadding = h / 2;
    	boolean pointDown = yDown >= ypadding;
		if( pointDown )
			wY = (yDown - ypadding);
		else
			wY = (yDown + ypadding);
		
		hideArrows();
		chooseAnimation(UiHelper.screenWidth, xCenter, pointDown);

		popupWindow.showAtLocation(anchor, Gravity.NO_GRAVITY, wX, wY);
	}
	
	/**
	 * Shows one arrow and hides the other, setting the shown arrow's left margin so its center
	 * falls at requestedX. The width comes from arrowUp for both arrows.
	 */
	private void showArrow(int whichArrow, int requestedX) {
		final View showArrow = (whichArrow == R.id.arrow_up) ? arrowUp : arrowDown;
		final View hideArrow = (whichArrow == R.id.arrow_up) ? arrowDown : arrowUp;
		
		final int arrowWidth = arrowUp.getMeasuredWidth();
		
		showArrow.setVisibility(View.VISIBLE);
		
		ViewGroup.MarginLayoutParams param = (ViewGroup.MarginLayoutParams)showArrow.getLayoutParams();
		param.leftMargin = requestedX - arrowWidth / 2;
		
		hideArrow.setVisibility(View.INVISIBLE);
	}
	
	private void hideArrows() {
		arrowUp.setVisibility(View.INVISIBLE);
		arrowDown.setVisibility(View.INVISIBLE);
	}

	/**
	 * In style 5, the arrow's left edge is placed in a quarter of the screen. With screenWidth
	 * 1080, the cut points are 270 and 810: xPos 200 gives the left style, 300 the center style,
	 * and 900 the right style. pointDown picks the drop-down or pop-up variant in every case.
	 */
	private void chooseAnimation(int screenWidth, int requestedX, boolean pointDown) {
		final int arrowWidth = arrowUp.getMeasuredWidth();
		final int xPos = requestedX - arrowWidth / 2;
    	switch (animStyle) {
    	case 1:
    		popupWindow.setAnimationStyle(pointDown ? R.style.Animations_PopDownMenu_Left : R.style.Animations_PopUpMenu_Left);
    		break;
    	case 2:
    		popupWindow.setAnimationStyle(pointDown ? R.style.Animations_PopDownMenu_Right : R.style.Animations_PopUpMenu_Right);
    		break;
    	case 3:
    		popupWindow.setAnimationStyle(pointDown ? R.style.Animations_PopDownMenu_Center : 
    			R.style.Animations_PopUpMenu_Center);
    		break;
    	case 4:
    		popupWindow.setAnimationStyle(pointDown ? 2131165200 : 2131165195);
    		break;
    	case 5:
    		if (xPos <= screenWidth / 4)
    			popupWindow.setAnimationStyle(pointDown ? R.style.Animations_PopDownMenu_Left : R.style.Animations_PopUpMenu_Left);
    		else if (xPos > screenWidth / 4 && xPos < screenWidth / 4 * 3)
    			popupWindow.setAnimationStyle(pointDown ? R.style.Animations_PopDownMenu_Center
                    : R.style.Animations_PopUpMenu_Center);
            else
            	popupWindow.setAnimationStyle(pointDown ? R.style.Animations_PopDownMenu_Right : R.style.Animations_PopUpMenu_Right);
    		break;
    	}
	}
	
	/**
	 * A null icon or title hides that view. The action ID becomes the row's view ID, which is how
	 * setItemVisible finds the row.
	 */
	public void addItem(final ActionItem actionItem) {
		items.add(actionItem);
		
		final String title = actionItem.getTitle();
		final Drawable icon = actionItem.getIcon();
		final View container; 
		
		if( orientation == LinearLayout.HORIZONTAL )
			container = inflater.inflate(R.layout.gw_popup_item_h, null);
		else
			container = inflater.inflate(R.layout.gw_popup_item_v, null);
		
		final ImageView img = (ImageView)container.findViewById(R.id.iv_icon);
		final TextView txt = (TextView)container.findViewById(R.id.tv_title);
		
		if( icon != null )
			img.setImageDrawable(icon);
		else
			img.setVisibility(View.GONE);
		
		if( title != null )
			txt.setText(title);
		else
			txt.setVisibility(View.GONE);
		
		container.setId(actionItem.getActionId());
		container.setOnClickListener(new ItemClickListener(ActionPopup.this, itemCount));
		container.setFocusable(true);
		container.setClickable(true);
		
		// The 4dp margins run along the container's own axis: left and right when horizontal, top
		// and bottom when vertical.
		final int padding = UiHelper.dpToPx(4);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		if( itemContainer.getOrientation() == LinearLayout.HORIZONTAL )
			lp.setMargins(padding, 0, padding, 0);
		else
			lp.setMargins(0, padding, 0, padding);
		container.setLayoutParams(lp);
		
		itemContainer.addView(container);
		++itemCount;
	}
	
	public void setActionItemListener(OnActionItemClickListener listener) {
		this.actionListener = listener;
	}

	public void setDismissListener(DismissListener listener) {
		this.dismissListener = listener;
	}

	public boolean isShowing() {
		return popupWindow.isShowing();
	}

	/**
	 * GONE also frees the row's space. An unknown ID changes nothing, but a layout pass is still
	 * requested.
	 */
	public void setItemVisible(int itemId, boolean show) {
		final View item = itemContainer.findViewById(itemId);
		if (item != null) {
			item.setVisibility(show ? View.VISIBLE : View.GONE);
		}
		itemContainer.requestLayout();
	}
	
	/**
	 * Positions the popup next to anchorView on whichever side has more screen space, with an
	 * arrow pointing back at the anchor.
	 */
	public void showFromView(final View anchorView) {
		show();
		itemClicked = false;
			
		final int screenHeight = UiHelper.screenHeight;
		final int screenWidth = UiHelper.screenWidth;
		// Find the location of the target view
		final int[] pos = new int[2];
		anchorView.getLocationOnScreen(pos);

		final Rect targetArea = new Rect(pos[0], pos[1], pos[0] + anchorView.getWidth(), pos[1]
				+ anchorView.getHeight());

		
		contentView.measure(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
		int h = contentView.getMeasuredHeight();
		if( popupWidth == 0 )
			popupWidth = contentView.getMeasuredWidth();
		
		int xPos = 0;
		int arrowPos = 0;
		int wY = 0;
		
		// When the popup would overflow to the right, its right edge lines up with the anchor's
		// right edge. Example: screenWidth 1080, anchor left 900 and width 100, popup 300: xPos =
		// 900 - 200 = 700 and arrowPos = 950 - 700 = 250.
		if (targetArea.left + popupWidth > screenWidth) {
			xPos = targetArea.left - (popupWidth - anchorView.getWidth());
			if( xPos < 0 )
				xPos = 0;
			arrowPos = targetArea.centerX() - xPos;
		} else {
			// A wider anchor centers the popup under it; otherwise the popup's left edge matches
			// the anchor's. arrowPos is always measured from the popup's left edge.
			if (anchorView.getWidth() > popupWidth) {
				xPos = targetArea.centerX() - (popupWidth / 2);
			} else {
				xPos = targetArea.left;
			}
			arrowPos = targetArea.centerX() - xPos;
		}

		// The popup goes above the anchor when the space above is greater than the space below.
		boolean onTop = (targetArea.top > screenHeight - targetArea.bottom) ? true : false;
		if( onTop ) {
			// When the content is taller than the space above the anchor, the scroll frame is
			// shrunk and the window placed at y = 15.
			if( h  > targetArea.top ) { 
				scrollContainer.getLayoutParams().height = targetArea.top - anchorView.getHeight();
				wY = 15;
			} else {
				wY = targetArea.top - h;
			}
		} else {
			// Below the anchor, the scroll frame is capped to the height left under it.
			wY = targetArea.bottom;
			final int heightMax = screenHeight - targetArea.bottom;
			if( h > heightMax ) 
				scrollContainer.getLayoutParams().height = heightMax;
		}
		
		showArrow(onTop ? R.id.arrow_down : R.id.arrow_up, arrowPos);
		chooseAnimation(screenWidth, targetArea.centerX(), onTop);
		
		popupWindow.showAtLocation(anchorView,Gravity.NO_GRAVITY, xPos, wY);
	}
	
	/**
	 * Skipped when a non-sticky item tap caused the dismissal, because ItemClickListener sets
	 * itemClicked first.
	 */
	public void onDismiss() {
		if( !itemClicked && dismissListener != null )
			dismissListener.onDismiss();
	}
	
	/**
	 * Clears the containers and the list and sets them to null; items can no longer be looked up
	 * after this.
	 */
	public void release() {
		scrollContainer = null;
		if( itemContainer != null ) {
			itemContainer.removeAllViews();
			itemContainer = null;
		}
		if( items != null ) {
			items.clear();
			items = null;
		}
	}
	
	/**
	 * Returns the item added at that position; an index outside the list throws
	 * IndexOutOfBoundsException.
	 */
	public ActionItem getActionItem(int index) {
		return (ActionItem)items.get(index);
	}
}

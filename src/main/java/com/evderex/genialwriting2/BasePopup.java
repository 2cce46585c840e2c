/*
 * Wraps a PopupWindow for subclasses. The constructor installs an outside-touch interceptor,
 * setContentView stores the root view, and show() calls the onPrepare hook and then sets the
 * background, wrap-content size, touch and focus flags and content. show() throws if no content
 * view was set, so setContentView must come first. show() does not call any PopupWindow show
 * method itself.
 */
package com.evderex.genialwriting2;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

public class BasePopup {

    protected Drawable background = null;
    protected PopupWindow popupWindow;
    protected WindowManager windowManager;
    protected View contentView;
    protected Context mContext;
    
    public BasePopup(Context context) {
        mContext = context;
        popupWindow = new PopupWindow(context);
        // Dismisses the window on ACTION_OUTSIDE; those events arrive because show() turns on
        // outside touches.
        popupWindow.setTouchInterceptor(new PopupTouchListener(this));
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    }

    protected void onPrepare() {
    }

    protected void show() {
        if (contentView == null)
            throw new IllegalStateException("setContentView was not called with a view to display.");
        onPrepare();
        // A null background falls back to an empty BitmapDrawable, so the window always gets a
        // drawable.
        if (background == null) {
            popupWindow.setBackgroundDrawable(new BitmapDrawable());
        } else {
            popupWindow.setBackgroundDrawable(background);
        }
        popupWindow.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
        popupWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        popupWindow.setTouchable(true);
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setContentView(contentView);
    }

    public void dismiss() {
        popupWindow.dismiss();
    }

    protected void onDismiss() {
    }

    public void setContentView(View root) {
        contentView = root;
        popupWindow.setContentView(root);
    }
}

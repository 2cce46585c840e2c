/*
 * Touch interceptor for BasePopup. An ACTION_OUTSIDE event dismisses the popup's window directly,
 * not through BasePopup.dismiss, and is consumed. Any other event returns false, so normal
 * dispatch continues.
 */
package com.evderex.genialwriting2;

import android.view.MotionEvent;
import android.view.View;

class PopupTouchListener implements View.OnTouchListener {
    
    final BasePopup popup;
    
    PopupTouchListener(BasePopup popup) {
        this.popup = popup;
    }
    
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        boolean handle = false;
        if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
            popup.popupWindow.dismiss();
            handle = true;
        }
        return handle;
    }
}

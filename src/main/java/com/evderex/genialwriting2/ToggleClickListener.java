/*
 * Switches the two toggle buttons, views 5000 and 5001, between their two states and records the
 * chosen side in the activity's returningFromPaper flag.
 */
package com.evderex.genialwriting2;

import android.view.View;
import android.widget.ImageButton;

class ToggleClickListener implements View.OnClickListener {

    final HomeActivity activity;
    
    ToggleClickListener(HomeActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public void onClick(View view) {
        int rightIcon;
        int leftIcon;
                    
        // Each known side sets the flag and picks an icon pair. Any other id leaves the flag
        // unchanged and pairs the right icon of the first case with the left icon of the second.
        switch (view.getId()) {
            case 5000:
                activity.returningFromPaper = false;
                rightIcon = 2130837534;
                leftIcon = 2130837537;
                break;
            case 5001:
                activity.returningFromPaper = true;
                rightIcon = 2130837535;
                leftIcon = 2130837536;
                break;
            default:
                rightIcon = 2130837534;
                leftIcon = 2130837536;
                break;
        }
        
        // Toggle the toggle buttons
        final ImageButton left = (ImageButton)activity.findViewById(5000);
        final ImageButton right = (ImageButton)activity.findViewById(5001);
        
        // Both buttons are refreshed together on each click, whichever one was pressed.
        left.setImageResource(leftIcon);
        right.setImageResource(rightIcon);
    }
}

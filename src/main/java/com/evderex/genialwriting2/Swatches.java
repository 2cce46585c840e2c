/*
 * Static table for the nine swatch positions used by the pen dialog. resolveSwatch writes either a
 * drawable resource or a color into res[0] and returns which kind it wrote. getSwatchColor
 * separately maps a position to a gray shade.
 */
package com.evderex.genialwriting2;

import android.graphics.Color;

public final class Swatches {
        
    public static final int defaultBackground = Color.rgb(240, 240, 240);
    
    // returns 1 if res[0] holds a drawable resource, 0 if it holds a color
    public static int resolveSwatch(int position, int[] res) {
        // res needs at least one element; only res[0] is written.
        int type;
        switch ( position ) {
        case 1:
            type = 1;
            res[0] = 2130837581;
            break;
        case 2:
            type = 1;
            res[0] = 2130837582;
            break;
        case 3:
            type = 1;
            res[0] = 2130837583;
            break;
        case 4:
            type = 1;
            res[0] = 2130837584;
            break;
        case 5:
            type = 1;
            res[0] = 2130837585;
            break;
        case 6:
            type = 1;
            res[0] = 2130837586;
            break;
        case 7:
            type = 1;
            res[0] = 2130837587;
            break;
        case 8:
            type = 0;
            res[0] = Color.rgb(175, 175, 175);
            break;
        // Position 0 and any out-of-range position, such as 9 or -1, give the default light
        // background as a color.
        default:
            type = 0;
            res[0] = defaultBackground;
            break;
        }
        return type;
    }
    
    /**
     * Nine positions, 0 to 8, matching the cases in resolveSwatch.
     */
    public static int getSwatchCount() {
        return 9;
    }
    
    public static int getSwatchColor(int index) {
        // Positions 1 to 4 and 6 give gray 160 and position 5 gives 140; every other index,
        // including 0, 7 and 8, keeps light gray.
        int result = Color.LTGRAY;
        switch (index) {
        case 1:
            result = Color.rgb(160, 160, 160);
            break;
        case 2:
            result = Color.rgb(160, 160, 160);
            break;
        case 3:
            result = Color.rgb(160, 160, 160);
            break;
        case 4:
            result = Color.rgb(160, 160, 160);
            break;
        case 5:
            result = Color.rgb(140, 140, 140);
            break;
        case 6:
            result = Color.rgb(160, 160, 160);
            break;
        }
        return result;
    }
}

/*
 * Holds app-wide colors and layout metrics as static fields, plus helpers that build labels and
 * decode images scaled to the screen. initMetrics must run before anything reads the sizes: it
 * fills the metrics from the display density, and until then most int metrics are 0 and density is
 * 1. The density and screen size refresh on every initMetrics call, while the derived sizes are
 * set only on the first. Image decoding reads maxBitmapSize through computeSampleSize, so it
 * depends on initMetrics too.
 */
package com.evderex.genialwriting2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;

public class UiHelper {

    public static final int colorYellow = Color.rgb(255, 247, 153);
    public static final int colorOrange = Color.rgb(230, 148, 0);
    public static final int colorGreen = Color.rgb(158, 180, 97);
    public static final int colorGray = Color.rgb(149, 149, 149);
    public static final int colorCyan = Color.argb(220, 200, 250, 255);
    public static final int backgroundColor = Color.argb(100, 60, 60, 60);
    public static final int gradientColor = backgroundColor;

    public static final int accentColor = Color.rgb(230,238,202);
    
    /**
     * Twelve colors stored as packed ARGB ints.
     */
    public final static int[] colorPalette = new int[] {
        -1315861,
        -6833194,
        -2522841,
        -3128757,
        -818786,
        -592511,
        -4284031,
        -11358898,
        -6567666,
        -8026747,
        -6302014,
        -5142082,
    };
    
    // Text size used for buttons and list cells
    public static int textSize;
    
    /**
     * Each field from here to minScreenSide is set by initMetrics on its first call and stays 0
     * before it.
     */
    public static float swatchCornerRadius;

    public static int innerPadding;
    
    public static int buttonHeight;

    public static int dividerHeight;

    public static int pageThumbWidth;
    
    public static int stripThumbHeight;

    public static int listHeight;

    public static int leftPadding;

    public static int iconSize;

    public static int mediumGap;

    public static int tinyGap;

    public static int largeGap;

    public static int gap;

    public static int margin;

    public static int strokeWidth;

    public static int cornerRadius;
    
    public static float borderWidth;

    /**
     * Target decode width in pixels: the shortest screen side minus two margins. For example, a
     * 720 px side at density 2 gives 720 - 2 * 20 = 680.
     */
    public static int maxBitmapSize;

    public static int minScreenSide;

    /**
     * Starts at 2 and becomes 3 on large and xlarge screens. It is raised at most once, since the
     * block that raises it runs only while sizeClass is -1.
     */
    public static int sizeVariant = 2;

    // -1 until the metrics have been initialized
    public static int sizeClass = -1;
    
    /**
     * Row height in pixels: 52 dp by default, 68 dp on xlarge, and 80 percent of the 52 dp value
     * on large.
     */
    public static int itemHeight;
    
    /**
     * Stays 1 until initMetrics, so before then dpToPx returns dp unchanged.
     */
    public static float density = 1.0f;
    
    /**
     * Screen size in pixels, refreshed on every initMetrics call.
     */
    public static int screenWidth = 0;
    
    public static int screenHeight = 0;
    
    /**
     * Index 1 shrinks the value to 80 percent and index 2 grows it to 120 percent, truncating
     * toward zero, so 50 becomes 40 or 60. Any other index returns the value as is.
     */
    public static int scaleForSize(int sizeIndex, int value) {
        switch (sizeIndex) {
            case 1:
                value = (int)(value * 0.8f);
                break;
            case 2:
                value = (int)(value * 1.2f);
                break;
        }
        return value;
    }

    
    /**
     * Decodes in two passes. The first reads only the bounds so computeSampleSize can pick a
     * sample, and the second decodes with that sample. The stream is opened again for the second
     * pass because the first has already consumed it. An IOException from opening or closing the
     * stream reaches the caller.
     */
    public static Bitmap decodeSampledUri(Context context, Uri uri) throws IOException {
        InputStream localStream = context.getContentResolver().openInputStream(uri);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        
        BitmapFactory.decodeStream(localStream, null, options);
        localStream.close();
        
        computeSampleSize(options);
        localStream = context.getContentResolver().openInputStream(uri);
        Bitmap bitmap = BitmapFactory.decodeStream(localStream, null, options);
        localStream.close();
        
        return bitmap;
    }


    /**
     * Doubles the sample for each halving of the width that stays at or above maxBitmapSize, so the
     * decoded width stays below twice the limit; height is ignored. For example, width 4000 with a
     * limit of 700 gives 2000 and 1000, so sample is 4. maxBitmapSize must be positive (set by
     * initMetrics); at 0 the halving never drops below it.
     */
    private static void computeSampleSize(BitmapFactory.Options options) {
        int width = options.outWidth;
        int sample = 1;
        
        while (true) {
            width /= 2;
            if (width < maxBitmapSize)
                break;
            sample *= 2;
        }
        
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
    }

    /**
     * Uses the same two-pass decode as decodeSampledUri, but a file path can be decoded twice
     * without reopening a stream.
     */
    public static Bitmap decodeSampledFile(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        
        BitmapFactory.decodeFile(path, options);
        
        computeSampleSize(options);
        
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * Rounds half up for non-negative values: 25 dp at density 1.5 is 37.5 + 0.5, which gives 38
     * px.
     */
    public static int dpToPx(int dp) {
        return (int)((dp * density) + 0.5f);
    }
    
    /**
     * Keeps the fraction, for sizes held as floats such as borderWidth.
     */
    public static float dpToPxFloat(int dp) {
        return dp * density;
    }
    
    /**
     * Builds a bold, centered label with light text, a soft dark shadow and the ribbon background,
     * sized by textSize, so it needs initMetrics first to get a nonzero size. A textResId of 0
     * leaves the text unset for the caller.
     */
    public static TextView createLabel(Context context, int textResId) {
        TextView label = new TextView(context);
        label.setShadowLayer(2, 0.0f, 0.0f, Color.DKGRAY);
        label.setTextColor(0xffebebeb);
        label.setBackgroundResource(R.drawable.ribbon);
        label.setTextSize(UiHelper.textSize);
        label.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        label.setGravity(Gravity.CENTER);
        
        if (0 != textResId) {
            label.setText(textResId);
        }
        
        return label;
    }
    
    public static void initMetrics(Context context) {
        /*
         * Obtain display metrics and screen dimensions, calculate
         * screen size class and set metrics based on density.
         */

        /*
         * Obtain display metrics 
         */
        Display display = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        
        // Updated on every call, even when the block below is skipped, so dpToPx follows the
        // current display.
        density = metrics.density;
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
        
        // The derived sizes are computed only once per process; sizeClass leaving -1 marks that
        // they are set.
        if (UiHelper.sizeClass == -1) {
            // Dimensions are converted to dp so the size classes compare against
            // density-independent thresholds.
            float w = screenWidth / density;
            float h = screenHeight / density;
            float widest = Math.max(w, h);
            float narrowest = Math.min(w, h);

            // Determine size class based on dp dimensions
            int sizeClass = 1;

            // Checked from largest to smallest, and the first class whose two thresholds both hold
            // wins. For example, 1280x800 px at density 1 gives xlarge, while 800x480 px at
            // density 1.5 is 533x320 dp and gives normal. A screen below every threshold keeps the
            // default of 1.
            if ((widest >= 960.0f) && (narrowest >= 720.0f)) {
                sizeClass =  3; // xlarge
            } else if ((widest >= 640.0f) && (narrowest >= 400.0f)) {
                sizeClass =  2; // large
            } else if ((widest >= 470.0f) && (narrowest >= 320.0f)) {
                sizeClass =  1; // normal
            } else if ((widest >= 426.0f) && (narrowest >= 320.0f)) {
                sizeClass =  0; // small
            }
            
            UiHelper.sizeClass = sizeClass;
            UiHelper.tinyGap = UiHelper.dpToPx(3);
            UiHelper.gap = UiHelper.dpToPx(25);

            UiHelper.buttonHeight = UiHelper.dpToPx(50);
            UiHelper.leftPadding = UiHelper.dpToPx(5);

            // A plain number, not converted through density, and doubled only on xlarge.
            UiHelper.textSize = 22;

            UiHelper.itemHeight = UiHelper.dpToPx(52);
            UiHelper.borderWidth = UiHelper.dpToPxFloat(2);

            UiHelper.swatchCornerRadius = UiHelper.dpToPxFloat(4);
            UiHelper.margin = UiHelper.dpToPx(10);

            UiHelper.iconSize = UiHelper.dpToPx(38);
            UiHelper.innerPadding = UiHelper.dpToPx(7);

            UiHelper.cornerRadius = UiHelper.dpToPx(12);            
            UiHelper.strokeWidth = UiHelper.dpToPx(6);
            
            UiHelper.largeGap = UiHelper.dpToPx(30);
            UiHelper.mediumGap = UiHelper.dpToPx(8);

            UiHelper.pageThumbWidth = 260;
            
            // Works in pixels, not dp. For example, 720x1280 px at density 2 gives a 20 px margin,
            // a maxBitmapSize of 680 and a listHeight of 720 - 104 = 616.
            int minScreenSize = Math.min(UiHelper.screenWidth, UiHelper.screenHeight);
            UiHelper.maxBitmapSize = minScreenSize - UiHelper.margin * 2;
            UiHelper.minScreenSide = minScreenSize;
            UiHelper.listHeight = minScreenSize - UiHelper.itemHeight;
            UiHelper.dividerHeight = UiHelper.dpToPx(2);

            // Only large and xlarge override the defaults. Both set buttonHeight to 90 dp.
            switch (sizeClass) {
                case 3: // xlarge
                    // On xlarge, listHeight halves, leftPadding and textSize double, and the icon,
                    // stroke, corner and padding sizes grow by 1.4 with truncation, so an iconSize
                    // of 38 px becomes 53.
                    UiHelper.sizeVariant++;
                    UiHelper.buttonHeight = UiHelper.dpToPx(90);
                    UiHelper.listHeight /= 2;
                    UiHelper.leftPadding *= 2;
                    UiHelper.itemHeight = UiHelper.dpToPx(68);
                    UiHelper.textSize *= 2;

                    UiHelper.pageThumbWidth = 320;
                    UiHelper.iconSize = (int) (UiHelper.iconSize * 1.4f);
                    UiHelper.strokeWidth = (int) (UiHelper.strokeWidth * 1.4f);
                    UiHelper.cornerRadius = (int) (UiHelper.cornerRadius * 1.4f);
                    UiHelper.innerPadding = (int) (UiHelper.innerPadding * 1.4f);
                    break;
                case 2: // large
                    UiHelper.sizeVariant++;
                    UiHelper.buttonHeight = UiHelper.dpToPx(90);
                    // The compound assignment multiplies as a float and truncates back to int, so
                    // 52 px becomes 41.
                    UiHelper.itemHeight *= 0.8f;
                    break;
            }
            
            // Computed after the switch so it uses the xlarge iconSize: 38 px gives (38 + 2) * 3 =
            // 120, and 53 px gives 165.
            UiHelper.stripThumbHeight = (UiHelper.iconSize + 2) * 3;
        }
    }
    
    
    /**
     * Builds a bitmap two pixels wide and one high from the two packed colors, in RGB_565, which
     * stores no alpha.
     */
    public static Bitmap createGradientBitmap() {
        int colors[] = new int[] { -1152035499, -574510191 };
        return Bitmap.createBitmap(colors, 2, 1, Bitmap.Config.RGB_565);
    }
       
}

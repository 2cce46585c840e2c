/*
 * Builds the pen settings dialog entirely in code from a title, three line-spacing buttons, three
 * language buttons, two gray dividers and a three-column swatch grid. Screen shape picks the
 * overall arrangement, and size class picks the widths and the language button layout. Spacing and
 * language clicks go to onClick here, and swatch clicks go through PenDialogItemClickListener. The
 * bitmap cache shared with PenGridAdapter is recycled when the window detaches.
 */
package com.evderex.genialwriting2;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.evderex.genialwriting2.cache.CellDocument;

/**
 * Dialog for choosing line spacing, language and swatch. Line spacing and language go straight into
 * AppSettings; the swatch index is read through getSelectedIndex.
 */
public final class PenSettingsDialog extends Dialog implements View.OnClickListener {

    /**
     * Swatch position currently highlighted. The constructor sets it from curSwatch, grid clicks
     * overwrite it, and each PenSwatchView compares its id with it when drawing.
     */
    int selectedIndex = 0;
    /**
     * Decoded swatch bitmaps keyed by drawable resource id, filled by PenGridAdapter;
     * recycleBitmaps empties it and sets it to null.
     */
    SparseArray bitmapCache = new SparseArray();

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public PenSettingsDialog(Context context, int curSwatch) {
        super(context, 2131165186);
        // The content behind the dialog is not dimmed, and a touch outside cancels the dialog.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        setCanceledOnTouchOutside(true);

        this.selectedIndex = curSwatch;
        int screenHeight = UiHelper.screenHeight;
        int screenWidth = UiHelper.screenWidth;

        // 420 dp on size class 3 and up; smaller classes use FILL_PARENT. The grid's params use
        // this value for both width and height, so on smaller classes the grid fills its parent in
        // both directions. The portrait dividers use it as their width too.
        int grid_width = UiHelper.dpToPx(420);
        if (UiHelper.sizeClass < 3) {
            grid_width = ViewGroup.LayoutParams.FILL_PARENT;
        }

        final int padding = UiHelper.leftPadding;

        // Title
        TextView tvTitle = UiHelper.createLabel(context, 2131099683);

        // Line spacing
        ImageButton btSpacingSmall = new ImageButton(context);
        // onClick switches on these ids: 50-52 for line spacing and 100-102 for language. Ids 40 and
        // 100 also serve as RelativeLayout anchors, so they must stay unique within the dialog.
        btSpacingSmall.setId(51);
        btSpacingSmall.setOnClickListener(this);
        btSpacingSmall.setImageResource(2130837527);

        ImageButton btSpacingNormal = new ImageButton(context);
        btSpacingNormal.setImageResource(2130837526);
        btSpacingNormal.setId(50);
        btSpacingNormal.setOnClickListener(this);

        ImageButton btSpacingBig = new ImageButton(context);
        btSpacingBig.setId(52);
        btSpacingBig.setOnClickListener(this);
        btSpacingBig.setImageResource(2130837525);

        LinearLayout llSpacing = new LinearLayout(context);
        llSpacing.setGravity(Gravity.CENTER);

        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // One params object is shared by the three spacing buttons. With padding 16, each button
        // gets 8 px on either side, so neighbours are 16 px apart, with 16 above and 8 below.
        param.setMargins(padding / 2, padding, padding / 2, padding / 2);
        llSpacing.addView(btSpacingSmall, param);
        llSpacing.addView(btSpacingNormal, param);
        llSpacing.addView(btSpacingBig, param);

        // Language
        TextView tvLanguage = UiHelper.createLabel(context, 2131099682);
        tvLanguage.setId(40);

        ImageButton btEnglish = new ImageButton(context);
        btEnglish.setImageResource(2130837520);
        btEnglish.setId(100);
        btEnglish.setOnClickListener(this);

        ImageButton btCjk = new ImageButton(context);
        btCjk.setImageResource(2130837513);
        btCjk.setId(101);
        btCjk.setOnClickListener(this);

        ImageButton btArabic = new ImageButton(context);
        btArabic.setImageResource(2130837512);
        btArabic.setId(102);
        btArabic.setOnClickListener(this);

        RelativeLayout rlLanguage = new RelativeLayout(context);

        // Each RelativeLayout child gets a fresh params object, because addRule sets rules on the
        // instance and the buttons need different rules.
        RelativeLayout.LayoutParams lpNibStyle = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        lpNibStyle.addRule(RelativeLayout.CENTER_HORIZONTAL);
        rlLanguage.addView(tvLanguage, lpNibStyle);

        if (UiHelper.sizeClass < 3) {
            // two language buttons stacked on the left, the third beside the first
            lpNibStyle = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            lpNibStyle.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            lpNibStyle.addRule(RelativeLayout.BELOW, 40);
            lpNibStyle.setMargins(padding, padding, 0, 0);
            rlLanguage.addView(btEnglish, lpNibStyle);

            lpNibStyle = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            lpNibStyle.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            lpNibStyle.addRule(RelativeLayout.BELOW, 100);
            lpNibStyle.setMargins(padding, padding, 0, 0);
            rlLanguage.addView(btCjk, lpNibStyle);

            lpNibStyle = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            lpNibStyle.addRule(RelativeLayout.BELOW, 40);
            lpNibStyle.addRule(RelativeLayout.RIGHT_OF, 100);
            lpNibStyle.setMargins(padding, padding, padding, 0);
            rlLanguage.addView(btArabic, lpNibStyle);

        } else {
            // all language buttons in one row
            LinearLayout llLanguages = new LinearLayout(context);
            LinearLayout.LayoutParams lpLanguageButton = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            // Here too one params object serves all three buttons, giving half-padding side
            // margins and full padding above and below.
            lpLanguageButton.setMargins(padding / 2, padding, padding / 2, padding);
            llLanguages.addView(btEnglish, lpLanguageButton);
            llLanguages.addView(btCjk, lpLanguageButton);
            llLanguages.addView(btArabic, lpLanguageButton);

            RelativeLayout.LayoutParams lpLayout = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, 
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            lpLayout.addRule(RelativeLayout.CENTER_HORIZONTAL);
            lpLayout.addRule(RelativeLayout.BELOW, 40);
            rlLanguage.addView(llLanguages, lpLayout);
        }

        // Dividers
        View vDivide = new View(context);
        vDivide.setBackgroundColor(Color.GRAY);

        View vDivide2 = new View(context);
        vDivide2.setBackgroundColor(Color.GRAY);
        // Swatch grid
        TextView tvColor = UiHelper.createLabel(context, 2131099651);
        // Spacing between grid cells is twice the left padding, both across and down.
        final int itemSpacing = UiHelper.leftPadding * 2;

        GridView gvColor = new GridView(context);
        gvColor.setBackgroundResource(2130837546);
        gvColor.setGravity(Gravity.CENTER);
        // Three columns over the nine swatches give three rows.
        gvColor.setNumColumns(3);
        gvColor.setHorizontalSpacing(itemSpacing);
        gvColor.setVerticalSpacing(itemSpacing);
        gvColor.setOnItemClickListener( new PenDialogItemClickListener(this) );
        gvColor.setAdapter(new PenGridAdapter(this, context));
        // setSelection moves the grid to the current swatch; the visible highlight comes from
        // selectedIndex in PenSwatchView.
        gvColor.setSelection(curSwatch);

        LinearLayout llRight = new LinearLayout(context);
        // A square box for the grid with a full-padding margin on every side, used by both
        // arrangements.
        LinearLayout.LayoutParams llCellParam = new LinearLayout.LayoutParams(grid_width, grid_width);
        llCellParam.setMargins(padding, padding, padding, padding);

        // Portrait stacks everything in one column. Landscape puts line spacing and language in a
        // scrolling left pane and the swatch grid on the right, with a vertical divider between
        // them.
        if (screenHeight > screenWidth) {
            // Vertical layout
            LinearLayout.LayoutParams divideParam = new LinearLayout.LayoutParams(grid_width, 2);
            divideParam.setMargins(padding, padding, padding, padding);

            llRight.setOrientation(LinearLayout.VERTICAL);
            llRight.setGravity(Gravity.CENTER_HORIZONTAL);

            LinearLayout.LayoutParams textParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            textParam.setMargins(padding, padding, padding, 0);
            llRight.addView(tvTitle, textParam);
            llRight.addView(llSpacing, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            llRight.addView(vDivide, divideParam);

            LinearLayout.LayoutParams cellParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            cellParam.setMargins(padding, 0, padding, 0);
            llRight.addView(rlLanguage, cellParam);

            llRight.addView(vDivide2, divideParam);
            llRight.addView(tvColor, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            llRight.addView(gvColor, llCellParam);
        } else {
            // Horizontal layout
            ScrollView svLeft = new ScrollView(context);
            // The left pane wraps its content on size class 2 and up; on smaller classes it takes
            // half the screen, for example 400 px of an 800 px screen.
            int sv_width = (UiHelper.sizeClass >= 2 ? ViewGroup.LayoutParams.WRAP_CONTENT : UiHelper.screenWidth / 2);

            // left side
            LinearLayout llLeft = new LinearLayout(context);
            llLeft.setGravity(Gravity.CENTER_HORIZONTAL);
            llLeft.setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams cellParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            cellParam.setMargins(padding, 0, padding, 0);
            llLeft.addView(tvTitle, cellParam);
            llLeft.addView(llSpacing);

            // Reassigning param makes a new object, so the spacing buttons keep the params they
            // were added with.
            param = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 2);
            param.setMargins(padding, padding, padding, padding);
            llLeft.addView(vDivide, param);

            llLeft.addView(rlLanguage, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            svLeft.addView(llLeft);

            // right side
            LinearLayout llRightSide = new LinearLayout(context);
            llRightSide.setOrientation(LinearLayout.VERTICAL);
            llRightSide.setGravity(Gravity.CENTER_HORIZONTAL);
            llRightSide.addView(tvColor, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            llRightSide.addView(gvColor, llCellParam);

            // llRight gets no orientation in this branch, so it keeps LinearLayout's default
            // horizontal order: scroll pane, divider, then right side.
            llRight.addView(svLeft, sv_width, ViewGroup.LayoutParams.WRAP_CONTENT);

            LinearLayout.LayoutParams divisionParam2 = new LinearLayout.LayoutParams(2, ViewGroup.LayoutParams.FILL_PARENT);
            // The vertical divider is 2 px wide and full height, with a fixed 6 px left margin and
            // a top margin of padding plus 38 dp.
            divisionParam2.setMargins(6, padding + UiHelper.dpToPx(38), 0, padding);
            llRight.addView(vDivide2, divisionParam2);
            llRight.addView(llRightSide, ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        setContentView(llRight);

        // Line spacing values outside 0-2 and language values outside 1-3 leave no button marked.
        switch (AppSettings.lineSpacingLevel) {
        case AppSettings.LINE_SPACING_NORMAL:
            btSpacingNormal.setSelected(true);
            break;
        case AppSettings.LINE_SPACING_SMALL:
            btSpacingSmall.setSelected(true);
            break;
        case AppSettings.LINE_SPACING_BIG:
            btSpacingBig.setSelected(true);
            break;
        }

        switch (AppSettings.languageType) {
        case CellDocument.LANGUAGE_ENGLISH:
            btEnglish.setSelected(true);
            break;
        case CellDocument.LANGUAGE_CJK:
            btCjk.setSelected(true);
            break;
        case CellDocument.LANGUAGE_ARABIC:
            btArabic.setSelected(true);
            break;
        }
    }

    @Override
    public void onClick(View v) {
        // Starts from the stored values, so an id outside the six cases changes nothing and the
        // click only dismisses.
        int newLanguage = AppSettings.languageType;
        int newSpacing = AppSettings.lineSpacingLevel;
        // The clicked button is marked selected; the other buttons' states are left as they are.
        v.setSelected(true);

        switch (v.getId()) {
        case 100:
            newLanguage = CellDocument.LANGUAGE_ENGLISH;
            break;
        case 101:
            newLanguage = CellDocument.LANGUAGE_CJK;
            break;
        case 102:
            newLanguage = CellDocument.LANGUAGE_ARABIC;
            break;
        case 50:
            newSpacing = AppSettings.LINE_SPACING_NORMAL;
            break;
        case 51:
            newSpacing = AppSettings.LINE_SPACING_SMALL;
            break;
        case 52:
            newSpacing = AppSettings.LINE_SPACING_BIG;
            break;
        }

        // cancel() runs only when a value actually changed, so tapping the active option again
        // just dismisses. A cancel listener therefore sees changes from these buttons, as well as
        // grid clicks and outside touches, which also cancel.
        if (newLanguage != AppSettings.languageType) {
            AppSettings.languageType = newLanguage;
            cancel();
        }

        if (newSpacing != AppSettings.lineSpacingLevel) {
            AppSettings.lineSpacingLevel = newSpacing;
            cancel();
        }

        // Always reached, so every click on a language or spacing button closes the dialog.
        dismiss();
    }

    /**
     * Each decoded bitmap is recycled once, skipping null and already recycled entries; clearing
     * the map and nulling the field then releases the map itself.
     */
    public void recycleBitmaps() {
        SparseArray bc = bitmapCache;

        for (int i = 0; i < bc.size(); ++i) {
            Bitmap bm = (Bitmap)bc.valueAt(i);
            if (bm != null && !bm.isRecycled())
                bm.recycle();
        }

        bc.clear();
        bitmapCache = null;
    }

    @Override
    public void onDetachedFromWindow() {
        // The cache is freed before the superclass detaches, so the bitmaps are released when the
        // dialog's window goes away.
        recycleBitmaps();
        super.onDetachedFromWindow();
    }
}

/*
 * Builds a settings dialog in code: a row of four wallpaper tiles, an editor layout section that
 * joins the layout only under a constant flag, and an OK button. A click on a tile selects it,
 * clears the tile whose id matches AppSettings.paperPattern, and reports the new theme to the
 * listener given at construction. The dialog itself never writes paperPattern. The layout controls
 * write AppSettings.EditorLayout directly and then redraw through updateEditorLayoutSettingStatus,
 * which also sets their first state. Detaching the window releases every tile preview.
 */
package com.evderex.genialwriting2;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

public class HomeSettingDlg extends Dialog implements View.OnClickListener {
	/**
	 * onClick treats any id above ID_THEME_BASE as a theme tile, so these plain control ids, like
	 * ID_BTN_OK, must stay below it.
	 */
	private static final int ID_CHK_EditorLayoutBySystem = 4;
	private static final int ID_BTN_EditorLayout_Phone = 5;
	private static final int ID_BTN_EditorLayout_Tablet = 6;

	/**
	 * A tile's id is this base plus its theme value, so onClick gets the theme back by subtracting
	 * it.
	 */
	private static final int ID_THEME_BASE = 100;
	
	private static final int ID_BTN_OK = 9;
	private static final boolean bShowEditorLayoutSetting = false; // the running editor has no layout choice
	
	private static final int STYLE_MAX_COUNT = 4;
	/**
	 * Filled by the constructor loop and kept so onDetachedFromWindow can release each preview.
	 */
	private PatternDemoView[] mPtDemoView = new PatternDemoView[STYLE_MAX_COUNT];
	
	public static interface OnSettingChangedListener {
		void themeChanged(int theme);
	}

	/**
	 * Must be non-null by the time a tile is clicked, since onClick calls it directly on each
	 * effective theme change.
	 */
	private OnSettingChangedListener mSettingChangedEvent;

	public HomeSettingDlg(Context context,
			OnSettingChangedListener themeChangedEvent) {
		super(context, R.style.ZpDialog);
		// Clearing the dim flag leaves the screen behind the dialog at full brightness.
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		mSettingChangedEvent = themeChangedEvent;

		setCanceledOnTouchOutside(true);
		
	    int styleSize = UiHelper.dpToPx(68);
		int margin = UiHelper.leftPadding;
		
		// At size class 2 or above, tiles and margins double, so a 68 dp tile becomes 136 dp.
		if(UiHelper.sizeClass >= 2) {
			styleSize *= 2;
			margin *= 2;
		}
		
		int textSize = UiHelper.textSize;
		
		TextView settingTitleView = UiHelper.createLabel(
				context, R.string.HomeMenu_WallpaperSetting);
		
		// arrStyleId and resDrawable run in parallel: tile i shows resDrawable[i] and carries id
		// arrStyleId[i], so both need STYLE_MAX_COUNT entries in the same theme order.
		final int[] arrStyleId = new int[] { ID_THEME_BASE + AppSettings.HOME_THEME_LIGHT1, ID_THEME_BASE + AppSettings.HOME_THEME_LIGHT2, ID_THEME_BASE + AppSettings.HOME_THEME_DARK1, ID_THEME_BASE + AppSettings.HOME_THEME_DARK2 };
		final int resDrawable[] = new int[] {
			R.drawable.home_bg_light1,
			R.drawable.home_bg_light2,
			R.drawable.home_bg_dark1,
			R.drawable.home_bg_dark2,
		};
		
		LayoutParams layoutParams = 
					new LayoutParams(styleSize, styleSize);
		// Each tile gets half a margin on each side, so two neighbours together leave one full
		// margin between them.
		layoutParams.setMargins(margin/2, margin, margin/2, margin);
		
		LinearLayout styleItem = new LinearLayout(context) ;
		for (int i = 0; i < STYLE_MAX_COUNT; i++) {
            PatternDemoView styleView = new PatternDemoView(context, resDrawable[i]);
            styleView.setId(arrStyleId[i]);
	        styleView.setOnClickListener(this);
	        styleItem.addView(styleView, layoutParams);

	        mPtDemoView[i] = styleView;
	        
	        // Marks the tile of the current pattern at open; if no id matches, no tile starts
	        // selected.
	        if(arrStyleId[i] == AppSettings.paperPattern + ID_THEME_BASE) {
	        	styleView.setSelected(true);
	        }
	    }
		
		TextView editorLayoutTitle = UiHelper.createLabel(
				context, R.string.HomeMenu_EditorLayout);
		CheckBox layoutBySystem = new CheckBox(context);
		layoutBySystem.setId(ID_CHK_EditorLayoutBySystem);
		layoutBySystem.setTextSize(UiHelper.textSize);
		layoutBySystem.setTextColor(Color.BLACK);
		layoutBySystem.setOnClickListener(this);
		layoutBySystem.setText(R.string.SystemDefault);
		
		LinearLayout llLayout = new LinearLayout(context) ;
		
		ImageButton btnLayoutPhone = new ImageButton(context);
		btnLayoutPhone.setId(ID_BTN_EditorLayout_Phone);
		btnLayoutPhone.setOnClickListener(this);
		btnLayoutPhone.setImageResource(R.drawable.imgbtn_writing_mode_layout_phone);
		
		ImageButton btnLayoutTablet = new ImageButton(context);
		btnLayoutTablet.setId(ID_BTN_EditorLayout_Tablet);
		btnLayoutTablet.setOnClickListener(this);
		btnLayoutTablet.setImageResource(R.drawable.imgbtn_writing_mode_layout_tab);
		
		LayoutParams btnParams = new LayoutParams(LayoutParams.WRAP_CONTENT, 
				LayoutParams.WRAP_CONTENT);
		btnParams.setMargins(margin, 0, margin, margin);
		llLayout.addView(btnLayoutPhone, btnParams);
		llLayout.addView(btnLayoutTablet, btnParams);
		
		LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER_HORIZONTAL);

        // styleSize * 5 * 0.6 is three tile widths, truncated to int; a 136 px tile gives a 408 px
        // title column.
        LayoutParams layout_lp = new LayoutParams((int)((styleSize * 5) * 0.6f), 
                LayoutParams.WRAP_CONTENT);
        layout_lp.setMargins(margin, 0, margin, 0);
        layout.addView(settingTitleView, layout_lp);
        layout.addView(styleItem, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        
        // The divider, label, checkbox and both buttons are built either way, but join the dialog
        // only when this compile-time flag is true.
        if(bShowEditorLayoutSetting) {
        	View divideLine = new View(context);
        	divideLine.setBackgroundColor(Color.GRAY);
        	LayoutParams editorTitleParams = new LayoutParams((int)((styleSize * 5) * 0.6f), 
	                LayoutParams.WRAP_CONTENT);
        	editorTitleParams.setMargins(margin, -1, margin, 0);
            layout.addView(divideLine, 
            		LayoutParams.MATCH_PARENT, UiHelper.dpToPx(2)); 
            layout.addView(editorLayoutTitle, editorTitleParams);
            layout.addView(layoutBySystem, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            layout.addView(llLayout, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        }
        
        LayoutParams btn_lp = new LayoutParams(LayoutParams.MATCH_PARENT, 
                LayoutParams.WRAP_CONTENT);
        btn_lp.setMargins(margin, 0, margin, margin);
        Button btnOK = new Button(context) ;
        btnOK.setId(ID_BTN_OK);
        btnOK.setOnClickListener(this);
        btnOK.setTextSize(textSize);
        btnOK.setText(android.R.string.ok);
        layout.addView(btnOK, btn_lp);
		
        setContentView(layout);
		// Runs after the views exist so the checkbox and buttons start from the stored
		// AppSettings.EditorLayout.
		updateEditorLayoutSettingStatus(layoutBySystem, 
				btnLayoutPhone, btnLayoutTablet);
	}
    
    @Override
    public void onDetachedFromWindow() {
        // Each preview is released here and the array is then nulled, so nothing may touch
        // mPtDemoView after detach.
        for(PatternDemoView styleDemo : mPtDemoView) {
            styleDemo.release();
        }
        
        mPtDemoView = null;
        
        super.onDetachedFromWindow();
    }
    
    // Editor layout values: 0 = system default, 1 = phone, 2 = tablet
    private void updateEditorLayoutSettingStatus(CheckBox check, 
    		View btnLayoutPhone, View btnLayoutTablet) {
    	// Under system default the checkbox is ticked, both buttons are disabled and only the one
    	// matching the size class shows: tablet at class 2 or above, phone below. Otherwise both
    	// show and are enabled, with the selection taken from AppSettings.isEditorTabletLayout.
    	boolean checked = AppSettings.EditorLayout == AppSettings.EDITOR_LAYOUT_BY_SYSTEM;
    	check.setChecked(checked);
    	btnLayoutPhone.setEnabled(!checked);
    	btnLayoutTablet.setEnabled(!checked);
    	
    	if(AppSettings.EditorLayout == AppSettings.EDITOR_LAYOUT_BY_SYSTEM) {
	    	if(UiHelper.sizeClass >= 2) {
	    		btnLayoutPhone.setVisibility(View.GONE);
	    		btnLayoutTablet.setVisibility(View.VISIBLE);
	    	}
	    	else {
	    		btnLayoutPhone.setVisibility(View.VISIBLE);
	    		btnLayoutTablet.setVisibility(View.GONE);
	    	}
    	}
    	else {
    		boolean isTabletLayout = AppSettings.isEditorTabletLayout();
    		
    		btnLayoutPhone.setVisibility(View.VISIBLE);
    		btnLayoutPhone.setSelected(!isTabletLayout);
    		btnLayoutTablet.setVisibility(View.VISIBLE);
    		btnLayoutTablet.setSelected(isTabletLayout);
    	}
		
	}

	@Override
	public void onClick(View v) {
		int btnId = v.getId();

		// A click on the tile that is already current changes nothing and calls no listener.
		if (btnId > ID_THEME_BASE) {
			int theme = btnId - ID_THEME_BASE;

			if (AppSettings.paperPattern != theme) {
				// The former tile is found through the id built from the current paperPattern;
				// when no view has that id, the deselect step is skipped.
				View formerSelected = findViewById(
						AppSettings.paperPattern + ID_THEME_BASE);
				if(formerSelected != null) {
					formerSelected.setSelected(false);
				}
				
				v.setSelected(true);
				mSettingChangedEvent.themeChanged(theme);
			}
		}
		
		switch(btnId) {
		case ID_CHK_EditorLayoutBySystem: {
			View btnLayoutPhone = findViewById(ID_BTN_EditorLayout_Phone);
			View btnLayoutTablet = findViewById(ID_BTN_EditorLayout_Tablet);
			// Both buttons must be found in the dialog; otherwise a checkbox click changes no
			// setting.
			if(btnLayoutPhone != null && btnLayoutTablet != null) {
				CheckBox check = (CheckBox)v;
				if(check.isChecked()) {
					AppSettings.EditorLayout = AppSettings.EDITOR_LAYOUT_BY_SYSTEM;
				}
				else {
					// Unticking keeps the layout the system default was showing: at size class 2
					// or above only the tablet button is visible, so EditorLayout becomes
					// EDITOR_LAYOUT_USER_TABLET.
					if(btnLayoutPhone.getVisibility() == View.VISIBLE) {
						AppSettings.EditorLayout = AppSettings.EDITOR_LAYOUT_USER_PHONE;
					}
					else if(btnLayoutTablet.getVisibility() == View.VISIBLE) {
						AppSettings.EditorLayout = AppSettings.EDITOR_LAYOUT_USER_TABLET;
					}
				}
				// The redraw shows and enables both buttons after an untick, or hides one and
				// disables both after a tick.
				updateEditorLayoutSettingStatus(check, btnLayoutPhone, btnLayoutTablet);
			}
			break;
		}

		// The phone and tablet buttons act as a pair: picking one selects it and deselects the
		// other, with no full redraw.
		case ID_BTN_EditorLayout_Phone: {
			AppSettings.EditorLayout = AppSettings.EDITOR_LAYOUT_USER_PHONE;
			View btnTablet = findViewById(ID_BTN_EditorLayout_Tablet);
			v.setSelected(true);
			btnTablet.setSelected(false);
			break;
		}

		case ID_BTN_EditorLayout_Tablet: {
			AppSettings.EditorLayout = AppSettings.EDITOR_LAYOUT_USER_TABLET;
			findViewById(ID_BTN_EditorLayout_Phone).setSelected(false);
			v.setSelected(true);
			break;
		}
		
		case ID_BTN_OK:
			this.dismiss();
			break;
		}
	}
}

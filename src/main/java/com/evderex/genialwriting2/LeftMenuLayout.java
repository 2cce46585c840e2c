/*
 * Builds a scrolling side menu of stacked rows: four wallpaper pattern rows, a cloud sync section
 * with three switch rows, then a version title and one button row. The constructor fixes row
 * height and margin, then init fills one vertical LinearLayout through addTitle,
 * addOptionSwitchStyle and addInfoButton. Last, showDropboxState matches the switches to the
 * stored credentials. Wallpaper taps write AppSettings.paperPattern and hand it to the NoteList
 * given to the constructor. Sync taps open the cloud settings screen for a result, while the Wi-Fi
 * switch saves its value at once.
 */
package com.evderex.genialwriting2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import com.evderex.genialwriting2.dropbox.DropboxCargadorService;
import com.evderex.genialwriting2.dropbox.DropboxSettingActivity;
import com.evderex.genialwriting2.notelist.NoteList;
import com.evderex.uikit.ZpFlatButton;

public final class LeftMenuLayout extends ScrollView
{
  private static final String TAG = "LeftMenuLayout";
  /**
   * Number of wallpaper rows built in init; it indexes both four-entry parallel arrays there, so
   * it must not exceed four.
   */
  private static final int STYLE_MAX_COUNT = 4;
  /**
   * Wallpaper rows get ids ID_THEME_BASE + 1 to + 4, and AppSettings.paperPattern is always that id
   * minus this base.
   */
  private static final int ID_THEME_BASE = 100;
  private static final int ID_BUTTON_PAID = 100;

  /**
   * Switch ids, matched in mOnCheckedChangeListener and used to find each switch inside its row.
   */
  private static final int ID_SWITCH_DROPBOX            = 500;
  private static final int ID_SWITCH_DROPBOX_WIFI_ONLY  = 501;
  private static final int ID_SWITCH_DROPBOX_UPLOAD_PDF = 502;
    
  /**
   * Row height of 44 dp in pixels, used by every row and title; it must be set before init builds
   * them.
   */
  private int mItemHeight;
  private int mLeftMargin;
  private LinearLayout mMainLayout;
  /**
   * Receives each chosen wallpaper pattern through setHomeTheme.
   */
  private NoteList mExtNoteList;
  /**
   * Filled by id lookups in initDropboxSettings and dereferenced without checks by
   * showDropboxState.
   */
  private Switch mSwitchDropbox;
  private Switch mSwitchDropboxWifiOnly;
  private Switch mSwitchDropboxUploadPdf;
  
  public LeftMenuLayout(Context context, NoteList noteList)
  {
    super(context);
    Log.v(TAG, "LeftMenuLayout");
    mExtNoteList = noteList;
    mItemHeight = UiHelper.dpToPx(44);
    mLeftMargin  = UiHelper.leftPadding*2; 
	this.setBackgroundColor(Color.LTGRAY);
	// init must run after the sizes above are set and before showDropboxState, which reads the
	// switch fields that init fills.
	init(context);

	showDropboxState(context);
  }

  /**
   * Shows the stored link state: at start, and when the cloud settings screen returns.
   */
  void showDropboxState(Context context)
  {
	boolean dropboxSync = DropboxCargadorService.hasStoredCredentials(context);
    // setChecked fires the shared listener when the state changes; since the value equals the
    // stored credential state, its sync case sees no difference and opens nothing.
    mSwitchDropbox.setChecked(dropboxSync);
	
	// The Wi-Fi row gets the same visibility as the sync state, and its stored value is loaded
	// only while sync is on; otherwise it stays unchecked. The PDF row stays hidden.
	int visibility = dropboxSync ? View.VISIBLE : View.GONE;
	((View)mSwitchDropboxWifiOnly.getParent()).setVisibility(visibility);
    mSwitchDropboxUploadPdf.setVisibility(visibility);

	if(dropboxSync)
	{
	  // This also reaches the listener, which writes the same value back through saveOnlyWifi.
	  mSwitchDropboxWifiOnly.setChecked(DropboxSettingActivity.isOnlyWifi(context));
	}  
  }

  /**
   * Keeps exactly one wallpaper row marked: it clears the row whose id matches the stored pattern,
   * stores the tapped id minus ID_THEME_BASE, applies it to the note list, then marks the tapped
   * row. Example: tapping the row with id 103 stores 3, and the next tap finds that row again as 3
   * + 100.
   */
  private View.OnClickListener mNoteBgClickEvent = new View.OnClickListener() {
    public void onClick(View v)
	{
      View lastSelected = mMainLayout.findViewById(AppSettings.paperPattern + ID_THEME_BASE);
	  // The lookup finds nothing when the stored pattern matches no view id, so the clear step is
	  // skipped.
	  if(lastSelected!=null)
	    lastSelected.setSelected(false);
	  AppSettings.paperPattern = v.getId() - ID_THEME_BASE;
	  mExtNoteList.setHomeTheme(AppSettings.paperPattern);
	  v.setSelected(true);
	}
  };
  

  private void init(Context context)
  {
    // A ScrollView holds a single child, so every title and row goes into this vertical layout.
    mMainLayout = new LinearLayout(context);
	mMainLayout.setOrientation(LinearLayout.VERTICAL);
	this.addView(mMainLayout);
				
	addTitle(context, context.getString(R.string.HomeMenu_WallpaperSetting));

	// Parallel to themeDrawables: index i pairs a row id with its preview image.
	int [] themeIds = new int []{ID_THEME_BASE + AppSettings.HOME_THEME_LIGHT1, ID_THEME_BASE + AppSettings.HOME_THEME_LIGHT2, ID_THEME_BASE + AppSettings.HOME_THEME_DARK1, ID_THEME_BASE + AppSettings.HOME_THEME_DARK2};
	int [] themeDrawables = new int []{R.drawable.home_bg_light1, R.drawable.home_bg_light2,
			                   R.drawable.home_bg_dark1, R.drawable.home_bg_dark2};
			
	PatternDemoView demoview;
	// One params object serves all four rows: full width, row height, and 1 px top and bottom gaps
	// that let the light gray background show as thin lines between rows.
	LinearLayout.LayoutParams viewparam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, mItemHeight);
    viewparam.setMargins(0, 1, 0, 1);

	for(int i=0;i<STYLE_MAX_COUNT;i++)
	{
	  demoview = new PatternDemoView(context, themeDrawables[i]);
	  demoview.setId(themeIds[i]);
	  demoview.setOnClickListener(mNoteBgClickEvent);
	  mMainLayout.addView(demoview, viewparam);	
	  // Marks the row of the stored pattern when the menu is first built.
	  if(themeIds[i] == (AppSettings.paperPattern + ID_THEME_BASE))
			demoview.setSelected(true);
	}

	initDropboxSettings(context);
	initAppInfo(context);
  }
  
  // Dropbox settings: sync, Wi-Fi only and PDF upload
  private void initDropboxSettings(Context context)
  {
	addTitle(context, context.getString(R.string.Dropbox));

	// Each helper returns the whole row; the switch is then found inside it by id, so the row's
	// visibility and the switch can be handled apart.
	View view = addOptionSwitchStyle(context, "Backup/Sync", ID_SWITCH_DROPBOX);
	if(view!=null)
	{
	   view = view.findViewById(ID_SWITCH_DROPBOX);
	   if(view!=null)
	     mSwitchDropbox = (Switch)view;
	}

	view = addOptionSwitchStyle(context, "  "+context.getString(R.string.DropboxSyncOnlyWifi), ID_SWITCH_DROPBOX_WIFI_ONLY);
	if(view!=null)
	{
	  // Sub-options start hidden; showDropboxState shows the Wi-Fi row only when sync is on.
	  view.setVisibility(View.GONE);
	  view = view.findViewById(ID_SWITCH_DROPBOX_WIFI_ONLY);
	  if(view!=null)
	    mSwitchDropboxWifiOnly = (Switch)view;
	}

	view = addOptionSwitchStyle(context, "  "+context.getString(R.string.generate_and_upload_pdf), ID_SWITCH_DROPBOX_UPLOAD_PDF);
	if(view!=null)
	{
	  // showDropboxState later changes only this switch's own visibility, not this row's, so the
	  // row keeps the GONE set here.
	  view.setVisibility(View.GONE);
	  view = view.findViewById(ID_SWITCH_DROPBOX_UPLOAD_PDF);
	  if(view!=null)
		mSwitchDropboxUploadPdf = (Switch)view;
	}
  }


  private void initAppInfo(Context context)
  {
    // Stays null if the package lookup fails, which makes the title fall back to the bare app
    // name.
    String version = null;
    try 
	{
      PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
      // Example: with versionName 2.0 the title reads the app name, then v2.0 - debug.
      version = String.format("%s v%s", context.getString(R.string.app_name), info.versionName);
	  version += " - debug";
    } 
	catch (PackageManager.NameNotFoundException e) 
	{
      Log.e(TAG, "Package name not found", e);
    }

    addTitle(context, version== null ? context.getString(R.string.app_name) : version);
    addInfoButton(context, "Google Play", ID_BUTTON_PAID, "Paid");
  }

  /**
   * Shared caption style for rows; callers supply the layout params.
   */
  protected TextView newTextView(Context context, String text)
  {
    TextView tv = new TextView(context);
    tv.setTextColor(Color.DKGRAY);
    tv.setTextSize(16.0f);
    tv.setGravity(Gravity.CENTER_VERTICAL);
    tv.setText(text);		
    return tv;
  }

  /**
   * Builds a row laid out like addOptionSwitchStyle, with a ZpFlatButton carrying the given id and
   * text in place of the switch.
   */
  protected View addInfoButton(Context context, String title, int id, String btntext)
  {	
    LinearLayout option = new LinearLayout(context);
    option.setBackgroundColor(0xffebebeb);
    TextView tv = newTextView(context, title);

    LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, mItemHeight, 1.0f);
    p.setMargins(mLeftMargin, 0, UiHelper.leftPadding, 0);
    option.addView(tv, p); 
    
    ZpFlatButton btn = new ZpFlatButton(context, btntext);
    btn.setId(id);		
    btn.setOnClickListener(this.mOnClickListener);
    p = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    p.gravity = Gravity.CENTER_VERTICAL;
    p.setMargins(UiHelper.leftPadding, 0, UiHelper.leftPadding, 0);
    option.addView(btn, p);
    
    p = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, mItemHeight);
    p.setMargins(0, 1, 0, 1);
    mMainLayout.addView(option, p);
    return null;
  }

  private View.OnClickListener mOnClickListener = new View.OnClickListener()
  {
    public void onClick(View v)
	{
    }
  };
  
  /**
   * Builds a gray row whose caption takes all spare width through weight 1, with a wrap-sized
   * switch centered vertically at the right end. The row gets the same height and 1 px gaps as the
   * wallpaper rows.
   */
  protected View addOptionSwitchStyle(Context context, String title, int id)
  {	
	LinearLayout option = new LinearLayout(context);
	option.setBackgroundColor(0xffebebeb);
	TextView tv = newTextView(context, title);

	LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, mItemHeight, 1.0f);
	p.setMargins(mLeftMargin, 0, UiHelper.leftPadding, 0);
	option.addView(tv, p);	

	Switch sw = new Switch(context);
    sw.setShowText(false);
	sw.setId(id);		
	// All switches share one listener, which tells them apart by id.
	sw.setOnCheckedChangeListener(this.mOnCheckedChangeListener);
	p = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	p.gravity = Gravity.CENTER_VERTICAL;
	p.setMargins(UiHelper.leftPadding, 0, UiHelper.leftPadding, 0);
	option.addView(sw, p);
	
	p = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, mItemHeight);
	p.setMargins(0, 1, 0, 1);
	mMainLayout.addView(option, p);
	// Returned so callers can find the switch and hide the row; showDropboxState reaches the same
	// row through the switch's parent.
	return option;
  }
	
  private CompoundButton.OnCheckedChangeListener mOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener()
  {
    public void onCheckedChanged(CompoundButton buttonview, boolean isChecked)
	{
	  // Ids without a case, such as the PDF switch, are ignored.
	  switch(buttonview.getId())
	  {
	  case ID_SWITCH_DROPBOX: // a tap, not the stored state shown: the settings screen links or unlinks
		if(isChecked != DropboxCargadorService.hasStoredCredentials(getContext()))
		  ((Activity)getContext()).startActivityForResult(new Intent(getContext(), DropboxSettingActivity.class), MainActivity.ZGW_REQUEST_DROPBOX_SETTING);
		break;
	  case ID_SWITCH_DROPBOX_WIFI_ONLY:
		// Saved on every change, including the ones showDropboxState makes.
		DropboxSettingActivity.saveOnlyWifi(getContext(), isChecked);
		break;
	  }
    }
  };
			
  /**
   * Section header: bold 18 sp text sits at the bottom of a row-height box, with left padding
   * equal to the row captions' margin so they line up.
   */
  private void addTitle(Context context, String title)
  {
    TextView tv = new TextView(context);
    tv.setPadding(mLeftMargin, UiHelper.leftPadding, 0, UiHelper.leftPadding/2);
    tv.setGravity(Gravity.BOTTOM);
    tv.setTypeface(Typeface.DEFAULT_BOLD );
    tv.setTextSize(18.0f);
    tv.setTextColor(Color.DKGRAY);
    tv.setText(title);
	mMainLayout.addView(tv, ViewGroup.LayoutParams.FILL_PARENT, mItemHeight);
  }
}

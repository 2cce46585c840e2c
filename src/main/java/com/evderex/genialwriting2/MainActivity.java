/*
 * Builds and runs the home screen: a title bar over a DrawerLayout whose content area holds the
 * NoteList, a snapshot image and an edge shadow, with a LeftMenuLayout as the left drawer.
 * onCreate loads settings and then builds every view in code through initLayout and initTitleBar.
 * When launched with a widget id, the screen acts as widget configuration: choosing a note saves
 * the widget's preferences and finishes, instead of opening PaperActivity. NoteList callbacks and
 * the title bar click listener handle entering and leaving notebooks, and RightContentLayout lets
 * a horizontal drag slide an opened notebook's list right to return to the root. Results from the
 * editor, the sync settings screen and the old-version import arrive in onActivityResult, and
 * GwSyncReceiver applies sync status broadcasts to the list until onDestroy releases it.
 */
package com.evderex.genialwriting2;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.VelocityTrackerCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evderex.genialwriting2.dropbox.DropboxCargadorService;
import com.evderex.genialwriting2.dropbox.SyncDatabase;
import com.evderex.genialwriting2.notelist.GwNoteItemView;
import com.evderex.genialwriting2.notelist.NoteList;
import com.evderex.genialwriting2.widget.NoteWidgetProviderBase;

import java.io.File;

public final class MainActivity extends Activity
 implements ActivityCompat.OnRequestPermissionsResultCallback
{
	private static final String TAG = "MainActivity";
	
    // Intent's Request Code
    private static final int ZGW_REQUEST_PAPER          = 19871120;
    /**
     * Package-visible, unlike the other request codes; onActivityResult treats a result of 1 under
     * this code as a request to start syncing.
     */
    static final int ZGW_REQUEST_DROPBOX_SETTING= 12393281;
    private static final int ZGW_REQUEST_IMPORT_OLD_VER = 11201987;

    /**
     * Request code for the READ_PHONE_STATE prompt that onCreate issues;
     * onRequestPermissionsResult matches on it.
     */
    private static final int REQUEST_READ_PHONE_STATE = 23914;


	
	/**
	 * Set in onCreate when the GenialWriting folder exists in public external storage; together
	 * with a first run it triggers the import offer.
	 */
	private boolean mIsV1PathExist = false;
    /**
     * Starts at 0, which equals AppWidgetManager.INVALID_APPWIDGET_ID, so without a widget id in
     * the intent the activity is the plain home screen; any other value switches a note click to
     * widget selection.
     */
    private int mAppWidgetId = 0;

    /**
     * Non-null only after sync credentials were found, either in onCreate or after the sync
     * settings screen; unregistered and cleared in onDestroy.
     */
    private GwSyncReceiver mSyncReceiver = null;

    /**
     * View ids that the title bar click listener switches on, and that findViewById uses to reach
     * the other list-style button.
     */
    private final static int ID_LIST = 10;

    private final static int ID_BTN_NEWNOTE         = 200;
    private final static int ID_TITLEBAR_LOGO       = 201;
    private final static int ID_BTN_LIST_PAGE       = 202;
    private final static int ID_BTN_LIST_3LINE      = 203;
    private final static int ID_BTN_NEWNOTEBOOK    = 204;

    /**
     * Its current path and selected note feed the editor launch, the widget choice, editor results
     * and sync broadcasts.
     */
    private NoteList mList;
    /**
     * Added to the content layout before the list, so it lies under it; sliding the notebook list
     * right reveals the snapshot of the root taken on entry.
     */
    private ImageView mImgViewCapture;
    private TextView mTextNotebookName;

    /**
     * Gradient strip at the list's left edge; its translation follows the list during drags and
     * back slides.
     */
    private View mListShadow;
    /**
     * Back arrow in the title bar; it fades in inside a notebook and follows the drawer's slide
     * offset.
     */
    private View mBackMarkView;

    private DrawerLayout mDrawerLayout;
    private LeftMenuLayout mLeftMenu;

    /**
     * Must be created in initLayout before initTitleBar wraps it in the separator drawable.
     */
    private Bitmap mBmpSeparate = null;

    private LinearLayout mTitleBar;

    /**
     * Created lazily on the first notebook entry and reused afterwards; renderCover gets this 100
     * by 125 scratch bitmap and the icon-sized one below.
     */
    private Bitmap mBmpTmpNbCover;
    private Bitmap mIconNbCover;
    private ImageView mBtnTitleIcon;

    /**
     * Obtained on ACTION_DOWN inside a notebook and recycled on UP or CANCEL, so it is null
     * between gestures.
     */
    private VelocityTracker mVelocityTracker = null;

    /**
     * Non-null while the bounce of a clicked note or new-note button runs; during that time
     * further clicks and the drag handling are ignored, and the bounce's end clears it.
     */
    private TranslateAnimation mAnimNoteOnClicked = null;

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        Log.i(TAG, "onDestroy");

        // Unregistered before mList is cleared below, so no later broadcast reaches onReceive with
        // a null list.
        if (mSyncReceiver != null) {
            mSyncReceiver.release();
            mSyncReceiver = null;
        }

        if (mList != null) {
            mList.releaseAll();
            mList = null;
        }

        mListShadow = null;

        // Frees the shared item resources that onCreate set up with initResource.
        GwNoteItemView.releaseResource();
        AppSettings.saveSettings(true, false);

        mVelocityTracker = null;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQUEST_READ_PHONE_STATE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // With permission granted, the telephony device id is preferred and the secure
                    // Android id is used when it is null; a SecurityException leaves deviceId
                    // null.
                    TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
                    String deviceId = null;
                    try {
                        deviceId = tm.getDeviceId();
                        if (deviceId == null)
                            deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
                    } catch (SecurityException sx) {
                    }
                    // Assigned only on a grant; a denial or cancelled prompt leaves
                    // AppSettings.deviceId as it was.
                    AppSettings.deviceId = deviceId;
                }
            break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
    	super.onCreate(savedInstanceState);  

        Log.i(TAG, "onCreate");

        // The request is asynchronous: onCreate goes on at once, and the device id is filled in
        // later by onRequestPermissionsResult.
        int hasPermission = ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_PHONE_STATE);
        if (hasPermission != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.READ_PHONE_STATE},
                    REQUEST_READ_PHONE_STATE);
        }

        // Settings must load before initLayout, which reads paperPattern and listStyle, and before
        // the first-run check below.
        AppSettings.loadSettings(this);
        if (!LicenseHelper.licensed)
            LicenseHelper.checkLicense(getApplicationContext());
        // Metrics such as itemHeight, leftPadding and density size every view made in initLayout
        // and initTitleBar, so this must run first.
        UiHelper.initMetrics(this);
        GwNoteItemView.initResource(getResources());
		
		mIsV1PathExist = FileUtils.dirExists(Environment.getExternalStoragePublicDirectory("GenialWriting").getAbsolutePath());

		Intent intent = getIntent();
		Bundle extras = (intent != null ? intent.getExtras() : null);
		// A launch with extras starts with a cancelled result, so leaving without picking a note
		// tells the widget host the configuration failed.
		if (extras != null) {
			setResult(Activity.RESULT_CANCELED);

			// A missing id yields INVALID_APPWIDGET_ID, which keeps home-screen mode.
			mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
			if (mAppWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID)
				preSelectWidgetDoCheckLicense();
		}

    	// Storage root for notes, created if missing before the list opens it.
    	String strPath = LicenseHelper.getStoragePath();
    	FileUtils.makeDir(strPath); // as HomeActivity does at its start

    	// In widget mode the create buttons are left out and the drawer is locked, and the import
    	// offer and sync start below are skipped.
    	final boolean isWidgetConfig = (mAppWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID);
    	initLayout(strPath, null, isWidgetConfig);
        if (!isWidgetConfig) {

            // Import files from the old version
            if (AppSettings.firstRun && mIsV1PathExist) {
                // Cleared before the dialogs, so another onCreate in the same process does not
                // offer the import again.
                AppSettings.firstRun = false;
                // Kept by saveSettings, so the next start is no first run.
                try {
                    // If the lookup fails, lastVersionCode keeps its previous value.
                    AppSettings.lastVersionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
                } catch (PackageManager.NameNotFoundException e) {
                }
                AboutDialog.show2(this, null, true);
                if (mIsV1PathExist)
                    askImportOldVerFile();
            }

            // Start sync if Dropbox is set on
            Context ac = getApplicationContext();
            // The receiver is registered before sync starts, so status broadcasts from the first
            // pass already reach the list.
            if (DropboxCargadorService.hasStoredCredentials(ac)) {
                mSyncReceiver = new GwSyncReceiver(this);
                DropboxCargadorService.startSync(ac);
            }
        }
    }

    /**
     * Runs only for widget configuration launches, and hands this activity and the widget id to
     * HomeActivity.refuseSmallWidget.
     */
    private void preSelectWidgetDoCheckLicense()
    {
        AppWidgetManager appWM = AppWidgetManager.getInstance(getApplicationContext());
        AppWidgetProviderInfo providerInfo = appWM.getAppWidgetInfo(mAppWidgetId);
        if (null != providerInfo) {
            int dp = providerInfo.minHeight;
            float fResolution = dp * UiHelper.density;
        }

        Log.i("G-Widget", mAppWidgetId + ") MainActivity onCreate");

        boolean isPaid = LicenseHelper.licensed;
        HomeActivity.refuseSmallWidget(this, mAppWidgetId);
    }

    /**
     * Given an item, shows the notebook cover as the title icon and fades the back mark in; given
     * null, restores the logo and fades the mark out. Does nothing before initTitleBar has set
     * mBtnTitleIcon.
     */
    private void changeTitleBarIcon(ItemInfo item)
	{
		if (mBtnTitleIcon == null)
			return;
		
		if (item != null) {
			if (mBmpTmpNbCover == null)
				mBmpTmpNbCover = Bitmap.createBitmap(100, 125, Bitmap.Config.ARGB_8888);		
			
			if (mIconNbCover == null) {
                // Four fifths of itemHeight tall, and the width is the height divided by 1.25,
                // matching the 100 by 125 scratch ratio; itemHeight 60 gives 38 by 48 pixels.
                int buttonSize = UiHelper.itemHeight * 4 / 5;
                mIconNbCover = Bitmap.createBitmap((int)(buttonSize / 1.25f), buttonSize, Bitmap.Config.ARGB_8888);
            }
			
			// If rendering fails the previous icon stays, but the back mark is still faded in.
			if (NotebookCover.renderCover(getResources(), mBmpTmpNbCover, mIconNbCover, item.getNotebookColor(), item.mNB_PatternType))
				mBtnTitleIcon.setImageBitmap(mIconNbCover);

			setBackMark(true);
		}
		else {
			mBtnTitleIcon.setImageResource(R.drawable.titlebar_logo);
			setBackMark(false);
		}
	}

    @Override 
	public void onConfigurationChanged(Configuration newConfig)
	{ 
    	Log.v(TAG, "onConfigurationChanged");
    	
    	// Metrics are recomputed for the new configuration and the list is laid out again at the
    	// new screen width; title bar sizes stay as first built.
    	UiHelper.initMetrics(getApplicationContext());

		mList.init(UiHelper.screenWidth, true);
        
        super.onConfigurationChanged(newConfig);    
	} 

	/**
	 * A null fileName leaves out the FlNe extra; the editor's result comes back to
	 * onActivityResult under ZGW_REQUEST_PAPER.
	 */
	protected void enterPaperActivity(String workPath, String fileName)
	{
        Bundle extras = new Bundle();
        extras.putString("WrkPth", workPath);

        if (fileName != null)
            extras.putString("FlNe", fileName);

        Intent intent = new Intent();
        intent.setClass(this, PaperActivity.class);
        intent.putExtras(extras);
        startActivityForResult(intent, ZGW_REQUEST_PAPER);
	}

	/**
	 * Stores the chosen note for the widget, redraws the widget, and returns RESULT_OK with the
	 * id, replacing the cancelled result set in onCreate before finishing.
	 */
	protected void onWidgetNoteSelected(String workPath, String fileName)
	{
	    int appWidgetId = mAppWidgetId;
	    final Context ac = getApplicationContext();
		HomeActivity.saveWidgetPrefs(ac, appWidgetId, workPath, fileName, false);

        String filePath = AppSettings.joinPath(workPath, fileName);
        NoteWidgetProviderBase.updateWidget(ac, appWidgetId, workPath, fileName, false);

		Log.i("GW-Widget", String.format("(%d) [MainActivity]   NoteSelected = %s", appWidgetId, filePath));

        Intent resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        setResult(Activity.RESULT_OK, resultValue);

        finish();
	}

    /**
     * NoteList callbacks: entering or leaving a notebook updates the title text, icon, drawer lock
     * and new-notebook button, and a note click starts the bounce that opens it.
     */
    private NoteList.Listener mNoteListListener = new NoteList.Listener() {

        @Override
        public void preEntryNotebook(ItemInfo item) {
            // Capture the list and set new name
            mList.setDrawingCacheEnabled(true);
            // Copied to RGB_565 so the image outlives destroyDrawingCache on the next line; the
            // copy becomes the backdrop under the list.
            Bitmap tmpCapture = mList.getDrawingCache(true).copy(Bitmap.Config.RGB_565, false);
            mList.destroyDrawingCache();
            mImgViewCapture.setImageBitmap(tmpCapture);
            if (item.getNotebookColor() == Color.BLACK)
                mTextNotebookName.setText("");
            else
                mTextNotebookName.setText(item.getNotebookName());

            // Change icon
            changeTitleBarIcon(item);
            onFolderChanged(false);
        }
        @Override
        public void exitNotebook() {
            mTextNotebookName.setText("");
            changeTitleBarIcon(null);
            onFolderChanged(true);
        }
        // Inside a notebook the new-notebook button is hidden and the drawer locked closed; at the
        // root both come back. In widget mode the button was never added, so it returns early and
        // the drawer stays locked.
        private void onFolderChanged(boolean isRoot) {
            View newNotebook = mTitleBar.findViewById(ID_BTN_NEWNOTEBOOK);
            if (newNotebook == null)
                return;

            if (isRoot) {
                newNotebook.setVisibility(View.VISIBLE);
                mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            }
            else {
                newNotebook.setVisibility(View.GONE);
                mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            }
        }
        @Override
        public boolean onNoteClicked(View itemView, ItemInfo item) {
            // Taps during a running bounce are swallowed, because the bounce's end opens the
            // selected note; the click always reports itself handled.
            if (mAnimNoteOnClicked == null) {
                mAnimNoteOnClicked = newNoteOnClickedAnimation();
                itemView.startAnimation(mAnimNoteOnClicked);
            }
            return true;
        }
    };

    /**
     * Slides x pixels right over 200 ms with acceleration; fill is off, so the view snaps back to
     * its place unless the end listener changes state.
     */
    private TranslateAnimation newListTranslateAnimation(float x)
    {
        TranslateAnimation ta = new TranslateAnimation(0.0f, x, 0.0f, 0.0f);
        ta.setDuration(200);
        ta.setInterpolator(new AccelerateInterpolator());
        ta.setFillEnabled(false);

        return ta;
    }

    private TranslateAnimation newNoteOnClickedAnimation()
    {
        // Moves up by a tenth of the view's own height and back; three reversed repeats make four
        // 160 ms legs, two full bounces in 640 ms.
        TranslateAnimation ta = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -0.1f);

        ta.setDuration(160);
        ta.setRepeatMode(Animation.REVERSE);
        ta.setRepeatCount(3);
        ta.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation)
            {
                // Home mode opens the editor on the list's current path and selected note; widget
                // mode hands the same pair to the widget.
                if  (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID)
                    enterPaperActivity(mList.getCurrentPath(), mList.getSelectedNoteFileName());
                else
                    onWidgetNoteSelected(mList.getCurrentPath(), mList.getSelectedNoteFileName());

                // Cleared after the action starts, which unblocks clicks and drags again.
                mAnimNoteOnClicked = null;
            }
        });
        return ta;
    }

    /**
     * Slides an opened notebook's list and its shadow off to the right, then has the list return
     * to the root; returns false at the root so callers fall back to their own action.
     */
    private boolean backToRoot()
    {
        if (mList.isInRoot())
            return false;

        // Distance still to travel: a list already dragged 120 pixels on a 720-pixel-wide list
        // gets 600, so the slide ends exactly at the right edge.
        float ltx = mList.getWidth() - mList.getTranslationX();

        TranslateAnimation taList = newListTranslateAnimation(ltx);
        taList.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation)
            {
                // The list switches to the root only after the slide; the shadow is hidden for 100
                // ms while its translation resets to 0, so the jump is not seen.
                mList.backToRoot();

                mListShadow.setVisibility(View.INVISIBLE);
                mListShadow.postDelayed(new Runnable() {
                    @Override public void run() {
                        mListShadow.setTranslationX(0);
                        mListShadow.setVisibility(View.VISIBLE);
                    }
                }, 100);
            }
        });

        // A separate instance of the same slide, so the shadow moves in step with the list.
        TranslateAnimation taShadow = newListTranslateAnimation(ltx);

        mList.startAnimation(taList);
        mListShadow.startAnimation(taShadow);

        return true;
    }

	/**
	 * Builds the whole view tree: a RelativeLayout root holding the DrawerLayout (content plus
	 * left menu) and, added after it and so drawn on top, the bar shadow, the separator line and
	 * the title bar. Content below the bar is pushed down by titleBarHeight margins.
	 */
	protected void initLayout(String path, String title, boolean isWidgetConfigAction)
	{
        int nMargin = UiHelper.leftPadding;

        mBmpSeparate = UiHelper.createGradientBitmap(); // top bars' separate line

    	RelativeLayout rootLayout = new RelativeLayout(this);

    	int btnSize = UiHelper.itemHeight;
        // A seventeenth of itemHeight; for itemHeight 68 that is 4 pixels, giving a bar area of
        // 72.
        int sepWidth = UiHelper.itemHeight / 17;
    	int titleBarHeight = btnSize + sepWidth;

		// Right Layout
		RelativeLayout contentLayout = new RightContentLayout(this);

		mImgViewCapture = new ImageView(this);
		RelativeLayout.LayoutParams lps = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		lps.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		lps.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		// Same top margin as the list, so the snapshot lies exactly under it.
		lps.setMargins(0, titleBarHeight, 0, 0);
		contentLayout.addView(mImgViewCapture, lps);

		mList = new NoteList(this, path, title);
		mList.setId(ID_LIST); 
		mList.setHomeTheme(AppSettings.paperPattern);
        mList.setListener(mNoteListListener);

		lps = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		lps.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		lps.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		
		lps.setMargins(0, titleBarHeight, 0, 0);			
		contentLayout.addView(mList, lps);
		// Shadow
		GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT, new int[] {0x80000000, 0x06000000});   
        mListShadow = new View(this);
        mListShadow.setBackgroundDrawable(gd);
        
        lps = new RelativeLayout.LayoutParams(nMargin, LayoutParams.MATCH_PARENT);
		lps.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		lps.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		lps.setMargins(-nMargin, 0, 0, 0); 
        contentLayout.addView(mListShadow, lps);

        // DrawerLayout
        mDrawerLayout = new DrawerLayout(this);
        // The back mark's alpha follows the drawer's slide offset from 0 to 1; closing hides it
        // and restores full alpha for the next fade.
        mDrawerLayout.setDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                if (mBackMarkView.isShown() == false)
                    mBackMarkView.setVisibility(View.VISIBLE);

                mBackMarkView.setAlpha(slideOffset);
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                mBackMarkView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                mBackMarkView.setVisibility(View.INVISIBLE);
                mBackMarkView.setAlpha(1.0f);
            }

            @Override
            public void onDrawerStateChanged(int newState) {
            }
        });
        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);
        // A transparent scrim leaves the content undimmed while the drawer is open.
        mDrawerLayout.setScrimColor(Color.TRANSPARENT);

        mDrawerLayout.addView(contentLayout);
        // In widget mode the drawer cannot be swiped open; the logo click skips it there too.
        if (isWidgetConfigAction)
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

		mLeftMenu = new LeftMenuLayout(this, mList);

        // 280 dp wide and starting below the title bar, so the bar stays visible and clickable
        // over an open drawer.
        int drawerWidth = UiHelper.dpToPx(280);
        DrawerLayout.LayoutParams dlps = new DrawerLayout.LayoutParams(drawerWidth, LayoutParams.MATCH_PARENT);
        dlps.gravity = Gravity.LEFT;
        dlps.setMargins(0, titleBarHeight, 0, 0);
        mDrawerLayout.addView(mLeftMenu, dlps);

        rootLayout.addView(mDrawerLayout, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        // Title bar
        initTitleBar(isWidgetConfigAction);

        // Shadow leftPadding tall under the title bar, added after the drawer so it falls over
        // both the list and the menu.
        GradientDrawable grad = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {0x80000000, 0x02000000});
        View view = new View(this);
        view.setBackgroundDrawable(grad);
        lps = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, nMargin);
        lps.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        lps.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        lps.setMargins(0, titleBarHeight, 0, 0);
        rootLayout.addView(view, lps);

        view = new View(this);
        // Separator sepWidth tall right under the buttons, filling the gap between btnSize and
        // titleBarHeight.
        view.setBackgroundColor(0xFF82644C);
        lps = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, sepWidth);
        lps.setMargins(0, btnSize, 0, 0);
        rootLayout.addView(view, lps);

        // Added last so it stays on top; it is btnSize tall, and the separator makes up the rest
        // of titleBarHeight.
        lps = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, btnSize);
        rootLayout.addView(mTitleBar, lps);

        setContentView(rootLayout);

	}

	/**
	 * Builds the bar row from left to right: back mark, logo button, separator and notebook name,
	 * then in home mode the new-notebook and new-note buttons, and last the two list-style
	 * buttons. It sets mTextNotebookName, mBackMarkView, mBtnTitleIcon and mTitleBar, which other
	 * methods use later.
	 */
	protected void initTitleBar(boolean isWidgetConfigAction)
	{
		int margin = UiHelper.leftPadding;
		int margin2 = margin/2;

		int btnSize = UiHelper.itemHeight;
		// Icon four fifths and separators five sixths of the button height; itemHeight 60 gives 48
		// and 50 pixels.
		int size_icon = btnSize * 4 / 5;
		int separateLineHeight = btnSize * 5 / 6;

        LinearLayout titleBar;

		 TextView textNotebookName = new TextView(this);
		 textNotebookName.setSingleLine();
		 textNotebookName.setHorizontallyScrolling(true);
		 // A marquee scrolls only while the view is selected, hence setSelected(true) for long
		 // notebook names.
		 textNotebookName.setEllipsize(TextUtils.TruncateAt.MARQUEE );
		 textNotebookName.setSelected(true);
		 textNotebookName.setTypeface(Typeface.DEFAULT_BOLD);
		 textNotebookName.setGravity(Gravity.CENTER_VERTICAL);
		 textNotebookName.setTextSize((int)(UiHelper.textSize*1.4));
		 textNotebookName.setTextColor(0xFFEBEBEB);
		 textNotebookName.setBackgroundColor(Color.TRANSPARENT);
		 textNotebookName.setShadowLayer(2, -1,1, Color.DKGRAY);
		 mTextNotebookName = textNotebookName;

        ImageView backMark = new ImageView(this);
        backMark.setImageResource(R.drawable.titlebar_back_mark);
        backMark.setVisibility(View.INVISIBLE);
        mBackMarkView = backMark;

        LinearLayout.LayoutParams lps = new LinearLayout.LayoutParams(size_icon, size_icon);
        lps.setMargins(0, 0, margin, 0);

		final ImageView titleIcon = new ImageView(this);
        titleIcon.setId(ID_TITLEBAR_LOGO);
        titleIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        titleIcon.setImageResource(R.drawable.titlebar_logo);
        titleIcon.setOnClickListener(mButtonOnClickEvent);
		mBtnTitleIcon = titleIcon;

		// Title bar and its separate lines
        titleBar = new LinearLayout(this);
        titleBar.setBackgroundResource(R.drawable.titlebar_background);
		titleBar.setGravity(Gravity.CENTER_VERTICAL);

		Resources resources = getResources();
		BitmapDrawable bmpdSeparate = new BitmapDrawable(resources, mBmpSeparate);
		bmpdSeparate.setTileModeXY(Shader.TileMode.CLAMP, Shader.TileMode.REPEAT);
		
		View viewSeparate = new View(this);
        viewSeparate.setBackgroundDrawable(bmpdSeparate);
		
		View viewSeparateBtn = new View(this);
		viewSeparateBtn.setBackgroundDrawable(bmpdSeparate);
		
		View viewSeparateGroupBtn = new View(this);
		viewSeparateGroupBtn.setBackgroundDrawable(bmpdSeparate);
		
		// 0.175 of the button height wide and half of it tall; itemHeight 60 gives 10 by 30
		// pixels.
		LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams((int)(btnSize * 0.175f), btnSize / 2);
		llp.setMargins(margin2,0,0,0);

		titleBar.addView(backMark, llp);

		titleBar.addView(titleIcon, lps);
		// A 2-pixel-wide separator right after the logo.
		titleBar.addView(viewSeparate, 2, separateLineHeight);

		// Weight 1 lets the name take all the width the buttons leave.
		lps = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1.0f);
		lps.setMargins(margin2, 0, 0, 0);
		titleBar.addView(textNotebookName, lps);

		// In widget mode a fixed title replaces the create buttons, which is why onFolderChanged
		// may not find the new-notebook button.
		if (isWidgetConfigAction) {
			textNotebookName.setText(R.string.widget_new_title);
		}
		else {
			// new notebook, new note
			llp = new LinearLayout.LayoutParams(2, separateLineHeight);
			llp.setMargins(margin2, 0, margin2, 0);
			titleBar.addView(viewSeparateBtn, llp);

			// Both create buttons are seven eighths as wide as tall; separateLineHeight 50 gives
			// 43 by 50 pixels.
			int nWidth = separateLineHeight * 7/8;

			llp = new LinearLayout.LayoutParams(nWidth, separateLineHeight);
			llp.setMargins(0, 0, margin2, 0);

            ImageView nbNew = new ImageView(this);
            nbNew.setImageResource(R.drawable.titlebar_notebook_new);
            nbNew.setId(ID_BTN_NEWNOTEBOOK);
			nbNew.setOnClickListener(mButtonOnClickEvent);

            titleBar.addView(nbNew, llp);

            ImageView titleBtn_newnote = new ImageView(this);
            titleBtn_newnote.setImageResource(R.drawable.titlebar_new_note);
            titleBtn_newnote.setId(ID_BTN_NEWNOTE);
            titleBtn_newnote.setOnClickListener(mButtonOnClickEvent);
			titleBar.addView(titleBtn_newnote, llp);
		}

		// page list, 3 line list 
		ImageView btnPageList = new ImageView(this);
		btnPageList.setId(ID_BTN_LIST_PAGE);
		btnPageList.setScaleType(ImageView.ScaleType.FIT_CENTER);
		btnPageList.setImageResource(R.drawable.titlebar_button_page);
		btnPageList.setOnClickListener(mButtonOnClickEvent); 
		
		ImageView btn3lineList = new ImageView(this);
		btn3lineList.setId(ID_BTN_LIST_3LINE);
		btn3lineList.setScaleType(ImageView.ScaleType.FIT_CENTER);
		btn3lineList.setImageResource(R.drawable.titlebar_button_3line);
		btn3lineList.setOnClickListener(mButtonOnClickEvent); 
		 		
		// List-style buttons are 36 dp wide and as tall as the bar.
		int nWidth = UiHelper.dpToPx(36); 

		llp = new LinearLayout.LayoutParams(2, separateLineHeight);
		llp.setMargins(margin2, 0, margin, 0);
		titleBar.addView(viewSeparateGroupBtn, llp);
		
		titleBar.addView(btnPageList, nWidth, btnSize);     						
		titleBar.addView(btn3lineList, nWidth, btnSize);
		
		// Any non-zero saved listStyle selects the 3-line button.
		if (AppSettings.listStyle == 0) btnPageList.setSelected(true); // page list
		else btn3lineList.setSelected(true);						// 3line list
		 
		mTitleBar = titleBar; 	
	}
	
    /**
     * The click handler passes 0 for the page list and 1 for the 3-line list.
     */
    protected void setListStyle(int nStyle)
    {
        mList.setListStyle(nStyle);
    }

    /**
     * Fades the back mark over 300 ms; a fade-in makes the view visible at its start, and the end
     * fixes visibility, since the alpha animation alone does not keep the view hidden.
     */
    private void setBackMark(final boolean bShow)
    {
        Animation anim;
        if (bShow)
            anim = new AlphaAnimation(0.0f, 1.0f);
        else
            anim = new AlphaAnimation(1.0f, 0.0f);

        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                if (bShow)
                    mBackMarkView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mBackMarkView.setVisibility(bShow ? View.VISIBLE : View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        anim.setDuration(300);
        // setAnimation replaces any fade still attached to the view, and startNow starts the new
        // one at once.
        mBackMarkView.setAnimation(anim);
        anim.startNow();
    }

    /**
     * One listener serves every title bar button, distinguished by view id.
     */
    private View.OnClickListener mButtonOnClickEvent = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            switch (v.getId())
            {
            case ID_BTN_NEWNOTEBOOK:
                mList.newNotebook();
                break;
            case ID_BTN_NEWNOTE:
                // Only when the list allows a new item; the bounce then ends in the editor or
                // widget choice, just like a note click.
                if (mList.isOkForNewItem(R.string.HomeMenu_NewNote)) {
                    if (mAnimNoteOnClicked == null) {
                        mAnimNoteOnClicked = newNoteOnClickedAnimation();
                        v.startAnimation(mAnimNoteOnClicked);
                    }
                }
                break;
            case ID_TITLEBAR_LOGO:
                // The logo first leaves an open notebook; only at the root and outside widget mode
                // does it toggle the drawer, with the back mark following.
                if (backToRoot() == false && mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
                    if (mDrawerLayout.isDrawerOpen(Gravity.LEFT)) {
                        mDrawerLayout.closeDrawer(Gravity.LEFT);
                        setBackMark(false);
                    } else {
                        mDrawerLayout.openDrawer(Gravity.LEFT);
                        setBackMark(true);
                    }
                }
                break;

            case ID_BTN_LIST_PAGE:
                // The two style buttons work as a pair: selecting one clears the other before the
                // list changes style.
                v.setSelected(true);
                View btnList = findViewById(ID_BTN_LIST_3LINE);
                if (btnList != null) btnList.setSelected(false);
                setListStyle(0);
                break;

            case ID_BTN_LIST_3LINE:
                v.setSelected(true);
                btnList = findViewById(ID_BTN_LIST_PAGE);
                if (btnList != null) btnList.setSelected(false);
                setListStyle(1);
                break;
            }
        }
    };

    @Override
    public void onBackPressed() {
        // Back leaves an open notebook with the slide; at the root the default back handling runs.
        if (backToRoot() == false)
            super.onBackPressed();
    }

    /**
     * Content area that, while a notebook is open and no bounce runs, watches for a horizontal
     * drag that slides the list right to return to the root; otherwise touches go to the children
     * unchanged.
     */
    private class RightContentLayout extends RelativeLayout
    {
        private GestureDetector mGestureDetector;

        /**
         * True once this gesture has turned into a list slide; reset on each down.
         */
        private boolean isListShiftMoving = false;

        public RightContentLayout(Context context)
        {
            super(context);
            mGestureDetector = new GestureDetector(context, new GestureDetector.OnGestureListener() {
                @Override
                public boolean onSingleTapUp(MotionEvent motionEvent) {
                    return false;
                }

                @Override
                public boolean onDown(MotionEvent motionEvent) {
                    // Returns false so the detector does not claim the down, and the children
                    // still receive it.
                    isListShiftMoving = false;
                    return false;
                }

                @Override
                public void onShowPress(MotionEvent motionEvent) {
                }

                @Override
                public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy)
                {
                    float cdx = Math.abs(dx);
                    float cdy = Math.abs(dy);

                    // A slide starts when the movement is more horizontal than vertical and the
                    // list is not already being dragged by scrolling; child touch is then turned
                    // off so items don't react.
                    if (isListShiftMoving == false &&
                        cdx > cdy &&
                        mList.getScrollState() != RecyclerView.SCROLL_STATE_DRAGGING) {
                        isListShiftMoving = true;
                        mList.enableChildrenTouchEvent(false); // disable children's touch event
                    }

                    if (isListShiftMoving) {
                        // Shift list
                        float ltx = mList.getTranslationX();
                        // dx is the distance since the last event, positive when the finger moves
                        // left, so moving right by 15 pixels gives dx -15 and adds 15; clamped at
                        // 0 so the list never moves left of its place.
                        ltx -= dx;
                        if (ltx < 0)
                            ltx = 0;

                        mList.setTranslationX(ltx);
                        mListShadow.setTranslationX(ltx);
                    }
                    return isListShiftMoving;
                }

                @Override
                public void onLongPress(MotionEvent motionEvent) {
                }

                @Override
                public boolean onFling(MotionEvent motionEvent, MotionEvent motionEvent2, float v, float v2) {
                    return false;
                }
            });
        }

        /**
         * Animates translationX from ltx back to 0 over 200 ms, used to spring the list and shadow
         * back.
         */
        private void startAnimatorTranslationX(Object target, float ltx)
        {
            ObjectAnimator ltxAnim = ObjectAnimator.ofFloat(target, "translationX", new float[] { ltx, 0 });
            ltxAnim.setDuration(200);
            ltxAnim.setInterpolator(new AccelerateInterpolator());
            ltxAnim.start();
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent motionEvent)
        {
            // Tracking runs only inside a notebook and while no bounce is running; at the root
            // every event goes straight to the children.
            if (mList.isInRoot() == false &&
                mAnimNoteOnClicked == null) {
                int idx = motionEvent.getActionIndex();
                int action = motionEvent.getActionMasked();
                int id = motionEvent.getPointerId(idx);

                switch (action)
                {
                case MotionEvent.ACTION_DOWN:
                    // Each new gesture re-enables child touch, undoing the block from an earlier
                    // slide.
                    mList.enableChildrenTouchEvent(true); // enable children's touch event
                    if (mVelocityTracker == null)
                        mVelocityTracker = VelocityTracker.obtain();
                    else
                        mVelocityTracker.clear();
                    mVelocityTracker.addMovement(motionEvent);
                    break;
                case MotionEvent.ACTION_MOVE:
                    mVelocityTracker.addMovement(motionEvent);
                    break;
                case MotionEvent.ACTION_CANCEL:
                    // Released on cancel; the next down obtains a fresh tracker.
                    mVelocityTracker.recycle();
                    mVelocityTracker = null;
                    break;
                case MotionEvent.ACTION_UP:
                    if (isListShiftMoving) {
                        float ltx = mList.getTranslationX();
                        if (ltx > 0) {
                            // Velocity in pixels per 100 ms, half of it added as a fling bonus: on
                            // a 720-wide view, ltx 300 plus a velocity of 160 gives 380, past 360,
                            // so the list goes back to the root; below half it springs back to 0.
                            mVelocityTracker.computeCurrentVelocity(100);
                            float xVelocity = VelocityTrackerCompat.getXVelocity(mVelocityTracker, id);

                            if (ltx + xVelocity/2f > getWidth()/2)
                                backToRoot();
                            else {
                                startAnimatorTranslationX(mList, ltx);
                                startAnimatorTranslationX(mListShadow, ltx);
                            }
                        }
                        mVelocityTracker.recycle();
                        mVelocityTracker = null;
                        // The up that ends a slide is consumed and never reaches the children.
                        return true;
                    }
                    else {
                        mVelocityTracker.recycle();
                        mVelocityTracker = null;
                    }
                    break;
                }
                // The detector sees every event here, including the down that resets
                // isListShiftMoving.
                mGestureDetector.onTouchEvent(motionEvent);

                // Before a slide starts children get events as usual; once it has started they are
                // consumed here.
                if (isListShiftMoving == false) // children receive events
                    return super.dispatchTouchEvent(motionEvent);

                return true;
            }
            return super.dispatchTouchEvent(motionEvent);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode) {
        case ZGW_REQUEST_PAPER:
            // RESULT_MERGE_NOTE passes even with a null intent; other results are read only when
            // data is present.
            if (data != null || resultCode == PaperActivity.RESULT_MERGE_NOTE) {
                Bundle bundle = (data != null) ? data.getExtras() : null;

                switch (resultCode) {
                case PaperActivity.RESULT_MERGE_NOTE: // paper deleted or moved: no extras, and the editor queued its own sync action
                    String workPath = mList.getCurrentPath();
                    String fileName = mList.getSelectedNoteFileName();

                    // Removes the note that was open, found from the list's current path and
                    // selected note name.
                    mList.deleteItemByFullPath(AppSettings.joinPath(workPath, fileName));
                    break;
                case PaperActivity.RESULT_FILE_EDITED: // note updated
                    // FlNe names the edited note, the same key enterPaperActivity uses for its
                    // argument.
                    mList.handleNoteUpdatedResult( bundle.getString("FlNe") );
                    break;
                }
            }
            // Runs after every editor return, whatever the result.
            mList.afterBackFromPaperActivity();
            break;

        case ZGW_REQUEST_DROPBOX_SETTING:
            Context ac = getApplicationContext();
            // With stored credentials, a result of 1 starts sync, creating the receiver first if
            // there is none; without credentials the local sync database is deleted and sync marks
            // are cleared from the list.
            if (DropboxCargadorService.hasStoredCredentials(ac)) {
                if (resultCode == 1) {
                    if (mSyncReceiver == null) {
                        mSyncReceiver = new GwSyncReceiver(this);
                    }
                    DropboxCargadorService.startSync(ac);
                }
            }
            else {
                SyncDatabase.deleteDatabase();

                mList.clearAllSyncStatus();
            }
            // The menu's sync state is refreshed in every case.
            mLeftMenu.showDropboxState(ac);
            break;
		case ZGW_REQUEST_IMPORT_OLD_VER:
			// A result of 1 moves the list to the storage root.
			if (resultCode == 1) {
				mList.gotoPath( LicenseHelper.getStoragePath() );
			}
			break;
        }
    }

    /**
     * Registers itself on construction for SYNC_STATUS broadcasts, accepted only from senders
     * holding the app's SYNC_STATUS permission. It holds the activity in a field that release
     * clears, and onReceive ignores broadcasts once it is null.
     */
    private static final class GwSyncReceiver extends BroadcastReceiver
    {
        private MainActivity mExtMainActivity = null;

        public GwSyncReceiver(MainActivity parent)
        {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.evderex.genialwriting2.SYNC_STATUS");
            parent.registerReceiver(this, filter, "com.evderex.genialwriting2.permission.SYNC_STATUS", null);

            mExtMainActivity = parent;
            Log.i(TAG, "register GwSyncReceiver");
        }

        public void release()
        {
            // The null check keeps a second release from unregistering twice.
            if (mExtMainActivity != null) {
                mExtMainActivity.unregisterReceiver(this);
                mExtMainActivity = null;
            }
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {            
            String action = intent.getAction();
            if (action != null && action.equals("com.evderex.genialwriting2.SYNC_STATUS")) {
                if (mExtMainActivity == null)
                    return;

                // A missing SyncStatus extra reads as 0, the synced case below.
                int syncStatus = intent.getIntExtra("SyncStatus", 0);

                // -1 stops syncing on every item and needs no path.
                if (syncStatus == -1) {
                    mExtMainActivity.mList.cancelAllSyncing();
                    return;
                }

                String dropboxPath;
                String name;
                String storagePath = LicenseHelper.getStoragePath();
                dropboxPath = intent.getStringExtra("DpbxPath");
                // The path must contain a separator; a null path or a bare name is ignored. For
                // "/Book/note" the folder part is "/Book".
                int lastSep = (dropboxPath == null) ? -1 : dropboxPath.lastIndexOf(File.separator);
                if (lastSep < 0)
                    return;

                name = dropboxPath.substring(0, lastSep);
                // Only changes inside the folder the list shows are applied; if the changed item
                // is the open notebook itself rather than a note file, the list returns to the
                // root.
                if (mExtMainActivity.mList.isCurrentPath(storagePath + name) == false) {
                    if (!AppSettings.isZgwFile(dropboxPath) &&
                        mExtMainActivity.mList.isCurrentPath(storagePath + dropboxPath)) {
                        mExtMainActivity.mList.backToRoot();
                    }
                    return; // change to other path
                }

                // Joined by plain concatenation, like storagePath with the folder above.
                String localPath = LicenseHelper.getStoragePath() + dropboxPath;

                switch (syncStatus)
                {
                // 0 marks the item as synced.
                case 0:
                    mExtMainActivity.mList.setSyncStatus(localPath, ItemInfo.SYNC_STATUS_OK);
                    break;
                case 1: // busy: a download may replace the file, so 3 has its thumbnail read again at 0
                    mExtMainActivity.mList.setSyncStatus(localPath, ItemInfo.SYNC_STATUS_DOWNLOADING);
                    break;
                case 2:
                    Log.i(TAG, "BROADCAST_SYNC_DELETE deleteItemByFullPath > " + localPath);
                    // 2 removes the item from the list by its full local path.
                    mExtMainActivity.mList.deleteItemByFullPath(localPath); 
                    break;
                case 3: // a note downloaded or a notebook made, new here
                    name = FileUtils.lastPathComponent( localPath );
                    // Items already listed are skipped, so a repeated broadcast adds nothing
                    // twice.
                    if (mExtMainActivity.mList.isExist(localPath))
                        break;
                    // Names that isZgwFile accepts become notes marked synced; any other name
                    // becomes a notebook.
                    if (AppSettings.isZgwFile(name))
                        mExtMainActivity.mList.addNewNote(name, ItemInfo.SYNC_STATUS_OK);
                    else
                        mExtMainActivity.mList.addNewNotebook(name);
                    break;
                case 5:
                    String conflictPath;
                    conflictPath = intent.getStringExtra("CfOrPath");
                    // 5 reports a conflict; the CfOrPath extra is appended to localPath as given
                    // and passed with the sync path.
                    mExtMainActivity.mList.syncFileConflict(localPath + conflictPath, dropboxPath);
                    break;
                case -2: // cancelled
                	mExtMainActivity.mList.cancelSyncing(localPath);
                	break;
                }
            }
        }
    }

/**
 * Asks whether to import the old version's files; yes opens ImportOldVerActivity, and no only
 * closes the dialog.
 */
public void askImportOldVerFile() {	
	AlertDialog.Builder adb = new AlertDialog.Builder(this)
		.setIcon(android.R.drawable.ic_dialog_info)
		.setTitle(R.string.question_import)
		.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {	
			public void onClick(DialogInterface dialog, int which) {
				
				enterImportOldVerActivity();
			}	
		})
		.setNegativeButton(android.R.string.no, null);

	adb.create().show();
}

/**
 * Its result returns under ZGW_REQUEST_IMPORT_OLD_VER, where 1 moves the list to the storage root.
 */
protected void enterImportOldVerActivity() {
	Intent intent = new Intent();
 	intent.setClass(this, ImportOldVerActivity.class);
     
 	startActivityForResult(intent, ZGW_REQUEST_IMPORT_OLD_VER);

}
}

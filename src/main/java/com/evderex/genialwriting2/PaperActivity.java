/*
 * Runs the handwriting note editor: it builds the toolbar, paper, pen panel and write area in
 * code, places them for phone or tablet and for each orientation, and routes every button tap
 * through onClick by view id. The mode field (general, pen or edit) decides which controls show
 * and where the pen panel lives, and most layout methods read it or the shared UiHelper and
 * AppSettings values. Notes are opened from intent extras, a home widget id or saved state, and
 * saved through saveIfNeeded either inline or as a background task that shows a progress dialog.
 * Results from the camera and the image picker come back through onActivityResult and are handed
 * to the handler. Shaking the device, sensed through the accelerometer, undoes the last change.
 */
package com.evderex.genialwriting2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.appwidget.AppWidgetManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.evderex.genialwriting2.billing.BillingManager;
import com.evderex.genialwriting2.cache.CellDocument;
import com.evderex.genialwriting2.cache.PhotoItem;
import com.evderex.genialwriting2.dropbox.DropboxCargadorService;
import com.evderex.genialwriting2.widget.NoteWidgetProviderBase;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import jp.adlantis.android.AdlantisView;

/**
 * Acts as its own click listener for every toolbar button and as its own accelerometer listener,
 * so both callbacks switch on ids and types instead of using separate listener objects.
 */
public final class PaperActivity extends Activity 
				implements View.OnClickListener,
					SensorEventListener {
	
	private static final String TAG = PaperActivity.class.getSimpleName();
			
	/**
	 * Option menu item ids; onPrepareOptionsMenu adds them and onOptionsItemSelected dispatches on
	 * them.
	 */
	private static final int MENU_ID_SHARE = 1;
	private static final int MENU_ID_SAVE_AS = 2;
	private static final int MENU_ID_DELETE = 3;
	private static final int MENU_ID_DROPBOX = 6;
	private static final int MENU_ID_CAMERA = 7;
	private static final int MENU_ID_NOTIPO = 8;
	
	/**
	 * View ids given to the toolbar buttons in buildViews; onClick switches on them, so each one
	 * must differ from the ids of the other buttons that use this activity as click listener.
	 */
	final static int BUTTON_MODE = 10;
	final static int BUTTON_EDIT = 11;
	final static int BUTTON_SELECT = 19;
	final static int BUTTON_IMAGE = 20;
	final static int BUTTON_BACK = 21;
	final static int BUTTON_KEEP_SCREEN = 22;
	final static int BUTTON_MENU = 23;
	final static int BUTTON_UNDO = 24;
	final static int BUTTON_BACKSPACE = 30;
	final static int BUTTON_SPACE = 31;
	final static int BUTTON_NEWLINE = 32;
	final static int BUTTON_LEFT = 200;
	final static int BUTTON_RIGHT = 201;
	final static int BUTTON_TOGGLE = 202;
	final static int BUTTON_CORNER_TOP = 203;
	final static int BUTTON_CORNER_BOTTOM = 204;
	/**
	 * First of three consecutive ids (240, 241, 242) for the pen width buttons; buildViews adds
	 * the loop index and onClick matches BUTTON_PEN_WIDTH_1, + 1 and + 2.
	 */
	final static int BUTTON_PEN_WIDTH_1 = 240;
	/**
	 * First of three consecutive ids (250, 251, 252) for the colour buttons, built and matched the
	 * same way as the pen width ids.
	 */
	final static int BUTTON_PEN_COLOR_1 = 250;
	
	/**
	 * Request codes for startActivityForResult; onActivityResult acts only on the camera and image
	 * picker codes.
	 */
	final static int REQUEST_CAMERA_CAPTURE = 171;
	final static int REQUEST_LOAD_IMAGE = 170;
	final static int REQUEST_SHARE_IMAGE = 168;
	
	/**
	 * Result codes handed back to the caller; RESULT_FILE_EDITED carries the work path and file
	 * name as extras in finishWithResult.
	 */
	final static int RESULT_FILE_EDITED = 2;
	final static int RESULT_MERGE_NOTE = 3;
	
	/**
	 * Value of pendingAction that makes saveToStorage delete the source and finish instead of only
	 * copying.
	 */
	final static int OPERATION_MOVE = 2;

	// Toolbar modes
	final static int MODE_GENERAL = 0;
	/**
	 * Pen mode shows the pen panel in the toolbar; edit mode shows the write area with its own pen
	 * panel.
	 */
	final static int MODE_PEN = 10;
	final static int MODE_EDIT = 11;
			
	/**
	 * Task ids accepted by runBackgroundTask; each picks a progress title and the Runnable to run
	 * on a new thread.
	 */
	final static int TASK_UPDATE_CURSOR_POSITION = 101;
	final static int TASK_SAVE_AND_FINISH = 102;
	final static int TASK_SAVE_TO_STORAGE = 103;
	final static int TASK_IMPORT_URI = 104;
	
	/**
	 * Message codes posted to handler; MSG_SEND_IMAGE carries a Uri and MSG_IMAGE_LOADED carries
	 * the decoded bitmap with the EXIF orientation in arg1.
	 */
	final static int MSG_MOVE_FAILED = 400;
	final static int MSG_COPY_FAILED = 401;
	final static int MSG_SEND_IMAGE = 402;
	final static int MSG_IMAGE_LOADED = 403;
	
	/**
	 * Delayed messages that cancelPendingTasks can drop before they fire.
	 */
	final static int MSG_SHOW_PROGRESS = 500;	
	final static int MSG_SHOW_CONTEXT_MENU = 501;	
	final static int MSG_HIDE_CONTROLS = 202;	
		
	RelativeLayout rootLayout;
	PaperView paperView;
	WriteAreaView writeArea;
	RelativeLayout contentLayout;
	ImageView leftButton, rightButton, toggleButton;
	private Bitmap optionTipBitmap;
	private ImageView cornerButtonTop;
	ImageView cornerButtonBottom;
	int dragStartY;
	private String workPath;
	String fileName;	
	private float lastAccelX;
	private float lastAccelY;
	private LinearLayout penBar, toolbar;
	private ImageView editButton, modeButton, selectButton, imageButton;
	ImageView backButton;
	private ImageView keepScreenButton;
	ImageView menuButton, undoButton;
	private View divider;
	LinearLayout sideLayout;
	ImageView backspaceButton, newlineButton;
	private ImageView spaceButton;	
	/**
	 * -1 means the activity was started with ACTION_GET_CONTENT to pick an image, 0 means a note
	 * path came in the extras, and a positive value is the id of the home widget whose note is
	 * open.
	 */
	private int widgetId = 0;
	/**
	 * File target handed to the camera or image picker; kept across a restart under "CapUri" and
	 * cleared once the result is used or the request fails.
	 */
	private Uri captureUri = null;
	private SensorManager sensorManager = null;
	/**
	 * Time of the last accelerometer reading, 0 before the first one; onSensorChanged counts
	 * shakes only between readings under 600 ms apart.
	 */
	private long lastShakeTime = 0;
	private int shakeCount = 0;
	
	/**
	 * One of MODE_GENERAL, MODE_PEN or MODE_EDIT; the layout methods and onClick branch on it.
	 */
	private int mode;	
	/**
	 * Stays null when the app is licensed, and most layout code then leaves no room for an ad.
	 */
	View adView = null;
	
	/**
	 * Three pen width and three colour buttons, indexed 0 to 2 while the AppSettings pen indexes
	 * are 1 to 3.
	 */
	PenWidthButton[] penWidthButtons = new PenWidthButton[3];
	ColorButton[] colorButtons = new ColorButton[3];
	
	/**
	 * Starts as RESULT_CANCELED and becomes RESULT_FILE_EDITED as soon as saveIfNeeded writes a
	 * modified note.
	 */
	private int resultCode = Activity.RESULT_CANCELED;
	/**
	 * 0 when idle, 9999 while a camera or image picker request is out, or the menu id of a cloud
	 * save while its folder picker or copy is pending.
	 */
	private int pendingAction = 0;
	/**
	 * Target folder for saveToStorage, set once a folder is chosen and cleared again when the copy
	 * fails or a new cloud task starts.
	 */
	String pendingPath = null;
	
	/**
	 * Non-null while a background task runs; runBackgroundTask starts no second task until
	 * dismissProgress clears it.
	 */
	Dialog progressDialog = null;
	
	/**
	 * Cursor position restored from saved state under "CurPos".
	 */
	int savedPosition = 0;
	
	ProgressBar progressBar = null;
	
	private BillingManager billing = null;
	
	/**
	 * Handler bound to this activity for delayed and cross-thread work; onDestroy sets it to null.
	 */
	PaperActivityHandler handler;
	
	/**
	 * Receives the colour chosen in the colour picker opened by selectPenColor.
	 */
	private final ColorSelectListener colorListener;	
	/**
	 * Receives the folder chosen in the picker opened by startCloudTask.
	 */
	private final SelectionListener cloudListener;
	
	/**
	 * The handler and both listeners are built once here so every dialog opened later shares the
	 * same instances.
	 */
	public PaperActivity() {
		mode = MODE_GENERAL;
		handler = new PaperActivityHandler(this);
		colorListener = new ColorPickerListener(this);
		cloudListener = new FileSaveCallback(this);
	}	
	
	/**
	 * A background bitmap is tiled in both directions. Without one, the root is filled with the
	 * view's backgroundColor.
	 */
	final void applyBackground() {
		
		final PaperView view = paperView;
		
		if (view.background != null) {
			BitmapDrawable drawable = new BitmapDrawable(getResources(), view.background);
			// The tile mode makes a small pattern bitmap repeat across the whole root instead of
			// being stretched.
			if (drawable != null) {
				drawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
			}
			rootLayout.setBackgroundDrawable(drawable);
		} else
			rootLayout.setBackgroundColor(view.backgroundColor);
	}

	/**
	 * Closes any progress dialog first so the prompt is not covered. Save goes to
	 * RefreshClickListener, Cancel to CancelClickListener, and dismissing the dialog with Back
	 * finishes the activity.
	 */
	final void showConfirmDialog() {
		
		dismissProgress();
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setTitle(R.string.cloud_note_deleted);
		builder.setPositiveButton(R.string.save, new RefreshClickListener(this));
		builder.setNegativeButton(android.R.string.cancel, new CancelClickListener(this));
		
		AlertDialog dialog = builder.create();
		dialog.setOnCancelListener(new FinishCancelListener(this));
		dialog.show();
	}	
	
	/**
	 * Shows the paper as it stands after a failed load. With keep set it counts as changed, so
	 * Back writes the note again.
	 */
	final void refreshPaper(boolean keep) {
		// Forcing modified makes saveIfNeeded treat the shown content as new work the next time it
		// runs.
		final PaperView view = paperView;
		if (keep)
			view.document.modified = true;
		view.refreshView();
		applyBackground();
	}
	
	/**
	 * Writes the current note, then copies it into pendingPath. For a move (OPERATION_MOVE) the
	 * source file is deleted and the activity finishes with RESULT_MERGE_NOTE. On failure the
	 * pending action and path are cleared so a later attempt starts fresh.
	 */
	final void saveToStorage() {
		// The note is written inline first so the copy below picks up the latest content.
		saveIfNeeded(false);
		
		int limit = 5;
		String targetPath = AppSettings.joinPath(pendingPath, fileName);
		
		// At most five taken targets are checked. Each try adds one to the numeric stem of
		// fileName, so 1234.ZGW becomes 1235.ZGW, then 1236.ZGW. The stem must parse as a long.
		// A target still taken after that fails the copy; the note there is kept.
		long seed = Long.parseLong(fileName.substring(0, fileName.lastIndexOf('.')));
		// The loop ends as soon as a free name is found or five extra names have been tried.
		while (FileUtils.fileExists(targetPath) && limit > 0) {
			seed++;
			targetPath = AppSettings.joinPath(pendingPath, Long.toString(seed) + ".ZGW");
			limit--;
		}
		
		String sourcePath = getFilePath();
		// getFilePath still points at the source, so this copies the note file as it was just
		// saved.
		if (FileUtils.copyFile(sourcePath, targetPath, false)) {
			dismissProgress();
			// For a plain copy the activity stays open and pendingAction and pendingPath keep
			// their values.
			if (pendingAction == OPERATION_MOVE) {
				FileUtils.deleteFile(sourcePath);
				setResult(RESULT_MERGE_NOTE, null);
				finish();
			}
			
			// Runs for both move and copy, also after finish(), since finish() does not leave the
			// method.
			DropboxCargadorService.recordChange(pendingAction == OPERATION_MOVE, this, sourcePath, targetPath);
		} else {
			dismissProgress();
			// The failure message is posted to the handler, which shows it on the UI thread.
			handler.sendEmptyMessage((pendingAction == OPERATION_MOVE? MSG_MOVE_FAILED
					: MSG_COPY_FAILED));
			pendingAction = 0;
			pendingPath = null;
		}
	}

	
	/**
	 * Picks which ad network view to build by cycling through the comma-separated list in
	 * AppSettings.adIds. Code 4 gives an AdlantisView and any other code, or no list at all, a
	 * view from createAd.
	 */
	private View createAdView() {
		String[] ids;
		
		int type = 0;
		if (null != AppSettings.adIds) {
			ids = AppSettings.adIds.split(",");
			int len = ids.length;
			if (len > 0) {
				// Round robin over the list: with adIds "4,1" the first call reads 4 and moves
				// adIndex to 1, the next reads 1 and moves it to 2, and the third wraps adIndex
				// back to 0.
				if (AppSettings.adIndex >= len)
					AppSettings.adIndex = 0;
				try {
					type = Integer.parseInt(ids[AppSettings.adIndex]);
				} catch (NumberFormatException e1) {
					// An entry that is not a number leaves type at 0, so the default ad is built
					// and adStatus records -1.
					AppSettings.adStatus = -1;
				} 
				AppSettings.adIndex++;
			}
		}
		
		View view;
		// createAd also stores its view in adView, while the AdlantisView branch only returns it;
		// onCreate assigns the returned view either way.
		switch (type) {
			case 4: {
				AdlantisView adlantis = new AdlantisView(this);
				view = adlantis;
				adlantis.setPublisherID("MjY2MDc%3D%0A");
				break;
			}
			default:
				view = createAd("YOUR_ADMOB_PUBLISHER_ID");
				break;
		}
		
		return view;		
	}	
		
	/**
	 * Tablet layout: a single top toolbar that also holds the side toolbar, the write area placed
	 * right below it inside contentLayout, and two corner handles that resize the content through
	 * ResizeTouchListener.
	 */
	private void layoutTabletControls() {
		
		// One listener serves both corner handles, which are told apart by their ids.
		ResizeTouchListener listener = new ResizeTouchListener(this);
		
		RelativeLayout root = contentLayout;
		LinearLayout bar = toolbar;
		
		ImageView imgView = new ImageView(this);
		imgView.setId(BUTTON_CORNER_TOP);
		imgView.setClickable(true);
		imgView.setImageResource(R.drawable.ic_corner_down_right);
		imgView.setBackgroundColor(0);
		imgView.setOnTouchListener(listener);
		cornerButtonTop = imgView;
		
		imgView = new ImageView(this);
		imgView.setId(BUTTON_CORNER_BOTTOM);
		imgView.setClickable(true);
		imgView.setImageResource(R.drawable.ic_corner_up);
		imgView.setBackgroundColor(0);
		imgView.setOnTouchListener(listener);
		cornerButtonBottom = imgView;
		
		// Buttons are square, itemHeight pixels on each side.
		int buttonSize = UiHelper.itemHeight;
		
		RelativeLayout.LayoutParams params;
		params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		// contentLayout hugs the bottom of the root, so a taller content area grows upward.
		contentLayout.setLayoutParams(params);
		
		final LinearLayout sideToolbar = sideLayout;
		sideToolbar.setGravity(Gravity.CENTER_VERTICAL);
		LinearLayout.LayoutParams sideParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 
				ViewGroup.LayoutParams.WRAP_CONTENT);
		
		// Wide screens get more room between the side buttons: with leftPadding 8 the margin is 4,
		// or 24 once the screen is wider than ten buttons.
		int margin = UiHelper.leftPadding/2;
		if (UiHelper.screenWidth > buttonSize*10)
			margin = UiHelper.leftPadding*3;
				
		sideParams.setMargins(margin, 0, margin, 0);
		sideToolbar.addView(backspaceButton, sideParams);
		sideToolbar.addView(spaceButton, sideParams);
		sideToolbar.addView(newlineButton, sideParams);
		
		// The order of addView here is the order of the buttons from left to right in the toolbar.
		bar.addView(undoButton, buttonSize, buttonSize);
		bar.addView(menuButton, buttonSize, buttonSize);
		bar.addView(keepScreenButton, buttonSize, buttonSize);			
		bar.addView(imageButton, buttonSize, buttonSize);			
		bar.addView(sideToolbar, ViewGroup.LayoutParams.WRAP_CONTENT, buttonSize);			
		bar.addView(selectButton, buttonSize, buttonSize);
		bar.addView(backButton, buttonSize, buttonSize);
		bar.addView(modeButton, buttonSize, buttonSize);
		bar.addView(editButton, buttonSize, buttonSize);
		
		// The write area sits one button height below the top of contentLayout, leaving room for
		// the toolbar that layoutTabletEdit moves in.
		final WriteAreaView writing = writeArea;
		params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				AppSettings.writeHeight);
		params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		params.setMargins(0, buttonSize, 0, 0);
		root.addView(writing, params);
		
		params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		root.addView(leftButton, params);
		
		params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		root.addView(rightButton, params);
		
		// Both corner handles sit at the left edge, one at the top and one at the bottom of the
		// content area.
		params = new RelativeLayout.LayoutParams(buttonSize, buttonSize);
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		root.addView(cornerButtonBottom, params);
		
		params = new RelativeLayout.LayoutParams(buttonSize, buttonSize);
		params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		root.addView(cornerButtonTop, params);			
	}
	
	/**
	 * Registers for the first accelerometer reported; with no accelerometer or no sensor service
	 * the shake-to-undo feature is off.
	 */
	private void registerSensor() {
		if (null != sensorManager) {
			List<Sensor> sensors = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);
			if (sensors.size() > 0) {
				Sensor s = sensors.get(0);
				sensorManager.registerListener(this, s, SensorManager.SENSOR_DELAY_NORMAL);
			}
		}
	}
	
	/**
	 * Paired with registerSensor in onPause so readings stop while the activity is in the
	 * background.
	 */
	private void unregisterSensor() {
		if (null != sensorManager) {
			sensorManager.unregisterListener(this);
		}
	}
	
	/**
	 * The pen bar can be inside the toolbar or contentLayout depending on mode and orientation, so
	 * it is removed from whichever parent holds it; one with no parent is left as is.
	 */
	private void detachPenBar() {
		final LinearLayout pen = penBar;
		ViewGroup parent = (ViewGroup)pen.getParent();
		if (null != parent)
			parent.removeView(pen);
	}

	/**
	 * Switches from general to pen mode: the toolbar keeps only the mode and undo buttons plus the
	 * colour buttons, the ad hides, and the paper extends down over its space.
	 */
	private void showPenPanel() {
		
		final LinearLayout bar = toolbar;
		
		mode = PaperActivity.MODE_PEN;			
		modeButton.setImageResource(R.drawable.ic_big_pen);
		
		editButton.setVisibility(View.GONE);
		imageButton.setVisibility(View.GONE);
		menuButton.setVisibility(View.GONE);
		sideLayout.setVisibility(View.GONE);
				
		// Setting the bottom margin to 0 lets the paper cover the strip the ad used.
		if (null != adView) {
			RelativeLayout.LayoutParams lParams = (RelativeLayout.LayoutParams) paperView.getLayoutParams(); 
			lParams.bottomMargin = 0;
			adView.setVisibility(View.INVISIBLE);
		}
		
		// Undo moves just before the last toolbar child; hidePenPanel puts it back at index 0.
		bar.removeView(undoButton);
		bar.addView(undoButton, bar.getChildCount() - 1);
		
		LinearLayout pen = penBar;
		
		// Pen widths are hidden in pen mode, so the panel shows only the three colour buttons.
		final PenWidthButton[] penButtons = penWidthButtons;
		for (PenWidthButton penButton : penButtons) {
			penButton.setVisibility(View.GONE);
		}
		// The pen bar goes in at index 0, left of every other toolbar button.
		bar.addView(pen, 0, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				UiHelper.itemHeight));
		
		pen.setBackgroundColor(Color.TRANSPARENT);
		divider.setBackgroundColor(UiHelper.colorGray);
	}

	/**
	 * Reverses showPenPanel: the pen bar leaves the toolbar, the hidden buttons and the ad return,
	 * and the mode goes back to general.
	 */
	private void hidePenPanel() {
		
		final LinearLayout bar = toolbar;
		detachPenBar();
		
		final PenWidthButton[] penButtons = penWidthButtons;
		for (PenWidthButton penButton : penButtons) {
			penButton.setVisibility(View.VISIBLE);
		}
		
		if (null != adView) {
			RelativeLayout.LayoutParams lParams = (RelativeLayout.LayoutParams) paperView.getLayoutParams(); 
			// Restores the bottom margin that layoutPaper gives the paper when an ad is shown.
			lParams.bottomMargin = UiHelper.buttonHeight;
			adView.setVisibility(View.VISIBLE);
		}
		
		menuButton.setVisibility(View.VISIBLE);		
		
		editButton.setVisibility(View.VISIBLE);
		imageButton.setVisibility(View.VISIBLE);
		sideLayout.setVisibility(View.VISIBLE);
		modeButton.setImageResource(R.drawable.ic_pen);
		
		// Undo goes back to the first toolbar slot.
		bar.removeView(undoButton);
		bar.addView(undoButton, 0);
		mode = PaperActivity.MODE_GENERAL;
		
		divider.setBackgroundColor(Color.TRANSPARENT);
	}
	
	/**
	 * Enters handwriting edit mode: the write area and pen bar are laid out, a scroll toggle is
	 * added, contentLayout is attached to the root and the drawing canvas starts empty.
	 */
	private void enterEditMode() {		
		
		mode = PaperActivity.MODE_EDIT;
		
		editButton.setImageResource(R.drawable.ic_edit_done);
		// The green pen bar background and divider mark edit mode; showPenPanel and exitEditMode
		// set them back.
		penBar.setBackgroundColor(UiHelper.colorGreen);
			
		// In edit mode the menu button toggles auto-hide and its icon shows the current setting.
		menuButton.setImageResource((AppSettings.autoHide? R.drawable.ic_eye_closed : R.drawable.ic_eye_open));
		
		imageButton.setVisibility(View.GONE);
		
		backButton.setVisibility(View.INVISIBLE);
		modeButton.setVisibility(View.GONE);
		selectButton.setVisibility(View.GONE);
		
		final PaperView view = paperView;
		view.setKeepScreenOn(AppSettings.keepScreenOn);
		keepScreenButton.setVisibility(View.VISIBLE);
		
		// Tablets (sizeClass 2 or more) move the toolbar into contentLayout; phones place the pen
		// bar per orientation.
		if (UiHelper.sizeClass >= 2)
			layoutTabletEdit();
		else
			setupPenBar(getResources().getConfiguration().orientation);
		
		int size = UiHelper.itemHeight;
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(size, size);
		params.addRule(RelativeLayout.CENTER_VERTICAL);
		// The toggle arrow sits on the side text runs toward: right, or left for Arabic.
		if (AppSettings.languageType != CellDocument.LANGUAGE_ARABIC) {
			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			toggleButton.setImageResource(R.drawable.ic_arrow_right);
		} else {
			params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			toggleButton.setImageResource(R.drawable.ic_arrow_left);
		}
		
		// contentLayout must be filled before it is added to the root; exitEditMode removes both
		// in reverse order.
		contentLayout.addView(toggleButton, params);
		rootLayout.addView(contentLayout);
		divider.setBackgroundColor(UiHelper.colorGreen);
		
		final WriteAreaView writing = writeArea;
		// Clears strokes left from an earlier edit session.
		writing.resetCanvas();
	}
	
	/**
	 * Leaves edit mode and restores the general toolbar; safe to call right before enterEditMode,
	 * as onConfigurationChanged does.
	 */
	private void exitEditMode() {

		boolean tablet = (UiHelper.sizeClass >= 2);
		
		mode = MODE_GENERAL;
		detachPenBar();
		
		menuButton.setImageResource(R.drawable.ic_menu);
		editButton.setImageResource(R.drawable.ic_edit);
		// In picker mode the image, select and mode buttons stay hidden.
		if (widgetId != -1) {
			imageButton.setVisibility(View.VISIBLE);
			selectButton.setVisibility(View.VISIBLE);
			modeButton.setVisibility(View.VISIBLE);
		}		
		backButton.setVisibility(View.GONE);
		
		final PaperView view = paperView;
		
		keepScreenButton.setVisibility(View.GONE);
		view.setKeepScreenOn(false);
		
		// Phones re-enable the paper, which setupPenBar disabled, and put the side toolbar back in
		// its general place.
		if (tablet)
			layoutTabletNormal();
		else {
			view.setEnabled(true);
			layoutToolbar(sideLayout, UiHelper.screenWidth > UiHelper.screenHeight, false, adView != null);
		}
		// The toggle and contentLayout are removed here because enterEditMode adds them again each
		// time.
		contentLayout.removeView(toggleButton);
		rootLayout.removeView(contentLayout);
		divider.setBackgroundColor(Color.TRANSPARENT);
		final RelativeLayout root = rootLayout;
		root.invalidate();
	}
	
	/**
	 * Tablet edit layout: the toolbar and divider move from the root into contentLayout, the pen
	 * bar is pinned to its bottom, and the height is set to toolbar plus pen bar plus write area.
	 */
	private void layoutTabletEdit() {
		
		int buttonSize = UiHelper.itemHeight;
		LinearLayout bar = toolbar;
		RelativeLayout root = contentLayout;		
		
		RelativeLayout rLayout = rootLayout;
		// A view can have only one parent, so both are removed from the root before being added to
		// contentLayout.
		rLayout.removeView(bar);
		rLayout.removeView(divider);
		root.addView(bar);
		root.addView(divider);
		
		RelativeLayout.LayoutParams params;
		
		params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				buttonSize);
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		params.addRule(RelativeLayout.CENTER_HORIZONTAL);
		root.addView(penBar, params);
		
		// The write buttons and the bottom corner handle are raised so the pen bar added after
		// them does not cover them.
		root.bringChildToFront(leftButton);
		root.bringChildToFront(rightButton);
		root.bringChildToFront(cornerButtonBottom);
		
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) root.getLayoutParams();
		// For example a 64 px button and a 400 px write area give a height of 528.
		layoutParams.height = 2*buttonSize + AppSettings.writeHeight;
		
		boolean inLandscape = (UiHelper.screenWidth > UiHelper.screenHeight);
		
		// In landscape the content is clamped. With screenHeight 480 the limit is 528; if
		// bottomMargin plus height is over it, bottomMargin is reset (to buttonHeight when
		// unlicensed), the height becomes 528 minus that margin, and writeHeight shrinks by the
		// same amount.
		if (inLandscape) {
			int bottomMargin = (LicenseHelper.licensed? 0 : UiHelper.buttonHeight);
			int maxHeight = UiHelper.screenHeight + 48;
			if (AppSettings.bottomMargin + layoutParams.height > maxHeight) {				
				AppSettings.bottomMargin = bottomMargin;
				layoutParams.height = maxHeight - AppSettings.bottomMargin;
				AppSettings.writeHeight = layoutParams.height - 2*buttonSize;
				((RelativeLayout.LayoutParams) writeArea.getLayoutParams()).height = AppSettings.writeHeight;
				root.requestLayout();
			}
		}
		
		// The bottom margin, possibly reset above, keeps the content clear of the ad strip.
		layoutParams.setMargins(0, 0, 0, AppSettings.bottomMargin);
	}
	
	
	/**
	 * Moves the toolbar and divider from contentLayout back to the root, reversing
	 * layoutTabletEdit.
	 */
	private void layoutTabletNormal() {
		final RelativeLayout root = contentLayout;
		root.removeView(toolbar);
		root.removeView(divider);
		rootLayout.addView(toolbar);
		rootLayout.addView(divider);
	}
	
	/**
	 * Shares the note image to one fixed package when it is installed; otherwise opens that
	 * package's store page.
	 */
	private void openNotipo() {
		
		Uri marketUri = Uri.parse("market://details?id=com.evderex.notipo");
		try {
			PackageManager manager = getPackageManager();
			// getPackageInfo throws NameNotFoundException when the package is not installed, which
			// sends control to the catch block.
			if (manager.getPackageInfo("com.evderex.notipo", 0) != null) {
				shareImage("com.evderex.notipo");
			}
		} catch (PackageManager.NameNotFoundException nfe) {
			Intent it = new Intent(Intent.ACTION_VIEW, marketUri);
			startActivity(it);
		}
	}
	
	
	/**
	 * Opens the auto input dialog; its cancel listener resets the image state.
	 */
	private void showAutoInputDialog() {
		AutoInputDialog autoInputDialog = new AutoInputDialog(this);
		autoInputDialog.setOnCancelListener(new ImageResetCancelListener(this));
		autoInputDialog.show();
	}
	
	/**
	 * Opens the pen settings dialog for the paper's current pattern, anchored at the top left just
	 * under the toolbar.
	 */
	private void showSettingsDialog() {
		
		final PaperView view = paperView;
		
		PenSettingsDialog settingsDialog = new PenSettingsDialog(this, view.getPattern());
		Window window = settingsDialog.getWindow();
		WindowManager.LayoutParams params = window.getAttributes();
		params.gravity = Gravity.TOP | Gravity.LEFT;
		params.x = 0;
		params.y = UiHelper.itemHeight;
		
		params.windowAnimations = R.style.dialogAnimation;
		// Phones get a full-height dialog that is also full width in landscape; tablets keep the
		// dialog's own size.
		if (UiHelper.sizeClass < 2) {
			boolean inLandscape = (UiHelper.screenWidth > UiHelper.screenHeight);
			if (inLandscape)
				window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT);
			else				
				window.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.MATCH_PARENT);
		}
		settingsDialog.setOnCancelListener(new ViewRefreshCancelListener(this));
		settingsDialog.show();
	}
	
	/**
	 * The Uri rides in the message's obj field for the handler to read.
	 */
	void sendImageDelayed(Uri uri, long delay) {
		handler.sendMessageDelayed(Message.obtain(null, MSG_SEND_IMAGE, uri), delay);
	}

	/**
	 * Lays out the side toolbar with backspace, space and newline. Its orientation, margins and
	 * anchor depend on landscape, on edit mode and on whether an ad is shown.
	 */
	final void layoutToolbar(LinearLayout sideToolbar, 
			boolean landscape, boolean editing, boolean adVisible) {
		
		int size = UiHelper.itemHeight;
		// A negative margin of 3 dp pulls the bar slightly past the screen edge in landscape.
		int margin = -UiHelper.dpToPx(3);
		
		final ImageView[] buttons = { backspaceButton, spaceButton,
				newlineButton };
		
		// Any landscape or edit layout uses a horizontal row; only portrait outside edit mode uses
		// a column.
		boolean horizontal = landscape || editing;
		
		// Clearing first lets the method run again on every layout change without adding the
		// buttons twice.
		sideToolbar.removeAllViews();
		
		// With itemHeight 48 and leftPadding 8, pad is 40, so each button gets 10 px of spacing on
		// both sides.
		int pad = size - UiHelper.leftPadding;
		RelativeLayout.LayoutParams lParams;
		LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);

		// Horizontal spacing is added only on screens wider than 490 px.
		if (horizontal) {		
			if (UiHelper.screenWidth > 490)
				buttonParams.setMargins(pad/4, 0, pad/4, 0);
		} else
			buttonParams.setMargins(0, pad/4, 0, pad/4);
		
		for (ImageView button: buttons) {
			sideToolbar.addView(button, buttonParams);
		}
		
		if (horizontal) {
			sideToolbar.setOrientation(LinearLayout.HORIZONTAL);
			lParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					size);		
		} else {
			sideToolbar.setOrientation(LinearLayout.VERTICAL);
			lParams = new RelativeLayout.LayoutParams(size, 
				ViewGroup.LayoutParams.WRAP_CONTENT);
		}		
		if (landscape) {
			lParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			lParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			lParams.setMargins(0, 0, margin, margin);
		} else {
			// Portrait general layout keeps the column half a button above the bottom, for example
			// 24 px for a 48 px button.
			int marginBottom = size/2;
			if (editing) {
				lParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
				lParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				margin = 0;
				// In edit mode the row sits centred above the pen bar: with leftPadding 8 and size
				// 48 the bottom margin is 64.
				marginBottom = UiHelper.leftPadding*2 + size;
			} else {
				lParams.addRule(RelativeLayout.CENTER_VERTICAL);
				if (AppSettings.languageType != CellDocument.LANGUAGE_ARABIC)
					lParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				else
					lParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				// With an ad shown the bottom margin is tripled, for example 24 to 72, to clear
				// it.
				if (adVisible)
					marginBottom *= 3;
			}
			
			lParams.setMargins(0, 0, margin, marginBottom);
		}
		 
		sideToolbar.setLayoutParams(lParams);
	}
	
	/**
	 * Only switches between general and pen mode; in edit mode nothing changes.
	 */
	void updatePenPanel(boolean visible) {
		
		if (visible) {
			if (mode == MODE_GENERAL)
				showPenPanel();
		}
		else if (mode == PaperActivity.MODE_PEN) 
			hidePenPanel();
	}
	
	/**
	 * Places the ad at the bottom and the paper between the toolbar and the ad; on phones it also
	 * lays out the side toolbar.
	 */
	private void layoutPaper(boolean landscape, boolean tablet) {
	
		int itemHeight  = UiHelper.itemHeight;		
		int dividerHeight = UiHelper.dividerHeight;
		
		int adHeight = 0;
		if (null != adView) {
			adHeight =  UiHelper.buttonHeight; 
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, adHeight);
			// In landscape the ad is left-aligned, and on the smallest size class it is shifted
			// left by a quarter of the screen width.
			if (landscape) {
				layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				if (UiHelper.sizeClass == 0)
					layoutParams.setMargins(-UiHelper.screenWidth/4, 0, 0, 0);
			} else
				layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);			
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			adView.setLayoutParams(layoutParams);
		}
		 
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		
		// The top margin clears the toolbar and divider; the bottom margin clears the ad, or is 0
		// without one.
		params.setMargins(0, itemHeight + dividerHeight, 0, adHeight);
		paperView.setLayoutParams(params);
		
		// On tablets the side toolbar is a child of the toolbar, so it is not laid out here.
		if (!tablet) {			
			layoutToolbar(sideLayout, landscape, false, adView != null);
		}
	}	

	
	/**
	 * In picker mode (widgetId -1) a non-empty note is returned as an exported image URI. A
	 * modified note otherwise starts a background save and stays open. An empty note that has a
	 * file asks whether to delete it. Everything else copies to the clipboard and finishes.
	 */
	private void handleBack() {
		
		final PaperView view = paperView;
		if (view.getLength() > 0) {
			if (widgetId == -1) {
				Uri uri = view.exportImage(this);
				setResult(RESULT_OK, new Intent().setData(uri));
				finish();
				return;
			} else 
				if (saveIfNeeded(true))
					return;
		} else if (fileName != null) {
			showDeleteDialog(false);
			return;
		}
		
		// Reached for an unmodified note, or an empty note without a file name, so the clipboard
		// copy is made before finishing.
		view.copyToClipboard(getApplicationContext());
		finishWithResult();
		
	}	
	
	/**
	 * Before finishing, refreshes a home widget whose stored state no longer matches the note
	 * file, starts a sync when stored credentials exist, and returns the note path when it was
	 * edited.
	 */
	final void finishWithResult() {
		
		if (widgetId > 0) {
			Context context = getApplicationContext();
			String filePath = getFilePath();
			// Only a widget note (widgetId above 0) is checked; picker mode and notes opened from
			// a path skip this block.
			if (HomeActivity.isWidgetOutdated(this, widgetId, filePath)) {				
				NoteWidgetProviderBase.updateWidget(context, widgetId, workPath, 
					fileName, HomeActivity.getWidgetIsDirectory(context, widgetId));
				// The file's modification time is stored so a later check can tell whether the
				// widget shows the current file.
				long modified = new File(getFilePath()).lastModified();
				HomeActivity.saveWidgetUpdated(context, widgetId, modified);
			}
			if (DropboxCargadorService.hasStoredCredentials(context)) {
				DropboxCargadorService.startSync(context);
			}
		}			
		// The extras use the same keys that onCreate reads from the starting intent.
		if (resultCode == RESULT_FILE_EDITED) {
			Bundle bundle = new Bundle();
			bundle.putString("WrkPth", workPath);
			bundle.putString("FlNe", fileName);
			Intent intent = new Intent();
			intent.putExtras(bundle);
			setResult(RESULT_FILE_EDITED, intent);
		}
		finish();
	}
	
	/**
	 * Asks the camera app to write a photo into DCIM/Camera under a name like
	 * GW-yyyyMMdd-HHmmss.JPG; onActivityResult picks it up through captureUri.
	 */
	private void captureImage() {
		
		// 9999 marks an image request as outstanding so the camera key and image button do not
		// start a second one; onActivityResult sets it back to 0.
		pendingAction = 9999;
		
		String tmpPath = Environment.getExternalStorageDirectory() + File.separator + "DCIM"
				+ File.separator + "Camera";
		
		if (!FileUtils.dirExists(tmpPath))
			FileUtils.makeDir(tmpPath);
		
		// The timestamp keeps each capture name unique to the second.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd-HHmmss");
		String str = dateFormat.format(new Date());
		tmpPath += (File.separator + "GW-" + str + ".JPG"); 
		File file = new File(tmpPath);
		captureUri = Uri.fromFile(file);
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, captureUri);
        startActivityForResult(intent, REQUEST_CAMERA_CAPTURE);
	}

	/**
	 * Deletes media store images titled "My temp writing" that were added more than 12 hours ago;
	 * onCreate calls it on each start.
	 */
	public static void deleteTempImages(Context context) {
		
		// DATE_ADDED is in seconds, so 43200 is 12 hours subtracted from the current time in
		// seconds.
		String where = String.format("%s='%s' AND %s < %d", MediaStore.Images.Media.TITLE,
				"My temp writing", MediaStore.Images.Media.DATE_ADDED, 
				System.currentTimeMillis()/1000 - 43200);
		// A RuntimeException from the content resolver is swallowed so cleanup never stops
		// startup.
		try {
			context.getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				where, null);
		} catch (RuntimeException re) {}
	}

	/**
	 * Asks whether to delete the note; Delete goes to DeleteConfirmListener. With toFinish set,
	 * Cancel and dismissing the dialog also finish the activity; otherwise Cancel only closes it.
	 */
	private void showDeleteDialog(boolean toFinish) {
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		builder.setTitle(R.string.btn_delete);
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setMessage(R.string.message_file_changed);
		builder.setPositiveButton(R.string.btn_delete, new DeleteConfirmListener(this));
		builder.setNegativeButton(android.R.string.cancel, 
				toFinish? new FinishClickListener(this)
				: null);
		
		AlertDialog dialog = builder.create();
		if (toFinish)
			dialog.setOnCancelListener(new FinishCancelListener(this));
		dialog.show();
	}
	
	/**
	 * Builds a Google ads AdView, 320 by 50 on phones and 728 by 90 on tablets, starts loading an
	 * ad, and stores the view in adView.
	 */
	private View createAd(String appId) {
		
		int adWidth = 320;
		int adHeight = 50;
			
		boolean isTablet = UiHelper.sizeClass >= 2;
		if (isTablet) {
			adWidth = 728;
			adHeight = 90;
		}
		
		AdView view = new AdView(this, new AdSize(adWidth, adHeight), appId);
		AdRequest request = new AdRequest();
		// On an even millisecond value, about half of the calls, the request gets an extra keyword
		// from resources.
		boolean alternative = 0 == System.currentTimeMillis() % 2;
		if (alternative) {
			request.addKeyword(getString(R.string.ad_void));
		}
		view.loadAd(request);
		this.adView = view;
		return view;
	}
	
	/**
	 * Fills contentLayout with the write area and the two commit buttons for the given
	 * orientation. The orientation is kept as the layout's id, so a repeat call for the same
	 * orientation does nothing.
	 */
	private void layoutWriteArea(int orientation) {
		
		final RelativeLayout contentLayout = this.contentLayout;
		final WriteAreaView writing = writeArea;
		
		int oriViewId = contentLayout.getId();
		if (oriViewId != orientation) {
			
			int size = UiHelper.itemHeight;
			
			// Old children are removed before the new set is added, so the write area and buttons
			// are never added twice.
			if (oriViewId != 0)
				contentLayout.removeAllViews();
			
			int pad = UiHelper.dpToPx(70);
			
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			// In portrait the write area stops pad plus one button above the bottom; with pad 105
			// and itemHeight 72 it leaves 177 px for the pen bar and side toolbar.
			if (orientation == Configuration.ORIENTATION_PORTRAIT) {
				params.setMargins(0, 0, 0, pad + size);
				contentLayout.addView(writing, params);
			}
			else {
				// In landscape the pen bar lives in the toolbar, so only one button height is left
				// free and the commit buttons sit right at the bottom (size becomes 0).
				params.setMargins(0, 0, 0, size);
				contentLayout.addView(writing, params);
				size = 0;
			}
			
			params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			params.setMargins(0, 0, 0, size);
			contentLayout.addView(leftButton, params);
			
			params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			params.setMargins(0, 0, 0, size);
			contentLayout.addView(rightButton, params);
			
			// the orientation is kept as id to skip relayouts
			contentLayout.setId(orientation);
		}
	}	
	
	/**
	 * Phone layout: all buttons go into the top toolbar in this left-to-right order, contentLayout
	 * is placed below the toolbar and divider, and the side toolbar is added to the root.
	 */
	private void layoutPhoneToolbar(int orientation) {
		LinearLayout bar = toolbar;
		
		int buttonSize = UiHelper.itemHeight;
		
		bar.addView(undoButton, buttonSize, buttonSize);
		bar.addView(menuButton, buttonSize, buttonSize);
		bar.addView(imageButton, buttonSize, buttonSize);
		bar.addView(selectButton, buttonSize, buttonSize);
		bar.addView(keepScreenButton, buttonSize, buttonSize);			
		bar.addView(backButton, buttonSize, buttonSize);
		bar.addView(modeButton, buttonSize, buttonSize);
		bar.addView(editButton, buttonSize, buttonSize);
		
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		// The top margin equals the toolbar height plus the divider, matching the paper's top
		// margin in layoutPaper.
		params.setMargins(0, buttonSize + UiHelper.dividerHeight, 0, 0);
		contentLayout.setLayoutParams(params);

		RelativeLayout root = rootLayout;
		root.addView(sideLayout);
	}	
		
	/**
	 * Exports the paper as a JPEG and sends it. With a package name the intent goes straight to
	 * that app with the note path as an extra; without one a chooser is shown.
	 */
	private void shareImage(String packageName) {

		if (FileUtils.isExternalStorageAvailable()) {
			final PaperView view = paperView;
			Uri uri = view.exportImage(this);
			if (uri != null) {
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("image/jpeg");
				intent.putExtra(Intent.EXTRA_STREAM, uri);
				// The "GenialWriting" extra gives the target app the path of the note file.
				if (null != packageName) {
					intent.putExtra("GenialWriting", getFilePath());
					intent.setPackage(packageName);
					startActivityForResult(intent, REQUEST_SHARE_IMAGE);
				} else
					startActivityForResult(Intent.createChooser(intent, ""),
						REQUEST_SHARE_IMAGE);
			}
		} else
			showToast(R.string.storage_not_found);
	}
	
	/**
	 * Phone edit layout: the write area is arranged first, the paper stops taking touches, and the
	 * pen bar goes to the bottom of contentLayout in portrait or to the start of the toolbar in
	 * landscape.
	 */
	private void setupPenBar(int orientation) {
		
		boolean inPortrait = orientation == Configuration.ORIENTATION_PORTRAIT;
		
		layoutWriteArea(orientation);		
		
		// The paper is disabled so strokes reach only the write area; exitEditMode turns it back
		// on.
		paperView.setEnabled(false);
		LinearLayout penPanel = penBar;
		RelativeLayout.LayoutParams params;
		if (inPortrait) {
			params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.CENTER_HORIZONTAL);
			params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			contentLayout.addView(penPanel, params);
		} else {
			LinearLayout bar = toolbar;
			bar.addView(penPanel, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					UiHelper.itemHeight));
		}
		
		// The side toolbar is laid out as an edit-mode row after the pen bar is placed.
		layoutToolbar(sideLayout, UiHelper.screenWidth > UiHelper.screenHeight, true, adView != null);	
	}
	
	/**
	 * Positions are 1 to 3. Tapping the width that is already selected opens a dialog to change
	 * its value; any other position becomes selected and sets the pen width at once.
	 */
	private void selectPenWidth(int position) {

		// penWidths is indexed from 0, so position 2 reads penWidths[1].
		final int width = AppSettings.penWidths[position - 1];		

		if (position == AppSettings.penWidthIndex) {
			PenWidthDialog widthDialog = new PenWidthDialog(this, width);
			widthDialog.setOnCancelListener(new PenWidthCancelListener(this));
			widthDialog.show();
		} else {
			AppSettings.penWidthIndex = position;
			final WriteAreaView writing = writeArea;
			writing.setPenWidth(width);
		}
	}
	
	/**
	 * Works like selectPenWidth: a second tap on the selected colour opens the colour picker and
	 * any other tap switches colour.
	 */
	private void selectPenColor(int position) {

		final int color = AppSettings.penColors[position - 1];

		if (position == AppSettings.penColorIndex) {
			boolean visible = (mode == MODE_PEN);
			ColorPickerDialog colorPickerDialog = new ColorPickerDialog(this, colorListener);
			// The dismiss listener is told whether the soft keyboard was shown so it can restore
			// it; in pen mode it is hidden before the picker opens.
			colorPickerDialog.setOnDismissListener(new KeyboardOnDismissListener(this, visible));
			if (visible)
				paperView.setSoftKeyboard(this, false);
			colorPickerDialog.show();
		} else {
			AppSettings.penColorIndex = position;
			final WriteAreaView writing = writeArea;
			writing.setPenColor(color);
		}

	}
	
	private void startCloudTask(int action) {
		pendingPath = null;
		// Menu ids are passed straight in as the action, so MENU_ID_SAVE_AS (2) equals
		// OPERATION_MOVE and is treated as a move, while MENU_ID_DROPBOX (6) is treated as a
		// copy everywhere pendingAction is compared.
		pendingAction = action;
		// the picker starts from the editor's work path
		FolderPickerDialog picker = new FolderPickerDialog(this, workPath, cloudListener);
		picker.setTitle(action == OPERATION_MOVE? R.string.dropbox_save_as
			: R.string.dropbox_save_copy_as);
		// Cancelling the folder picker goes to SaveCancelListener.
		picker.setOnCancelListener(new SaveCancelListener(this));
		picker.show();
	}
	
	
	/**
	 * Drops a pending spinner show and context menu, and hides the spinner.
	 */
	protected void cancelPendingTasks() {
		handler.removeMessages(MSG_SHOW_PROGRESS);
		handler.removeMessages(MSG_SHOW_CONTEXT_MENU);
		progressBar.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * The note's full path is workPath joined with fileName, so both must be set before it is
	 * used.
	 */
	public final String getFilePath() {
		return AppSettings.joinPath(workPath, fileName);
	}
	
	/**
	 * Safe to call when no dialog is showing; clearing the field lets runBackgroundTask start the
	 * next task.
	 */
	public void dismissProgress() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}
	
	/**
	 * Creates every control with its id and click listener, fills the pen panel with three width
	 * and three colour buttons, and marks the buttons stored in AppSettings as selected. onCreate
	 * calls it before any layout method.
	 */
	protected void buildViews() {
		
		// The paper and write area report state changes back to this activity through their
		// listener objects.
		paperView = new PaperView(this, new PaperVisibilityUpdater(this));
		WriteAreaView writing = new WriteAreaView(this, new PaperUiStateListener(this));	
		writeArea = writing;
		
		LinearLayout mainBar = new LinearLayout(this);
		mainBar.setGravity(Gravity.BOTTOM | Gravity.RIGHT);
		toolbar = mainBar;
		
		RelativeLayout contentView = new RelativeLayout(this);
		contentLayout = contentView;
		
		ImageView imgView = new ImageView(this);
		imgView.setId(BUTTON_LEFT);
		imgView.setImageResource(R.drawable.ic_left);
		imgView.setOnClickListener(this);
		leftButton = imgView;
		
		imgView = new ImageView(this);
		imgView.setId(BUTTON_RIGHT);
		imgView.setImageResource(R.drawable.ic_right);
		imgView.setOnClickListener(this);
		rightButton = imgView;
		
		imgView = new ImageView(this);
		imgView.setId(BUTTON_TOGGLE);
		imgView.setImageResource(R.drawable.ic_arrow_right);		
		imgView.setOnClickListener(this);
		toggleButton = imgView;
		
		LinearLayout penPanel = new LinearLayout(this);
		penPanel.setGravity(Gravity.CENTER_HORIZONTAL);
		penPanel.setOrientation(LinearLayout.HORIZONTAL);
		penPanel.setClickable(true);		
		penBar = penPanel;
		
		PenWidthButton penButton;
		ColorButton colorButton;
		
		// optionTipBitmap is decoded in onCreate before buildViews, so every pen and colour button
		// gets the same tip icon.
		Bitmap tipIcon = optionTipBitmap;
		
		for (int i = 0; i < 3; i++) {
			penButton = new PenWidthButton(this);
			penButton.setOptionTipIcon(tipIcon);
			penButton.setPenWidth(AppSettings.penWidths[i]);
			penButton.setId(BUTTON_PEN_WIDTH_1 + i);
			penButton.setOnClickListener(this);
			penWidthButtons[i] = penButton;
			
			colorButton = new ColorButton(this);
			colorButton.setOptionTipIcon(tipIcon);
			colorButton.setColor(AppSettings.penColors[i]);
			colorButton.setId(BUTTON_PEN_COLOR_1 + i);
			colorButton.setOnClickListener(this);
			colorButtons[i] = colorButton;
		}
		
		int buttonSize = UiHelper.itemHeight;
		
		// Widths come first, so the pen panel shows three width buttons followed by three colour
		// buttons.
		final PenWidthButton[] penWidthButtons = this.penWidthButtons;
		for (PenWidthButton button : penWidthButtons) {
			penPanel.addView(button, buttonSize, buttonSize);
		}
		final ColorButton[] colorButtons = this.colorButtons;
		for (ColorButton button : colorButtons) {
			penPanel.addView(button, buttonSize, buttonSize);		
		}
		
		imgView = new ImageView(this);
		imgView.setId(BUTTON_SELECT);
		imgView.setImageResource(R.drawable.ic_select);
		imgView.setOnClickListener(this);
		selectButton = imgView;
		
		imgView = new ImageView(this);
		imgView.setId(BUTTON_IMAGE);
		imgView.setImageResource(R.drawable.ic_image);
		imgView.setOnClickListener(this);
		imageButton = imgView;
		
		imgView = new ImageView(this);		
		imgView.setId(BUTTON_MODE);
		imgView.setImageResource(R.drawable.ic_pen);
		imgView.setOnClickListener(this);
		modeButton = imgView;
			
		
		imgView = new ImageView(this);		
		imgView.setId(BUTTON_EDIT);
		imgView.setImageResource(R.drawable.ic_edit);
		imgView.setOnClickListener(this);		
		editButton = imgView;
		
		imgView = new ImageView(this);		
		imgView.setId(BUTTON_BACK);
		imgView.setImageResource(R.drawable.ic_back);
		imgView.setOnClickListener(this);
		// Back and keep-screen stay hidden until enterEditMode shows them.
		imgView.setVisibility(View.GONE);
		backButton = imgView;
		
		imgView = new ImageView(this);		
		imgView.setId(BUTTON_KEEP_SCREEN);
		imgView.setImageResource(R.drawable.ic_lamp);
		imgView.setOnClickListener(this);
		imgView.setSelected(AppSettings.keepScreenOn);
		// The keep-screen button's selected state mirrors AppSettings.keepScreenOn.
		imgView.setVisibility(View.GONE);
		keepScreenButton = imgView;		
		
		imgView = new ImageView(this);		
		imgView.setId(BUTTON_MENU);
		imgView.setImageResource(R.drawable.ic_menu);
		imgView.setOnClickListener(this);
		menuButton = imgView;		
		
		imgView = new ImageView(this);		
		imgView.setId(BUTTON_UNDO);
		// Undo starts invisible but still takes its slot in the toolbar.
		imgView.setVisibility(View.INVISIBLE);
		imgView.setImageResource(R.drawable.ic_undo);
		imgView.setOnClickListener(this);
		undoButton = imgView;
		
		// Arabic notes use mirrored backspace and newline icons.
		boolean inLeft = AppSettings.languageType != CellDocument.LANGUAGE_ARABIC;	
		
		LinearLayout sideToolbar = new LinearLayout(this);
		sideToolbar.setGravity(Gravity.TOP);
		sideToolbar.setClickable(true);		
		sideToolbar.setBackgroundResource(R.drawable.eraser_bg);
		sideLayout = sideToolbar;
		
		imgView = new ImageView(this);		
		imgView.setId(BUTTON_BACKSPACE);
		imgView.setImageResource(inLeft? R.drawable.ic_backspace
				: R.drawable.ic_backspace_left);
		imgView.setOnClickListener(this);
		backspaceButton = imgView;
		
		imgView = new ImageView(this);		
		imgView.setId(BUTTON_NEWLINE);
		imgView.setImageResource(inLeft? R.drawable.ic_newline
				: R.drawable.ic_newline_left);
		imgView.setOnClickListener(this);
		newlineButton = imgView;
		
		imgView = new ImageView(this);		
		imgView.setId(BUTTON_SPACE);
		imgView.setImageResource(R.drawable.ic_spacebar);
		imgView.setOnClickListener(this);
		spaceButton = imgView;
				
		// Stored indexes are 1-based; with penWidthIndex 2 the second button is checked, and a
		// value outside 1 to 3 leaves every button unchecked.
		int index = AppSettings.penWidthIndex - 1; 
		if (index >= 0 && index < 3) {
			penWidthButtons[index].setChecked(true);
			writing.setPenWidth(AppSettings.penWidths[index]);
		}
		
		index = AppSettings.penColorIndex - 1; 
		if (index >= 0 && index < 3) {
			colorButtons[index].setChecked(true);
			writing.setPenColor(AppSettings.penColors[index]);
		}
		
	}	
	
	/**
	 * Returns a file system path for a file Uri, or the DATA column from the content resolver for
	 * any other scheme, and null for a null Uri, an empty scheme, a missing column or an empty
	 * cursor.
	 */
	public String getPathFromUri(Uri uri) {
		
		if (uri != null) {
			String scheme = uri.getScheme();
			if (scheme != null && !scheme.equals("")) {
				String path = null;
				// A file Uri already holds the path.
				if (scheme.equals("file"))
					path = uri.getPath();
				else {
					String[] projection = { MediaStore.Images.Media.DATA };
					// managedQuery ties the cursor to the activity's lifecycle.
					Cursor cursor = managedQuery(uri, projection, null, null, null);
					int colIndex = -1;
					try {
						colIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
					} catch (IllegalArgumentException e) {
						Log.d(TAG, "getColumnIndexOrThrow IllegalArgumentException");
					}
					// colIndex stays -1 if getColumnIndexOrThrow failed, so the read is skipped
					// and null is returned.
					if (colIndex >= 0 && cursor.moveToFirst())
						path = cursor.getString(0);
				}
				return path;
			}
		}			
		
		return null;
	}	
	
	/**
	 * Shows a progress dialog titled for the task and runs the task on a new thread. An unknown
	 * id, or a dialog still open from an earlier task, starts nothing.
	 */
	protected void runBackgroundTask(int taskId, Uri fileUri) {
		
		Runnable task = null;
		
		int titleId = 0;
		
		switch (taskId) {
			case TASK_UPDATE_CURSOR_POSITION:
				titleId = R.string.progress_sync_notes;
				task = new CursorRestoreTask(this);
				break;
			case TASK_SAVE_AND_FINISH:
				titleId = R.string.progress_work_notes;
				task = new SaveAndFinishTask(this);
				break;
			case TASK_SAVE_TO_STORAGE:
				// The title tells a move (OPERATION_MOVE) from a copy, using the same
				// pendingAction test as saveToStorage.
				titleId = (pendingAction == OPERATION_MOVE?
					R.string.cloud_merge_note : R.string.cloud_open_note);
				task = new SaveToStorageTask(this);
				break;
			case TASK_IMPORT_URI:
				titleId = R.string.progress_import_note;
				task = new LoadUriTask(this, fileUri);
				break;
		}
		
		// progressDialog acts as a busy flag, so only one background task runs at a time.
		if (null != task && progressDialog == null) {
			String title = getString(titleId);
			progressDialog = ProgressDialog.show(this, title, getString(R.string.progress_wait), true);			
			new Thread(task).start();
		}
	}	
	
	/**
	 * Opens the system image picker and also passes a temp JPEG file as output; onActivityResult
	 * falls back to that file when the picker returns no Uri.
	 */
	public void pickImage() {
		
        String tmpPath = LicenseHelper.getStoragePath() + File.separator + "TmpImage.jpg";
        Intent it = new Intent(Intent.ACTION_GET_CONTENT, null);
        it.setType("image/*");
        
        // Stored in captureUri so it survives a restart through onSaveInstanceState.
        captureUri = Uri.fromFile(new File(tmpPath));
        it.putExtra(MediaStore.EXTRA_OUTPUT, captureUri);
        it.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.name());	        
        try {
       		startActivityForResult(it, REQUEST_LOAD_IMAGE);
        } catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}
	}	
	
	/**
	 * Moves the strokes drawn in the write area into the paper as a bitmap and clears the canvas;
	 * with nothing drawn (null bitmap) nothing changes.
	 */
	public void commitImage() {		
		cancelAutoHide();		
		final WriteAreaView writing = writeArea;
		Bitmap bitmap = writing.getStrokeBitmap();
		if (null != bitmap) {
			final PaperView view = paperView;
			view.insertBitmap(bitmap);
			writing.resetCanvas();
		}
	}

	/**
	 * When the write buttons are showing, Back only clears the current strokes; a second press, or
	 * one with the buttons hidden, leaves edit mode.
	 */
	public void exitOrCancel() {		
		cancelAutoHide();		
		final WriteAreaView writing = writeArea;
		if (leftButton.isShown())
			writing.resetCanvas();
		else
			exitEditMode();
	}
	
	/**
	 * Restarts the auto-hide timer only while the write buttons are showing; autoHideDelay is in
	 * seconds, so 1.5 gives 1500 ms.
	 */
	public void scheduleAutoHide() {
		if (AppSettings.autoHide && leftButton.isShown()) {
			handler.removeMessages(MSG_HIDE_CONTROLS);
			handler.sendEmptyMessageDelayed(MSG_HIDE_CONTROLS, (int)(AppSettings.autoHideDelay*1000));
		}
	}
	
	/**
	 * Safe to call with no timer pending.
	 */
	public void cancelAutoHide() {
		if (AppSettings.autoHide)
			handler.removeMessages(MSG_HIDE_CONTROLS);
	}
		
	
	/**
	 * Decodes the image at the Uri and posts it to the handler as MSG_IMAGE_LOADED. A resolvable
	 * file path also yields its EXIF orientation; other Uris are decoded from the stream with
	 * orientation 0.
	 */
	protected void loadImage(Uri uri) {		
		
		String path = getPathFromUri(uri);
        
        Bitmap image;
        int attrOri = 0;
        
        if (null != path) {
        	image = UiHelper.decodeSampledFile(path);
        	ExifInterface exif = null;
			try {			
	        	exif = new ExifInterface(path);
			} catch (IOException e) {
				e.printStackTrace();
			}
        	// An unreadable EXIF block gives ORIENTATION_UNDEFINED rather than an error.
        	attrOri = exif != null ? exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 
        		ExifInterface.ORIENTATION_UNDEFINED) : ExifInterface.ORIENTATION_UNDEFINED;
        } else {
        	// A decode failure leaves image null, and the null bitmap is still posted.
        	try {
				image = UiHelper.decodeSampledUri(this, uri);
			} catch (IOException e) {
				e.printStackTrace();
				image = null;
			}
        }
        
        // The bitmap goes in obj and the orientation in arg1.
        handler.sendMessage(Message.obtain(null, MSG_IMAGE_LOADED, attrOri, 0, image));
		
	}
	
	/**
	 * Moves the spinner so it is centred on x with its top at y, and shows it after 200 ms unless
	 * cancelPendingTasks drops the message first.
	 */
	protected void showProgressAt(int x, int y) {
		ProgressBar progressBar = this.progressBar;
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) progressBar.getLayoutParams();
		// With x at 300 and a 48 px spinner the left margin is 276.
		params.setMargins(x - progressBar.getWidth()/2, y, 0, 0);
		progressBar.setLayoutParams(params);
		handler.sendEmptyMessageDelayed(MSG_SHOW_PROGRESS, 200);
	}
	
	/**
	 * Writes the note only when the document is marked modified and returns that flag. With
	 * userPrompt it starts the save-and-finish task; without it, it saves on the calling thread
	 * and queues the file for upload.
	 */
	protected boolean saveIfNeeded(boolean userPrompt) {
		
		final PaperView view = paperView;
		boolean modified = view.document.modified;
		if (modified) {
			
			// A new note gets a timestamp-based name with the .ZGW suffix that saveToStorage
			// expects.
			if (null == fileName) 
				fileName = view.getTimestampName() + ".ZGW";
			 
			// Marks the result as edited so finishWithResult returns the path to the caller.
			resultCode = RESULT_FILE_EDITED;
			if (userPrompt)
				runBackgroundTask(TASK_SAVE_AND_FINISH, null);
			else {
				view.copyToClipboard(getApplicationContext());
				// The upload is queued only when saveDocument returns 1.
				if (1 == view.saveDocument(getFilePath())) {
					DropboxCargadorService.queueUpload(this, getFilePath());				
				}
			}
		} 
		
		// handleBack returns early when this is true, because the background task ends the
		// activity.
		return modified;
	}
	
	// Sensor Event handler
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {		
	}

	// Activity event handler
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {		
		
		// Any result ends the outstanding image request, so the camera key and image button work
		// again.
		pendingAction = 0;
		if (resultCode == RESULT_OK) {
			System.gc();
			switch (requestCode) {
				case REQUEST_LOAD_IMAGE:
					if (data != null) {
						Uri uri = data.getData();
						// Some pickers return no Uri and write to the supplied output file
						// instead, so captureUri is used in its place.
						if ((null == uri || uri.toString().length() == 0) 
							&& captureUri != null) {
							Log.i(TAG, "Change mUriInsertImg = " + captureUri.toString());
							uri = captureUri;
							captureUri = null;
						}
						// The 200 ms delay hands the Uri to the handler rather than loading it
						// inside this callback.
						if (uri != null)
							sendImageDelayed(uri, 200);
						else
							Log.e(TAG, "Url == null");
					}
					break;				
				case REQUEST_CAMERA_CAPTURE:
					if (null != captureUri) {
						// The camera wrote to captureUri, so that Uri is loaded whatever the
						// returned data holds.
						sendImageDelayed(captureUri, 200);
						captureUri = null;
					}
					break;
			}
		} else {
			// A cancelled or failed request drops the pending file target.
			captureUri = null;
		}
	}

	// UI event handler
	@Override
	public void onClick(View btn) {
		// Dispatches on the view id that buildViews gave each button.
		int action = btn.getId();
		switch (action) {
			case BUTTON_MODE: 
				// Asks for the soft keyboard unless already in pen mode, where it asks to hide it.
				paperView.setSoftKeyboard(this, mode != MODE_PEN);
				break;
			case BUTTON_EDIT: 
				if (mode == MODE_EDIT)
					exitEditMode();
				else
					enterEditMode();
				break;
			case BUTTON_SELECT: 
				final PaperView view = paperView;
				// Toggles selection mode on the paper and mirrors the state on the button.
				boolean selState = !view.selectMode;
				selectButton.setSelected(selState);
				if (selState)
					showToast(R.string.exit_select_text);
				view.setSelectMode(selState);
				break;
			case BUTTON_IMAGE: 
				// Ignored while an image request is already out.
				if (pendingAction != 9999) {
					pendingAction = 9999;
					pickImage();
				}
				break;
			case BUTTON_BACK: 
				exitOrCancel();
				break;		
			case BUTTON_KEEP_SCREEN: 
				// The new state is applied to the button, the paper and AppSettings together.
				boolean status = !keepScreenButton.isSelected();
				showToast(status? R.string.screen_alive_on : R.string.screen_alive_off);
				keepScreenButton.setSelected(status);
				paperView.setKeepScreenOn(status);
				AppSettings.keepScreenOn = status;
				break;	
			case BUTTON_MENU: 
				// The same button opens the auto input dialog in edit mode and the pen settings
				// otherwise.
				if (mode == MODE_EDIT)
					showAutoInputDialog();
				else
					showSettingsDialog();
				break;
			case BUTTON_UNDO: 
				paperView.undo();
				break;
			case BUTTON_BACKSPACE: 
				paperView.backspace();
				break;			
			case BUTTON_SPACE: 
				paperView.insertSpace();
				break;
			case BUTTON_NEWLINE: 
				paperView.insertNewline();
				break;
			// Both write buttons commit the current strokes to the paper.
			case BUTTON_LEFT:
			case BUTTON_RIGHT:
				commitImage();
				break;
			case BUTTON_TOGGLE:	
				cancelAutoHide();
				// When the write area can scroll no further, the toggle hides.
				if (!writeArea.updateScroll())
					toggleButton.setVisibility(View.INVISIBLE);
				break;
			// Each width and colour case checks its own button, unchecks the other two, applies
			// the choice and restarts auto-hide.
			case BUTTON_PEN_WIDTH_1:
				cancelAutoHide();
				penWidthButtons[0].setChecked(true);
				penWidthButtons[1].setChecked(false);
				penWidthButtons[2].setChecked(false);
				selectPenWidth(1);
				scheduleAutoHide();
				break;
			case BUTTON_PEN_WIDTH_1 + 1:
				cancelAutoHide();
				penWidthButtons[1].setChecked(true);
				penWidthButtons[2].setChecked(false);
				penWidthButtons[0].setChecked(false);
				selectPenWidth(2);
				scheduleAutoHide();
				break;
			case BUTTON_PEN_WIDTH_1 + 2:
				cancelAutoHide();
				penWidthButtons[2].setChecked(true);
				penWidthButtons[1].setChecked(false);
				penWidthButtons[0].setChecked(false);
				selectPenWidth(3);
				scheduleAutoHide();
				break;
			case BUTTON_PEN_COLOR_1:
				cancelAutoHide();
				colorButtons[0].setChecked(true);
				colorButtons[2].setChecked(false);
				colorButtons[1].setChecked(false);
				selectPenColor(1);
				scheduleAutoHide();
				break;
			case BUTTON_PEN_COLOR_1 + 1:
				cancelAutoHide();
				colorButtons[1].setChecked(true);
				colorButtons[0].setChecked(false);
				colorButtons[2].setChecked(false);
				selectPenColor(2);
				scheduleAutoHide();
				break;
			case BUTTON_PEN_COLOR_1 + 2:
				cancelAutoHide();
				colorButtons[2].setChecked(true);
				colorButtons[0].setChecked(false);
				colorButtons[1].setChecked(false);
				selectPenColor(3);
				scheduleAutoHide();
				break;
		}
	}
	
	// Event handler
	@Override
	public void onConfigurationChanged(Configuration newConfig) { 
		// Metrics are refreshed first because every layout method below reads UiHelper sizes.
		UiHelper.initMetrics(
			getApplicationContext());				
		layoutPaper(UiHelper.screenWidth > UiHelper.screenHeight, UiHelper.sizeClass >= 2);
		
		final PaperView view = paperView; 
		view.onOrientationChanged(UiHelper.screenWidth);
		// Edit mode is rebuilt by leaving and re-entering it, since its layout depends on
		// orientation.
		if (mode == MODE_EDIT) {			
			exitEditMode();
			enterEditMode();
		}
		
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		// Startup reads the note source from saved state, from a GET_CONTENT request (picker mode)
		// or from intent extras, then builds the views and lays them out for the current device
		// and orientation.
		super.onCreate(savedInstanceState);
		
		Context context = getApplicationContext();
		// Old temporary images are removed before anything else.
		PaperActivity.deleteTempImages(context);
		
		AppSettings.loadSettings(context);
		Intent intent;
		Bundle bundle;
		// A restart restores every value that onSaveInstanceState wrote; missing keys give 0,
		// which matches RESULT_CANCELED for the result code.
		if (savedInstanceState != null) {
			bundle = savedInstanceState;
			widgetId = bundle.getInt("appWidgetId", 0);
			resultCode = bundle.getInt("RstCd", 0);			
			savedPosition = bundle.getInt("CurPos", 0);
			workPath = bundle.getString("WrkPth");
			fileName = bundle.getString("FlNe");			
			String uriStr = bundle.getString("CapUri");
			if (null != uriStr) {
				captureUri = Uri.parse(uriStr);
				Log.v(TAG, "Uri.parse : " + uriStr);
			}
			// The license state is taken from saved state instead of being checked again.
			LicenseHelper.licensed = bundle.getBoolean("PdTmp", false);
		} else {
			intent = getIntent();
			String action = intent.getAction();
			// A GET_CONTENT request puts the editor in picker mode, where Back returns an image
			// Uri.
			if (Intent.ACTION_GET_CONTENT.equals(action)) {
				widgetId = -1;
			} else {			 
				bundle = intent.getExtras();
				// INVALID_APPWIDGET_ID is 0, so a start without a widget id reads the note path
				// from the extras.
				widgetId = bundle.getInt("appWidgetId", AppWidgetManager.INVALID_APPWIDGET_ID);
				if (widgetId == 0) {
					workPath = bundle.getString("WrkPth");
					fileName = bundle.getString("FlNe");
				} else {
					
					// Widget notes check the license and create a BillingManager only while still
					// unlicensed.
					if (!LicenseHelper.licensed)
						LicenseHelper.checkLicense(this);
					if (!LicenseHelper.licensed)
						billing = new BillingManager(this);

					// Widget notes start from RESULT_CANCELED until an edit is saved.
					resultCode = RESULT_CANCELED;
					
					workPath = HomeActivity.getWidgetPath(this, widgetId);					
					fileName = HomeActivity.getWidgetFilename(this, widgetId);
					
					// If the widget's note file is gone, the widget is reset to a plain layout and
					// the activity finishes at once.
					if (!FileUtils.fileExists(getFilePath())) {
						
						AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
						int viewId = R.layout.widget_executor;
						RemoteViews widgetViews = new RemoteViews(getPackageName(), viewId);
						appWidgetManager.updateAppWidget(widgetId, widgetViews);
						
						finish();
						return;
					}
				}
			}
		}
		
		Resources resources = getResources();
		// PhotoItem keeps this stamp bitmap in shared state, and releaseViews clears it again.
		Bitmap photoTag = BitmapFactory.decodeResource(resources, R.drawable.ic_check);
		PhotoItem.setStamp(photoTag);
		optionTipBitmap = BitmapFactory.decodeResource(resources, R.drawable.ic_arrow_down_right);
				
		// buildViews must run before any layout step because those steps read the button fields.
		buildViews();
			
		int buttonSize = UiHelper.itemHeight;
		int orientation = resources.getConfiguration().orientation;
		boolean inLandscape = (orientation == Configuration.ORIENTATION_LANDSCAPE);
		
		RelativeLayout root = new RelativeLayout(this);
		rootLayout = root;
		// The default background shows until applyBackground replaces it.
		root.setBackgroundColor(Swatches.defaultBackground);
		
		RelativeLayout.LayoutParams params;
		
		LinearLayout mainBar = toolbar;		
		
		params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				buttonSize);		
		params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		root.addView(mainBar, params);
		
		divider = new View(this);
		params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				UiHelper.dividerHeight);
		params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		params.setMargins(0, buttonSize, 0, 0);
		root.addView(divider, params);
		
		// Ads are built only for unlicensed use; adView stays null otherwise and the layouts leave
		// no room for it.
		if (!LicenseHelper.licensed)
			adView = createAdView();
		
		if (adView != null)
			root.addView(adView, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					UiHelper.buttonHeight));
		
		root.addView(paperView);		
				
		boolean isTablet = UiHelper.sizeClass >= 2;
				
		// Tablets (sizeClass 2 or more) use layoutTabletControls; smaller devices use the phone
		// toolbar.
		if (isTablet)
			layoutTabletControls();
		else
			layoutPhoneToolbar(orientation);
		
		setContentView(root);
		
		// Runs after setContentView so the ad and paper get their final layout params.
		layoutPaper(inLandscape, isTablet);
		
		final ViewTreeObserver observer = root.getViewTreeObserver();
		// The global layout listener on the root watches layout changes, such as the soft keyboard
		// showing or hiding.
		observer.addOnGlobalLayoutListener(new KeyboardVisibilityListener(this, root));
		
		// The sensor manager is only stored here; onResume registers the listener.
		sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
	}
	
	@Override
	protected void onDestroy() {
		// Settings are written before the views are released.
		AppSettings.saveSettings(false, true);
		if (billing != null) {
			billing.close();
			billing = null;
		}
		sensorManager = null;
		// With the handler null, messages posted afterwards are no longer sent.
		handler = null;
		dismissProgress();
		releaseViews();
		LicenseHelper.toggleReceiver(this, false);
		// Only the Google ads view gets destroy(); another ad view is just dropped.
		if (adView instanceof AdView)
			((AdView)adView).destroy();
		adView = null;
		super.onDestroy();
		System.gc();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back leaves or clears edit mode, or runs handleBack; the camera key starts a capture
		// unless an image request is already out.
		boolean handled = true;
		
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (mode == MODE_EDIT)
				exitOrCancel();
			else
				handleBack();
		} else if (KeyEvent.KEYCODE_CAMERA == keyCode 
				&& pendingAction != 9999)
			captureImage();
		else
			handled = super.onKeyDown(keyCode, event);
		return handled;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Save-as and cloud copy both open the folder picker, with the menu id as the pending
		// action.
		int itemId = item.getItemId();
		boolean handled = true;
		
		switch (itemId) {
			case MENU_ID_SHARE:
				shareImage(null);
				break;
			case MENU_ID_SAVE_AS:
			case MENU_ID_DROPBOX:
				startCloudTask(itemId);
				break;
			case MENU_ID_DELETE:
				showDeleteDialog(false);
				break;
			case MENU_ID_CAMERA:
				captureImage();
				break;
			case MENU_ID_NOTIPO:
				openNotipo();
				break;
			default:
				handled = super.onOptionsItemSelected(item);
		}
		
		return handled;
	}

	@Override
	protected void onPause() {
		// Unregisters the accelerometer to match registerSensor in onResume.
		super.onPause();
		unregisterSensor();
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		// The menu is rebuilt each time it opens and stays empty outside general mode, so false is
		// returned and no menu shows.
		boolean handled = false;
		menu.clear();

		if (mode == MODE_GENERAL) {
			
			// Camera capture is offered except in picker mode.
			if (widgetId != -1)
				menu.add(0, MENU_ID_CAMERA, 0, "").setIcon(
						android.R.drawable.ic_menu_camera).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			// Items that need content appear only when the paper is not empty.
			if (paperView.getLength() > 0) {
				if (widgetId == 0)
					menu.add(0, MENU_ID_SAVE_AS, 0, R.string.dropbox_save_as)
							.setIcon(android.R.drawable.ic_menu_set_as);
				if (widgetId != -1) {
					menu.add(0, MENU_ID_DROPBOX, 0, R.string.dropbox_save_copy_as)
							.setIcon(R.drawable.ic_dropbox_copy);
					menu.add(0, MENU_ID_SHARE, 0, R.string.share_image)
							.setIcon(android.R.drawable.ic_menu_share);
					menu.add(0, MENU_ID_NOTIPO, 0, R.string.share_on_notipo)
							.setIcon(R.drawable.ic_list);
				}
			}
			// Delete and save-as are offered only for notes opened from a path (widgetId 0).
			if (widgetId == 0)
				menu.add(0, MENU_ID_DELETE, 0, R.string.btn_delete).setIcon(
						android.R.drawable.ic_menu_delete);
			handled = super.onPrepareOptionsMenu(menu);
		}
		
		return handled;
	}
	
	@Override
	protected void onResume() {
		// Starts accelerometer readings; paired with onPause.
		super.onResume();
		registerSensor();
	}

	// Save activity state when requested
	@Override
	protected void onSaveInstanceState(Bundle outState) {		
		// A modified note is saved inline here so a restarted activity can reopen it from workPath
		// and fileName.
		saveIfNeeded(false);		
		// RESULT_CANCELED is not written because a missing key already reads back as 0.
		if (resultCode != RESULT_CANCELED)
			outState.putInt("RstCd", resultCode);
		outState.putInt("appWidgetId", widgetId);
		outState.putInt("CurPos", paperView.getActiveCursor());
		outState.putString("WrkPth", workPath);
		outState.putString("FlNe", fileName);
		if (null != captureUri)
			outState.putString("CapUri", captureUri.toString());
		outState.putBoolean("PdTmp", LicenseHelper.licensed);
		super.onSaveInstanceState(outState);
	}	
	
	// Sensor event handler: shaking the device undoes the last change
	@Override
	public void onSensorChanged(SensorEvent event) {
		
		// Readings are ignored while the window lacks focus, for example under a dialog.
		if (hasWindowFocus() && event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
			
			long currTime = System.currentTimeMillis();
			float axisX = event.values[0];
			float axisY = event.values[1];
			
			// The first reading after start only records its values and time.
			if (lastShakeTime != 0) {
				
				// A reading 600 ms or more after the last one resets the count, so shakes must
				// follow each other quickly.
				if (currTime - lastShakeTime < 600) {
					
					float diffX = Math.abs(axisX - lastAccelX);
					float diffY = Math.abs(axisY - lastAccelY);
					
					// Four readings in a row that each change x or y by more than 3.5 from the
					// previous one push shakeCount to 4, which is above 3, so undo runs and the
					// count restarts.
					if (diffX > 3.5 || diffY > 3.5) {
						shakeCount++;
						
						if (shakeCount > 3) {
							shakeCount = 0;
							paperView.undo();	
						}
					} else if (shakeCount > 0) 
						shakeCount = 0;
					
				} else
					shakeCount = 0;
			}
			
			// Values and time are updated on every reading, so each shake is measured against the
			// reading right before it.
			lastAccelX = axisX;
			lastAccelY = axisY;
			lastShakeTime = currTime;
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		
		// The null check makes this block run once per activity instance: later onStart calls
		// after a stop skip the loading.
		if (progressBar == null) {
			ProgressBar progressSpinner = new ProgressBar(this);
			progressSpinner.setBackgroundResource(R.drawable.ic_circle);
			progressSpinner.setVisibility(View.INVISIBLE);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			rootLayout.addView(progressSpinner, params);
			progressBar = progressSpinner;
			// An existing note file is loaded through the cursor restore task, and a note name
			// without a file shows blank paper.
			if (null != fileName) {
				if (FileUtils.fileExists(getFilePath()))
					runBackgroundTask(TASK_UPDATE_CURSOR_POSITION, null);
			} else {
				// A new note starts from the clipboard text and opens straight into edit mode.
				final PaperView view = paperView;
				view.restoreFromClipboard();				
				if (mode == MODE_GENERAL)
					enterEditMode();
			}
		}
	}
	
	/**
	 * Toasts appear at the top left so they do not cover the write area.
	 */
	public void showToast(int resId) {
		Toast message = Toast.makeText(this, resId, 
				Toast.LENGTH_SHORT);
		message.setGravity(Gravity.TOP | Gravity.LEFT, 0, 0);
		message.show();		
	}

	/**
	 * Releases the views and bitmaps and clears the fields that refer to views, so the old layout
	 * is freed after onDestroy; calling it twice does no harm.
	 */
	protected void releaseViews() {
		if (paperView != null) {
			paperView.release();
			paperView = null;
		}
		
		if (optionTipBitmap != null) {
			optionTipBitmap.recycle();
			optionTipBitmap = null;
		}
		// Clears the stamp that onCreate set in PhotoItem.
		PhotoItem.setStamp(null);
		
		if (penBar != null) {
			penBar.removeAllViews();
			penBar = null;
		}
		
		if (rootLayout != null) {
			rootLayout.removeAllViews();
			rootLayout = null;
		}
		
		if (contentLayout != null) {
			contentLayout.removeAllViews();
			contentLayout = null;
		}
		
		if (toolbar != null) {
			toolbar.removeAllViews();
			toolbar = null;
		}
		
		if (writeArea != null) {
			writeArea.release();
			writeArea = null;
		}
		
		workPath = null;
		fileName = null;
		sideLayout = null;
		backspaceButton = null;
		newlineButton = null;
		spaceButton = null;
		modeButton = null;
		editButton = null;
		selectButton = null;
		imageButton = null;
		leftButton = null;
		rightButton = null;
		toggleButton = null;
		backButton = null;
		keepScreenButton = null;
		menuButton = null;
		undoButton = null;
				
		// Each button releases its own resources before its slot is cleared.
		for (int i=0; i<3; i++) {
			if (penWidthButtons[i] != null) {
				penWidthButtons[i].release();
				penWidthButtons[i] = null;
			}
			if (colorButtons[i] != null) {
				colorButtons[i].release();
				colorButtons[i] = null;
			}
		}
		
		cornerButtonTop = null;
		cornerButtonBottom = null;
		progressBar = null;
	}
}

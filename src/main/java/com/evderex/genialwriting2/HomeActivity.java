/*
 * Shows notebook folders and note files under a storage root, lets the user step into one folder
 * level, open notes in PaperActivity, and manage folders, paper style, Dropbox sync and
 * home-screen widgets. Two ZgwNotesListView instances share one ScrollView: loadFolder fills the
 * idle list, swaps the pair and keeps the other list holding the folder just left. The
 * ScrollView's id doubles as the resource id of its current background. When the launch intent
 * carries extras, the same screen configures an app widget, and selectNoteForWidget stores
 * per-widget keys in the "GW-Widget" preferences and finishes. onCreate must set rootPath and read
 * the widget intent before buildLayout and loadFolder, which depend on both.
 */
package com.evderex.genialwriting2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dropbox.client2.DropboxAPI;
import com.evderex.genialwriting2.billing.BillingManager;
import com.evderex.genialwriting2.dropbox.DropboxCargadorService;
import com.evderex.genialwriting2.dropbox.DropboxSettingActivity;
import com.evderex.genialwriting2.dropbox.SyncDatabase;
import com.evderex.genialwriting2.widget.NoteWidgetProviderBase;

import java.io.File;
import java.util.Arrays;

public final class HomeActivity extends Activity {
	private static final String TAG	= HomeActivity.class.getSimpleName();

	/**
	 * Storage root from LicenseHelper.getStoragePath(). Code tells root from a folder by comparing
	 * path lengths against this value, since folder paths are longer.
	 */
	String rootPath;
	/**
	 * Folder now shown. It stays null when external storage is missing, because onCreate then
	 * never calls loadFolder. onPrepareOptionsMenu relies on this to show no menu.
	 */
	String currentPath;
	/**
	 * Folder shown before the last loadFolder. loadFolder uses it to skip a reload when going back
	 * to the folder that otherNoteList still holds.
	 */
	String previousPath;
	/**
	 * 0 means a normal launch. readWidgetIntent overwrites it from any extras, defaulting to
	 * AppWidgetManager.INVALID_APPWIDGET_ID. buildLayout, onCreate and the menu use it to choose
	 * between normal mode and widget mode.
	 */
	int appWidgetId	= 0;
	/**
	 * True when a "GenialWriting" folder exists at the external storage root. It enables the
	 * migrate menu item and the first-run dialogs.
	 */
	private boolean storageReady = false;
	/**
	 * Moves the view up by a tenth of its own height. onCreate sets it to 160 ms, reversing,
	 * repeated 3 times, and attaches OpenAfterAnimationListener.
	 */
	TranslateAnimation slideAnimation	= new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -0.1f);
	/**
	 * Grows the view from 0.9 to 1.2 of its size around its centre. onBackPressed plays it on
	 * backButton, and its listener is attached in onCreate.
	 */
	ScaleAnimation scaleAnimation		= new ScaleAnimation(0.9f, 1.2f, 0.9f, 1.2f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
	TextView titleView;
	/**
	 * Last chosen list item. Id 200 marks the add button, not a GwNoteItemView, and casting code
	 * tests for it first.
	 */
	ImageView selectedView = null;
	/**
	 * Set by openPaper. Request 19871120 results are handled only while it is true.
	 * selectNoteForWidget also passes it as the widget's directory flag.
	 */
	boolean returningFromPaper = false;
	ScrollView scrollView ;
	/**
	 * Currently displayed list. loadFolder swaps it with otherNoteList on each navigation.
	 */
	ZgwNotesListView noteList;
	ZgwNotesListView otherNoteList;
	/**
	 * Scroll offset restored when loadFolder returns to the root from a notebook, then reset to 0.
	 */
	int savedScrollY = 0;
	/**
	 * Toolbar cover image (id 201). It shows the blank folder at the root and the rendered
	 * notebook cover inside a folder.
	 */
	ImageView backButton;
	/**
	 * The four bitmaps below belong to this activity and are recycled in onDestroy.
	 */
	private Bitmap paperBitmap;
	private Bitmap backgroundBitmap;
	private Bitmap coverBitmapSmall;
	private Bitmap coverBitmapLarge;
	private LinearLayout toolbarLayout;
	private LinearLayout secondaryLayout;
	ActionPopup actionMenu = null;
	NoteRecord selectedNote = null;
	/**
	 * The one tracked dialog. showEditDialog, showNewFolderDialog and startDropboxSync do nothing
	 * while it is non-null. onSaveInstanceState dismisses it and clears it.
	 */
	Dialog dialog;
	private BillingManager billingManager = null;
	/**
	 * Created only when Dropbox credentials are stored; released in onDestroy.
	 */
	private SyncStatusReceiver syncStatusReceiver = null;

	/**
	 * Sizes under 1024 print as bytes. Above that, exp is the power of 1024 and picks the unit
	 * letter, e.g. 1536 gives exp = 1 and "1.5 KB".
	 */
	public static String formatFileSize(long size) {
		String result;
		if(size < 1024)
			result = size + " B";
		else {
			// exp is at least 1 in this branch, so charAt(exp - 1) starts at 'K'.
			int exp = (int)(Math.log(size) / Math.log(1024));
			String unitLabels = "KMGTPE";
			// Every long fits the unit letters: Long.MAX_VALUE gives log base 1024 of about 6.3,
			// so exp is 6 and the letter is 'E'. Negative sizes take the bytes branch.
			result = String.format("%.1f %sB", size / Math.pow(1024, exp), ""+unitLabels.charAt(exp - 1));
		}
		return result;
	}

	/**
	 * isWidgetOutdated compares this stored time with the file's current lastModified. commit
	 * writes synchronously.
	 */
	public static void saveWidgetUpdated(Context context, int appWidgetId, long lastModified) {
		SharedPreferences.Editor editor = context.getSharedPreferences("GW-Widget", Context.MODE_PRIVATE).edit();
		editor.putLong("updated-"+appWidgetId, lastModified);
		editor.commit();
	}

	/**
	 * Stores three keys, each suffixed with the widget id. clearWidgetPrefs removes them together
	 * with "updated-" for that id.
	 */
	public static void saveWidgetPrefs(Context context, int appWidgetId, String path, String fileName,  boolean isDir) {
		SharedPreferences.Editor editor = context.getSharedPreferences("GW-Widget", Context.MODE_PRIVATE).edit();
		editor.putString("path-"+appWidgetId, path);
		editor.putString("filename-"+appWidgetId, fileName);
		editor.putBoolean("type-"+appWidgetId, isDir);
		editor.commit();
	}

	/**
	 * The dialog title is the entry's Dropbox path. The positive button passes the entry to
	 * DropboxDownloadClickListener.
	 */
	private void showDropboxConfirm(final DropboxAPI.Entry entry, String newName) {
		final String path = entry.path;
		(new AlertDialog.Builder(this))
			.setIcon(R.drawable.cloud_down)
			.setTitle(path)
			.setMessage(getString(R.string.dropbox_download_prompt, newName))
			.setPositiveButton(R.string.dropbox_download, new DropboxDownloadClickListener(HomeActivity.this, this, entry))
			.setNegativeButton(android.R.string.cancel, null)
			.create().show();
	}

	// Entry points for the helper classes of this activity
	static void showDropboxConfirmFor(HomeActivity activity, DropboxAPI.Entry entry, String newName) {
		activity.showDropboxConfirm(entry, newName);
	}

	static void startDropboxSyncFor(HomeActivity activity, NoteRecord note) {
		activity.startDropboxSync(note);
	}

	/**
	 * While another dialog is tracked, the call is ignored. Offline, only a notice appears.
	 * Otherwise the progress dialog is kept in the dialog field and RevisionListLoader runs on a
	 * new thread.
	 */
	private void startDropboxSync(NoteRecord file) {
		if(dialog == null) {
			if(!DropboxCargadorService.isNetworkAvailable(this)) {
				(new android.app.AlertDialog.Builder(this))
					.setMessage(R.string.dropbox_not_available)
					.setPositiveButton(android.R.string.ok, null)
					.create().show();
			} else {
				dialog = ProgressDialog.show(this, getString(R.string.dropbox),
						getString(R.string.msg_loading_folders), true);

				(new Thread(new RevisionListLoader(this, this, file))).start();
			}
		}
	}

	/**
	 * File.lastModified returns 0 for a missing file, and the stored default is also 0. So a
	 * missing file with no stored time counts as up to date; for example, 0 == 0 returns false.
	 */
	public static boolean isWidgetOutdated(Context context, int appWidgetId, String path) {
		long lastModified = (new File(path)).lastModified();
		long prefsLastModified = context.getSharedPreferences("GW-Widget", Context.MODE_PRIVATE).getLong("updated-"+appWidgetId, 0);

		return lastModified != prefsLastModified;
	}

	public static void clearWidgetPrefs(Context context, int appWidgetId) {
		SharedPreferences.Editor editor = context.getSharedPreferences("GW-Widget", Context.MODE_PRIVATE).edit();
		editor.remove("path-"+appWidgetId);
		editor.remove("filename-"+appWidgetId);
		editor.remove("type-"+appWidgetId);
		editor.remove("updated-"+appWidgetId);
		editor.commit();
	}

	/**
	 * Returns null when nothing was saved for this widget id; getWidgetFilename behaves the same
	 * way.
	 */
	public static String getWidgetPath(Context context, int appWidgetId) {
		return context.getSharedPreferences("GW-Widget", Context.MODE_PRIVATE).getString("path-"+appWidgetId, null);
	}

	public static String getWidgetFilename(Context context, int appWidgetId) {
		return context.getSharedPreferences("GW-Widget", Context.MODE_PRIVATE).getString("filename-"+appWidgetId, null);
	}

	// Folder names end with "(n)", "[n]" or "{n}"; the bracket kind gives the type
	static NoteRecord parseNoteName(String name) {
		// For example, "Travel[12]" ends in ']', so pos is 6 and type is 1. The number is 12 and
		// the name is "Travel". lastIndexOf picks the final opening bracket, so "A(b)(3)" parses
		// as 3 with name "A(b)".
		NoteRecord result = null;
		int len = name.length();
		int type = 0;
		int pos = -1;

		switch(name.charAt(len - 1)) {
			case '}':
				pos = name.lastIndexOf('{');
				type = 2;
				break;
			case ']':
				pos = name.lastIndexOf('[');
				type = 1;
				break;
			case ')':
				pos = name.lastIndexOf('(');
				type = 0;
			default:
				break;
		}
		// A name that ends in none of the three closing brackets leaves pos at -1 and returns
		// null. A non-numeric inner part is logged and also returns null.
		if(pos >= 0) {
			try {
				result = NoteRecord.ofRecord(Integer.parseInt(name.substring(pos+1, len-1)), type, name.substring(0, pos));
			} catch (NumberFormatException e) {
				Log.w(TAG, "NumberFormatException : "+name);
			}
		}
		return result;
	}

	/**
	 * Defaults to false when no type was saved for this widget id.
	 */
	public static boolean getWidgetIsDirectory(Context context, int appWidgetId) {
		return context.getSharedPreferences("GW-Widget", Context.MODE_PRIVATE).getBoolean("type-"+appWidgetId, false);
	}

	/**
	 * Counts the items in the current list. At 100 or more it shows an alert using the given title
	 * and returns false, so callers skip creating.
	 */
	final boolean checkNoteLimit(int titleId) {
		boolean result = noteList.getChildCount() < 100;
		if(!result) {
			String msg = String.format(getString(R.string.msg_folder_full), 100);
			(new AlertDialog.Builder(this))
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setPositiveButton(android.R.string.ok, null)
				.setTitle(titleId)
				.setMessage(msg).create().show();
		}
		return result;
	}

	/**
	 * DeleteClickListener carries out the deletion once the user confirms.
	 */
	final void showConfirmDialog() {
		(new AlertDialog.Builder(this))
			.setTitle(R.string.btn_delete)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setMessage(R.string.msg_delete_confirm)
			.setPositiveButton(R.string.btn_delete, new DeleteClickListener(this))
			.setNegativeButton(android.R.string.cancel, null)
			.create().show();
	}

	/**
	 * Any extras switch the activity into widget mode.
	 */
	private void readWidgetIntent() {

		Intent intent = this.getIntent();
		Bundle extras = intent != null ? intent.getExtras() : null;

		if (extras != null) {
			// Set before anything else so that leaving without a choice reports cancellation to
			// the widget host.
			this.setResult(RESULT_CANCELED);
			appWidgetId = extras.getInt(
					AppWidgetManager.EXTRA_APPWIDGET_ID,
					AppWidgetManager.INVALID_APPWIDGET_ID);
			refuseSmallWidget(this, appWidgetId);
		}
	}

	/**
	 * Unlicensed users may only configure widgets of 3 or more rows. Both the button and cancel of
	 * the refusal end the activity that configures the widget.
	 */
	static void refuseSmallWidget(Activity activity, int appWidgetId) {
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(activity.getApplicationContext());   
		AppWidgetProviderInfo info = appWidgetManager.getAppWidgetInfo(appWidgetId);
		int rows = 0;
		if(info != null) {
			// The height is turned to dp, then to rows of 74 dp. For example, 220 dp gives
			// (222)/74 = 3 rows and 146 dp gives 2. Without widget info, rows stays 0 and an
			// unlicensed user is refused.
			rows = (int) Math.ceil(info.minHeight / UiHelper.density);
			rows = (rows + 2) / 74;
		}

		if( !LicenseHelper.licensed && rows < 3 ) {
			(new android.app.AlertDialog.Builder(activity))
					.setIcon(android.R.drawable.ic_dialog_info)
					.setTitle(R.string.widget_need_full_version)
					.setNegativeButton(android.R.string.ok, new FinishActivityClickListener(activity))
					.setOnCancelListener(new FinishOnCancelListener(activity) )
					.create().show();
		}
	}

	/**
	 * The field is cleared before the view's animation is stopped.
	 */
	final void clearSelectionAnimation() {
		if(selectedView != null) {
			ImageView v = selectedView;
			selectedView = null;
			v.clearAnimation();
		}
	}

	/**
	 * The add button (id 200) is never removed from the list. The selection is cleared in every
	 * case.
	 */
	final void removeSelectedNote() {
		if(selectedView != null) {
			if(selectedView.getId() != 200) {
				noteList.removeNote((GwNoteItemView)selectedView);
			}
			selectedView = null;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean result = false;
		// appWidgetId 0 means a normal launch. In widget configuration, or without storage (no
		// folder loaded), no menu is shown.
		if(appWidgetId == 0 && currentPath != null) {
			// The menu is rebuilt on every prepare, so items always match the current folder and
			// selection.
			menu.clear();
			int group = 0;
			int order = 0;

			MenuItem mi = menu.add(group, 12, order, 2131099653);
			mi.setIcon(R.drawable.action_create);
			mi = menu.add(group, 7, order, null);
			mi.setIcon(R.drawable.download);
			mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

			// A zero length difference means the root is shown. Only the root offers "new folder";
			// inside a folder, rename and delete are offered instead.
			if( (currentPath.length() - rootPath.length()) == 0) {
				mi = menu.add(group, 3, order, R.string.button_new_folder);
				mi.setIcon(2130837577);
			} else {
				// The scroll view's id holds the background resource set by updateBackground.
				// Rename is hidden while the plain background is shown.
				if ( selectedNote != null && scrollView.getId() != R.drawable.pb_no_style) {
					mi = menu.add(group, 5, order, R.string.text_edit);
					mi.setIcon(android.R.drawable.ic_menu_edit);
				}
				mi = menu.add(group, 4, order, R.string.title_delete_folder);
				mi.setIcon(android.R.drawable.ic_menu_delete);
			}
			if(storageReady) {
				mi = menu.add(group, 2, order, R.string.button_migrate);
				mi.setIcon(android.R.drawable.ic_menu_manage);
			}
			mi = menu.add(group, 6, order, R.string.menu_paper_style);
			mi.setIcon(android.R.drawable.ic_menu_preferences);
			mi = menu.add(group, 1, order, R.string.title_about);
			mi.setIcon(android.R.drawable.ic_menu_info_details);
			result = super.onPrepareOptionsMenu(menu);
		}
		return result;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// The ids match those added in onPrepareOptionsMenu. Unknown ids go to the superclass.
		switch(item.getItemId()) {
			case 2: // Migrate
				openImportOldVersion();
				break;
			case 1: // About
				AboutDialog.show2(this, billingManager, false);
				break;
			case 3: // New Folder
				showNewFolderDialog();
				break;
			case 4: // Delete
				showDeleteDialog();
				break;
			case 5: // Edit/Rename
				showEditDialog();
				break;
			case 6: // Paper Style
				PatternPickerDialog picker = new PatternPickerDialog(this, new HomePatternListener(this));
				picker.show();
                break;
			case 7: // Dropbox
				Intent intent = new Intent();
				intent.setClass(this, DropboxSettingActivity.class);
				startActivityForResult(intent, 12393281);
				break;
			case 11: // Dropbox Force Sync
				DropboxCargadorService.startSync(getApplicationContext());
				break;

			case 12: // Bottom right button
				// Forwards the menu action to the add button's click listener. In widget mode no
				// view with id 200 exists, so the null check skips it.
				ImageView cover = (ImageView) findViewById(200);
    			if(cover != null)
    				cover.performClick();
    			break;

			default:
				return super.onOptionsItemSelected(item);
		}
		return true;
	}

	/**
	 * Picks a drawable for the style: for example 3 gives pb_grid, and unknown styles or noStyle
	 * give pb_no_style. Pattern backgrounds are tiled; the plain one is centred.
	 */
	public void updateBackground(int style, boolean noStyle) {
		ScrollView sv = scrollView;
		int target;
		if(noStyle)
			target = R.drawable.pb_no_style;
		else
			switch(style) {
				case 1:
					target = R.drawable.pb_line;
					break;
				case 2:
					target = R.drawable.pb_square;
					break;
				case 3:
					target = R.drawable.pb_grid;
					break;
				case 4:
					target = R.drawable.pb_music;
					break;
				default:
					target = R.drawable.pb_no_style;
					break;
			}

		// When the id already matches, the bitmap is not decoded again. The old bitmap is recycled
		// only after the new drawable is installed, so the view never draws a recycled bitmap.
		if(sv.getId() != target) {
			Bitmap oldBitmap = backgroundBitmap;
			Resources res = getResources();
			backgroundBitmap = BitmapFactory.decodeResource(res, target);
			BitmapDrawable bd = new BitmapDrawable(res, backgroundBitmap);
			if (target != R.drawable.pb_no_style)
				bd.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
			else
				bd.setGravity(Gravity.CENTER);
			sv.setBackgroundDrawable(bd);
			sv.setId(target);
			if(oldBitmap != null)
				oldBitmap.recycle();
		}
	}

	protected void openPaper(View view) {
		// PaperActivity receives the folder as "WrkPth" and the file name as "FlNe". A view with
		// no NoteRecord tag sends only the folder.
		Bundle bundle = new Bundle();
		bundle.putString("WrkPth", this.currentPath);
		NoteRecord note = (NoteRecord)view.getTag();
		if (note != null) {
			bundle.putString("FlNe", AppSettings.toFileName(note.name));
		}

		Intent intent = new Intent();
		intent.setClass( this, PaperActivity.class );
		intent.putExtras(bundle);
		this.startActivityForResult(intent, 19871120);
		returningFromPaper = true;
	}

	/**
	 * A null view does nothing. The cast assumes the view's tag is a NoteRecord.
	 */
	protected void selectNoteForWidget(View view) {
		String filename = null;
		if(view != null) {
			filename = AppSettings.toFileName(((NoteRecord)view.getTag()).name);
		}

		if(filename != null) {
			int appWidgetId = this.appWidgetId;
			String filePath = AppSettings.joinPath(this.currentPath, filename);
			// Saves the prefs, redraws the widget, then stores the file's time. isWidgetOutdated
			// stays false until the note changes again.
			saveWidgetPrefs(this, appWidgetId, this.currentPath, filename, returningFromPaper);
			NoteWidgetProviderBase.updateWidget(this, appWidgetId, this.currentPath, filename, returningFromPaper);
			saveWidgetUpdated(this, appWidgetId , (new File(filePath)).lastModified());

			Intent resultValue = new Intent();
			resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId );
			setResult( RESULT_OK, resultValue );
			finish();
		}
	}

	/**
	 * Both bitmaps are allocated once and reused. The large one keeps a 4:5 shape: itemHeight 100
	 * gives a height of 80 and a width of 64. It is shown only when renderCover returns true.
	 */
	protected void updateCover(NoteRecord note) {
		if(backButton != null) {
			if(coverBitmapSmall == null)
				coverBitmapSmall =  Bitmap.createBitmap(100, 125, Bitmap.Config.ARGB_8888);
			if(coverBitmapLarge == null) {
				int size = UiHelper.itemHeight * 4 / 5;
				coverBitmapLarge =  Bitmap.createBitmap((int)(size / 1.25f), size, Bitmap.Config.ARGB_8888);
			}
			if( NotebookCover.renderCover(getResources(), coverBitmapSmall, coverBitmapLarge, note.version, note.patternType) )
				backButton.setImageBitmap(coverBitmapLarge);
		}
	}

	/**
	 * Precondition: for a non-root path, selectedNote must be set, because its version and name
	 * are read. The target is always the idle list. The lists are swapped below, so the list left
	 * behind keeps its items for a cheap return.
	 */
	protected void loadFolder(String path) {
		boolean setBackButton = false;
		ZgwNotesListView newList = otherNoteList;
		boolean isRootPath = (path.length() == rootPath.length());
		NoteRecord note = selectedNote;
		boolean noStyle;
		int homeVisibility;
		if(isRootPath) { 
			// Coming back from a notebook: its cover in the root list is restyled if the note
			// changed, and the saved scroll position is restored.
			if(note != null) {
				if(note.dirty) {
					note.dirty = false;
					View view = newList.findViewWithTag(note);
					if (view instanceof NotebookCover)
						((NotebookCover)view).setStyle(note.name, note.version, note.patternType);
				}
				note = selectedNote = null;
				setBackButton = true;
			}
			backButton.setImageResource(R.drawable.blank_folder);
			noStyle = false;
			homeVisibility = View.INVISIBLE;
		} else {
			// Version Color.BLACK gets no title and the plain background.
			if(note.version == Color.BLACK) {
				titleView.setText("");
				noStyle = true;
			} else {
				titleView.setText(note.name);
				noStyle = false;
			}

			updateCover(note);
			homeVisibility = View.VISIBLE;
		}
		// The home icon (id 1000) is hidden at the root and shown inside a folder.
		View v = toolbarLayout.findViewById(1000);
		if(v != null) v.setVisibility(homeVisibility);
		updateBackground(AppSettings.paperPattern, noStyle);

		boolean needRefresh = true;
		// Reload is skipped only when going back to the previous folder and the kept list still
		// has as many items as AppSettings.countNotes reports. For example, root, then A, then
		// root reuses the root list.
		if(previousPath != null) {
			if( previousPath.compareTo(path) == 0 && newList.getChildCount() == AppSettings.countNotes(path))
				needRefresh = false;
		}

		// Swap order matters: previousPath takes the old folder before currentPath changes, and
		// the old list becomes the idle one.
		previousPath = currentPath;
		otherNoteList = noteList;
		noteList = newList;
		currentPath = path;
		final ScrollView scrollView = this.scrollView;
		// Only one list is attached at a time; the idle list is detached here.
		scrollView.removeAllViews();
		scrollView.addView(newList);
		if(setBackButton) {
			scrollView.scrollTo(0, savedScrollY);
			savedScrollY = 0;
		} else {
			scrollView.scrollTo(0, 0);
		}

		if(needRefresh) {
			reloadNotes();
		}
	}

	/**
	 * Case-insensitive, so paths that differ only in letter case count as the same folder.
	 */
	public boolean isCurrentFolder(String path) {
		return currentPath.compareToIgnoreCase(path) == 0;
	}

	/**
	 * A missing temp file has lastModified 0 and is skipped. Otherwise the age is in whole
	 * minutes, and a file 21 minutes old is deleted while one 20 minutes old is kept.
	 */
	public void deleteOldTemp() {
		String tmpPath = AppSettings.getTempPath(this);
		File file = new File(tmpPath);
		long lastModified = file.lastModified();
		if(lastModified > 0) {
			int duration = (int)((System.currentTimeMillis() - lastModified) / 1000 / 60);
			if(duration > 20)
				file.delete();
		}
	}

	/**
	 * "Yes" is handled by HomeConfirmClickListener; "no" just closes the dialog.
	 */
	public void showRestoreDialog() {
		(new AlertDialog.Builder(this))
			.setIcon(android.R.drawable.ic_dialog_info)
			.setTitle(R.string.title_restore_purchase)
			.setPositiveButton(android.R.string.yes, new HomeConfirmClickListener(HomeActivity.this))
			.setNegativeButton(android.R.string.no, null)
			.create().show();
	}

	/**
	 * Builds the whole screen in code. appWidgetId must already be read, since it chooses between
	 * the add button and the widget chooser header.
	 */
	protected void buildLayout() {
		final int itemHeight = UiHelper.itemHeight;

		paperBitmap = UiHelper.createGradientBitmap();
		Resources res = getResources();
		// One drawable serves both separators. It clamps sideways and repeats down.
		final BitmapDrawable separatorDrawable = new BitmapDrawable(res, paperBitmap);
		separatorDrawable.setTileModeXY(Shader.TileMode.CLAMP, Shader.TileMode.REPEAT);
		View titleSeparator = new View(this); titleSeparator.setBackgroundDrawable(separatorDrawable);
		View buttonSeparator = new View(this); buttonSeparator.setBackgroundDrawable(separatorDrawable);

		noteList = new ZgwNotesListView(this, notesListListener);
		otherNoteList = new ZgwNotesListView(this, notesListListener);

		ScrollView scrollView = new ScrollView(this);
		scrollView.setFadingEdgeLength(0);
		this.scrollView = scrollView;

		int thumbSize = itemHeight * 4 / 5;
		int titleHeight = (int)(UiHelper.textSize * 1.4);
		int buttonWidth = UiHelper.dpToPx(36);

		// On large screens the title uses the plain text size and the buttons are 1.5 times as
		// wide, truncated to int by the compound assignment.
		if(UiHelper.sizeClass == Configuration.SCREENLAYOUT_SIZE_LARGE) {
			titleHeight = UiHelper.textSize;
			buttonWidth *= 1.5f;
		}

		final int leftPadding = UiHelper.leftPadding;
		final int halfPadding = leftPadding / 2;
		int sepHeight = itemHeight * 5 / 6;

		TextView title = new TextView(this);
		title.setSingleLine();
		title.setHorizontallyScrolling(true);
		title.setEllipsize(TextUtils.TruncateAt.MARQUEE);
		title.setSelected(true);
		title.setTypeface(Typeface.DEFAULT_BOLD);
		title.setGravity(Gravity.CENTER_VERTICAL);
		title.setTextSize(titleHeight);
		title.setTextColor(0xffebebeb);
		title.setBackgroundColor(0);
		title.setShadowLayer(2, -1, +1, 0xff444444);
		titleView = title;

		LinearLayout.LayoutParams layoutParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
		// The right margin keeps the title clear of the two view-style buttons drawn over the
		// toolbar's right end.
		layoutParam.setMargins(leftPadding, 0, (leftPadding + buttonWidth)*2, 0);
		title.setLayoutParams(layoutParam);

		ImageView home = new ImageView(this);
		home.setId(1000);
		home.setImageResource(R.drawable.home);
		layoutParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, itemHeight);
		layoutParam.setMargins(halfPadding, 0, 0, 0);
		home.setLayoutParams(layoutParam);

		// These thumbnail-sized params are used later when the cover is added to the toolbar, not
		// for the home icon, which has its own params.
		layoutParam = new LinearLayout.LayoutParams(thumbSize, thumbSize);
		layoutParam.setMargins(0, 0, leftPadding, 0);
		ImageView cover = new ImageView(this);
		cover.setId(201);
		cover.setOnClickListener(toolbarClickListener);
		cover.setScaleType(ImageView.ScaleType.FIT_CENTER);
		backButton = cover;

		ImageView viewBlocks = new ImageView(this);
		viewBlocks.setId(202);
		viewBlocks.setScaleType(ImageView.ScaleType.FIT_CENTER);
		viewBlocks.setImageResource(R.drawable.view_blocks);
		viewBlocks.setOnClickListener(toolbarClickListener);

		ImageView viewList = new ImageView(this);
		viewList.setId(203);
		viewList.setScaleType(ImageView.ScaleType.FIT_CENTER);
		viewList.setImageResource(R.drawable.view_list);
		viewList.setOnClickListener(toolbarClickListener);

		// Marks the button for the saved list style as selected.
		if(AppSettings.listStyle == 0)
			viewBlocks.setSelected(true);
		else
			viewList.setSelected(true);

		final GradientDrawable shadowGradient = new GradientDrawable(
				GradientDrawable.Orientation.TOP_BOTTOM,
				new int[]{0xa0000000,0x06000000});
		View toolbarShadow = new View(this); toolbarShadow.setBackgroundDrawable(shadowGradient);

		LinearLayout toolbar = new LinearLayout(this);
		toolbar.setBackgroundResource(R.drawable.title_tile);
		toolbar.setGravity(Gravity.CENTER_VERTICAL);
		toolbar.addView(home);
		toolbar.addView(cover, layoutParam);
		// Adds the separator 2 pixels wide and sepHeight tall, at index 2, between the cover and
		// the title.
		toolbar.addView(titleSeparator, 2, sepHeight);
		toolbar.addView(title);
		toolbar.setOnClickListener(toolbarClickListener);
		toolbarLayout = toolbar;

		RelativeLayout content = new RelativeLayout(this);
		RelativeLayout.LayoutParams rParam;
		rParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		rParam.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
		rParam.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
		// The list starts below the toolbar, which is itemHeight tall. toolbarShadow draws a shadow
		// leftPadding tall over the list's top edge.
		rParam.setMargins(0, itemHeight, 0, 0); 
		content.addView(scrollView, rParam);
		rParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, itemHeight);
		rParam.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
		rParam.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
		rParam.setMargins(0, 0, 0, 0);
		content.addView(toolbar, rParam);
		rParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, leftPadding);
		rParam.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
		rParam.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
		rParam.setMargins(0, itemHeight, 0, 0);
		content.addView(toolbarShadow, rParam);

		LinearLayout viewButtons = new LinearLayout(this);
		viewButtons.setGravity(Gravity.CENTER_VERTICAL);
		layoutParam = new LinearLayout.LayoutParams(2, sepHeight);
		layoutParam.setMargins(halfPadding, 0, halfPadding, 0);
		viewButtons.addView(buttonSeparator, layoutParam);
		viewButtons.addView(viewBlocks, buttonWidth, itemHeight);
		viewButtons.addView(viewList, buttonWidth, itemHeight);

		// Right-aligned strip just wide enough for the two buttons plus padding, drawn over the
		// toolbar.
		rParam = new RelativeLayout.LayoutParams( buttonWidth * 2 + leftPadding, itemHeight);
		rParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
		rParam.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
		rParam.setMargins(0, 0, halfPadding, 0);
		content.addView(viewButtons, rParam);

		if(appWidgetId == 0) {
			// Circle twice itemHeight across. Its negative margins push it off the bottom-right
			// corner, so only part of it shows behind the add button: itemHeight 100 gives a 200
			// circle with 120 by 120 visible.
			ShapeDrawable fabBackground = new ShapeDrawable(new OvalShape());
			fabBackground.getPaint().setColor(UiHelper.accentColor);

			View shadow = new View(this);
			shadow.setBackgroundDrawable(fabBackground);
			shadow.setEnabled(false);
			int fabMargin = -(itemHeight * 4 / 5);
			rParam = new RelativeLayout.LayoutParams(itemHeight * 2, itemHeight * 2);
			rParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
			rParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
			rParam.setMargins(0, 0, fabMargin, fabMargin);
			content.addView(shadow, rParam);

    		ImageView addBtn = new ImageView(this);
			// Id 200 marks the add button. removeSelectedNote, onActivityResult and menu item 12 test
			// for it.
			addBtn.setId(200);
			addBtn.setBackgroundColor(0);
			addBtn.setImageResource(R.drawable.action_create);
			addBtn.setOnClickListener(toolbarClickListener);

			rParam = new RelativeLayout.LayoutParams(itemHeight, itemHeight);
			rParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
			rParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
			content.addView(addBtn, rParam);

			setContentView(content);
		} else {
			// Widget mode: a header with a label and two toggle buttons sits above the same
			// content, and the add button is left out.
			final ToggleClickListener toggleListener = new ToggleClickListener(this);

			TextView chooseLabel = new TextView(this); 
			chooseLabel.setTextSize(24f);
			chooseLabel.setText(R.string.choose_note);
			chooseLabel.setTextColor(0xffffffff);

			ImageButton leftToggle = new ImageButton(this); 
			leftToggle.setId(5000);
			leftToggle.setOnClickListener(toggleListener);
			leftToggle.setBackgroundColor(0);
			leftToggle.setImageResource(R.drawable.location_view_list);
			ImageButton rightToggle = new ImageButton(this);
			rightToggle.setId(5001);
			rightToggle.setOnClickListener(toggleListener);
			rightToggle.setBackgroundColor(0);
			rightToggle.setImageResource(2130837534);

			LinearLayout headerBar = new LinearLayout(this);
			headerBar.setBackgroundColor(0xff444444);
			headerBar.setGravity(Gravity.CENTER);
			headerBar.addView(chooseLabel);
			LinearLayout.LayoutParams lParam = new LinearLayout.LayoutParams(itemHeight, itemHeight);
			lParam.setMargins(8, 3, 0, 0);
			lParam.gravity=Gravity.RIGHT | Gravity.CENTER_VERTICAL;
			headerBar.addView(leftToggle, lParam);
			headerBar.addView(rightToggle, lParam);

			LinearLayout	widgetLayout = new LinearLayout(this);
			widgetLayout.setOrientation(LinearLayout.VERTICAL);
			widgetLayout.setGravity(Gravity.BOTTOM);
			widgetLayout.addView(headerBar, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			widgetLayout.addView(content);

			setContentView(widgetLayout);
		}
	}

	/**
	 * Rebuilds the current list from disk. Subfolders are parsed by name. Files ending in .ZGW, in
	 * any letter case, become notes; other files are skipped. When listFiles returns null, the
	 * list stays empty.
	 */
	public void reloadNotes() {
		final ZgwNotesListView list = noteList;
		list.clear();

		final String path = currentPath;
		File folder = new File(path);
		File[] files = folder.listFiles();
		if(files != null) {
			// Sorted with LastModifiedComparator only when there is more than one entry.
			if(files.length > 1)
				Arrays.sort(files, new LastModifiedComparator(this));

			SyncDatabase db = null;
			// The sync database is opened only when Dropbox credentials exist. It is used for
			// every file, then closed once at the end.
			if(DropboxCargadorService.hasStoredCredentials(this))
				db = SyncDatabase.open(this);

			final String rootPrefix = LicenseHelper.getStoragePath();

			for(File f : files) {
				String fileName = f.getName();
				int len = fileName.length();
				NoteRecord item = null;
				if( f.isDirectory() ) {
					item = parseNoteName(fileName);
				} else {
					if(len >= 4 && ".ZGW".compareToIgnoreCase(fileName.substring(len - 4)) == 0) {
						String notePath = AppSettings.joinPath(path, fileName);
						int status = 0;
						if(db != null) {
							// The database is queried with the path relative to the storage root.
							// The status is 3 when a sync action is pending for it, 1 otherwise,
							// and 0 when Dropbox is not set up.
							status = db.hasActionForPath(notePath.replace(rootPrefix, "")) ? 3 : 1;
						}
						item = NoteRecord.ofFile(notePath, status);
					}
				}
				if (item != null)
					list.addNote(this, item);
			}

			if(db != null)
				db.close();
		}
	}

	protected void openImportOldVersion() {
		Intent intent = new Intent();
		intent.setClass( this, ImportOldVerActivity.class );
		this.startActivityForResult(intent, 11201987);
	}

	/**
	 * Both lists get the style, so swapping folders keeps it. The value is stored in
	 * AppSettings.listStyle.
	 */
	protected void setListStyle(int style) {
		otherNoteList.setListStyle(style);
		noteList.setListStyle(style);
		noteList.requestLayout();
		AppSettings.listStyle = style;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		int status;
		GwNoteItemView gwitem;

		switch(requestCode) {
			case 19871120: // Paper activity
				if(returningFromPaper) {
					switch(resultCode){
						// Assumes the result carries extras with the folder and file name. The
						// note is marked 3 when Dropbox is set up, 0 otherwise. It then replaces
						// the selected item, or is added at the top, and the view scrolls up.
						case PaperActivity.RESULT_FILE_EDITED: // Note saved
							Bundle b = data.getExtras();
							String source = AppSettings.joinPath(b.getString("WrkPth"), b.getString("FlNe"));
							status = DropboxCargadorService.hasStoredCredentials(this) ? 3 : 0;
							if(selectedView != null && selectedView.getId() != 200) { // Replace the selected view
								gwitem = (GwNoteItemView)selectedView; 
								gwitem.setStatus(status);
								noteList.replaceNote( gwitem, source, 0 );
							} else {
								noteList.addNoteAt(this, NoteRecord.ofFile(source, status), 0);
							}

							ScrollView sv = (ScrollView)noteList.getParent();
							if(sv != null)
								sv.smoothScrollTo(0, 0);
							break;
						case PaperActivity.RESULT_MERGE_NOTE:
							removeSelectedNote();
							break;
					}
				}
				break;
			case 11201987: // Import old version
				// Result 1 rebuilds the current list from disk.
				if(resultCode == 1) {
					reloadNotes();
					if(noteList.getChildCount() > 0)
						noteList.invalidate();
				}
				break;
			case 12393281: // Dropbox settings
				Context context = getApplicationContext();
				// Without stored credentials the sync database is deleted and every item's sync
				// state is reset in both lists. Otherwise result 1 makes sure a status receiver
				// exists, then starts a sync.
				if(!DropboxCargadorService.hasStoredCredentials(context)) {
					SyncDatabase.deleteDatabase();
					noteList.resetItemStates();
					noteList.invalidate();
					otherNoteList.resetItemStates();
				} else if(resultCode == 1) { // Dropbox settings returns OK
					if(syncStatusReceiver == null) {
						syncStatusReceiver = new SyncStatusReceiver(this);
					}
					
					DropboxCargadorService.startSync(context);
				}
				break;
		}
	}

	@Override
	public void onBackPressed() {
		// Inside a folder, Back plays the scale animation on the cover instead of leaving. The
		// listener set in onCreate takes it from there. A press while that animation still runs is
		// ignored.
		if(currentPath != null && currentPath.length() > rootPath.length()) {
			if(backButton.getAnimation() == null) {
				clearSelectionAnimation();
				backButton.startAnimation(scaleAnimation);
			}
		} else
			super.onBackPressed();
	}

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
		// Metrics are recomputed first because both lists re-initialise from them.
		UiHelper.initMetrics(getApplicationContext());
		noteList.init(false);
		otherNoteList.init(false);
		scrollView.requestLayout();

        super.onConfigurationChanged(newConfig);
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Without external storage, only a dialog whose OK button finishes the activity is shown.
		// Nothing else is initialised.
		if(!FileUtils.isExternalStorageAvailable()) {
			(new android.app.AlertDialog.Builder(this))
					.setIcon(android.R.drawable.ic_dialog_info)
					.setTitle(R.string.err_ext_storage_not_found)
					.setPositiveButton(android.R.string.ok, new FinishActivityOkListener(this))
					.create().show();
		} else {
			AppSettings.loadSettings(getApplicationContext());

			// A billing manager exists only when the license check still fails.
			if(!LicenseHelper.licensed)
				LicenseHelper.checkLicense(getApplicationContext());
			if(!LicenseHelper.licensed)
				billingManager = new BillingManager(this);

			storageReady = FileUtils.fileExists(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "GenialWriting");
			// Order matters: the widget id and rootPath must be set before buildLayout, and the
			// layout must exist before loadFolder.
			readWidgetIntent();
			GwNoteItemView.loadBitmaps(getResources());
			initRootFolder();
			buildLayout();

			TranslateAnimation animator = this.slideAnimation;
			animator.setDuration(160);
			animator.setRepeatMode(Animation.REVERSE);
			animator.setRepeatCount(3);
			animator.setAnimationListener(new OpenAfterAnimationListener(this));
			ScaleAnimation anim = this.scaleAnimation;
			anim.setDuration(160);
			anim.setRepeatMode(Animation.REVERSE);
			anim.setRepeatCount(1);
			anim.setAnimationListener(new NavigateUpAnimationListener(this));

			boolean needRefresh = true; 
			// Restores the folder saved as "InitPath". For example, ".../Travel[12]" gives the
			// name part "Travel[12]". selectedNote is set before loadFolder because non-root
			// folders need it. An unparsable name falls back to the root.
			if(savedInstanceState != null) {
				String lastPath = savedInstanceState.getString("InitPath");
				if(lastPath != null && lastPath.compareTo(rootPath) != 0) {
					selectedNote = parseNoteName( lastPath.substring(lastPath.lastIndexOf(File.separator) + 1, lastPath.length()) );
					if(selectedNote != null) {
						loadFolder(lastPath);
						needRefresh = false;
					}
				}
			}
        	if(needRefresh) {
			    loadFolder(rootPath);
			}

			// Popup, refresh task, first-run dialogs, upgrade check and Dropbox sync start only in
			// normal mode.
			if(appWidgetId == 0) {
				Resources res = getResources();

		        ActionPopup actionMenu = new ActionPopup(this, 0);
		        // Action ids 2 (delete) and 3 (Dropbox sync) are handled by
		        // NoteMenuActionListener.
		        actionMenu.addItem(new ActionItem(2, getString(R.string.btn_delete), res.getDrawable(R.drawable.locationbar_erase)));
				actionMenu.addItem(new ActionItem(3, getString(R.string.dropbox_sync), res.getDrawable(R.drawable.cloud_down)));
				actionMenu.setActionItemListener(actionMenuCallback);
				this.actionMenu = actionMenu;

		        if(!LicenseHelper.licensed)
					(new Thread(new WeekRefreshTask(this))).start();

		        if(AppSettings.firstRun && storageReady) {
		        	AppSettings.firstRun = false;
		        	AboutDialog.show2(this, null, true);
		        	if(storageReady)
		        		showRestoreDialog();
		        }

		        try {
		        	PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
		        	// On upgrade the stored version code is raised. The stored value is reset to 0
		        	// when coming from a version code below 13.
		        	if(pinfo != null && pinfo.versionCode > AppSettings.lastVersionCode) {
		        		if(AppSettings.lastVersionCode < 13) {
		        			AppSettings.setStoredValue(0);
		        		}
		        		AppSettings.lastVersionCode = pinfo.versionCode;
		        	}
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}

				Context context = getApplicationContext();
				// With stored credentials, a status receiver is created before the sync starts.
				if(DropboxCargadorService.hasStoredCredentials(context)) {
					syncStatusReceiver = new SyncStatusReceiver(this);
					DropboxCargadorService.startSync(context);
				}
			}
		}
	}

	/**
	 * Starts one more Dropbox sync on exit when credentials exist, then saves settings, frees
	 * popups, receivers and bitmaps, and removes an old temp file. The superclass runs last.
	 */
	@Override
	protected void onDestroy() {
		if(syncStatusReceiver != null) {
			syncStatusReceiver.release();
			syncStatusReceiver = null;
		}
		Context context = getApplicationContext();
		if(DropboxCargadorService.hasStoredCredentials(context))
			DropboxCargadorService.startSync(context);

		AppSettings.saveSettings(true, false);
		entryListCallback = null;
		if(actionMenu != null) {
			actionMenu.release();
			actionMenu = null;
		}
		if(billingManager != null) {
			billingManager.close();
			billingManager = null;
		}
		LicenseHelper.toggleReceiver(this, false);
		if(backgroundBitmap != null) {
			backgroundBitmap.recycle();
			backgroundBitmap = null;
		}
		clearSelectionAnimation();
		deleteOldTemp();
		if(coverBitmapSmall != null) {
			coverBitmapSmall.recycle();
			coverBitmapSmall = null;
		}
		if(coverBitmapLarge != null) {
			coverBitmapLarge.recycle();
			coverBitmapLarge = null;
		}
		rootPath = null;
		titleView = null;
		slideAnimation = null;
		scaleAnimation = null;
		selectedNote = null;
		currentPath = null;
		if(noteList != null) {
			noteList.destroy();
			noteList = null;
		}
		if(otherNoteList != null) {
			otherNoteList.destroy();
			otherNoteList = null;
		}
		scrollView = null;
		if(toolbarLayout != null) {
			toolbarLayout.removeAllViews();
			toolbarLayout = null;
		}
		if(secondaryLayout != null) {
			secondaryLayout.removeAllViews();
			secondaryLayout = null;
		}
		if(paperBitmap != null) {
			paperBitmap.recycle();
			paperBitmap = null;
		}
		GwNoteItemView.releaseBitmaps();

		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// The tracked dialog is dismissed and not restored. Only the current folder path is saved,
		// which onCreate reads back as "InitPath".
		if(dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
		outState.putString("InitPath", currentPath);

		super.onSaveInstanceState(outState);
	}

	protected void initRootFolder() {
		// Creates the storage root when it does not exist yet.
		final String rootPath = LicenseHelper.getStoragePath();

		if( !FileUtils.fileExists(rootPath) )
			FileUtils.makeDir(rootPath);
		this.rootPath = rootPath;
	}

	/**
	 * Field initialisers run at construction, so these listeners exist before onCreate builds
	 * views that use them.
	 */
	private ItemTouchListener notesListListener = new HomeItemListener(this);

	/**
	 * Cleared in onDestroy.
	 */
	EntryListHandler entryListCallback = new EntryListHandler(this);
	private OnActionItemClickListener actionMenuCallback = new NoteMenuActionListener(this) ;

	private View.OnClickListener toolbarClickListener = new ToolbarClickListener(this);
	
	private void showEditDialog() {
		// Renames the selected notebook. It needs a selection and no other tracked dialog.
		if(dialog == null && selectedNote != null) {
			dialog = new NotebookNameDialog(this, selectedNote);
			dialog.setOnDismissListener(new RenameDialogDismissListener(this));
			dialog.show();
		}
	}

	/**
	 * Only an empty folder can be deleted. A non-empty one gets an explanation with only an OK
	 * button.
	 */
	private void showDeleteDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.title_delete_folder);
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		if(noteList.getChildCount() == 0) {
			builder.setMessage(R.string.msg_delete_folder);
			builder.setPositiveButton(R.string.btn_delete, new DeleteFolderClickListener(HomeActivity.this));
			builder.setNegativeButton(android.R.string.cancel, null);
		} else {
			builder.setMessage(R.string.msg_delete_folder_full);
			builder.setPositiveButton(android.R.string.ok, null);
		}
		builder.create().show();
	}

	private void showNewFolderDialog() {
		// Checks the item limit before opening the name dialog with no note, which creates a new
		// folder.
		if(dialog == null && checkNoteLimit(R.string.button_new_folder)) {
			dialog = new NotebookNameDialog(this, null);
			dialog.setOnDismissListener(new NewFolderDismissListener(this));
			dialog.show();
		}
	}

}

/*
 * Screen that lists entries accepted by AppSettings.ZgwItemFilter under a GenialWriting folder on
 * external storage and imports them on request. loadFolder walks the folder tree into files, a
 * flat list of ImportItem rows where each folder is followed by its contents; refreshList shows
 * that list and the import button, or a toast when it is empty. startImport hands the list to an
 * ImportFilesTask and leaves only the cancel button visible; the cancel button and back open
 * confirmCancel, while onStop calls cancelImport directly. releaseResources, run from onDestroy,
 * drops views, list, queued handler messages and the decoded icons.
 */
package com.evderex.genialwriting2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

public class ImportOldVerActivity extends Activity implements View.OnClickListener {

	final static private String TAG = ImportOldVerActivity.class.getSimpleName();

	/**
	 * Rows in display order, filled by loadFolder; its size sets the progress bar maximum.
	 */
	ArrayList files = new ArrayList();
	ImportProgressHandler importHandler = new ImportProgressHandler(this);
	/**
	 * Set by cancelImport and cleared by startImport before each new task.
	 */
	boolean cancelled;
	/**
	 * Decoded in onCreate and recycled in releaseResources.
	 */
	Bitmap duplicateIcon, importingIcon, checkedIcon, uncheckedIcon;

	protected Button importButton;
	protected Button cancelButton;
	protected Button closeButton;
	protected TextView pathView;
	protected ListView listView;
	ProgressBar progressBar;


	/**
	 * Depth-first walk: each entry is added and, if it is a folder, its contents follow right
	 * after it, sorted per level by comparator, with the folder's own item.color passed down.
	 * Example: a root holding folder a(2) with file x, plus file y, gives a, x (color 2), y (color
	 * 0) when the comparator puts a before y. A missing, unreadable or empty folder adds nothing.
	 */
	private void scanDirectory(final File root, final Comparator comparator,
			final FileFilter filter, final ArrayList items, final int color)
	{
		File[] files = root.listFiles(filter);
		if (files == null || files.length == 0) {
			return;
		}

		Arrays.sort(files, comparator);
		for (final File file : files) {
			final String path = file.getAbsolutePath();
			final ImportItem item = createItem(file, color);

			items.add(item);
			if (item.isDirectory) {
				scanDirectory(new File(path), comparator, filter, items, item.color);
			}
		}
	}


	final void refreshList() {
		final int count = files.size();
		// With no items the import button stays hidden and only a centered toast appears.
		if (count > 0) {
			importButton.setVisibility(View.VISIBLE);
			listView.setAdapter(new ImportListAdapter(this));
			progressBar.setMax(count);
		} else {
			final Toast toast = Toast.makeText(getApplicationContext(), R.string.imp_no_notes, Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}
	}


	protected void cancelImport() {
		// Also runs from onStop, so the flag is set even when no import is running; the import
		// button returns so a new import can be started.
		cancelled = true;
		importButton.setVisibility(View.VISIBLE);
		cancelButton.setVisibility(View.INVISIBLE);
		closeButton.setVisibility(View.VISIBLE);
	}


	protected void showImportStopped() {
		cancelButton.setVisibility(View.INVISIBLE);
		closeButton.setVisibility(View.VISIBLE);
		final Toast toast = Toast.makeText(this, R.string.imp_finished, Toast.LENGTH_LONG);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}


	/**
	 * Besides parentheses, braces and square brackets work too: "notes[12]" gives title "notes"
	 * and color 12. Files take the color passed in and are indented with a full-width space when
	 * it is non-zero.
	 */
	protected ImportItem createItem(final File file, int color) {
		final ImportItem item = new ImportItem(this);
		item.path = file.getAbsolutePath();

		final String title = file.getName();
		if (file.isDirectory()) {
			item.isDirectory = true;
			int index = -1;
			// a folder name ends with a number in brackets, e.g. "name(3)"
			switch (title.charAt(title.length() - 1)) {
				case '}':
					index = title.lastIndexOf('{');
					break;

				case ']':
					index = title.lastIndexOf('[');
					break;

				case ')':
					index = title.lastIndexOf('(');
					break;
			}
			// Example: "name(3)" gives title "name" and color 3, which its children inherit. Bracket
			// text that is no number keeps the color inherited from above.
			if (-1 != index) {
				item.title = title.substring(0, index);
				try {
					color = Integer.parseInt(title.substring(index + 1, title.length() - 1));
				} catch (NumberFormatException e) {
					// keeps the inherited color
				}
				item.color = color;
			}
		} else {
			item.color = color;
			item.title = (0 == color) ? title : "　" + title;
		}

		return item;
	}


	public void loadFolder(final String path) {
		files.clear();
		final File dir = new File(path);
		if (null != dir) {
			// Scanning starts at color 0, so top-level files keep a plain title.
			scanDirectory(dir, AppSettings.getSortComparator(), new AppSettings.ZgwItemFilter(), files, 0);
		}
	}


	@Override
	public void onBackPressed() {
		// A visible cancel button means startImport has run; back then asks for confirmation
		// instead of leaving.
		if (cancelButton.getVisibility() == View.VISIBLE) {
			confirmCancel();
			return;
		}

		// Leaving by back always reports result 1 to the caller.
		setResult(1);
		finish();
	}


	@Override
	public void onClick(final View button) {
		// Ids 10, 11 and 12 are assigned to the import, cancel and close buttons in onCreate.
		switch (button.getId()) {
			case 10:
				startImport();
				break;

			case 11:
				confirmCancel();
				break;

			case 12:
				// Close reports result 1 only when the progress bar is visible and the import was
				// not cancelled; otherwise the default result stands.
				if ((progressBar.getVisibility() == View.VISIBLE) && !cancelled) {
					setResult(1);
				}
				finish();
				break;
		}
	}


	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppSettings.loadSettings(getApplicationContext());

		final int padding = UiHelper.leftPadding, textSize = UiHelper.textSize;
		final Resources res = getResources();
		duplicateIcon = BitmapFactory.decodeResource(res, R.drawable.gw_picker_check);
		importingIcon = BitmapFactory.decodeResource(res, R.drawable.gw_filter_icon);
		checkedIcon = BitmapFactory.decodeResource(res, R.drawable.gw_checkbox_check);
		uncheckedIcon = BitmapFactory.decodeResource(res, R.drawable.gw_checkbox);

		final TextView label = UiHelper.createLabel(this, R.string.lbl_select_path);
		// Root folder to scan, also shown in pathView.
		final String rootpath = Environment.getExternalStorageDirectory().getAbsolutePath() + java.io.File.separator + "GenialWriting";

		final LayoutParams pathParams = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		pathParams.setMargins(padding, padding, padding, padding);
		final TextView textView = new TextView(this);
		textView.setTextSize(textSize);
		textView.setTextColor(Color.BLACK);
		textView.setBackgroundColor(Color.LTGRAY);
		textView.setLayoutParams(pathParams);
		textView.setText(rootpath);
		pathView = textView;

		final ListView listView = new ListView(this);
		this.listView = listView;
		listView.setScrollbarFadingEnabled(false);
		listView.setChoiceMode(ListView.CHOICE_MODE_NONE);
		listView.setCacheColorHint(Color.TRANSPARENT);
		listView.setBackgroundColor(0xFFEBEBEB);

		final LayoutParams progressParams = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		progressParams.setMargins(padding, padding, padding, padding);

		final ProgressBar progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
		progressBar.setLayoutParams(progressParams);
		this.progressBar = progressBar;

		final Button importButton = new Button(this);
		importButton.setText(R.string.imp_import);
		importButton.setTextSize(textSize);
		importButton.setId(10);
		importButton.setOnClickListener(this);
		// Import stays hidden until refreshList finds at least one item.
		importButton.setVisibility(View.INVISIBLE);
		this.importButton = importButton;

		final Button cancelButton = new Button(this);
		cancelButton.setText(R.string.imp_cancel);
		cancelButton.setTextSize(textSize);
		cancelButton.setVisibility(View.INVISIBLE);
		cancelButton.setId(11);
		cancelButton.setOnClickListener(this);
		this.cancelButton = cancelButton;

		final Button closeButton = new Button(this);
		closeButton.setText(R.string.imp_close);
		closeButton.setTextSize(textSize);
		closeButton.setId(12);
		closeButton.setOnClickListener(this);
		this.closeButton = closeButton;

		final LinearLayout buttonGroup = new LinearLayout(this);
		// Weight 1 on shared params splits the row evenly; INVISIBLE buttons keep their share of
		// the space.
		final LayoutParams buttonParams = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1);
		buttonParams.setMargins(padding, 0, padding, padding);
		buttonGroup.addView(importButton, buttonParams);
		buttonGroup.addView(cancelButton, buttonParams);
		buttonGroup.addView(closeButton, buttonParams);

		final LinearLayout layout = new LinearLayout(this);
		layout.setGravity(Gravity.CENTER_HORIZONTAL);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(label, LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		layout.addView(textView);
		layout.addView(listView, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, 1));
		layout.addView(progressBar);
		layout.addView(buttonGroup, LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		layout.setBackgroundColor(0xFFEBEBEB);

		setContentView(layout);
		// Started only after the layout and every view field are in place.
		new Thread(new ImportFileRunnable(this, rootpath)).start();
	}


	@Override
	protected void onDestroy() {
		releaseResources();
		super.onDestroy();
	}


	@Override
	protected void onStop() {
		cancelImport();
		super.onStop();
	}


	public void releaseResources() {
		if (null != importHandler) {
			importHandler.removeMessages(1);
			importHandler = null;
		}

		importButton = null;
		cancelButton = null;
		closeButton = null;
		if (null != listView) {
			listView.setAdapter(null);
			listView = null;
		}
		if (null != files) {
			files.clear();
			files = null;
		}
		progressBar = null;

		if (null != duplicateIcon) {
			duplicateIcon.recycle();
			duplicateIcon = null;
		}
		if (null != importingIcon) {
			importingIcon.recycle();
			importingIcon = null;
		}
		if (null != checkedIcon) {
			checkedIcon.recycle();
			checkedIcon = null;
		}
		if (null != uncheckedIcon) {
			uncheckedIcon.recycle();
			uncheckedIcon = null;
		}
	}


	protected void startImport() {
		final int count = files.size();
		// With nothing to import the buttons stay as they are.
		if (count <= 0) {
			return;
		}

		progressBar.setMax(count);
		importButton.setVisibility(View.INVISIBLE);
		cancelButton.setVisibility(View.VISIBLE);
		closeButton.setVisibility(View.INVISIBLE);

		// Reset because onStop or an earlier cancel may have left it set; it must be cleared
		// before the task starts.
		cancelled = false;
		new ImportFilesTask(this).execute(files);
	}


	protected void confirmCancel() {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setMessage(R.string.imp_confirm);
		builder.setPositiveButton(R.string.imp_cancel, new ImportConfirmListener(this));
		builder.setNegativeButton(android.R.string.cancel, new DismissClickListener(this));

		builder.create().show();
	}

}

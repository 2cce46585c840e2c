/*
 * Editable note paper: a ScrollView holding an inner Paper view that draws ruled lines, the
 * document's cells and a caret, and feeds keys, IME text and touches back to the outer view. The
 * document is a list of cells indexed by cursor; every edit goes through edited() or
 * refreshView(), which re-lays the cells, moves the caret and asks onLayout to scroll it into
 * view. Edits are recorded in an UndoStack, one full copy of the cells serves as redo, and a
 * separate CellDocument is the paste buffer, also kept in a file between notes. Layout sizes live
 * in static LayoutItem state shared by every user.
 */
package com.evderex.genialwriting2;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import com.evderex.genialwriting2.cache.BlockItem;
import com.evderex.genialwriting2.cache.InlineItem;
import com.evderex.genialwriting2.cache.CellDocument;
import com.evderex.genialwriting2.cache.CharItem;
import com.evderex.genialwriting2.cache.InlineImageItem;
import com.evderex.genialwriting2.cache.LayoutItem;
import com.evderex.genialwriting2.cache.PhotoItem;
import com.evderex.genialwriting2.cache.TextLine;

import java.io.File;
import java.util.LinkedList;

/**
 * The scrolling paper in which a note is written and read. The cells of the document are laid
 * out line by line on ruled paper; the caret marks the insert position.
 */
public class PaperView extends ScrollView {

	/**
	 * The paper itself: draws the lines, cells and caret, and takes touches and the IME.
	 */
	public class Paper extends View {
		final PaperView owner;
		/**
		 * The caret is drawn only while this is true; caretRect is recomputed by placeCaret.
		 */
		boolean caretShown = false;
		Rect caretRect = new Rect();

		Paper(Context context) {
			super(context);
			owner = PaperView.this;
			setFocusable(true);
			setFocusableInTouchMode(true);
		}

		@Override
		protected void onMeasure(int widthSpec, int heightSpec) {
			// One spare row below the last line, e.g. 10 lines of 60 px give 660; an exact spec
			// can only make it taller.
			int height = (lineCount + 1) * LayoutItem.rowHeight;
			if (MeasureSpec.getMode(heightSpec) == MeasureSpec.EXACTLY)
				height = Math.max(height, MeasureSpec.getSize(heightSpec));
			setMeasuredDimension(MeasureSpec.getSize(widthSpec), height);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			// No pattern is drawn here: on screen the background sits behind the paper.
			drawPage(canvas, getWidth(), getHeight(), null);
			if (caretShown) {
				paint.setColor(AppSettings.getSelectPenColor());
				canvas.drawRect(caretRect, paint);
			}
		}

		@Override
		public boolean onCheckIsTextEditor() {
			return true;
		}

		@Override
		public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
			outAttrs.inputType = InputType.TYPE_CLASS_TEXT;
			// No extract UI keeps a landscape IME from covering the paper with its own text field.
			outAttrs.imeOptions = EditorInfo.IME_FLAG_NO_EXTRACT_UI;
			return new PaperInputConnection(this, this);
		}

		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event) {
			if (keyCode == KeyEvent.KEYCODE_DEL) {
				backspace();
				return true;
			}
			if (keyCode == KeyEvent.KEYCODE_ENTER) {
				insertNewline();
				return true;
			}
			// Non-printing keys return 0 and go to the default handling.
			int c = event.getUnicodeChar();
			if (c == 0)
				return super.onKeyDown(keyCode, event);
			// pushUndo makes insertSequence record the typed character in the history.
			pushUndo();
			insertSequence(String.valueOf((char)c));
			return true;
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			return touch(event);
		}

		@Override
		protected void onAttachedToWindow() {
			super.onAttachedToWindow();
			// Blinking starts 800 ms after attach and is removed on detach so it never runs on a
			// detached view.
			postDelayed(blinker, 800);
		}

		@Override
		protected void onDetachedFromWindow() {
			removeCallbacks(blinker);
			super.onDetachedFromWindow();
		}
	}

	public CellDocument document = new CellDocument();
	public UndoStack history = new UndoStack();
	/**
	 * Index between cells, 0 to getLength(); the caret sits before cells.get(cursor).
	 */
	public int cursor = 0;
	/**
	 * Its length must equal the number of underlined composing cells just before the cursor;
	 * discardComposing and commitComposing rely on that.
	 */
	public StringBuffer composingText = new StringBuffer();
	public Bitmap background = null;
	public int backgroundColor = Swatches.defaultBackground;
	public boolean selectMode = false;

	final Paper paper;
	final CursorBlinker blinker;
	private final VisibilityListener listener;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int lineColor;
	private int lineCount = 0;
	/**
	 * -1 means no selection; a selection is the half-open cell range selStart to selEnd.
	 */
	private int selStart = -1, selEnd = -1;
	/**
	 * undoPending is set by pushUndo and consumed by insertSequence; scrollPending asks the next
	 * onLayout to scroll to the caret.
	 */
	private boolean undoPending = false, scrollPending = false;
	private float downX, downY;
	private int downPos;
	private boolean moved;
	private CellDocument clipboard = null;
	/**
	 * Full cell snapshot taken by undo; any later edit drops it through edited().
	 */
	private LinkedList<LayoutItem> redoCells = null;
	private int redoCursor;

	public PaperView(Context context, VisibilityListener listener) {
		super(context);
		this.listener = listener;
		// Fill viewport makes a short note's paper fill the visible height.
		setFillViewport(true);
		paper = new Paper(context);
		blinker = new CursorBlinker(paper, this);
		addView(paper, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		// Static sizes and scale are set before any cell is measured.
		LayoutItem.setViewSize(UiHelper.screenWidth, UiHelper.screenHeight);
		LayoutItem.applyScale(document.getLineSpace(), true);
		applyTheme();
	}

	/** Lays out the cells to the paper width and counts the lines they take. */
	private void layoutCells() {
		// One TextLine is passed through all cells so each continues where the previous one ended;
		// lineCount is the highest end line plus one.
		TextLine line = new TextLine();
		int lines = 0;
		for (LayoutItem item : document.getCells()) {
			item.layout(line, false);
			lines = Math.max(lines, item.getLineEnd() + 1);
		}
		lineCount = lines;
	}

	private void measureCells() {
		for (LayoutItem item : document.getCells())
			item.measure();
	}

	/** Draws the pattern (only into an image, the screen shows it behind), the ruled lines and the cells. */
	private void drawPage(Canvas canvas, int width, int height, Bitmap pattern) {
		Paint p = paint;
		if (pattern != null) {
			p.setShader(new BitmapShader(pattern, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
			canvas.drawRect(0, 0, width, height, p);
			p.setShader(null);
		}
		int rowHeight = LayoutItem.rowHeight;
		p.setColor(lineColor);
		int y = rowHeight;
		if (document.getLanguage() != CellDocument.LANGUAGE_CJK)
			y -= rowHeight / 4;
		for (; y < height; y += rowHeight)
			canvas.drawLine(UiHelper.margin, y, width - UiHelper.margin, y, p);
		LinkedList<LayoutItem> cells = document.getCells();
		if (hasSelection()) {
			// Selection fills go first so the cells are drawn over them.
			for (int i = selStart; i < selEnd; i++)
				cells.get(i).drawFill(canvas);
		}
		for (LayoutItem item : cells)
			item.draw(canvas);
	}

	private void applyTheme() {
		int[] res = new int[1];
		int pattern = document.getPattern();
		background = null;
		// A return of 1 means res[0] is a drawable id for a pattern bitmap; otherwise it is a
		// plain colour and backgroundColor keeps it.
		if (Swatches.resolveSwatch(pattern, res) == 1)
			background = BitmapFactory.decodeResource(getResources(), res[0]);
		else
			backgroundColor = res[0];
		lineColor = Swatches.getSwatchColor(pattern);
	}

	/** Cell index nearest before the point (paper coordinates). */
	private int hitTest(float x, float y) {
		if (AppSettings.languageType == CellDocument.LANGUAGE_ARABIC)
			x = paper.getWidth() - x;
		int line = (int)y / LayoutItem.rowHeight;
		int i = 0;
		for (LayoutItem item : document.getCells()) {
			// Returns the first cell on or below the touched line that starts a later line, is of
			// type 0, or lies right of x by its centre; a tap on a cell's left half puts the caret
			// before it. Beyond every cell the result is getLength().
			if (!item.isAbove(line)
					&& (item.lineIndex > line || item.getType() == 0 || x < item.bounds.centerX()))
				return i;
			i++;
		}
		return i;
	}

	private void placeCaret() {
		int x = UiHelper.margin, top = 0;
		if (cursor > 0) {
			LayoutItem prev = document.getCells().get(cursor - 1);
			int type = prev.getType();
			// After a type 0 or 3 cell the caret goes to the margin of the line where that cell
			// ends; otherwise it follows the previous cell on its line.
			if (type == 0 || type == 3) {
				top = prev.getLineEnd() * LayoutItem.rowHeight;
			} else {
				x = prev.bounds.right;
				top = prev.lineIndex * LayoutItem.rowHeight;
			}
		}
		int caretWidth = UiHelper.dpToPx(2);
		if (AppSettings.languageType == CellDocument.LANGUAGE_ARABIC)
			x = paper.getWidth() - x - caretWidth;
		paper.caretRect.set(x, top, x + caretWidth, top + LayoutItem.rowHeight);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		// After a layout that may have changed the height, scrolls just enough to show the caret,
		// e.g. caret bottom 900 in a 600 px view scrolled to 200 gives scrollTo(0, 300).
		if (scrollPending) {
			scrollPending = false;
			Rect caret = paper.caretRect;
			int scrollY = getScrollY(), height = getHeight();
			if (caret.bottom > scrollY + height)
				scrollTo(0, caret.bottom - height);
			else if (caret.top < scrollY)
				scrollTo(0, caret.top);
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// A new size changes the static layout width, so every cell is measured again.
		LayoutItem.setViewSize(w, h);
		measureCells();
		refreshView();
	}

	/** A tap moves the caret, a long press (see PaperActivityHandler) opens the menu there. */
	private boolean touch(MotionEvent event) {
		if (!isEnabled())
			return false;
		PaperActivity activity = (PaperActivity)getContext();
		float x = event.getX(), y = event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = x;
			downY = y;
			moved = false;
			// The down position is kept so a tap can place the caret on release; showProgressAt
			// gets view coordinates, paper y minus the scroll.
			downPos = hitTest(x, y);
			if (selectMode) {
				// In select mode the scroll view must not steal the drag, and the selection starts
				// at the touched cell.
				requestDisallowInterceptTouchEvent(true);
				moveCursor(downPos);
				selEnd = -1;
				markSelection(true);
			}
			activity.showProgressAt((int)x + getLeft(), (int)y - getScrollY() + getTop());
			break;
		case MotionEvent.ACTION_MOVE:
			// A move of more than half a row, measured as |dx| + |dy|, counts as a drag and
			// cancels the pending long press.
			if (Math.abs(x - downX) + Math.abs(y - downY) > LayoutItem.rowHeight / 2) {
				moved = true;
				activity.cancelPendingTasks();
			}
			break;
		default:
			// Up and cancel both drop pending tasks; only up moves the caret, and a drag without
			// select mode leaves it.
			activity.cancelPendingTasks();
			if (event.getAction() == MotionEvent.ACTION_UP) {
				if (selectMode) {
					downPos = hitTest(x, y);
					moveCursor(downPos);
					markSelection(false);
					if (hasSelection())
						showContextMenu(x + getLeft(), y - getScrollY() + getTop());
				} else if (!moved)
					moveCursor(downPos);
			}
			break;
		}
		return true;
	}

	/** A caret moved by touch ends the composing text and the undo group. */
	private void moveCursor(int position) {
		// Only a real move ends composing and the undo group and restarts the IME, so an undo
		// never crosses a caret jump.
		if (position != cursor) {
			commitComposing();
			history.clearHistory();
			listener.refreshVisibility();
			((InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).restartInput(paper);
		}
		updateCursor(position);
	}

	@Override
	public boolean showContextMenu(float x, float y) {
		moveCursor(downPos);
		Context context = getContext();
		ActionPopup popup = new ActionPopup(context, LinearLayout.HORIZONTAL);
		boolean selected = hasSelection();
		// The ids are handled by PaperViewActionListener; copy and cut need a selection, paste a
		// non-empty buffer, redo a snapshot.
		popup.addItem(new ActionItem(20, context.getString(R.string.pv_select_start), null));
		popup.addItem(new ActionItem(10, context.getString(R.string.pv_select_end), null));
		if (selected) {
			popup.addItem(new ActionItem(2, context.getString(R.string.pv_copy), null));
			popup.addItem(new ActionItem(1, context.getString(R.string.pv_cut), null));
		}
		if (clipboard != null && clipboard.getCells().size() > 0)
			popup.addItem(new ActionItem(8, context.getString(R.string.pv_paste), null));
		if (redoCells != null)
			popup.addItem(new ActionItem(4, context.getString(R.string.pv_redo), null));
		popup.setActionItemListener(new PaperViewActionListener(this));
		popup.showAt(this, (int)x, (int)y);
		return true;
	}

	// ---- editing ----

	private boolean hasSelection() {
		return selStart >= 0 && selEnd > selStart;
	}

	private void edited() {
		// Any edit drops the redo snapshot and the selection.
		redoCells = null;
		selStart = selEnd = -1;
		refreshView();
		listener.refreshVisibility();
	}

	private void addCell(LayoutItem item) {
		// Composing text is committed first so the new cell lands after it; the history entry
		// records the insert ending at the new cursor.
		commitComposing();
		document.addCell(item, cursor++);
		history.push(1, cursor, null);
		edited();
	}

	public void pushUndo() {
		undoPending = true;
	}

	/** Inserts committed text at the caret; a line feed becomes a new line. */
	public void insertSequence(CharSequence text) {
		int color = AppSettings.getSelectPenColor();
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			document.addCell(c == '\n' ? new BlockItem() : new CharItem(c, color, false), cursor++);
			// Cells are recorded only when pushUndo was called before; the flag is cleared for the
			// next insert.
			if (undoPending)
				history.push(1, cursor, null);
		}
		undoPending = false;
		edited();
	}

	/** Shows composing text as underlined cells at the caret, in place of the former ones. */
	public void insertComposing(CharSequence text) {
		// The previous composing cells are replaced; no history entry and no edited(), so redo
		// survives composing.
		discardComposing();
		int color = AppSettings.getSelectPenColor();
		for (int i = 0; i < text.length(); i++)
			document.addCell(new CharItem(text.charAt(i), color, true), cursor++);
		refreshView();
	}

	/** Removes the composing cells; true if there were any. */
	public boolean discardComposing() {
		int len = composingText.length();
		if (len == 0)
			return false;
		for (int i = 0; i < len; i++)
			document.popCell(--cursor).release();
		composingText.setLength(0);
		return true;
	}

	/** Keeps the composing cells as plain text. */
	public void commitComposing() {
		int len = composingText.length();
		if (len > 0) {
			int start = cursor - len;
			for (int i = 0; i < len; i++) {
				((CharItem)document.getCells().get(start + i)).setUnderline(false);
				// Each committed cell is recorded as an insert, e.g. cursor 10 with 3 composing
				// cells records positions 8, 9 and 10.
				history.push(1, start + i + 1, null);
			}
			composingText.setLength(0);
			edited();
		}
	}

	public void flushSelection() {
		if (selStart >= 0 || selEnd >= 0) {
			selStart = selEnd = -1;
			paper.invalidate();
		}
	}

	public void updateCursor(int position) {
		// Not clamped and composing is not touched; setCursorPosition below clamps but does not
		// refresh.
		cursor = position;
		refreshView();
	}

	public void setCursorPosition(int position) {
		cursor = Math.max(0, Math.min(position, getLength()));
	}

	public int getActiveCursor() {
		return cursor;
	}

	public int getLength() {
		return document.getCells().size();
	}

	public void insertBitmap(Bitmap bitmap) {
		addCell(new InlineImageItem(null, bitmap));
	}

	public void insertPhoto(Bitmap bitmap, int orientation) {
		addCell(new PhotoItem(null, bitmap, orientation));
	}

	public void insertSpace() {
		addCell(new InlineItem());
	}

	public void insertNewline() {
		addCell(new BlockItem());
	}

	public void backspace() {
		// Composing text is removed as a whole first; only without it is the cell before the caret
		// popped and kept in the history for undo.
		if (discardComposing()) {
			edited();
		} else if (cursor > 0) {
			LayoutItem item = document.popCell(--cursor);
			history.push(0, cursor, item);
			edited();
		}
	}

	public boolean canUndo() {
		return history.canUndo();
	}

	/** Undoes the last group of edits; the state before stays for redo. */
	public void undo() {
		if (history.canUndo()) {
			discardComposing();
			// The snapshot is taken before history.undo changes the cells, and stored after
			// edited(), which would otherwise clear it.
			LinkedList<LayoutItem> copies = copyCells(document, 0, getLength());
			redoCursor = cursor;
			cursor = history.undo(document);
			edited();
			redoCells = copies;
		}
	}

	/** Brings back the note as it was before the last undo. */
	public void redo() {
		if (redoCells != null) {
			LinkedList<LayoutItem> copies = redoCells;
			// The snapshot cells themselves are put back, not copies; edited() then drops
			// redoCells so they are used once. The history is cleared as it no longer matches.
			while (getLength() > 0)
				document.popCell(0).release();
			for (int i = 0; i < copies.size(); i++)
				document.addCell(copies.get(i), i);
			history.clearHistory();
			cursor = redoCursor;
			edited();
		}
	}

	private static LinkedList<LayoutItem> copyCells(CellDocument doc, int start, int end) {
		LinkedList<LayoutItem> copies = new LinkedList<LayoutItem>();
		LinkedList<LayoutItem> cells = doc.getCells();
		for (int i = start; i < end; i++)
			copies.add(doc.copyCell(cells.get(i)));
		return copies;
	}

	public void markSelection(boolean start) {
		if (start)
			selStart = cursor;
		else
			selEnd = cursor;
		// Keeps start before end, e.g. a start at 8 and an end at 3 become 3 to 8.
		if (selEnd >= 0 && selStart > selEnd) {
			int tmp = selStart;
			selStart = selEnd;
			selEnd = tmp;
		}
		paper.invalidate();
	}

	public void setSelectMode(boolean mode) {
		selectMode = mode;
		if (!mode)
			flushSelection();
	}

	public void copySelection() {
		if (hasSelection()) {
			LinkedList<LayoutItem> copies = copyCells(document, selStart, selEnd);
			// The old buffer is released before it is replaced by copies, so later edits do not
			// change it.
			if (clipboard != null)
				clipboard.release();
			clipboard = new CellDocument();
			for (int i = 0; i < copies.size(); i++)
				clipboard.addCell(copies.get(i), i);
		}
	}

	public void cutSelection() {
		if (hasSelection()) {
			copySelection();
			// Cells are popped from the end backwards so lower indexes stay valid; each removal is
			// recorded for undo.
			for (int i = selEnd - 1; i >= selStart; i--)
				history.push(0, i, document.popCell(i));
			cursor = selStart;
			selStart = selEnd = -1;
			edited();
		}
	}

	public void paste() {
		if (clipboard != null) {
			commitComposing();
			// Fresh copies per paste keep the buffer intact for the next paste.
			LinkedList<LayoutItem> copies = copyCells(clipboard, 0, clipboard.getCells().size());
			for (int i = 0; i < copies.size(); i++) {
				document.addCell(copies.get(i), cursor++);
				history.push(1, cursor, null);
			}
			edited();
		}
	}

	public void showToast(int resId) {
		Toast.makeText(getContext(), resId, Toast.LENGTH_SHORT).show();
	}

	// ---- settings ----

	public boolean setLineSpacing(int level) {
		boolean changed = level != document.getLineSpace();
		if (changed) {
			document.setLineSpace(level);
			// Re-measures without a refresh; the boolean lets the caller decide on refreshView and
			// saving.
			LayoutItem.applyScale(level, true);
			measureCells();
		}
		return changed;
	}

	public boolean setLanguage(int language) {
		boolean changed = language != document.getLanguage();
		if (changed)
			document.setLanguage(language);
		return changed;
	}

	public boolean setPattern(int pattern) {
		boolean changed = pattern != document.getPattern();
		if (changed) {
			document.setPattern(pattern);
			applyTheme();
			paper.invalidate();
		}
		return changed;
	}

	public int getPattern() {
		return document.getPattern();
	}

	public void setSoftKeyboard(Activity activity, boolean show) {
		InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (show) {
			paper.requestFocus();
			imm.showSoftInput(paper, 0);
		} else {
			// Hiding the keyboard commits pending composing text so it is not left underlined.
			commitComposing();
			imm.hideSoftInputFromWindow(paper.getWindowToken(), 0);
		}
	}

	public void onOrientationChanged(int screenWidth) {
		LayoutItem.setViewSize(screenWidth, getHeight());
		measureCells();
		refreshView();
	}

	public void refreshView() {
		layoutCells();
		placeCaret();
		scrollPending = true;
		// requestLayout is needed because the paper height follows lineCount.
		paper.requestLayout();
		paper.invalidate();
	}

	// ---- files ----

	/** Opens the note (runs off the main thread); the paper takes its spacing, language and theme. */
	public boolean loadDocument(String path) {
		CellDocument doc = new CellDocument();
		// The current note is replaced only after the new one opened; on failure it stays
		// untouched.
		if (doc.open(path) < 0) {
			doc.release();
			return false;
		}
		CellDocument old = document;
		LayoutItem.applyScale(doc.getLineSpace(), true);
		// The note's language becomes the global setting, which hitTest and placeCaret read.
		AppSettings.languageType = doc.getLanguage();
		document = doc;
		old.release();
		measureCells();
		history.clearHistory();
		cursor = 0;
		applyTheme();
		return true;
	}

	/** Writes the note with its thumbnails (page and 3-line strip); 1 if it was written. */
	public int saveDocument(String path) {
		// An unmodified note is not written and returns 0.
		if (!document.modified)
			return 0;
		Resources res = getResources();
		// The page thumbnail is 5:4 tall, e.g. 200 px wide gives 250 px high; both bitmaps are
		// recycled after the save.
		Bitmap page = CellDocument.createThumbnail(res, document, UiHelper.pageThumbWidth, UiHelper.pageThumbWidth * 5 / 4);
		Bitmap strip = CellDocument.createThumbnail(res, document, UiHelper.minScreenSide, UiHelper.stripThumbHeight);
		boolean saved = document.save(path, page, strip);
		page.recycle();
		strip.recycle();
		return saved ? 1 : 0;
	}

	public void markClean() {
		document.modified = false;
	}

	public String getTimestampName() {
		return String.valueOf(System.currentTimeMillis());
	}

	/** Keeps the paste buffer in a file, so the next note can paste it. */
	public void copyToClipboard(Context context) {
		if (clipboard != null)
			clipboard.saveClipboard(new File(context.getFilesDir(), "Clipboard.TMP").getPath());
	}

	public void restoreFromClipboard() {
		File file = new File(getContext().getFilesDir(), "Clipboard.TMP");
		if (file.exists()) {
			CellDocument clip = new CellDocument();
			// The buffer is replaced only when the file opens; a failed open keeps the current
			// one.
			if (clip.open(file.getPath()) < 0) {
				clip.release();
			} else {
				if (clipboard != null)
					clipboard.release();
				clipboard = clip;
			}
		}
	}

	/** Renders the whole note as a JPEG into the media store. */
	public Uri exportImage(Activity activity) {
		int width = paper.getWidth();
		Bitmap bitmap = Bitmap.createBitmap(width, (lineCount + 1) * LayoutItem.rowHeight, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		// The colour goes first, then the tiled pattern if the theme uses a bitmap, as the screen
		// shows them behind the paper.
		canvas.drawColor(backgroundColor);
		drawPage(canvas, width, bitmap.getHeight(), background);
		String url = MediaStore.Images.Media.insertImage(activity.getContentResolver(), bitmap,
				"My temp writing", null);
		bitmap.recycle();
		// insertImage returns the new item's URI as a string or null when the insert failed.
		return url != null ? Uri.parse(url) : null;
	}

	public void release() {
		paper.removeCallbacks(blinker);
		history.release();
		document.release();
		if (clipboard != null)
			clipboard.release();
		clipboard = null;
		redoCells = null;
	}

	/** Number of leading cells of the note that fit in a page of the given size. */
	public static int countFittingLines(CellDocument doc, int width, int height) {
		// Changes the static LayoutItem size and scale shared with the on-screen paper. maxLines
		// is height over the row height, e.g. 1000 / 50 gives 20; counting stops at the first cell
		// past that.
		LayoutItem.setViewSize(width, height);
		int maxLines = height / LayoutItem.applyScale(doc.getLineSpace(), true);
		TextLine line = new TextLine();
		int count = 0;
		for (LayoutItem item : doc.getCells()) {
			item.measure();
			item.layout(line, false);
			if (!item.isAbove(maxLines))
				break;
			count++;
		}
		return count;
	}
}

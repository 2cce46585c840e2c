/*
 * Lays out notebook covers and note thumbnails either in a grid (listStyle 0) or in a centred
 * single column, sized by init(). Every added view is recorded in itemsByName under an
 * English-lowercased key, so lookup, removal and sync updates by name ignore case. New note views
 * start with a placeholder image and a dirty record. dispatchDraw() draws only children
 * overlapping the parent's visible scroll window and hands the visible dirty ones to a
 * ThumbnailLoader thread. Views come from pools that clear() releases and empties.
 */
package com.evderex.genialwriting2;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.evderex.genialwriting2.cache.CellDocument;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Vector;

public final class ZgwNotesListView extends ViewGroup
{
	final static String TAG = ZgwNotesListView.class.getSimpleName();
	
	/**
	 * Static, so every instance shares the item listener set by the most recently constructed
	 * list.
	 */
	static ItemTouchListener listener;
	
	int listStyle = AppSettings.listStyle;
	private int itemWidth;
	private int itemHeight;
	private int columns;
	/**
	 * Set by init(); the next layout swaps every thumbnail for a fresh placeholder and invalidates
	 * the cover caches.
	 */
	private boolean pendingThumbnails = false;
	
	/**
	 * Keys are full storage paths for notebooks and note names for notes, lower-cased with the
	 * English locale so device locale cannot change them.
	 */
	private HashMap itemsByName = new HashMap();
	private Vector coverPool = new Vector(12);
	private Vector itemPool = new Vector(24);
	/**
	 * Counts pooled views handed out; clear() resets both along with the pools.
	 */
	private int coverIndex = 0;
	private int itemIndex = 0;
	
	NotesAdapter adapter = new NotesAdapter(this);
	
	
	/**
	 * One shared listener instance serves every cover, and likewise the touch listener below
	 * serves every note item.
	 */
	private static OnClickListener clickListener = new CoverClickListener();
	
	private static OnTouchListener touchListener = new NoteTouchListener();
	
	
	public static Bitmap createPlaceholder (int width, int height, Resources r, int rotation)
	{
		final Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
		if (result != null)
		{
			// The rect is 2 smaller than the bitmap so that after the 1-pixel offset the opaque
			// copy, at 1 to width-1, stays inside.
			final RectF rect = new RectF(0f, 0f, width - 2, height - 2);
			result.eraseColor(0);
			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			paint.setColor(Swatches.defaultBackground);
			// The first pass is a translucent rect casting a black shadow; the second, opaque and
			// shifted by one pixel, covers most of it.
			paint.setAlpha(160);
			paint.setShadowLayer(2, 1, 1, 0xff000000);
			final Canvas canvas = new Canvas(result);
			canvas.drawRect(rect, paint);
			rect.offset(1, 1);
			paint.setAlpha (0xff);
			canvas.drawRect(rect, paint);
		}
		return result;
	}
	
	private View addCover (Context context, int version, String name, int flags, int index)
	{
		final NotebookCover view = obtainCover (context);
		view.setStyle(name, version, flags);
		// A negative index appends the cover at the end.
		if (index >= 0)
		{
			addView(view, index);
		}
		else
		{
			addView(view);
		}
		return view;
	}
	
	/**
	 * Expects the view to hold a BitmapDrawable already; the old bitmap is recycled only after the
	 * new one is set, so the view never draws a recycled bitmap.
	 */
	static void replaceImage (ImageView image, Bitmap newBitmap)
	{
		// setImageXxx() does not recycle previous image, we have to do this...
		final BitmapDrawable bd = (BitmapDrawable)image.getDrawable();
		final Bitmap oldBitmap = bd.getBitmap();
		image.setImageBitmap(newBitmap);
		if (oldBitmap != null && !oldBitmap.isRecycled())
		{
			oldBitmap.recycle();
		}
	}
	
	private View addItemView (Context context, NoteRecord ni, int index)
	{
		View result = null;
		// The placeholder is sized to the current item size; the real thumbnail comes later
		// because addNoteAt marks the record dirty. If no bitmap is made, null is returned and
		// nothing is added.
		final Bitmap bitmap = createPlaceholder(itemWidth, itemHeight, getResources(), 0);
		if (bitmap != null)
		{
			final GwNoteItemView view = obtainItemView(context);
			view.setImageBitmap(bitmap);
			view.setStatus(ni.version);
			if (index >= 0)
			{
				addView(view, index);
			}
			else
			{
				addView(view);
			}
			result = view;
		}
		return result;
	}
	
	private static void releaseItemBitmap (GwNoteItemView view)
	{
		final BitmapDrawable bd = (BitmapDrawable)view.getDrawable();
		if (bd != null)
		{
			// The drawable is detached before recycling so the view cannot draw the freed bitmap.
			view.setImageDrawable(null);
			final Bitmap bitmap = bd.getBitmap();
			if (bitmap != null && !bitmap.isRecycled())
			{
				bitmap.recycle();
			}
		}
	}
	
	public void addNote (Context context, NoteRecord ni)
	{
		addNoteAt (context, ni, -1);
	}
	
	public void addNoteAt (Context context, NoteRecord ni, int index)
	{
		final View contentView;
		final String filename;
		if (ni.isNotebook)
		{
			contentView = addCover (context, ni.version, ni.name, ni.patternType, index);
			// The notebook key is the storage path plus the formatted label; removeNoteView
			// rebuilds the same string to find it.
			filename = LicenseHelper.getStoragePath() + File.separator + NotebookCover.formatLabel(ni.name, ni.version, ni.patternType);
		}
		else
		{
			// Dirty makes dispatchDraw queue a thumbnail load once the item is on screen.
			ni.dirty = true;
			contentView = addItemView (context, ni, index);
			filename = ni.name;
		}
		// When no view was made, the note is neither tagged nor mapped.
		if (contentView != null)
		{
			contentView.setTag(ni);
			requestLayout();
			itemsByName.put(filename.toLowerCase(Locale.ENGLISH), contentView);
		}
	}
	
	public void removeNote (GwNoteItemView view)
	{
		final NoteRecord ni = (NoteRecord)view.getTag();
		if (ni != null)
		{
			// Unmaps by the record's name, the key form used for notes; the view stays in itemPool
			// but loses its tag and bitmap.
			itemsByName.remove(ni.name.toLowerCase(Locale.ENGLISH));
		}
		removeView (view);
		requestLayout();
		view.setTag(null);
		releaseItemBitmap (view);
	}
	
	public void replaceNote (GwNoteItemView view, String filename, int index)
	{
		removeView (view);
		releaseItemBitmap (view);
		// When no thumbnail loads, the view stays detached and keeps its old map key and name.
		Bitmap bmp = CellDocument.loadThumbnail(filename, listStyle);
		if (bmp != null)
		{
			final NoteRecord ni = (NoteRecord)view.getTag();
			// Re-keys the map under the new file name before the record is renamed.
			itemsByName.remove(ni.name.toLowerCase(Locale.ENGLISH));
			itemsByName.put(filename.toLowerCase(Locale.ENGLISH), view);
			ni.name = filename;
			view.setImageBitmap(bmp);
			if (index >= 0)
			{
				addView(view, index);
			}
			else
			{
				addView(view);
			}
			requestLayout();
		}
	}
	
	public void resetItemStates()
	{
		final int n = getChildCount();
		for (int i = 0; i < n; i++)
		{
			// Covers are skipped; only note items get status 0.
			final View view = getChildAt(i);
			if (view instanceof GwNoteItemView)
			{
				((GwNoteItemView) view).setStatus(0);
			}
		}
	}
	
	public void removeNoteView (NoteRecord ni)
	{
		// Only the notebook key form is rebuilt here, so a plain note's record, keyed by its name,
		// would not match.
		final String filename = LicenseHelper.getStoragePath() + File.separator + NotebookCover.formatLabel(ni.name, ni.version, ni.patternType);
		final View view = (View)itemsByName.remove(filename.toLowerCase(Locale.ENGLISH));
		if (view != null)
		{
			removeView(view);
		}
	}
	
	public void clear()
	{
		final Iterator coverIter;
		final Iterator itemIter;
		// Views are detached first; then every pooled cover is released and every pooled item
		// loses its bitmap and tag, so later views are built from scratch.
		removeAllViews();
		final Vector covers = coverPool;
		final Vector items = itemPool;
		coverIter = covers.iterator();
		while (coverIter.hasNext())
		{
			final NotebookCover cell = (NotebookCover)coverIter.next();
			cell.release();
		}
		covers.clear();
		itemIter = items.iterator();
		while (itemIter.hasNext())
		{
			GwNoteItemView item = (GwNoteItemView)itemIter.next();
			releaseItemBitmap(item);
			item.setTag(null);
		}
		items.clear();
		coverIndex = itemIndex = 0;
		itemsByName.clear();
	}
	
	public boolean hasNote (String name)
	{
		// Callers must pass the same path or name form that was used when adding.
		return itemsByName.get(name.toLowerCase(Locale.ENGLISH)) != null;
	}
	
	public void removeNoteByName (String name)
	{
		final String n = name.toLowerCase(Locale.ENGLISH);
		final View view = (View)itemsByName.remove(n);
		if (view != null)
		{
			removeView (view);
			requestLayout();
			view.setTag(null);
			// Covers are unmapped and detached without further cleanup; only note items hold a
			// bitmap to recycle.
			if (view instanceof GwNoteItemView)
			{
				releaseItemBitmap ((GwNoteItemView)view);
			}
		}
	}
	
	public void setListStyle(int style)
	{
		if (listStyle != style)
		{
			listStyle = style;
			// Sizes are recomputed and thumbnails flagged for rebuilding; the change appears at
			// the next layout pass.
			init(true);
		}
	}
	
	public void setSyncStatus(String filename, boolean dirty)
	{
		final String name = filename.toLowerCase(Locale.ENGLISH);
		final View view = (View)itemsByName.get(name);
		if (view != null && view instanceof GwNoteItemView)
		{
			((GwNoteItemView) view).setStatus(dirty ? 2 : 1);
			if (!dirty)
			{
				final NoteRecord ni = (NoteRecord)view.getTag();
				if (ni != null)
				{
					// A clean sync marks the record dirty so the next draw reloads its thumbnail.
					ni.dirty = true;
				}
			}
		}
	}
	
	public void init (boolean force)
	{
		final int spacing = UiHelper.leftPadding;
		pendingThumbnails = force;
		if (listStyle == 0)
		{
			int columnCount = UiHelper.sizeVariant;
			int w = UiHelper.screenWidth;
			if (UiHelper.screenWidth > UiHelper.screenHeight)
			{
				// Landscape reserves itemHeight of width and adds one column.
				w -= UiHelper.itemHeight;
				++columnCount;
			}
			// Example: width 720, 3 columns, spacing 12 in portrait: (720 - 48) / 3 = 224 wide and
			// 280 tall at the 1.25 ratio.
			w = (w - spacing * (columnCount + 1)) / columnCount;
			itemHeight = (int)(w * 1.25f);
			itemWidth = w;
			columns = columnCount;
		}
		else
		{
			if (UiHelper.screenWidth > UiHelper.screenHeight)
			{
				itemWidth = UiHelper.minScreenSide;
				itemHeight = UiHelper.stripThumbHeight;
			}
			else
			{
				itemWidth = UiHelper.screenWidth - spacing * 2;
				// A portrait list keeps the landscape strip's aspect ratio at the full width less
				// padding.
				itemHeight = (int)(itemWidth * ((float)UiHelper.stripThumbHeight / UiHelper.minScreenSide));
			}
			columns = 1;
		}
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom)
	{
		final int n = getChildCount();
		final int h = itemHeight;
		final int w = itemWidth;
		final int spacing = UiHelper.leftPadding;
		int x;
		// The first row starts two spacings down in both styles, matching the height added in
		// onMeasure.
		int y = spacing * 2;
		if (listStyle == 0)
		{
			final int rw = getWidth();
			x = spacing;
			for (int c = 0; c < n; ++c)
			{
				View item = getChildAt(c);
				item.layout(x, y, x + w, y + h);
				x += w + spacing;
				// Wraps when the next item would run past the actual width.
				if (x + w > rw)
				{
					x = spacing;
					y += h + spacing;
				}
			}
		}
		else
		{
			// Vertical list
			x = (getWidth() - w) / 2;
			for (int c = 0; c < n; ++c)
			{
				final View item = getChildAt(c);
				item.layout(x, y, x + w, y + h);
				y += h + spacing;
			}
		}
		// After a style or size change, thumbnails become placeholders at the new size and are
		// marked dirty, so visible ones reload on the next draw.
		if (pendingThumbnails)
		{
			final Resources r = getResources();
			for (int c = 0; c < n; ++c)
			{
				final View view = getChildAt(c);
				// Any ImageView child must carry a NoteRecord tag, as addNoteAt sets.
				if (view instanceof ImageView)
				{
					final Bitmap bitmap = createPlaceholder (w, h, r, 0);
					replaceImage ((ImageView)view, bitmap);
					((NoteRecord)view.getTag()).dirty = true;
				}
				else if (view instanceof NotebookCover)
				{
					((NotebookCover)view).invalidateCache();
				}
			}
			pendingThumbnails = false;
		}
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		final int measuredWidth = View.MeasureSpec.getSize(widthMeasureSpec);
		final int measuredHeight = View.MeasureSpec.getSize(heightMeasureSpec);
		final int n = getChildCount();
		int rows = n;
		if (listStyle == 0)
		{
			// Ceiling division: 7 items in 3 columns give 3 rows.
			rows = n / columns + (n % columns > 0 ? 1 : 0);
		}
		final int spacing = UiHelper.leftPadding;
		// With spacing 12, height 280 and 3 rows: 24 + 292 * 3 = 900.
		final int totalHeight = spacing * 2 + (itemHeight + spacing) * rows;
		// Never shorter than the offered height, so a short list still fills the scroll view.
		setMeasuredDimension(measuredWidth, Math.max(totalHeight, measuredHeight));
	}
	
	public ZgwNotesListView(Context context, ItemTouchListener itemListener)
	{
		super(context);
		listener = itemListener;
		// Passing true makes the first layout build placeholders for whatever has been added.
		init(true);
	}
	
	/**
	 * Returns the pooled cover at coverIndex if one exists, else creates one with the shared click
	 * listener and pools it; each call advances the index.
	 */
	public NotebookCover obtainCover (Context context)
	{
		final int index = coverIndex;
		final NotebookCover view;
		if (index < coverPool.size())
		{
			view = (NotebookCover)coverPool.get(index);
		}
		else
		{
			view = new NotebookCover(context);
			view.setOnClickListener(clickListener);
			coverPool.add(view);
		}
		coverIndex = index + 1;
		return view;
	}
	
	/**
	 * Same scheme as obtainCover, with the shared touch listener for note items.
	 */
	public GwNoteItemView obtainItemView (Context context)
	{
		final int index = itemIndex;
		final GwNoteItemView view;
		if (index < itemPool.size())
		{
			view = (GwNoteItemView)itemPool.get(index);
		}
		else
		{
			view = new GwNoteItemView(context);
			view.setOnTouchListener(touchListener);
			itemPool.add(view);
		}
		itemIndex = index + 1;
		return view;
	}
	
	public void destroy()
	{
		clear();
		// The list cannot be used afterwards, since the map and pools are gone.
		itemsByName = null;
		coverPool = null;
		itemPool = null;
		adapter = null;
	}
	
	
	@Override
	protected void dispatchDraw(Canvas canvas)
	{
		final int n = getChildCount();
		if (n == 0)
		{
			return;
		}
		// The parent must be a View whose scrollY and height define the visible window.
		final View scrollView = (View)getParent();
		int offset = scrollView.getScrollY();
		final long drawingTime = getDrawingTime();
		final int h = scrollView.getHeight();
		final int bottom = offset + h;
		final Vector pendingItems = new Vector(16);
		// Draw all visible children
		for (int i = 0; i < n; i++)
		{
			final View child = getChildAt(i);
			// A child counts as visible if any part overlaps the window, e.g. window 500 to 1300
			// keeps a child spanning 450 to 730.
			if (child.getBottom() >= offset && child.getTop() <= bottom)
			{
				drawChild(canvas, child, drawingTime);
				if (child instanceof GwNoteItemView)
				{
					// Find items that need updating
					final NoteRecord ni = (NoteRecord)child.getTag();
					if (ni.dirty)
					{
						// Stores the child's index, not the view itself.
						pendingItems.add(i);
					}
				}
			}
		}
		// Refresh pending items on a separate thread
		if (pendingItems.size() > 0)
		{
			// A new loader thread starts on every draw that finds visible dirty items.
			new Thread(new ThumbnailLoader(this, pendingItems)).start();
		}
	}
}

/*
 * Shows the fixed palette as a grid of ColorButton cells; tapping a cell passes that cell's color
 * to the caller's listener and closes the dialog. The grid's column width and count are picked
 * from screen size and orientation before the adapter is attached, and the adapter receives the
 * same cell size so each cell is square.
 */
package com.evderex.genialwriting2;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;

import java.util.ArrayList;

public final class ZColorPickerDialog extends Dialog {

	public interface OnColorChangedListener {
		void colorChanged(int color);
	}

	// 7 per row
	public static final int[] COLOR_PALLET = { 0xff000000, // 1.black 1
			Color.rgb(100, 100, 100), // 2.dark gray
			0xff5c331f, // 3
			Color.rgb(82, 93, 59), // 4.Army
			Color.rgb(167, 96, 38), // 5.Coffee
			0xffea5e0c, // 6.Orange
			0xffb2010b, // 7.Bordeaux

			0xffed1c24, // 8.Cinnabar red (Red, Do not use rgb function)
			Color.rgb(156, 30, 165), // 9.Plum violet
			0xffa182bb, // 10
			0xfff075ac, // 11
			0xffed145b, // 12
			0xff09458b, // 13.Blue
			0xff4763ad, // 14.blue2
			Color.rgb(7, 106, 173), // 15
			Color.rgb(57, 153, 214), // 16
			0xff014f5c, // 17
			0xff008e82, // 18
			Color.rgb(85, 159, 2), // 19.Green
			0xff7f9f3a, // 20
			0xffe6a122, // 21
			Color.rgb(227, 201, 0), // 22
			0xfff7da65, // 23
			0xffd1e397, // 24
			Color.rgb(190, 161, 129), // 25.beige
			0xfffaba94, // 26
			0xff69c8ca, // 27
			0xffdad8d9, // 28
	};

	/**
	 * Cell side in pixels; 68dp by default, raised to 90dp in the constructor on normal or larger
	 * screens.
	 */
	private int GRID_COLUMN_SIZE = UiHelper.dpToPx(68);

	/**
	 * listener is called without a null check on each click, so it must not be null.
	 */
	public ZColorPickerDialog(Context context, final OnColorChangedListener listener) {
		super(context, R.style.ZpDialog);

		setCanceledOnTouchOutside(true);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

		// Grid Palette View
		if (UiHelper.sizeClass >= Configuration.SCREENLAYOUT_SIZE_NORMAL) {
			GRID_COLUMN_SIZE = UiHelper.dpToPx(90);
		}

		GridView gridView = new GridView(context);
		gridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
		// Seven columns in landscape and four in portrait, so the 28 colors fill 4 or 7 full rows.
		gridView.setNumColumns(UiHelper.screenWidth > UiHelper.screenHeight ? 7 : 4);
		gridView.setGravity(Gravity.CENTER);
		gridView.setColumnWidth(GRID_COLUMN_SIZE);

		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				final ColorButton cb = (ColorButton) view;
				// The color is read from the tapped button rather than by position, which gives
				// the same value since getView sets each button from its position.
				listener.colorChanged(cb.getColor());
				dismiss();
			}
		});

		setContentView(gridView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		// data
		gridView.setAdapter(new PaletteAdapter(context, COLOR_PALLET, GRID_COLUMN_SIZE));
	}

	// Palette Adapter
	static class PaletteAdapter extends BaseAdapter {
		private Context mContext;
		private final int GRID_COLUMN_SIZE;

		/**
		 * A copy of the array taken at construction; later writes into COLOR_PALLET do not reach
		 * an adapter already built.
		 */
		private ArrayList<Integer> mColorList = new ArrayList<Integer>();

		public PaletteAdapter(Context c, int[] ic, int columnSize) {
			mContext = c;
			GRID_COLUMN_SIZE = columnSize;
			int nLength = ic.length;
			for (int i = 0; i < nLength; i++) {
				mColorList.add(ic[i]);
			}
		}

		@Override
		public int getCount() {
			return mColorList.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns null here and id 0 below for every item, so click handling must use the
			// view, not getItem.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ColorButton ci = null;
			View vi = null;

			if (convertView == null) {
				vi = ci = new ColorButton(mContext);

				// Only new cells get the square size; recycled ones already carry it.
				ci.setLayoutParams(new AbsListView.LayoutParams(GRID_COLUMN_SIZE, GRID_COLUMN_SIZE));

			} else {
				vi = convertView;
				ci = (ColorButton) vi;
			}

			// Set on every call because a recycled button still shows the color of its previous
			// position.
			ci.setColor(mColorList.get(position));
			return vi;
		}
	}
}

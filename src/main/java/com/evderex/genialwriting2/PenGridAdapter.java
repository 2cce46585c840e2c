/*
 * Supplies one PenSwatchView per swatch position to the dialog's grid. Each cell is sized once
 * when created, takes its position as id, and gets a background from Swatches, either a tiled
 * bitmap or a plain color. Decoded bitmaps go into the dialog's cache, so each resource is decoded
 * once per dialog.
 */
package com.evderex.genialwriting2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

final class PenGridAdapter extends BaseAdapter {

    final PenSettingsDialog dialog;
    private Context mContext;
	
    public PenGridAdapter(PenSettingsDialog dialog, Context c) {
        super();
        this.dialog = dialog;
        mContext = c;
    }

    public int getCount() {
        return Swatches.getSwatchCount();
    }

    public Object getItem(int position) {
        return null;
    }

    public long getItemId(int position) {
        return 0;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if ( view == null ) {
            // Cells are square: 1.5 times the item height (48 gives 72), or 120 dp on size classes
            // above 2. Recycled views keep the size they were created with.
            int cell_height = UiHelper.itemHeight * 3 / 2;
            if (UiHelper.sizeClass > 2) {
                cell_height = UiHelper.dpToPx(120);
            }
            view = new PenSwatchView(dialog, mContext);
            view.setLayoutParams(new AbsListView.LayoutParams(cell_height, cell_height));
        }

        // The id is reset on every bind because the swatch view draws it as a label and compares
        // it with selectedIndex, and the click listener reads it.
        view.setId(position);
        int[] res = { 0 };
        int type = Swatches.resolveSwatch(position, res);
        // type 1: res[0] is a drawable resource, otherwise a color
        if ( type == 1 ) {
            SparseArray bitmapCache = dialog.bitmapCache;
            Bitmap bitmap = (Bitmap) bitmapCache.get(res[0]);
            if (bitmap == null) {
                bitmap = BitmapFactory.decodeResource(mContext.getResources(), res[0]);
                bitmapCache.put(res[0], bitmap);
            }
            BitmapDrawable bg = new BitmapDrawable(bitmap);
            bg.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
            view.setBackgroundDrawable(bg);
        } else {
            view.setBackgroundColor(res[0]);
        }
        return view;
    }
}

/*
 * Feeds the picker dialog's folder entries into its list, reading them straight from the dialog's
 * item list rather than keeping a copy. Each row is a color swatch followed by the folder name. A
 * row is built once and then reused, with its two children found again by id.
 */
package com.evderex.genialwriting2;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class PickerAdapter extends BaseAdapter {

    final FolderPickerDialog dialog;
    
    protected PickerAdapter(FolderPickerDialog dialog) {
        super();
        this.dialog = dialog;
    }
    
    /**
     * Returns null past the end of the list instead of throwing, so a stale position yields no
     * item.
     */
    public PickerItem getItemAt(int index) {
        return (index < dialog.items.size()) ? (PickerItem)dialog.items.get(index) : null;
    }
    
    @Override
    public int getCount() {
        return dialog.items.size();    
    }

    @Override
    public Object getItem(int index) {
        return getItemAt(index);    
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so entries are told apart by position, not id.
        return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        TextView labelView;
        ColorButton colorButton;
        
        // A fresh row is built only when the list has none to recycle. The swatch is square at 4/5
        // of the row height, so 52 px rows give 208 / 5 = 41 px.
        if (view == null) {
            final int ih = UiHelper.itemHeight;
            final int d = ih * 4 / 5;
            
            Context context = dialog.getContext();
            colorButton = new ColorButton(context);
            colorButton.setId(1);

            labelView = new TextView(context);
            labelView.setBackgroundColor(0);
            labelView.setId(2);
            labelView.setSingleLine();
            labelView.setPadding(UiHelper.leftPadding, 0, 0, 0);
            labelView.setGravity(Gravity.LEFT | Gravity.CENTER);
            labelView.setTextSize(UiHelper.textSize);

            LinearLayout layout = new LinearLayout(context);
            layout.setPadding(UiHelper.leftPadding, 0, 0, 0);
            layout.setGravity(Gravity.CENTER_VERTICAL);
            layout.addView(colorButton, d, d);
            layout.addView(labelView, LinearLayout.LayoutParams.FILL_PARENT, ih);
            
            view = layout;            
        } else {
            // Recycled rows come from the branch above, so ids 1 and 2 find the swatch and the
            // label again.
            LinearLayout rootView = (LinearLayout)view;
            colorButton = (ColorButton)rootView.findViewById(1);
            labelView = (TextView)rootView.findViewById(2);
        }
        
        PickerItem item = (PickerItem)dialog.items.get(position);
        
        // Set folder name
        if (null != labelView) {
            labelView.setText(item.title);  
        }
        
        if (null != colorButton) {
            colorButton.setColor(item.colorIndex);
            // A nonzero color index shows only the color. Index 0, used for the root entry and
            // "(0)" bundles, shows the folder icon as the background.
            if (0 != item.colorIndex) {
                colorButton.setBackgroundDrawable(null);
            } else {
                colorButton.setBackgroundDrawable(dialog.iconDrawable);
            }
        }
        
        return view;
    }
}

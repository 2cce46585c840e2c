/*
 * Feeds the import activity's file list to a ListView, building each row in code as a colour
 * button, a title and a status icon. Recycled rows are found again through the fixed view ids 1, 2
 * and 3, so those ids must stay unique within a row. The icon follows the item's status as
 * ImportFilesTask sets it, with a spinning image while an item is importing.
 */
package com.evderex.genialwriting2;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

final class ImportListAdapter extends BaseAdapter
{
	final ImportOldVerActivity activity;

	ImportListAdapter(ImportOldVerActivity activity) {
		super();
		this.activity = activity;
	}

	@Override
	public int getCount() {
		return activity.files.size();
	}

	@Override
	public Object getItem(int position) {
		return position < activity.files.size() ? activity.files.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		// Ids come from the item's hashCode; a position past the end gets 0.
		return position < activity.files.size() ? activity.files.get(position).hashCode() : 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		LinearLayout layout;
		ColorButton colorBtn;
		TextView titleView;
		ImageView iconView;

		int item_height = UiHelper.itemHeight;
		if(convertView == null) {
			int side_pad    = UiHelper.leftPadding;
			// The colour button is a square 70% of the row height, e.g. 70 by 70 for a 100-pixel
			// row.
			int icon_height = item_height * 7 / 10;
			Context ctx = activity.getApplicationContext();
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(icon_height, icon_height);
			lp.setMargins(side_pad, 0, side_pad, 0);
			colorBtn = new ColorButton(ctx);
			colorBtn.setId(1);
			colorBtn.setLayoutParams(lp);

			lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 
					ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
			titleView = new TextView(ctx);
			titleView.setId(2);
			titleView.setTextColor(0xFF666666);
			titleView.setTextSize(UiHelper.textSize);
			titleView.setLayoutParams(lp);

			lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, item_height);
			lp.setMargins(0, 0, side_pad / 2, 0);
			iconView  = new ImageView(ctx);
			iconView.setId(3);
			iconView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			iconView.setLayoutParams(lp);

			layout = new LinearLayout(ctx);
			layout.setGravity(Gravity.CENTER_VERTICAL);
			layout.addView(colorBtn);
			layout.addView(titleView);
			layout.addView(iconView);

			convertView = layout;
		} else {
			layout = (LinearLayout) convertView;

			colorBtn = (ColorButton) layout.findViewById(1);
			titleView = (TextView) layout.findViewById(2);
			iconView  = (ImageView) layout.findViewById(3);
		}
		ArrayList<ImportItem> files = activity.files;
		if(files != null && files.size() > 0) {
			ImportItem item = files.get(position);
			colorBtn.setColor(item.color);
			titleView.setText(item.title);
			// Clears any spin left on a recycled row before the new status is applied.
			iconView.setAnimation(null);
			switch(item.status) {
			case -1:
				iconView.setImageBitmap(activity.uncheckedIcon);
				break;
			case 1:
				iconView.setImageBitmap(activity.checkedIcon);
				break;
			case 2:
				iconView.setImageBitmap(activity.importingIcon);
				// Turns from 0 to 315 degrees about the icon's centre each second, linearly and
				// forever, until the row is rebound.
				RotateAnimation spin = new RotateAnimation(0, 315, 
						RotateAnimation.RELATIVE_TO_SELF, 0.5f, 
						RotateAnimation.RELATIVE_TO_SELF, 0.5f);
				spin.setInterpolator(new LinearInterpolator());
				spin.setRepeatCount(Animation.INFINITE);
				spin.setDuration(1000);
				iconView.startAnimation(spin);
				break;
			case 3:
				iconView.setImageBitmap(activity.duplicateIcon);
				break;
			// Status 0, and any other unlisted value, shows no icon.
			default:
				iconView.setImageDrawable(null);
				break;
			}
		}		
		return convertView;
	}
}

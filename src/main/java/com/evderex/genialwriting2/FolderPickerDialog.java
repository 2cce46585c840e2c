package com.evderex.genialwriting2;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

/**
 * Dialog listing the storage root plus each direct subfolder whose name ends in a bracketed color
 * index. The chosen entry is reported to a SelectionListener.
 */
public final class FolderPickerDialog extends Dialog {

    /**
     * Holds PickerItem rows. It is filled on the loader thread and read by the adapter only after
     * the handler message arrives. It becomes null after detach.
     */
    ArrayList items = new ArrayList();
    BitmapDrawable iconDrawable;
    ListView listView;
    PickerHandler handler = null;

    private Bitmap iconBitmap;
    
    public FolderPickerDialog(Context context, String folderPath, SelectionListener callback) {
        super(context, 2131165186);
        setCanceledOnTouchOutside(true);
        
        Resources res = context.getResources();
        iconBitmap = BitmapFactory.decodeResource(res, R.drawable.new_folder);
        iconDrawable = new BitmapDrawable(res, iconBitmap);
        
        // The handler binds to the constructing thread's looper, so the constructor must run on
        // the UI thread for updateView to touch views.
        this.handler = new PickerHandler(this);
        
        // Create and initialize folder list view
        ListView listView = new ListView(context);
        this.listView = listView;
        
        listView.setChoiceMode(AbsListView.CHOICE_MODE_NONE);
        listView.setCacheColorHint(Color.TRANSPARENT);
        listView.setDividerHeight(1);
        listView.setOnItemClickListener(new PickerItemClickListener(this, callback));

        // Cancel button
        Button cancelButton = new Button(context);
        cancelButton.setText(android.R.string.cancel);
        cancelButton.setTextSize(UiHelper.textSize);
        cancelButton.setOnClickListener(new PickerCancelButtonListener(this));
        
        // Layout
        LinearLayout rootView = new LinearLayout(context);
        rootView.setOrientation(LinearLayout.VERTICAL);
        rootView.addView(listView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        rootView.addView(cancelButton, LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        setContentView(rootView);
        
        // Scanning runs off the UI thread. The list is shown only after FolderLoadTask posts
        // message 1000.
        new Thread(new FolderLoadTask(this, folderPath)).start();
    }

    /**
     * Runs once scanning has finished. An empty result shows a toast and closes the dialog instead
     * of showing an empty list. A dialog closed meanwhile shows nothing.
     */
    final void updateView() {
        if (items == null) {
            return;
        }
        if (items.size() > 0) {
            listView.setAdapter(new PickerAdapter(this));
        } else {
            Context context = getContext();
            
            // There is nothing to show, just dismiss the dialog
            Toast toast = Toast.makeText(context, R.string.text_picker_no_items, Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            
            dismiss();
        }
    }
    
    /**
     * Color index 0 marks the root entry. Any other value comes from a folder name suffix.
     */
    protected void addItem(int colorIndex, String name, String path) {
        PickerItem item = new PickerItem(this);
        item.title = name;
        item.path = path;
        item.colorIndex = colorIndex;
        // The loader may still add after the dialog was closed, which drops the list.
        ArrayList list = items;
        if (list != null) {
            list.add(item);
        }
    }
    
    /**
     * Adds the root unless it equals excluded, then each subfolder named like "Label(3)",
     * "Label[3]" or "Label{3}". Other folders are skipped. For example, "Ideas[4]" gives label
     * "Ideas" and index 4.
     */
    protected void scanDirectory(final String excluded) {  
       
        final String rootPath = LicenseHelper.getStoragePath();
        
        final boolean addRoot = !rootPath.equals(excluded);
        if (addRoot) {
            addItem(0, "", rootPath);
        }
        
        // Iterate each file in this directory and find directories and bundles
        File rootDir = new File(rootPath);
        File[] files = rootDir.listFiles();
        // A root that is missing or unreadable lists nothing.
        if (files == null) {
            return;
        }
        
        for (File f : files) {
            if (f.isDirectory()) {
                String folderPath = f.getAbsolutePath();
                
                // Make sure the root note folder is not being inserted again
                if (addRoot && folderPath.equals(excluded)) {
                    continue;
                }

                // Make sure the folder is a bundle with color index 
                String folderName = f.getName();
                int indexPos = -1;
                int nameLast = folderName.length() - 1;

                // Find the index from the location of the opening braces
                char finalChar = folderName.charAt(nameLast);
                switch (finalChar) {
                    case ')':
                        // lastIndexOf takes the bracket nearest the end, so "A(1)(2)" gives label
                        // "A(1)" and color text "2".
                        indexPos = folderName.lastIndexOf('(');
                        break;
                    case ']':
                        indexPos = folderName.lastIndexOf('[');
                        break;
                    case '}':
                        indexPos = folderName.lastIndexOf('{');
                        break;
                }
                
                // Skips names that end in any other character or lack the matching opening
                // bracket.
                if (-1 == indexPos) continue;
                
                // Extract the label and color index from the folder name
                String label = folderName.substring(0, indexPos);
                // This is the text between the brackets, with the closing one dropped. For
                // example, "Ideas(12)" gives "12".
                String colorText = folderName.substring(indexPos + 1, nameLast);

                // A folder whose bracket text is not a number is skipped. A "(0)" bundle is
                // handled like the root entry by the adapter and click listener.
                try {
                    addItem(Integer.parseInt(colorText), label, folderPath);
                } catch (NumberFormatException e) {
                    continue;
                }
            }
        }
    }
    
    @Override
    public void onDetachedFromWindow() {
        items.clear();
        items = null;
        iconDrawable = null;

        if (null != iconBitmap) {
            // The recycled bitmap backs iconDrawable, so the drawable has already been dropped and
            // rows must not be drawn after this.
            iconBitmap.recycle();
            iconBitmap = null;
        }

        handler = null;
        
        super.onDetachedFromWindow();
    }

}

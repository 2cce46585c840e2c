/*
 * Builds a dialog in code for naming a notebook and choosing its colour and pattern, with a live
 * cover preview. The palette, the pattern spinner and the name watcher each push their choice into
 * the cover. The OK button's SaveClickListener reads the choice back from the cover and either
 * dismisses the dialog or calls checkName. After dismissal the caller reads name, color,
 * patternType and nameConfirmed, and release drops the views.
 */
package com.evderex.genialwriting2;

import android.app.Dialog;
import android.content.Context;
import android.text.InputFilter;
import android.view.Gravity;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

public final class NotebookNameDialog extends Dialog
{
  /**
   * name stays null for a new notebook until a name is accepted, and nameConfirmed turns true only
   * when one is.
   */
  public String name;
  public boolean nameConfirmed = false;
  /**
   * color 0 means no stored colour, so the cover falls back to the palette's first colour.
   */
  public int color = 0, patternType = 0;
  
  EditText nameEdit;
  ColorPalette palette;
  /**
   * The three views are read and written through these package fields by the listener classes.
   */
  NotebookCover cover;
  
  /**
   * With info null it sets up a new notebook. Otherwise it edits an existing one, starting from
   * its name, version (used as the colour) and pattern type.
   */
  public NotebookNameDialog(Context context, NoteRecord info)
  {
    super(context, R.style.DialogTheme);

    final int titleId;
    if (info == null)
      titleId = R.string.title_enter_name;
    else
    {
      titleId = R.string.title_name_existing;
      name = info.name;
      color = info.version;
      patternType = info.patternType;
    }

    TextView prompt = UiHelper.createLabel(context, titleId);
    // Limits the name to 16 characters.
    InputFilter[] filters = { new InputFilter.LengthFilter(16) };
    
    nameEdit = new EditText(context);
    nameEdit.setHint(R.string.name);
    nameEdit.setSingleLine();
    nameEdit.setFilters(filters);
    
    palette = new ColorPalette(this, context);
    
    ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, 
        android.R.layout.simple_spinner_item);
    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    final CharSequence itemPrefix = context.getText(R.string.notebook);
    // Three entries numbered 1 to 3 after the prefix; the spinner position is used as the pattern
    // type, so types run 0 to 2.
    for (int i = 1; i <= 3; ++i)
      adapter.add(itemPrefix + Integer.toString(i));
    Spinner spinner = new Spinner(context);
    spinner.setAdapter(adapter);
    
    Button button = new Button(context);
    button.setText(android.R.string.ok);
    button.setTextSize(UiHelper.textSize);
    
    cover = new NotebookCover(context);
    // Id 100 is the anchor that the ALIGN_LEFT rules for the spinner and button refer to in the
    // second layout.
    cover.setId(100);
    cover.title = context.getString(R.string.name);
    
    // Size classes above 2 get the stacked layout capped at a fixed width; smaller ones use the
    // two-column layout when in landscape.
    final boolean wideLayout = UiHelper.sizeClass > 2;
    int leftMargin = UiHelper.leftPadding;
    
    LinearLayout rootLayout = new LinearLayout(context);
    rootLayout.setOrientation(LinearLayout.VERTICAL);
    rootLayout.setGravity(Gravity.CENTER_HORIZONTAL);
    
    if (!wideLayout && UiHelper.screenWidth >= UiHelper.screenHeight) // smaller screen in landscape
    {
      // The left half holds the name field and splits into two columns: e.g. screen 800 and margin
      // 16 give editWidth 384, columnWidth 176 and a cover 220 tall.
      final int editWidth = UiHelper.screenWidth / 2 - leftMargin;
      final int columnWidth = editWidth / 2 - leftMargin;
      
      RelativeLayout leftRow = new RelativeLayout(context);
      
      RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
          editWidth, RelativeLayout.LayoutParams.WRAP_CONTENT);
      lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
      lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
      lp.setMargins(leftMargin, 0, 0, 0);
      leftRow.addView(nameEdit, lp);
      
      // Cover, spinner and button start 50 dp down, below the name field.
      final int top = UiHelper.dpToPx(50);
      final int coverHeight = (int)(columnWidth * 1.25f);
      lp = new RelativeLayout.LayoutParams(columnWidth, coverHeight);
      lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
      lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
      lp.setMargins(leftMargin, top, 0, 0);
      leftRow.addView(cover, lp);
      
      lp = new RelativeLayout.LayoutParams(
          columnWidth, RelativeLayout.LayoutParams.WRAP_CONTENT);
      lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
      lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
      // The spinner goes in the second column, one column plus two margins from the left.
      lp.setMargins(leftMargin * 2 + columnWidth, top, leftMargin, 0);
      leftRow.addView(spinner, lp);
      
      lp = new RelativeLayout.LayoutParams(
          columnWidth, RelativeLayout.LayoutParams.WRAP_CONTENT);
      lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
      lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
      // The button shares the second column and sits coverHeight from the top of the row.
      lp.setMargins(columnWidth + leftMargin * 2, coverHeight, leftMargin, 0);
      leftRow.addView(button, lp);
      
      LinearLayout colorRow = new LinearLayout(context);
      // Equal weights split the row between the left block and the palette.
      colorRow.addView(leftRow, new LinearLayout.LayoutParams(
          LinearLayout.LayoutParams.MATCH_PARENT,
          LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
      LinearLayout.LayoutParams rowLp = new LinearLayout.LayoutParams(
          LinearLayout.LayoutParams.MATCH_PARENT,
          LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
      colorRow.addView(palette, rowLp);
      
      rowLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
          LinearLayout.LayoutParams.WRAP_CONTENT);
      rowLp.setMargins(0, 0, 0, leftMargin);
      rootLayout.addView(prompt, rowLp);
      rootLayout.addView(colorRow);
    }
    else
    {
      // The width cap is in pixels, as are all LayoutParams sizes.
      final int MAX_DLG_WIDTH = 460;
      final int dialogWidth = wideLayout 
          ? MAX_DLG_WIDTH
          : LinearLayout.LayoutParams.MATCH_PARENT;
      // A third of the dialog width less a margin, treated as dp when the converted size stays
      // under half the screen, else as pixels: e.g. screen 1080 and margin 16 give 344, which
      // stays 344 px at density 3 because 1032 exceeds 540.
      int coverWidth = (dialogWidth == LinearLayout.LayoutParams.MATCH_PARENT
          ? UiHelper.screenWidth : dialogWidth) / 3 - leftMargin;
      if (UiHelper.dpToPx(coverWidth) < UiHelper.screenWidth / 2)
        coverWidth = UiHelper.dpToPx(coverWidth);
      final int coverHeight = (int)(coverWidth * 1.25f);
      
      int lineHeight = UiHelper.dpToPx(56);
      
      // Set here, before the dialog is shown and the palette is measured.
      if (UiHelper.sizeClass == 0) // smallest screens
      {
        palette.smallCells = true;
        leftMargin /= 2;
        lineHeight = (int)(lineHeight * 0.8);
      }
      
      RelativeLayout leftRow = new RelativeLayout(context);
  
      RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
          coverWidth, coverHeight);
      lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
      lp.addRule(RelativeLayout.ALIGN_TOP);
      lp.setMargins(leftMargin, leftMargin, 0, leftMargin);
      leftRow.addView(cover, lp);
      
      lp = new RelativeLayout.LayoutParams(
          RelativeLayout.LayoutParams.MATCH_PARENT, lineHeight);
      lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
      lp.addRule(RelativeLayout.ALIGN_LEFT, 100);
      lp.addRule(RelativeLayout.ALIGN_TOP);
      // The left margin puts the spinner just right of the cover; the button below it is pushed
      // down by one line plus two margins.
      lp.setMargins(coverWidth + leftMargin, leftMargin, leftMargin, 0);
      leftRow.addView(spinner, lp);
      
      lp = new RelativeLayout.LayoutParams(
          RelativeLayout.LayoutParams.MATCH_PARENT,
          RelativeLayout.LayoutParams.WRAP_CONTENT);
      lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
      lp.addRule(RelativeLayout.ALIGN_LEFT, 100);
      lp.addRule(RelativeLayout.ALIGN_TOP);
      lp.setMargins(coverWidth + leftMargin, lineHeight + leftMargin * 2,
          leftMargin, leftMargin);
      leftRow.addView(button, lp);
      
      LinearLayout.LayoutParams rowLp = new LinearLayout.LayoutParams(dialogWidth, 
          LinearLayout.LayoutParams.WRAP_CONTENT);
      rowLp.setMargins(0, 0, 0, leftMargin);
      rootLayout.addView(prompt, rowLp);   
      rootLayout.addView(nameEdit, LinearLayout.LayoutParams.MATCH_PARENT,
          LinearLayout.LayoutParams.WRAP_CONTENT);
      rootLayout.addView(palette, dialogWidth,
          LinearLayout.LayoutParams.WRAP_CONTENT);
      rootLayout.addView(leftRow, LinearLayout.LayoutParams.MATCH_PARENT,
          LinearLayout.LayoutParams.WRAP_CONTENT);
    }

    setContentView(rootLayout);
    
    // Initialize.
    if (name != null)
      nameEdit.setText(name);
    else
    {
      // The watcher is added only for new notebooks, so the Death Note style never triggers while
      // an existing one is edited.
      nameEdit.addTextChangedListener(new NameTextWatcher(this));
    }
    
    // An existing notebook keeps its stored colour; a new one takes the palette's first colour.
    if (color != 0)
      cover.setColor(color);
    else
      cover.setColor(palette.getSelectedColor());
    spinner.setSelection(patternType);
    // The cover's pattern is set directly to match the spinner before the selection listener is
    // attached.
    cover.patternType = patternType;
    spinner.setOnItemSelectedListener(new PatternSelectedListener(this));
    
    button.setOnClickListener(new SaveClickListener(this));
    palette.setOnClickListener(new ColorPaletteClickListener(this));
  }
  
  final void checkName(String path)
  {
    // makeDir creates the notebook's folder; success confirms the name and closes the dialog.
    this.nameConfirmed = FileUtils.makeDir(path);
    if (nameConfirmed)
    {
      dismiss();
    }
    else
    {
      // Clearing name makes the next OK press treat this as a new notebook again, while the dialog
      // stays open showing the error.
      name = null;
      nameEdit.setError(getContext().getText(R.string.name_taken));
    }
  }
  
  public void release()
  {
    // Afterwards the listeners that reach nameEdit, cover or palette would fail, so call this only
    // once the dialog is dismissed.
    nameEdit = null;
    if (palette != null)
    {
      palette.release();
      palette = null;
    }
    if (cover != null)
    {
      cover.release();
      cover = null;
    }
  }
}

/*
 * Shows a small dialog, without dimming the screen behind it, for picking a line spacing level and
 * an input language from three image buttons each. The constructor stacks a spacing title, a
 * centered row of spacing buttons, a gray separator and a language group. The language group's
 * arrangement depends on UiHelper.sizeClass. It then marks the buttons matching
 * AppSettings.lineSpacingLevel and AppSettings.languageType. All six buttons route to onClick,
 * which maps the tapped id to a value, writes it into AppSettings and closes the dialog.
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
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evderex.genialwriting2.cache.CellDocument;

/**
 * Dialog for line spacing and input language. Any button click stores the choice in AppSettings and
 * closes the dialog.
 */
public class NoteOptionDialog extends Dialog implements View.OnClickListener
{
  /**
   * onClick maps these ids to settings, and the RelativeLayout rules use ID_LANG_TITLE and
   * ID_BtnEng as anchors, so they must stay distinct within the dialog.
   */
  private static final int ID_BtnLnSpNormal = 50;
  private static final int ID_BtnLnSpSmall = 51;
  private static final int ID_BtnLnSpBig = 52;
  private static final int ID_BtnEng  = 100;
  private static final int ID_BtnCJK  = 101;
  private static final int ID_BtnArabic = 102;
  private static final int ID_LANG_TITLE = 40;

  public NoteOptionDialog(Context context)
  {
    super(context, R.style.ZpDialog);
    // With the dim flag cleared, the screen behind stays at full brightness; a touch outside the
    // dialog cancels it.
    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    setCanceledOnTouchOutside(true);
	
    // Full and half of UiHelper.leftPadding set every gap in the dialog.
    int nMargin = UiHelper.leftPadding;
    int nHalfMargin = nMargin / 2;

    TextView tvLnSpTitle = UiHelper.createLabel(context, R.string.PaperSetting_LineSpacing);
    ImageButton btnLnSpSmall = new ImageButton(context);
    btnLnSpSmall.setId(ID_BtnLnSpSmall);
    btnLnSpSmall.setOnClickListener(this);
    btnLnSpSmall.setImageResource(R.drawable.btn_line_spacing_small);
		
    ImageButton btnLnSpNormal = new ImageButton(context);
    btnLnSpNormal.setImageResource(R.drawable.btn_line_spacing_normal);
    btnLnSpNormal.setId(ID_BtnLnSpNormal);
    btnLnSpNormal.setOnClickListener(this);
		
    ImageButton btnLnSpBig = new ImageButton(context);
    btnLnSpBig.setId(ID_BtnLnSpBig);
    btnLnSpBig.setOnClickListener(this);
    btnLnSpBig.setImageResource(R.drawable.btn_line_spacing_big);
    
    LinearLayout groupLnSp = new LinearLayout(context);
    groupLnSp.setGravity(Gravity.CENTER);
    // One params object gives each spacing button half-margin sides and a full top gap, so
    // neighbours sit one full margin apart.
    LinearLayout.LayoutParams btnParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    btnParams.setMargins(nHalfMargin, nMargin, nHalfMargin, nHalfMargin);
    groupLnSp.addView(btnLnSpSmall, btnParams);
    groupLnSp.addView(btnLnSpNormal, btnParams);
    groupLnSp.addView(btnLnSpBig, btnParams);
    
    
    TextView tvLangTitle = UiHelper.createLabel(context, R.string.PaperSetting_Alignment); //Input language
    tvLangTitle.setId(ID_LANG_TITLE);

    ImageButton btnEng = new ImageButton(context);
    btnEng.setImageResource(R.drawable.btn_egf);
    btnEng.setId(ID_BtnEng);
    btnEng.setOnClickListener(this);
    ImageButton btnCJK = new ImageButton(context);
    btnCJK.setImageResource(R.drawable.btn_cjk);
    btnCJK.setId(ID_BtnCJK);
    btnCJK.setOnClickListener(this);
    ImageButton btnArabic = new ImageButton(context);
    btnArabic.setImageResource(R.drawable.btn_arabic);
    btnArabic.setId(ID_BtnArabic);
    btnArabic.setOnClickListener(this);

    RelativeLayout groupLang;
    groupLang = new RelativeLayout(context);
    // The language title has a fixed width of 400 px and is centered; the button rules below
    // position the buttons beneath it.
    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(400, ViewGroup.LayoutParams.WRAP_CONTENT);
    params.addRule(RelativeLayout.CENTER_HORIZONTAL);
    groupLang.addView(tvLangTitle, params);

    // Screens below the large size class get two columns: English at top left, CJK under it, and
    // Arabic to the right of English. Larger screens get one centered row of all three.
    if(UiHelper.sizeClass < Configuration.SCREENLAYOUT_SIZE_LARGE)
    {		
      params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
      params.addRule(RelativeLayout.BELOW, ID_LANG_TITLE);
      params.setMargins(nMargin, nMargin, 0, 0);
      groupLang.addView(btnEng, params);
      params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
      params.addRule(RelativeLayout.BELOW, ID_BtnEng);
      params.setMargins(nMargin, nMargin, 0, 0);
      groupLang.addView(btnCJK, params);
      params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      params.addRule(RelativeLayout.BELOW, ID_LANG_TITLE);
      params.addRule(RelativeLayout.RIGHT_OF, ID_BtnEng);
      params.setMargins(nMargin, nMargin, nMargin, 0);
      groupLang.addView(btnArabic, params);
    }
    else
    {
      // Wrapping the three buttons in a LinearLayout lets a single centered rule place the whole
      // row under the title.
      LinearLayout layout_button = new LinearLayout(context);
      LinearLayout.LayoutParams langBtnParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      langBtnParams.setMargins(nHalfMargin, nMargin, nHalfMargin, nMargin);
      layout_button.addView(btnEng, langBtnParams);
      layout_button.addView(btnCJK, langBtnParams);
      layout_button.addView(btnArabic, langBtnParams);
			
      params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      params.addRule(RelativeLayout.CENTER_HORIZONTAL);
      params.addRule(RelativeLayout.BELOW, ID_LANG_TITLE);
      groupLang.addView(layout_button, params);
    }
		
    View separator = new View(context);
    separator.setBackgroundColor(Color.GRAY);
		
    LinearLayout layout_main = new LinearLayout(context);
    // The separator is a 2 dp gray line spanning the full width, one margin below the spacing
    // buttons.
    LinearLayout.LayoutParams sepParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, UiHelper.dpToPx(2));
    sepParams.setMargins(0, nMargin, 0, 0);
    layout_main.setOrientation(LinearLayout.VERTICAL);
    layout_main.setGravity(Gravity.CENTER_HORIZONTAL);
    // Matches the language title's fixed 400 px width so both titles line up.
    LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(400, ViewGroup.LayoutParams.WRAP_CONTENT);
    titleParams.setMargins(nMargin, 0, nMargin, 0);
    layout_main.addView(tvLnSpTitle, titleParams); 
    layout_main.addView(groupLnSp, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    layout_main.addView(separator, sepParams);
    LinearLayout.LayoutParams langParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    langParams.setMargins(nMargin, -1, nMargin, nMargin);
    layout_main.addView(groupLang, langParams);
    setContentView(layout_main);
		
    // A stored level outside the three known ones leaves every spacing button unmarked, and the
    // language switch below behaves the same way.
    switch(AppSettings.lineSpacingLevel)
    {
      case AppSettings.LINE_SPACING_NORMAL:
	btnLnSpNormal.setSelected(true);
	break;
      case AppSettings.LINE_SPACING_SMALL:
	btnLnSpSmall.setSelected(true);
	break;
      case AppSettings.LINE_SPACING_BIG:
	btnLnSpBig.setSelected(true);
	break;
    }
		
    // Language types: 1 = English, 2 = CJK, 3 = Arabic
    switch(AppSettings.languageType)
    {
      case CellDocument.LANGUAGE_ENGLISH:
	btnEng.setSelected(true);
	break;
      case CellDocument.LANGUAGE_CJK:
	btnCJK.setSelected(true);
	break;
      case CellDocument.LANGUAGE_ARABIC:
	btnArabic.setSelected(true);
	break;
    }
  }
  
  /**
   * Each click changes at most one setting. A changed value closes the dialog through cancel(), so
   * a cancel listener runs. An unchanged value only dismisses it. Example: with languageType 1,
   * tapping Arabic stores 3 and cancels.
   */
  @Override
  public void onClick(View v) 
  {
    // Both locals start at the stored values, so only the one the tapped button belongs to can
    // differ. An id with no case leaves both unchanged.
    int nCurLanguage = AppSettings.languageType;
    int nCurLnSpLevel = AppSettings.lineSpacingLevel;
    // The other buttons in the tapped group keep their marks, since the dialog closes right after.
    v.setSelected(true);
    switch(v.getId())
    {
      case ID_BtnLnSpSmall:
	nCurLnSpLevel = AppSettings.LINE_SPACING_SMALL;
	break;
      case ID_BtnLnSpNormal:
	nCurLnSpLevel = AppSettings.LINE_SPACING_NORMAL;
	break;
      case ID_BtnLnSpBig:
	nCurLnSpLevel = AppSettings.LINE_SPACING_BIG;
	break;
      case ID_BtnEng:
	nCurLanguage = CellDocument.LANGUAGE_ENGLISH;
	break;
      case ID_BtnCJK:
	nCurLanguage = CellDocument.LANGUAGE_CJK;
	break;
      case ID_BtnArabic:
	nCurLanguage = CellDocument.LANGUAGE_ARABIC;
	break;
    }
    if(nCurLanguage != AppSettings.languageType)
    {
      AppSettings.languageType = nCurLanguage;
      // Cancelling also closes the dialog, which makes the final dismiss() the step that closes it
      // when nothing changed.
      cancel();
    }

    if(nCurLnSpLevel != AppSettings.lineSpacingLevel)
    {
      AppSettings.lineSpacingLevel = nCurLnSpLevel;
      cancel();
    }
    // Example: tapping the small spacing button while lineSpacingLevel already holds
    // LINE_SPACING_SMALL leaves AppSettings as it was, and only this call runs.
    dismiss();
  }
}

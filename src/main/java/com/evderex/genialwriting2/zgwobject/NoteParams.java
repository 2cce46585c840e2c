/*
 * Holds the drawing parameters of one note: the paper background (a plain color or a repeating
 * bitmap shader), line color, ruling, spacings derived from a line-spacing level, the width bounds
 * of the note, and two paints. Setup comes either from the global config (init) or from a file
 * header (initWithZgwFile), always in the same order: paper style, then spacing level, then
 * language type. release frees the pattern bitmap and drops both paints.
 */
package com.evderex.genialwriting2.zgwobject;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;

import com.evderex.genialwriting2.GuiParams;
import com.evderex.genialwriting2.PaperStyleManager;
import com.evderex.genialwriting2.ZWConfig;

public final class NoteParams
{
	public int  PaperColor = PaperStyleManager.PAPER_COLOR_DEFAULT;
	public int  LineColor = 0x90707070;
	public Bitmap BmpPattern = null;
	public BitmapShader BmpShaderPattern = null;
	
	public int  LineSpacing;
	public int GwSpace_Width;
	public int  CellSpacing = 0;
	
	public int  mRuledLine = 1;
	
	public int langType;
	
	public int  NoteWidth = 0;
	public int  RightBoundary = 0;
	public int  MaxLineWidth = 0;
	public int Padding = 0;
	
	public Paint PaintForCell;
	public Paint PaintForHighlight;
	
	public NoteParams()
	{
		PaintForCell = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		
		PaintForHighlight = new Paint();
		PaintForHighlight.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));
	}
	
	public void init()
	{
		Padding = GuiParams.PAPER_BOUNDARY;
		mRuledLine = 1;
		
		// The level is read from the global config here, and setLineSpacingLevel writes it back
		// there.
		int level = ZWConfig.nLineSpacingLevel;
		setPaperStyle(null, 0);
		setLineSpacingLevel(level);
		setLanguageType(level, ZWConfig.nDefaultLanType); 			// Must be set	after setLineSpacingLevel @_@ 
	}
	
	public void initWithZgwFile(Resources res, Zgw2File fileHeader)
	{
		mRuledLine = fileHeader.getRuledLine();
		int level = fileHeader.getLineSpacingLevel();
		
		setPaperStyle(res, fileHeader.getPatternStyle());			// Must be set	before setLineSpacingLevel !!!! 
		setLineSpacingLevel(level);
		setLanguageType(level, fileHeader.getLanguageType());		// Must be set	after setLineSpacingLevel !!!!  
		
		PaintForHighlight.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));
	}
	
	/**
	 * Padding is taken off both sides; for example width 800 and padding 20 give RightBoundary 780
	 * and MaxLineWidth 760.
	 */
	public void setNoteWidth(int width, int padding)
	{
		Padding = padding;
		NoteWidth = width;
		RightBoundary = NoteWidth - padding;
		MaxLineWidth = RightBoundary - padding;
	}
	
	/**
	 * After this call PaintForCell is null, so setLineSpacingLevel would throw until a new
	 * NoteParams is built.
	 */
	public void release()
	{
		releasePattern();
		
		PaintForHighlight = null;
		PaintForCell =  null;
	}
	
	private void releasePattern()
	{
		// The shader wraps the bitmap, so the shader is dropped before the bitmap is recycled. The
		// isRecycled check keeps a bitmap from being recycled twice.
		BmpShaderPattern = null;
		if (BmpPattern != null)
		{
			if (!BmpPattern.isRecycled())
			{
				BmpPattern.recycle();
			}
			BmpPattern = null;
		}
	}
		
	/**
	 * Cell spacing scales with the level, using the CJK base when languageType is 2 and the
	 * English base for any other value.
	 */
	public void setLanguageType(int levelLineSpacing, int languageType)
	{
		langType = languageType;
		
		// 2: CJK
		CellSpacing = GuiParams.getSpacingByLevelSetting(levelLineSpacing, 
				2 == languageType ? GuiParams.CJK_CELL_SPACING : GuiParams.ENGLISH_CELL_SPACING);
	}
	
	public void setPaperStyle(Resources res, int style_id)
	{
		// 1. 先释放 背景笔纸
		releasePattern();
		
		// 2. 再看是否是需要用图片来做背景.
		int[] tmpResArr = new int[1];
		// getPattern fills tmpResArr[0] with a drawable resource id when it returns 1, and with a
		// color value otherwise.
		if (PaperStyleManager.getPattern(style_id, tmpResArr) == 1)
		{
			try
			{
				// If decoding runs out of memory, BmpShaderPattern stays null from releasePattern
				// and the paper falls back to the default color.
				BmpPattern = BitmapFactory.decodeResource(res, tmpResArr[0]);
				BmpShaderPattern = new BitmapShader(BmpPattern,  Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
			} 
			catch (OutOfMemoryError E)
			{
				// 如果错误, 再使用默认的背景
				PaperColor = PaperStyleManager.PAPER_COLOR_DEFAULT;
			}
		}
		else
		{
			// 使用颜色来做为笔纸背景颜色
			PaperColor = tmpResArr[0];
		}
		// The line color is set in both branches, including the out-of-memory case.
		LineColor = PaperStyleManager.getLineColor(style_id);
	}
	
	/**
	 * Writes the level into the global config, derives the word gap and line spacing from it, and
	 * sizes the cell text at 70% of the line spacing. For example, a LineSpacing of 40 gives a
	 * text size of 28. Returns the new LineSpacing.
	 */
	public int setLineSpacingLevel(int level)
	{
		ZWConfig.nLineSpacingLevel = level;
		
		GwSpace_Width = GuiParams.getSpacingByLevelSetting(level, GuiParams.GwSPACE_WIDTH_BASE);
		LineSpacing = GuiParams.getSpacingByLevelSetting(level, GuiParams.LINESPACING_BASE);
		
		PaintForCell.setTextSize(LineSpacing * 0.7f);
		PaintForCell.setTextScaleX(0.95f);
		
		return LineSpacing;
	}
	
}

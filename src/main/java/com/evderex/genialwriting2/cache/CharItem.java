/*
 * A single character placed in a wrapping text layout. Each item appends itself to the shared
 * TextLine and takes the cursor position as its place. When its width would cross wrapWidth, it
 * moves to the next line and tries to pull the last word of the buffer with it, so words are not
 * split. Width comes from the shared text paint in measure, drawing mirrors positions for Arabic,
 * and the XML form is a cl element with type 4 and char, clr and tattr attributes.
 */
package com.evderex.genialwriting2.cache;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.evderex.genialwriting2.AppSettings;
import com.evderex.genialwriting2.UiHelper;

import java.io.IOException;
import java.text.BreakIterator;
import java.util.Locale;

import org.w3c.dom.Element;
import org.xmlpull.v1.XmlSerializer;

/*
 * Text position and character attributes for both display and modification.
 */
public final class CharItem extends InlineItem {
	/**
	 * One shared US word iterator serves every wrap, reset by setText on each use.
	 */
	protected static BreakIterator wordBreaker = BreakIterator.getWordInstance(Locale.US);
	
	protected boolean underline = false;
	protected char[] chars = new char[1];
	protected int color = 0xFF000000;

	public void setUnderline(boolean underline) {
		this.underline = underline;
	}

	public CharItem(char ch, int color, int textEffects) {
		setStyle( ch, color, textEffects );
	}
	
	public CharItem(char ch, int color, boolean underline) {
		this(ch, color, 0);
		this.underline = underline;
	}

	public CharItem(Element xml) {
		parseXml(xml);
	}
	
	/**
	 * Walks the word boundaries to find the last segment in the buffer, which ends with the newest
	 * char. If that segment stays under the buffer cap and fits in wrapWidth, each of its chars is
	 * placed again from column 0 of the already advanced line, e.g. a buffer of hello worl moves
	 * worl. Returns whether that move happened.
	 */
	private boolean wrapWord( TextLine line ) {
		char[] chars = line.toCharArray();
		
		wordBreaker.setText(new String(chars, 0, line.length()));
			
		int first = wordBreaker.first(), next, start = 0, end = 0;
		while( first != BreakIterator.DONE && (next=wordBreaker.next()) != BreakIterator.DONE ) {
			start = first;
			end = next; // values assigned to use outside of loop
			first = next;
		}
	
		boolean ret = false;
		// A word wider than the line is left split, and only this char moves down.
		if( end < 127 && (int)textPaint.measureText(chars, start, end-start) <= wrapWidth ) {
			CharItem crsr;
			while( start < end ) {
				crsr = line.getItem(start++);
				crsr.place(line);
			}
			ret = true;
		}
		return ret;
	}
	
	@Override
	public int layout(TextLine line) {
		this.lineIndex = placeRect(line, bounds);
		return lineIndex;
	}
	
	@Override
	protected int placeRect(TextLine line, Rect r) {
		int lineIndex, left, width, leftEdge = UiHelper.margin;
		boolean wrap = false, wrapped = false;
		// Checked before the append, so a char that overflows an empty buffer moves down alone
		// without word wrapping.
		boolean hasText = !line.isEmpty();
		line.append(this);
		lineIndex = line.line;
		left = line.column;
		width = r.width();
		// inserted code wrap this char by itself
		if( left+width > wrapWidth ) {
			lineIndex++;
			line.column = 0;
			wrap = hasText;
			left = 0;
		}
		line.line = lineIndex;
	
		if( wrap ) {
			wrapped = wrapWord(line);
		}
		// When wrapWord moved the word, place has already positioned this char as its last member.
		if( !wrapped ) {
			line.column = left+width;
			r.offsetTo(left+leftEdge, rowHeight*lineIndex);
		}
		return lineIndex;
	}

	protected void setStyle( char ch, int color, int textEffects ) {
		this.chars[0] = ch;
		this.color = color;
		this.attributes = textEffects;
		// Re-measures so the bounds width follows the new char.
		measure();
	}

	@Override
	protected void parseXml(Element xml) {
		final String charAttr = "char";
		final String colorAttr = "clr";
		final String effectAttr = "tattr";
		// A missing or non-numeric clr falls back to opaque black, and tattr falls back to 0.
		setStyle(xml.getAttribute(charAttr).charAt(0), getIntAttr(xml, colorAttr, 0xFF000000), getIntAttr(xml, effectAttr));
	}

	@Override
	protected void writeXml(XmlSerializer serializer) throws IOException {
		final String root = "cl";
		final String typeAttr = "tp";
		final String charAttr = "char";
		final String colorAttr = "clr";
		final String effectAttr = "tattr";
		
		serializer.startTag(null, root);
			serializer.attribute(null, typeAttr, String.valueOf(getType()) );
			// half of a pair (an emoji) cannot stand alone in XML: it is kept as U+FFFD
			serializer.attribute(null, charAttr, String.valueOf(Character.isSurrogate(chars[0]) ? '\uFFFD' : chars[0]) );
			serializer.attribute(null, colorAttr, String.valueOf(color) );
			serializer.attribute(null, effectAttr, String.valueOf(attributes) );
		serializer.endTag(null, root);
	}

	@Override
	public boolean layout(TextLine line, boolean startOfLine) {
		lineIndex = placeRect(line, bounds);
		return true;
	}

	@Override
	protected LayoutItem copy(BitmapCache imgCache) {
		return new CharItem(this.chars[0], this.color, this.attributes);
	}

	@Override
	public void measure() {
		// Position stays at zero until layout offsets it; height is always one row.
		bounds.set(0, 0, (int)textPaint.measureText(chars, 0, 1), rowHeight);
	}

	@Override
	public int getLineEnd() {
		// Unlike a block, a char ends on its own line.
		return lineIndex;
	}

	@Override
	public int getType() {
		return 4;
	}

	protected void place(TextLine line) {
		Rect r = bounds;
		int nline = line.line;
		int col = line.column;
		r.offsetTo(UiHelper.margin+col, rowHeight*nline);
		lineIndex = nline;
		line.column = col + r.width();
	}

	@Override
	public void draw(Canvas canvas) {
		super.drawHighlight(canvas, bounds, false);
		
		clipRect.set(bounds);
		if( AppSettings.languageType == CellDocument.LANGUAGE_ARABIC ) {
			clipRect.left = viewWidth - bounds.right;
			clipRect.right = viewWidth - bounds.left;
		}
		
		Paint tpaint = LayoutItem.textPaint;
		tpaint.setColor( color );
		tpaint.setUnderlineText(this.underline);
		// The baseline sits a quarter row above the bottom, or a fifth for CJK, e.g. rowHeight 40
		// puts it 10 or 8 pixels up.
		switch( AppSettings.languageType ) {
			case CellDocument.LANGUAGE_ENGLISH: canvas.drawText(chars, 0, 1, clipRect.left, clipRect.bottom - rowHeight/4, tpaint); break;
			case CellDocument.LANGUAGE_CJK: canvas.drawText(chars, 0, 1, clipRect.left, clipRect.bottom - rowHeight/5, tpaint); break;
			case CellDocument.LANGUAGE_ARABIC: canvas.drawText(chars, 0, 1, clipRect.left, clipRect.bottom - rowHeight/4, tpaint); break;
		}
	}

	public char getChar() {
		return chars[0];
	}

	@Override
	public void release() {
		super.release();
		chars = null;
	}
}

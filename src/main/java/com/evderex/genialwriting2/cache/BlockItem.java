package com.evderex.genialwriting2.cache;

import android.graphics.Canvas;
import android.graphics.Rect;

import com.evderex.genialwriting2.AppSettings;
import com.evderex.genialwriting2.UiHelper;

import java.io.IOException;

import org.w3c.dom.Element;
import org.xmlpull.v1.XmlSerializer;

// BlockItem takes a whole line of its own
public class BlockItem extends LayoutItem {

	@Override
	public int layout( TextLine line ) {
		line.clear();
		lineIndex = line.line;
		line.line++;
		line.column = 0;
		return lineIndex;
	}

	public BlockItem() { super(); }

	@Override
	public void drawFill(Canvas canvas) {
		Rect r = this.bounds;
		LayoutItem.fillPaint.setColor(UiHelper.colorCyan);
		if( AppSettings.languageType != 3 ) {
			canvas.drawRect(r, LayoutItem.fillPaint);
		} else {
			canvas.drawRect(viewWidth-r.right, r.top, viewWidth-r.left, r.bottom, LayoutItem.fillPaint);
		}
	}

	@Override
	protected void saveTo(BitmapCache imgCache) {
		// do not save images on simple items
	}

	@Override
	protected void restoreFrom(BitmapCache imgCache, boolean recycle) {
	}

	protected void parseXml(Element xml) {
		// simple items carry no content to read
	}

	@Override
	protected void writeXml(XmlSerializer serializer) throws IOException {
		final String root = "cl";
		final String typeAttr = "tp";
		
		serializer.startTag(null, root);
			serializer.attribute(null, typeAttr, String.valueOf(getType()) );
		serializer.endTag(null, root);
	}

	@Override
	public boolean layout(TextLine line, boolean inserted) {
		line.clear();
		lineIndex = line.line;
		line.line++;
		int top = rowHeight*lineIndex;
		int left = line.column + UiHelper.margin;
		bounds.set(left, top, rightEdge, top+rowHeight);
		line.column = 0;
		return true;
	}

	@Override
	protected LayoutItem copy(BitmapCache imgCache) {
		return new BlockItem();
	}

	@Override
	public void measure() {
	}

	@Override
	public int getLineEnd() {
		return lineIndex+1;
	}

	@Override
	public int getType() {
		return 0;
	}

	@Override
	public void draw(Canvas canvas) {
		// they do not draw themselves.
	}

	@Override
	public void release() {
		bounds = null;
	}
}

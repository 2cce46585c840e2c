/*
 * Builds a PDF document whose pages all share one size and carry bitmap images. The constructor
 * creates the document, a catalog object pointing at the page tree, and a first page, so images
 * can be added at once. Each image becomes its own image object and is placed on the current page,
 * which newPage or setCurrentPage chooses. outputTo renders every page's drawing script before
 * writing the whole document.
 */
package com.evderex.genialwriting2.pdf;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.IOException;

public class ZpPdfWriter implements ZpPdfInterface {
	private ZpPdfDocument mDocument;
	private ZpPdfObject mCatalog;
	private ZpPdfPages mPages;
	private ZpPdfPage mCurrentPage;
	
	public ZpPdfWriter(int pageWidth, int pageHeight) {
		newDocument(pageWidth, pageHeight);
	}
	
	@Override
	public void releaseAll() {
		if(mDocument != null) {
			mDocument.releaseAll();
			mDocument = null;
		}
		
		if(mCatalog != null) {
			mCatalog.releaseAll();
			mCatalog = null;
		}
		
		if(mPages != null) {
			mPages.releaseAll();
			mPages = null;
		}
		
		mCurrentPage = null;
	}
	
	private void newDocument(int pageWidth, int pageHeight) {
		mDocument = new ZpPdfDocument();
		
		// The catalog is created before the page tree. renderCatalog must run after mPages exists,
		// because it embeds the page tree's reference.
		mCatalog = mDocument.newBodyObject();
		
		mPages = new ZpPdfPages(mDocument, pageWidth, pageHeight);
		
		renderCatalog();
		
		newPage();
	}
	
	private void renderCatalog() {
		mCatalog.setDictionaryContent(
				 "  /Type /Catalog\n"
				+"  /Pages " + mPages.getObject().getReferenceId() + "\n"
				);
	}
	
	public void newPage() {
		mCurrentPage = mPages.newPage(mDocument);
	}
	
	public void setCurrentPage(int pageIndex) {
		mCurrentPage = mPages.getPageAt(pageIndex);
	}
	
	public int getPageCount() {
		return mPages.getCount();
	}
	
	public void addImage(Context context, int x, int y, Bitmap bitmap) {
		// "1 0 0 1" is the default matrix, passed on to the page unchanged.
		addImage(context, x, y, bitmap, "1 0 0 1");
	}
	
	public void addImage(Context context, int x, int y, Bitmap bitmap, String matrix) {
		XObjectImage xobjImg = new XObjectImage(context, mDocument, bitmap);
		// Draws the image at its own pixel size.
		mCurrentPage.addImage(x, y, xobjImg.getWidth(), xobjImg.getHeight(), xobjImg, matrix);
	}
	
	public void addImage(Context context, int x, int y, int wholeWidth, int wholeHeight, Bitmap bitmap) {
		addImage(context, x, y, wholeWidth, wholeHeight, bitmap, "1 0 0 1");
	}
	
	public void addImage(Context context, int x, int y, int wholeWidth, int wholeHeight, Bitmap bitmap, String matrix) {
		XObjectImage xobjImg = new XObjectImage(context, mDocument, bitmap);
		mCurrentPage.addImage(x, y, wholeWidth, wholeHeight, xobjImg, matrix);
	}
	
	/*
	 * (x, y) : start point
	 * (nFill, nFillHeight) : box size; the image is scaled keeping its aspect ratio so that it covers the box
	 */
	public void addImageKeepRatio(Context context, int x, int y, int nFill, int nFillHeight, Bitmap bitmap) {
		addImageKeepRatio(context, x, y, nFill, nFillHeight, bitmap, "1 0 0 1");
	}
	
	public void addImageKeepRatio(Context context, int x, int y, int nFill, int nFillHeight, Bitmap bitmap, String matrix) {
		// Scales by the factor that makes the image cover the whole box while keeping its ratio.
		// Example with a 300x300 box: a 200x100 image has ratio 2, which is not below 1, so the
		// factor is 300/100 = 3 and the image becomes 600x300. A 100x200 image has ratio 0.5, so
		// the factor is 300/100 = 3 and it becomes 300x600. The results are truncated to int.
		XObjectImage xobjImg = new XObjectImage(context, mDocument, bitmap);
		float fImgAspectRatio = (float)xobjImg.getWidth() / (float)xobjImg.getHeight();
		float sSize = 1;
		
		if(fImgAspectRatio < ((float)nFill / (float)nFillHeight))
			sSize = (float)nFill / (float)xobjImg.getWidth();
		else
			sSize = (float)nFillHeight / (float)xobjImg.getHeight();
		
		nFill = (int)(((float)xobjImg.getWidth()) * sSize);
		nFillHeight = (int)(((float)xobjImg.getHeight()) * sSize);
		
		mCurrentPage.addImage(x, y, nFill, nFillHeight, xobjImg, matrix);
	}
	
	public void outputTo(StringBuilder sb) {
		// Runs on each output, so the script reflects every image added so far.
		mPages.renderScript();
		mDocument.outputTo(sb);
	}
	
	public void outputTo(MyPdfStreamWriter sw) throws IOException {
		mPages.renderScript();
		mDocument.outputTo(sw);
	}
}

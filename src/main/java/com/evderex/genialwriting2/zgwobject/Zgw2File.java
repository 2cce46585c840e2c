/*
 * Keeps a note document in memory as an ordered, synchronized list of gwCell objects plus a
 * ResManager for their bitmaps, and moves it to and from a zip archive holding info.XML,
 * content.XML, optional PNG thumbnails and the resource entries. Edits go through the add/remove
 * and setter methods, which set mIsModified; save and clipboard_save skip writing unless that flag
 * is set and cells exist. Loading is split into loadInfo for header attributes and loadContent for
 * resources and cells, with resources read first. A separate reader parses the older binary format
 * so that convertV1toV2_quick can rebuild its cells, redraw thumbnails through reGenThumbnail and
 * save them in the zip layout.
 */
package com.evderex.genialwriting2.zgwobject;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.Log;
import android.util.Xml;

import com.evderex.genialwriting2.GuiParams;
import com.evderex.genialwriting2.PaperView;
import com.evderex.genialwriting2.ZWConfig;
import com.evderex.genialwriting2.ZpFileUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlSerializer;

public final class Zgw2File
{
	private static final String TAG = Zgw2File.class.getSimpleName();


	/* ---------------------------------------------------------------------------------------------------- */
	/*  Zgw2File Constants                                                                                  */
	/* ---------------------------------------------------------------------------------------------------- */
	
	// Language Type
	public static final int LANGUAGE_ENGLISH = 1;
	public static final int LANGUAGE_CJK     = 2;	// China, Japan, Korea
	public static final int LANGUAGE_ARABIC  = 3;
	
	/**
	 * Not read anywhere in this class; load failures are reported through the ERR_ codes below.
	 */
	public static final int FILE_STATUS_NOT_FOUND = -4;
	
	/**
	 * Upper bound on bitmaps held by mResMngr; addCell_CheckLimit refuses a new writing or picture
	 * once the count reaches 2048.
	 */
	public static final int MAX_RES_COUNT = 2048;
	
	// Zgw2File Status Code
	public static final int		ERR_NONE     = 0;
	/**
	 * Returned by old_zgw_load when every declared cell was loaded; convertV1toV2_quick treats
	 * only this value as success.
	 */
	public static final int		ERR_NONE_OLD_VERSION = -1;
	public static final int		ERR_FILE_NOT_FOUND = 1;
	public static final int		ERR_FILE_NOT_ZIP = 2;
	public static final int		ERR_FILE_IO = 3;
	public static final int		ERR_FILE_CONTENT = 4;
	public static final int		ERR_UNDEFINE = 20;
	
	// Thumbnail Index
	public static final int THUMBNAIL_PAGE	= 0;
	public static final int THUMBNAIL_3LINE	= 1;
	
	/**
	 * Element and attribute names of info.XML; info_saveToZip and info_loadFromZip must use the
	 * same strings or saved values come back empty.
	 */
	private static final String XML_INFO = "info";
	private static final String XML_INFO_ATTR_CREATEDDATE = "created_date";
	private static final String XML_INFO_ATTR_NAME = "name";
	private static final String XML_INFO_ATTR_STAR = "star";
	
	private static final String XML_CONTENT = "content";
	private static final String XML_CONTENT_ATTR_LANGUAGE = "lang";
	private static final String XML_CONTENT_ATTR_LINESPACING_LEVEL = "lnspace";
	private static final String XML_CONTENT_ATTR_PATTERN = "pattern";
	private static final String XML_CONTENT_ATTR_RULED_LINE = "ruln";
	
	/**
	 * Fixed entry names inside the zip; getThumbnail looks entries up by exactly these names.
	 */
	private static final String ZIPENTRY_THUMB_PAGE   = "thumb_page.png";
	private static final String ZIPENTRY_THUMB_3LINE  = "thumb_3line.png";
	
	
	/**
	 * Cell type bytes of the older binary format, read by old_zgw_load; they differ from the "tp"
	 * numbers used by newCellFromXml.
	 */
	private static final int OLDTYPE_LINEBREAK   = 0;
	private static final int OLDTYPE_WRITING     = 1;
	private static final int OLDTYPE_SPACE       = 2;
	private static final int OLDTYPE_PICTURE     = 3;
	private static final int OLDTYPE_PICTURE_V2	 = 4;
	
	
	/* ---------------------------------------------------------------------------------------------------- */
	/*  Zgw2File Members                                                                                    */
	/* ---------------------------------------------------------------------------------------------------- */

	public boolean mIsModified;
	/**
	 * Copied into info.XML on save and read back by info_loadFromZip; written as an empty string
	 * when null.
	 */
	public String  mStrCreatedDate;
	public String  mStrFullPath;
	
	private String mName;
	private int    m_nStar;				// rating system
	
	/**
	 * The four layout values are stored as attributes of the content element; their setters below
	 * mark the file modified only on an actual change.
	 */
	private int mLineSpacingLevel;		public int getLineSpacingLevel()	{ return mLineSpacingLevel; }
	private int mLanguageSetting;		public int getLanguageType()		{ return mLanguageSetting; }
	private int mPatternStyle;			public int getPatternStyle()		{ return mPatternStyle; }
	private int mRuledLine;				public int getRuledLine()			{ return mRuledLine; }
	
	
	/**
	 * Every read or write of this list in the cell methods locks on the list itself, so replacing
	 * the reference would break that locking.
	 */
	private LinkedList<gwCell>			 mCellList;		public LinkedList<gwCell> getCellList() { return mCellList; }
	/**
	 * Owns the bitmap resources referenced by writing and picture cells; cells receive it on
	 * creation, bind and removal.
	 */
	public ResManager 					mResMngr;


	/**
	 * Line spacing and language are taken from ZWConfig at construction time, so a later change to
	 * ZWConfig does not affect existing instances.
	 */
	public Zgw2File()
	{
		this.mIsModified    		= false;
		this.mStrFullPath		 	= null;
		this.m_nStar 				= 0;				// rating system
		this.mPatternStyle			= 0;
		this.mRuledLine				= 1;
		this.mLineSpacingLevel 		= ZWConfig.nLineSpacingLevel;
		this.mLanguageSetting 		= ZWConfig.nDefaultLanType;
		this.mCellList 				= new LinkedList<gwCell>();
		this.mResMngr				= new ResManager(this);
	}

	
	/**
	 * Empties the document but keeps the list and resource manager, so the object can be loaded or
	 * edited again; contrast release, which nulls both.
	 */
	public void clear()
	{
		if(mResMngr!=null)
			mResMngr.clear();
		
		if(mCellList.size()>0)
		{
			for(gwCell cell : mCellList)
				cell.release();
			mCellList.clear();
		}
	}
	
	/**
	 * After this call mCellList and mResMngr are null, so any later method that touches them,
	 * including getCellCount, throws NullPointerException.
	 */
	public void release()
	{
		if(mCellList.size()>0)
		{
			for(gwCell cell : mCellList)
				cell.release();

			mCellList.clear();
		}
		mCellList = null;
		
		if(mResMngr!=null)
		{
			mResMngr.release();
			mResMngr = null;
		}
	}
	
	/* ---------------------------------------------------------------------------------------------------- */
	/*  Cell Control Function	@Start                                                                      */
	/* ---------------------------------------------------------------------------------------------------- */
	
	public int getCellCount()
	{
		// Locked on the list so the count is consistent with concurrent add and remove calls.
		synchronized (mCellList)
		{
			return mCellList.size();
		}
	}
	
	/**
	 * Detaches a cell without asking it to release its sub-resources, so the returned cell can be
	 * inserted elsewhere.
	 */
	public gwCell moveOut(int nIndex)
	{
		return _remove(nIndex, false);
	}
	
	/**
	 * Same as moveOut but passes true, so the cell frees its sub-resources from mResMngr on
	 * removal.
	 */
	public gwCell remove(int nIndex)
	{
		return _remove(nIndex, true);
	}
	
	/**
	 * An index at or past the end returns null and leaves the document unmodified; a negative
	 * index makes LinkedList.remove throw IndexOutOfBoundsException.
	 */
	private gwCell _remove(int nIndex, boolean bReleaseSubRes)
	{
        synchronized (mCellList)
        {
            gwCell cell=null;
            if(nIndex<mCellList.size())
            {
                cell = mCellList.remove(nIndex);
                // The cell detaches from the resource manager while the list lock is still held,
                // keeping list and resources in step.
                cell.remove(mResMngr, bReleaseSubRes);
                mIsModified = true;
            }
            return cell;
        }
	}
	
	/**
	 * The copy is made against this file's resource manager, so its resources belong to this
	 * document.
	 */
	public gwCell obtain_Copy(gwCell obj)
	{
		return obj.copy(mResMngr);
	}
	
	/**
	 * Line breaks, spaces and characters carry no bitmap, so they bypass the MAX_RES_COUNT check.
	 */
	public boolean addLineBreak(int nCellPos)
	{
		return addCell_NoLimit(new gwLineBreak(), nCellPos);
	}
	
	/**
	 * Size is computed from the note parameters before insertion so the new space has valid layout
	 * dimensions.
	 */
	public boolean addSpace(int nCellPos, NoteParams np)
	{
		gwSpace tmp = new gwSpace();		
		tmp.reCalculateSize(np);
		return addCell_NoLimit(tmp, nCellPos);
	}
	
	public boolean addChar(int nCellPos, char c, NoteParams np)
	{
		gwChar tmp = new gwChar(c, ZWConfig.getSelectPenColor(), np, false);		
		return addCell_NoLimit(tmp, nCellPos);
	}

	/**
	 * Differs from addChar only by the final true flag passed to the gwChar constructor.
	 */
	public boolean addTmpChar(int nCellPos, char c, NoteParams np)
	{
		gwChar tmp = new gwChar(c, ZWConfig.getSelectPenColor(), np, true);
		return addCell_NoLimit(tmp, nCellPos);
	}
	
	/**
	 * Cells backed by a bitmap use the resource-count limit and return false once 2048 bitmaps are
	 * held.
	 */
	public boolean addWriting(int nCellPos, Bitmap bmp, NoteParams np)
	{
		gwWriting tmp = gwWriting.newCell(mResMngr, bmp, np);
		return addCell_CheckLimit(tmp, nCellPos);
	}
	
	public boolean addPicture(int nCellPos, Bitmap bmp, NoteParams np) throws OutOfMemoryError
	{
		gwPicture tmp = gwPicture.newCell(mResMngr, bmp, np);
		return addCell_CheckLimit(tmp, nCellPos);
	}
	
	/**
	 * A cell that binds to mResMngr is subject to the resource limit; one whose bind fails is
	 * still inserted, without the limit check.
	 */
	public boolean add_Cell_BindResManager(gwCell cell, int nCellPos)
	{
		if( cell.bind(mResMngr) )
			return addCell_CheckLimit(cell, nCellPos);
		else
		{
			// Bind error, but still insert
			return addCell_NoLimit(cell, nCellPos);
		}
	}
	
	/**
	 * Appends at the end and returns true in every case.
	 */
	private boolean addCell_NoLimit(gwCell cell)
	{
		synchronized (mCellList)
		{
			mCellList.add(cell);
			mIsModified = true;
			return true;
		}
	}
	
	/**
	 * Example: with 2047 bitmaps the cell is inserted; with 2048 the call returns false and the
	 * list is unchanged.
	 */
	private boolean addCell_CheckLimit(gwCell cell, int nCellPos)
	{
		int nCount = mResMngr.getBitmapCount();
		if(nCount < MAX_RES_COUNT)
			return addCell_NoLimit(cell, nCellPos);
		else
			return false;
	}
	
	/**
	 * Valid positions run from 0 to the current size; with three cells, position 3 appends, while
	 * position 4 is logged and returns false.
	 */
	private boolean addCell_NoLimit(gwCell cell, int nCellPos)
	{
        synchronized (mCellList)
        {
            boolean bSucess = false;
            try 
            {
                // mIsModified becomes true only after the insert succeeds, so a rejected position
                // leaves the flag untouched.
                mCellList.add(nCellPos, cell);
                mIsModified = bSucess = true;
            } 
            catch(IndexOutOfBoundsException e)
            {
                Log.e(TAG, "addCell IndexOutOfBoundsException : " + nCellPos);
            }
            return bSucess;
        }
	}
	
	/* ---------------------------------------------------------------------------------------------------- */
	/*  Cell Control Function	@End                                                                        */
	/* ---------------------------------------------------------------------------------------------------- */
	
	
	/* ---------------------------------------------------------------------------------------------------- */
	/*  Zgw2File Information XML	@Start                                                                  */
	/* ---------------------------------------------------------------------------------------------------- */
	
	private void info_loadFromZip(ZipFile zFile) throws IOException
	{
		// A zip with no info.XML returns quietly, leaving the name, date and star fields
		// unchanged.
		ZipEntry zipEntry = zFile.getEntry("info.XML");
		if(zipEntry==null)
			return;
		
    	InputStream inputStream = zFile.getInputStream(zipEntry);
    	try 
    	{
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db= dbf.newDocumentBuilder();
			Document doc = db.parse(inputStream);
			Element root = doc.getDocumentElement();
			
			// getAttribute on a DOM element returns an empty string for a missing attribute, so
			// absent values load as "" rather than null.
			mStrCreatedDate      = root.getAttribute(XML_INFO_ATTR_CREATEDDATE);
			mName      			 = root.getAttribute(XML_INFO_ATTR_NAME);
			m_nStar				 = gwBase.getAttribute(root, XML_INFO_ATTR_STAR, 0);		// rating system
		} 
    	catch (ParserConfigurationException e)
    	{
			e.printStackTrace();
		}
    	catch (SAXException e) 
		{
			// Parse errors are rethrown as IOException so loadInfo reports them as ERR_FILE_IO.
			throw new IOException(e);
		}
    	finally
    	{
    		inputStream.close();
    	}
	}
	
	/**
	 * Writes one info element whose attributes are the created date, name and star rating; null
	 * strings are written as empty attributes.
	 */
	private void info_saveToZip(ZipOutputStream zos) throws IOException
	{
		ZipEntry zipEntry = new ZipEntry("info.XML");
		zos.putNextEntry(zipEntry);
		
 		XmlSerializer tXMLSerializer = Xml.newSerializer();
		StringWriter tWriter = new StringWriter();
		tXMLSerializer.setOutput(tWriter);
		tXMLSerializer.startDocument("UTF-8", true);
		
		tXMLSerializer.startTag(null, XML_INFO);
		tXMLSerializer.attribute(null, XML_INFO_ATTR_CREATEDDATE, 
				mStrCreatedDate==null?"":mStrCreatedDate);
		tXMLSerializer.attribute(null, XML_INFO_ATTR_NAME, 
				mName==null?"":mName);
		tXMLSerializer.attribute(null, XML_INFO_ATTR_STAR, 
				String.valueOf(m_nStar));
		tXMLSerializer.endTag(null, XML_INFO);
		
		tXMLSerializer.endDocument();
		
		// The whole XML is built in memory first, then written as a single zip entry.
		zos.write(tWriter.toString().getBytes());
		zos.closeEntry();
	}
	
	/* ---------------------------------------------------------------------------------------------------- */
	/*  Zgw2File Information XML	@End                                                                    */
	/* ---------------------------------------------------------------------------------------------------- */
	
	public static Bitmap getThumbnail(String strFilePath, int nThumbIdx)
	{
		Bitmap bmpThumbnail = null;
		
		if(strFilePath!=null)
		{
			// A throwaway instance whose loadInfo success confirms the path opens as a zip before
			// the thumbnail entry is read.
			Zgw2File tmpZgw = new Zgw2File();
			if(tmpZgw.loadInfo(strFilePath)==Zgw2File.ERR_NONE)
			{
				String strZipEntry = null;
				
				// Only THUMBNAIL_PAGE and THUMBNAIL_3LINE map to an entry; any other index leaves
				// strZipEntry null and the method returns null.
				switch (nThumbIdx)
				{
					case THUMBNAIL_PAGE:
						strZipEntry = ZIPENTRY_THUMB_PAGE;
						break;
						
					case THUMBNAIL_3LINE:
						strZipEntry = ZIPENTRY_THUMB_3LINE;
						break;
				}
				
				if(strZipEntry!=null)
				{
					try 
					{
						// The zip is reopened here; loadInfo already closed its own handle.
						ZipFile zFile = new ZipFile(strFilePath);
						try
						{
							ZipEntry entry = zFile.getEntry(strZipEntry);
							if(entry!=null)
							{
								InputStream inputStream = zFile.getInputStream(entry);
								
								// A missing entry or undecodable PNG yields a null bitmap rather
								// than an exception.
								bmpThumbnail = BitmapFactory.decodeStream(inputStream);
								inputStream.close();
							}
						}
						finally
						{
							zFile.close();
						}
					} 
					catch (ZipException e) 
					{
						e.printStackTrace();
					} 
					catch (IOException e)
					{
						e.printStackTrace();
					}
					
				}
			}
		}
		
		return bmpThumbnail;
	}
	
	
	/**
	 * Reads only info.XML. ZipException is caught before IOException because it is a subclass, so
	 * a non-zip file gives ERR_FILE_NOT_ZIP and other read or parse failures give ERR_FILE_IO.
	 */
	public int loadInfo(String strPath)
	{
    	int nStatus = Zgw2File.ERR_NONE;
		
		try 
		{
			ZipFile zFile = new ZipFile(strPath);
			try
			{
				// Returns ERR_NONE even when info.XML is absent, since info_loadFromZip simply
				// returns in that case.
				info_loadFromZip(zFile);
			}
			finally
			{
				zFile.close();
			}
			
		} catch (ZipException e) {
			nStatus = Zgw2File.ERR_FILE_NOT_ZIP;
			e.printStackTrace();
		} catch (IOException e) {
			nStatus = Zgw2File.ERR_FILE_IO;
			e.printStackTrace();
		}
		
		return nStatus;
	}
	
	/* ---------------------------------------------------------------------------------------------------- */
	/*  Zgw2File Clipboard Control	@Start                                                                  */
	/* ---------------------------------------------------------------------------------------------------- */
	
	public boolean clipboard_save(String strFullPath)
	{
		// Nothing is written, and true is returned, when there are no unsaved changes or no cells.
		if(mIsModified==false || mCellList.size()==0)
			return true;
		
		ZipOutputStream zos = null;
		boolean bSaveRet = false;
		try
		{
			// The clipboard archive holds only content.XML and the resources, with no info entry
			// or thumbnails.
			zos = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(strFullPath)));
			zos.setMethod(ZipOutputStream.DEFLATED); 
            zos.setLevel(Deflater.BEST_SPEED);

			content_saveToZip(zos);
			// A null source zip is passed, so resources are written only from what mResMngr holds
			// in memory.
			mResMngr.saveToZip(zos, null);
			bSaveRet = true;
			
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try 
			{
				// The modified flag is cleared in the finally block whether or not the write
				// succeeded.
				mIsModified  = false;
				if(zos!=null)
				{
					zos.finish();
					zos.close();
				}
				Log.i(TAG, String.format("[clipboard_save] %s - Ok", strFullPath));
			} 
			catch (IOException e) 
			{
				bSaveRet = false;
				e.printStackTrace();
			}
		}
		
		return bSaveRet;
	}
	
	/* ---------------------------------------------------------------------------------------------------- */
	/*  Zgw2File Clipboard Control	@End                                                                    */
	/* ---------------------------------------------------------------------------------------------------- */
	
	
	/* ---------------------------------------------------------------------------------------------------- */
	/*  Zgw2File File Control	@Start                                                                      */
	/* ---------------------------------------------------------------------------------------------------- */
	
	public boolean save(String strFullPath, Bitmap bmpThumbnail, Bitmap bmpThumbnail_LandScape)
	{
		
		// Returns true without touching the disk when nothing changed or the document is empty.
		if(mIsModified == false || mCellList.size()==0)
			return true;
		
		long startReTime = System.currentTimeMillis();
		// Output goes to a sibling ".TMP" file so the existing archive stays intact until writing
		// finishes.
		String strTmpFullPath = strFullPath + ".TMP";
		String descResultString = "Failed";
		
		ZipFile zFile_Org = null;
		ZipOutputStream zos = null;
		boolean bSaveRet = false, bWritten = false;
		
		File fileOrg = new File(strFullPath);
		
		
		try 
		{
					
			// The original archive is opened only if it exists; it serves as the source for
			// thumbnails and resources not supplied in memory.
			if(fileOrg.exists())
				zFile_Org = new ZipFile(fileOrg);
			
			zos = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(strTmpFullPath)));
			zos.setMethod(ZipOutputStream.DEFLATED); 
            zos.setLevel(Deflater.BEST_SPEED);

            // thumbnail save
            if(bmpThumbnail!=null)	//if we have thumbnail 
            {
            	// A supplied bitmap is stored as a full-quality PNG; otherwise the previous entry
            	// is copied from the original archive.
            	zos.putNextEntry(new ZipEntry(ZIPENTRY_THUMB_PAGE));
            	bmpThumbnail.compress(Bitmap.CompressFormat.PNG, 100, zos);
            	zos.closeEntry();
            }
            else if(zFile_Org!=null)
        	{
            	// With no new thumbnail and no original file, the entry is simply omitted.
            	gwBase.copyEntry(zos, zFile_Org, ZIPENTRY_THUMB_PAGE);
        	}
            
            if(bmpThumbnail_LandScape!=null)	//if we have thumbnail 
            {
            	zos.putNextEntry(new ZipEntry(ZIPENTRY_THUMB_3LINE));
            	bmpThumbnail_LandScape.compress(Bitmap.CompressFormat.PNG, 100, zos);
            	zos.closeEntry();
            }
            else if(zFile_Org!=null)
        	{
            	gwBase.copyEntry(zos, zFile_Org, ZIPENTRY_THUMB_3LINE);
        	}
            
            
            
            // Entry order inside the zip is thumbnails, info, content, then resources.
            info_saveToZip(zos);
            content_saveToZip(zos);			// write content XML
            // The original zip is still open here, so resources not held in memory can be read
            // from it; it must not be closed before this call.
            mResMngr.saveToZip(zos, zFile_Org);		// write all resources
            bWritten = true;
            
            
		}
		catch (FileNotFoundException e1) 
		{
			e1.printStackTrace();
		} 
		catch (IOException e1) 
		{
			e1.printStackTrace();
		}
		finally 
		{
			if(zos!=null)
			{
				try 
				{
					// finish and close complete the zip directory, which must happen before the
					// temporary file is moved into place.
					zos.finish();
					zos.close();
					// The original zip is closed before the rename so its file is no longer held
					// open when it is replaced.
					if(zFile_Org!=null)
					{
						zFile_Org.close();
						if(bWritten)
							bSaveRet = new File(strTmpFullPath).renameTo(fileOrg);
					}
					else if(bWritten)
					{
						// For a new document the temporary file is copied to the final path and
						// then deleted, instead of renamed.
						bSaveRet = ZpFileUtils.copyFile(strTmpFullPath, strFullPath, true);
						ZpFileUtils.deleteFile(strTmpFullPath);
					}
					
					// The flag stays set when saving fails, so a later save will try again.
					mIsModified  = !bSaveRet;
					
					if(bSaveRet)
						descResultString = "Ok";
					Log.i(TAG, String.format("[save] %s => %s   - %s", strTmpFullPath, strFullPath, descResultString));
					Log.i(TAG, String.format("[save] ProcessTime = %d ms", (System.currentTimeMillis()-startReTime) ) );
				}
				catch (IOException e) 
				{
					e.printStackTrace();
				}
			}
			else if(zFile_Org!=null)
			{
				try 
				{
					zFile_Org.close();
				}
				catch (IOException e) 
				{
					e.printStackTrace();
				}
			}
		}
		
		return bSaveRet;
	}
	
	/* ---------------------------------------------------------------------------------------------------- */
	/*  Zgw2File File Control	@End		                                                                    */
	/* ---------------------------------------------------------------------------------------------------- */
	
	public static gwCell newCellFromXml(Element xmlCell, ResManager resMngr)
	{
		// Maps the "tp" attribute of a cl element to a cell class: 0 line break, 1 space, 2
		// writing, 3 picture, 4 character; any other value returns null and the caller skips it.
		gwCell gwObj = null;
		int nCellType = gwBase.getAttribute(xmlCell, "tp");
		switch (nCellType) 
		{
			case 0:
				gwObj = new gwLineBreak();
				break;

			case 1:
				gwObj = new gwSpace(xmlCell);
				break;

			case 2:
				gwObj = new gwWriting(resMngr, xmlCell);
				break;

			case 3:
				gwObj = new gwPicture(resMngr, xmlCell);
				break;

			case 4:
				gwObj = new gwChar(xmlCell);
				break;
		}
		return gwObj;
	}
	
	private void content_loadFromZip(ZipFile zFile) throws IOException
	{
		// A zip without content.XML leaves the cell list and layout settings unchanged.
		final ZipEntry zipEntry = zFile.getEntry("content.XML");
		if(zipEntry==null)
			return;
		
    	final ResManager resMngr = mResMngr;
    	InputStream inputStream  = zFile.getInputStream(zipEntry);
    	try 
    	{
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db= dbf.newDocumentBuilder();
			Document doc = db.parse(inputStream);
			Element root = doc.getDocumentElement();
			
			mLineSpacingLevel = gwBase.getAttribute(root, XML_CONTENT_ATTR_LINESPACING_LEVEL, 0);
			mLanguageSetting  = gwBase.getAttribute(root, XML_CONTENT_ATTR_LANGUAGE, ZWConfig.nDefaultLanType);
			mPatternStyle  = gwBase.getAttribute(root, XML_CONTENT_ATTR_PATTERN, 0);
			mRuledLine  = gwBase.getAttribute(root, XML_CONTENT_ATTR_RULED_LINE, 1);
	       
			final LinkedList<gwCell> list = mCellList;
	        
			// getElementsByTagName returns every cl descendant in document order, which becomes
			// the cell order.
			NodeList xCellList = root.getElementsByTagName("cl");
			final int nCellCount = xCellList.getLength();
			
	        for(int i=0; i<nCellCount; i++ )
	        {
	        	Element xCell = (Element)xCellList.item(i);
				// Cells are appended to whatever mCellList already contains; the list is not
				// cleared here.
				gwCell gwObj = newCellFromXml(xCell, resMngr);
				if(gwObj!=null)
					list.add(gwObj);
			}
		} 
    	catch (ParserConfigurationException e) 
		{
			e.printStackTrace();
		} 
    	catch (SAXException e) 
		{
			// Parse failures become IOException so loadContent maps them to ERR_FILE_IO.
			throw new IOException(e);
		}
    	finally
    	{
    		inputStream.close();
    	}
	}
	
	public int loadContent(String fullPath)
	{
    	int nStatus = Zgw2File.ERR_NONE;
		
		try 
		{
			ZipFile zFile = new ZipFile(fullPath);
			try
			{
				// Resources are loaded before content, so the ResManager handed to the cell
				// constructors has already been filled; a resource failure sets ERR_FILE_CONTENT
				// but content loading still proceeds.
				if(!mResMngr.loadFromZip(zFile))
					nStatus = Zgw2File.ERR_FILE_CONTENT;
				content_loadFromZip(zFile);
			}
			finally
			{
				zFile.close();
			}
			
			// The path is remembered only if no exception escaped the load.
			mStrFullPath = fullPath;
			
		} 
		catch (FileNotFoundException e)
		{
			// FileNotFoundException is checked before its superclass IOException so a missing file
			// gets its own code.
			nStatus = Zgw2File.ERR_FILE_NOT_FOUND;
			e.printStackTrace();
		} 
		catch (ZipException e) 
		{
			nStatus = Zgw2File.ERR_FILE_NOT_ZIP;
			e.printStackTrace();
		} 
		catch (IOException e)
		{
			nStatus = Zgw2File.ERR_FILE_IO;
			e.printStackTrace();
		}
		
		return nStatus;
	}
	
	public void content_saveToZip(ZipOutputStream zos) throws IOException
	{
		
		// Produces a content element carrying the four layout attributes, with each cell
		// serializing itself as a child.
		ZipEntry zipEntry = new ZipEntry("content.XML");
		zos.putNextEntry(zipEntry);
		
 		XmlSerializer tXMLSerializer = Xml.newSerializer();
		StringWriter tWriter = new StringWriter();
		tXMLSerializer.setOutput(tWriter);
		tXMLSerializer.startDocument("UTF-8", true);
		
		tXMLSerializer.startTag(null, XML_CONTENT);
		tXMLSerializer.attribute(null, XML_CONTENT_ATTR_LINESPACING_LEVEL, 
				String.valueOf(mLineSpacingLevel));
		tXMLSerializer.attribute(null, XML_CONTENT_ATTR_LANGUAGE, 
				String.valueOf(mLanguageSetting));
		tXMLSerializer.attribute(null, XML_CONTENT_ATTR_PATTERN, 
				String.valueOf(mPatternStyle));
		tXMLSerializer.attribute(null, XML_CONTENT_ATTR_RULED_LINE, 
				String.valueOf(mRuledLine));
		
		// Cells are written in list order, which content_loadFromZip reproduces on load.
		for(gwCell cell : mCellList)
		{
			cell.appendInfoToXml(tXMLSerializer);
		}
		
		tXMLSerializer.endTag(null, XML_CONTENT);
		
		tXMLSerializer.endDocument();
		
		// The serialized string is converted with String.getBytes, which uses the platform default
		// charset.
		zos.write(tWriter.toString().getBytes());
		zos.closeEntry();
	}
	
	/* ---------------------------------------------------------------------------------------------------- */
	/*  Zgw2File Content XML	@End                                                                        */
	/* ---------------------------------------------------------------------------------------------------- */
	
	public boolean setLineSpacingLevel(int nLineSpacingLevel)
	{
		// Returns true only when the value actually changed; for example setting the level already
		// held returns false and leaves mIsModified alone.
		boolean bModify = nLineSpacingLevel != mLineSpacingLevel;
		if(bModify)
		{
			mLineSpacingLevel = nLineSpacingLevel;
			mIsModified = true;
		}
		return bModify;
	}
	
	/**
	 * A new instance has mRuledLine 1, so setRuledLine(1) returns false on it.
	 */
	public boolean setRuledLine(int nRuledLine)
	{
		boolean bModify = nRuledLine != mRuledLine;
		if(bModify)
		{
			mRuledLine = nRuledLine;
			mIsModified = true;
		}
		return bModify;
	}
	
	public boolean setLanguageType(int nLanguageType)
	{
		boolean bModify = nLanguageType != mLanguageSetting;
		if(bModify)
		{
			mLanguageSetting = nLanguageType;
			mIsModified = true;
		}
		return bModify;
	}
	
	public boolean setPatternStyle(int nPatternStyle)
	{
		boolean bModify = nPatternStyle != mPatternStyle;
		if(bModify)
		{
			mPatternStyle = nPatternStyle;
			mIsModified = true;
		}
		return bModify;
	}
	
	/**
	 * Walks cells from nStartCellPos up to but excluding nEndCellPos, stopping early at the end of
	 * the list; only cells whose type id is 1, 2 or 4 are highlighted.
	 */
	public void setCells_Highlight(int nStartCellPos, int nEndCellPos, boolean bHighLight)
	{
		int   nCellType;
		
		int nCellPos = nStartCellPos;
        // listIterator throws IndexOutOfBoundsException if the start position exceeds the list
        // size.
        ListIterator<gwCell> listIter = mCellList.listIterator(nCellPos);
        for(; nCellPos<nEndCellPos && listIter.hasNext(); nCellPos++)
        {
            gwCell cell = listIter.next();
            nCellType = cell.getCellTypeId();
            switch(nCellType)
            {
                case 1:
                case 2:
                case 4:
                	gwSpace tmp = (gwSpace)cell;
                	tmp.setHighlight(bHighLight);
            }
        }
        
		// The document is marked modified even when no cell in the range was changed.
		mIsModified = true;
	}

	
	
	
	/* ---------------------------------------------------------------------------------------------------- */
	/*  Old File Format Reader                                                                              */
	/* ---------------------------------------------------------------------------------------------------- */
	
	private static final byte[] OLD_ZGW_FILE_HEADER = new byte[] {0x5A, 0x47, 0x57, 0x01};		//"ZGW" + 0x01
	/**
	 * Largest value a two-byte big-endian size can hold: 255 * 256 + 255 = 65535; the shared read
	 * buffer is sized to it.
	 */
	private static final int MAX_PICTURE_SIZE = 65535;
	
	private static final String OLD_ZGW_FILE_HEADER_WRONG = "Old Zgw File Header is wrong.";
	
	/**
	 * Only the first three header bytes are compared, so the fourth byte does not affect the
	 * result.
	 */
	public static boolean isOldZgw(String strPath)
	{
    	byte[] tmpBuff = new byte[4];
        FileInputStream fis = null;  
        try 
        { 
        	fis = new FileInputStream(strPath); 
        	// The return value of read is not checked; a short file is judged only on the bytes in
        	// the buffer.
        	fis.read(tmpBuff, 0, 4);
			if(tmpBuff[0] != OLD_ZGW_FILE_HEADER[0]
				|| tmpBuff[1] != OLD_ZGW_FILE_HEADER[1] 
				|| tmpBuff[2] != OLD_ZGW_FILE_HEADER[2] )
			{
        		// The exception is used as a jump to the catch block, which returns false.
        		throw new IllegalArgumentException();
			}
			
        } 
        catch (IllegalArgumentException e)
        {
        	Log.i(TAG, String.format(OLD_ZGW_FILE_HEADER_WRONG, strPath) );
        	return false;
        } 
        catch (IOException e) 
        { 
            e.printStackTrace(); 
            return false;
        } 
        finally
        {
            if (fis != null) 
            {
            	try 
            	{
    				fis.close();
    			} 
            	catch (IOException e) 
    			{
    				e.printStackTrace();
    			}
            }
        }
        
        return true;
	}
	
	/**
	 * Parses the older binary layout: header, a thumbnail that is skipped, language and pattern
	 * sections, then a cell count followed by typed cell records. Cells go straight into
	 * mCellList, and the result compares the number loaded against the declared count.
	 */
	private int old_zgw_load(String strPath) 
	{
		int nReturnStatus = -1;			//-1 = Suceess
		FileInputStream fis = null;
		int nCellCount   = 0;
		int nCellType    = 0;
		int nCellIndex   = 0;
		int nPictureSize = 0;
		int nThumbnailSize = 0;
		int nTmpInt      = 0;
		byte nTmpByte    = 0;
		// One buffer of MAX_PICTURE_SIZE bytes is reused for every embedded image.
		byte[] tmpBuff 	 = new byte[MAX_PICTURE_SIZE];
		byte[] outBuff   = null;
		Bitmap bmp       = null;
		LinkedList<gwCell> list = mCellList;
		ResManager resMngr = mResMngr;
		byte nSectionCount=0;
		long nDate = 0;
		
		
		try 
		{
			fis = new FileInputStream(strPath);
			
			//Read File Header
        	fis.read(tmpBuff, 0, 4);
			if(tmpBuff[0] != OLD_ZGW_FILE_HEADER[0]
				|| tmpBuff[1] != OLD_ZGW_FILE_HEADER[1] 
				|| tmpBuff[2] != OLD_ZGW_FILE_HEADER[2] )
			{
        		throw new IllegalArgumentException(OLD_ZGW_FILE_HEADER_WRONG);
			}
			
			//[ Thumbnail Part ]
			nTmpInt = fis.read() * 256 + fis.read();
			nThumbnailSize = nTmpInt;
			// The size is a big-endian 16-bit value read as two bytes; for example bytes 0x01 and
			// 0x2C give 1 * 256 + 44 = 300. At end of file read returns -1, giving a negative size
			// that is treated as no thumbnail.
			if(nThumbnailSize > 0)
            {
                if(nThumbnailSize > MAX_PICTURE_SIZE)
                    throw new IllegalArgumentException();

                if(nThumbnailSize > 0)		//skip thumbnail data
                {
                    // Only the size is checked; the thumbnail bytes are skipped because the
                    // converter draws new thumbnails.
                    fis.skip(nThumbnailSize);
                }
            }

			// The current time seeds a counter that each decoded writing or picture receives
			// before it is incremented, so every one gets a distinct value.
			nDate = System.currentTimeMillis();				//create date
			
			//[ Header Part ]
            nSectionCount = (byte)fis.read();

			//Read Header Section
			for(byte i=0; i<nSectionCount; i++)
			{
				// The loop index, not a tag byte, selects the section: index 0 is language, 1 is
				// pattern, and a third or later section aborts the load.
				switch (i)
				{
					case 0:		//Language setting
					{
						nTmpByte  = (byte)fis.read();
						// A language outside 1..3 falls back to the default; a valid one also
						// overwrites ZWConfig.nDefaultLanType, which later new instances read.
						if(nTmpByte<LANGUAGE_ENGLISH || nTmpByte>LANGUAGE_ARABIC)
							mLanguageSetting = ZWConfig.nDefaultLanType;
						else
							this.mLanguageSetting = ZWConfig.nDefaultLanType = nTmpByte;
						break;
					}

					case 1:		//Pattern Style
					{
						mPatternStyle = fis.read();
						
						break;
					}
						
					default:	//Undefined Section
						throw new IllegalArgumentException();
				}
			}
			
			
			//[ Cell Part ]
			nTmpInt = fis.read() * 256 + fis.read();
			// The count uses the same two-byte big-endian encoding; it is compared at the end with
			// the number of cells actually created.
			nCellCount = nTmpInt;
			if(nCellCount>=0 || nCellCount<=MAX_PICTURE_SIZE)
			{
				for(nCellIndex=0; nCellIndex<nCellCount; nCellIndex++)
				{
					gwCell gwObj = null;
					
					nCellType = fis.read();
					switch(nCellType)
					{
						case OLDTYPE_LINEBREAK:
							gwObj = new gwLineBreak();
							break;
							
						case OLDTYPE_WRITING:
							nTmpInt = fis.read() * 256 + fis.read();
							nPictureSize = nTmpInt;
							// A size of 0 or above 65535 aborts the load through
							// IllegalArgumentException; the catch keeps the cells read so far.
							if(nPictureSize>0 && nPictureSize<=MAX_PICTURE_SIZE)
							{
								fis.read(tmpBuff, 0, nPictureSize);
								bmp = BitmapFactory.decodeByteArray(tmpBuff, 0, nPictureSize);
								if(bmp!=null)
								{
									// An image that fails to decode creates no cell, so the final
									// count mismatch reports ERR_FILE_CONTENT.
									gwObj = new gwWriting(resMngr, nDate, bmp, 0);
									nDate++;
								}
							} 
							else
							{
								throw new IllegalArgumentException();
							}
							break;
							
						case OLDTYPE_SPACE:
							gwObj = new gwSpace();
							break;
							
						case OLDTYPE_PICTURE:
							nTmpInt = fis.read() * 256 + fis.read();
							nPictureSize = nTmpInt;
							if(nPictureSize>0 && nPictureSize<=MAX_PICTURE_SIZE)
							{
								fis.read(tmpBuff, 0, nPictureSize);
								bmp = BitmapFactory.decodeByteArray(tmpBuff, 0, nPictureSize);
								if(bmp!=null)
								{
									// The encoded bytes are copied out of the shared buffer
									// because the next cell will overwrite it.
									outBuff = new byte[nPictureSize];
									System.arraycopy(tmpBuff, 0, outBuff, 0, nPictureSize);
									
									gwPicture gwPicObj = new gwPicture(resMngr, nDate, bmp, outBuff);
									// Picture cells are appended here directly, so gwObj stays
									// null and the common add below is skipped for them.
									list.add(gwPicObj);
									nDate++;
								}
							}
							else
							{
								throw new IllegalArgumentException();
							}
							break;
							
						case OLDTYPE_PICTURE_V2:
                            nTmpInt = fis.read() * 256 + fis.read();
                            nPictureSize = nTmpInt;
                            if(nPictureSize>0 && nPictureSize<=MAX_PICTURE_SIZE)
                            {
                                fis.read(tmpBuff, 0, nPictureSize);
                                
                                // This record type carries a single byte and then a
                                // length-prefixed block after the image; both are consumed so the
                                // stream is positioned at the next cell.
                                fis.read();			//Save Space Data (Header)
                                fis.skip(fis.read());		//Save Space Dashed Line (Header + Content)
                                
                                bmp = BitmapFactory.decodeByteArray(tmpBuff, 0, nPictureSize);
                                if(bmp!=null)
                                {
                                    outBuff = new byte[nPictureSize];
                                    System.arraycopy(tmpBuff, 0, outBuff, 0, nPictureSize);
                                    
                                    gwPicture gwPicObj = new gwPicture(resMngr, nDate, bmp, outBuff);
                                    list.add(gwPicObj);
                                    nDate++;
                                }
                            }
                            else
                            {
                                throw new IllegalArgumentException();
                            }
                            break;
							
						default:	//Undefined Cell Type
							throw new IllegalArgumentException("Unknow Cell Type.");
					}
					
					// Only line break, writing and space cells reach this common append.
					if(gwObj!=null)
						list.add(gwObj);
				}
			}
			else
			{
				throw new IndexOutOfBoundsException();
			}
			
		} 
		catch (IllegalArgumentException e)
		{
			// Format errors end the load early; the index logged is the cell being read when
			// parsing stopped.
			Log.w(TAG, String.format("[%s] %s : Error Cell Index = %d", strPath, e.getMessage(), nCellIndex) );
		} 
		catch (IndexOutOfBoundsException e) 
		{
			Log.w(TAG, String.format("[%s] IndexOutOfBoundsException : Error Cell Index = %d", strPath, nCellIndex) );
		}
		catch (OutOfMemoryError e)
		{
			Log.e(TAG, String.format("[%s] OutOfMemoryError : Error Cell Index = %d", strPath, nCellIndex) );
		}
		catch (IOException e) 
		{
			e.printStackTrace();
		}
		finally
		{
			// Runs on every path, so any early stop is turned into ERR_FILE_CONTENT by the count
			// comparison; for example 5 declared cells with one undecodable image leaves 4 and the
			// mismatch.
			int nRealCellCount = list.size();
			Log.d(TAG, String.format("Load cells status : (%d/%d)", nRealCellCount, nCellCount));
			
			// Check Load cell count error
			if(nCellCount!=nRealCellCount)
			{
				Log.e(TAG, "Cell count is diffrent!");
				
				nReturnStatus = Zgw2File.ERR_FILE_CONTENT;
			}
			
			if (fis != null) 
            {
            	try 
            	{
            		fis.close();
    			} 
            	catch (IOException e) 
    			{
    				e.printStackTrace();
    			}
            }
		}
		
		return nReturnStatus;
	}
	
	/**
	 * Reads the same header and two-byte thumbnail size as old_zgw_load but decodes the thumbnail
	 * instead of skipping it; any failure returns null.
	 */
	public static Bitmap old_zgw_getThumbnail(String strPath) 
	{
		FileInputStream fis = null;
		int nThumbnailSize = 0;
		int nTmpInt      = 0;
		byte[] tmpBuff 	 = new byte[MAX_PICTURE_SIZE];
		Bitmap bmp       = null;
		
		
		try 
		{
			fis = new FileInputStream(strPath);
			
			//Read File Header
        	fis.read(tmpBuff, 0, 4);
			if(tmpBuff[0] != OLD_ZGW_FILE_HEADER[0]
				|| tmpBuff[1] != OLD_ZGW_FILE_HEADER[1] 
				|| tmpBuff[2] != OLD_ZGW_FILE_HEADER[2] )
			{
        		throw new IllegalArgumentException();
			}
			
			//[ Thumbnail Part ]
			nTmpInt = fis.read() * 256 + fis.read();
			nThumbnailSize = nTmpInt;
			if(nThumbnailSize > 0)
            {
                Log.i(TAG, String.format("[%s] Thumbnail Size : %d", strPath, nThumbnailSize) );
                // An oversized thumbnail throws and is caught by the same handler as a wrong
                // header, so it logs the header message.
                if(nThumbnailSize > MAX_PICTURE_SIZE)
                    throw new IllegalArgumentException();

                if(nThumbnailSize > 0)
                {
                    fis.read(tmpBuff, 0, nThumbnailSize);
                    // decodeByteArray returns null for unreadable image data, which this method
                    // passes on to the caller.
                    bmp = BitmapFactory.decodeByteArray(tmpBuff, 0, nThumbnailSize);
                }
            }
        } 
		catch (IllegalArgumentException e)
		{
        	Log.i(TAG, String.format(OLD_ZGW_FILE_HEADER_WRONG, strPath) );
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		}
		finally
		{
			if (fis != null) 
            {
            	try 
            	{
            		fis.close();
    			} 
            	catch (IOException e) 
    			{
    				e.printStackTrace();
    			}
            }
		}
		
		return bmp;
	}
	
	/**
	 * Both thumbnail bitmaps must be non-null and are drawn over in place by reGenThumbnail.
	 */
	public static boolean convertV1toV2_quick(Resources res, String createdDate, 
			String strOldFileFullPath, String strNewFileFullPath, Bitmap thumb_page, Bitmap thumb_3line)
	{
		Zgw2File zgw = new Zgw2File();
		Log.i(TAG, String.format("convertV1toV2 (%s) : %s ==> %s", createdDate, strOldFileFullPath, strNewFileFullPath) );
		
		// Conversion proceeds only when every declared cell was loaded; a partial load returns
		// false without writing anything.
		if(ERR_NONE_OLD_VERSION == zgw.old_zgw_load(strOldFileFullPath) )
		{
			zgw.mStrCreatedDate = createdDate;
			// Forced to true because save skips writing when the flag is false.
			zgw.mIsModified = true;
			
			Log.i(TAG, "convertV1toV2 - old_zgw_load OK!");
			// redraw thumbnails
			NoteParams np = new NoteParams(); 
			// Cells are laid out against the minimum note width so the redrawn thumbnails use a
			// fixed layout.
			final int nNoteWidth  = GuiParams.dip2pixel(GuiParams.MinDp);
			np.initWithZgwFile(res, zgw);
			np.setNoteWidth(nNoteWidth, GuiParams.PAPER_BOUNDARY);
			
			LinkedList<gwCell> List = zgw.getCellList();
			for(gwCell cell : List)
			{
				// Every cell's size is recomputed with the new parameters before thumbnail drawing
				// measures the layout.
				cell.reCalculateSize(np);
			}
			
			// create thumbnails
			Bitmap bmpThumbnail    = reGenThumbnail(thumb_page , List, np);
			Bitmap bmpThumbnail2   = reGenThumbnail(thumb_3line, List, np);
			
			// The new file is saved with thumbnails and info; since it usually does not exist yet,
			// save takes its copy-and-delete branch.
			boolean bSaveSuccess = zgw.save(strNewFileFullPath, bmpThumbnail, bmpThumbnail2); 
			np.release();
			return bSaveSuccess;
		}
		return false;
	}
	
	
	/**
	 * Draws a scaled preview of the first cells into the given bitmap and returns that same
	 * bitmap; callers passing shared bitmaps are serialized by the class lock.
	 */
	private static Bitmap reGenThumbnail(Bitmap bmpThumbnail, 
			LinkedList<gwCell> cell_list, NoteParams np)
	{
		synchronized (Zgw2File.class) 
		{
			int		nMaxWidth     = bmpThumbnail.getWidth();
			int 	nMaxHeight    = bmpThumbnail.getHeight();
			float 	offset = GuiParams.dip2pixel_f(1);
			RectF 	dsc = new RectF(0f, 0f, nMaxWidth-offset, nMaxHeight-offset);
	        // Scale maps note width to thumbnail width; for example a 198-pixel drawable width
	        // over a note width of 990 gives 0.2.
	        float 	scaleX = dsc.width()/np.NoteWidth;
	        // Thumbnail height converted to document units: a 300-pixel-high bitmap at scale 0.2
	        // covers 1500 units of the note.
	        int 	nDocHeight = (int)(nMaxHeight/scaleX);
	        // Index of the last cell that fits within that document height; drawing stops after
	        // it.
	        int 	stopIdx = PaperView.measureCellLimitDocHeight(cell_list, nDocHeight, np);
	        int texttop=0;
			
			// Clears the bitmap to fully transparent before redrawing.
			bmpThumbnail.eraseColor(0);
			Canvas thumbnailCanvas = new Canvas(bmpThumbnail);
			
			Paint pen = new Paint(Paint.ANTI_ALIAS_FLAG);
			
			pen.setColor(Color.LTGRAY);
			// The light-gray rectangle is drawn with a shadow the width of the offset, which is
			// why the rectangle was inset by that offset.
			pen.setShadowLayer(offset, 0, 0, 0xff000000);
			thumbnailCanvas.drawRect(dsc, pen);
			
			pen.clearShadowLayer();
			pen.setAlpha(255);
			
			// Clipping before scaling keeps the background, lines and cells inside the inset
			// rectangle.
			thumbnailCanvas.clipRect(dsc);
			thumbnailCanvas.scale(scaleX, scaleX);
			
			PaperView.drawBackgroundAndLine(thumbnailCanvas, pen, np.NoteWidth, nDocHeight, texttop, np);
			
			int nCellPos=0;
			ListIterator<gwCell> listIter = cell_list.listIterator();
	        // The bound is inclusive, so cells 0 through stopIdx are drawn.
	        for(nCellPos=0; nCellPos<=stopIdx && listIter.hasNext(); nCellPos++)
	        {
	        	listIter.next().draw(thumbnailCanvas, np);
	        }
			return bmpThumbnail;
		}
	}
	
	/**
	 * Allocates a new w by h ARGB_8888 bitmap and returns it with the document's first page of
	 * cells drawn in.
	 */
	public static Bitmap createThumbnail(Zgw2File zgw, int w, int h, NoteParams np)
	{
		Bitmap bmpThumbnail = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		return reGenThumbnail(bmpThumbnail, zgw.getCellList(), np);
	}
	
}

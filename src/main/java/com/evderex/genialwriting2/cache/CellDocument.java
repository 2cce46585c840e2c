/*
 * Keeps a note's cells in a list and their images in a BitmapCache, and moves them to and from a
 * zip with info.XML, content.XML, two PNG thumbnails and whatever the cache writes. open fills the
 * cache first, then reads the info attributes, then builds the cells from content.XML. save writes
 * thumbnails, info, content and cache data to a temporary file before it takes the target's place.
 * Edits made through popCell, addCell and the setters raise the modified flag, which save and
 * saveClipboard check before writing. The older single-stream format is read only by openV1,
 * through exportWithThumbnails, which lays the cells out with LayoutItem's static sizes and draws
 * thumbnails before saving in the zip form.
 */
package com.evderex.genialwriting2.cache;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.Log;
import android.util.Xml;

import com.evderex.genialwriting2.AppSettings;
import com.evderex.genialwriting2.FileUtils;
import com.evderex.genialwriting2.Swatches;
import com.evderex.genialwriting2.UiHelper;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.LinkedList;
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

/*
 * A note: its cells in order, their images in a BitmapCache, and the .ZGW zip they are kept in.
 */
public final class CellDocument
{
	private static final String TAG = CellDocument.class.getSimpleName();

	// Language Type
	public static final int LANGUAGE_ENGLISH = 1;
	public static final int LANGUAGE_CJK     = 2;	// China, Japan, Korea
	public static final int LANGUAGE_ARABIC  = 3;

	/**
	 * Upper bound on cache entries; addCell compares cache.size() with it after the new cell's
	 * images are already in the cache.
	 */
	public static final int MAX_RES_COUNT = 2048;

	// Status Code
	public static final int ERR_NONE     = 0;
	/**
	 * Returned only by openV1, for a v1 file read without a cell-count mismatch;
	 * exportWithThumbnails goes on only with this value.
	 */
	public static final int ERR_NONE_OLD_VERSION = -1;
	/**
	 * open returns these codes negated, so a non-zip file gives -2 and a read error -3.
	 */
	public static final int ERR_FILE_NOT_FOUND = 1;
	public static final int ERR_FILE_NOT_ZIP = 2;
	public static final int ERR_FILE_IO = 3;
	public static final int ERR_FILE_CONTENT = 4;

	// Thumbnail Index
	public static final int THUMBNAIL_PAGE	= 0;
	public static final int THUMBNAIL_3LINE	= 1;

	private static final String XML_INFO = "info";
	private static final String XML_INFO_ATTR_CREATEDDATE = "created_date";
	private static final String XML_INFO_ATTR_NAME = "name";
	private static final String XML_INFO_ATTR_STAR = "star";

	private static final String XML_CONTENT = "content";
	private static final String XML_CONTENT_ATTR_LANGUAGE = "lang";
	private static final String XML_CONTENT_ATTR_LINESPACING_LEVEL = "lnspace";
	private static final String XML_CONTENT_ATTR_PATTERN = "pattern";
	private static final String XML_CONTENT_ATTR_RULED_LINE = "ruln";

	private static final String ZIPENTRY_THUMB_PAGE   = "thumb_page.png";
	private static final String ZIPENTRY_THUMB_3LINE  = "thumb_3line.png";

	/**
	 * Cell type bytes of the v1 format; they differ from the tp codes of content.XML, where an
	 * inline image is 2 rather than 1.
	 */
	private static final int OLDTYPE_LINEBREAK   = 0;
	private static final int OLDTYPE_WRITING     = 1;
	private static final int OLDTYPE_SPACE       = 2;
	private static final int OLDTYPE_PICTURE     = 3;
	private static final int OLDTYPE_PICTURE_V2	 = 4;

	/**
	 * Set by edits and by exportWithThumbnails; save and saveClipboard return true without writing
	 * while it is false.
	 */
	public boolean modified;
	public String  createdDate;
	/**
	 * Set only by an open that finishes without exception.
	 */
	public String  filePath;

	private String name;
	private int    star;				// rating system

	/**
	 * Line space and language start from AppSettings and are replaced by loadContent or openV1.
	 */
	private int lineSpace;		public int getLineSpace()	{ return lineSpace; }
	private int language;		public int getLanguage()	{ return language; }
	private int pattern;		public int getPattern()		{ return pattern; }
	/**
	 * Has no setter; it starts at 1, only loadContent replaces it, and 0 turns off the ruled lines
	 * in thumbnails.
	 */
	private int ruledLine;

	/**
	 * getCells hands out the live list itself, the same object popCell and insertCell lock on.
	 */
	private LinkedList<LayoutItem> cells;	public LinkedList<LayoutItem> getCells() { return cells; }
	public BitmapCache cache;


	public CellDocument()
	{
		this.modified  = false;
		this.filePath  = null;
		this.star      = 0;
		this.pattern   = 0;
		this.ruledLine = 1;
		this.lineSpace = AppSettings.lineSpacingLevel;
		this.language  = AppSettings.languageType;
		this.cells     = new LinkedList<LayoutItem>();
		this.cache     = new BitmapCache(this);
	}

	/**
	 * Releases every cell and then the cache; both fields are null afterwards, so the document
	 * cannot be used again.
	 */
	public void release()
	{
		if(cells.size()>0)
		{
			for(LayoutItem cell : cells)
				cell.release();

			cells.clear();
		}
		cells = null;

		if(cache!=null)
		{
			cache.release();
			cache = null;
		}
	}

	/* ---------------------------------------------------------------------------------------------------- */
	/*  Cells                                                                                               */
	/* ---------------------------------------------------------------------------------------------------- */

	/*
	 * Takes the cell out; its images leave the cache but are not recycled, so the cell can be added
	 * again (undo).
	 */
	public LayoutItem popCell(int index)
	{
		// Locks the list so a removal and an insertCell on another thread do not interleave.
		synchronized (cells)
		{
			LayoutItem cell = null;
			// An index at or past the end returns null and leaves modified unchanged.
			if(index<cells.size())
			{
				cell = cells.remove(index);
				cell.removeFrom(cache, false);
				modified = true;
			}
			return cell;
		}
	}

	/*
	 * A copy of the cell for pasting, not yet in the cache; addCell puts it there.
	 */
	public LayoutItem copyCell(LayoutItem cell)
	{
		return cell.copy(cache);
	}

	/*
	 * Puts the cell's images into the cache and inserts the cell; false when the cache is full or
	 * the position is out of range.
	 */
	public boolean addCell(LayoutItem cell, int index)
	{
		// The check counts the images just added: with MAX_RES_COUNT 2048 the cell is inserted
		// only while the cache then holds at most 2047 entries.
		cell.saveTo(cache);
		if(cache.size() < MAX_RES_COUNT)
			return insertCell(cell, index);
		else
			return false;
	}

	private boolean insertCell(LayoutItem cell, int index)
	{
		synchronized (cells)
		{
			boolean success = false;
			try
			{
				// LinkedList.add accepts 0 through size, where size appends; any other index
				// throws and leaves both the list and modified unchanged.
				cells.add(index, cell);
				modified = success = true;
			}
			catch(IndexOutOfBoundsException e)
			{
				Log.e(TAG, "addCell IndexOutOfBoundsException : " + index);
			}
			return success;
		}
	}

	public boolean setLineSpace(int level)
	{
		// Each setter returns true and sets modified only when the value differs, so setting the
		// current value leaves the document unmodified.
		boolean changed = level != lineSpace;
		if(changed)
		{
			lineSpace = level;
			modified = true;
		}
		return changed;
	}

	public boolean setLanguage(int lang)
	{
		boolean changed = lang != language;
		if(changed)
		{
			language = lang;
			modified = true;
		}
		return changed;
	}

	public boolean setPattern(int style)
	{
		boolean changed = style != pattern;
		if(changed)
		{
			pattern = style;
			modified = true;
		}
		return changed;
	}

	/* ---------------------------------------------------------------------------------------------------- */
	/*  Information XML                                                                                     */
	/* ---------------------------------------------------------------------------------------------------- */

	private void loadInfo(ZipFile zFile) throws IOException
	{
		// A zip without info.XML leaves createdDate, name and star as they were.
		ZipEntry zipEntry = zFile.getEntry("info.XML");
		if(zipEntry==null)
			return;

		InputStream inputStream = zFile.getInputStream(zipEntry);
		try
		{
			DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			Element root = db.parse(inputStream).getDocumentElement();

			createdDate = root.getAttribute(XML_INFO_ATTR_CREATEDDATE);
			name        = root.getAttribute(XML_INFO_ATTR_NAME);
			star        = ZipXmlBase.getIntAttr(root, XML_INFO_ATTR_STAR, 0);
		}
		catch (ParserConfigurationException e)
		{
			e.printStackTrace();
		}
		catch (SAXException e)
		{
			// Parse errors become IOException, which open reports as ERR_FILE_IO.
			throw new IOException(e);
		}
		finally
		{
			inputStream.close();
		}
	}

	private void saveInfo(ZipOutputStream zos) throws IOException
	{
		zos.putNextEntry(new ZipEntry("info.XML"));

		XmlSerializer serializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();
		serializer.setOutput(writer);
		serializer.startDocument("UTF-8", true);
		serializer.startTag(null, XML_INFO);
		// Null createdDate and name are written as empty attributes.
		serializer.attribute(null, XML_INFO_ATTR_CREATEDDATE, createdDate==null?"":createdDate);
		serializer.attribute(null, XML_INFO_ATTR_NAME, name==null?"":name);
		serializer.attribute(null, XML_INFO_ATTR_STAR, String.valueOf(star));
		serializer.endTag(null, XML_INFO);
		serializer.endDocument();

		zos.write(writer.toString().getBytes());
		zos.closeEntry();
	}

	/*
	 * Thumbnail of a saved note: listStyle 0 (grid) gives the page, 1 (list) the 3-line strip; null
	 * if the file is no zip or has no such entry.
	 */
	public static Bitmap loadThumbnail(String path, int listStyle)
	{
		Bitmap thumbnail = null;
		String entryName = null;
		switch (listStyle)
		{
			case THUMBNAIL_PAGE:
				entryName = ZIPENTRY_THUMB_PAGE;
				break;

			case THUMBNAIL_3LINE:
				entryName = ZIPENTRY_THUMB_3LINE;
				break;
		}
		// Any other listStyle leaves entryName null, so null is returned without opening the file.
		if(path!=null && entryName!=null)
		{
			try
			{
				ZipFile zFile = new ZipFile(path);
				try
				{
					ZipEntry entry = zFile.getEntry(entryName);
					if(entry!=null)
					{
						InputStream inputStream = zFile.getInputStream(entry);
						// decodeStream gives null for data it cannot decode, and that null is what
						// is returned.
						thumbnail = BitmapFactory.decodeStream(inputStream);
						inputStream.close();
					}
				}
				finally
				{
					zFile.close();
				}
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		return thumbnail;
	}

	/* ---------------------------------------------------------------------------------------------------- */
	/*  Saving                                                                                              */
	/* ---------------------------------------------------------------------------------------------------- */

	/*
	 * Writes the cells and their images, without info or thumbnails (the paste buffer file).
	 */
	public boolean saveClipboard(String path)
	{
		// Having nothing to write counts as success.
		if(modified==false || cells.size()==0)
			return true;

		ZipOutputStream zos = null;
		boolean saved = false;
		try
		{
			zos = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(path)));
			zos.setMethod(ZipOutputStream.DEFLATED);
			zos.setLevel(Deflater.BEST_SPEED);

			saveContent(zos);
			cache.save(zos, null);
			saved = true;
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try
			{
				// modified is cleared in the finally block whether or not the write succeeded.
				modified = false;
				if(zos!=null)
				{
					zos.finish();
					zos.close();
				}
			}
			catch (IOException e)
			{
				// A failure while finishing or closing the zip turns the result to false.
				saved = false;
				e.printStackTrace();
			}
		}

		return saved;
	}

	/*
	 * Writes the note to <path>.TMP and, once all of it is written, puts it in place of <path>. A null
	 * thumbnail keeps the one of the file being replaced. Nothing is written when there is no change or
	 * no cell.
	 */
	public boolean save(String path, Bitmap thumbPage, Bitmap thumb3Line)
	{
		if(modified == false || cells.size()==0)
			return true;

		// For a path a/b.ZGW the data goes to a/b.ZGW.TMP first, so an error while writing leaves
		// the existing file as it was.
		String tmpPath = path + ".TMP";
		ZipFile zFileOrg = null;
		ZipOutputStream zos = null;
		boolean saved = false, written = false;
		File fileOrg = new File(path);

		try
		{
			// The existing file is opened so its thumbnails can be copied and it can be passed to
			// cache.save.
			if(fileOrg.exists())
				zFileOrg = new ZipFile(fileOrg);

			zos = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(tmpPath)));
			zos.setMethod(ZipOutputStream.DEFLATED);
			zos.setLevel(Deflater.BEST_SPEED);

			if(thumbPage!=null)
			{
				zos.putNextEntry(new ZipEntry(ZIPENTRY_THUMB_PAGE));
				thumbPage.compress(Bitmap.CompressFormat.PNG, 100, zos);
				zos.closeEntry();
			}
			else if(zFileOrg!=null)
			{
				ZipXmlBase.copyEntry(zos, zFileOrg, ZIPENTRY_THUMB_PAGE);
			}

			if(thumb3Line!=null)
			{
				zos.putNextEntry(new ZipEntry(ZIPENTRY_THUMB_3LINE));
				thumb3Line.compress(Bitmap.CompressFormat.PNG, 100, zos);
				zos.closeEntry();
			}
			else if(zFileOrg!=null)
			{
				ZipXmlBase.copyEntry(zos, zFileOrg, ZIPENTRY_THUMB_3LINE);
			}

			// Entry order in the new zip: page thumbnail, 3-line thumbnail, info.XML, content.XML,
			// then whatever cache.save writes.
			saveInfo(zos);
			saveContent(zos);
			cache.save(zos, zFileOrg);
			written = true;
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		finally
		{
			if(zos!=null)
			{
				try
				{
					zos.finish();
					zos.close();
					if(zFileOrg!=null)
					{
						// The old zip is closed before the temp file is renamed onto its path.
						zFileOrg.close();
						if(written)
							saved = new File(tmpPath).renameTo(fileOrg);
					}
					else if(written)
					{
						// With no old file, the temp file is copied to path and then deleted
						// instead of renamed.
						saved = FileUtils.copyFile(tmpPath, path, true);
						FileUtils.deleteFile(tmpPath);
					}
					// modified stays true after a failed save, so the next save tries again.
					modified = !saved;
					Log.i(TAG, String.format("[save] %s => %s - %s", tmpPath, path, saved ? "Ok" : "Failed"));
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
			else if(zFileOrg!=null)
			{
				// When the output stream never opened, only the old zip is closed; saved stays
				// false and modified is unchanged.
				try
				{
					zFileOrg.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}

		return saved;
	}

	private void saveContent(ZipOutputStream zos) throws IOException
	{
		zos.putNextEntry(new ZipEntry("content.XML"));

		XmlSerializer serializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();
		serializer.setOutput(writer);
		serializer.startDocument("UTF-8", true);
		serializer.startTag(null, XML_CONTENT);
		serializer.attribute(null, XML_CONTENT_ATTR_LINESPACING_LEVEL, String.valueOf(lineSpace));
		serializer.attribute(null, XML_CONTENT_ATTR_LANGUAGE, String.valueOf(language));
		serializer.attribute(null, XML_CONTENT_ATTR_PATTERN, String.valueOf(pattern));
		serializer.attribute(null, XML_CONTENT_ATTR_RULED_LINE, String.valueOf(ruledLine));

		// Cells are serialized in list order inside the content element, and loadContent reads
		// them back in that order.
		for(LayoutItem cell : cells)
		{
			cell.writeXml(serializer);
		}

		serializer.endTag(null, XML_CONTENT);
		serializer.endDocument();

		zos.write(writer.toString().getBytes());
		zos.closeEntry();
	}

	/* ---------------------------------------------------------------------------------------------------- */
	/*  Opening                                                                                             */
	/* ---------------------------------------------------------------------------------------------------- */

	private static LayoutItem newCellFromXml(Element xmlCell, BitmapCache cache)
	{
		LayoutItem cell = null;
		// tp codes 0 to 4 select the item class; any other value returns null, and loadContent
		// skips such cells.
		switch (ZipXmlBase.getIntAttr(xmlCell, "tp"))
		{
			case 0:
				cell = new BlockItem();
				break;

			case 1:
				cell = new InlineItem(xmlCell);
				break;

			case 2:
				cell = new InlineImageItem(cache, xmlCell);
				break;

			case 3:
				cell = new PhotoItem(cache, xmlCell);
				break;

			case 4:
				cell = new CharItem(xmlCell);
				break;
		}
		return cell;
	}

	private void loadContent(ZipFile zFile) throws IOException
	{
		final ZipEntry zipEntry = zFile.getEntry("content.XML");
		if(zipEntry==null)
			return;

		InputStream inputStream = zFile.getInputStream(zipEntry);
		try
		{
			DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			Element root = db.parse(inputStream).getDocumentElement();

			// Absent attributes fall back to the given defaults: line space 0, the app language,
			// pattern 0 and ruled lines on (1).
			lineSpace = ZipXmlBase.getIntAttr(root, XML_CONTENT_ATTR_LINESPACING_LEVEL, 0);
			language  = ZipXmlBase.getIntAttr(root, XML_CONTENT_ATTR_LANGUAGE, AppSettings.languageType);
			pattern   = ZipXmlBase.getIntAttr(root, XML_CONTENT_ATTR_PATTERN, 0);
			ruledLine = ZipXmlBase.getIntAttr(root, XML_CONTENT_ATTR_RULED_LINE, 1);

			// getElementsByTagName walks all descendants in document order, so the cells keep
			// their file order.
			NodeList xmlCells = root.getElementsByTagName("cl");
			final int count = xmlCells.getLength();
			for(int i=0; i<count; i++)
			{
				LayoutItem cell = newCellFromXml((Element)xmlCells.item(i), cache);
				if(cell!=null)
					cells.add(cell);
			}
		}
		catch (ParserConfigurationException e)
		{
			e.printStackTrace();
		}
		catch (SAXException e)
		{
			throw new IOException(e);
		}
		finally
		{
			inputStream.close();
		}
	}

	/*
	 * Reads a v2 note (zip); 0 on success, below 0 (the negated ERR_ code) on failure.
	 */
	public int open(String path)
	{
		int status = ERR_NONE;
		try
		{
			// ZipFile throws ZipException for a file that is not a zip; it and
			// FileNotFoundException are IOException subclasses, so their catches come before the
			// general one.
			ZipFile zFile = new ZipFile(path);
			try
			{
				// The cache is filled before the cells that are built with it.
				cache.load(zFile);
				loadInfo(zFile);
				loadContent(zFile);
			}
			finally
			{
				zFile.close();
			}

			// filePath is set only when all three loads finish without exception.
			filePath = path;
		}
		catch (FileNotFoundException e)
		{
			status = ERR_FILE_NOT_FOUND;
			e.printStackTrace();
		}
		catch (ZipException e)
		{
			status = ERR_FILE_NOT_ZIP;
			e.printStackTrace();
		}
		catch (IOException e)
		{
			status = ERR_FILE_IO;
			e.printStackTrace();
		}
		return -status;
	}

	/* ---------------------------------------------------------------------------------------------------- */
	/*  Old (v1) file reader: "ZGW" 0x01, thumbnail, header sections, cells                                 */
	/* ---------------------------------------------------------------------------------------------------- */

	private static final byte[] OLD_ZGW_FILE_HEADER = new byte[] {0x5A, 0x47, 0x57, 0x01};		//"ZGW" + 0x01
	/**
	 * Largest value a two-byte size can hold, and the length of the shared read buffer.
	 */
	private static final int MAX_PICTURE_SIZE = 65535;

	private int openV1(String path)
	{
		int status = ERR_NONE_OLD_VERSION;
		FileInputStream fis = null;
		int cellCount = 0;
		int cellIndex = 0;
		int size;
		// One buffer is reused for every image of the file.
		byte[] buff = new byte[MAX_PICTURE_SIZE];
		Bitmap bmp;
		final LinkedList<LayoutItem> list = cells;
		// Each image cell takes the next id from this counter, so ids are distinct within the
		// file.
		long resId = System.currentTimeMillis();		// created date

		try
		{
			fis = new FileInputStream(path);

			// Only the first three header bytes are compared; the fourth is read but not checked.
			fis.read(buff, 0, 4);
			if(buff[0] != OLD_ZGW_FILE_HEADER[0]
				|| buff[1] != OLD_ZGW_FILE_HEADER[1]
				|| buff[2] != OLD_ZGW_FILE_HEADER[2] )
			{
				throw new IllegalArgumentException("Old Zgw File Header is wrong.");
			}

			// thumbnail, skipped
			size = fis.read() * 256 + fis.read();
			if(size > MAX_PICTURE_SIZE)
				throw new IllegalArgumentException();
			if(size > 0)
				fis.skip(size);

			// header sections
			int sectionCount = fis.read();
			// Section 0 holds the language and section 1 the pattern; a count above 2 reaches the
			// default case and stops the read.
			for(int i=0; i<sectionCount; i++)
			{
				switch (i)
				{
					case 0:		// language
					{
						// The byte cast makes values 128 to 255 negative, so they fail the range
						// check and the app language is used; a valid value also becomes the app's
						// language setting.
						int lang = (byte)fis.read();
						if(lang<LANGUAGE_ENGLISH || lang>LANGUAGE_ARABIC)
							language = AppSettings.languageType;
						else
							language = AppSettings.languageType = lang;
						break;
					}

					case 1:		// pattern
						pattern = fis.read();
						break;

					default:
						throw new IllegalArgumentException();
				}
			}

			// cells
			cellCount = fis.read() * 256 + fis.read();
			for(cellIndex=0; cellIndex<cellCount; cellIndex++)
			{
				LayoutItem cell = null;
				int type = fis.read();
				switch(type)
				{
					case OLDTYPE_LINEBREAK:
						cell = new BlockItem();
						break;

					case OLDTYPE_WRITING:
						size = fis.read() * 256 + fis.read();
						if(size<=0 || size>MAX_PICTURE_SIZE)
							throw new IllegalArgumentException();
						fis.read(buff, 0, size);
						bmp = BitmapFactory.decodeByteArray(buff, 0, size);
						if(bmp!=null)
							cell = new InlineImageItem(cache, resId++, bmp, 0);
						break;

					case OLDTYPE_SPACE:
						cell = new InlineItem();
						break;

					case OLDTYPE_PICTURE:
					case OLDTYPE_PICTURE_V2:
						size = fis.read() * 256 + fis.read();
						if(size<=0 || size>MAX_PICTURE_SIZE)
							throw new IllegalArgumentException();
						fis.read(buff, 0, size);
						if(type==OLDTYPE_PICTURE_V2)
						{
							fis.read();					// space data (header)
							fis.skip(fis.read());		// space dashed line (header + content)
						}
						bmp = BitmapFactory.decodeByteArray(buff, 0, size);
						if(bmp!=null)
						{
							// The picture bytes are copied out of the shared buffer, which the
							// next cell overwrites.
							byte[] data = new byte[size];
							System.arraycopy(buff, 0, data, 0, size);
							cell = new PhotoItem(cache, resId++, bmp, data);
						}
						break;

					default:
						throw new IllegalArgumentException("Unknown Cell Type.");
				}

				// A bitmap that fails to decode gives no cell, which the count check below turns
				// into ERR_FILE_CONTENT.
				if(cell!=null)
					list.add(cell);
			}
		}
		catch (IllegalArgumentException e)
		{
			// Errors end the reading early; the cells read so far stay in the list.
			Log.w(TAG, String.format("[%s] %s : Error Cell Index = %d", path, e.getMessage(), cellIndex));
		}
		catch (OutOfMemoryError e)
		{
			Log.e(TAG, String.format("[%s] OutOfMemoryError : Error Cell Index = %d", path, cellIndex));
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		finally
		{
			// Example: a header count of 10 with 9 cells added, from an early stop or an
			// undecodable image, gives status ERR_FILE_CONTENT (4).
			if(cellCount!=list.size())
			{
				Log.e(TAG, "Cell count is different!");
				status = ERR_FILE_CONTENT;
			}
			if(fis != null)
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

		return status;
	}

	/*
	 * Converts a v1 note into a v2 file, drawing its thumbnails into the given bitmaps.
	 */
	public static boolean exportWithThumbnails(Resources res, String createdDate,
			String oldPath, String newPath, Bitmap thumbPage, Bitmap thumb3Line)
	{
		CellDocument doc = new CellDocument();
		Log.i(TAG, String.format("exportWithThumbnails (%s) : %s ==> %s", createdDate, oldPath, newPath));

		boolean saved = false;
		// Any status other than ERR_NONE_OLD_VERSION skips the export and returns false.
		if(ERR_NONE_OLD_VERSION == doc.openV1(oldPath))
		{
			doc.createdDate = createdDate;
			// modified is forced so save does not return early; a v1 note with no cells still
			// makes save return true without writing.
			doc.modified = true;

			// The static LayoutItem scale and view size are set before measuring, and
			// drawThumbnail later reads LayoutItem.viewWidth and rowHeight.
			LayoutItem.applyScale(doc.lineSpace, false);
			LayoutItem.setViewSize(UiHelper.minScreenSide, UiHelper.screenHeight);
			for(LayoutItem cell : doc.cells)
			{
				cell.measure();
			}

			// Each call draws into the caller's bitmap and returns that same bitmap.
			Bitmap page  = drawThumbnail(res, thumbPage, doc);
			Bitmap strip = drawThumbnail(res, thumb3Line, doc);

			saved = doc.save(newPath, page, strip);
		}
		// The document is released whether or not the export succeeded.
		doc.release();
		return saved;
	}

	/*
	 * Draws the top of the note, laid out at the current view width, scaled into the bitmap: paper,
	 * ruled lines and the cells that fit.
	 */
	private static Bitmap drawThumbnail(Resources res, Bitmap thumbnail, CellDocument doc)
	{
		// Calls are serialized on the class lock while drawing reads LayoutItem's static sizes.
		synchronized (CellDocument.class)
		{
			int   maxWidth  = thumbnail.getWidth();
			int   maxHeight = thumbnail.getHeight();
			float offset = UiHelper.dpToPxFloat(1);
			// Example: a 200x300 bitmap with a 2 px offset gives dsc width 198; for a view width
			// of 720 the scale is 0.275, and docHeight is 300/0.275 = 1090 note units.
			RectF dsc = new RectF(0f, 0f, maxWidth-offset, maxHeight-offset);
			int   noteWidth = LayoutItem.viewWidth;
			float scale = dsc.width()/noteWidth;
			int   docHeight = (int)(maxHeight/scale);
			int   rowHeight = LayoutItem.rowHeight;

			// Clears to transparent so a reused bitmap starts empty.
			thumbnail.eraseColor(0);
			Canvas canvas = new Canvas(thumbnail);
			Paint pen = new Paint(Paint.ANTI_ALIAS_FLAG);

			pen.setColor(Color.LTGRAY);
			// The frame is drawn with a shadow before clipping, so the shadow shows around the
			// clipped page.
			pen.setShadowLayer(offset, 0, 0, 0xff000000);
			canvas.drawRect(dsc, pen);
			pen.clearShadowLayer();
			pen.setAlpha(255);

			// Everything after this is drawn in note coordinates, scaled down and clipped to the
			// frame.
			canvas.clipRect(dsc);
			canvas.scale(scale, scale);

			// paper: pattern bitmap (type 1) or plain color, then the ruled lines
			int[] resId = new int[1];
			Bitmap patternBmp = null;
			int type = Swatches.resolveSwatch(doc.pattern, resId);
			// resolveSwatch fills resId: for type 1 it is used as a drawable resource, otherwise
			// as a color.
			if(1 == type)
			{
				patternBmp = BitmapFactory.decodeResource(res, resId[0]);
			}
			if(patternBmp != null)
			{
				pen.setShader(new BitmapShader(patternBmp, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
			}
			else
			{
				// A type 1 swatch whose bitmap fails to decode falls back to the default
				// background.
				pen.setColor(1 == type ? Swatches.defaultBackground : resId[0]);
			}
			canvas.drawRect(0, 0, noteWidth, docHeight, pen);
			pen.setShader(null);
			if(patternBmp != null)
				patternBmp.recycle();

			if(doc.ruledLine != 0 && rowHeight > 0)
			{
				pen.setColor(Swatches.getSwatchColor(doc.pattern));
				// Example: with rowHeight 60 and docHeight 1090, lines fall at 60, 120 and so on
				// up to 1080, between the margins.
				for(int y = rowHeight; y < docHeight; y += rowHeight)
				{
					canvas.drawLine(UiHelper.margin, y, noteWidth - UiHelper.margin, y, pen);
				}
			}

			TextLine line = new TextLine();
			for(LayoutItem cell : doc.cells)
			{
				// Drawing stops at the first cell whose layout value times rowHeight goes past
				// docHeight; later cells are not laid out.
				if(cell.layout(line) * rowHeight > docHeight)
					break;
				cell.draw(canvas);
			}
			return thumbnail;
		}
	}

	/*
	 * A new w x h thumbnail of the document, as the saved ones are drawn.
	 */
	public static Bitmap createThumbnail(Resources res, CellDocument doc, int w, int h)
	{
		// ARGB_8888 keeps the alpha channel, so the transparent clear in drawThumbnail shows
		// outside the frame.
		Bitmap thumbnail = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		return drawThumbnail(res, thumbnail, doc);
	}
}

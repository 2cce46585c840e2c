/*
 * Keeps a reference-counted map of embedded bitmaps keyed by a long resource id, each typed PNG
 * (used by addWriting) or JPG (used by addPicture), and stores them in a zip archive. An index
 * entry, resources.XML, holds one res element per id with its type and count, and each resource's
 * data sits at resources/<id>.<EXT>. Loading parses the index first to create bitmap-less items,
 * then decodes each entry into its item. Saving writes or copies the index, then copies each
 * resource from the previous zip when it is there, otherwise writes the raw bytes or compresses
 * the bitmap. Adding or removing sets a modified flag, which decides whether the index is
 * rewritten.
 */
package com.evderex.genialwriting2.zgwobject;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.util.Xml;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import junit.framework.Assert;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlSerializer;

/**
 *
 * manager for resource which can be embedded in data-set.
 * 
 * ZGW2文件中的资源管理器. 由原来的提供笔画的数据初始化成可以管理所有通过Zip方式压缩的资源文件.
 * 在每页的最后都生成一个XML文件来保存所有Res...
 * 
 */
public final class ResManager extends gwBase
{
	private static final String TAG = ResManager.class.getSimpleName();
	
	public static final int TYPE_UNKNOWN = 0;
	public static final int TYPE_PNG = 1;		// 笔画图片
	public static final int TYPE_JPG = 2;		// 照片(或其他小图片)
	
	private static final String XML_RESOURCES = "resources";
	private static final String XML_RES = "res";
	private static final String XML_RESID = "id";
	private static final String XML_RESTYPE = "tp";
	private static final String XML_REFCOUNT = "rfcnt";
	
	/**
	 * Unknown types give an empty extension, so a path still ends with a dot, e.g. resources/5.
	 */
	public static String getExtName(int resType)
	{
		switch (resType)
		{
		case TYPE_PNG: 		return "PNG";
		case TYPE_JPG: 		return "JPG";
		
		}
		return "";
	}
	
	/**
	 *
	 * 可以封装不同的资源数据(如bitmap, byte[])
	 *
	 */
	private final class ResItem
	{
		/**
		 * The number of users sharing this id. It is restored from the index on load, and the item
		 * is dropped when it reaches 0.
		 */
		int mRefCount;
		int mType;
		Bitmap mBitmap = null;
		byte mRawData[] = null;
		
		/**
		 * A new item starts with one user, the caller that created it.
		 */
		ResItem(int resType, Bitmap bitmap, byte rawData[])
		{
			mRefCount = 0;
			mType = 0;
			mBitmap = null;
			
			mType = resType;
			mBitmap = bitmap;
			mRawData = rawData;
			mRefCount = 1;
		}
		
		void release()
		{
			if (mBitmap != null)
			{
				mBitmap.recycle();
			}
			mBitmap = null;
			mRawData = null;
		}
	}
	
	/**
	 * Only getRawDataInZipFile reads this file, and only for its full path.
	 */
	private Zgw2File mExtZgwFile = null;
	
	/**
	 * Set by addRes and remove; when false and a previous zip is given, saveToZip copies the old
	 * index instead of writing a new one.
	 */
	private boolean mIsModified = false;
	private HashMap<Long, ResItem> mResMap = new HashMap<Long, ResItem>();

	public ResManager(Zgw2File zgwFile)
	{
		mExtZgwFile = zgwFile;
	}
	
	public void clear()
	{
		for (ResItem resItem : mResMap.values())
		{
			if (resItem != null)
			{
				resItem.release();
			}
		}
		
		mResMap.clear();
	}
	
	@Override
	public void release()
	{
		// release also nulls the map, so any later call that touches it throws
		// NullPointerException.
		clear();
		
		mResMap = null;
		mExtZgwFile = null;
	}
	
	/**
	 * Counts every resource, pictures included, even those whose bitmap was never decoded.
	 */
	public int getBitmapCount()
	{
		return mResMap.size();
	}
	
	/**
	 * @param bmpId resource ID
	 * @return the bitmap of the resource, or null if there is none
	 */
	public Bitmap getBitmap(long bmpId)
	{
		ResItem resItem = mResMap.get(bmpId);
		return (resItem != null ? resItem.mBitmap : null);
	}
	
	/**
	 *
	 * save additional information, such as a image or a bitmap-data-set
	 * in general, this kind of additional information is more complicate than just a character or a line.
	 */
	
	public long addWriting(long resId, Bitmap bmp) 
	{
		return addRes(resId, TYPE_PNG, bmp, null);
	}
	
	public long addPicture(long resId, Bitmap bmp) 
	{
		return addPicture(resId, bmp, null);
	}
	
	public long addPicture(long resId, Bitmap bmp, byte rawData[]) 
	{
		return addRes(resId, TYPE_JPG, bmp, rawData);
	}
	
	/**
	 * @return the resource ID the bitmap is stored under: resId, or the next free one when resId
	 * holds another bitmap
	 */
	private long addRes(long resId, int resType, Bitmap bmp, byte rawData[])
	{
		HashMap<Long, ResItem> resMap = mResMap;
		ResItem resItem = null;
		
		resItem = resMap.get(resId);
		// 相同的 ResId 并且使用到同一个Bitmap, 新增加的资源,使用同一个时, 增加引用计数.
		if (resItem != null && areBothTheSameSize(resItem.mBitmap, bmp))
		{
			resItem.mRefCount++;
		}
		else
		{
			// 不同的 ResId, 或 ResId相同但是使用到不同的Bitmap
			// 自动来个 ResId ++; 到没有相同时 做为 ResId.
			while (resItem != null)
			{
				Log.i(TAG, "addRes resId重覆 : " + resId);
				resId++;
				resItem = resMap.get(resId);
			}
			resItem = new ResItem(resType, bmp, rawData);
			resMap.put(resId, resItem);
		}
		
		mIsModified = true;
		return resId;
	}
	
	private static boolean areBothTheSameSize(Bitmap bmp1, Bitmap bmp2)
	{
		// Row bytes are the width times the bytes per pixel, so this also catches bitmaps of the
		// same width in a different pixel format.
		return (bmp1 != null && bmp2 != null
				&& bmp1.getHeight() == bmp2.getHeight() && bmp1.getRowBytes() == bmp2.getRowBytes());
	}
	
	/**
	 * An unknown id is ignored and does not set the modified flag. The bitmap is recycled only
	 * when needRecycle is set; otherwise the caller still owns it.
	 */
	public void remove(long resId, boolean needRecycle)
	{
		HashMap<Long, ResItem> resMap = mResMap;
		ResItem resItem = resMap.get(resId);
		
		if (resItem == null)
		{
			return;
		}
		
		// 减少引用计数
		resItem.mRefCount--;
		// 计数为0, 删除资源.
		if (resItem.mRefCount <= 0)
		{
			resMap.remove(resId);
			
			if (needRecycle && resItem.mBitmap != null)
			{
				resItem.mBitmap.recycle();
				resItem.mBitmap = null;
			}
			resItem.mRawData = null;
		}
		
		mIsModified = true;
	}
	
	/**
	 * Load resources from zip file.
	 * @param zipFile
	 * @return false if the resources could not be loaded
	 * @throws IOException
	 */
	public boolean loadFromZip(ZipFile zipFile) throws IOException
	{
		ZipEntry zipEntry = zipFile.getEntry("resources.XML");
		if (zipEntry == null)
		{
			// A zip without an index has no resources, so this counts as success with nothing
			// loaded.
			return true;
		}
		
		InputStream inStream = zipFile.getInputStream(zipEntry);
		boolean ret = false;
		try
		{
			DocumentBuilderFactory docBuilderFactory= DocumentBuilderFactory.newInstance();
			// Entity references in the index are not expanded.
			docBuilderFactory.setExpandEntityReferences(false);
			DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
			Document root = docBuilder.parse(inStream);

			Element element = root.getDocumentElement();

			// Items are added to whatever the map already holds, without bitmaps; loadAllResources
			// then fills the bitmaps in. A parse or configuration error is printed and false is
			// returned, and the stream is closed in every case.
			parseElement(element);
			
			ret = loadAllResources(zipFile);
		}
		catch (ParserConfigurationException e)
		{
			e.printStackTrace();
		}
		catch (SAXException e)
		{
			e.printStackTrace();
		}
		finally
		{
			inStream.close();
		}

		return ret;
	}
	
	/**
	 * Get path of resource in zip file.
	 * @param resId
	 * @return path of resource in zip file.
	 */
	public String getResourcePathInZip(final long resId)
	{
		String ret = null;
		ResItem resItem = mResMap.get(resId);
		if (resItem != null)
		{
			ret = getResourcePathInZip(resId, resItem.mType);
		}

		return ret;
	}
	
	/**
	 * Ids whose entry is missing are skipped with a null bitmap, as is a stream BitmapFactory
	 * cannot decode. Running out of memory stops the loop and returns false, and bitmaps decoded
	 * before that are kept.
	 */
	private boolean loadAllResources(ZipFile zipFile) throws IOException
	{
		boolean ret = true;
		long tBegin = System.currentTimeMillis();
		
		Bitmap bitmap;
		HashMap<Long, ResItem> resMap = mResMap;
		ZipEntry zipEntry;
		InputStream inStream;
		
		Iterator<Long> itor = mResMap.keySet().iterator();
		while (itor.hasNext())
		{
			long resId = (Long) itor.next();
			
			ResItem resItem = resMap.get(resId);
			if (resItem == null)
			{
				continue;
			}
			zipEntry = zipFile.getEntry(getResourcePathInZip(resId, resItem.mType));
			if (zipEntry == null)
			{
				continue;
			}
			inStream = zipFile.getInputStream(zipEntry);
			
			try
			{
				bitmap = BitmapFactory.decodeStream(inStream);
				
				inStream.close();
				
				resItem.mBitmap = bitmap;
			}
			catch (OutOfMemoryError err)
			{
				inStream.close();
    			System.gc();
    			err.printStackTrace();
    			ret = false;
				break;
			}
		}

		long tElapsed = System.currentTimeMillis() - tBegin;
		Log.i(TAG, String.format("loadAllResources = %d ms", tElapsed));
		
		return ret;
	}
	
	/**
	* Save resources to zip file.
	* @param zipOutStream
	* @param lastZipFile
	* @throws IOException
	*/
	public void saveToZip(ZipOutputStream zipOutStream, ZipFile lastZipFile) throws IOException
	{
		int count = mResMap.size();
		// With no resources not even the index is written, which loadFromZip reads back as an
		// empty set.
		if (count == 0)
		{
			Log.i(TAG, "saveToZip - No resource");
			return;
		}
		
		boolean hasCopied = false;
		
		// The index is rebuilt from the map when anything changed or when there is no previous
		// archive to copy it from.
		if (mIsModified || lastZipFile == null)
		{
			XmlSerializer xmlSerializer = Xml.newSerializer();
			StringWriter stringWriter = new StringWriter();

			xmlSerializer.setOutput(stringWriter);

			appendInfoToXml(xmlSerializer);
			
			zipOutStream.putNextEntry(new ZipEntry("resources.XML")); // 统一写到 resources.XML 里面去保存所有资源的信息.
			zipOutStream.write(stringWriter.toString().getBytes());
			zipOutStream.closeEntry();
		}
		else
		{
			copyEntry(zipOutStream, lastZipFile, "resources.XML");
		}
		
		long resId;
		ResItem resItem;
		boolean okFromLast;
		
		Iterator<Long> itor = mResMap.keySet().iterator();
		while (itor.hasNext())
		{
			hasCopied = false;
			
			resId = itor.next();
			resItem = mResMap.get(resId);
			
			Assert.assertNotNull(resItem);  // 前面已经判断resMap中是否有记录.
			
			// 如果lastZipFile里边有，那么copy ResourceData，否则，从bitmap上来即可.
			if (lastZipFile != null)
			{
				okFromLast = copyEntry(zipOutStream, lastZipFile, getResourcePathInZip(resId, resItem.mType));
				if (okFromLast) {hasCopied = true;}
			}

			if (!hasCopied)
			{
				zipOutStream.putNextEntry(new ZipEntry(getResourcePathInZip(resId, resItem.mType)));
				
				// Raw bytes win over the bitmap, so a picture added with its original data is
				// stored without recompression.
				if (resItem.mRawData != null)
				{
					zipOutStream.write(resItem.mRawData);
				}
				else if (resItem.mBitmap != null)
				{
					resItem.mBitmap.compress(getBitmapCompressFormat(resItem.mType), 75, zipOutStream); // 75% 质量 (对于PNG来说，没有质量损失.)
				}
				else
				{
					// The entry is still closed, leaving an empty resource file under this path.
					Log.e(TAG, "ResId (" + resId + " no data!");
				}
				
				zipOutStream.closeEntry();
			}
		}
	}
	
	/**
	 * Append resource information to xml node
	 * @param xmlSerializer
	 * @throws IllegalArgumentException
	 * @throws IllegalStateException
	 * @throws IOException
	 */
	@Override
	public void appendInfoToXml(XmlSerializer xmlSerializer)
					throws IllegalArgumentException, IllegalStateException, IOException
	{
		// Writes a standalone UTF-8 document with every value as a decimal string, e.g. <res
		// id="12" tp="1" rfcnt="2" /> for a PNG used twice.
		HashMap<Long, ResItem> resMap = mResMap;
		
		xmlSerializer.startDocument("UTF-8", true);

		/*=====================================================================
		  The format of the resources' xml is the following:
		  <resources>
		    <res id="" tp="" rfcnt="" />
		    <res id="" tp="" rfcnt="" />
		    ...
		  </resources>
		=====================================================================*/
		
		xmlSerializer.startTag(null, XML_RESOURCES);

		long resId;
		ResItem resItem;
		
		for (Long type : resMap.keySet())
		{
			resId = type;
			resItem = resMap.get(resId);
			Assert.assertNotNull(resItem);
			
			xmlSerializer.startTag(null, XML_RES);
			xmlSerializer.attribute(null, XML_RESID, String.valueOf(resId));
			xmlSerializer.attribute(null, XML_RESTYPE, String.valueOf(resItem.mType));
			xmlSerializer.attribute(null, XML_REFCOUNT, String.valueOf(resItem.mRefCount));
			xmlSerializer.endTag(null, XML_RES);			
		}
		
		xmlSerializer.endTag(null, XML_RESOURCES);
		xmlSerializer.endDocument();
	}
	
	/**
	 * Parse resource information from xml node
	 * @throws NumberFormatException
	 */
	@Override
	public void parseElement(Element elem) throws NumberFormatException
	{
		// getElementsByTagName finds res elements at any depth below elem. A non-numeric id throws
		// NumberFormatException, and elements parsed before it stay in the map.
		NodeList nodeList  = elem.getElementsByTagName(XML_RES);
		int len = nodeList.getLength();
		
		HashMap<Long, ResItem> resMap = mResMap;
		long resId;
		ResItem resItem;
		
		Element resElement;
		
		int refCount, type;
		
		for (int i = 0; i < len; i++)
		{
			resElement = (Element) nodeList.item(i);
			
			resId = Long.parseLong( resElement.getAttribute(XML_RESID) );
			
			type = getAttribute(resElement, XML_RESTYPE);
			
			resItem = new ResItem(type, null, null);
			
			refCount = getAttribute(resElement, XML_REFCOUNT);
			resItem.mRefCount = refCount;
			
			resMap.put(resId, resItem);
		}
	}
	
	/**
	 * Get path of resource for a given resource ID.
	 * @param resId
	 * @return return the path
	 */
	public static String getResourcePathInZip(final long resId, int resType)
	{
		// Locale.US keeps the digits ASCII, and on Android File.separator is a slash. For example,
		// id 42 of TYPE_PNG gives resources/42.PNG.
		return String.format(Locale.US, "%s%s%d.%s", XML_RESOURCES, File.separator, resId, getExtName(resType));
	}
	
	public static Bitmap.CompressFormat getBitmapCompressFormat(int type)
	{
		// Every type other than PNG, JPG and unknown included, is compressed as JPEG.
		if (type == TYPE_PNG)
		{
			return Bitmap.CompressFormat.PNG;
		}
		
		return Bitmap.CompressFormat.JPEG;
	}
	
	/**
	 * Get rawData of resource, in the current zgw file.
	 * @param resId
	 * @return null if failed
	 */
	public byte[] getRawDataInZipFile(final long resId)
	{
		// Opens the note's saved archive anew on each call and closes it in finally. The entry
		// path comes from the id's type in the map. Returns null when there is no saved path, the
		// entry is absent, or reading fails with an IOException.
		byte retData[] = null;
		
		if (mExtZgwFile.mStrFullPath != null)
		{
			try
			{
				ZipFile zipFile = new ZipFile(mExtZgwFile.mStrFullPath);
				try
				{
					String resPathInZip = getResourcePathInZip(resId);
					ZipEntry zipEntry = zipFile.getEntry(resPathInZip);
					if (zipEntry != null)
					{
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						copy(zipFile.getInputStream(zipEntry), baos);
						baos.flush();
						retData = baos.toByteArray();
						baos.close();
					}
				}
				finally
				{
					zipFile.close();
				}
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		
		return retData;
	}
}

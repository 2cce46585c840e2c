/*
 * Keeps decoded images keyed by resource id with reference counts, and stores them in a zip
 * archive as an index named resources.XML plus one image file per id under resources. load reads
 * the index through parseXml, which creates entries without bitmaps, and then loadBitmaps decodes
 * each listed image. save writes the index and the images back, copying parts unchanged from the
 * previous archive where it can. add, addEncoded and remove change the counts and set the dirty
 * flag, which decides whether save may reuse the old index.
 */
package com.evderex.genialwriting2.cache;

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

/*
 * Bitmap Cache hashes Bitmap objects to the Image ID of their parent object.
 *
 */
public final class BitmapCache extends ZipXmlBase {
	/**
	 * Type 1 maps to PNG; every other value, 2 included, compresses as JPEG.
	 */
	public static final Bitmap.CompressFormat getFormat(int type) {
		return type == 1 ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
	}
	
	public static final String getExtension(int type) {
		String ret = "";
		switch( type ) {
		case 1: ret = "PNG"; break;
		case 2: ret = "JPG"; break;
		}
		return ret;
	}
	
	/**
	 * Builds the entry name inside the archive, e.g. rid 42 with type 1 gives resources/42.PNG
	 * where the separator is a slash.
	 */
	public static final String resourcePath(long rid, int type) {
		return String.format("%s%s%d.%s", "resources", File.separator, rid, getExtension(type));
	}
	
	private static final String TAG = BitmapCache.class.getSimpleName();
	
	/**
	 * Document that owns this cache; loadData reads its filePath to reopen the saved archive.
	 */
	private CellDocument store = null;
	/**
	 * Set by add, addEncoded and any remove of a known id; while false and an old archive is
	 * given, save copies its resources.XML instead of rewriting it.
	 */
	private boolean dirty = false;
	/**
	 * Maps a boxed Long resource id to its CacheEntry; long keys passed to get and put box to
	 * Long, so they match.
	 */
	private HashMap entries = new HashMap();
	
	public BitmapCache( CellDocument store ) {
		this.store = store;
	}

	/* Type selects the stored format: 1 is PNG, 2 is JPG.
	 * 
	 */
	private void put(long resId, int type, Bitmap bm, byte[] data ) {
		// An existing id whose bitmap has the same height and row size counts as the same image
		// and only gains a reference.
		CacheEntry cur = (CacheEntry)entries.get(resId);
		if( cur != null && sameShape(cur.bitmap, bm)) {
			cur.refCount++;
		} else {
			// Otherwise probe upward to the first free id, e.g. with ids 5 and 6 taken, a
			// different-shaped image added at 5 is stored at 7.
			while( cur != null ) {
				resId++;
				cur = (CacheEntry)entries.get(resId);
			}
			entries.put(resId, new CacheEntry(this, type, bm, data)); // a new entry starts with refCount==1
		} 
		dirty = true;
	}

	/**
	 * Compares only height and bytes per row, not pixels, so two different images of equal size
	 * match.
	 */
	private static final boolean sameShape( Bitmap cached, Bitmap added ) {
		return cached.getHeight() == added.getHeight()
		&& cached.getRowBytes() == added.getRowBytes();
	}

	
	private void loadBitmaps(ZipFile zf) throws IOException {
		HashMap entries = this.entries;
		Iterator iter = entries.keySet().iterator();
		while( iter.hasNext() ) {
			// Only ids listed in the index get images; an entry whose image file is absent from
			// the archive keeps a null bitmap.
			long resId = (Long)iter.next();
			CacheEntry entry = (CacheEntry)entries.get(resId);
			if( entry != null ) {
				String bmPath = resourcePath(resId, entry.type);
				ZipEntry res = zf.getEntry(bmPath);
				if( res != null ) {
					InputStream strm = zf.getInputStream(res);
					entry.bitmap = BitmapFactory.decodeStream(strm);
					strm.close();
				}
			}
		}
	}

	/**
	 * Stores as PNG with no encoded bytes, so save compresses the bitmap itself.
	 */
	public void add( long resId, Bitmap bitmap ) {
		put(resId, 1, bitmap, null);
	}
	
	/**
	 * Stores as JPG and keeps the given bytes, which save writes as they are instead of
	 * recompressing.
	 */
	public void addEncoded( long resId, Bitmap bitmap, byte[] data ) {
		put(resId, 2, bitmap, data);
	}

	/*
	 * Drops one reference and marks the cache dirty. At zero references the
	 * entry is removed, its bitmap recycled when destroy is set.
	 */
	public void remove( long resId, boolean destroy ) {
		CacheEntry entry = (CacheEntry)entries.get(resId);
		// An unknown id changes nothing, not even the dirty flag; a known one marks the cache
		// dirty even when references remain.
		if( entry != null ) {
			if( --entry.refCount <= 0 ) {
				entries.remove(resId);
				if( destroy && entry.bitmap != null ) {
					entry.bitmap.recycle();
					entry.bitmap = null;
				}
				// Encoded bytes are dropped whenever the last reference goes, even when the bitmap
				// is kept for the caller.
				entry.data = null;
			}
			dirty = true;
		}
	}
	
	public void load(ZipFile zf) throws IOException {
		ZipEntry res = zf.getEntry("resources.XML");
		if( res != null ) {
			InputStream strm = zf.getInputStream(res);
			try {
				DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
				Document doc = db.parse(strm);
				Element root = doc.getDocumentElement();
				
				// Entries are created first with null bitmaps so loadBitmaps knows which image
				// files to read; parsed ids merge into the current map, replacing any with the
				// same id.
				parseXml(root);
				loadBitmaps(zf);
				
			} catch (ParserConfigurationException e) {
				// A parser setup failure is only printed and leaves the cache unchanged.
				e.printStackTrace();
			} catch (SAXException e) {
				// Malformed XML reaches the caller as an IOException.
				throw new IOException(e);
			} finally {
				strm.close();
			}
		}
	}
	
	public void save( ZipOutputStream zout, ZipFile src ) {
		try {
		HashMap entries = this.entries;
		// An empty cache writes nothing, not even the index.
		if( entries.size() == 0 ) return;
		
		ZipEntry entry;
		
		// Reuse the old index only when nothing changed since it was read.
		if( !dirty && src != null ) {
			copyEntry(zout, src, "resources.XML");
		} else {
			XmlSerializer serializer = Xml.newSerializer();
			StringWriter sw = new StringWriter();
			serializer.setOutput(sw);
			writeXml(serializer);
			entry = new ZipEntry("resources.XML");
			zout.putNextEntry(entry);
			zout.write(sw.toString().getBytes());
			zout.closeEntry();
		}
		
		CacheEntry crsr;
		Long resId;
		Iterator iter = entries.keySet().iterator();
		boolean skip = false;
		while( iter.hasNext() ) { // copy or save resource images
			resId = (Long)iter.next();
			crsr = (CacheEntry)entries.get(resId);
			Assert.assertNotNull(crsr);
			if( src != null ) { // maybe copy it from previous save file, ensure write isnt triggered
				// copyEntry returns false when the old archive lacks this image, which falls
				// through to writing it.
				skip = copyEntry(zout, src, resourcePath(resId, crsr.type));
			}
			if( skip == false ) {
				zout.putNextEntry(new ZipEntry(resourcePath(resId, crsr.type)));
				// Pre-encoded bytes win over the bitmap; a bitmap is compressed at quality 75 in
				// the format of its type.
				if( crsr.data != null ) zout.write(crsr.data);
				else if( crsr.bitmap != null ) {
					crsr.bitmap.compress(BitmapCache.getFormat(crsr.type), 75, zout);
				} else {
					Log.e(TAG, "ResId (" + resId + " no data!");
				}
				zout.closeEntry();
			}
		}
		} catch( Throwable e ) {
			// Checked IOExceptions from the zip stream leave this method unwrapped by way of
			// rethrow.
			throw rethrow(e);
		}
	}
	
	public void parseXml(Element root) {
		final String tagName = "res";
		final String idAttr = "id";
		final String countAttr = "rfcnt";
		final String typeAttr = "tp";
		
		Element res;
		Long key;
		NodeList children;
		
		children = root.getElementsByTagName(tagName);
		int len = children.getLength();
		HashMap entries = this.entries;
		for( int iChild = 0; iChild < len; iChild++ ) {
			res = (Element)children.item(iChild);
			key = Long.parseLong(res.getAttribute(idAttr));
			CacheEntry crsr =
				new CacheEntry(this, getIntAttr(res, typeAttr), null, null);
			// The constructor's count of 1 is replaced by the saved rfcnt, and a missing tp or
			// rfcnt reads as 0.
			crsr.refCount = getIntAttr(res, countAttr);
			entries.put(key, crsr);
		}
	}

	@Override
	public void writeXml(XmlSerializer serializer) {
		try {
		final String root = "resources";
		final String tagName = "res";
		final String idAttr = "id";
		final String countAttr = "rfcnt";
		final String typeAttr = "tp";
		
		CacheEntry crsr;
		Long resId;

		HashMap entries = this.entries;
		serializer.startDocument("UTF-8", true);
		serializer.startTag(null, root);
		// Entries come out in HashMap order, so element order can differ between saves.
		Iterator iter = entries.keySet().iterator();
		while( iter.hasNext() ) {
			resId = (Long)iter.next();
			crsr = (CacheEntry)entries.get(resId);
			Assert.assertNotNull(crsr);
			
			serializer.startTag(null, tagName);
				serializer.attribute(null, idAttr, String.valueOf(resId) );
				serializer.attribute(null, typeAttr, String.valueOf(crsr.type) );
				serializer.attribute(null, countAttr, String.valueOf(crsr.refCount) );
			serializer.endTag(null, tagName);
		}
		serializer.endTag(null, root);
		serializer.endDocument();
		} catch(Throwable e ) {
			throw rethrow(e);
		}
	}

	/**
	 * Reads the raw stored bytes of a cached image from the archive at the document's filePath,
	 * returning null when there is no path or no such entry, or after printing an I/O error.
	 */
	public byte[] loadData( long resId, Bitmap bm ) {
		String path = store.filePath;
		byte[] data = null;
		int len;
		if( path != null ) {
			try {
				ZipFile zip = new ZipFile(path);
				try {
					ZipEntry entry = zip.getEntry(getPath(resId));
					if( entry != null ) {
						InputStream stream = zip.getInputStream(entry);
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						copyStream(stream, baos);
						baos.flush();
						len = baos.size();
						data = new byte[len];
						System.arraycopy(baos.toByteArray(), 0, data, 0, len );
						baos.close();
					}
				} finally {
					zip.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return data;
	}
	
	/*
	 * clear ongoing data
	 */
	public void clear() {
		HashMap entries = this.entries;

		// Each entry's bitmap is recycled, so bitmaps handed out by getBitmap can no longer be
		// drawn.
		Iterator<CacheEntry> iter = entries.values().iterator();
		while( iter.hasNext() ) {
			CacheEntry entry = iter.next();
			if( entry != null ) {
				entry.release();
			}
		}
		entries.clear();
	}

	public int size() {
		return entries.size();
	}

	public Bitmap getBitmap( long resId ) {
		CacheEntry entry = (CacheEntry)entries.get(resId);
		return entry != null ? entry.bitmap : null;
	}
	
	public String getPath( long resId ) {
		CacheEntry entry = (CacheEntry)entries.get(resId);
		return entry != null ? resourcePath(resId, entry.type) : null;
	}

	@Override
	public void release() {
		// After this the map and the document reference are gone, so it must be the last call on
		// the cache.
		clear();

		entries = null;
		store = null;
	}

	// rethrows any throwable, checked ones included, without wrapping it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The cast to T is erased at runtime, so a checked throwable escapes without a throws
		// clause; the RuntimeException return type only lets callers write throw rethrow(e).
		throw (T) thrown;
	}
}

/*
 * Shared helpers for classes that save as XML inside a zip archive: integer attributes with a
 * default, stream copying through one static 1 KB buffer, and copying an entry unchanged from an
 * old archive into a new one.
 */
package com.evderex.genialwriting2.cache;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.w3c.dom.Element;
import org.xmlpull.v1.XmlSerializer;

public abstract class ZipXmlBase {
	public static final byte[] buffer = new byte[1024];
	
	public static final int getIntAttr( Element xml, String attrId ) { return getIntAttr(xml, attrId, 0); }
	
	/**
	 * An attribute that is missing or not a whole number, e.g. abc, returns defval.
	 */
	public static final int getIntAttr( Element xml, String attrId, int defval ) {
		try {
			defval = Integer.parseInt(xml.getAttribute(attrId));
		} catch( NumberFormatException e ) {
			// keep the default
		}
		return defval;
	}
	
	protected abstract void writeXml(XmlSerializer serializer) throws IOException;
	public abstract void release();
	
	/**
	 * Synchronized because every caller shares the static buffer; the input is closed, but the
	 * output stays open for the next zip entry.
	 */
	public static synchronized void copyStream( InputStream strm, OutputStream ostrm ) throws IOException {
		int len;
		byte[] buf = ZipXmlBase.buffer;
		try {
			while( (len=strm.read(buf)) != -1) {
				ostrm.write(buf, 0, len);
			}
		} finally {
			strm.close();
		}
	}
	
	public static final String TAG = ZipXmlBase.class.getSimpleName();
	/**
	 * Returns false when the entry is absent, or after printing an I/O error during the copy.
	 */
	public static boolean copyEntry( ZipOutputStream zout, ZipFile zipFile, String entryName ) {
		boolean copied = false;
		ZipEntry entry = zipFile.getEntry(entryName);
		if( entry != null ) {
			try {
				zout.putNextEntry(new ZipEntry(entryName));
				copyStream(zipFile.getInputStream(entry), zout);
				zout.closeEntry();
				copied = true;
			} catch (IOException e) {
				e.printStackTrace();
			}	
		}
		return copied;
	}
	
}

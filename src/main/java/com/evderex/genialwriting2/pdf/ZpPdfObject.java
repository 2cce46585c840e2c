/*
 * Models one numbered PDF object that holds a dictionary and an optional stream, and writes it
 * between an "obj" header line and "endobj". Callers fill the dictionary and stream through the
 * setters, then call one of the two outputTo methods, which return how much data this object added
 * so the caller can track sizes. Other objects refer to it through getReferenceId. releaseAll must
 * come last, since every other method uses the fields it nulls.
 */
package com.evderex.genialwriting2.pdf;

import android.content.Context;

import java.io.IOException;

public class ZpPdfObject extends ZpPdfId implements ZpPdfInterface {
	/**
	 * Set to 0 by the constructor; nothing in this class reads or changes it afterwards.
	 */
	public long ByteOffset; 
	
	/**
	 * Used only by outputTo(StringBuilder), to assemble the dictionary text followed by the stream
	 * text before it is appended.
	 */
	private ZpPdfEnclosedContent mContent;
	private ZpPdfDictionary mDictionary;
	private ZpPdfStream mStream;
	
	public ZpPdfObject(int objectId, int generation) {
		super(objectId, generation);
		
		ByteOffset = 0;
		
		mContent = new ZpPdfEnclosedContent();
		mDictionary = new ZpPdfDictionary();
		mStream = new ZpPdfStream();
	}

	@Override
	public void releaseAll() {
		if(mContent != null) {
			mContent.releaseAll();
			mContent = null;
		}
		
		if(mDictionary != null) {
			mDictionary.releaseAll();
			mDictionary = null;
		}

		if(mStream != null) {
			mStream.releaseAll();
			mStream = null;
		}
	}
	
	/**
	 * The form other objects use to point at this one, such as the catalog's /Pages entry in
	 * ZpPdfWriter; if getId() yields "3 0", this gives "3 0 R".
	 */
	public String getReferenceId() {
		return getId() + " R";
	}
	
	private String getBeginObjectId() {
		return String.format("%s obj\n", getId());
	}
	
	public void setDictionaryContent(String str) {
		mDictionary.setContent(str);
	}
	
	public void setStreamContentTmpFile(Context context, String keywordEnd, String filename) {
		mStream.setTmpFileContent(context, keywordEnd, filename);
	}
	
	public void addStreamContent(String str) {
		mStream.addContent(str);
	}
	
	public void setStreamContent(String str) {
		mStream.setContent(str);
	}
	
	public String getStreamContent() {
		return mStream.getContent();
	}
	
	/**
	 * The result is the difference of sw.getDataCount() before and after. An object with an empty
	 * dictionary writes only the header line and "endobj", and a stream is written only when a
	 * dictionary is present.
	 */
	public long outputTo(MyPdfStreamWriter sw) throws IOException {
		long preDataLen = sw.getDataCount();
		sw.write(getBeginObjectId());
		
		//if dictionary exists, means this PDF object is composed of DICTIONARY(PDF OBJECT) :: dictionary :: stream(exclude dictionary)
		/*
		 * e.g. : 12 0 obj
		 * 	           << >>
		 * 			   stream
		 * 		       endstream
		 */
		if(mDictionary.hasContent()) {
			sw.write(mDictionary.toString());
			
			if(mStream.hasContent()) {
				mStream.outputTo(sw);
			}
		}
		
		sw.write("endobj");
		
		long curDataLen = sw.getDataCount();
		return curDataLen - preDataLen;
	}
	
	/**
	 * Uses the same layout as the writer version, but the result counts the characters added to
	 * sb.
	 */
	public long outputTo(StringBuilder sb) {
		long preDataLen = sb.length();
		sb.append(getBeginObjectId());
		
		//if dictionary exists, means this PDF object is composed of DICTIONARY(PDF OBJECT) :: dictionary :: stream(exclude dictionary)
		/*
		 * e.g. : 12 0 obj
		 * 	           << >>
		 * 			   stream
		 * 		       endstream
		 */
		if(mDictionary.hasContent()) {
			mContent.setContent(mDictionary.toString());
			
			if(mStream.hasContent()) {
				mContent.addContent(mStream.toString());
			}
		}
		
		sb.append(mContent.toString());
		
		sb.append("endobj");
		
		long curDataLen = sb.length();
		return curDataLen - preDataLen;
	}
}

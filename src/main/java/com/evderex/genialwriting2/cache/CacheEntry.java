package com.evderex.genialwriting2.cache;

import android.graphics.Bitmap;

/*
 * images do not own their rid 
 */
final class CacheEntry {
	final BitmapCache owner;
	
	int refCount = 0; // reference count
	int type = 0;
	Bitmap bitmap = null; // depends on decompression
	byte[] data = null; // depends on compression
	
	CacheEntry( BitmapCache owner, int type, Bitmap image, byte[] data  ) {
		this.owner = owner;
		this.type = type;
		this.bitmap = image;
		this.data = data;
		refCount = 1; // default to counting its first reference
	}

	void release() {
		if( bitmap != null ) {
			bitmap.recycle();
		}
		bitmap = null;
		data = null;
	}
}

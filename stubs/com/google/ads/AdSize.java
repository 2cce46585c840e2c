// Stand-in for the old Google AdMob SDK (com.google.ads), which no Maven registry serves.
package com.google.ads;

public class AdSize {

	final int width;
	final int height;

	public AdSize(int width, int height) {
		this.width = width;
		this.height = height;
	}
}

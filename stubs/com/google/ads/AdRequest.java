// Stand-in for the old Google AdMob SDK (com.google.ads), which no Maven registry serves.
package com.google.ads;

public class AdRequest {

	public AdRequest() {
	}

	public AdRequest addKeyword(String keyword) {
		return this;
	}
}

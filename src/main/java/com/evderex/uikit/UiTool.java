/*
 * Darkens a color by converting it to HSV and scaling only its value component by 0.8, so hue,
 * saturation and alpha-free components of the hue stay as they were.
 */
package com.evderex.uikit;

import android.graphics.Color;

public class UiTool {
	static public int darkerColor(int color) {
		float[] hsv = new float[] { 0.0f, 0.0f, 0.0f };
		Color.colorToHSV(color, hsv);
		hsv[2] *= 0.8f;
		return Color.HSVToColor(hsv);
	}
}

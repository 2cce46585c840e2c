/*
 * Callback that receives the chosen color as a packed ARGB int.
 */
package com.evderex.genialwriting2;

/**
 * 颜色选择后的回调接口
 */
public interface ColorSelectListener {
	void onColorSelected(int color);
}

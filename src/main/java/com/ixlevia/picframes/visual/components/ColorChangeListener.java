/*
 * Single callback that receives the colour a picker has just changed to.
 */
package com.ixlevia.picframes.visual.components;

/**
 * Told the colour a picker now shows.
 */
public interface ColorChangeListener {
	void onColorChanged(int color);
}

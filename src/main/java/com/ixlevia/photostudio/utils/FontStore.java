/*
 * A singleton that builds a new Vector of CustomFont on each getFonts call, one per FAMILIES entry
 * in array order. Positions in that list are the font indices saved as TEXT_EDITOR_FONT, so
 * entries may only be appended.
 */
package com.ixlevia.photostudio.utils;

import com.ixlevia.photostudio.data.CustomFont;

import java.util.Vector;

/**
 * The fonts of the text editor, in a fixed order: a saved index names the same font next time.
 */
public final class FontStore {
	private static final String[] FAMILIES = {"sans-serif", "serif", "monospace", "sans-serif-condensed", "sans-serif-light", "cursive", "casual"};
	private static final FontStore instance = new FontStore();

	public static FontStore getInstance() {
		return instance;
	}

	public Vector getFonts() {
		Vector fonts = new Vector();
		for (String family : FAMILIES)
			fonts.add(new CustomFont(family));
		return fonts;
	}
}

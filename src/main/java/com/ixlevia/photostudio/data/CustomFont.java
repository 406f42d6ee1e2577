/*
 * Holds a family name. getTypeface creates a new normal-style Typeface from that name on every
 * call and caches nothing.
 */
package com.ixlevia.photostudio.data;

import android.graphics.Typeface;

/**
 * A font family that the system has, by name.
 */
public class CustomFont {
	private final String name;

	public CustomFont(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public Typeface getTypeface() {
		return Typeface.create(name, Typeface.NORMAL);
	}
}

/*
 * Wraps SharedPreferences and stores every value as a string. getInt parses the stored string with
 * Integer.parseInt, so a value written as non-numeric text makes it throw NumberFormatException.
 */
package com.ixlevia.photostudio.core;

import android.content.SharedPreferences;
import android.graphics.Color;

/**
 * The app settings, kept as strings. An unset number reads as 0, but for the text and substrate
 * colours, which start visible.
 */
public class Settings {
	private final SharedPreferences preferences;

	Settings(SharedPreferences preferences) {
		this.preferences = preferences;
	}

	public int getInt(String key) {
		String value = preferences.getString(key, null);
		if (value != null)
			return Integer.parseInt(value);
		// An unset TEXT_EDITOR_FILL_COLOR reads as white, and an unset PACK_REMOVED_5 reads as 0.
		if (key.equals("TEXT_EDITOR_FILL_COLOR"))
			return Color.WHITE;
		return key.equals("TEXT_EDITOR_SUBSTRATE_FILL_COLOR") ? Color.BLACK : 0;
	}

	public void setValue(String key, String value) {
		preferences.edit().putString(key, value).apply();
	}

	public boolean contains(String key) {
		return preferences.contains(key);
	}
}

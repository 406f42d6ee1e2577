/*
 * Stores each pack's removed flag as "1" or "0" under PACK_REMOVED_ plus the pack id. An unset key
 * reads as 0 through Settings.getInt, so every pack counts as installed until it is removed.
 */
package com.ixlevia.photostudio.utils;

import com.ixlevia.photostudio.core.PSApplication;

/**
 * Which add-on packs the user has removed, kept in the settings.
 */
public final class PackHelper {
	private static final PackHelper instance = new PackHelper();

	public static PackHelper getInstance() {
		return instance;
	}

	public boolean isPackRemoved(int packId) {
		return PSApplication.getInstance().getSettings().getInt("PACK_REMOVED_" + packId) == 1;
	}

	public void setPackRemoved(int packId, boolean removed) {
		PSApplication.getInstance().getSettings().setValue("PACK_REMOVED_" + packId, removed ? "1" : "0");
	}
}

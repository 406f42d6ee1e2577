/*
 * Action strings for the broadcasts sent on texture or shape changes; senders and receivers must
 * use these same values.
 */
package com.ixlevia.photostudio.utils;

/**
 * Broadcasts that tell an open editor what changed elsewhere in the app.
 */
public final class IntentActions {
	public static final String ACTION_TEXTURES_CHANGED = "com.editpic.shop.action.TEXTURES_CHANGED";
	public static final String ACTION_SHAPES_CHANGED = "com.editpic.shop.action.SHAPES_CHANGED";
}

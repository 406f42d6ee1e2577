/*
 * A single shared catalogue over a fixed array of six textures. Lookups scan the array in order.
 * The installed-only list asks PackHelper on every call whether each texture's pack is removed, so
 * it always reflects the current pack state.
 */
package com.ixlevia.picframes.data;

import com.editpic.shop.R;
import com.ixlevia.photostudio.utils.PackHelper;

import java.util.Vector;

/**
 * The textures of the packs that ship with the app: pack 1 holds textures 1 to 3, pack 2 holds
 * 4 to 6.
 */
public final class TextureStore {
	private static final TextureStore instance = new TextureStore();
	private final Texture[] textures = {new Texture(1, 1, R.drawable.texture_1), new Texture(2, 1, R.drawable.texture_2),
			new Texture(3, 1, R.drawable.texture_3), new Texture(4, 2, R.drawable.texture_4),
			new Texture(5, 2, R.drawable.texture_5), new Texture(6, 2, R.drawable.texture_6)};

	public static TextureStore getInstance() {
		return instance;
	}

	/**
	 * The texture with this id, removed pack or not; null when there is none.
	 */
	public Texture getTexture(int id) {
		for (Texture texture : textures)
			if (texture.getId() == id)
				return texture;
		return null;
	}

	/**
	 * All textures, or with installedOnly those of the packs that are not removed.
	 */
	public Vector getTextures(boolean installedOnly) {
		// A new Vector is built on each call; with every pack removed and installedOnly set it
		// comes back empty, not null.
		Vector result = new Vector();
		for (Texture texture : textures)
			if (!installedOnly || !PackHelper.getInstance().isPackRemoved(texture.getPackId()))
				result.add(texture);
		return result;
	}
}

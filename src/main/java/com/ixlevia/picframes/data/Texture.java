/*
 * Immutable value holding a texture's id, its pack id and a drawable resource id; the
 * package-private constructor limits creation to this package.
 */
package com.ixlevia.picframes.data;

/**
 * One texture: its id, the pack it ships in and its image.
 */
public final class Texture {
	private final int id;
	private final int packId;
	private final int resourceId;

	Texture(int id, int packId, int resourceId) {
		this.id = id;
		this.packId = packId;
		this.resourceId = resourceId;
	}

	public int getId() {
		return id;
	}

	public int getPackId() {
		return packId;
	}

	public int getResourceId() {
		return resourceId;
	}
}

/*
 * A singleton that returns a new Vector of all ShapeType values on each call. List positions equal
 * ordinals, with NONE at 0, and callers may change their copy freely.
 */
package com.ixlevia.photostudio.utils;

import com.ixlevia.photostudio.utils.DrawFigureBgHelper.ShapeType;

import java.util.Arrays;
import java.util.Vector;

/**
 * The substrate shapes, one item per ShapeType in its order; a shape's id is its ordinal.
 */
public final class ShapeStore {
	private static final ShapeStore instance = new ShapeStore();

	public static ShapeStore getInstance() {
		return instance;
	}

	public Vector getShapes() {
		return new Vector(Arrays.asList(ShapeType.values()));
	}
}

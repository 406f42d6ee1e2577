/*
 * Two enums describe the substrate, and getShapePath turns a ShapeType and its bounds into a Path
 * that callers fill or clip to.
 */
package com.ixlevia.photostudio.utils;

import android.graphics.Path;
import android.graphics.RectF;

/**
 * The substrate behind the text: how it is filled and the outline of each shape.
 */
public final class DrawFigureBgHelper {
	// The ordinals are saved: append only.
	public enum DrawType {
		COLOR, IMAGE, BLUR
	}

	public enum ShapeType {
		NONE, RECTANGLE, ROUNDED_RECTANGLE, OVAL, BUBBLE
	}

	/**
	 * The outline of shape over bounds; NONE gives an empty path. The bubble's tail hangs below.
	 */
	public static Path getShapePath(ShapeType shape, RectF bounds) {
		Path path = new Path();
		// Corners round by a quarter of the shorter side: bounds of 200 by 80 give radius 20.
		float radius = Math.min(bounds.width(), bounds.height()) / 4;
		switch (shape) {
		case RECTANGLE:
			path.addRect(bounds, Path.Direction.CW);
			break;
		case ROUNDED_RECTANGLE:
			path.addRoundRect(bounds, radius, radius, Path.Direction.CW);
			break;
		case OVAL:
			path.addOval(bounds, Path.Direction.CW);
			break;
		case BUBBLE:
			path.addRoundRect(bounds, radius, radius, Path.Direction.CW);
			// The tail is a triangle from (left+r, bottom-1) to (left+2r, bottom-1) and down to
			// (left+r, bottom+r). It overlaps the body by one pixel and reaches r below the
			// bounds.
			path.moveTo(bounds.left + radius, bounds.bottom - 1);
			path.lineTo(bounds.left + 2 * radius, bounds.bottom - 1);
			path.lineTo(bounds.left + radius, bounds.bottom + radius);
			path.close();
			break;
		}
		return path;
	}
}

package com.ixlevia.photostudio.utils;

import android.graphics.Point;

/**
 * Plane geometry helpers.
 */
public final class GeometryUtils {

	/**
	 * Distance between two points, rounded down to whole pixels.
	 */
	public static int distance(Point a, Point b) {
		return (int) Math.hypot(b.x - a.x, b.y - a.y);
	}
}

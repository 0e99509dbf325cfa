/*
 * Static helpers that duplicate image data: a mutable ARGB_8888 bitmap copy, a Vector copy whose
 * elements must be Integer, and a pixel transfer from one bitmap into the top-left region of
 * another.
 */
package com.ixlevia.photostudio.utils;

import android.graphics.Bitmap;

import java.util.Vector;

public final class BitmapUtils {

	public static Bitmap copyBitmap(Bitmap src) {
		return src.copy(Bitmap.Config.ARGB_8888, true);
	}

	public static Vector copyVector(Vector src) {
		Vector result = new Vector(src.size());
		for (int i = 0; i < src.size(); i++) {
			result.addElement((Integer) src.elementAt(i));
		}
		return result;
	}

	public static void copyPixels(Bitmap src, Bitmap dst) {
		int[] pixels = new int[src.getWidth() * src.getHeight()];
		src.getPixels(pixels, 0, src.getWidth(), 0, 0, src.getWidth(), src.getHeight());
		dst.setPixels(pixels, 0, src.getWidth(), 0, 0, src.getWidth(), src.getHeight());
	}
}

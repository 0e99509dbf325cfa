/*
 * Static entry points for allocating, freeing and hacking bitmaps, all delegating to one
 * BitmapAllocator created when the class loads; free and hackBitmap ignore null.
 */
package com.ixlevia.photostudio.utils;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Build;

public class HackBitmapFactory {
	/**
	 * isRunningHoneycomb is true from API 11 up, so the allocator gets true only on older
	 * versions.
	 */
	static BitmapAllocator factory = new BitmapAllocator(!isRunningHoneycomb());
	static RuntimeHack runtime = new RuntimeHack();

	private static boolean isRunningHoneycomb() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB; 
	}
	
	public static Bitmap alloc(int width, int height, Bitmap.Config config) {
		return factory.allocBitmap(width, height, config);
		
	}

	public static Bitmap alloc(Bitmap src, int x, int y, int width, int height, Matrix m, boolean filter) {
		return factory.allocSubBitmap(src, x, y, width, height, m, filter);
	}

	public static void free(Bitmap bitmap) {
		if (bitmap != null) {
			factory.freeBitmap(bitmap);
		}
	}

	public static void hackBitmap(Bitmap bitmap) {
		if (bitmap != null) {
			factory.hackBitmap(bitmap);
		}
	}
	
}

/*
 * Shortens a string to fit a pixel width by trimming trailing characters and appending "...". The
 * text is measured either with a new TextPaint set to a given text size or with a Paint the caller
 * supplies.
 */
package com.ixlevia.photostudio.utils;

import android.graphics.Paint;
import android.text.TextPaint;

public final class TextEllipsizer {
	public static String ellipsize(String value, int maxWidth, float textSize) {
		TextPaint paint = new TextPaint();
		paint.setTextSize(textSize);
		String retVal;
		if (paint.measureText(value) > maxWidth) {
			StringBuilder newValue = new StringBuilder(value);
			newValue.append("...");
			// Each pass removes the last remaining original character before the "..."; for
			// example, "Hello" tries "Hell...", "Hel...", "He..." and then "H...". If none of
			// these measures under maxWidth, the original value is returned unchanged.
			for (int i = 1; i < value.length(); i++) {
				newValue.deleteCharAt(value.length() - i);
				if (paint.measureText(String.valueOf(newValue)) >= maxWidth) {
					continue;
				}
				retVal = newValue.toString();
				return retVal;
			}
		}
		retVal = value;
		return retVal;
	}

	public static String ellipsize(String value, int maxWidth, Paint p) {
		String retVal;
		if (p.measureText(value) > maxWidth) {
			StringBuilder newValue = new StringBuilder(value);
			newValue.append("...");
			for (int i = 1; i < value.length(); i++) {
				newValue.deleteCharAt(value.length() - i);
				if (p.measureText(String.valueOf(newValue)) >= maxWidth) {
					continue;
				}
				retVal = newValue.toString();
				return retVal;
			}
		}
		retVal = value;

		return retVal;
	}
}

package com.ixlevia.photostudio.utils;

/**
 * Hands out one pixel buffer and reuses it while the requested length stays the same.
 */
public final class IntArrayPool {
    private static int[] buffer;

    public static synchronized int[] obtain(int length) {
        if (buffer == null || buffer.length != length) {
            buffer = null;
            buffer = new int[length];
        }
        return buffer;
    }

    public static synchronized void clear() {
        buffer = null;
    }
}

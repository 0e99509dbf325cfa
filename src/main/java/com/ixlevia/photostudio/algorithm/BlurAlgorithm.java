package com.ixlevia.photostudio.algorithm;

import android.graphics.Bitmap;

/**
 * Box blur of a bitmap, used for the blurred text background.
 */
public final class BlurAlgorithm {

    private BlurAlgorithm() {
    }

    /**
     * Blurs bitmap with the given radius (two box passes, horizontal then vertical). A mutable bitmap
     * is blurred in place and returned; otherwise a blurred copy is returned.
     */
    public static Bitmap blur(Bitmap bitmap, int radius) {
        Bitmap out = bitmap.isMutable() ? bitmap : bitmap.copy(Bitmap.Config.ARGB_8888, true);
        if (radius < 1) {
            return out;
        }
        int w = out.getWidth();
        int h = out.getHeight();
        int[] pixels = new int[w * h];
        out.getPixels(pixels, 0, w, 0, 0, w, h);
        int[] tmp = new int[w * h];
        boxPass(pixels, tmp, w, h, radius, 1, w);
        boxPass(tmp, pixels, h, w, radius, w, 1);
        out.setPixels(pixels, 0, w, 0, 0, w, h);
        return out;
    }

    // Averages each line of length len along step; lines are stride apart.
    private static void boxPass(int[] src, int[] dst, int len, int lines, int r, int step, int stride) {
        for (int line = 0; line < lines; line++) {
            int base = line * stride;
            for (int i = 0; i < len; i++) {
                int a = 0, red = 0, g = 0, b = 0, n = 0;
                int from = Math.max(0, i - r);
                int to = Math.min(len - 1, i + r);
                for (int k = from; k <= to; k++) {
                    int c = src[base + k * step];
                    a += c >>> 24;
                    red += (c >> 16) & 0xff;
                    g += (c >> 8) & 0xff;
                    b += c & 0xff;
                    n++;
                }
                dst[base + i * step] = ((a / n) << 24) | ((red / n) << 16) | ((g / n) << 8) | (b / n);
            }
        }
    }
}

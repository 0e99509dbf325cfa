package com.ixlevia.photostudio.utils;

import android.graphics.Bitmap;

/**
 * Thin Java bindings to the ColorSplash native library. There is no native library: the mask
 * composites that the code calls are written in Java below; the smart-brush natives nothing calls
 * stay declared.
 */
public class ColorSplashUtils {

    /**
     * The Bitmap variants are split by pixel config, as the suffix names. The _ARGB variants take
     * raw pixel arrays and an explicit source size instead of Bitmap objects.
     */
    public static native void nativeGetSmartGrayBitmap_RGB_565(Bitmap aSourceBitmap, Bitmap aMaskBitmap, int aStartX, int aStartY, int width, int height, boolean aInvert, int[] aMaskPoint, int mode);
    public static native void nativeGetSmartGrayBitmap_RGBA_8888(Bitmap aSourceBitmap, Bitmap aMaskBitmap, int aStartX, int aStartY, int width, int height, boolean aInvert, int[] aMaskPoint, int mode);
    public static native void nativeGetSmartGrayBitmap_ARGB(int[] aSourceColors, int width, int height, int[] aResultColors, int aStartX, int aStartY, int width2, int height2, boolean aInvert, int[] aMaskPoint, int mode);
    public static native void nativeGetSmartColorBitmap_RGB_565(Bitmap aSourceBitmap, Bitmap aMaskBitmap, int aStartX, int aStartY, int width, int height, boolean aInvert, int[] aMaskPoint, int mode);
    public static native void nativeGetSmartColorBitmap_RGBA_8888(Bitmap aSourceBitmap, Bitmap aMaskBitmap, int aStartX, int aStartY, int width, int height, boolean aInvert, int[] aMaskPoint, int mode);
    public static native void nativeGetSmartColorBitmap_ARGB(int[] aSourceColors, int width, int height, int[] aResultColors, int aStartX, int aStartY, int width2, int height2, boolean aInvert, int[] aMaskPoint, int mode);
    public static void nativeApplyMask_RGB_565(Bitmap aSmartBitmap, Bitmap aMaskBitmap, Bitmap aMaskColorBitmap, Bitmap aResultBitmap) {
        applyMask(aSmartBitmap, aMaskBitmap, aMaskColorBitmap, aResultBitmap);
    }

    public static void nativeApplyMask_RGBA_8888(Bitmap aSmartBitmap, Bitmap aMaskBitmap, Bitmap aMaskColorBitmap, Bitmap aResultBitmap) {
        applyMask(aSmartBitmap, aMaskBitmap, aMaskColorBitmap, aResultBitmap);
    }

    /**
     * Per pixel, result = smart + (maskColor - smart) * m / 255 on all four channels, where m is the
     * mask pixel's luminance times its alpha: white shows maskColor, black or transparent keeps
     * smart. All four bitmaps have the result's size; the pixel config does not matter here.
     */
    private static void applyMask(Bitmap smart, Bitmap mask, Bitmap maskColor, Bitmap result) {
        int w = result.getWidth();
        int h = result.getHeight();
        int[] s = new int[w * h];
        int[] m = new int[w * h];
        int[] c = new int[w * h];
        smart.getPixels(s, 0, w, 0, 0, w, h);
        mask.getPixels(m, 0, w, 0, 0, w, h);
        maskColor.getPixels(c, 0, w, 0, 0, w, h);
        for (int i = 0; i < s.length; i++) {
            int mp = m[i];
            int k = (int) ((0.299f * ((mp >> 16) & 255) + 0.587f * ((mp >> 8) & 255) + 0.114f * (mp & 255))
                    * (mp >>> 24) / 255f + 0.5f);
            int out = 0;
            for (int shift = 0; shift < 32; shift += 8) {
                int a = (s[i] >>> shift) & 255;
                int b = (c[i] >>> shift) & 255;
                out |= (a + (b - a) * k / 255) << shift;
            }
            s[i] = out;
        }
        result.setPixels(s, 0, w, 0, 0, w, h);
    }
}

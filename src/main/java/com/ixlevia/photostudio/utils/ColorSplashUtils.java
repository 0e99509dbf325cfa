package com.ixlevia.photostudio.utils;

import android.graphics.Bitmap;

/**
 * Thin Java bindings to the ColorSplash native library. The class initializer loads the library,
 * so it is loaded once, before any of these methods can run.
 */
public class ColorSplashUtils {

    static {
        // If the library cannot be loaded, class initialization fails and every later use of this
        // class fails with it.
        System.loadLibrary("ColorSplash");
    }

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
    public static native void nativeApplyMask_RGB_565(Bitmap aSmartBitmap, Bitmap aMaskBitmap, Bitmap aMaskColorBitmap, Bitmap aResultBitmap);
    public static native void nativeApplyMask_RGBA_8888(Bitmap aSmartBitmap, Bitmap aMaskBitmap, Bitmap aMaskColorBitmap, Bitmap aResultBitmap);
}

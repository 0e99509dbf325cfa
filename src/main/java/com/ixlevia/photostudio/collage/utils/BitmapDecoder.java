/*
 * Decodes a photo, or a fallback drawable resource, into a bitmap sized for display. Each decode
 * reads only the bounds first, derives an inSampleSize from them, decodes again at that sample in
 * ARGB_8888, passes the result to HackBitmapFactory.hackBitmap, then rescales it to the exact
 * target and frees the intermediate bitmap. decodeThumbnail targets a longest side of maxSize,
 * while decodeFitted targets a maxWidth by maxHeight box. A null decode result is returned as
 * null.
 */
package com.ixlevia.photostudio.collage.utils;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import com.ixlevia.photostudio.core.PSApplication;
import com.ixlevia.photostudio.data.ColorSplashState;
import com.ixlevia.photostudio.data.PhotoPath;
import com.ixlevia.photostudio.utils.HackBitmapFactory;

public final class BitmapDecoder {
    // largest power of two at which both sides still stay above the requested size
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int height = options.outHeight;
        int width = options.outWidth;
        int candidate = 1;
        int inSampleSize = 1;

        // E.g. 1000 by 800 against 200 by 200: sample 2 gives 500 by 400, sample 4 would give 250
        // by 200, whose width is no longer above 200, so 2 is returned; an image with either side
        // at or below the request returns 1.
        while (height > reqHeight && width > reqWidth) {
            int nextSampleSize = candidate * 2;
            height = options.outHeight / nextSampleSize;
            width = options.outWidth / nextSampleSize;
            inSampleSize = candidate;
            candidate = nextSampleSize;
        }

        return inSampleSize;
    }

    @SuppressLint("NewApi")
    public static Bitmap decodeThumbnail(PhotoPath path, int maxSize) {

        Bitmap bitmap = null;

        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;

        ContentResolver resolver = PSApplication.getInstance().getContentResolver();
        String photoPath = path.getPath();
        String contentUri = path.getUri();

        ColorSplashState.decodeBitmap(photoPath, contentUri, resolver, options);
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        // The sample is the larger side ratio rounded to nearest, e.g. 4000 by 3000 with maxSize
        // 500 gives max(8, 6) = 8; images within maxSize decode at full size.
        if (height > maxSize || width > maxSize) {
            final int halfHeight = Math.round((float) height / maxSize);
            final int halfWidth = Math.round((float) width / maxSize);

            inSampleSize = Math.max(halfHeight, halfWidth);
        }

        BitmapFactory.Options options1 = new BitmapFactory.Options();
        options1.inSampleSize = inSampleSize;
        options1.inPreferredConfig = Bitmap.Config.ARGB_8888;
        // inMutable exists only from API 11, so it is set only there.
        if (Build.VERSION.SDK_INT >= 11) {
            options1.inMutable = true;
        }

        bitmap = ColorSplashState.decodeBitmap(photoPath, contentUri, resolver, options1);

        if (bitmap != null) {
            HackBitmapFactory.hackBitmap(bitmap);

            int bw = bitmap.getWidth();
            int bh = bitmap.getHeight();

            // Rescales so the longer side equals maxSize, up or down; e.g. a 600 by 450 decode
            // with maxSize 500 has ratio 1.2 and becomes 500 by 375.
            float vScaleX = (float) Math.max(bw, bh) / maxSize;
            int w = (int) (bw / vScaleX);
            int h = (int) (bh / vScaleX);

            try {
                if (bitmap.getWidth() != w || bitmap.getHeight() != h) {
                    Bitmap scaledBm = Bitmap.createScaledBitmap(bitmap, w, h, true);
                    HackBitmapFactory.free(bitmap);
                    bitmap = scaledBm;
                }

            } catch (OutOfMemoryError e) {
                // keep the unscaled bitmap
            }
        }
        return bitmap;
    }

    /**
     * Decodes so the result covers a maxWidth by maxHeight box, reading defaultImageId from
     * resources when path is null.
     */
    public static Bitmap decodeFitted(PhotoPath path, int defaultImageId, int maxWidth, int maxHeight, boolean fitInside) {
        Bitmap bitmap = null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;

        String filePath = null;
        String contentUri = null;

        ContentResolver resolver = PSApplication.getInstance().getContentResolver();
        if (path != null) {
            filePath = path.getPath();
            contentUri = path.getUri();

            ColorSplashState.decodeBitmap(filePath, contentUri, resolver, options);
        } else {
            BitmapFactory.decodeResource(PSApplication.getInstance().getResources(), defaultImageId, options);
        }

        int sampleSize = calculateInSampleSize(options, maxWidth, maxHeight);

        BitmapFactory.Options options1 = new BitmapFactory.Options();
        options1.inSampleSize = sampleSize;
        options1.inPreferredConfig = Bitmap.Config.ARGB_8888;

        if (path != null) {
            bitmap = ColorSplashState.decodeBitmap(filePath, contentUri, resolver, options1);
        } else {
            bitmap = BitmapFactory.decodeResource(PSApplication.getInstance().getResources(), defaultImageId, options1);
        }

        if (bitmap != null) {
            HackBitmapFactory.hackBitmap(bitmap);

            int w, h, bw, bh;
            bw = bitmap.getWidth();
            bh = bitmap.getHeight();

            float scaleX = (float) bw / maxWidth;
            float scaleY = (float) bh / maxHeight;
            float scale = fitInside ? Math.min(scaleX, scaleY) : Math.min(scaleX, scaleY);

            // With fitInside each side is divided by its own ratio, stretching to exactly maxWidth
            // by maxHeight; otherwise both divide by the smaller ratio, keeping the aspect while
            // covering the box, e.g. 800 by 600 into 400 by 400 gives ratios 2 and 1.5 and a 533
            // by 400 result.
            w = (int) (bw / (fitInside ? scaleX : scale));
            h = (int) (bh / (fitInside ? scaleY : scale));

            // Sides are then raised to at least the box size, so truncation never leaves a side a
            // pixel short of maxWidth or maxHeight.
            w = w < maxWidth ? maxWidth : w;
            h = h < maxHeight ? maxHeight : h;

            try {
                if (bitmap.getWidth() != w || bitmap.getHeight() != h) {
                    Bitmap scaledBm = Bitmap.createScaledBitmap(bitmap, w, h, true);

                    HackBitmapFactory.free(bitmap);
                    bitmap = scaledBm;
                }

            } catch (OutOfMemoryError e) {
                // keep the unscaled bitmap
            }
        }
        return bitmap;
    }
}

package com.ixlevia.photostudio.utils;

import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.media.ExifInterface;

/**
 * Image file queries.
 */
public final class FileUtils {

    /**
     * The clockwise rotation in degrees that the file's EXIF orientation asks for, 0 if none.
     */
    public static int getRotationDegrees(String path) {
        try {
            switch (new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * The stored width and height of the image file, or 0 x 0 when it can't be read.
     */
    public static Point getImageSize(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        return new Point(Math.max(0, options.outWidth), Math.max(0, options.outHeight));
    }
}

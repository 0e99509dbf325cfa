package com.ixlevia.picframes.texture;

import android.media.ExifInterface;

import java.io.IOException;

/**
 * The EXIF orientation of a photo file.
 */
public final class PhotoOrientation {
    private final int rotation;

    private PhotoOrientation(int rotation) {
        this.rotation = rotation;
    }

    /**
     * Reads the file's EXIF orientation; a file without EXIF (or unreadable) is not rotated.
     */
    public static PhotoOrientation fromPath(String path) {
        int degrees = 0;
        if (path != null) {
            try {
                int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                        ExifInterface.ORIENTATION_NORMAL);
                if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                    degrees = 90;
                } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                    degrees = 180;
                } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                    degrees = 270;
                }
            } catch (IOException e) {
                degrees = 0;
            }
        }
        return new PhotoOrientation(degrees);
    }

    /**
     * True for a quarter turn (90 or 270 degrees), where width and height swap.
     */
    public boolean isRotated() {
        return rotation == 90 || rotation == 270;
    }

    public int getRotation() {
        return rotation;
    }
}

package com.ixlevia.photostudio.data;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.File;
import java.util.Vector;

/**
 * The photo that is being edited: where it comes from, its preview bitmap (upright, scaled to the
 * screen), the size of the original file, its EXIF orientation, the size the save replay works
 * at, and the operations to replay.
 */
public class ColorSplashState {
    private String path;
    private String uri;
    private String savedPath;
    private Bitmap bitmap;
    private int[] pixels;
    private int width;
    private int height;
    private int originalWidth;
    private int originalHeight;
    private int orientation = ExifInterface.ORIENTATION_NORMAL;
    private boolean modified;
    private Vector<ActionOperation> operations = new Vector<ActionOperation>();

    public ColorSplashState(String path, String uri) {
        this.path = path;
        this.uri = uri;
    }

    /**
     * True for an existing file that decodes as an image.
     */
    public static boolean isValidPath(String path) {
        if (path == null || !new File(path).isFile()) {
            return false;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        return options.outWidth > 0 && options.outHeight > 0;
    }

    /**
     * Reads the original size and EXIF orientation and loads the preview, turned upright and
     * scaled to fit maxWidth x maxHeight. Returns false when the file can't be read.
     */
    public boolean load(int maxWidth, int maxHeight) {
        if (!isValidPath(path)) {
            return false;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        originalWidth = options.outWidth;
        originalHeight = options.outHeight;
        width = originalWidth;
        height = originalHeight;
        try {
            orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
        } catch (Exception e) {
            orientation = ExifInterface.ORIENTATION_NORMAL;
        }
        int fitWidth = isRotated() ? maxHeight : maxWidth;
        int fitHeight = isRotated() ? maxWidth : maxHeight;
        float scale = Math.min(1f, Math.min(fitWidth / (float) originalWidth, fitHeight / (float) originalHeight));
        Bitmap raw = loadScaledBitmap(Math.max(1, Math.round(originalWidth * scale)),
                Math.max(1, Math.round(originalHeight * scale)));
        if (raw == null) {
            return false;
        }
        Bitmap upright = applyTransform(raw);
        if (upright != raw) {
            raw.recycle();
        }
        setBitmap(upright.isMutable() ? upright : upright.copy(Bitmap.Config.ARGB_8888, true), null);
        modified = false;
        return true;
    }

    /**
     * Decodes the original file as it is stored (not turned by its EXIF orientation) at exactly
     * w x h. Returns null when it can't be decoded.
     */
    public Bitmap loadScaledBitmap(int w, int h) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        options.inSampleSize = 1;
        while (originalWidth / (options.inSampleSize * 2) >= w && originalHeight / (options.inSampleSize * 2) >= h) {
            options.inSampleSize *= 2;
        }
        Bitmap decoded = BitmapFactory.decodeFile(path, options);
        if (decoded == null) {
            return null;
        }
        if (decoded.getWidth() == w && decoded.getHeight() == h) {
            return decoded;
        }
        Bitmap scaled = Bitmap.createScaledBitmap(decoded, w, h, true);
        decoded.recycle();
        return scaled;
    }

    /**
     * Drops what was done to the photo: bitmap, sizes, operations and flags. The photo's path and
     * URI stay, so the hub's restore loads the same photo again (a new photo comes with a new
     * state).
     */
    public void reset() {
        savedPath = null;
        bitmap = null;
        pixels = null;
        width = height = originalWidth = originalHeight = 0;
        orientation = ExifInterface.ORIENTATION_NORMAL;
        modified = false;
        operations = new Vector<ActionOperation>();
    }

    public String getPath() {
        return path;
    }

    public PhotoPath getPhotoPath() {
        return new PhotoPath(path, uri);
    }

    /**
     * True when the photo was opened from a file path rather than only a content URI.
     */
    public boolean isFromFile() {
        return path != null;
    }

    public void setSavedPath(String savedPath) {
        this.savedPath = savedPath;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    /**
     * Sets the preview bitmap and, when known, its pixels (null to read them from the bitmap). The
     * state is then modified, so the hub shows the new bitmap when it comes back.
     */
    public void setBitmap(Bitmap bitmap, int[] pixels) {
        this.bitmap = bitmap;
        this.pixels = pixels;
        modified = true;
    }

    /**
     * A copy of the preview's pixels, one ARGB int each (filters work on it in place).
     */
    public int[] getPixels() {
        if (pixels == null && bitmap != null) {
            pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
            bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        }
        return pixels == null ? null : pixels.clone();
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getOriginalWidth() {
        return originalWidth;
    }

    public int getOriginalHeight() {
        return originalHeight;
    }

    /**
     * The EXIF orientation value (1 normal, 3, 6 or 8).
     */
    public int getOrientation() {
        return orientation;
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    /**
     * True when the stored image is turned by 90 or 270 degrees.
     */
    public boolean isRotated() {
        return orientation == ExifInterface.ORIENTATION_ROTATE_90 || orientation == ExifInterface.ORIENTATION_ROTATE_270;
    }

    /**
     * "small" under one megapixel, "normal" under five, else "large".
     */
    public String getSizeType() {
        long size = (long) originalWidth * originalHeight;
        return size < 1000000 ? "small" : size < 5000000 ? "normal" : "large";
    }

    public boolean isModified() {
        return modified;
    }

    public void setModified(boolean modified) {
        this.modified = modified;
    }

    public Vector<ActionOperation> getOperations() {
        return operations;
    }

    public void setOperations(Vector<ActionOperation> operations) {
        this.operations = operations;
    }

    /**
     * Turns a bitmap decoded as stored (loadScaledBitmap) upright by the EXIF orientation. Returns
     * the same bitmap when there is nothing to turn.
     */
    public Bitmap applyTransform(Bitmap source) {
        Matrix matrix = new Matrix();
        if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
            matrix.postRotate(90);
        } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
            matrix.postRotate(180);
        } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
            matrix.postRotate(270);
        }
        if (matrix.isIdentity()) {
            return source;
        }
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }

    /**
     * The rectangle {x, y, width, height} of a pw x ph picture seen upright, where it lies in the
     * picture as stored, which the save replays on before it turns by the EXIF orientation:
     * {x, y, width, height, stored width, stored height}.
     */
    public float[] toStored(float x, float y, float width, float height, float pw, float ph) {
        if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
            return new float[] {y, pw - x - width, height, width, ph, pw};
        } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
            return new float[] {pw - x - width, ph - y - height, width, height, pw, ph};
        } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
            return new float[] {ph - y - height, x, height, width, ph, pw};
        }
        return new float[] {x, y, width, height, pw, ph};
    }

    /**
     * Decodes the photo from its file path, or from its content uri when the path is not a
     * readable file. With inJustDecodeBounds only the size is read (and null returned).
     */
    public static Bitmap decodeBitmap(String path, String uri, android.content.ContentResolver resolver, BitmapFactory.Options options) {
        if (isValidPath(path)) {
            return BitmapFactory.decodeFile(path, options);
        }
        if (uri == null || resolver == null) {
            return null;
        }
        java.io.InputStream in = null;
        try {
            in = resolver.openInputStream(android.net.Uri.parse(uri));
            return BitmapFactory.decodeStream(in, null, options);
        } catch (Exception e) {
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (java.io.IOException e) {
                }
            }
        }
    }

    /**
     * The name the photo has as a texture (its file name), as Texture.getName gives it for a
     * texture made from this file.
     */
    public String getTextureName() {
        return path == null ? "" : new File(path).getName();
    }
}

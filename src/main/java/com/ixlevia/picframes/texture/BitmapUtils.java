/*
 * Helpers that decode, resize, crop, rotate and label Android bitmaps. calculateInSampleSize,
 * reached through getResourceOptions and getFileOptions, turns bounds from a first decode pass
 * into a subsampling factor, while decodeScaledBitmap runs its own two-pass decode through
 * ColorSplashState. reloadThroughTempFile and scaleToMinSide can recycle the bitmap they receive,
 * so callers must switch to the returned one.
 */
package com.ixlevia.picframes.texture;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.os.Environment;
import android.text.TextPaint;

import com.ixlevia.photostudio.core.PSApplication;
import com.ixlevia.photostudio.data.ColorSplashState;
import com.ixlevia.photostudio.data.PhotoPath;
import com.ixlevia.photostudio.utils.HackBitmapFactory;
import com.ixlevia.photostudio.utils.TextEllipsizer;
import com.ixlevia.photostudiofd.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

public final class BitmapUtils {
    /**
     * Takes the larger of the two ceiling ratios. A 3000x2000 image asked for 1000x800 gives
     * max(3, 3) = 3, and 1200x900 asked for 1000x1000 gives max(1, 2) = 2. An image already within
     * both limits keeps 1. The options must come from a bounds-only decode so that outWidth and
     * outHeight are filled.
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

            // Calculate ratios of height and width to the requested sizes
            final int heightRatio = (int) Math.ceil((double)height / (double)reqHeight);
            final int widthRatio = (int) Math.ceil((double)width / (double)reqWidth);

            // Choose the largest ratio as inSampleSize value
            inSampleSize = Math.max(heightRatio, widthRatio);
        }

        return inSampleSize;
    }

    /**
     * Copies the pixels to a memory-mapped temp file, frees the original bitmap
     * and then reloads the pixels from the file into a new bitmap.
     */
    public static Bitmap reloadThroughTempFile(Bitmap bm) {
        // newBm starts as the input, so the input is returned when the copy fails before a new
        // bitmap exists.
        Bitmap newBm = bm;
        File tempFile = null;
        RandomAccessFile out = null;
        try {
            tempFile = new File(Environment.getExternalStorageDirectory() + File.separator + "temp.tmp");
            out = new RandomAccessFile(tempFile, "rw");
            int w = bm.getWidth();
            int h = bm.getHeight();
            Bitmap.Config bitmapType = bm.getConfig();
            FileChannel ch = out.getChannel();
            // rowBytes times height is the exact byte count that copyPixelsToBuffer writes for
            // this bitmap.
            MappedByteBuffer buf = ch.map(FileChannel.MapMode.READ_WRITE, 0, bm.getRowBytes() * h);
            bm.copyPixelsToBuffer(buf);
            // The original pixels are freed before the new bitmap is allocated, so both copies are
            // never held in memory at once; meanwhile the mapped file holds the pixels.
            bm.recycle();
            System.gc();
            HackBitmapFactory.free(bm);
            newBm = Bitmap.createBitmap(w, h, bitmapType);
            // copyPixelsToBuffer left the position at the end, so it is rewound before the same
            // bytes are read into a bitmap of equal size and config.
            buf.position(0);
            newBm.copyPixelsFromBuffer(buf);
            ch.close();
            out.close();
            tempFile.delete();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // On the normal path the file is already closed and deleted; this matters when an
            // exception skipped those steps.
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                tempFile.delete();
            }
        }
        return newBm;
    }
    
    /**
     * Scales so the shorter side becomes size and keeps the aspect ratio. For example, 800x600
     * with size 300 gives a factor of 2.0 and a 400x300 result, truncated to int. The input is
     * recycled only when a different bitmap comes back.
     */
    public static Bitmap scaleToMinSide(Bitmap bitmap, int size) {
        int minFideSize = Math.min(bitmap.getWidth(), bitmap.getHeight());
        float ignoreScale = minFideSize / (float) size;
        Bitmap invalidateBitmap = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() / ignoreScale), (int) (bitmap.getHeight() / ignoreScale), true);
        if (bitmap != invalidateBitmap)
            bitmap.recycle();
        return invalidateBitmap;
    }
    
    /**
     * Creates a bitmap of miniature size and draws an original bitmap centered on it
     *
     * @param bitmap original bitmap
     * @param width width of miniature
     * @param height height of miniature
     * @param name name of the bitmap
     * @return miniature bitmap
     */
    public static Bitmap createMiniature(Bitmap bitmap, int width, int height, String name) {
        int dx = 0;
        int dy = 0;
        int newWidth = width;
        int newHeight = height;
        // The target width or height is matched and the other side grows proportionally, then the
        // middle is cut out. For example, 200x400 into 100x100 gives newHeight 200 and dy 50, so
        // rows 50 to 149 of the scaled image remain. A square image takes the else branch with dx
        // 0.
        if (bitmap.getHeight() > bitmap.getWidth()) {
            newHeight = (int) (bitmap.getHeight() / (float) bitmap.getWidth() * height);
            dy = newHeight / 2 - height / 2;
        } else {
            newWidth = (int) (bitmap.getWidth() / (float) bitmap.getHeight() * width);
            dx = newWidth / 2 - width / 2;
        }

        int oldWidth = bitmap.getWidth();
        int oldHeight = bitmap.getHeight();
        Matrix scaleMatrix = new Matrix();
        scaleMatrix.postScale(newWidth / (float)oldWidth, newHeight / (float)oldHeight);

        int scaledWidth = width;
        int scaledHeight = height;
        Bitmap scaledBitmap = Bitmap.createBitmap(bitmap, 0, 0, oldWidth, oldHeight, scaleMatrix, false);
        Bitmap bitmap2 = Bitmap.createBitmap(scaledWidth, scaledHeight, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap2);
        canvas.drawBitmap(scaledBitmap, -dx, -dy, null);
        // Only bitmap2 is returned, so the intermediate scaled copy is recycled as soon as it is
        // drawn.
        scaledBitmap.recycle();

        // An empty name gives the plain cropped miniature with no label strip.
        if (name.length() > 0) {
            // prepare canvas for writing name under miniature
            TextPaint textPaint = new TextPaint();
            textPaint.setTextSize(PSApplication.getInstance().getResources().getDimension(R.dimen.miniature_text_size));

            // make ellipsize for long names
            int maxMiniatureTextWidth = (int)PSApplication.getInstance().getResources().getDimension(R.dimen.configuration_component_size);
            // The name is shortened before it is measured, so the centering uses the shortened
            // text.
            name = TextEllipsizer.ellipsize(name, maxMiniatureTextWidth, textPaint.getTextSize());
            int textWidth = (int)textPaint.measureText(name);

             //draw name background
            textPaint.setColor(PSApplication.getInstance().getResources().getColor(R.color.miniature_name_background_color));
            textPaint.setAlpha(90);
            
            int miniatureNameBackgroundHeight = (int)PSApplication.getInstance().getResources().getDimension(R.dimen.miniature_name_background_height);
            canvas.drawRect(0, bitmap2.getHeight() - miniatureNameBackgroundHeight, bitmap2.getWidth(), bitmap2.getHeight(), textPaint);

            // draw miniature name
            textPaint.setColor(Color.WHITE);
            Rect bounds = new Rect();
            textPaint.getTextBounds(name, 0, name.length(), bounds);
            // Resetting bottom makes bounds.height() the full line height, descent minus ascent,
            // instead of the glyph bounds of this text.
            bounds.bottom = bounds.top + (int)(textPaint.descent() - textPaint.ascent());
            // Shift binds more loosely than subtraction, so the baseline is at height - ((bg -
            // line) / 2 + (bg - line)). With a 30 px strip and a 20 px line that is 15 px above
            // the bottom. x centers the measured text.
            canvas.drawText(name, (bitmap2.getWidth() - textWidth) >> 1, bitmap2.getHeight() - ((miniatureNameBackgroundHeight - bounds.height() >> 1) + (miniatureNameBackgroundHeight - bounds.height())), textPaint);
        }       
        return bitmap2;
    }
    /**
     * EXIF is read only for paths that PhotoOrientation reports as rotated. Orientation 8 rotates
     * 270 degrees and 6 rotates 90 degrees about the center, which swaps width and height; any
     * other value keeps the identity matrix. If the EXIF cannot be opened, the input is returned
     * unchanged.
     */
    public static Bitmap rotateByExif(Bitmap bitmap, String filePath){
        if(PhotoOrientation.fromPath(filePath).isRotated()){
            ExifInterface exif = null;
            try {
                exif = new ExifInterface(filePath);
            } catch (IOException e) {
                e.printStackTrace();
            }
            if(exif != null){
               Matrix matrix = new Matrix();
               if ((Integer.parseInt(exif.getAttribute("Orientation")) == 8)){
                   matrix.postRotate(270, bitmap.getWidth() / 2, bitmap.getHeight() / 2);
               }else if ((Integer.parseInt(exif.getAttribute("Orientation")) == 6)){
                   matrix.postRotate(90, bitmap.getWidth() / 2, bitmap.getHeight() / 2);
               }
               bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);                                
            }

        }
       return bitmap;
    }

    /**
     * Decode and sample down a photo
     * @param photoPath
     *      Photo path
     * @param widthSize
     *      Photo width
     * @param heightSize
     *      Photo height
     * @param config
     *      Desired pixel format
     * @param resolver
     *      Content resolver used for decoding
     * @return
     *      Sampled down photo
     */
    public static Bitmap decodeScaledBitmap(PhotoPath photoPath, int widthSize, int heightSize, Bitmap.Config config, ContentResolver resolver) {
        Bitmap fb = null;

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        options.inPurgeable = true;

        String path = photoPath.getPath();
        String uri =  photoPath.getUri();
        ColorSplashState.decodeBitmap(path, uri, resolver, options);

        if (options.outHeight > 0 && options.outWidth > 0) {
            options.inJustDecodeBounds = false;
            options.inPreferredConfig = config;

            // Counts up from 2 until width or height is no longer above the request, then steps
            // back one. For example, 4000x3000 for 1000x700 stops at ratio 4 (1000x750) and gives
            // 3, so both decoded sides are still larger than requested.
            int ratio = 2;
            int width = options.outWidth / ratio;
            int height = options.outHeight / ratio;
            while ((width > widthSize) && (height > heightSize)) {
                ratio++;
                width = options.outWidth / ratio;
                height = options.outHeight / ratio;
            }
            options.inSampleSize = ratio - 1;

            // override inSampleSize if larger then double the required size
            if (options.inSampleSize == 1 && options.outWidth > widthSize && options.outHeight > heightSize) {
                options.inSampleSize = 2;
            }
        }

        // When no bounds were found, this call still has inJustDecodeBounds set to true.
        fb = ColorSplashState.decodeBitmap(path, uri, resolver, options);
        return fb;
    }
    
    /**
     * When both sizes are non-zero, a bounds-only decode of the resource feeds
     * calculateInSampleSize. A zero size returns default options with no sample size set.
     */
    public static BitmapFactory.Options getResourceOptions(int resId, int width, int height) {
        // Calculate inSampleSize
        BitmapFactory.Options options = new BitmapFactory.Options();
        
        if (width != 0 && height != 0) {
            BitmapFactory.Options optionsView = new BitmapFactory.Options();
            optionsView.inJustDecodeBounds = true;
            BitmapFactory.decodeResource(PSApplication.getInstance().getResources(), resId, optionsView);
            options.inSampleSize = calculateInSampleSize(optionsView, width, height);
        }

        return options;
    }
    
    /**
     * Same as getResourceOptions, except that the bounds come from decoding the file at the path
     * passed as resId.
     */
    public static BitmapFactory.Options getFileOptions(String resId, int width, int height) {
        // Calculate inSampleSize
        BitmapFactory.Options options = new BitmapFactory.Options();
        
        if (width != 0 && height != 0) {
            BitmapFactory.Options optionsView = new BitmapFactory.Options();
            optionsView.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(resId, optionsView);
            options.inSampleSize = calculateInSampleSize(optionsView, width, height);
        }

        return options;
    }
}

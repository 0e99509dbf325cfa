/*
 * Builds a list of vertical two-colour gradients once from the COLORS table, giving row i the id
 * 600 + i. Any of them can then be rendered into a bitmap on demand, reusing the caller's bitmap
 * when it fits. Access goes through a lazily created singleton, so the list is built only on first
 * use.
 */
package com.ixlevia.picframes.texture;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;

import com.ixlevia.picframes.data.GradientTexture;

import java.util.Vector;

/**
 * Makes the gradient backgrounds, ids 600..699.
 */
public final class FrameBitmapLoader {
    public static final int FIRST_GRADIENT_ID = 600;
    /**
     * Each row is {top colour, bottom colour}; the twelve rows give ids 600 to 611.
     */
    private static final int[][] COLORS = {
            {0xFFFFFFFF, 0xFFB0B0B0}, {0xFFFFE0B2, 0xFFFF7043}, {0xFFB3E5FC, 0xFF0277BD},
            {0xFFC8E6C9, 0xFF2E7D32}, {0xFFF8BBD0, 0xFFAD1457}, {0xFFD1C4E9, 0xFF4527A0},
            {0xFFFFF9C4, 0xFFF9A825}, {0xFF424242, 0xFF000000}, {0xFFFFCCBC, 0xFF6D4C41},
            {0xFFB2EBF2, 0xFF00695C}, {0xFFFFFFFF, 0xFFFFC107}, {0xFF90CAF9, 0xFFF48FB1}
    };
    private static FrameBitmapLoader instance;
    private final Vector<GradientTexture> gradients = new Vector<GradientTexture>();

    private FrameBitmapLoader() {
        // Ids come from row position, so reordering the table changes which gradient an id names.
        for (int i = 0; i < COLORS.length; i++) {
            gradients.add(new GradientTexture(FIRST_GRADIENT_ID + i, COLORS[i][0], COLORS[i][1]));
        }
    }

    public static synchronized FrameBitmapLoader getInstance() {
        if (instance == null) {
            instance = new FrameBitmapLoader();
        }
        return instance;
    }

    /**
     * Returns the live vector itself, so a caller's changes to it also change what getGradient
     * finds.
     */
    public final Vector getGradients() {
        return gradients;
    }

    /**
     * The gradient with that id, or null.
     */
    public final GradientTexture getGradient(int id) {
        // A linear search over the twelve entries; an id outside 600..611 returns null.
        for (GradientTexture gradient : gradients) {
            if (gradient.getId() == id) {
                return gradient;
            }
        }
        return null;
    }

    /**
     * Renders gradient id at width x height. When a bitmap of that size is given it is drawn into
     * and returned; otherwise a new bitmap is made. Unknown ids give null.
     */
    public final Bitmap loadFrame(int id, int width, int height, Bitmap target) {
        GradientTexture gradient = getGradient(id);
        // A zero or negative size returns null before any allocation, since createBitmap rejects
        // such sizes.
        if (gradient == null || width <= 0 || height <= 0) {
            return null;
        }
        Bitmap bitmap = target;
        // The target is reused only if it is live, mutable and exactly width x height; otherwise a
        // new bitmap is made and the target is left untouched.
        if (bitmap == null || bitmap.isRecycled() || !bitmap.isMutable()
                || bitmap.getWidth() != width || bitmap.getHeight() != height) {
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        }
        Paint paint = new Paint();
        // The gradient runs down a vertical line from y=0 to y=height, so every row of pixels is
        // one colour; CLAMP holds the end colours beyond that range.
        paint.setShader(new LinearGradient(0, 0, 0, height, gradient.getStartColor(),
                gradient.getEndColor(), Shader.TileMode.CLAMP));
        // Every colour in the table is opaque, so this rectangle fully replaces whatever a reused
        // bitmap held.
        new Canvas(bitmap).drawRect(0, 0, width, height, paint);
        return bitmap;
    }
}

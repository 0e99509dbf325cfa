/*
 * Blends a layer picture into the source pixels on a worker thread. The layer is decoded to fit
 * width by height, turned by its stored orientation, optionally mirrored, and its pixels are
 * copied into resultPixels. Mask ids from 2 up then pass those pixels through a drawable mask via
 * NDKBridge. Finally an NdkFilterTask with code -15 and the parameters blendMode, maskId and level
 * runs synchronously on this thread. Any exception is logged to Crashlytics with the inputs, and
 * the callback receives the source array either way.
 */
package com.ixlevia.photostudio.algorithm;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.text.TextUtils;

import com.ixlevia.photostudio.collage.utils.BitmapDecoder;
import com.ixlevia.photostudio.data.PhotoPath;
import com.ixlevia.photostudio.utils.HackBitmapFactory;
import com.ixlevia.picframes.texture.PhotoOrientation;
import com.ixlevia.photostudiofd.R;
import com.crashlytics.android.Crashlytics;

public final class LayerBlendTask extends ImageTask {
    
    private PhotoPath layer;
    private int blendMode;
    private int maskId;
    private int level;
    private boolean flipHorizontal;
    private boolean flipVertical;

    public LayerBlendTask(int[] sourcePixels, AlgorithmCallback callback,
            int width, int height, PhotoPath layer, int blendMode, int maskId, int level, 
            boolean flipHorizontal, boolean flipVertical) {
        super(sourcePixels, callback, width, height);
        this.layer = layer;
        this.blendMode = blendMode;
        this.maskId = maskId;
        this.level = level;
        this.flipHorizontal = flipHorizontal;
        this.flipVertical = flipVertical;
    }
    
    /**
     * Maps a level step to an offset: 1 and 3 give -20, 7 and 8 give 50, and any other value gives
     * 0 (for example 5 gives 0).
     */
    public static int mapLevelToOffset(int levelProgress) {
        int offset = 0;
        switch(levelProgress) {
            case 1:
                offset = -20;
                break;
            case 3:
                offset = -20;
                break;                
            case 7:
                offset = 50;
                break;
            case 8:
                offset = 50;
                break;
            default: 
                offset = 0;
                break;
        }
        return offset;
    }
    
    @Override
    public final void run() {
        // Records how far the work got, 0 before the native filter and 1 once it is about to run,
        // so a logged exception shows its stage.
        int stage = 0;
        try {
            if (layer != null) {
                Bitmap layerBitmap;
                // An empty layer path gives rotation 0 with no orientation lookup.
                int rotationAngle = TextUtils.isEmpty(layer.getPath()) ? 0
                        : PhotoOrientation.fromPath(layer.getPath()).getRotation();
                // Quarter turns are decoded with swapped sides so the rotated layer is width x height.
                boolean swapSides = rotationAngle % 180 != 0;
                // Example: rotation 90 with width 800 and height 600 requests a 600 by 800 decode,
                // which becomes 800 by 600 after the turn.
                layerBitmap = BitmapDecoder.decodeFitted(layer,  -1, swapSides ? height : width,
                        swapSides ? width : height, false);
                if (!TextUtils.isEmpty(layer.getPath())) {
                    if (rotationAngle != 0) {
                        Matrix matrix = new Matrix();
                        matrix.postRotate(rotationAngle);
                        layerBitmap = Bitmap.createBitmap(layerBitmap, 0, 0,
                                layerBitmap.getWidth(), layerBitmap.getHeight(), matrix, false);
                    }
                }
                // The layer is mirrored as the blend editor shows it.
                if (flipHorizontal || flipVertical) {
                    Matrix matrix = new Matrix();
                    // A scale of -1 on an axis mirrors that axis; createBitmap with the matrix
                    // keeps the result the same size.
                    matrix.preScale(flipHorizontal ? -1 : 1, flipVertical ? -1 : 1);
                    layerBitmap = Bitmap.createBitmap(layerBitmap, 0, 0,
                            layerBitmap.getWidth(), layerBitmap.getHeight(), matrix, false);
                }
                HackBitmapFactory.hackBitmap(layerBitmap);
                try {
                    // resultPixels matches the source length, and the row stride is width;
                    // getPixels throws if the layer bitmap is smaller than width by height, and
                    // the catch below handles that.
                    resultPixels = new int[sourcePixels.length];
                    layerBitmap.getPixels(resultPixels, 0, width, 0, 0, width, height);
                } finally {
                    // Freed in finally so the layer bitmap is released even when getPixels throws.
                    HackBitmapFactory.free(layerBitmap);
                }
            }
            // Mask ids 0 and 1 apply no mask. Ids 2 to 24 pick bm_1 to bm_23 (for example 5 picks
            // bm_4), and any other id keeps bm_1.
            if (maskId != 0 && maskId != 1) {
                int rid = R.drawable.bm_1;
                switch (maskId) {
                    case 2: rid = R.drawable.bm_1; break;
                    case 3: rid = R.drawable.bm_2; break;
                    case 4: rid = R.drawable.bm_3; break;
                    case 5: rid = R.drawable.bm_4; break;
                    case 6: rid = R.drawable.bm_5; break;
                    case 7: rid = R.drawable.bm_6; break;
                    case 8: rid = R.drawable.bm_7; break;
                    case 9: rid = R.drawable.bm_8; break;
                    case 10: rid = R.drawable.bm_9; break;
                    case 11: rid = R.drawable.bm_10; break;
                    case 12: rid = R.drawable.bm_11; break;
                    case 13: rid = R.drawable.bm_12; break;
                    case 14: rid = R.drawable.bm_13; break;
                    case 15: rid = R.drawable.bm_14; break;
                    case 16: rid = R.drawable.bm_15; break;
                    case 17: rid = R.drawable.bm_16; break;
                    case 18: rid = R.drawable.bm_17; break;
                    case 19: rid = R.drawable.bm_18; break;
                    case 20: rid = R.drawable.bm_19; break;
                    case 21: rid = R.drawable.bm_20; break;
                    case 22: rid = R.drawable.bm_21; break;
                    case 23: rid = R.drawable.bm_22; break;
                    case 24: rid = R.drawable.bm_23; break;
                }
                Bitmap textureBitmap = BitmapDecoder.decodeFitted(null, rid, width, height, true);
                HackBitmapFactory.hackBitmap(textureBitmap);
                // The mask is applied to resultPixels, the layer pixels.
                new NDKBridge().applyMask(textureBitmap, resultPixels, width, height);
                HackBitmapFactory.free(textureBitmap);
            }
            stage = 1;
            // No callback is passed because the filter runs inline here, and this task's own
            // callback reports the end.
            NdkFilterTask task = new NdkFilterTask(sourcePixels, null, width, height,
                                    -15, new float[] { blendMode, maskId, level });
            // The layer pixels become the filter's second array beside the source pixels.
            task.setResultPixels(resultPixels);
            task.run();
        } catch (Exception e) {
            // The inputs are attached as keys before the exception is logged, so the report
            // carries them.
            Crashlytics.setInt("w", width);
            Crashlytics.setInt("h", height);
            Crashlytics.setInt("blendMode", blendMode);
            Crashlytics.setInt("maskId", maskId);
            Crashlytics.setInt("level", level);
            Crashlytics.setString("layerPath", String.valueOf(layer));
            Crashlytics.setInt("stage", stage);
            Crashlytics.logException(e);
        }
        // Called after both success and a caught exception, always with the same source array.
        callback.onSizesChanged(sourcePixels);
    }
}

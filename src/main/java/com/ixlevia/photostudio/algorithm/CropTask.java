package com.ixlevia.photostudio.algorithm;

import android.graphics.Bitmap;
import android.graphics.PointF;

import com.ixlevia.photostudio.data.ColorSplashState;

import java.util.Hashtable;

/**
 * Crops sourcePixels to the rectangle between p1 and p2, given as fractions of the target size,
 * and updates targetSize to the crop size.
 */
public final class CropTask extends ImageTask {

    private Hashtable points;
    private PointF startPoint;
    private PointF endPoint;
    private ColorSplashState targetSize;

    public CropTask(int[] sourcePixels, AlgorithmCallback callback,
            int width, int height, ColorSplashState targetSize, Hashtable points) {
        super(sourcePixels, callback, width, height);
        this.points = points;
        this.targetSize = targetSize;
        startPoint = new PointF();
        endPoint = new PointF();
    }

    @Override
    public final void run() {
        // The stored points are copied before scaling, so the recorded fractions stay as they are
        // for a later replay. They are fractions of the picture seen upright, turned here to the
        // picture as stored.
        PointF p1 = (PointF) points.get("p1");
        PointF p2 = (PointF) points.get("p2");
        float[] crop = targetSize.toStored(p1.x, p1.y, p2.x - p1.x, p2.y - p1.y, 1, 1);
        startPoint = new PointF(crop[0], crop[1]);
        endPoint = new PointF(crop[0] + crop[2], crop[1] + crop[3]);
        // For example, p1 (0.25, 0.5) and p2 (0.75, 1.0) on 400x200 give (100,100) to (300,200), a
        // 200x100 crop.
        startPoint.x = targetSize.getWidth() * startPoint.x;
        startPoint.y = targetSize.getHeight() * startPoint.y;
        endPoint.x = targetSize.getWidth() * endPoint.x;
        endPoint.y = targetSize.getHeight() * endPoint.y;

        boolean inputValid = false;
        int iw = (int) (endPoint.x - startPoint.x + 0.5f);
        int ih = (int) (endPoint.y - startPoint.y + 0.5f);
        int bw = targetSize.getWidth();
        int bh = targetSize.getHeight();
        
        // A crop reaching past the right or bottom edge is reported through onTextChanged, and the
        // uncropped pixels are returned.
        if (iw + startPoint.x > targetSize.getWidth()) {
            callback.onTextChanged("Wrong crop input: p1.x=" + startPoint.x +
                    " p2.x=" + endPoint.x + 
                    " dest width=" + targetSize.getWidth() + 
                    " dest height=" + targetSize.getHeight() + 
                    " bw=" + bw + " bh=" + bh);
        } else if (ih + startPoint.y > targetSize.getHeight()) {
            callback.onTextChanged("Wrong crop input: p1.y=" + startPoint.y +
                    " p2.y=" + endPoint.y + 
                    " dest width=" + targetSize.getWidth() + 
                    " dest height=" + targetSize.getHeight() +
                    " bw=" + bw + " bh=" + bh);
        } else {
            inputValid = true;
        }
        if (!inputValid) {
            callback.onSizesChanged(sourcePixels);
            return;
        }

        boolean cropInProgress = true;
        int cropWidth = (int) (endPoint.x - startPoint.x + 0.5f);
        int cropHeight = (int) (endPoint.y - startPoint.y + 0.5f);
        // createBitmap copies the pixels, so getPixels can write the crop into the start of this
        // same array. The array keeps the full image length.
        int[] cropColors = sourcePixels;
        try {
            Bitmap srcBitmap = Bitmap.createBitmap(cropColors, 0, targetSize.getWidth(),
                    targetSize.getWidth(), targetSize.getHeight(),
                    Bitmap.Config.ARGB_8888);
            srcBitmap.getPixels(cropColors, 0, cropWidth, (int) startPoint.x,
                    (int) startPoint.y, cropWidth, cropHeight);
            srcBitmap.recycle();
        } catch (OutOfMemoryError e) {
            // The large array did not fit in the memory. We will try to use the
            // second
            // variant, which does not call getPixels() but accesses the array
            // directly.
            cropInProgress = false;

        }
        // The fallback copies rows straight from sourcePixels, using width as the source row
        // stride.
        if (!cropInProgress) {
            cropColors = new int[cropWidth * cropHeight];
            for (int i = 0; i < cropHeight; i++) {
                int pos = i * cropWidth;
                int skip = (int) ((startPoint.y + i) * width + startPoint.x);
                for (int j = 0; j < cropWidth; j++) {
                    cropColors[pos + j] = sourcePixels[skip + j];
                }
            }
        }
        // This tells the caller the dimensions of the returned array.
        targetSize.setWidth(cropWidth);
        targetSize.setHeight(cropHeight);
        callback.onSizesChanged(cropColors);
    }
}

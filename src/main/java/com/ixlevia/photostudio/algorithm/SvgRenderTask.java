/*
 * Draws a list of SvgCookies onto the source pixels. The pixels are copied into a temporary
 * bitmap, and each entry is rendered in list order. The result is copied back into the same array,
 * and the callback receives it. renderSvg draws from a resource when the id is non-zero, otherwise
 * from the file path, and it turns any exception into false.
 */
package com.ixlevia.photostudio.algorithm;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.ixlevia.photostudio.core.PSApplication;
import com.ixlevia.svgrender.SvgCookies;
import com.ixlevia.svgrender.SvgImageView;

import java.util.Vector;

public final class SvgRenderTask extends ImageTask {
    
    private Vector svgCookiesList;
    
    public SvgRenderTask(int[] sourcePixels, AlgorithmCallback callback,
            int width, int height, Object data) {
        super(sourcePixels, callback, width, height);
        this.svgCookiesList = (Vector) data;
    }
    
    /**
     * Draws the SVG image described by the supplied SvgCookies object 
     * onto the bitmap. Returns false if drawing failed.
     */
    public static boolean renderSvg(Context context, Bitmap bitmap, SvgCookies cookies) {
        try {
            Canvas canvas = new Canvas(bitmap);
            if (cookies.getResourceId() != 0) {
                SvgImageView.drawSvgResource(context, canvas, cookies.getResourceId(), cookies);
            } else {
                SvgImageView.drawSvgFile(canvas, cookies.getFilePath(), cookies);
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }
    
    @Override
    public final void run() {
        try {
            Bitmap tempBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            tempBitmap.setPixels(sourcePixels, 0, width, 0, 0, width, height);
            Context c = PSApplication.getInstance().getApplicationContext();
            for (int i = 0; i < svgCookiesList.size(); i++) {
                // A failed entry only returns false, which is ignored, so later entries are still
                // drawn.
                renderSvg(c, tempBitmap, (SvgCookies) svgCookiesList.elementAt(i));
            }
            tempBitmap.getPixels(sourcePixels, 0, width, 0, 0, width, height);
            tempBitmap.recycle();
        } catch (OutOfMemoryError e) {
        }
        // Reached after an OutOfMemoryError too, passing the source array as it stands.
        callback.onSizesChanged(sourcePixels);
    }
}

/*
 * Paints a frame's colour list onto the source bitmap as solid borders on all four edges and
 * returns that same bitmap. The frame is looked up by id, and its colours and widths are parallel
 * arrays. They are drawn in order, so a later band covers whatever part of an earlier one it
 * overlaps. Any failure is swallowed, and src comes back as drawn so far.
 */
package com.ixlevia.photostudio.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.ixlevia.photostudio.algorithm.AlgorithmCallback;
import com.ixlevia.photostudio.data.Frame;

public final class BorderFrameFilter extends FrameFilter {

    private Frame frame;

    @Override
    public final Bitmap process(int frameId, Bitmap src, Bitmap mask, AlgorithmCallback algorithmCallback) {
        frame = ClipartManager.getInstance().getFrame(frameId);
        try {
            int r[] = frame.getColors();
            int s[] = frame.getWidths();

            int width = src.getWidth();
            int height = src.getHeight();
            // Drawing goes straight into src, so it must be mutable, as Canvas(Bitmap) requires.
            Canvas canvas = new Canvas(src);
 
            Paint p = new Paint();
            int startConst;
            int stopConst;  
            // each color is drawn as a border whose width scales with the shorter side
            for (int i = 0; i < r.length; i++) {
                if (width < height) {
                    // s[i]/150 of the shorter side, at any size: 1000 and a width of 3 give 20 px.
                    startConst = src.getWidth() * s[i] / 150;
                } else {
                    startConst = src.getHeight() * s[i] / 150;
                }
                stopConst = startConst;
                // When the scaled width rounds to zero, the thickness falls back to the number of
                // colours still to draw. With three such colours the bands are 3, 2 and 1 px, so
                // each still shows a 1 px stripe.
                if (startConst == 0) {
                    startConst = r.length - i;
                    stopConst = startConst;
                }
 
                p.setColor(r[i]);
                canvas.drawRect(0, 0, width, stopConst, p);
                canvas.drawRect(0, height - startConst, width, height, p);
 
                canvas.drawRect(0, 0, startConst, height, p);
                canvas.drawRect(width - startConst, 0, width, height, p);
            }
         
        } catch (Exception e) {
        }
        return src;
    }
}

/*
 * Renders filter preview miniatures for ImageViews, using each view's id as the id of the filter
 * to show, and caches them. showMiniature serves a cached miniature, or shows a placeholder and
 * queues a request. A single worker thread waits on this object's monitor and takes one request at
 * a time. It runs an NdkFilterTask synchronously with this loader as callback, and onSizesChanged
 * draws the result and a name band into the miniature. The view is updated on the UI thread, which
 * then clears busy and wakes the worker for the next request. release stops the worker and frees
 * the cached bitmaps.
 */
package com.ixlevia.photostudio.algorithm;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;
import android.view.View;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

import com.ixlevia.photostudio.core.PSApplication;
import com.ixlevia.photostudio.data.Filter;
import com.ixlevia.photostudio.utils.EffectRegistry;
import com.ixlevia.photostudio.utils.HackBitmapFactory;
import com.ixlevia.photostudio.utils.TextEllipsizer;
import com.ixlevia.photostudiofd.R;

import java.util.Collections;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.WeakHashMap;

public final class FilterMiniatureLoader implements AlgorithmCallback, Runnable {
    /**
     * Set by the constructor and cleared by release, so the first getInstance after a release
     * builds a new loader with a new worker thread.
     */
    private static FilterMiniatureLoader instance;
    /**
     * Ids of views whose miniature is queued or in progress. showMiniature skips any id found
     * here, and the id is removed once the miniature is made or the request dropped.
     */
    private Map pendingViews = Collections.synchronizedMap(new WeakHashMap());
    private boolean released = false;
    /**
     * True from just before the worker filters until the UI thread has shown the result. The
     * worker waits while it is set, so only one miniature is in flight.
     */
    boolean busy = false;
    private FilterRequest currentTask;
    private Bitmap placeholderBitmap;
    private Thread worker;
    private Vector<FilterRequest> queue;
    /**
     * Input and output buffers reused across requests, reallocated only when the source's pixel
     * count changes.
     */
    private int[] pixels;
    private int[] resultPixels;
    /**
     * Every miniature request shares these parameters: full strength (a sketch: angle as at the
     * centre, no blur).
     */
    private float[] filterParams = {50.0F, 0.0F};
    private TextPaint textPaint;
    private Paint paint;
    private Resources resources;
    private int miniatureWidth;
    private int miniatureHeight;
    /**
     * Finished miniatures keyed by filter id; showMiniature looks them up by view id.
     */
    Hashtable<Integer, Bitmap> bitmapCache;

    private FilterMiniatureLoader() {
        instance = this;
        bitmapCache = new Hashtable<Integer, Bitmap>();
        placeholderBitmap = BitmapFactory.decodeResource(PSApplication.getInstance().getResources(), R.drawable.filter_empty);
        // The miniature is square, with the dimension minus padding on both sides: 80 px with 5 px
        // padding gives 70.
        int miniatureSize = PSApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.miniature_size) - PSApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.miniature_padding) * 2;

        miniatureWidth = miniatureSize;
        miniatureHeight = miniatureSize;

        queue = new Vector<FilterRequest>();
        resources = PSApplication.getInstance().getResources();
        worker = new Thread(this);
        // The worker starts at once and sleeps until a request is queued and notified.
        worker.start();
        textPaint = new TextPaint();
        paint = new Paint();
        paint.setAntiAlias(true);
    }

    public static FilterMiniatureLoader getInstance() {
        if (instance == null) {
            new FilterMiniatureLoader();
        }
        return instance;
    }

    /**
     * A cached miniature is shown at once, and an id already pending is ignored. Otherwise the
     * placeholder is shown and a request carrying src is queued.
     */
    public final void showMiniature(Bitmap src, ImageView view) {
        if (bitmapCache.containsKey(view.getId())) {
            view.setImageBitmap(bitmapCache.get(view.getId()));
            view.setScaleType(ScaleType.CENTER_INSIDE);
        } else if (!pendingViews.containsKey(view.getId())) {
            pendingViews.put(view.getId(), view);
            view.setImageBitmap(placeholderBitmap);
            view.setScaleType(ScaleType.CENTER_INSIDE);
            Integer filterIndex = view.getId();
            FilterRequest task = new FilterRequest(filterIndex, view, src);
            queue.addElement(task);
            // Wakes the worker only when it is idle; a busy worker is woken by the UI-thread
            // completion in onSizesChanged.
            if (!busy) {
                synchronized (this) {
                    this.notify();
                }
            }
        }
    }

    @Override
    public final void onTextChanged(String msg) {
    }

    @Override
    public final void onSizesChanged(int[] result) {
        // After release, a late result is dropped without drawing.
        if (released) {
            return;
        }

        Bitmap src = currentTask.bitmap;
        final Bitmap miniature = (Bitmap) HackBitmapFactory.alloc(miniatureWidth, miniatureHeight, Config.ARGB_8888);
        Canvas c = new Canvas(miniature);
        // Draws the source-sized pixels from the top-left without alpha; anything past the
        // miniature's size falls outside the canvas.
        c.drawBitmap(result, 0, src.getWidth(), 0, 0, src.getWidth(), src.getHeight(), false, paint);
        Filter filter = EffectRegistry.getInstance().getFilter(currentTask.id);

        textPaint.setTextSize(PSApplication.getInstance().getResources().getDimension(R.dimen.miniature_text_size));
        // Shortens the filter name to fit the component width at the current text size.
        String text = TextEllipsizer.ellipsize(filter.getName(), (int) PSApplication.getInstance().getResources().getDimension(R.dimen.configuration_component_size), textPaint.getTextSize());

        int nameWidth = (int) textPaint.measureText(String.valueOf(text));
        textPaint.setColor(PSApplication.getInstance().getResources().getColor(R.color.miniature_name_background_color));
        // Alpha is set after setColor, because setColor replaces it; 0x5A is 90 of 255, which
        // makes the band translucent.
        textPaint.setAlpha(0x5A);
        int nameHeight = (int) PSApplication.getInstance().getResources().getDimension(R.dimen.miniature_name_background_height);
        c.drawRect(0, miniature.getHeight() - nameHeight, miniature.getWidth(), miniature.getHeight(), textPaint);
        textPaint.setColor(0xFFFFFFFF);

        Rect r = new Rect();
        textPaint.getTextBounds(text, 0, text.length(), r);
        // Resets the bounds' height to the font's full line height, so the offset below does not
        // depend on which glyphs the name contains.
        r.bottom = r.top + (int) (textPaint.descent() - textPaint.ascent());

        // Centres the name: width 70 and name width 40 give x 15.
        float x = (miniature.getWidth() - nameWidth) >> 1;

        final int h = miniature.getHeight();
        int yh = nameHeight - r.height();
        // Places the baseline using the band's spare height yh: h 70, band 20 and text height 14
        // give yh 6 and y 70 - (3 + 6) = 61.
        int y = h - ((yh >> 1) + yh);
        c.drawText(text, x, y, textPaint);

        // The miniature is kept both on the filter and in the cache, under the filter's own id.
        filter.setMiniature(miniature);
        bitmapCache.put(filter.getId(), miniature);
        Integer i = currentTask.id;
        // The id leaves pendingViews before delivery, so a later showMiniature for it uses the
        // cache.
        pendingViews.remove(currentTask.id);

        if (i != null && i.equals(currentTask.id)) {

            final ImageView view = currentTask.view;

            ((Activity) currentTask.view.getContext()).runOnUiThread(new Runnable() {

                @Override
                public final void run() {
                    view.setImageBitmap(miniature);
                    view.setScaleType(ScaleType.CENTER_INSIDE);
                    if (view.getVisibility() == View.VISIBLE) {
                        view.invalidate();
                    }
                    // busy is cleared and the worker woken only after the view has its bitmap, so
                    // the next request waits until this one is shown.
                    busy = false;
                    synchronized (FilterMiniatureLoader.this) {
                        FilterMiniatureLoader.this.notify();
                    }
                }
            });
        }
    }

    /**
     * Sets released to end the worker's loops and notifies it in case it is waiting. Queued
     * requests are dropped, and each cached bitmap is freed through HackBitmapFactory.
     */
    public final void release() {
        instance = null;
        released = true;
        pendingViews.clear();
        pixels = null;
        resultPixels = null;
        queue.clear();
        synchronized (this) {
            this.notify();
        }

        if (bitmapCache != null) {
            Set<Integer> keys = bitmapCache.keySet();

            for (Integer i : keys) {
                Bitmap b = bitmapCache.get(i);
                if (b != null) {
                    HackBitmapFactory.free(b);
                }
            }
            bitmapCache.clear();
        }
    }

    @Override
    public final void run() {
        while (!released) {
            synchronized (this) {
                // Sleeps while nothing is queued or a result is still on its way to the UI thread.
                // showMiniature, the UI completion and release all notify.
                while (!released && (queue.size() == 0 || busy)) {
                    try {
                        this.wait();
                    } catch (InterruptedException ex) {
                    }
                }
            }

            if (released) {
                break;
            }

            if (queue.size() != 0) {
                currentTask = queue.elementAt(0);
                queue.removeElementAt(0);
                final Filter filter = EffectRegistry.getInstance().getFilter(currentTask.id);
                // An empty filter is not run: its own bitmap is shown and cached on the UI thread.
                // busy stays false, so the next request starts at once.
                if (filter.isEmptyFilter()) {
                    pendingViews.remove(currentTask.id);
                    final ImageView view = currentTask.view;
                    ((Activity) currentTask.view.getContext()).runOnUiThread(new Runnable() {

                        @Override
                        public final void run() {
                            Bitmap miniature = filter.getBitmap();
                            // With no bitmap, nothing is shown or cached and the view keeps the
                            // placeholder.
                            if (miniature != null) {
                                HackBitmapFactory.hackBitmap(miniature);
                                view.setImageBitmap(miniature);
                                view.setScaleType(ScaleType.CENTER_INSIDE);
                                view.invalidate();
                                bitmapCache.put(filter.getId(), miniature);
                            }
                        }
                    });
                    continue;
                }
                Bitmap src = currentTask.bitmap;

                // A recycled source can't be read, so the request is dropped and its id freed; a
                // later call can queue it again.
                if (src.isRecycled()) {
                    pendingViews.remove(currentTask.id);
                    continue;
                }

                int w = src.getWidth();
                int h = src.getHeight();
                int n = w * h;

                // Reallocates both buffers only on a size change; for example, a 60 by 60 source
                // needs 3600 ints.
                if (pixels == null || pixels.length != n) {
                    pixels = new int[n];
                    resultPixels = new int[n];
                }

                // Copies the source into the input buffer, one row of w pixels at a time.
                src.getPixels(pixels, 0, w, 0, 0, w, h);
                // busy is set before the call because task.run() filters synchronously on this
                // thread, and onSizesChanged runs here too.
                busy = true;
                // The request id is the native filter id, and every request uses the shared
                // filterParams.
                ImageTask task = new NdkFilterTask(pixels, this, w, h, currentTask.id, filterParams);
                task.setResultPixels(resultPixels);
                task.run();
            }
        }

        // Reached only after release; the placeholder is recycled once the worker has left its
        // loop.
        placeholderBitmap.recycle();
    }
}

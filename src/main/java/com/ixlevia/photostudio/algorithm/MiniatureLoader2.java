/*
 * Renders square template miniatures on one background thread and delivers them to image views
 * through the UI thread. loadMiniature shows cached bitmaps at once; otherwise it queues a request
 * and wakes the worker. The worker takes requests in order. For a template that already has a
 * thumbnail it posts a fallback runnable; otherwise it draws a new bitmap and posts a
 * MiniatureApplyRunnable. Only one render is in flight at a time: rendering stays true until that
 * runnable clears it and notifies this object, on which the worker waits.
 */
package com.ixlevia.photostudio.algorithm;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.widget.ImageView;

import com.ixlevia.photostudio.core.PSApplication;
import com.ixlevia.photostudio.data.TextEditorTemplate;
import com.ixlevia.photostudio.utils.HackBitmapFactory;
import com.ixlevia.photostudio.utils.TextEditorTemplates;
import com.ixlevia.photostudiofd.R;
import com.ixlevia.svgrender.SvgCookies;
import com.ixlevia.svgrender.SvgImageView;

import java.util.Collections;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;
import java.util.WeakHashMap;

public final class MiniatureLoader2 implements Runnable {

    /**
     * Maps each view to its requested index, with weak keys. While a view is pending, further
     * requests for the same index are ignored.
     */
    private Map pendingViews = Collections.synchronizedMap(new WeakHashMap());
    private static MiniatureLoader2 instance;
    /**
     * FIFO of MiniatureRequest2: loadMiniature appends and the worker removes from index 0.
     */
    private Vector requestQueue;
    private Thread workerThread;
    private boolean stopRequested = false;
    TextEditorTemplates templateStore;
    /**
     * Maps a template id to its finished miniature; MiniatureApplyRunnable fills it and
     * loadMiniature reads it.
     */
    Hashtable bitmapCache;
    /**
     * True from the start of a render until it is applied or discarded; the worker takes no
     * request while it is set.
     */
    boolean rendering = false;
    private int backgroundColor;
    private int miniatureHeight;
    private int miniatureWidth;
    /**
     * The request being handled; MiniatureApplyRunnable reads its templateId on the UI thread.
     */
    MiniatureRequest2 currentRequest;

    private MiniatureLoader2() {
        instance = this;
        // Miniatures are square: the miniature size minus padding on both sides, e.g. 100 px with
        // 8 px padding gives 84 x 84.
        miniatureHeight = PSApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.miniature_size) - PSApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.miniature_padding) * 2;
        miniatureWidth = miniatureHeight;
        backgroundColor = PSApplication.getInstance().getResources().getColor(R.color.background);
        requestQueue = new Vector();
        workerThread = new Thread(this);
        workerThread.start();
        templateStore = TextEditorTemplates.getInstance();
        bitmapCache = new Hashtable();
    }

    public static MiniatureLoader2 getInstance() {
        if (instance == null) {
            instance = new MiniatureLoader2();
        }
        return instance;
    }

    /**
     * A repeat call for the same view and index while still pending queues nothing. The worker is
     * notified only when idle, because a running render notifies on completion through
     * MiniatureApplyRunnable.
     */
    public void loadMiniature(int index, ImageView imageView) {

        if (bitmapCache.containsKey(index)) {
            imageView.setImageBitmap((Bitmap) bitmapCache.get(index));
        } else {
            TextEditorTemplate style = templateStore.getTemplate(index);

            if (!Integer.valueOf(index).equals(pendingViews.get(imageView))) {
                pendingViews.put(imageView, index);
                imageView.setScaleType(ImageView.ScaleType.CENTER);
                MiniatureRequest2 request = new MiniatureRequest2(style, imageView);
                requestQueue.addElement(request);
                if (!rendering) {
                    synchronized (this) {
                        notify();
                    }
                }
            }
        }
    }

    /**
     * Drops the view's pending entry if the view still asks for this request's template, as
     * MiniatureLoader.releaseView does; a view reused for another template keeps its entry.
     */
    private boolean releaseView(MiniatureRequest2 request) {
        // Locks the synchronized map itself, so the read and the remove happen as one step against
        // other calls on the map.
        synchronized (pendingViews) {
            if (!Integer.valueOf(request.templateId).equals(pendingViews.get(request.imageView))) {
                return false;
            }
            pendingViews.remove(request.imageView);
            return true;
        }
    }

    public void run() {
        rendering = false;
        while (!stopRequested) {
            synchronized (this) {
                // Waits until there is work and no render is in flight; an interrupt only repeats
                // the check.
                while (requestQueue.size() == 0 || rendering) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                    }
                }
            }
            if (stopRequested) {
                break;
            } else {
                currentRequest = (MiniatureRequest2) requestQueue.elementAt(0);
                requestQueue.removeElementAt(0);
                TextEditorTemplate cachedStyle = templateStore.getTemplate(currentRequest.templateId);
                // template already has a miniature, no rendering needed
                if ((cachedStyle != null) && cachedStyle.hasThumbnail()) {
                    // On this path rendering is left untouched, so the loop goes straight on to
                    // the next request.
                    if (releaseView(currentRequest)) {
                        ((Activity) currentRequest.imageView.getContext()).runOnUiThread(new MiniatureFallbackRunnable(this, cachedStyle, currentRequest.imageView));
                    }
                } else {
                    rendering = true;
                    if (stopRequested) {
                        break;
                    }
                    // The bitmap is filled with the background colour even without a template, so
                    // an unknown id still yields a plain miniature.
                    Bitmap bitmap = HackBitmapFactory.alloc(miniatureWidth, miniatureHeight, Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(bitmap);
                    canvas.drawColor(backgroundColor);
                    if (cachedStyle != null) {
                        SvgCookies cookies = new SvgCookies();
                        cookies.setColor(0xffa5a5a5);
                        // The SVG drawable is looked up by a name built from the template id, e.g.
                        // id 7 gives txt_mask_7.
                        int id = PSApplication.getInstance().getResources().getIdentifier(String.format("com.ixlevia.photostudiofd:drawable/txt_mask_%1$s", Integer.toString(currentRequest.templateId)), null, null);
                        SvgImageView.drawSvgResource(PSApplication.getInstance().getApplicationContext(), canvas, id, cookies);
                    }
                    // Only a view still waiting for this template gets the bitmap; the runnable
                    // then clears rendering and wakes this thread.
                    if (releaseView(currentRequest)) {
                        ((Activity) currentRequest.imageView.getContext()).runOnUiThread(new MiniatureApplyRunnable(this, bitmap, currentRequest.imageView, currentRequest.templateId));
                    } else {
                        // No runnable clears rendering for a reused view, so it is cleared here.
                        rendering = false;
                    }
                }
            }
        }
    }
}

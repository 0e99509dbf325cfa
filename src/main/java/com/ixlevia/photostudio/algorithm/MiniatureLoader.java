/*
 * Singleton that renders collage template miniatures one at a time on its own worker thread.
 * loadMiniature serves a cached bitmap at once, or records the view's wanted template in
 * pendingViews and queues a MiniatureRequest, waking the worker. The worker hands templates that
 * are already cached to CachedMiniatureUpdater on the UI thread. Otherwise it draws the template's
 * SVG layers into a new bitmap and posts a runnable that shows it, stores it as the preview and in
 * bitmapCache, then clears busy and notifies. busy keeps the worker waiting until that runnable
 * has run, so one render is in flight at a time.
 */
package com.ixlevia.photostudio.algorithm;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.widget.ImageView;

import com.ixlevia.photostudio.core.PSApplication;
import com.ixlevia.photostudio.data.CollageTemplate;
import com.ixlevia.photostudio.utils.CollageTemplateStore;
import com.ixlevia.photostudio.utils.HackBitmapFactory;
import com.ixlevia.photostudiofd.R;
import com.ixlevia.svgrender.SvgCookies;
import com.ixlevia.svgrender.SvgImageView;

import java.util.Collections;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;
import java.util.WeakHashMap;

public final class MiniatureLoader implements Runnable {

    /**
     * Maps each view to the latest template id asked for it. Weak keys let dropped views go, and
     * the map is synchronized because both threads touch it.
     */
    private Map pendingViews = Collections.synchronizedMap(new WeakHashMap());
    CollageTemplateStore templateStore;
    private int miniatureSize;
    private int bitmapSize;
    private int backgroundColor;
    private boolean stopped = false;
    private Thread worker;
    private Vector queue;
    private Resources resources;
    boolean busy = false;
    MiniatureRequest currentTask;
    Hashtable bitmapCache;
    private static MiniatureLoader instance;
    
    private MiniatureLoader() {
        instance = this;
        resources = PSApplication.getInstance().getResources();
        // Drawable size is the miniature dimension minus padding on both sides; for example 100
        // with padding 10 gives 80.
        miniatureSize = PSApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.miniature_size)
                      - PSApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.miniature_padding) * 2;
        bitmapSize = miniatureSize;
        backgroundColor = PSApplication.getInstance().getResources().getColor(R.color.background);
        queue = new Vector();
        worker = new Thread(this);
        worker.start();
        templateStore = CollageTemplateStore.getInstance();
        bitmapCache = new Hashtable();
    }
    
    /**
     * The first call builds the loader; the constructor itself stores the instance and starts the
     * worker.
     */
    public static MiniatureLoader getInstance() {
        if (instance == null) {
            new MiniatureLoader();
        }
        return instance;
    }
    
    /**
     * Returns the id now recorded for the view and removes the entry only if it still matches this
     * request. Example: a view asked for 4 then 7; request 4 gets 7 back and the entry stays.
     */
    private Integer releaseView(MiniatureRequest task) {
        synchronized (pendingViews) {
            Integer id = (Integer) pendingViews.get(task.view);
            if (task.templateId.equals(id)) {
                pendingViews.remove(task.view);
            }
            return id;
        }
    }
    
    /**
     * Queues a rendering task for the collage and sets the provided image view to display it.
     */
    public final void loadMiniature(int templateId, ImageView imageView) {
        if (bitmapCache.containsKey(templateId)) {
            imageView.setImageBitmap((Bitmap) bitmapCache.get(templateId));
        } else {
            // A view that is already pending for the same template id is not queued again.
            Object previousId = pendingViews.put(imageView, templateId);
            // put returns the previous id; an equal id means this view's request is already
            // queued.
            if (!Integer.valueOf(templateId).equals(previousId)) {
                imageView.setScaleType(ImageView.ScaleType.CENTER);
                // an id without a template (the collage's "no shape") is drawn as an empty miniature
                MiniatureRequest task = new MiniatureRequest(templateId, imageView);
                this.queue.addElement(task);
                // While busy, the UI runnable's notify wakes the worker instead.
                if (!this.busy) {
                    synchronized(this) {
                        this.notify();
                    }
                }
            }
        }
    }
    
    @Override
    public final void run() {
        busy = false;
        while(true) {
            if (stopped) {
                return;
            }
            synchronized(this) {
                // Waits while the queue is empty or a render is still being shown; interrupts are
                // ignored and the condition is checked again.
                while (this.queue.size() == 0 || busy) {
                    try {
                        this.wait();
                    } catch (InterruptedException e) { }
                }
            }
            if (stopped) {
                return;
            }
            // Requests are taken in the order they were queued.
            currentTask = (MiniatureRequest) this.queue.elementAt(0);
            this.queue.removeElementAt(0);
            
            CollageTemplate template = 
                templateStore.getTemplate(currentTask.templateId.intValue());
            
            // Cached templates skip rendering and never set busy, so the loop moves straight on.
            if (template != null && template.isCached()) {
                releaseView(currentTask);
                final CollageTemplate layout = template;
                final ImageView view = currentTask.view;
                ((Activity) currentTask.view.getContext()).runOnUiThread(new CachedMiniatureUpdater(this, layout, view));
                continue;
            }
            
            // Set before drawing so the worker waits until the UI runnable below clears it.
            busy = true;
            
            if (stopped) {
                return;
            }
            

            final Bitmap bitmap = HackBitmapFactory.alloc(bitmapSize, miniatureSize, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(bitmap);
            c.drawColor(backgroundColor);
            
            if (template != null) {
                // A single-layer template is drawn in fixed grey; with several layers, each is
                // drawn white with that layer's alpha.
                if (template.getLayerCount() == 1) {
                    SvgCookies cookies = new SvgCookies();
                    final int HARD_COLOR = 0xFFA5A5A5;
                    cookies.setColor(HARD_COLOR);
                    int rid = template.getResourceId(0);
                    SvgImageView.drawSvgResource(PSApplication.getInstance().getApplicationContext(), c, rid, cookies);                    
                } else {
                    int layerCount = template.getLayerCount();
                    for (int i = 0; i < layerCount; i++) {
                        int rid = template.getResourceId(i);
                        int color = CollageRenderTask.withAlpha(0xffffffff, template.getAlpha(i));
                        SvgCookies cookies = new SvgCookies();
                        cookies.setColor(color);
                        SvgImageView.drawSvgResource(PSApplication.getInstance().getApplicationContext(), c, rid, cookies);
                    }
                }
            }
            
            final Integer newTemplateId = releaseView(currentTask);

            // the view may have been reused for another template meanwhile
            if (newTemplateId != null && newTemplateId.equals(currentTask.templateId)) {
                final ImageView view = currentTask.view;
                ((Activity) currentTask.view.getContext()).runOnUiThread(new Runnable() {
                    public final void run() {
                        CollageTemplate layout = templateStore.getTemplate(currentTask.templateId.intValue());
                        if (layout != null) {
                            layout.setPreview(bitmap);
                        }
                        view.getWidth();
                        view.setImageBitmap(bitmap);
                        view.invalidate();
                        // Clearing busy and notifying on the UI thread lets the worker take the
                        // next request.
                        busy = false;
                        bitmapCache.put(newTemplateId, bitmap);
                        synchronized(MiniatureLoader.this) {
                            MiniatureLoader.this.notify();
                        }
                    }
                });
            } else {
                // No runnable clears busy for a reused view, so it is cleared here.
                busy = false;
            }
        }        
    }       
}

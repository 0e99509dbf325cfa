/*
 * Renders effect preview thumbnails on one background worker thread. requestMiniature, called with
 * a view whose id is an effect id, either serves a cached bitmap or shows a placeholder, queues
 * the view in pendingViews and wakes the worker. run takes the head of the queue, reuses an
 * effect's existing miniature, or copies the shared grey source bitmap into sourcePixels and runs
 * an NdkFilterTask with this object as its callback. onSizesChanged takes the filtered pixels,
 * adds a name strip, caches the bitmap under the effect id, posts it to the view on the UI thread
 * and then calls wakeWorker. The busy flag keeps the worker waiting until that happens, so
 * effectId and the two pixel buffers serve one request at a time; release stops the thread and
 * frees the cached bitmaps.
 */
package com.ixlevia.photostudio.utils;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.widget.ImageView;

import com.ixlevia.photostudio.algorithm.AlgorithmCallback;
import com.ixlevia.photostudio.algorithm.ImageTask;
import com.ixlevia.photostudio.algorithm.NdkFilterTask;
import com.ixlevia.photostudio.core.PSApplication;
import com.ixlevia.photostudio.data.Effect;
import com.ixlevia.photostudio.visual.components.CustomElementView;
import com.ixlevia.photostudiofd.R;

import java.util.Hashtable;
import java.util.Set;
import java.util.Vector;

/**
* Create miniatures for effects
 */
public final class EffectMiniatureLoader implements AlgorithmCallback, Runnable {
	// maximum miniature size
    private int miniatureSize;
    /**
     * Height of each composed result bitmap, set equal to miniatureSize; onSizesChanged declares a
     * local of the same name, so it reads this field as this.miniatureHeight.
     */
    private int miniatureHeight;

    // this is a source bitmap for processing
	// will be used for all miniatures
	private Bitmap miniatureBitmap;
	
	/**
	 * Pixel size of the source bitmap, fixed at construction; it sets the length of both pixel
	 * buffers and the stride used to read them.
	 */
	private int miniatureWidthPx;
	private int miniatureHeightPx;
	
	// used to sync views with effects in callback
	private int effectId;
	
	// TODO: compare others variants (HashMap etc)
	// map of ImageViews IDs to view objects
	private Hashtable viewsById = new Hashtable();

	// this is cache for miniatures bitmaps
	Hashtable miniatureCache;

	// source pixels array
	private int[] sourcePixels;
	// result pixels array
	private int[] resultPixels;

	// view array for pending requests
	private Vector pendingViews;
	
	/**
	 * stopped ends the worker loop and busy holds the worker while a filter result is pending;
	 * both are volatile because the UI thread writes them and the worker reads them.
	 */
	private Thread workerThread;
	private volatile boolean stopped = false;
	private volatile boolean busy = false;
	
	/**
	 * The same single parameter is passed to every NdkFilterTask, whatever the effect.
	 */
	private float[] filterParams = new float[]{50};
	
	/**
	 * Placeholder shown from the moment a view is queued until its miniature arrives.
	 */
	private Bitmap emptyBitmap;

    private Paint textPaint;

	/**
	 * The constructor assigns instance itself and starts the worker, which blocks in run until the
	 * first request.
	 */
	private EffectMiniatureLoader() {
		instance = this;

		miniatureCache = new Hashtable();

        int size = PSApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.miniature_size);
        int padding = PSApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.miniature_padding);
        // Padding is removed on both sides, e.g. a size of 100 with a padding of 10 gives 80.
        miniatureSize = size - 2 * padding;
        miniatureHeight = miniatureSize;

		// An opaque dark grey square is the common input for every effect's miniature.
		Bitmap bitmap = Bitmap.createBitmap(miniatureSize, miniatureSize, Bitmap.Config.ARGB_4444);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawARGB(255, 56, 57, 56);		
		miniatureBitmap = bitmap;
		
		miniatureWidthPx = miniatureBitmap.getWidth();
		miniatureHeightPx = miniatureBitmap.getHeight();
		
		// One int per pixel, e.g. 80 by 80 gives 6400 ints in each buffer.
		int n = miniatureWidthPx * miniatureHeightPx;
		
		sourcePixels = new int[n];
		resultPixels = new int[n];

		pendingViews = new Vector();
        workerThread = new Thread(this);
		workerThread.start();

		emptyBitmap = BitmapFactory.decodeResource(PSApplication.getInstance().getResources(), R.drawable.filter_empty);

        textPaint = new Paint();
	}
	
	private static EffectMiniatureLoader instance;
	
	public static EffectMiniatureLoader getInstance() {
		if (instance == null) {
			// The constructor sets instance, so the new object is not stored here.
			new EffectMiniatureLoader();
		}
		return instance;
	}
	
	/**
	 * Request miniature processing,
	 * either for this view it will be posted result
	 * @param paramImageView
	 */
	public void requestMiniature(ImageView paramImageView) {
		// Hits rely on the view id matching the effect id, since entries are stored under
		// effect.getId().
		if (miniatureCache.containsKey(paramImageView.getId())) {
            ((CustomElementView) paramImageView).setMiniature((Bitmap) miniatureCache.get(paramImageView.getId()));
		}
		else {
			// An id stays in viewsById until release, so a view id already queued or already
			// handled is not queued again; ids that never get a miniature also return here.
			if (viewsById.containsKey(paramImageView.getId())) {
				// already was requested
				return;
			}
			
			// it's new request
			viewsById.put(paramImageView.getId(), paramImageView);
			paramImageView.setImageBitmap(emptyBitmap);
			paramImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			pendingViews.addElement(paramImageView);
			
			// notify needs the monitor; while busy it is skipped because the worker would wait
			// again anyway.
			synchronized(this) {
				if (!busy) {
					notify();
				}
			}			
		}
	}
	
	@Override
	public void onTextChanged(String paramString) {
		
	}

	// TODO: optimize this, use "static object"-like cache for buffer image
	
	@Override
	public void onSizesChanged(int[] paramArrayOfInt) {
		// After release a late result is dropped, and the worker is not woken.
		if (stopped) {
			return;
		}
		
		int miniatureWidth = miniatureBitmap.getWidth();
		int miniatureHeight  = miniatureBitmap.getHeight();
		
		Bitmap result = HackBitmapFactory.alloc(miniatureSize, this.miniatureHeight, Bitmap.Config.ARGB_4444);
		
		// Centers the filtered image in the result, e.g. 80 by 80 in 80 by 80 gives offsets of 0.
		int offsetX = result.getWidth() / 2 - miniatureWidth / 2;
		int offsetY = result.getHeight() / 2 - miniatureHeight / 2;

		// At 240 dpi the image moves up by a dimension resource; a negative offset is clamped to 0
		// just below.
		if (PSApplication.getInstance().getResources().getDisplayMetrics().densityDpi == 240) {
            offsetY -= PSApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.noise_top_padding_correction);
        }

		if (offsetX < 0) offsetX = 0;
		if (offsetY < 0) offsetY = 0;
		
		// An offset that would push the image past the result edge falls back to 0, and the copied
		// width and height are clipped to the result.
		result.setPixels(paramArrayOfInt, 0, miniatureWidth,
					offsetX + miniatureWidth > miniatureSize ? 0 : offsetX,
				    offsetY + miniatureHeight > this.miniatureHeight ? 0 : offsetY,
				    Math.min(miniatureWidth, miniatureSize),
				    Math.min(miniatureHeight, this.miniatureHeight)
				    );

        Canvas canvas = new Canvas(result);
		// effectId is the field run set for the request being filtered, which ties this result to
		// its effect.
		Effect effect = FrameManager.getInstance().getEffect(effectId);

        // The label drawn on the miniature is the effect's name.
        String effectName = effect.getName();

        textPaint.setTextSize(PSApplication.getInstance().getResources().getDimension(R.dimen.miniature_text_size));
        // The name is shortened to fit the width of configuration_component_size at the current
        // text size.
        effectName = TextEllipsizer.ellipsize(effectName,
                (int) PSApplication.getInstance().getResources().getDimension(R.dimen.configuration_component_size), textPaint.getTextSize());
        int textWidth = (int) textPaint.measureText(String.valueOf(effectName));

        // Draws a translucent band (alpha 90 of 255) across the bottom of the miniature behind the
        // name.
        textPaint.setColor(PSApplication.getInstance().getResources().getColor(R.color.miniature_name_background_color));
        textPaint.setAlpha(90);
        int backgroundHeight = (int) PSApplication.getInstance().getResources().getDimension(R.dimen.miniature_name_background_height);
        canvas.drawRect(0, result.getHeight() - backgroundHeight, result.getWidth(), result.getHeight(), textPaint);

        textPaint.setColor(Color.WHITE);
        Rect bounds = new Rect();
        textPaint.getTextBounds(effectName, 0, effectName.length(), bounds);
        // The text height becomes the full font line height (descent minus ascent) instead of the
        // tight glyph bounds.
        bounds.bottom = bounds.top + (int) (textPaint.descent() - textPaint.ascent());

        // x centers the text; y is the height minus 1.5 times the spare band space, e.g. height
        // 80, band 20, text 12 gives 80 - 4 - 8 = 68.
        canvas.drawText(effectName, (result.getWidth() - textWidth) / 2,
                result.getHeight() - (backgroundHeight - bounds.height()) / 2 - (backgroundHeight - bounds.height()),
                textPaint);

		// Storing the bitmap on the Effect makes later requests for it take the hasMiniature
		// branch in run.
		effect.setMiniature(result);
        miniatureCache.put(effect.getId(), result);
		
		// The view can be missing once release has cleared the map; then the worker is woken
		// directly.
		final CustomElementView view = (CustomElementView) viewsById.get(effectId);
		if (view != null) {
            // post result into UI thread
            final Bitmap bmp = result;
 			((Activity)view.getContext()).runOnUiThread(new Runnable() {
				public void run() {
					view.setMiniature(bmp);
					view.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
					view.invalidate();
                    
                    // Waking only after the view is updated keeps the next filter from starting
                    // before this result is shown.
                    wakeWorker();
				}
			});
		}
		else {
            wakeWorker();
        }
	}

	/**
	 * To finalize internal objects to
	 * prevent memory leaks
	 */
	public void release() {
		// Clearing instance makes the next getInstance build a new loader with its own worker
		// thread.
		instance = null;
		stopped = true;
		pendingViews.clear();
		viewsById.clear();
		
		// help to GC this
		sourcePixels = null;
		resultPixels = null;

        // resume in worker thread if sleeping
		synchronized(this) {
			// Wakes a worker blocked in wait so it sees stopped and leaves its loop.
			notify();
		}

        // Each cached bitmap is passed to HackBitmapFactory.free before the cache is emptied.
        if (miniatureCache != null) {
            for (Integer effectId : (Set<Integer>) miniatureCache.keySet()) {
                Bitmap picture = (Bitmap) miniatureCache.get(effectId);
                if (picture != null) {
                    HackBitmapFactory.free(picture);
                }
            }
            miniatureCache.clear();
        }
	}
	
	public void wakeWorker() {
		// Clears busy and notifies, letting the worker take the next queued view.
		busy = false;
		if (!busy) {
			synchronized(this) {
				notify();
			}
		}
	}

	@Override
	public void run() {
		busy = false;
		while (!stopped) {
			synchronized(this) {
				// The condition is checked again after each wake, so a notify with an empty queue
				// or while busy sends the worker back to wait.
				while (!stopped && (pendingViews.size() == 0 || busy)) {
					try {
						wait();
					} catch (InterruptedException e) {
					}
				}
			}
			
			// release sets stopped and notifies, so the worker leaves the loop here.
			if (stopped) {
				break;
			}
			
			final ImageView imageView = (ImageView) pendingViews.elementAt(0);
			// effectId is set before filtering so onSizesChanged knows which effect the pixels
			// belong to.
			effectId = imageView.getId();

			// remove head
			pendingViews.removeElementAt(0);

			final Effect effect = FrameManager.getInstance().getEffect(effectId);
			// These two ids get no miniature; the loop goes on without setting busy.
			if (effectId == R.id.more_frames || effectId == R.id.download_addon) {
				continue;
			}
	
			// An effect that already has a miniature skips filtering; its bitmap is handed to the
			// view on the UI thread and cached there.
			if (effect.hasMiniature()) {
				final CustomElementView view = (CustomElementView) viewsById.get(effectId);
				if (view != null) {
					((Activity)view.getContext()).runOnUiThread(new Runnable() {
						public void run() {
							Bitmap picture = effect.getMiniature();
                            if (picture != null) {
                                HackBitmapFactory.hackBitmap(picture);

                                view.setMiniature(picture);
                                view.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                                view.invalidate();
                                miniatureCache.put(effect.getId(), picture);
                            }
						}
					});
				}
				continue;
			}

			// sourcePixels is refilled from the grey source bitmap for each request.
			miniatureBitmap.getPixels(sourcePixels, 0, miniatureWidthPx, 0, 0, miniatureWidthPx, miniatureHeightPx);

			// busy is set before the task runs, so views queued meanwhile wait for wakeWorker.
			busy = true;
			
			// The task gets the shared buffers and reports back through this object's
			// AlgorithmCallback methods.
			ImageTask localNdkEffectTask = new NdkFilterTask(sourcePixels, this, miniatureWidthPx, miniatureHeightPx, effectId, filterParams);
			localNdkEffectTask.setResultPixels(resultPixels);
			
			localNdkEffectTask.run();
		}
		
		// ok, we are stopped, clean worker to keep memory

		emptyBitmap.recycle();
		// Only the worker recycles the source and placeholder bitmaps, after it has left the loop.
		emptyBitmap = null;
		
		miniatureBitmap.recycle();
		miniatureBitmap = null;
	}

}

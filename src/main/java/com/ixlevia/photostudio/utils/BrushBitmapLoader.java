/*
 * A singleton that supplies brush preview bitmaps to views whose id is a brush id. loadBitmapInto
 * serves a bitmap already in bitmapsById or the brush's own preview. Otherwise it shows a
 * placeholder and queues the view. A worker thread waits on the loader's monitor, renders each
 * queued brush, stores the result on the brush and in the table, and posts it to the view on the
 * UI thread. pendingViews and bitmapsById are shared between the caller's thread and the worker,
 * and release stops the worker and frees the cached bitmaps.
 */
package com.ixlevia.photostudio.utils;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.widget.ImageView;

import com.ixlevia.photostudio.core.PSApplication;
import com.ixlevia.photostudio.data.Brush;
import com.ixlevia.photostudio.visual.components.CustomElementView;
import com.ixlevia.photostudiofd.R;

import java.util.Hashtable;
import java.util.Vector;

// Job: create brushes bitmaps and store them in hashtable
// BrushBitmapLoader is singleton
public final class BrushBitmapLoader implements Runnable {
	
	private static BrushBitmapLoader instance;
	
	private Thread worker;
	private Bitmap emptyBitmap;
	private Vector pendingViews;
	private boolean stopped;
	
	private Hashtable bitmapsById;

	public static BrushBitmapLoader getInstance() {
		if (instance == null) {
			instance = new BrushBitmapLoader();
		}
		
		return instance;
	}
	
	// Marks the loader stopped, wakes the worker and frees all cached bitmaps
	public void release() {
		// Clearing the static reference makes the next getInstance build a new loader with its own
		// worker thread.
		instance = null;
		stopped = true;
		pendingViews.clear();
		
		// notify needs the same monitor that run() waits on; without it, a worker idle in wait()
		// would never see stopped.
		synchronized(this) {
			notify();
		}
		
		synchronized(bitmapsById) {
			for(Object key : bitmapsById.keySet()) {
				Bitmap bmp = (Bitmap) bitmapsById.get(key);
				
				if (bmp != null) {
					HackBitmapFactory.free(bmp);
				}
			}
		}
		
		bitmapsById.clear();
	}
	
	private BrushBitmapLoader() {
		bitmapsById = new Hashtable();
		pendingViews = new Vector();
		worker = new Thread(this);
		// This placeholder is shown while a preview renders, and run() recycles it when the worker
		// exits.
		emptyBitmap = BitmapFactory.decodeResource(PSApplication.getInstance().getResources(), R.drawable.filter_empty);
		
		worker.start();
	}
	
	public void loadBitmapInto(final ImageView imageView) {
		// The view id doubles as the brush id, both as the key into bitmapsById and for BrushStore
		// lookups.
		if (bitmapsById.containsKey(imageView.getId())) {
			((CustomElementView) imageView).setMiniature((Bitmap) bitmapsById.get(imageView.getId()));
		} else if (BrushStore.getInstance().getBrush(imageView.getId()).hasPreview()) {
	    	// test for null 
	    	Bitmap bmp = BrushStore.getInstance().getBrush(imageView.getId()).getPreview();
	    	if (bmp != null) {
	    		((CustomElementView) imageView).setMiniature(bmp);
	    		bitmapsById.put(imageView.getId(), bmp);
	    		HackBitmapFactory.hackBitmap(bmp);
	    	}
		} else {
			((CustomElementView) imageView).setMiniature(emptyBitmap);
			imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			
			// The view waits here until the worker renders its brush; notify under the monitor
			// wakes a worker parked in wait().
			pendingViews.addElement(imageView);
			synchronized(this) {
				notify();
			}
		}
	}

	public void run() {
		while(!stopped) {
			
			synchronized(this) {
				// The condition is re-checked after each wakeup, so a spurious wakeup or an early
				// notify sends the worker back to wait until the queue has a view or the loader
				// stops.
				while(pendingViews.size() == 0 && !stopped) {
					try {
						wait();
					} catch (InterruptedException e) {}
				}
			}
			
			if (stopped) {
				break;
			}
			
			
			// Only the head is read here; it is removed after rendering, so views added in the
			// meantime stay queued behind it.
			final CustomElementView imageView = (CustomElementView)pendingViews.elementAt(0);
			final int id = imageView.getId();
			
			final Brush brush = BrushStore.getInstance().getBrush(id);
			// The shared Brush object is given a fixed opaque colour before rendering, and that
			// colour stays on the brush afterwards.
			brush.setColor(0xFFFDECDF);
    		// Passing false fills the background with the component background colour instead of
    		// leaving it transparent.
    		final Bitmap brushBitmap = createBrushBitmap(brush, false);
    		brush.setPreview(brushBitmap);
    		HackBitmapFactory.hackBitmap(brushBitmap);
			
    		bitmapsById.put(imageView.getId(), brushBitmap);
			
    		// The queue may have been cleared by release() meanwhile
    		if (!pendingViews.isEmpty()) {
        		pendingViews.remove(0);
        		
    			((Activity)imageView.getContext()).runOnUiThread(new Runnable() {
    				@Override
    				public void run() {
    					imageView.setMiniature(brushBitmap);
    					imageView.invalidate();
    				}
    			});
    		}
		}
		
		// This runs once the loop ends after release(), so the placeholder is recycled on the
		// worker thread.
		emptyBitmap.recycle();
		emptyBitmap = null;
	}
	
	
	/**
	 * A brush with a custom bitmap is scaled to a square whose side is its size truncated to int.
	 * Any other brush becomes a circle of diameter brushSize, centred on a BITMAP_SIZE square and
	 * blurred with radius 8 when soft.
	 */
	public static Bitmap createBrushBitmap(Brush brush, boolean displayTransparency) {
		Canvas c;
		Paint p = new Paint();
		p.setAntiAlias(true);
		Bitmap bitmap;
		float brushSize = brush.getSize();

		if (brush.getCustomBitmap() != null) {
			bitmap = Bitmap.createScaledBitmap(brush.getCustomBitmap(), (int) brush.getSize(), (int) brushSize, false);

		} else {
			if (brush.isSoft()) {
				p.setMaskFilter(new BlurMaskFilter(8, BlurMaskFilter.Blur.NORMAL));
				// A soft circle whose size plus the blur radius passes the bitmap edge is shrunk
				// by 16, the blur on both sides. For example, a size of BITMAP_SIZE draws a
				// diameter of BITMAP_SIZE minus 16.
				if (brushSize + 8 > Brush.BITMAP_SIZE) {
					brushSize -= 16;
				}
			}
			bitmap = Bitmap.createBitmap((int) Brush.BITMAP_SIZE, (int) Brush.BITMAP_SIZE, Bitmap.Config.ARGB_8888);
			if (!displayTransparency) {
				bitmap.eraseColor(PSApplication.getInstance().getResources().getColor(R.color.component_background));
			}
			c = new Canvas(bitmap);

			p.setColor(brush.getColor());
			c.drawCircle(Brush.BITMAP_SIZE / 2, Brush.BITMAP_SIZE / 2, brushSize / 2, p);
		}

		return bitmap;
	}
	
}

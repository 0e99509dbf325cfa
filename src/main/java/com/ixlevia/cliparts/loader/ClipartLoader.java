package com.ixlevia.cliparts.loader;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.ixlevia.cliparts.data.ClipartItem;
import com.ixlevia.cliparts.utils.ClipartManager;
import com.ixlevia.photostudio.core.PSApplication;
import com.ixlevia.photostudiofd.R;
import com.ixlevia.svgrender.SvgCookies;
import com.ixlevia.svgrender.SvgImageView;

import java.util.Vector;

/**
 * Thumbnails of stickers. A view's id is the id of the sticker it shows; the sticker's SVG is
 * rendered on a worker thread, kept as the sticker's icon and set on the view, unless the view was
 * bound to another sticker meanwhile.
 */
public final class ClipartLoader implements Runnable {
    private static ClipartLoader instance;

    private final Vector queue = new Vector();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final int miniatureSize;
    private final int backgroundColor;

    private ClipartLoader() {
        int size = PSApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.cliparts_icon_size);
        if (PSApplication.isLargeScreen()) {
            size = (int) (size * 1.5f);
        }
        miniatureSize = size;
        backgroundColor = PSApplication.getInstance().getResources().getColor(R.color.background);
        Thread worker = new Thread(this);
        worker.setDaemon(true);
        worker.start();
    }

    public static synchronized ClipartLoader getInstance() {
        if (instance == null) {
            instance = new ClipartLoader();
        }
        return instance;
    }

    /**
     * The side of a thumbnail in pixels.
     */
    public int getMiniatureSize() {
        return miniatureSize;
    }

    /**
     * Ties the view to the sticker of its current id; a thumbnail made for an earlier id is not
     * shown in it.
     */
    public void bind(ImageView view) {
        view.setTag(R.id.clipart_view, Integer.valueOf(view.getId()));
    }

    /**
     * Shows the sticker's thumbnail in the view, rendering it first when it has none yet.
     */
    public void loadMiniature(ImageView view) {
        ClipartItem item = ClipartManager.getInstance().getClipart(view.getId());
        if (item == null) {
            return;
        }
        view.setTag(R.id.clipart_view, Integer.valueOf(view.getId()));
        Bitmap icon = item.getIcon();
        if (icon != null && !icon.isRecycled()) {
            view.setImageBitmap(icon);
            return;
        }
        synchronized (this) {
            queue.addElement(view);
            notify();
        }
    }

    public void run() {
        while (true) {
            final ImageView view;
            synchronized (this) {
                while (queue.isEmpty()) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                view = (ImageView) queue.remove(0);
            }
            final Object id = view.getTag(R.id.clipart_view);
            ClipartItem item = id == null ? null : ClipartManager.getInstance().getClipart(((Integer) id).intValue());
            if (item == null) {
                continue;
            }
            Bitmap icon = Bitmap.createBitmap(miniatureSize, miniatureSize, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(icon);
            canvas.drawColor(backgroundColor);
            try {
                if (item.getResourceId() != 0) {
                    SvgImageView.drawSvgResource(PSApplication.getInstance(), canvas, item.getResourceId(), new SvgCookies());
                } else {
                    SvgImageView.drawSvgFile(canvas, item.getPath(), new SvgCookies());
                }
            } catch (Exception e) {
                continue;
            }
            item.setIcon(icon);
            final Bitmap shown = item.getIcon();
            handler.post(new Runnable() {
                public void run() {
                    if (id.equals(view.getTag(R.id.clipart_view))) {
                        view.setImageBitmap(shown);
                    }
                }
            });
        }
    }
}

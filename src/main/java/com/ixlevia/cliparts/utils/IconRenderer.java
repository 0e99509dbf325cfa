/*
 * Renders clipart icons on one background thread that the constructor starts. Callers enqueue
 * items, and the thread waits on this object while the queue is empty. It takes items in FIFO
 * order, draws each into a square bitmap filled with the background color, and hands the bitmap to
 * the item through setIcon. stop sets a flag and wakes the thread, which then exits without
 * draining the queue.
 */
package com.ixlevia.cliparts.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.ixlevia.cliparts.data.ClipartItem;
import com.ixlevia.photostudio.core.PSApplication;
import com.ixlevia.photostudio.utils.HackBitmapFactory;
import com.ixlevia.photostudiofd.R;
import com.ixlevia.svgrender.SvgCookies;
import com.ixlevia.svgrender.SvgImageView;

import java.util.Vector;

public final class IconRenderer
  implements Runnable
{
  private boolean stopped;
  private Vector queue;
  private int iconSize;
  private int backgroundColor;

  public IconRenderer()
  {
    this.queue = new Vector();
    this.iconSize = PSApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.cliparts_icon_size);

    if (PSApplication.isLargeScreen()) {
      // Large screens get 1.5 times the size, e.g. 64 px becomes 96.
      this.iconSize = ((int)(this.iconSize * 1.5F));
    }

    this.backgroundColor = PSApplication.getInstance().getResources().getColor(R.color.background);
    new Thread(this).start();
  }

  public final void stop() {
    this.stopped = true;
    synchronized (this) {
      notify();
    }
  }

  public final void enqueue(ClipartItem clipart)
  {
    // After stop, new items are ignored.
    if (!this.stopped) {
      this.queue.addElement(clipart);
      synchronized (this) {
        notify();
      }
    }
  }

  public final void run() {
    while (!this.stopped)
    {
      synchronized (this) {
        // Rechecks the condition after each wake-up or interrupt, so a notify that arrives while
        // the queue is still empty sends the thread back to waiting.
        while (this.queue.size() == 0 && !this.stopped)
          try {
            wait();
          } catch (InterruptedException localInterruptedException) {
          }
      }
      if (this.stopped) {
        return;
      }
      ClipartItem clipart = (ClipartItem)this.queue.elementAt(0);
      this.queue.removeElementAt(0);

      Bitmap icon = HackBitmapFactory.alloc(this.iconSize, this.iconSize, Bitmap.Config.ARGB_8888);

      Canvas canvas = new Canvas(icon);
      canvas.drawColor(this.backgroundColor);
      SvgCookies cookies = new SvgCookies();
      cookies.setColor(-5921371);
      try {
        // A non-zero resource id selects the bundled resource; otherwise the file at the item's
        // path is drawn.
        if (clipart.getResourceId() != 0) {
          SvgImageView.drawSvgResource(PSApplication.getInstance(), canvas, clipart.getResourceId(), cookies);
        } else {
          SvgImageView.drawSvgFile(canvas, clipart.getPath(), cookies);
        }
        // An exception while drawing skips setIcon, so a failed render sets no icon and the loop
        // moves on to the next item.
        clipart.setIcon(icon);
      }
      catch (Exception localException)
      {
      }
      HackBitmapFactory.free(icon);
    }
  }
}

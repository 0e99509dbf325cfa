/*
 * Wraps one bitmap with a reference count and a persistence flag. releaseRef lowers the count and,
 * on reaching zero, recycles the bitmap and returns true so the cache can drop the entry.
 */
package com.ixlevia.photostudio.utils;

import android.graphics.Bitmap;

public final class BitmapCacheEntry
{
  private boolean persistent;
  private int refCount;
  private Bitmap bitmap;

  final void recycleBitmap()
  {
    if ((this.bitmap != null) && (!this.bitmap.isRecycled()))
    {
      this.bitmap.recycle();
      // After this, getBitmap returns null rather than a recycled bitmap.
      this.bitmap = null;
    }
  }

  public final boolean isPersistent()
  {
    return this.persistent;
  }

  public final Bitmap getBitmap()
  {
    return this.bitmap;
  }

  public final boolean releaseRef()
  {
    boolean released = false;
    this.refCount -= 1;
    // Only the exact step to zero recycles; a count already at zero goes to -1 and returns false.
    if (this.refCount == 0)
    {
      recycleBitmap();
      released = true;
    }

    return released;
  }

  /**
   * Whether the cached photo is taller than wide.
   */
  public final boolean isPortrait()
  {
    return (this.bitmap != null) && (this.bitmap.getHeight() > this.bitmap.getWidth());
  }
}

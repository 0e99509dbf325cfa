/*
 * Keeps one process-wide on-disk bitmap cache, which the static initializer opens after deleting
 * an older cache directory. The static get, put, remove and clear methods all forward to that
 * cache, and each one does nothing, or returns null, while the field is null.
 */
package com.ixlevia.monitor.newpicture.service;

import android.graphics.Bitmap;

import com.ixlevia.photostudio.core.PSApplication;
import com.ixlevia.photostudio.utils.BitmapCache2;
import com.ixlevia.photostudio.utils.FileIOTools;

import java.io.File;

public final class PictureBitmapCache {
  private static BitmapCache2 cache;
  
  static {
    try {
      File oldCacheDir = BitmapCache2.getCacheDir(PSApplication.getInstance(), "pwbitmaps2");
      if (oldCacheDir.exists()) 
        FileIOTools.DeleteRecursive(oldCacheDir);
    }
    catch(Exception e) {}
    File cacheDIR = BitmapCache2.getCacheDir(PSApplication.getInstance(), "pwbitmaps3");
    cache = BitmapCache2.open(PSApplication.getInstance(), cacheDIR, 0x7fffffffL);
  }

  public static Bitmap getBitmap(String key) {
    return cache != null ? cache.get(key) : null;
  }

  public static void clearCache() {
    if (cache != null)
      cache.clear();
  }

  public static void putBitmap(String key, Bitmap bitmap) {
    // The first bitmap stored under a key wins, so later puts for that key and null bitmaps are
    // dropped.
    if (cache != null && !cache.contains(key) && bitmap != null) 
    {
      cache.put(key, bitmap);
    }
  }

  public static void removeBitmap(String key) {
    if (cache != null)
      cache.remove(BitmapCache2.getCacheDir(PSApplication.getInstance(), "pwbitmaps3"), key);
  }

}

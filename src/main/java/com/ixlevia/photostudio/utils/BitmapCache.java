/*
 * Keeps reference-counted bitmap entries in one static map keyed by string, and every caller in
 * the process shares it. A lookup returns null when the key is null or absent. release drops one
 * reference and removes the entry once releaseRef reports its bitmap recycled. releaseAll recycles
 * every entry's bitmap and then empties the map.
 */
package com.ixlevia.photostudio.utils;

import android.graphics.Bitmap;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public final class BitmapCache
{
  private static final Map cache = new LinkedHashMap();
  
  public static void init()
  {
  }
  
  public static void releaseAll()
  {
    if (!cache.isEmpty())
    {
      Iterator iterator = cache.entrySet().iterator();

      while (iterator.hasNext())
      {
        BitmapCacheEntry entry = (BitmapCacheEntry)((Map.Entry)iterator.next()).getValue();

        if (entry != null)
          entry.recycleBitmap();
      }

      // The map is cleared after the loop because removing entries inside the entrySet iteration,
      // other than through the iterator, would throw ConcurrentModificationException.
      cache.clear();
    }
   
  }

  public static boolean isBitmapValid(String key) {
    Bitmap bitmap = getBitmap(key);
    // A recycled bitmap can no longer be drawn, so an entry that is present but recycled also
    // counts as invalid.
    return (bitmap != null) && (!bitmap.isRecycled());
  }

  public static Bitmap getBitmap(String key) {
    Bitmap bitmap = null;
    
    if (key != null)
    {
      BitmapCacheEntry entry = (BitmapCacheEntry)cache.get(key);
      if (entry != null)
        bitmap = entry.getBitmap();
     
      
    }
    
    return bitmap;
  }

  public static BitmapCacheEntry getEntry(String key) {
    BitmapCacheEntry  entry = null;

    if (key != null) {
      entry = (BitmapCacheEntry)cache.get(key);

    }


    return entry;
  }
  
  public static void release(String key)
  {
    if (key != null)
    {
      BitmapCacheEntry entry = (BitmapCacheEntry)cache.get(key);

      if (entry != null) {
        boolean recycled = entry.releaseRef();

        if (recycled)
        {
          cache.remove(key);
        }
      }
    }
  }

}

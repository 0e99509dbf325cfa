/*
 * Data a photo grid reads: count, per-position path and bitmap, path lookup and item width.
 */
package com.ixlevia.multiselection.components;

import android.graphics.Bitmap;

public interface PictureSource {
  int getItemWidth(int padding);
  int getCount();
  String getPath(int position);
  Bitmap getBitmap(int position);
  int indexOfPath(String path);
}

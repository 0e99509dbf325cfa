package com.ixlevia.monitor.newpicture.monitor;

/**
 * Told when a picture appears in or disappears from a watched folder.
 */
public interface PictureChangeListener {
  void onPictureAdded();

  void onPictureRemoved();
}

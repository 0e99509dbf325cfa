/*
 * Callback for something being dismissed.
 */
package com.ixlevia.photostudio.collage.components;

public interface Dismissible {
  void onDismiss();
}

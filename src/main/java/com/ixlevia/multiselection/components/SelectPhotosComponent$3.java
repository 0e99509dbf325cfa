/*
 * Runnable that loadFolderPictures posts to the UI thread to refresh the fragment whenever a new
 * folder appears.
 */
package com.ixlevia.multiselection.components;

final class SelectPhotosComponent$3 implements Runnable {

  SelectPhotosComponent$3(SelectPhotosComponent photosComponent) {
    component = photosComponent;
  }

  public final void run() {
    component.refreshFragment();
  }

  final SelectPhotosComponent component;
  
}

/*
 * ScrollView holding a single PhotoGridLayout, which setPictures creates and replaces. Every other
 * method delegates to that layout, so setPictures must have run first.
 */
package com.ixlevia.multiselection.components;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ScrollView;

public class PictureGridContainer extends ScrollView {
  private PhotoGridLayout adapter;
  
  private Context context;
  
  public PictureGridContainer(Context context) {
    super(context);
    this.context = context;
  }

  public PictureGridContainer(Context context, AttributeSet attrs) {
    super(context, attrs);
    this.context = context;
  }

  public PictureGridContainer(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    this.context = context;
  }
  
  public final int getItemCount() {
    return adapter.getPhotoCount();
  }
  
  public final void setPictures(PictureSource dicmPictureAdapter, SelectionProvider activity) {
    removeAllViews();
    adapter = new PhotoGridLayout(context, dicmPictureAdapter);
    // -1 is MATCH_PARENT, so the layout fills the scroll view's width and height.
    adapter.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));
    adapter.setSelectionListener(activity);
    addView(adapter);
  }
  
  /**
   * Removes the photo for this path from the grid, and SelectPhotosComponent.removePhoto relies on
   * this.
   */
  public final void addPath(String path) {
    adapter.removePhoto(path);
  }
  
  public final void refreshPictures() {
    // Called after a path joins the selection, passing the layout's current photo count.
    adapter.addPhoto(adapter.getPhotoCount());
  }
  
  public final void clearSelection() {
    adapter.disableDrag();
  }
  
  public final void notifyDataChanged() {
    adapter.releaseResources();
  }
  
}

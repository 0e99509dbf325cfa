/*
 * Fragment that lists the image folders in a grid through a FolderAdapter built from getImageMap.
 * calculateItemSize rebuilds that adapter when the folder count changes and then asks for a new
 * layout.
 */
package com.ixlevia.multiselection.components;

import android.annotation.TargetApi;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.ixlevia.photostudiofd.R;

import java.util.LinkedHashMap;

@TargetApi(Build.VERSION_CODES.HONEYCOMB) 
public class SelectionPhotoFragment extends BaseSelectionFragment {
  
  /**
   * The camera's folder, listed first among the folders.
   */
  final String getSpecialFolderName() {
    return android.os.Environment.DIRECTORY_DCIM;
  }

  public final void calculateItemSize() {
    // E.g. a map that grew from 3 to 4 folders during loading no longer matches the adapter's 3
    // items, so the adapter is rebuilt, while an unchanged count only triggers a new layout.
    if (gridView.getAdapter() == null || gridView.getAdapter() != null && gridView.getAdapter().getCount() != getImageMap().size()) {
      updateAdapter(getImageMap());
    }
    gridView.getParent().requestLayout();
  }
  @Override 
  public final View onCreateView(LayoutInflater inflater, ViewGroup container, android.os.Bundle savedInstanceState) {

    View retView = inflater.inflate(R.layout.selection_photo_activity, null);
    gridView = (GridView) retView.findViewById(R.id.grid);
    // The false and true arguments keep images loading while scrolling and pause loading only
    // during flings.
    gridView.setOnScrollListener(new com.nostra13.universalimageloader.core.listener.PauseOnScrollListener(getImageLoader(), false, true));
    updateAdapter(getImageMap());
    return retView;
  }
  
  private void updateAdapter(LinkedHashMap imageMap) {
    if (imageMap != null) {
      FolderAdapter adapter = new FolderAdapter(this, getImageMap());
      gridView.setAdapter(adapter);
      setupGridColumns(gridView);
    }
  }
}

/*
 * Picker panel for choosing several photos. init inflates the layout, configures the shared image
 * loader, starts PhotosLoadTask and sets up a grid of chosen photos whose height the user drags
 * through a separator. The chosen paths live in selectedPaths, which is handed to the preview
 * fragment, and addPhoto and removePhoto keep that list, the grid and the fragment in step.
 * showFolderFragment and showPreviewFragment swap the folder list and a folder preview in one
 * container, and confirmSelection ends the activity with the list as its result.
 */
package com.ixlevia.multiselection.components;

import com.nostra13.universalimageloader.core.ImageLoader;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.ixlevia.photostudio.core.PSApplication;
import com.ixlevia.photostudiofd.R;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class SelectPhotosComponent extends LinearLayout {
  private ComponentPhotoSource pictureAdapter;
  /**
   * Maps each folder path to its image paths, keyed in the order each folder first appears, which
   * follows the newest-first query.
   */
  LinkedHashMap folderPictures;
  public static final String TAG = SelectPhotosComponent.class.getSimpleName();
  
  public SelectPhotosComponent(Context context) {
    super(context);
    this.context = context;
    init();
  }

  public SelectPhotosComponent(Context context, AttributeSet attrs) {
    super(context, attrs);
    this.context = context;
    init();
  }

  public SelectPhotosComponent(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    this.context = context;
    init();
  }
  
  private ImageLoader imageLoader;
  private DisplayImageOptions imageOptions;
  
  /**
   * Chosen paths in the order they were selected; this list is given to each new preview fragment.
   */
  ArrayList selectedPaths;
  private boolean pickerOpen;
  PictureGridContainer picturesContainer;
  RelativeLayout separator;
  /**
   * Height kept free below the grid when bounding the separator drag.
   */
  int componentSize;
  Context context;
  /**
   * Drag state: the down Y in separator coordinates, the movement summed since the down event, the
   * grid height fixed at the last release, and the height of one row.
   */
  int touchStartY;
  int currentHeight;
  int dragOffset;
  int defaultHeight;
  
  /**
   * Loads all images from the media store grouped by their folders
   */
  final void loadFolderPictures() {
    long startTime = System.currentTimeMillis();
    String[] projection = {"_data", "_id"};
    if (Looper.myLooper() == null) {
      Looper.prepare();
    }
    android.support.v4.content.CursorLoader cursorLoader = new android.support.v4.content.CursorLoader(context);
    cursorLoader.setUri(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
    cursorLoader.setProjection(projection);
    cursorLoader.setSortOrder("datetaken DESC");
    Cursor cursor = cursorLoader.loadInBackground();
    folderPictures = new LinkedHashMap();
    String lastFolder = "";
    for (int index = 0; index < cursor.getCount(); index++) {
      cursor.moveToPosition(index);
      String path = cursor.getString(cursor.getColumnIndex("_data"));
      List pathSegments = Uri.parse(path).getPathSegments();
      // The folder key joins every segment except the last, each with a leading slash, e.g.
      // /storage/emulated/0/DCIM/Camera/a.jpg gives /storage/emulated/0/DCIM/Camera, while a bare
      // file name gives the empty key.
      StringBuilder folder = new StringBuilder();
      for (int segment = 0; segment < pathSegments.size() - 1; segment++) {
        folder.append("/" + (String) pathSegments.get(segment));
      }
      List folderPaths = (List) folderPictures.get(folder.toString());
      if (folderPaths == null) {
        folderPaths = new ArrayList();
      }
      folderPaths.add(path);
      // The list is put back after adding, and re-putting an existing key keeps its place in the
      // LinkedHashMap order.
      folderPictures.put(folder.toString(), folderPaths);
      // refresh the folders list each time a new folder appears
      if (!lastFolder.equals(folder.toString())) {
        // Only the previous row is compared, so a folder that reappears after another one triggers
        // a refresh again, because rows are ordered by date and not by folder.
        lastFolder = folder.toString();
        ((Activity) context).runOnUiThread(new Thread(new SelectPhotosComponent$3(this)));
      }
    }
    cursor.close();
    System.out.println("Load data time = " + (System.currentTimeMillis() - startTime));
  }
  
  /**
   * Init the component, load photos and add them to the grid
   */
  private void init() {
    componentSize = getResources().getDimensionPixelSize(R.dimen.configuration_component_size);
    LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    View view = inflater.inflate(R.layout.select_photos_layout, null);
    // The inflated view is added first so that the findViewById calls below can reach the grid and
    // the separator inside it. The loader configuration that follows caps the memory cache at
    // three quarters of the heap, e.g. 192 MB of a 256 MB heap, limited to Integer.MAX_VALUE so
    // the int cast cannot overflow.
    addView(view);
    //init image loader config before we use it
    com.nostra13.universalimageloader.core.ImageLoaderConfiguration uIL_config = new com.nostra13.universalimageloader.core.ImageLoaderConfiguration.Builder(PSApplication.getInstance().getApplicationContext()).threadPoolSize(8).denyCacheImageMultipleSizesInMemory().writeDebugLogs().memoryCacheSize((int) Math.min(Runtime.getRuntime().maxMemory() * 3 / 4, Integer.MAX_VALUE)).build();
    
    //init options
    imageOptions = new DisplayImageOptions.Builder()
    .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
    .cacheInMemory(true)
    .bitmapConfig(Bitmap.Config.RGB_565)
    .cacheOnDisk(true)
    .resetViewBeforeLoading(true).build();
    
    //init imageLoader
    ImageLoader.getInstance().init(uIL_config);
    //execute to load photos
    new PhotosLoadTask(this).execute();
    
    
    selectedPaths = new ArrayList();
    pictureAdapter = new ComponentPhotoSource(this, getContext());
    
    //init grid with loaded photos
    picturesContainer = (PictureGridContainer) findViewById(R.id.pictures_container);
    // Height of one grid row, which the release handling uses both as the row height and as the
    // snapping threshold.
    defaultHeight = PhotoGridLayout.calcItemSize((Activity) context);
    // The hosting context must be a SelectionProvider here, and a FragmentActivity for the
    // fragment methods, or the casts fail.
    picturesContainer.setPictures(pictureAdapter, (SelectionProvider) getContext());
    
    //add touch handling to the separator
    separator = (RelativeLayout) findViewById(R.id.selected_photos_separator);
    separator.setOnTouchListener(new OnTouchListener() {
      
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
          //get touch down y coordinate to check later if the user extended or decreased the grid
          case MotionEvent.ACTION_DOWN: {
            touchStartY = (int) event.getY();
            dragOffset = 0;
            break;
          }
          // Each move adds its distance from the down Y to dragOffset, so the tentative height is
          // currentHeight plus dragOffset.
          case MotionEvent.ACTION_MOVE: {
            //calculate offset of y coordinates
            dragOffset += (int) event.getY() - touchStartY;
            // The resize applies when the new height is positive and the separator plus twice its
            // margin stays above the parent bottom minus componentSize, or when an over-tall grid
            // shrinks while its separator sits at that limit. E.g. with bottom 1000, componentSize
            // 200, separator 40 and margin 16, a height of 700 fits (756 < 800) but 760 does not.
            int margin = getResources().getDimensionPixelSize(R.dimen.mix_files_separator_size) * 2;
            //if scroll bounds are ok with the grid size
            if((currentHeight + dragOffset > 0 && currentHeight + dragOffset + separator.getHeight() + margin < ((RelativeLayout) picturesContainer.getParent()).getBottom() - componentSize) ||
                // if the grid was extended and scroll or pics in grid changed its size
                (currentHeight + dragOffset < picturesContainer.getLayoutParams().height && separator.getBottom() >= ((RelativeLayout) picturesContainer.getParent()).getBottom() - componentSize)) {
              //set grid new size and refresh grid 
              RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, currentHeight + dragOffset);
              picturesContainer.setLayoutParams(params);
              refreshFragment();
            }
          }
          break;
          case MotionEvent.ACTION_UP: {
            
            //three results of user actions:
            
            //1: if grid is lower than one row and was dragged up - then collapse it
            if (picturesContainer.getLayoutParams().height < defaultHeight && dragOffset < 0) {
              collapsePicker();
            }            
            //2: if separator was dragged down close to the bottom - then extend size to the bottom of current holder
            if (((RelativeLayout) picturesContainer.getParent()).getBottom() - componentSize - (picturesContainer.getLayoutParams().height + separator.getHeight()) < defaultHeight && dragOffset > 0) {
              // E.g. with parent bottom 1000, componentSize 200 and separator 40, a 500 px grid
              // leaves 260 px, so with 300 px rows a downward drag snaps it to 1000 - 240 = 760.
              int componentSize2 = (((RelativeLayout) picturesContainer.getParent()).getBottom() - (separator.getHeight() + componentSize));
              RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, componentSize2);
              picturesContainer.setLayoutParams(params);
              //refresh grid size
              refreshFragment();
            }
            //3: if grid is higher than its rows - then shrink it to the rows height
            int rows = (int) Math.ceil((double) picturesContainer.getItemCount() / PhotoGridLayout.columnCount);
            // E.g. 7 photos in 3 columns need 3 rows, so with 300 px rows any height above 900
            // shrinks to 900, and with no photos the grid shrinks to 0. This check runs after the
            // snap above and can undo it.
            int gridHeight = rows * defaultHeight;
            if (picturesContainer.getLayoutParams().height > gridHeight) {
              RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, gridHeight);
              picturesContainer.setLayoutParams(params);
              refreshFragment();
            }
            
            // Fixing the final height here makes the next drag start from it.
            currentHeight = picturesContainer.getLayoutParams().height;
            scrollToBottom();
          }
          break;
          default:
            break;
        }
        // Consuming every event keeps the rest of the gesture coming to the separator.
        return true;
      }
      
    });
  }
  
  /**
   * Method scrolls grid to the end pointing to the next added item
   */
  final void scrollToBottom() {
    // Posted so the scroll runs after the queued layout pass from a height change, once the new
    // bottom is known.
    picturesContainer.post(new Runnable() {
      @Override 
      public final void run() {
        picturesContainer.fullScroll(ScrollView.FOCUS_DOWN);
      }
    });
  }
  
  /**
   * Collapse grid to 0 size
   */
  final void collapsePicker() {
    currentHeight = 0;
    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, currentHeight);
    picturesContainer.setLayoutParams(params);
    refreshFragment();
  }
  
  public final ImageLoader getImageLoader() {
    return imageLoader;
  }
  
  /**
   * Start photo preview fragment for the given folder
   */
  public final void showPreviewFragment(String folderPath) {
    android.support.v4.app.FragmentManager fm = ((FragmentActivity) getContext()).getSupportFragmentManager();
    android.support.v4.app.FragmentTransaction ft = fm.beginTransaction();
    // pickerOpen is set on both paths, and only resetPicker clears it.
    pickerOpen = true;
    // check if fragment has already exists
    SelectPhotosFragment fragment = (SelectPhotosFragment) fm.findFragmentByTag(SelectPhotosFragment.class.getSimpleName());
    // For the same folder, the existing fragment is shown again and the step goes on the back
    // stack. For any other folder, a new fragment replaces the old one and the step does not go on
    // the back stack.
    if (fragment != null && folderPath.equals(fragment.getFolderPath())) {
      // just restore fragment if it exists
      ft.show(fragment);
      ft.addToBackStack(SelectPhotosFragment.class.getSimpleName());
    } else {
      if (fragment != null) {
        ft.remove(fragment);
      }
      
      // create and add preview fragment if the fragment doesn't exist and we want to show another folder to user
      fragment = new SelectPhotosFragment();
      fragment.setFolderPath(folderPath);
      fragment.setSelectedPaths(selectedPaths);
      ft.replace(R.id.selected_photos_container, fragment, SelectPhotosFragment.class.getSimpleName());
    }
    ft.commit();
  }

  public final DisplayImageOptions getImageOptions() {
    return imageOptions;
  }

  /**
   * Method adds new photo to the grid
   */
  public final void addPhoto(String path) {
    // This is checked before the path is added, so it fires only for the first selection: a grid
    // shorter than one row grows to exactly one row so the photo is visible.
    if (selectedPaths.size() == 0 && picturesContainer.getLayoutParams().height < defaultHeight) {
      currentHeight = defaultHeight;
      RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, currentHeight);
      picturesContainer.setLayoutParams(params);
    }
    // The list is updated first so the grid refresh sees the new path, and scrolling last brings
    // the new item into view.
    addPath(path);
    picturesContainer.refreshPictures();
    picturesContainer.forceLayout();
    refreshFragment();
    scrollToBottom();
  }

  public final LinkedHashMap getFolderPictures() {
    return folderPictures;
  }
  
  public final void addPath(String path) {
    selectedPaths.add(path);
  }
  
  /**
   * Method finishes the activity and returns list of selected paths
   */
  public final void confirmSelection() {
    ArrayList paths = selectedPaths;
    Intent intent = new Intent();
    // ArrayList is Serializable, so the list travels under this key as a serializable extra to the
    // caller's onActivityResult.
    intent.putExtra("SELECTED_PHOTOS_URL_LIST_KEY", paths);
    ((Activity) getContext()).setResult(Activity.RESULT_OK, intent);
    ((Activity) getContext()).finish();
  }
  
  public final void removePhoto(String path) {
    // PictureGridContainer.addPath removes this path's photo from the grid.
    picturesContainer.addPath(path);
    // remove(Object) drops only the first equal entry, so a path added twice stays selected once.
    selectedPaths.remove(path);
    picturesContainer.forceLayout();
    //refresh preview fragment
    Fragment fragment = ((FragmentActivity) getContext()).getSupportFragmentManager().findFragmentById(R.id.selected_photos_container);
    if (fragment instanceof SelectPhotosFragment) {
      ((SelectPhotosFragment) fragment).unselectImage(path);
    }
    if (selectedPaths.isEmpty()) {
      collapsePicker();
    }
    refreshFragment();
  }
  
  public final void refreshFragment() {
    // Checks whichever fragment currently fills the container, and with no fragment or another
    // type nothing happens.
    Fragment fragment = ((FragmentActivity) getContext()).getSupportFragmentManager().findFragmentById(R.id.selected_photos_container);
    if (fragment instanceof SelectPhotosFragment) {
      ((SelectPhotosFragment) fragment).refreshViews();
    } else if (fragment instanceof SelectionPhotoFragment) {
      ((SelectionPhotoFragment) fragment).calculateItemSize();
    }
  }
  
  /**
   * Show fragment with folders list
   */
  public final void showFolderFragment() {
    android.support.v4.app.FragmentManager fm = ((FragmentActivity) getContext()).getSupportFragmentManager();
    android.support.v4.app.FragmentTransaction ft = fm.beginTransaction();
    SelectPhotosFragment f = (SelectPhotosFragment) fm.findFragmentByTag(SelectPhotosFragment.class.getSimpleName());
    // The preview fragment is removed in its own committed transaction, and because a committed
    // FragmentTransaction cannot be committed again, a fresh one is begun for the folder list.
    if (f != null) {
      ft.remove(f);
      ft.commit();
      ft = fm.beginTransaction();
    }
    
    SelectionPhotoFragment fragment = (SelectionPhotoFragment) fm.findFragmentByTag(SelectionPhotoFragment.class.getSimpleName());
    if (fragment != null) {
      ft.show(fragment);
    } else {
      fragment = new SelectionPhotoFragment();
      ft.replace(R.id.selected_photos_container, fragment, SelectionPhotoFragment.class.getSimpleName());
    }
    ft.commit();
  }
  
  public final void initImageLoader() {
    imageLoader = ImageLoader.getInstance();
  }
  
  public final void stopLoading() {
    imageLoader.stop();
  }
  
  public final boolean isPickerOpen() {
    return pickerOpen;
  }
  
  public final void resetPicker() {
    pickerOpen = false;
  }
  
  public final void clearGrid() {
    picturesContainer.clearSelection();
  }
  
  public final void releaseResources() {
    // Needs initImageLoader to have run, since the loader field is used directly.
    picturesContainer.notifyDataChanged();
    imageLoader.clearMemoryCache();
  }
  
  public final ArrayList getSelectedPaths() {
    return selectedPaths;
  }
}

/*
 * Drives the texture grid below the collage and the collage's current texture. textureId holds the
 * selection, seeded from the "COLLAGE_PICFRAMES_TEXTURE_ID" setting. savedTexture is the value
 * that restoreTexture reapplies, and pending marks a reload that has not been confirmed or
 * restored. The adapter is swapped among three modes: default textures (showFrames), the sorted
 * browse list (showBrowseCategory) and picframe gradients (showCustomFrames). updateGrid then lays
 * the grid out. expandLayout and collapseLayout resize the page area and refit the collage. When
 * downloads are enabled, a DownloadReceiver feeds progress into this panel, and unregisterReceiver
 * must be called when the collage closes.
 */
package com.ixlevia.photostudio.collage.components;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

import com.ixlevia.photostudio.billing.AddOnPurchaseController;
import com.ixlevia.photostudio.collage.CollageActivity;
import com.ixlevia.photostudio.collage.views.DraggableLayout;
import com.ixlevia.photostudio.core.PSApplication;
import com.ixlevia.photostudio.data.AddOnPack;
import com.ixlevia.photostudio.utils.EditorConstants;
import com.ixlevia.photostudio.utils.PackManager;
import com.ixlevia.photostudio.visual.adapter.AddOnAdapter;
import com.ixlevia.photostudio.visual.components.AddOnItem;
import com.ixlevia.photostudio.visual.components.OnZoomChangedListener;
import com.ixlevia.picframes.utils.FrameManager2;
import com.ixlevia.picframes.texture.FrameBitmapLoader;
import com.ixlevia.picframes.texture.TextureManager;
import com.ixlevia.photostudiofd.R;

public final class TexturePanel implements OnZoomChangedListener {
  /**
   * Together with adapter and gridView, read directly by DownloadReceiver in this package.
   */
  CollageActivity activity;

  private RelativeLayout pageLayout;

  AddOnAdapter adapter;

  private DraggableLayout layout;

  GridView gridView;

  private String[] textureNames;

  private int textureId;
  private int savedTexture;

  private boolean pending;

  private int[] screenSize;
  private AddOnPurchaseController billing;
  private BroadcastReceiver receiver;
  private static String texturePrefix = "T_";

  public TexturePanel(CollageActivity activity) {
    this.activity = activity;
    billing = new AddOnPurchaseController(activity);

    // Registered on the application context, so it stays registered beyond the activity until
    // unregisterReceiver is called.
    if (PSApplication.isDownloadEnabled()) {
      receiver = new DownloadReceiver(this);
      IntentFilter filter = new IntentFilter("com.ixlevia.photostudio.utils.downloads.DownloaderService.ACTION_CODE_DOWNLOAD_SERVICE");
      PSApplication.getInstance().getApplicationContext().registerReceiver(receiver, filter);
    }
    
    DisplayMetrics metrics = new DisplayMetrics();
    activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
    screenSize = new int[] {metrics.widthPixels, metrics.heightPixels};

    textureId = PSApplication.getInstance().getSettings().getInt("COLLAGE_PICFRAMES_TEXTURE_ID");
    layout = activity.getDraggableLayout();
    FrameManager2.getInstance().setTextureManager(TextureManager.getInstance());
    gridView = (GridView) activity.findViewById(R.id.grid_view);
    pageLayout = (RelativeLayout) activity.findViewById(R.id.page_relative);

  }

  /** Stops listening to pack downloads when the collage closes. */
  public final void unregisterReceiver() {
    if (receiver != null) {
      PSApplication.getInstance().getApplicationContext().unregisterReceiver(receiver);
    }
  }

  final void showPicker(boolean animate, int restorePosition) {
    showBrowseCategory(animate);
    expandLayout();
    updateGrid(restorePosition);
  }

  /**
   * An existing default-mode adapter is refilled; an adapter in any other mode, or none, is
   * replaced.
   */
  final void showFrames(int restorePosition) {
    if (adapter != null && adapter.getMode() == AddOnAdapter.MODE_DEFAULT) {
      adapter.setItems(TextureManager.getInstance().getTextures(true));
    } else {
      adapter = new AddOnAdapter(activity, TextureManager.getInstance().getTextures(true));
    }
    expandLayout();
    updateGrid(restorePosition);
  }

  /**
   * Requires an adapter built by one of the show methods. With a valid textureId (neither -1 nor
   * the one fixed excluded id), that item is selected and the grid offset goes to its position. A
   * restorePosition other than -1 overrides only the offset, via findInsertPosition. Otherwise the
   * selection is cleared and the offset comes from restorePosition alone, or stays -1.
   */
  private void updateGrid(int restorePosition) {
    int position = -1;
    if (textureId != -1 && textureId != 2131361885) {
      adapter.selectItem(textureId);
      position = adapter.getPositionById(textureId);
      if (restorePosition != -1) {
        position = adapter.findInsertPosition(restorePosition);
      }
      adapter.setItemOffset(position);
    } else {
      if (restorePosition != -1) {
        position = adapter.findInsertPosition(restorePosition);
      }
      adapter.setItemOffset(position);
      adapter.selectItem(-1);
    }
    RelativeLayout.LayoutParams params;
    // The grid is one miniature tall per activity row, the same height expandLayout gives the page
    // area.
    params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
        activity.getResources().getDimensionPixelSize(R.dimen.miniature_size)
            * activity.getRowCount());
    gridView.setLayoutParams(params);
    gridView.setVisibility(View.VISIBLE);
    // The column count is screen width divided by miniature size, rounded down. The leftover
    // width, split per column, becomes the vertical spacing, e.g. 1080 / 200 = 5 columns and (1080
    // − 5·200) / 5 = 16 px.
    int spacing = screenSize[0]
        / activity.getResources().getDimensionPixelSize(R.dimen.miniature_size);
    gridView.setNumColumns(spacing);
    gridView.setColumnWidth(activity.getResources().getDimensionPixelSize(R.dimen.miniature_size));
    int vSpacing = (screenSize[0] - activity.getResources().getDimensionPixelSize(R.dimen.miniature_size) * spacing) / spacing;
    gridView.setVerticalSpacing(vSpacing);
    gridView.setAdapter(adapter);
    gridView.setSelection(adapter.getItemOffset());
    // Taps on grid items go to the activity, not to this panel.
    gridView.setOnItemClickListener(activity);
  }

  public final void resetTextures() {
    textureNames = EditorConstants.tabNames;
  }

  public final void showTextureSection(boolean restorePosition) {
    showPicker(restorePosition, -1);
  }

  public final void setTextureId(int id) {
    int tempId = id;
    textureId = tempId;
    if (adapter != null) {
      adapter.selectItem(tempId);
    }
    textureId = id;
  }

  @Override
  public final void onZoomChanged(AddOnItem addOn) {
    // Packs that are already installed or still downloading are skipped; only the rest go to the
    // purchase controller.
    if (addOn.isDownloading() || addOn.getPack().isInstalled()) {
      return;
    }

    billing.onZoomChanged(addOn);
  }

  public final void showBrowseCategory(boolean animate) {
    // A new sorted-list adapter is built when an animation is requested, when there is no adapter
    // or when the adapter is in another mode; otherwise the existing one is refilled.
    if (animate || adapter == null || adapter.getMode() != AddOnAdapter.MODE_TEXTURE) {
      adapter = new AddOnAdapter(activity, TextureManager.getInstance().getSortedTextures(), AddOnAdapter.MODE_TEXTURE);
    } else {
      adapter.setItems(TextureManager.getInstance().getSortedTextures());
    }

    int position = adapter.getPositionById(textureId);
    final int selected = textureId;
    adapter.selectItem(selected);
    adapter.setItemOffset(position);
  }

  /**
   * Rebuilds the default grid and reapplies the persisted texture to the layout. It then adopts
   * whatever id the layout reports as both current and saved, and marks the change pending until
   * clearPending or restoreTexture.
   */
  public final void reloadTextures() {
    adapter = new AddOnAdapter(activity, TextureManager.getInstance().getTextures(true));
    gridView.setAdapter(adapter);

    textureId = PSApplication.getInstance().getSettings().getInt("COLLAGE_PICFRAMES_TEXTURE_ID");

    layout.detachBackground();

    applyTexture(textureId);

    gridView.invalidateViews();
    adapter.selectItem(textureId);
    int position = adapter.getPositionById(textureId);
    adapter.setItemOffset(position);

    savedTexture = layout.getTextureId();
    textureId = savedTexture;
    pending = true;
  }

  public final void applyTexture(int textureId) {
    layout.setTextureId(textureId);
    layout.invalidate();
  }

  public final void hideTexturePanel() {
    gridView.getVisibility();
    collapseLayout();
    activity.onTexturePanelHidden();
  }

  public final void setSavedTexture(int texture) {
    savedTexture = texture;
  }

  public final void validateTexture() {
    int texture = textureId;
    // An id in 600–699 counts as valid, as does any id TextureManager knows other than the fixed
    // excluded one. Anything else resets the selection and the grid offset to -1 and stores that
    // in settings.
    boolean isFree = (texture >= 600 && texture <= 699) || TextureManager.getInstance().getTexture(texture) != null && texture != 2131361885;
    if (!isFree) {
      texture = -1;
      textureId = texture;
      setAdapterPosition(-1);
      PSApplication.getInstance().getSettings().putString("COLLAGE_PICFRAMES_TEXTURE_ID", String.valueOf(textureId));
    }
  }

  public final void assignTextureId(int textureId) {
    this.textureId = textureId;
  }

  /**
   * Returns 0, not -1, when no adapter exists yet.
   */
  public final int getItemPosition(int textureId) {
    if (adapter == null) {
      return 0;
    } else {
      return adapter.getPositionById(textureId);
    }
  }

  /**
   * Puts the layout, the selection and textureId back to savedTexture and ends any pending reload.
   */
  public final void restoreTexture() {
    layout.setTextureId(savedTexture);
    if (adapter != null) {
      adapter.selectItem(savedTexture);
    }
    textureId = savedTexture;
    pending = false;
  }

  /**
   * Returns false only for an id below 500 whose pack (non-zero pack id) is locked, after showing
   * the locked message. Any other non-negative id is confirmed to the activity. A negative id
   * returns true without confirming.
   */
  public final boolean checkTextureLocked() {
    if (textureId >= 0) {
      // The saved background is cleared before the lock check, even when the texture then turns
      // out to be locked.
      layout.clearSavedBackground();

      if (textureId < 500 && TextureManager.getInstance().getTexture(textureId).getPackId() != 0) {
        final int lockedPackId = TextureManager.getInstance().getTexture(textureId).getPackId();
        final AddOnPack pack = PackManager.getInstance().getPack(lockedPackId);
        if (pack != null && pack.isLocked()) {
          PSApplication.showLockedPackMessage(activity, R.string.texture_locked, TextureManager.getInstance().getTexture(textureId).getPackId());
          return false;
        }
      }
      activity.onTextureConfirmed();
      return true;
    }
    return true;
  }

  public final void setAdapterPosition(int position) {
    if (adapter != null) {
      adapter.setItemOffset(position);
    }
  }

  public final void selectAdapterItem(int position) {
    if (adapter != null) {
      adapter.selectItem(position);
    }
  }

  public final boolean isPending() {
    return pending;
  }

  public final void clearPending() {
    pending = false;
  }

  public final int getSavedTexture() {
    return savedTexture;
  }

  public final int getTextureId() {
    return textureId;
  }

  public final void refreshGrid() {
    if (adapter != null) {
      adapter.notifyDataSetChanged();
    }
    gridView.invalidate();
    gridView.invalidateViews();
  }

  /**
   * Requires an adapter; call this only after a show method has built one.
   */
  public final void selectSavedTexture() {
    adapter.selectItem(savedTexture);
  }

  public final boolean isGridHidden() {
    return gridView.getVisibility() == View.GONE;
  }

  public final void showDefaultTextures() {
    showFrames(-1);
  }

  public final void showFramesPanel() {
    showCustomFrames();
    expandLayout();
    updateGrid(-1);
  }

  /**
   * An adapter already in picframes mode is kept as is, not refilled.
   */
  public final void showCustomFrames() {
    if (adapter == null || adapter.getMode() != AddOnAdapter.MODE_PICFRAMES) {
      adapter = new AddOnAdapter(activity, FrameBitmapLoader.getInstance().getGradients(), AddOnAdapter.MODE_PICFRAMES);
    }
    int position = adapter.getPositionById(textureId);
    final int selected = textureId;
    adapter.selectItem(selected);
    adapter.setItemOffset(position);
  }

  public final void hideGrid() {
    if (gridView.getVisibility() == View.VISIBLE) {
      gridView.setVisibility(View.GONE);
    }
  }

  /**
   * Shrinks the page area to the miniature_layout_size height above the bottom separator, hides
   * the grid and refits the collage.
   */
  public final void collapseLayout() {
    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
        activity.getResources().getDimensionPixelSize(R.dimen.miniature_layout_size));
    params.addRule(RelativeLayout.ABOVE, R.id.bottom_bar_separator_layout);
    pageLayout.setLayoutParams(params);
    gridView.setVisibility(View.GONE);
    activity.fitCollageToRoom();
  }

  /**
   * Grows the page area to the grid's height but does not show the grid; updateGrid does that.
   */
  public final void expandLayout() {
    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
        activity.getResources().getDimensionPixelSize(R.dimen.miniature_size)
            * activity.getRowCount());
    params.addRule(RelativeLayout.ABOVE, R.id.bottom_bar_separator_layout);
    pageLayout.setLayoutParams(params);
    activity.fitCollageToRoom();
  }

  public final void refreshPicker() {
    // No-op in picframes mode or before any adapter exists.
    if (adapter == null || adapter.getMode() == AddOnAdapter.MODE_PICFRAMES) {
      return;
    }

    adapter.refreshAddOns();
    if (gridView.getVisibility() == View.VISIBLE) {
      if (activity.getSelectedCategoryId() == R.id.menu_category_texture) {
        showFrames(-1);
      } else if (activity.getSelectedCategoryId() == R.id.menu_category_browse) {
        // Passing true forces showBrowseCategory to build a fresh adapter with the refreshed
        // add-ons.
        showPicker(true, -1);
      }
    }
  }
}

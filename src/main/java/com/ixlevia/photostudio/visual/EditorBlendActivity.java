/*
 * Lets the user blend a texture over the current photo, choosing the texture, a blend mode, a
 * mask, an opacity and horizontal or vertical flips, and previews the result. One adapter feeds
 * either a list or a miniature grid and is rebuilt by setupAdapter for mode 0 (blend modes), 1
 * (textures) or 2 (masks). Each selection updates a field and calls onComplete, which starts a
 * LayerBlendTask on the state's pixels with this activity passed in; onSizesChanged then copies
 * the returned pixel array into the photo view's bitmap. Applying wraps the current settings in a
 * BlendCookie, records it with the result bitmap in HistoryManager and finishes. A download
 * receiver forwards pack download events to onDownloadEvent so list items show progress.
 */
package com.ixlevia.photostudio.visual;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.ixlevia.photostudio.algorithm.LayerBlendTask;
import com.ixlevia.photostudio.billing.AddOnPurchaseController;
import com.ixlevia.photostudio.core.DownloadCallback;
import com.ixlevia.photostudio.core.PSApplication;
import com.ixlevia.photostudio.data.ActionOperation;
import com.ixlevia.photostudio.data.BlendCookie;
import com.ixlevia.photostudio.data.ColorSplashState;
import com.ixlevia.photostudio.data.PhotoPath;
import com.ixlevia.photostudio.utils.BitmapLoader;
import com.ixlevia.photostudio.utils.BlendMaskManager;
import com.ixlevia.photostudio.utils.CacheCleaner;
import com.ixlevia.photostudio.utils.FileIOTools;
import com.ixlevia.photostudio.utils.ImageCache;
import com.ixlevia.photostudio.utils.MaskManager;
import com.ixlevia.photostudio.utils.PackManager;
import com.ixlevia.photostudio.utils.history.HistoryManager;
import com.ixlevia.photostudio.visual.adapter.AddOnListAdapter;
import com.ixlevia.photostudio.visual.components.AddOnItem;
import com.ixlevia.photostudio.visual.components.BottomBar;
import com.ixlevia.photostudio.visual.components.CustomAddOnElementView;
import com.ixlevia.photostudio.visual.components.CustomScrollBar;
import com.ixlevia.photostudio.visual.components.EditorBasePhotoView;
import com.ixlevia.photostudio.visual.components.HorizontalListView;
import com.ixlevia.photostudio.visual.components.OnZoomChangedListener;
import com.ixlevia.photostudiofd.R;
import com.ixlevia.picframes.data.Texture;
import com.ixlevia.picframes.texture.TextureManager;

import java.util.Vector;

@SuppressWarnings({"deprecation", "unchecked"})
public class EditorBlendActivity extends EditorBaseActivity implements OnZoomChangedListener {

  // Grid columns in landscape and the multiplier for the expanded container size: 4 on large
  // tablets, otherwise 3.
  private int columnCount2;
  // Selected texture id; ids of 500 and above resolve their path differently in loadTexture.
  int blendId;
  // Id of the item picked in mode 0; it also sets the default opacity through
  // LayerBlendTask.mapLevelToOffset.
  private int blendModeId;
  // Source of the texture to blend; onComplete does nothing while this is null.
  private PhotoPath blendPath;
  // Opacity passed to each render and stored in the cookie; it is reset whenever the blend mode
  // changes and seeds any new scroll bar.
  private int blendOpacity;
  private int maskId;

  // Toggled by the flip buttons; each toggle re-renders and the values go into the saved cookie.
  private boolean flipHorizontal;
  private boolean flipVertical;

  // Shared by the list and the grid, and replaced on every mode change except texture-to-texture.
  AddOnListAdapter adapter;
  private BottomBar bottomBar2;

  // Mode button currently highlighted; null until the first selectMode call.
  private ImageView modeButton;
  private AddOnPurchaseController billingHelper;
  private AdapterView listView;

  // True while the miniature grid replaces the list; only updateMiniatureLayout flips it.
  private boolean isMiniaturesShown;
  // Created only when downloads are enabled, so onDestroy unregisters it only if it is non-null.
  private EditorBlendReceiver downloadReceiver;

  public EditorBlendActivity() {
    super();
    columnCount2 = PSApplication.isLargeTablet() ? 4 : 3;
  }

  // Restores the normal icon of the previous mode button, then highlights the new one and rebuilds
  // the bottom bar with an opacity scroll bar. An id outside the three mode buttons still becomes
  // modeButton but gets no new icon.
  private void selectMode(int id) {
    // reset the icon of the previously selected button
    if (modeButton != null) {
      if (modeButton.getId() == R.id.mode_blend) {
        modeButton.setImageResource(R.drawable.select_blend);
      } else if (modeButton.getId() == R.id.mode_browse) {
        modeButton.setImageResource(R.drawable.browse_blend);
      } else if (modeButton.getId() == R.id.mode_mask) {
        modeButton.setImageResource(R.drawable.mask_blend);
      }
    }

    // highlight the newly selected button
    modeButton = (ImageView) findViewById(id);
    if (id == R.id.mode_blend) {
      modeButton.setImageResource(R.drawable.select_blend_hover);
      updateBottomBar(true);
    } else if (id == R.id.mode_browse) {
      modeButton.setImageResource(R.drawable.browse_blend_on);
      updateBottomBar(true);
    } else if (id == R.id.mode_mask) {
      modeButton.setImageResource(R.drawable.mask_blend_on);
      updateBottomBar(true);
    }
  }

  // Fills the adapter for the given mode and scrolls the visible list or grid to the chosen item.
  // Mode 0 is filled from MaskManager and mode 2 from BlendMaskManager. selectedId marks the
  // chosen item; addOnId, when not -1, overrides the scroll target.
  final void setupAdapter(int mode, int selectedId, int addOnId) {
    // The grid toggle is offered only for textures, so the other modes hide it and collapse an
    // open grid back to the list.
    if (mode == 2) {
      setToggleButtonVisible(false);
      if (isMiniaturesShown) {
        updateMiniatureLayout();
      }
      Vector<Integer> masks = BlendMaskManager.getInstance().getItems();
      adapter = new AddOnListAdapter(masks, mode);
    } else if (mode == 1) {
      // The toggle appears only when the list is showing and at least one of packs 37, 41 or 22 is
      // installed.
      if (!isMiniaturesShown) {
        if (PackManager.getInstance().getPack(37).isInstalled()
                || (PackManager.getInstance().getPack(41).isInstalled())
                || (PackManager.getInstance().getPack(22).isInstalled())) {
          setToggleButtonVisible(true);
        }
      }
      Vector<Integer> textures = TextureManager.getInstance().getSortedTextures();
      // Staying in texture mode keeps the adapter and only refreshes its item list; any mode
      // change builds a new adapter.
      if (adapter != null && adapter.getMode() == mode) {
        adapter.setDownloadedAddOns(textures);
      } else {
        adapter = new AddOnListAdapter(textures, mode);
      }
    } else {
      setToggleButtonVisible(false);
      if (isMiniaturesShown) {
        updateMiniatureLayout();
      }
      Vector<Integer> masks = MaskManager.getInstance().getItems();
      adapter = new AddOnListAdapter(masks, mode);
    }
    // Position starts as that of selectedId. For example, after a pack finishes downloading,
    // addOnId is the first id in that pack's range, so its position becomes the add-on count used
    // as the scroll target.
    adapter.setSelected(selectedId);
    int position = adapter.getPosition(selectedId);
    if (addOnId != -1) {
      position = adapter.findPosition(addOnId);
    }
    adapter.setAddOnCount(position);

    if (!isMiniaturesShown) {
      listView.setVisibility(View.VISIBLE);
      listView.setAdapter(adapter);
      // In portrait the list is cast to HorizontalListView and needs an explicit scroll; landscape
      // uses plain selection.
      if (!PSApplication.isLandscape()) {
        listView.setSelection(adapter.getAddOnCount());
        ((HorizontalListView) listView).scrollToItem(adapter.getAddOnCount());
      } else {
        listView.setSelected(true);
        listView.setSelection(adapter.getAddOnCount());
      }
      listView.invalidate();
    } else {
      miniatureGrid.setAdapter(adapter);
      miniatureGrid.setSelection(adapter.getAddOnCount());
    }
  }

  // Called by the download receiver to reflect the download state of a pack in the list.
  void onDownloadEvent(int event, int packId, int progress) {
    if (adapter != null) {
      CustomAddOnElementView elementView = adapter.getCustomView(packId);
      if (elementView != null) {
        // Events 1 and 2 mark the item as downloading and show the progress, 3 marks completion
        // and selects the first texture of the new pack, and 4 ends the download without
        // selecting.
        if (event == 1 || event == 2) {
          elementView.setDownloading(true);
          elementView.invalidate();
          elementView.setProgress(progress);
        }
        if (event == 3) {
          elementView.setDownloading(false);
          adapter.replaceDownloadedAddOn(packId);
          // Only texture mode is rebuilt, with the scroll target set to the new pack's first
          // texture.
          if (adapter.getMode() == 1) {
            setupAdapter(1, -1, TextureManager.getInstance().getPackRange(packId)[0]);
          }
        }
        if (event == 4) {
          elementView.setDownloading(false);
          adapter.replaceDownloadedAddOn(packId);
          if (adapter.getMode() == 1) {
            setupAdapter(1, -1, -1);
          }
        }
      } else {
        adapter.notifyDataSetChanged();
      }
    }
  }

  // Rebuilds the bar from scratch on each call. With a scroll bar, scrollBarContainer is replaced
  // by a new bar starting at blendOpacity; without one, a spacer takes its place and
  // scrollBarContainer is left as it was.
  private void updateBottomBar(boolean hasScrollBar) {
    bottomBar2 = ((BottomBar) findViewById(R.id.configuration_component_layout));
    bottomBar2.removeAllViews();
    if (hasScrollBar) {
      scrollBarContainer = bottomBar2.addScrollBar(0, 0, blendOpacity);
    }
    else {
      bottomBar2.addSpacer();

    }
    bottomBar2.addFlipButtons();
    bottomBar2.addApplyButton();
  }

  // Picks the arrow background for the current orientation. INVISIBLE keeps the button's layout
  // space.
  private void setToggleButtonVisible(boolean visible) {
    if (toggleButton != null) {
      if (PSApplication.isLandscape()) {
        toggleButton.setBackgroundResource(R.drawable.change_button_left_selector);
      } else {
        toggleButton.setBackgroundResource(R.drawable.change_button_up_selector);
      }
      toggleButton.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }
  }

  // Resolves blendPath from blendId. Ids of 500 and above use the texture path directly with an
  // empty second part. Lower ids with a path get the app data directory prepended, and that string
  // is used for both parts. Otherwise, built-in textures get only a resource URI and others only
  // the big-texture file path. When a lookup finds nothing, or building the path throws, blendPath
  // keeps its previous value.
  final void loadTexture() {
    if (blendId >= 500) {
      Texture texture = TextureManager.getInstance().getTexture(blendId);
      if (texture != null && texture.getPath() != null) {
          String path = texture.getPath();
          blendPath = new PhotoPath(path, "");
      }
    } else {
      Texture texture = TextureManager.getInstance().getTexture(blendId);
      if (texture != null && texture.getPath() != null) {
        try {
          String path = String.valueOf(FileIOTools.getDataDir(PSApplication.getInstance().getBaseContext()));
          path = path + texture.getPath();
          blendPath = new PhotoPath(path, path);
        } catch (Exception e) {
          e.printStackTrace();
        }
      } else {
        String imagePath = null;
        String imageUri = null;
        boolean builtIn = TextureManager.isBuiltInTexture(blendId);
        if (!builtIn) {
          imagePath = TextureManager.getBigTexturePath(blendId);
        }
        if (builtIn) {
          imageUri = TextureManager.getResourceUri(blendId);
        }
        blendPath = new PhotoPath(imagePath, imageUri);
      }
    }
  }

  // Uses packType as the request code; onActivityResult handles 300 as a return from the add-on
  // screen.
  @Override
  protected final void openAddOnsTabs(int packType, int packPosition) {
    Intent intent = new Intent(this, AddOnsSwipeyTabsActivity.class);
    intent.putExtra("packtype", packType);
    intent.putExtra("CATEGORY_POSITION", packPosition);
    startActivityForResult(intent, packType);
  }

  // Only items that are neither downloading nor installed go to the purchase controller.
  @Override
  public final void onZoomChanged(AddOnItem addOnElement) {
    if (!addOnElement.isDownloading() && !addOnElement.getPack().isInstalled()) {
      billingHelper.onZoomChanged(addOnElement);
    }
  }

  // Applies the rendered pixels on the handler thread, and only if the activity is not finishing.
  // The array is written with a stride equal to the bitmap width, so it must hold at least width ×
  // height values.
  @Override
  public final void onSizesChanged(final int[] sizes) {
    if (!isFinishing()) {
      handler.post(new Runnable() {
        public final void run() {
          try {
            if (sizes != null) {
              Bitmap bitmap = photoView.getValidBitmap();
              if (bitmap == null) {
                Exception exception = new Exception("Bitmap is null in filters stopped");
                Crashlytics.logException(exception);
              }
              else {
                bitmap.setPixels(sizes, 0, bitmap.getWidth(), 0, 0,
                        bitmap.getWidth(), bitmap.getHeight());
              }
            }
            // These steps run even when sizes is null. Enabling compare is what lets Apply commit
            // instead of just closing.
            editorMenuHelper.dismiss();
            photoView.invalidate();
            photoView.setCompareEnabled(true);
          }
          catch (Exception e) {
            // These flags record which field was null when the update failed.
            Crashlytics.setBool("progress_is_null", editorMenuHelper == null);
            Crashlytics.setBool("blend_area_is_null", photoView == null);
            Crashlytics.logException(e);
          }
        }
      });
    }
  }

  // Commits the blend. It marks the texture as used, stores the result bitmap as the new state,
  // records operation 29 with a cookie of every current setting, and closes the editor.
  @Override
  protected final void onEditorReset() {
    ColorSplashState state = PSApplication.getState();
    Bitmap pasteBitmap = photoView.getResultBitmap();

    TextureManager.markAsUsed(blendId);
    BlendCookie cookie = new BlendCookie(blendPath, blendModeId, maskId, blendOpacity, flipHorizontal, flipVertical);
    ActionOperation operation = new ActionOperation(29, cookie);
    state.setBitmap(pasteBitmap, null);

    HistoryManager.getInstance().addOperation(operation, pasteBitmap);

    finish();
  }

  @Override
  public final void onScrollBarChanged(final CustomScrollBar scrollBar) {
    // Every change of the scroll bar starts a new render at the new opacity.
    blendOpacity = scrollBar.getProgress();
    onComplete();
  }

  // Starts a render only when both a source bitmap and blendPath exist. It shows the progress
  // indicator, reveals the mode categories, makes sure an opacity scroll bar exists, and assigns a
  // new LayerBlendTask to algorithm with the full current settings.
  public final void onComplete() {
    Bitmap originalBitmap = PSApplication.getState().getBitmap();
    if (originalBitmap == null || blendPath == null) {
      return;
    }

    editorMenuHelper.show();
    ((FrameLayout) findViewById(R.id.categories_background)).setVisibility(View.VISIBLE);
    ((RelativeLayout) findViewById(R.id.mode_categories)).setVisibility(View.VISIBLE);

    if (scrollBarContainer == null) {
      updateBottomBar(true);
    }

    algorithm = new LayerBlendTask(PSApplication.getState().getPixels(), this,
        originalBitmap.getWidth(), originalBitmap.getHeight(),
        blendPath, blendModeId, maskId, blendOpacity, flipHorizontal, flipVertical);
    algorithm.start();
  }

  // Toggles between the list and the grid. Collapsing resizes the container to one miniature thick
  // and reattaches the adapter to the list. Expanding sizes the container to columnCount2
  // miniatures, hides the list and shows the grid.
  @Override
  protected final void updateMiniatureLayout() {
    if (isMiniaturesShown) {
      isMiniaturesShown = false;
      RelativeLayout.LayoutParams newParams = (RelativeLayout.LayoutParams) listContainer.getLayoutParams();
      if (PSApplication.isLandscape()) {
        toggleButton.setBackgroundResource(R.drawable.change_button_left_selector);
        newParams.width = getResources().getDimensionPixelSize(R.dimen.miniature_size);
      } else {
        newParams.height = getResources().getDimensionPixelSize(R.dimen.miniature_size);
        toggleButton.setBackgroundResource(R.drawable.change_button_up_selector);
      }
      listContainer.setLayoutParams(newParams);

      miniatureGrid.setVisibility(View.GONE);
      listView.setVisibility(View.VISIBLE);
      listView.setAdapter(adapter);
      // Vertical list mode scrolls by selection, while the horizontal list needs scrollToItem.
      if (PSApplication.isVerticalListMode()) {
        listView.setSelected(true);
        listView.setSelection(adapter.getAddOnCount());
      } else {
        ((HorizontalListView) listView).scrollToItem(adapter.getAddOnCount());
      }
    } else {
      isMiniaturesShown = true;
      if (PSApplication.isLandscape()) {
        toggleButton.setBackgroundResource(R.drawable.change_button_right_selector);
      } else {
        toggleButton.setBackgroundResource(R.drawable.change_button_down_selector);
      }

      RelativeLayout.LayoutParams newParams;
      if (PSApplication.isLandscape()) {
        newParams = new RelativeLayout.LayoutParams(getResources().getDimensionPixelSize(R.dimen.miniature_size) *
                columnCount2, RelativeLayout.LayoutParams.MATCH_PARENT);
        newParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
      } else {
        newParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                getResources().getDimensionPixelSize(R.dimen.miniature_size) * columnCount2);
        newParams.addRule(RelativeLayout.ABOVE, R.id.bottom_bar_separator_layout);
      }
      listContainer.setLayoutParams(newParams);
      listView.setVisibility(View.GONE);

      int columnCount;
      RelativeLayout.LayoutParams gridParams;
      if (PSApplication.isLandscape()) {
        gridParams = new RelativeLayout.LayoutParams(getResources().getDimensionPixelSize(R.dimen.miniature_size) *
                columnCount2, RelativeLayout.LayoutParams.MATCH_PARENT);
        columnCount = columnCount2;
      } else {
        gridParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                getResources().getDimensionPixelSize(R.dimen.miniature_size) * columnCount2);
        // In portrait the column count fits the screen width, and the horizontal leftover is
        // spread as vertical spacing. With a width of 1080 and a miniature size of 200, this gives
        // 5 columns, 80 left over and a spacing of 16.
        columnCount = (screenSize[0] / getResources().getDimensionPixelSize(R.dimen.miniature_size));
        miniatureGrid.setVerticalSpacing((screenSize[0] - getResources().getDimensionPixelSize(R.dimen.miniature_size) *
                columnCount) / columnCount);
      }
      miniatureGrid.setLayoutParams(gridParams);
      miniatureGrid.setVisibility(View.VISIBLE);
      miniatureGrid.setNumColumns(columnCount);
      miniatureGrid.setColumnWidth(getResources().getDimensionPixelSize(R.dimen.miniature_size));

      miniatureGrid.setAdapter(adapter);
      miniatureGrid.setSelection(adapter.getAddOnCount());
    }
  }

  // Acts only on RESULT_OK. Request 300 returns from the add-on screen; request 123 returns from
  // the gallery and needs data. Other codes with data are ignored, and a null data on any code
  // other than 300 is logged and shown as a toast.
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (resultCode == RESULT_OK) {
      if (requestCode == 300) {
        // If the selected texture no longer exists, the selection falls back to id 40 (only when
        // an adapter exists) and the photo is re-rendered before the texture list is rebuilt.
        Texture texture = TextureManager.getInstance().getTexture(blendId);
        if (texture == null) {
          if (adapter != null) {
              blendId = 40;

            adapter.setSelected(blendId);
            adapter.setAddOnCount(adapter.getAddOnCount());
          }
          loadTexture();
          onComplete();
        }
       setupAdapter(1, blendId, -1);
        selectMode(R.id.mode_browse);
      } else if (data != null) {
        if (requestCode == 123) {
          PSApplication application = PSApplication.getInstance();
          String path = application.resolvePath(data.getData(), this);
          String imageUri = null;
          // When the resolved path is not valid, the content URI string is kept as a fallback
          // source.
          if (!ColorSplashState.isValidPath(path)) {
            imageUri = data.getData().toString();
          }
          blendPath = new PhotoPath(path, imageUri);
          // Only a non-null path is registered as a custom texture, marked as used, selected in
          // browse mode and rendered.
          if (path != null){
            blendId = TextureManager.getInstance().addCustomTexture(path);
            Texture texture = TextureManager.getInstance().getTexture(blendId);
            texture.markAsCustom();
            TextureManager.markAsUsed(blendId);
            setupAdapter(1, blendId, -1);
            selectMode(R.id.mode_browse);
            onComplete();
          }
        }
			} else {
				PSApplication application = PSApplication.getInstance();
				application.logEvent("Can't open file", new String[] { "reason", "data is null", "where", "collage" });
				Toast.makeText(this, R.string.cant_open_file, Toast.LENGTH_SHORT).show();
			}
    }
  }

  @Override
  public void onClick(View view) {
    switch (view.getId()) {
      case R.id.bottom_bar_apply_button:
        // Compare is enabled only after a render has been applied; without one there is nothing to
        // commit, so the editor just closes.
        if (photoView.isCompareEnabled()) {
          DownloadCallback callback = new DownloadCallback() {
            @Override
            public final void onDownloaded() {
              onEditorReset();
            }
          };
          // The commit runs in the callback, after access to the selected texture's pack has been
          // checked.
          PSApplication.runWithPackAccess(this, TextureManager.getInstance().getTexture(
                  blendId).getPackId(), "texture", callback);

        } else {
          finish();
        }
        break;
      case R.id.change_button:
        updateMiniatureLayout();
        break;
      case R.id.mode_browse:
        // Each mode button rebuilds the adapter with the value currently chosen for that mode, so
        // the selection survives switching modes.
        selectMode(R.id.mode_browse);
        setupAdapter(1, blendId, -1);
        break;
      case R.id.mode_blend:
        setupAdapter(0, blendModeId, -1);
        selectMode(R.id.mode_blend);
        break;
      case R.id.mode_mask:
        setupAdapter(2, maskId, -1);
        selectMode(R.id.mode_mask);
        break;
      case R.id.menu_flip_horizontal:
        // Each flip toggle re-renders straight away with the new orientation.
        flipHorizontal = !flipHorizontal;
        onComplete();
        break;
      case R.id.menu_flip_vertical:
        flipVertical = !flipVertical;
        onComplete();
        break;
      default:
        break;
    }
  }

  // Sets up the layout, optional download receiver, photo view, list and grid, then starts in
  // texture browse mode. The bottom bar is first built without a scroll bar, so the first render
  // adds one. Finally, the download offer dialog may be shown.
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.editor_blend_activity);

    PSApplication.setupActivity(this);
    billingHelper = new AddOnPurchaseController(this);
    if (PSApplication.isDownloadEnabled()) {
      // Registered on the application context, so onDestroy must unregister it from the same
      // context.
      downloadReceiver = new EditorBlendReceiver(this, (byte) 0);
      PSApplication.getInstance().getApplicationContext().registerReceiver(downloadReceiver, new IntentFilter("com.ixlevia.photostudio.utils.downloads.DownloaderService.ACTION_CODE_DOWNLOAD_SERVICE"));
    }

    photoView = (EditorBasePhotoView) findViewById(R.id.mainImage);
    // Deferred until the view is laid out, then given a prepared copy of the current state bitmap.
    photoView.post(new Runnable() {
      public void run() {
          photoView.setBitmap(BitmapLoader.prepare(PSApplication.getState().getBitmap()));
      }
    });

    listContainer = (RelativeLayout) findViewById(R.id.page_relative);
    miniatureGrid = (GridView) findViewById(R.id.grid_view);
    miniatureGrid.setOnItemClickListener(this);

    listView = (AdapterView) findViewById(R.id.horizontal_list_view);
    listView.setOnItemClickListener(this);

    toggleButton = (ImageView) findViewById(R.id.change_button);
    toggleButton.setOnClickListener(this);

    setupAdapter(1, -1, -1);
    selectMode(R.id.mode_browse);

    // blendModeId has not been chosen yet here, so this is the opacity for its initial value.
    blendOpacity = LayerBlendTask.mapLevelToOffset(blendModeId);
    updateBottomBar(false);

    // The offer appears only when neither pack 37 nor pack 41 is installed and the
    // SHOW_BLEND_DIALOG flag is set.
    if (!(PackManager.getInstance().getPack(37).isInstalled())) {
      if (!(PackManager.getInstance().getPack(41).isInstalled())
              && PSApplication.getInstance().getSettings().isFlagSet("SHOW_BLEND_DIALOG")) {

        AlertDialog.Builder downloadBlendDialog = new AlertDialog.Builder(this);

        LayoutInflater factory = getLayoutInflater();
        LinearLayout dialog = (LinearLayout) factory.inflate(R.layout.alert_with_checkbox, null);
        final CheckBox checkDontAsk = (CheckBox) dialog.findViewById(R.id.checkDontAsk);

        downloadBlendDialog.setTitle(R.string.blend)
                .setIcon(null)
                .setMessage(R.string.blend_message)
                .setView(dialog)
                .setPositiveButton(R.string.download, new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                    // Download always clears the flag and opens the add-on tabs at pack 37 with
                    // request code 300.
                    PSApplication.getInstance().getSettings().putString("SHOW_BLEND_DIALOG", "0");
                    openAddOnsTabs(300, PackManager.indexOfTexturePack(37));
                  }
                })
                .setNegativeButton(R.string.later, new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                    // Later clears the flag only when the "don't ask" box is ticked, so otherwise
                    // the dialog returns next time.
                    if (checkDontAsk.isChecked()) {
                      PSApplication.getInstance().getSettings().putString("SHOW_BLEND_DIALOG", "0");
                    }
                    dialog.cancel();
                  }
                });

        AlertDialog downloadDialog = downloadBlendDialog.create();
        downloadDialog.show();
      }
    }
  }

  @Override
  protected void onDestroy() {
    // The receiver is unregistered before super.onDestroy, and the image caches are cleared after
    // it.
    if (downloadReceiver != null) {
      PSApplication.getInstance().getApplicationContext().unregisterReceiver(downloadReceiver);
      downloadReceiver = null;
    }
    super.onDestroy();
    CacheCleaner.getInstance().clear();
    ImageCache.getInstance().clear();
  }

  @Override
  public void onItemClick(AdapterView parent, final View view, final int position, long id) {
    if (view.getId() == R.id.import_texture) {
      PSApplication.openGallery(EditorBlendActivity.this, 123);
    } else if (adapter.getMode() == 0) {
      // In mode 0 the tapped view's id is the selection, and it also resets the opacity and
      // rebuilds the scroll bar at that value.
      blendModeId = view.getId();
      adapter.setAddOnCount(position);
      adapter.setSelected(blendModeId);
      blendOpacity = LayerBlendTask.mapLevelToOffset(blendModeId);
      updateBottomBar(true);

      adapter.setAddOnCount(position);
      adapter.setSelected(blendModeId);
      onComplete();
    } else if (adapter.getMode() == 1) {
      if (view.getId() == R.id.download_addon) {
        // The download tile is a LinearLayout whose child at index 1 is the item view passed to
        // the purchase flow.
        AddOnItem addOnElement = (CustomAddOnElementView)((LinearLayout) view).getChildAt(1);
        onZoomChanged(addOnElement);
      } else if (R.id.more_blends == view.getId()) {
        // Opens the add-ons at the first missing pack, checking 37 then 22; if both are installed,
        // -1 is passed as the position.
        int packPosition = -1;
        if (!PackManager.getInstance().getPack(37).isInstalled()) {
          packPosition = PackManager.indexOfTexturePack(37);
        } else if (!PackManager.getInstance().getPack(22).isInstalled()) {
          packPosition = PackManager.indexOfTexturePack(22);
        }
        openAddOnsTabs(300, packPosition);
      } else {
          // view and position are final so the callback, which runs only after pack access is
          // granted, can select and render the tapped texture.
          DownloadCallback callback = new DownloadCallback() {
              @Override
              public final void onDownloaded() {
                blendId = view.getId();
                loadTexture();
                adapter.setAddOnCount(position);
                adapter.setSelected(blendId);
                updateBottomBar(true);
                onComplete();
              }
          };
          PSApplication.runWithPackAccess(this, TextureManager.getInstance().getTexture(
                  view.getId()).getPackId(), "texture", callback);
      }
    } else if (adapter.getMode() == 2) {
      // In mode 2 the tapped view's id becomes the mask and the photo is re-rendered.
      maskId = view.getId();
      adapter.setAddOnCount(position);
      adapter.setSelected(maskId);
      onComplete();
    }

  }
}

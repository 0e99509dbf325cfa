/*
 * Cuts the current photo to a shape template and fills the area outside the shape with a plain
 * color, a texture, a gradient, a browsed or imported texture, or a blurred copy of the photo,
 * then commits the result to the edit history. Shape miniatures and fill miniatures share one
 * GridView and one adapter field. setupMiniatures, showFramesAdapter, showGradientsAdapter and
 * updateAdapter each rebuild them, and taps from both grids end up in onItemClick, which tells
 * them apart by which panel is showing and by the tapped view's id. textureId holds the fill: -1
 * is plain color, 600 to 699 are gradients, 500 to 599 are browsed textures, and ids below 500 go
 * through pack access. The saved shape, texture and color are restored on start. A picked color is
 * saved at once, while the shape and texture are saved when the result is applied. Blur runs as a
 * native task whose pixels come back through onSizesChanged.
 */
package com.ixlevia.photostudio.visual;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.ixlevia.photostudio.algorithm.AlgorithmCallback;
import com.ixlevia.photostudio.algorithm.NdkFilterTask;
import com.ixlevia.photostudio.billing.AddOnPurchaseController;
import com.ixlevia.photostudio.collage.components.ColorPickerPanel;
import com.ixlevia.photostudio.core.DownloadCallback;
import com.ixlevia.photostudio.core.PSApplication;
import com.ixlevia.photostudio.data.ActionOperation;
import com.ixlevia.photostudio.data.CollageParams;
import com.ixlevia.photostudio.data.ColorSplashState;
import com.ixlevia.photostudio.utils.BitmapLoader;
import com.ixlevia.photostudio.utils.CollageTemplateStore;
import com.ixlevia.photostudio.utils.PackManager;
import com.ixlevia.photostudio.utils.history.HistoryManager;
import com.ixlevia.photostudio.visual.adapter.AddOnAdapter;
import com.ixlevia.photostudio.visual.components.AddOnItem;
import com.ixlevia.photostudio.visual.components.BottomBar;
import com.ixlevia.photostudio.visual.components.CustomAddOnElementView;
import com.ixlevia.photostudio.visual.components.CustomScrollBar;
import com.ixlevia.photostudio.visual.components.EditorBasePhotoView;
import com.ixlevia.photostudio.visual.components.OnZoomChangedListener;
import com.ixlevia.photostudio.visual.components.ShapesController;
import com.ixlevia.photostudio.visual.components.ShapesView;
import com.ixlevia.photostudio.visual.components.CompletionListener;
import com.ixlevia.picframes.texture.FrameBitmapLoader;
import com.ixlevia.picframes.texture.TextureManager;
import com.ixlevia.picframes.visual.components.ColorChangeListener;
import com.ixlevia.picframes.visual.components.frames.ColorPicker;
import com.ixlevia.photostudiofd.R;

import java.io.File;

/**
 * Acts as the AlgorithmCallback for the blur task, as the zoom listener that hands add-on
 * miniatures to billing, and as the CompletionListener whose onComplete shows the color picker
 * again.
 */
public class EditorShapesActivity extends EditorBaseActivity implements AlgorithmCallback, OnZoomChangedListener, CompletionListener {
    /**
     * Current fill id. -1 means plain color from the color field, and the id ranges tested
     * throughout this class choose between gradient, browse and texture handling. It is saved as
     * SHAPES_TEXTURE_ID in onEditorReset.
     */
    int textureId;

    ShapesView shapesView;
    /**
     * Color picker panel. It is detached and replaced with a new instance wherever its size must
     * follow the current shape, because createControlsLayoutParams sizes it by isCustomSelected.
     */
    ColorPickerPanel framePanel;

    private RelativeLayout categoriesLayout;
    private FrameLayout categoriesFrame;
    /**
     * Number of rows in the portrait shape grid; setupMiniatures multiplies it by miniature_size
     * to get the grid height.
     */
    private int rowCount;

    /**
     * Highlighted fill category icon. It stays null until setSelectedCategory first runs, so every
     * reader checks it for null. onResume and onDownloadEvent read it to choose between the browse
     * grid and the texture grid.
     */
    ImageView selectedCategoryView;

    /**
     * Fill color. resetColor sets it to 0 whenever a texture, gradient or blur becomes the fill.
     */
    int color = 0;

    /**
     * Holds the selected shape template and reapplies it to shapesView after every change of fill,
     * transform or blur.
     */
    ShapesController shapeTemplateManager;

    /**
     * 0 selects simple shapes and 1 selects complex ones; the value is passed to
     * getTemplatesOfType when the shape grid is built.
     */
    private int shapeCategory = 0;
    /**
     * Slider positions of the alpha bar and the blur bar. They are kept so that setBottomBarMode,
     * which rebuilds the bar from empty, can put each slider back where the user left it.
     */
    private int alphaValue;
    private int blurValue;

    private AddOnPurchaseController billingHelper;

    /**
     * Sets the defaults before onCreate runs: three shape rows in portrait and plain color fill.
     */
    public EditorShapesActivity() {
        rowCount = 3;
        textureId = -1;
    }

    /**
     * Set only when downloads are enabled and null otherwise, which is why onDestroy checks it
     * before unregistering.
     */
    private BroadcastReceiver receiver;

    /**
     * Inflates the views, restores the saved shape, texture and color, drops a saved texture that
     * can no longer be used, and then opens the panel that matches the restored state. Placement
     * that needs measured sizes is deferred into a runnable posted to shapesView.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.shapes_activity);
        billingHelper = new AddOnPurchaseController(this);

        if (PSApplication.isDownloadEnabled()) {
            IntentFilter filter = new IntentFilter("com.ixlevia.photostudio.utils.downloads.DownloaderService.ACTION_CODE_DOWNLOAD_SERVICE");
            // The receiver is registered on the application context, not on the activity, so
            // onDestroy has to unregister it from that same context.
            receiver = new EditorShapesReceiver(this, (byte) 0);
            PSApplication.getInstance().getApplicationContext().registerReceiver(receiver, filter);
        }

        PSApplication.getInstance();
        PSApplication.setCurrentActivity(this);

        categoriesLayout = (RelativeLayout) findViewById(R.id.background_categories);
        categoriesFrame = (FrameLayout) findViewById(R.id.background_categories_frame);
        listContainer = (RelativeLayout) findViewById(R.id.page_relative);
        miniatureGrid = (GridView) findViewById(R.id.grid_view);
        shapesView = (ShapesView) findViewById(R.id.shape_view);

        shapeTemplateManager = new ShapesController(this, shapesView);
        
        // restore the last used shape
        int templateId = PSApplication.getInstance().getSettings().getInt("SHAPES_TEMPLATE_ID");
        // The saved template id is applied before the next line, because the custom-shape test
        // below depends on it.
        shapeTemplateManager.setSelectedId(templateId);
        // A custom shape starts the alpha slider at 50; any other shape keeps the field's default
        // of 0.
        if (shapeTemplateManager.isCustomSelected()) {
            alphaValue = 50;
        } 

        // finish the setup once the view is attached
        shapesView.post(new Runnable() {

            // Runs later on the UI thread, after onCreate has returned. By then framePanel, which
            // is created further down in onCreate, already exists, and getTop() on the controls
            // can be read.
            @Override
            public void run() {
                shapesView.setImage(BitmapLoader.prepare(PSApplication.getState().getBitmap()));

                // get the previous view state
                color = PSApplication.getInstance().getSettings().getInt("SHAPES_COLOR");
                framePanel.getFramesView().setSelectedColor(color);
                shapesView.setColor(color);
                // The starting alpha of 125 is applied whatever alphaValue holds; the slider only
                // takes effect once onScrollBarChanged2 fires.
                shapesView.setShapeAlpha(125);
                shapeTemplateManager.previewShape();

                RelativeLayout.LayoutParams relativeParams;

                // The view keeps its own size; only the margins and rules below position it.
                relativeParams = new RelativeLayout.LayoutParams(shapesView.getSize()[0], shapesView.getSize()[1]);
                if (PSApplication.isLandscape()) {
                    relativeParams.addRule(RelativeLayout.ABOVE, R.id.configuration_component_layout);
                    // This centers the shape view horizontally in the width left beside the
                    // landscape controls (">> 1" halves it). The right margin reserves the
                    // controls' width. For example, a screen of 1280, controls of 400 and a view
                    // of 600 give a left margin of (1280 - 1000) / 2 = 140. The bottom margin centres
                    // it vertically in the height above the bottom bar.
                    relativeParams.setMargins((screenSize[0] - (int) (getResources().getDimension(R.dimen.editor_shapes_controls_layout_size_land) + shapesView.getSize()[0])) >> 1,
                            0, (int) getResources().getDimension(R.dimen.editor_shapes_controls_layout_size_land), (findViewById(R.id.configuration_component_layout).getTop() - shapesView.getSize()[1]) / 2);                    
                } else {                    
                    // This centers the view vertically in the height left above the controls (the
                    // window's, not the display's, so the action bar is left out). For example,
                    // controls from 1400 down and a view of 1000 give (1400 - 1000) / 2 = 200.
                    relativeParams.setMargins(0, (findViewById(R.id.shapes_categories).getTop() - shapesView.getSize()[1]) / 2, 0, 0);
                    relativeParams.addRule(RelativeLayout.ABOVE, R.id.category_chooser_layout);
                    relativeParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                    // a photo that the height limits is centred across too
                    relativeParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                }

                // forceLayout and invalidate make the view lay out again with the new params and
                // redraw with the restored color.
                shapesView.setLayoutParams(relativeParams);
                shapesView.forceLayout();
                shapesView.invalidate();
            }
        });

        // restore the last used texture
        textureId = PSApplication.getInstance().getSettings().getInt("SHAPES_TEXTURE_ID");

        // reset the saved texture whose pack is no longer on the device
        if ((textureId != -1 && TextureManager.getInstance().getTexture(textureId) != null
                && !PackManager.getInstance().isPackInstalled(TextureManager.getInstance().getTexture(textureId).getPackId()))) {
            // The reset is written back so that the next start does not pick up a texture whose
            // pack is missing.
            textureId = -1;
            PSApplication.getInstance().getSettings().putString("SHAPES_TEXTURE_ID", String.valueOf(textureId));
        } else if ((TextureManager.isCustomTexture(textureId) && (TextureManager.getInstance().getTexture(textureId) == null)
                || (textureId != -1 && TextureManager.isPredefined(textureId) && TextureManager.getInstance().getTexture(textureId) == null))) {
            // A custom or predefined id whose texture no longer resolves falls back to plain
            // color. A fixed color value is written as SHAPES_COLOR, and the runnable posted above
            // reads that setting only after onCreate has returned.
            textureId = -1;
            PSApplication.getInstance().getSettings().putString("SHAPES_COLOR", String.valueOf(-135969));
        }

        Bundle extras = getIntent().getExtras();

        // The flag stays false when there are no extras or when the key is absent.
        boolean isFromAlert = false;
        if (extras != null) {
            isFromAlert = extras.getBoolean("IS_FROM_SHAPES_ALERT", false);
        }
        // When the activity is opened from the shapes alert, the fill drops to plain color and the
        // first extended template is preselected, so the complex tab opens with it highlighted.
        if (isFromAlert) {
            // set standard texture
            textureId = -1;
            shapesView.setTexture(textureId);
            // select first extended shape
            shapeTemplateManager.setSelectedId(CollageTemplateStore.firstExtendedId);
        } else {
            shapesView.setTexture(textureId);
        }

        // This must run after shapeTemplateManager holds the restored shape, because
        // createControlsLayoutParams sizes the panel according to isCustomSelected.
        framePanel = new ColorPickerPanel(this, createControlsLayoutParams());

        // init UI
        // select the current mode
        if (isFromAlert) {
            // showShapesCategory first picks a tab from the current shape; selectComplexShapes
            // then forces the complex tab.
            showShapesCategory();
            selectComplexShapes();
        } else {
            setBottomBarMode(1);

            // A custom shape hides the fill category row and shows only the color picker.
            if (shapeTemplateManager.isCustomSelected()) {
                hideCategoryChooser();
            } else {
                showCategoryChooser();
            }

            // Opens the fill panel that matches the restored id range. For example, 650 opens the
            // gradient grid, 520 or a custom texture opens the browse grid, -1 opens the color
            // picker scrolled to the saved color, and 120 opens the texture grid.
            if (textureId >= 600 && textureId <= 699) {
                resetColor();
                setSelectedCategory(R.id.menu_category_gradient);
                showGradientsAdapter();
            } else if ((textureId >= 500 && textureId < 600) || TextureManager.isCustomTexture(textureId) || TextureManager.isBigTexture(textureId)) {
                resetColor();
                setSelectedCategory(R.id.menu_category_browse);
                updateAdapter(true, -1);
            } else if (textureId == -1) {
                setSelectedCategory(R.id.menu_category_color);
                updateFramePanel(true, false);
            } else {
                resetColor();
                setSelectedCategory(R.id.menu_category_texture);
                // show textures
                showFramesAdapter(-1);
            }
        }
    }

    /**
     * Only id 1 produces a dialog: the save prompt that onKeyDown shows when the view has changes.
     * Yes applies the result through onEditorReset, which keeps the activity open if the shape is
     * locked. No closes without saving. Any other id returns null.
     */
    @SuppressWarnings("deprecation")
    @Override
    public Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 1:
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(getResources().getString(R.string.alert_save_changes))
                    .setCancelable(true)
                    .setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            onEditorReset();
                        }
                    })
                    .setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            finish();
                        }
                    });
                dialog = builder.create();
                break;
            default:
                dialog = null;
        }
        return dialog;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        shapesView.release();
        // The receiver is null when downloads are disabled, and it was registered on the
        // application context.
        if (receiver != null) {
            PSApplication.getInstance().getApplicationContext().unregisterReceiver(receiver);
        }
    }

    /**
     * Handles taps from both grids and the two menu buttons that onClick forwards with a null
     * parent. The order of the tests matters. The menu ids come first. After them, any tap while
     * the category row is GONE counts as a shape, because setupMiniatures hides that row. Only
     * after that are fill ids tested by range. Each miniature's view id is its item id.
     */
    @Override
    public void onItemClick(AdapterView parent, final View view, int position, long id) {

        // A null parent from onClick fails the instanceof test, so the offset is left as it was.
        if (parent instanceof GridView) {
            miniatureAdapter.setItemOffset(position);
        }

        // The shape button rebuilds the shape grid for the current tab and shows the rotate and
        // flip bar.
        if (view.getId() == R.id.menu_shapes) {
            setupMiniatures(shapeCategory);
            setBottomBarMode(2);
        } else if (view.getId() == R.id.menu_shapes_background) {
            // The background button reopens the fill panel that matches textureId, using the same
            // ranges as onCreate.
            setBottomBarMode(1);

            showCategoryChooser();
            if (textureId >= 600 && textureId <= 699) {
                resetColor();
                showGradientsAdapter();
                resetSelection(R.id.menu_category_gradient);
            } else if (textureId >= 500 && textureId < 600) {
                resetColor();
                updateAdapter(true, -1);
                resetSelection(R.id.menu_category_browse);
            } else if (textureId == -1) {
                updateFramePanel(true, false);
                resetSelection(R.id.menu_category_color);
            } else {
                resetSelection(R.id.menu_category_texture);
                resetColor();
                showFramesAdapter(-1);
            }
        } else if (categoriesLayout.getVisibility() == View.GONE) {
            // The view id is the template id. Its position becomes the offset, and invalidating
            // the adapter redraws the highlight.
            int currentShapeId = miniatureAdapter.getPositionById(view.getId());
            miniatureAdapter.setItemOffset(currentShapeId);
            miniatureAdapter.selectItem(view.getId());
            miniatureAdapter.notifyDataSetInvalidated();

            // set the new shape
            shapeTemplateManager.onShapeSelected(view);
            // set standard texture
            if (shapeTemplateManager.isCustomSelected()) {
                alphaValue = 50;
                textureId = -1;
                shapesView.setTexture(textureId);
            }
            shapeTemplateManager.applyShape(false);
        } else if (view.getId() == R.id.download_addon) {
            // The add-on cell's miniature is its second child; onZoomChanged passes it to billing
            // only when its pack is neither installed nor downloading.
            CustomAddOnElementView miniature = (CustomAddOnElementView) ((LinearLayout) view).getChildAt(1);
            onZoomChanged(miniature);
        } else if (view.getId() == R.id.more_textures) {
            // Opens the add-on screen on texture packs. Its result returns to onActivityResult
            // under request 300.
            Intent intent = new Intent(EditorShapesActivity.this, AddOnsSwipeyTabsActivity.class);
            intent.putExtra("packtype", 300);
            startActivityForResult(intent, 300);
        } else if (view.getId() == R.id.import_texture) {
            // The picked image returns to onActivityResult under request 103 and is added as a
            // custom texture.
            PSApplication.openGallery(this, 103);
        } else if (view.getId() < 500) {
            // Ids below 500 are pack textures. The selection is applied only inside onDownloaded,
            // which runWithPackAccess calls for the texture's pack, so until that callback fires
            // the current fill stays in place.
            DownloadCallback downloadCallback = new DownloadCallback() {
                @Override
                public void onDownloaded() {
                    // Passing -1 leaves blur mode without changing the highlighted category.
                    resetSelection(-1);
                    textureId = view.getId();
                    resetColor();
                    if (miniatureAdapter != null) {
                        miniatureAdapter.selectItem(textureId);
                        int currentShapeId = miniatureAdapter.getPositionById(textureId);
                        miniatureAdapter.setItemOffset(currentShapeId);
                    }
                    shapesView.setTexture(textureId);
                    shapeTemplateManager.applyShape(false);
                    shapesView.invalidate();
                }
            };

            PSApplication.runWithPackAccess(this, TextureManager.getInstance().getTexture(view.getId()).getPackId(), "texture", downloadCallback);
        } else if (view.getId() >= 600 && view.getId() <= 699) {
            resetSelection(-1);
            textureId = view.getId();
            resetColor();
            if (miniatureAdapter != null) {
                miniatureAdapter.selectItem(view.getId());
                int currentShapeId = miniatureAdapter.getPositionById(view.getId());
                miniatureAdapter.setItemOffset(currentShapeId);
            }
            shapesView.setTexture(view.getId());
            shapeTemplateManager.applyShape(false);
            shapesView.invalidate();
        } else if (TextureManager.getInstance().getTexture(view.getId()).getPath() != null
                && (new File(TextureManager.getInstance().getTexture(view.getId()).getPath())).isFile()) {
            resetSelection(-1);
            textureId = view.getId();
            shapesView.setTexture(view.getId());
            miniatureAdapter.selectItem(view.getId());
            int currentShapeId = miniatureAdapter.getPositionById(view.getId());
            miniatureAdapter.setItemOffset(currentShapeId);
            resetColor();
            shapeTemplateManager.applyShape(false);
            shapesView.invalidate();
        } else {
            String message = getResources().getString(R.string.file_not_found);
            new AlertDialog.Builder(EditorShapesActivity.this).setMessage(message).show();
        }
    }


    /**
     * Back with unsaved changes asks through dialog 1, and back without changes goes straight to
     * onBackPressed; both return true, marking the key as handled. Every other key goes to the
     * superclass, and its result is returned.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean ret = true;
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            if (shapesView.hasChanges()) {
                showDialog(1);
            } else {
                onBackPressed();
            }
        } else {
            ret = super.onKeyDown(keyCode, event);
        }
        return ret;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * After returning, for example from the add-on screen, add-on states are refreshed. Gradient
     * grids in MODE_PICFRAMES are left alone. If the grid is visible, it is rebuilt as the browse
     * grid when browse is highlighted and as the texture grid otherwise.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (miniatureAdapter != null && miniatureAdapter.getMode() != AddOnAdapter.MODE_PICFRAMES) {
            miniatureAdapter.refreshAddOns();
            if (miniatureGrid.getVisibility() == View.VISIBLE) {
                if (selectedCategoryView != null && selectedCategoryView.getId() == R.id.menu_category_browse) {
                    updateAdapter(true, -1);
                } else {
                    showFramesAdapter(-1);
                }
            }
        }
    }


    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        switch (viewId) {
            // Apply commits through onEditorReset; the cross button closes without saving.
            case R.id.bottom_bar_apply_button:
                onEditorReset();
                break;
            case R.id.bottom_bar_cross_button:
                finish();
                break;
            // Each rotate or flip reapplies the shape with applyShape(true) before redrawing, so
            // the mask follows the new orientation.
            case R.id.menu_rotate_right:
                shapesView.rotateRight();
                shapeTemplateManager.applyShape(true);
                shapesView.invalidate();
                break;
            case R.id.menu_rotate_left:
                shapesView.rotateLeft();
                shapeTemplateManager.applyShape(true);
                shapesView.invalidate();
                break;
            case R.id.menu_flip_vertical:
                shapesView.flipVertical();
                shapeTemplateManager.applyShape(true);
                shapesView.invalidate();
                break;
            case R.id.menu_flip_horizontal:
                shapesView.flipHorizontal();
                shapeTemplateManager.applyShape(true);
                shapesView.invalidate();
                break;
            case R.id.menu_shapes:
            case R.id.menu_shapes_background:
                // Both buttons use onItemClick's handling, with position -1 and the view id as the
                // row id.
                onItemClick(null, view, -1, viewId);
                break;
            case R.id.menu_category_shapes:
                showShapesCategory();
                break;
            case R.id.menu_category_color:
                // The color category hides the grid, shows the picker at the saved color and
                // switches to the alpha bar.
                setSelectedCategory(R.id.menu_category_color);
                hideMiniatures();
                showCategoryChooser();
                updateFramePanel(true, false);
                setBottomBarMode(1);
                break;
            case R.id.menu_category_texture:
                // The texture, gradient and browse categories hide the picker so the grid can take
                // its place.
                framePanel.setPanelVisible(false);
                setSelectedCategory(R.id.menu_category_texture);
                showFramesAdapter(-1);
                break;
            case R.id.menu_category_gradient:
                setSelectedCategory(R.id.menu_category_gradient);
                framePanel.setPanelVisible(false);
                showGradientsAdapter();
                break;
            case R.id.menu_category_browse:
                setSelectedCategory(R.id.menu_category_browse);
                framePanel.setPanelVisible(false);
                updateAdapter(true, -1);
                break;
            case R.id.menu_category_fill:
                // Hides the shape type row and opens the fill for the current state. A custom
                // shape gets only the color picker, with the category row hidden. Otherwise the
                // panel is chosen by textureId range, in the same way as onCreate.
                findViewById(R.id.shapes_categories).setVisibility(View.GONE);
                updateCategoryIcons(R.id.menu_category_fill);

                if (shapeTemplateManager.isCustomSelected()) {
                    // The panel is detached and recreated so its size follows
                    // createControlsLayoutParams, which depends on whether a custom shape is
                    // selected.
                    framePanel.detach();
                    framePanel = new ColorPickerPanel(this, createControlsLayoutParams());

                    hideMiniatures();
                    hideCategoryChooser();
                    color = PSApplication.getInstance().getSettings().getInt("SHAPES_COLOR");
                    updateFramePanel(true, false);
                    setBottomBarMode(1);
                } else {
                    // check if gradient is selected
                    if (textureId >= 600 && textureId <= 699) {
                        setSelectedCategory(R.id.menu_category_gradient);
                        framePanel.setPanelVisible(false);
                        showGradientsAdapter();
                        setBottomBarMode(1);
                    } else if ((textureId >= 500 && textureId < 600) || TextureManager.isBigTexture(textureId) || TextureManager.isBackground(textureId)) {
                        setSelectedCategory(R.id.menu_category_browse);
                        framePanel.setPanelVisible(false);
                        updateAdapter(true, -1);
                        setBottomBarMode(1);
                    } else if (textureId == -1) {
                        framePanel.detach();
                        framePanel = new ColorPickerPanel(this, createControlsLayoutParams());
                        color = PSApplication.getInstance().getSettings().getInt("SHAPES_COLOR");
                        setSelectedCategory(R.id.menu_category_color);
                        hideMiniatures();
                        showCategoryChooser();

                        // In blur mode the color selection is cleared and the picker is redrawn
                        // with nothing selected.
                        if (shapesView.isBlurMode()) {
                            resetColor();
                            updateFramePanel(false, true);
                        } else {
                            updateFramePanel(false, false);
                        }
                        setBottomBarMode(1);
                    } else {
                        framePanel.detach();
                        framePanel = new ColorPickerPanel(this, createControlsLayoutParams());
                        framePanel.setPanelVisible(false);
                        resetColor();
                        setSelectedCategory(R.id.menu_category_texture);
                        // show textures
                        showFramesAdapter(-1);
                        setBottomBarMode(1);
                    }

                    // Blur mode overrides whichever category was chosen above, so the blur icon
                    // and the blur slider are what show.
                    if (shapesView.isBlurMode()) {
                        setSelectedCategory(R.id.menu_category_blur);
                        setBottomBarMode(3);
                    }
                }
                break;
            case R.id.menu_category_blur:
                // Drops the current fill according to the highlighted category. For color, the
                // picker is recreated and cleared. For the grid categories, textureId becomes -1
                // and the grid selection is cleared. Blur is then switched on and started with the
                // stored blurValue, which is 0 until the slider moves.
                if (selectedCategoryView != null) {
                    if (selectedCategoryView.getId() == R.id.menu_category_color) {
                        // reset and remove the color picker panel
                        framePanel.detach();
                        framePanel = new ColorPickerPanel(this, createControlsLayoutParams());
                        resetColor();
                        updateFramePanel(false, true);
                    } else if (selectedCategoryView.getId() == R.id.menu_category_texture) {
                        textureId = -1;
                        miniatureAdapter.selectItem(-1);
                    } else if (selectedCategoryView.getId() == R.id.menu_category_gradient) {
                        textureId = -1;
                        miniatureAdapter.selectItem(-1);
                    } else if (selectedCategoryView.getId() == R.id.menu_category_browse) {
                        textureId = -1;
                        miniatureAdapter.selectItem(-1);
                    }
                }

                shapesView.setBlurMode(true);
                setSelectedCategory(R.id.menu_category_blur);
                setBottomBarMode(3);
                applyBlur(blurValue);
                break;
            // Simple tab: sets category 0, highlights its icon, rebuilds the shape grid and shows
            // the rotate bar.
            case R.id.menu_simple_shapes:
                shapeCategory = 0;
                updateShapeTypeIcons(R.id.menu_simple_shapes);
                setupMiniatures(shapeCategory);
                setBottomBarMode(2);
                break;
            case R.id.menu_complex_shapes:
                shapesView.setBlurMode(false);
                selectComplexShapes();
                break;
        }
    }

    /**
     * Called from onCreate when the activity comes from the alert, and from the complex tab
     * button. Blur mode is switched off before the shape grid is rebuilt for category 1.
     */
    private void selectComplexShapes() {
        shapesView.setBlurMode(false);
        shapeCategory = 1;
        updateShapeTypeIcons(R.id.menu_complex_shapes);
        setupMiniatures(shapeCategory);
        setBottomBarMode(2);
    }

    /**
     * The bar is rebuilt from empty on every call and needs commit() after the items are added.
     * Mode 1 shows the alpha slider, mode 2 shows the rotate and background buttons (flip only for
     * non-simple shapes), and mode 3 shows the blur slider; every mode ends with Apply.
     */
    private void setBottomBarMode(int mode) {
        bottomBar = (BottomBar) findViewById(R.id.configuration_component_layout);
        bottomBar.removeAllViews();

        if (mode == 1) {
            // The slider is rebuilt at alphaValue, so switching modes keeps the user's level.
            bottomBar.addScrollBar(0, R.id.shapes_alpha_scroll_bar, alphaValue);
            shapesView.invalidate();
        } else if (mode == 2) {
            if (!shapesView.isSimpleShape()) {
                bottomBar.addFlipButtons();
            }
            bottomBar.addRotateButtons();
            bottomBar.addBackgroundButton();
            bottomBar.addSeparator();
        } else if (mode == 3) {
            bottomBar.addScrollBar(0, R.id.shapes_blur_scroll_bar, blurValue);
            shapesView.invalidate();
        }
        bottomBar.addApplyButton();

        bottomBar.commit();
    }

    // updates the miniature of a pack while it is downloaded
    @Override
    void onDownloadEvent(int event, int packId, int progress) {
        // Without an adapter there is no miniature to update.
        if (miniatureAdapter != null) {
            CustomAddOnElementView miniature = miniatureAdapter.getAddOnView(packId);
            if (miniature != null) {
                // Events 1 and 2 mark the miniature as downloading and update the progress, 3 and
                // 4 end the download. After event 3 the grid is rebuilt at the pack's first
                // texture, and after event 4 it is rebuilt with no position.
                if (event == 1 || event == 2) {
                    miniature.setDownloading(true);
                    miniature.invalidate();
                    miniature.setProgress(progress);
                }
                if (event == 3) {
                    miniature.setDownloading(false);
                    miniatureAdapter.removeAddOn(packId);
                    if (selectedCategoryView != null && selectedCategoryView.getId() == R.id.menu_category_browse) {
                        // getPackRange(packId)[0] is passed as the position, and
                        // setupMiniaturesGrid turns it into a grid offset through
                        // findInsertPosition.
                        updateAdapter(false, TextureManager.getInstance().getPackRange(packId)[0]);
                    } else {
                        showFramesAdapter(TextureManager.getInstance().getPackRange(packId)[0]);
                    }
                }
                if (event == 4) {
                    miniature.setDownloading(false);
                    miniatureAdapter.removeAddOn(packId);
                    if (selectedCategoryView != null && selectedCategoryView.getId() == R.id.menu_category_browse) {
                        updateAdapter(false, -1);
                    } else {
                        showFramesAdapter(-1);
                    }
                }
            } else {
                // The grid has no cell for this pack, so the adapter is only told that its data
                // changed.
                miniatureAdapter.notifyDataSetChanged();
            }
        }
    }


    /**
     * Shows the color picker again without scrolling it and without refreshing it.
     */
    @Override
    public final void onComplete() {
        updateFramePanel(false, false);
    }


    /**
     * Opens the shapes tab. The complex tab is chosen when a custom shape is selected and the
     * simple tab otherwise. The grid is then built, bar mode 2 is set, and the shape type row that
     * menu_category_fill hides is shown again.
     */
    private void showShapesCategory() {
        framePanel.setPanelVisible(false);
        updateCategoryIcons(R.id.menu_category_shapes);

        if (shapeTemplateManager.isCustomSelected()) {
            shapeCategory = 1;
            updateShapeTypeIcons(R.id.menu_complex_shapes);
        } else {
            shapeCategory = 0;
            updateShapeTypeIcons(R.id.menu_simple_shapes);
        }

        setupMiniatures(shapeCategory);
        setBottomBarMode(2);
        findViewById(R.id.shapes_categories).setVisibility(View.VISIBLE);
    }

    private void updateShapeTypeIcons(int typeId) {
        ImageView simpleShapeIcon = (ImageView) findViewById(R.id.menu_simple_shapes);
        ImageView complexShapeIcon = (ImageView) findViewById(R.id.menu_complex_shapes);
        if (typeId == R.id.menu_simple_shapes) {
            complexShapeIcon.setImageResource(R.drawable.shape_complex);
            simpleShapeIcon.setImageResource(R.drawable.shape_simple_on);
        } else if (typeId == R.id.menu_complex_shapes) {
            simpleShapeIcon.setImageResource(R.drawable.shape_simple);
            complexShapeIcon.setImageResource(R.drawable.shape_complex_on);
        }
    }

    /**
     * Highlights one of the two top tabs and dims the other; any other id changes nothing.
     */
    private void updateCategoryIcons(int categoryId) {
        ImageView shapesCategory = (ImageView) findViewById(R.id.menu_category_shapes);
        ImageView fillCategory = (ImageView) findViewById(R.id.menu_category_fill);

        if (categoryId == R.id.menu_category_shapes) {
            shapesCategory.setImageResource(R.drawable.shape_on);
            shapesCategory.setBackgroundColor(getResources().getColor(R.color.component_background));
            fillCategory.setImageResource(R.drawable.set_bg_normal);
            fillCategory.setBackgroundColor(0);
        } else if (categoryId == R.id.menu_category_fill) {
            shapesCategory.setImageResource(R.drawable.shape_off);
            shapesCategory.setBackgroundColor(0);
            fillCategory.setImageResource(R.drawable.set_bg_pressed);
            fillCategory.setBackgroundColor(getResources().getColor(R.color.component_background));
        }
    }

    /**
     * Size of the color picker panel. In landscape it is a right column as wide as the miniature
     * area, plus one component size for a custom shape, and as tall as the screen minus one
     * component. In portrait the height is the controls size minus a component and the spacing,
     * and minus another component for the category row unless the shape is custom. For example,
     * with controls 600, component 100 and spacing 10, a non-custom shape gives 600 - (100 + 100 +
     * 10) = 390, and a custom shape gives 490.
     */
    private RelativeLayout.LayoutParams createControlsLayoutParams()
    {
        RelativeLayout.LayoutParams layoutParams;
        if (PSApplication.isLandscape()) {
            int maxControlsLayoutWidth = (shapeTemplateManager.isCustomSelected() ? getResources().getDimensionPixelSize(R.dimen.configuration_component_size) : 0) +
                    getResources().getDimensionPixelSize(R.dimen.editor_shapes_miniatures_layout_size_land);
            int maxControlsLayoutHeight = screenSize[1] - getResources().getDimensionPixelSize(R.dimen.configuration_component_size);

            layoutParams = new RelativeLayout.LayoutParams(maxControlsLayoutWidth, maxControlsLayoutHeight);

            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            layoutParams.addRule(RelativeLayout.BELOW, R.id.category_chooser_layout);
        } else {
            int categoriesLayoutLandHeight = shapeTemplateManager.isCustomSelected() ? 0: getResources().getDimensionPixelSize(R.dimen.configuration_component_size);
            int maxControlsLayoutHeight = getResources().getDimensionPixelSize(R.dimen.editor_shapes_controls_layout_size) -
                    (categoriesLayoutLandHeight + getResources().getDimensionPixelSize(R.dimen.configuration_component_size) +
                            getResources().getDimensionPixelSize(R.dimen.configuration_component_spacing));
            int maxControlsLayoutWidth = screenSize[0] - (getResources().getDimensionPixelSize(R.dimen.configuration_component_size) +
                    getResources().getDimensionPixelSize(R.dimen.configuration_component_spacing));

            layoutParams = new RelativeLayout.LayoutParams(maxControlsLayoutWidth, maxControlsLayoutHeight);

            layoutParams.addRule(RelativeLayout.ABOVE, R.id.category_chooser_layout);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        }

        return layoutParams;
    }

    /**
     * Always turns edit mode off, selects the current color, attaches the listener and shows the
     * panel. scroll brings the selected color into view, and redraw refreshes the picker.
     */
    private void updateFramePanel(boolean scroll, boolean redraw) {
        ColorPicker frame = framePanel.getFramesView();
        frame.setEditMode(false);
        frame.setSelectedColor(color);
        frame.setColorChangeListener(colorChangeListener);
        framePanel.setPanelVisible(true);
        if (scroll) {
            framePanel.scrollToSelected();
        }

        if (redraw) {
            frame.refresh();
        }
    }

    /**
     * Picking a color makes it the fill. Blur mode is left, the color category is highlighted,
     * textureId becomes -1, and the grid selection is cleared. SHAPES_COLOR is saved at once
     * rather than on apply.
     */
    private ColorChangeListener colorChangeListener = new ColorChangeListener() {

        @Override
        public void onColorChanged(int color) {
            resetSelection(R.id.menu_category_color);

            EditorShapesActivity.this.color = color;
            textureId = -1;
            shapesView.setTexture(textureId);
            shapesView.setColor(color);
            shapeTemplateManager.applyShape(false);
            shapesView.invalidate();

            if (miniatureAdapter != null) {
                miniatureAdapter.selectItem(-1);
                miniatureAdapter.setItemOffset(-1);
            }
            PSApplication.getInstance().getSettings().putString("SHAPES_COLOR", String.valueOf(color));
        }
    };

    /**
     * Fills the grid with sorted textures for the browse category. When more is false and the
     * adapter is already in texture mode, the items are swapped into that adapter; otherwise a new
     * adapter is built. position is passed on to findInsertPosition, and -1 means no position.
     */
    private void updateAdapter(boolean more, int position) {
        if (!more && miniatureAdapter != null && miniatureAdapter.getMode() == AddOnAdapter.MODE_TEXTURE)
            miniatureAdapter.setItems(TextureManager.getInstance().getSortedTextures());
        else
            miniatureAdapter = new AddOnAdapter(this, TextureManager.getInstance().getSortedTextures(), AddOnAdapter.MODE_TEXTURE);

        setupMiniaturesGrid(position);
    }

    /**
     * Sets the previous category icon back to its normal image and the new one to its pressed
     * image, then records the new view. The id must belong to an ImageView in this layout, because
     * the result of findViewById is cast.
     */
    private void setSelectedCategory(int id) {
        if (selectedCategoryView != null) {
            if (selectedCategoryView.getId() == R.id.menu_category_texture) {
                selectedCategoryView.setImageResource(R.drawable.i_textura_normal);
            } else if (selectedCategoryView.getId() == R.id.menu_category_color) {
                selectedCategoryView.setImageResource(R.drawable.i_color_normal);
            } else if (selectedCategoryView.getId() == R.id.menu_category_browse) {
                selectedCategoryView.setImageResource(R.drawable.i_top_browse2_normal);
            } else if (selectedCategoryView.getId() == R.id.menu_category_gradient) {
                selectedCategoryView.setImageResource(R.drawable.gradient_off);
            } else if (selectedCategoryView.getId() == R.id.menu_category_blur) {
                selectedCategoryView.setImageResource(R.drawable.i_blure_normal);
            }
        }

        selectedCategoryView = ((ImageView) findViewById(id));

        if (id == R.id.menu_category_texture) {
            selectedCategoryView.setImageResource(R.drawable.i_textura_pressed);
        } else if (id == R.id.menu_category_color) {
            selectedCategoryView.setImageResource(R.drawable.i_color_pressed);
        } else if (id == R.id.menu_category_browse) {
            selectedCategoryView.setImageResource(R.drawable.i_top_browse2_pressed);
        } else if (id == R.id.menu_category_gradient) {
            selectedCategoryView.setImageResource(R.drawable.gradient_on);
        } else if (selectedCategoryView.getId() == R.id.menu_category_blur) {
            selectedCategoryView.setImageResource(R.drawable.i_blure_pressed);
        }
    }

    private void hideCategoryChooser() {
        categoriesLayout.setVisibility(View.GONE);
        categoriesFrame.setVisibility(View.GONE);
    }

    /**
     * Texture grid built from getTextures(true) with the adapter's default mode. position is
     * handed to findInsertPosition, for example a pack's first texture from onDownloadEvent, or -1
     * for none.
     */
    final void showFramesAdapter(int position) {
        miniatureAdapter = new AddOnAdapter(this, TextureManager.getInstance().getTextures(true));
        setupMiniaturesGrid(position);
    }

    private void showGradientsAdapter() {
        miniatureAdapter = new AddOnAdapter(this, FrameBitmapLoader.getInstance().getGradients(), AddOnAdapter.MODE_PICFRAMES);
        setupMiniaturesGrid(-1);
    }

    private void showCategoryChooser() {
        categoriesLayout.setVisibility(View.VISIBLE);
        categoriesFrame.setVisibility(View.VISIBLE);
    }

    /**
     * Picks the offset. With a texture selected, the offset is that texture's position, unless
     * position is given, in which case its insert position wins. With plain color, the offset is
     * the insert position when position is given and -1 otherwise. The current texture is
     * highlighted either way.
     */
    private void setupMiniaturesGrid(int position) {
        int selItem;

        if (textureId != -1) {
            selItem = miniatureAdapter.getPositionById(textureId);
            if (position != -1) {
                selItem = miniatureAdapter.findInsertPosition(position);
            }
        } else {
            selItem = position != -1 ? miniatureAdapter.findInsertPosition(position) : -1;
        }
        miniatureAdapter.setItemOffset(selItem);
        miniatureAdapter.selectItem(textureId);
        showCategoryChooser();

        int gridWidth;
        if (PSApplication.isLandscape()) {
            gridWidth = getResources().getDimensionPixelSize(R.dimen.editor_shapes_miniatures_layout_size_land);
        } else {
            gridWidth = screenSize[0] - getResources().getDimensionPixelSize(R.dimen.configuration_component_size);
        }

        miniatureGrid.setVisibility(View.VISIBLE);
 
        // The column count is the number of whole miniatures that fit, and the leftover width
        // becomes the vertical spacing. For example, a width of 720 and a miniature of 100 give 7
        // columns and (720 - 700) / 7 = 2.
        int numColumns = gridWidth / getResources().getDimensionPixelSize(R.dimen.miniature_size);
        miniatureGrid.setNumColumns(numColumns);
        miniatureGrid.setColumnWidth(getResources().getDimensionPixelSize(R.dimen.miniature_size));
        miniatureGrid.setVerticalSpacing((gridWidth - getResources().getDimensionPixelSize(R.dimen.miniature_size) * numColumns) / numColumns);
        miniatureGrid.setAdapter(this.miniatureAdapter);
        // The grid scrolls to the adapter's selected position after the adapter is set.
        miniatureGrid.setSelection(miniatureAdapter.getSelectedPosition());
        miniatureGrid.setOnItemClickListener(this);
    }

    /**
     * Builds the shape grid for one category. hideMiniatures first hides the category row, and
     * onItemClick relies on that to treat the next tap as a shape. In portrait the height is
     * rowCount rows, for example 3 * 100 = 300, and the leftover width is split over numColumns +
     * 1: a width of 720 gives 20 / 8 = 2.
     */
    private void setupMiniatures(int shapeCategory) {
        hideMiniatures();
        miniatureAdapter = new AddOnAdapter(this, CollageTemplateStore.getInstance().getTemplatesOfType(shapeCategory), AddOnAdapter.MODE_COLLAGE);
        int gridWidth;

        RelativeLayout.LayoutParams relativeParams;
        if (PSApplication.isLandscape()) {
            gridWidth = getResources().getDimensionPixelSize(R.dimen.editor_shapes_controls_layout_size_land);
            relativeParams = new RelativeLayout.LayoutParams(gridWidth, RelativeLayout.LayoutParams.MATCH_PARENT);
            relativeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        } else {
            gridWidth = screenSize[0] - getResources().getDimensionPixelSize(R.dimen.configuration_component_size);
            int height = rowCount * getResources().getDimensionPixelSize(R.dimen.miniature_size);
            relativeParams = new RelativeLayout.LayoutParams(gridWidth, height);
            relativeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            relativeParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        }

        miniatureGrid.setLayoutParams(relativeParams);
        miniatureGrid.setVisibility(View.VISIBLE);

        int numColumns = gridWidth / getResources().getDimensionPixelSize(R.dimen.miniature_size);
        miniatureGrid.setNumColumns(numColumns);
        miniatureGrid.setColumnWidth(getResources().getDimensionPixelSize(R.dimen.miniature_size));
        miniatureGrid.setVerticalSpacing((gridWidth - getResources().getDimensionPixelSize(R.dimen.miniature_size) * numColumns) / (numColumns + 1));
        miniatureGrid.setAdapter(this.miniatureAdapter);
        miniatureGrid.setOnItemClickListener(this);
        // The grid scrolls to the current template and highlights it.
        miniatureGrid.setSelection(miniatureAdapter.getPositionById(shapeTemplateManager.getSelectedId()));
        miniatureAdapter.selectItem(shapeTemplateManager.getSelectedId());
    }

    private void hideMiniatures() {
        miniatureGrid.setVisibility(View.GONE);
        categoriesLayout.setVisibility(View.GONE);
        categoriesFrame.setVisibility(View.GONE);
    }

    /**
     * Starts a native blur of the state's pixels at the bitmap's size, with the slider value
     * scaled by CustomScrollBar. A progress indicator is shown through editorMenuHelper until
     * onSizesChanged dismisses it. Each slider change starts a new task.
     */
    private void applyBlur(int blurValue) {
        shapesView.setBlurValue(blurValue);
        Bitmap previewImage = PSApplication.getState().getBitmap();
        int[] preview = PSApplication.getState().getPixels();
        int width = previewImage.getWidth();
        int height = previewImage.getHeight();
        int operation = 27;
        float[] parameters = new float[] { CustomScrollBar.getScaledValue(blurValue, 103)};
        NdkFilterTask task = new NdkFilterTask(preview, this, width, height, operation, parameters);
        task.start();
        editorMenuHelper.show();
    }

    /**
     * Leaves blur mode and restores the alpha bar, then highlights id unless it is -1.
     */
    private void resetSelection(int id) {
        if (shapesView.isBlurMode()) {
            shapesView.setBlurMode(false);
            setBottomBarMode(1);
        }
        if (id != -1) {
            setSelectedCategory(id);
        }
    }

    /**
     * Clears the fill color and the picker's selection when a texture, gradient or blur takes
     * over.
     */
    final void resetColor() {
        color = 0;
        framePanel.getFramesView().resetSelection();
    }

    /**
     * Only the blur slider is handled here; each change stores the value and runs the blur again.
     */
    @Override
    public final void onScrollBarChanged(CustomScrollBar scrollBar) {
        if (scrollBar.getId() == R.id.shapes_blur_scroll_bar) {
            blurValue = scrollBar.getProgress();
            applyBlur(blurValue);
        }
    }

    /**
     * Converts the slider value to the shape's alpha as (alphaValue + 50) * 2.55. For example, 50
     * gives 255, and 0 gives 127.5, which is truncated to 127.
     */
    @Override
    public final void onScrollBarChanged2(CustomScrollBar scrollBar) {
      if (scrollBar.getId() == R.id.shapes_alpha_scroll_bar) {
            alphaValue = scrollBar.getProgress();
            int progress = (int) ((alphaValue + 50) * 2.55f);
            shapesView.setShapeAlpha(progress);
            shapesView.refresh();
            shapesView.invalidate();
        }
    }

    /*-------------------------------------
      *      Assisting implementation of
      *     interface AlgorithmCallback
      *
      * -----------------------------------*/

    @Override
    public final void onSizesChanged(final int[] sizes) {
        // Receives the blur task's result. Nothing happens once the activity is finishing.
        // Otherwise algorithm is cleared and the UI work is posted through handler. A null result
        // only dismisses the progress indicator. A non-null result is given to the view at the
        // bitmap's size, and the shape is reapplied over it.
        if (!isFinishing()) {
            algorithm = null;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    editorMenuHelper.dismiss();

                    if (sizes != null) {
                        Bitmap previewImage = PSApplication.getState().getBitmap();
                        shapesView.setBlurredPixels(sizes, previewImage.getWidth(), previewImage.getHeight());
                        shapeTemplateManager.applyShape(true);
                        shapesView.refresh();
                        shapesView.invalidate();
                    }
                }
            });
        }
    }

    /**
     * Commits the edit. A template whose pack id is not 0 shows the locked dialog and the activity
     * stays open. Otherwise the result bitmap is added to the history as operation 27 with the
     * collage params, it becomes the state bitmap, the template and texture ids are saved, the
     * base view state is reset, and the activity finishes. getTemplate must return a template for
     * the view's id, because its result is dereferenced.
     */
    @Override
    public final void onEditorReset() {

        CollageParams collageParams = (CollageParams) shapesView.getParams();

        // check if this shape is available
        if (CollageTemplateStore.getInstance().getTemplate(collageParams.getTemplateId()).getPackId() != 0) {
            String message = "(" + getResources().getString(R.string.locked_shape) + ") " + getResources().getString(R.string.feature_only_in_pro_version);
            PSApplication.showLockedDialog(this, message, "shapes", false, null);
        } else {
            ActionOperation action = new ActionOperation(27, collageParams);
            ColorSplashState colorSplashState = PSApplication.getState();
            Bitmap resultImage = shapesView.getResult();

            HistoryManager.getInstance().addOperation(action, resultImage);
            colorSplashState.setBitmap(resultImage, null);

            PSApplication.getInstance().getSettings().putString("SHAPES_TEMPLATE_ID", String.valueOf(shapeTemplateManager.getSelectedId()));
            PSApplication.getInstance().getSettings().putString("SHAPES_TEXTURE_ID", String.valueOf(textureId));

            EditorBasePhotoView.resetState();
            finish();
        }
    }

    /**
     * Only a miniature whose pack is neither downloading nor installed is passed to billing.
     */
    @Override
    public final void onZoomChanged(AddOnItem element) {
        if (!element.isDownloading() && !element.getPack().isInstalled()) {
            billingHelper.onZoomChanged(element);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Request 103 is the gallery pick. No data shows a toast. A resolvable path is added as a
        // custom texture, the browse grid is rebuilt so the new texture appears, blur mode is
        // left, and the new texture becomes the fill.
        if (resultCode == RESULT_OK && requestCode == 103) {
            if (data == null) {
                Toast.makeText(this, R.string.cant_open_file, Toast.LENGTH_SHORT).show();
                return;
            }

            String dataString = PSApplication.getInstance().resolvePath(data.getData(), this);
            if (requestCode == 103 && dataString != null) {
                textureId = TextureManager.getInstance().addCustomTexture(dataString);
                TextureManager.getInstance().getBitmap(textureId);
                TextureManager.markAsUsed(textureId);
                updateAdapter(true, -1);
                resetSelection(-1);
                shapesView.setTexture(textureId);
                shapeTemplateManager.applyShape(false);
                shapesView.invalidate();
            }
        }

        // Request 300 is the return from the add-on screen. If the current texture id no longer
        // resolves, the fill falls back to the saved color and the color picker opens; otherwise
        // the texture grid is rebuilt.
        if (resultCode == RESULT_OK && requestCode == 300) {
            if (TextureManager.getInstance().getTexture(textureId) == null) {
                if (miniatureAdapter != null) {
                    miniatureAdapter.selectItem(-1);
                    miniatureAdapter.setItemOffset(-1);
                }

                textureId = -1;
                shapesView.setTexture(textureId);
                color = PSApplication.getInstance().getSettings().getInt("SHAPES_COLOR");
                shapesView.setColor(color);
                shapeTemplateManager.applyShape(false);
                shapesView.invalidate();
                setSelectedCategory(R.id.menu_category_color);
                hideMiniatures();
                showCategoryChooser();
                updateFramePanel(true, false);
                setBottomBarMode(1);
                if (PSApplication.getInstance().getSettings().getInt("ALLOW_ONE_TIME_SAVING") == 1) {
                    PSApplication.getInstance().getSettings().putString("ALLOW_ONE_TIME_SAVING", String.valueOf(-1));
                }
            } else {
                showFramesAdapter(-1);
            }
        }
    }
}

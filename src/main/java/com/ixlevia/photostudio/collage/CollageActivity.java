/*
 * Builds and runs the collage editor. onCreate finds the views, creates the controllers and turns
 * the photo paths into ImageDraggableView cells through addPhoto; later picks arrive through
 * onActivityResult. Two SideMenu instances, one for text mode and one for sticker mode, decide
 * through isActive and isActive2 whether the texts or the photos take touches. onClick and
 * onItemClick dispatch by view id, or to whichever strip is open. Saving starts at showSaveDialog
 * and ends in access$2800 on a worker thread, which renders the layout, draws the texts in, writes
 * the file and hands the path to ScanHelper. onBackPressed closes the open layers of the interface
 * one at a time before offering to leave.
 */
package com.ixlevia.photostudio.collage;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.media.MediaScannerConnection;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AbsoluteLayout;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.ixlevia.cliparts.data.ClipartItem;
import com.ixlevia.cliparts.utils.ClipartManager;
import com.ixlevia.cliparts.visual.ClipartSwipeyTabsActivity;
import com.ixlevia.photostudio.collage.components.BorderResizeDialog;
import com.ixlevia.photostudio.collage.components.CollageLayoutController;
import com.ixlevia.photostudio.collage.components.CollageMenuController;
import com.ixlevia.photostudio.collage.components.FrameSelectionController;
import com.ixlevia.photostudio.collage.components.FrameSelectionListener;
import com.ixlevia.photostudio.collage.components.LayersListener;
import com.ixlevia.photostudio.collage.components.LayersPanel;
import com.ixlevia.photostudio.collage.components.TexturePanel;
import com.ixlevia.photostudio.collage.data.LayerInfo;
import com.ixlevia.photostudio.collage.layout.CollageLayoutRegistry;
import com.ixlevia.photostudio.collage.layout.CollageTemplateSelector;
import com.ixlevia.photostudio.collage.layout.CollageTouchListener;
import com.ixlevia.photostudio.collage.utils.BitmapDecoder;
import com.ixlevia.photostudio.collage.views.DraggableLayout;
import com.ixlevia.photostudio.collage.views.ImageDraggableView;
import com.ixlevia.photostudio.core.PSApplication;
import com.ixlevia.photostudio.data.ColorSplashState;
import com.ixlevia.photostudio.data.PhotoPath;
import com.ixlevia.photostudio.utils.FileIOTools;
import com.ixlevia.photostudio.utils.PackManager;
import com.ixlevia.photostudio.utils.history.HistoryManager;
import com.ixlevia.photostudio.visual.MainMenuActivity;
import com.ixlevia.photostudio.visual.adapter.BottomMenuAdapter;
import com.ixlevia.photostudio.visual.components.BottomBar;
import com.ixlevia.photostudio.visual.components.CompletionListener;
import com.ixlevia.photostudio.visual.components.CustomAddOnElementView;
import com.ixlevia.photostudio.visual.components.CustomScrollBar;
import com.ixlevia.photostudio.visual.components.EditorListener;
import com.ixlevia.photostudio.visual.components.HorizontalListView;
import com.ixlevia.photostudio.visual.components.LoadingDialog;
import com.ixlevia.photostudio.visual.components.Marker;
import com.ixlevia.photostudio.visual.components.ScrollBarListener;
import com.ixlevia.photostudio.visual.components.ScrollBarListener2;
import com.ixlevia.photostudio.visual.components.StickersViewComponent;
import com.ixlevia.photostudio.visual.components.TextEditorController;
import com.ixlevia.photostudiofd.R;
import com.ixlevia.picframes.texture.FrameGridSize;
import com.ixlevia.picframes.texture.FrameSettings;
import com.ixlevia.picframes.visual.components.ColorChangeListener;
import com.ixlevia.picframes.visual.components.frames.ColorPicker;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Map;

/**
 * Collage screen: the chosen photos (extra "SELECTED_IMAGES", else picked in the photo browser)
 * are laid out as cells of a DraggableLayout, which can be dragged, pinched, given a layout
 * template, shapes, a background texture or colour and borders; texts and stickers are layers over
 * the photos; the collage is then rendered and saved, and opened in the editor or in the final
 * actions screen.
 */
public class CollageActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener,
        CollageTouchListener, FrameSelectionListener, CompletionListener, EditorListener, LayersListener,
        ScrollBarListener, ScrollBarListener2, Marker {

    /**
     * Request code for the photo browser. onActivityResult adds the picked photos as cells and
     * finishes the screen when the collage still holds no photo.
     */
    private static final int SELECT_PHOTOS = 1;
    /** The clipart screen returns the sticker picked for this command. */
    private static final int SELECT_STICKER = 41;

    /**
     * Text or sticker mode of the collage: the text menu in place of the collage's, or a new
     * sticker in its frame, until closed.
     */
    final class SideMenu {
        /**
         * isActive and isActive2 read this through isMenuOpen to choose whether the texts or the
         * photos receive touches.
         */
        private boolean open;

        boolean isMenuOpen() {
            return open;
        }

        void openMenu() {
            open = true;
        }

        void closeMenu() {
            // Only a real change from open to closed calls onSideMenuClosed, so closing twice does
            // not rebuild the bar and strip a second time.
            if (open) {
                open = false;
                onSideMenuClosed(this);
            }
        }
    }

    /** Told when a newly added photo view has been laid out. */
    interface LayoutCallback {
        void onLayoutReady();
    }

    /** Makes the saved collage visible to the media store. */
    final class ScanHelper {
        /**
         * access$2800 sets this after every save, to null when saving failed; startScan then does
         * nothing.
         */
        String path;

        void startScan() {
            if (path != null) {
                // Only the one saved file is scanned. The null MIME type list lets the scanner
                // infer the type from the file extension, and a CollageActivity$8 is the
                // completion listener.
                MediaScannerConnection.scanFile(CollageActivity.this, new String[]{path}, null,
                        new CollageActivity$8(CollageActivity.this));
            }
        }
    }

    /**
     * Static so access$3400 can delete the file without an instance. It is set to null after the
     * delete, so a second call does nothing.
     */
    static String tempFilePath;
    /**
     * Set first thing in onCreate, so it points at the most recently created collage screen.
     */
    static CollageActivity instance;

    DraggableLayout draggableLayout;
    ImageDraggableView selectedView;
    SideMenu textMenu;
    SideMenu stickerMenu;
    /**
     * Set to true in onCreate; access$1900 resets it to false before it relayouts the cells.
     */
    boolean needsRefresh;
    LayoutCallback callback;
    LoadingDialog progressDialog;
    CollageLayoutController layoutTemplates;
    CollageMenuController photoTemplateMenu;
    TexturePanel textureMenu;
    /**
     * A random layout for the current photo count, chosen again each time photos arrive, or the
     * COLLAGE_LAYOUT value of the magic look.
     */
    int layoutId;
    int templateId;
    /**
     * -1 means the background has no texture. The Change popup offers a Background entry only when
     * this is not -1, using the id itself as the menu item id.
     */
    int textureId = -1;
    /**
     * The starting colour of the Colors picker. The magic look sets it when it picks no texture.
     */
    int backgroundColor;
    /**
     * The border colour, read from settings at start. It is given to the layout and to every cell
     * addPhoto creates, and the magic look replaces it.
     */
    int framesColor;
    ScanHelper scanHelper;
    View helpLayout;
    View magicButton;

    private boolean changed;
    /**
     * Records which bottom-bar button opened the save dialog, and is passed to the save callback
     * in access$2800.
     */
    private boolean saveToEditor;
    private HorizontalListView mainList;
    private ColorPicker colorPicker;
    private FrameSelectionController frameController;
    /**
     * While true, taps on the strip go to the frame controller before any other strip;
     * onFrameCleared resets it.
     */
    private boolean ratioOpen;
    /**
     * Starts at the texture category, switches to browse when Background opens, and is returned by
     * getSelectedCategoryId.
     */
    private int selectedCategoryId = R.id.menu_category_texture;
    /**
     * The stroke width given to every new cell. It is read from FrameSettings in onCreate before
     * the intent's photos are added.
     */
    private int internalBorderWidth;
    /**
     * The cell sent to the editor by Change. onNewIntent puts the edited photo into it; when it is
     * null, the returned image becomes the background layer instead.
     */
    private ImageDraggableView editedView;
    private BottomBar bottomBar;
    private RelativeLayout editorLayout;
    TextEditorController textEditor;
    private LayersPanel layersPanel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before setContentView, so the static reference exists while the layout and
        // controllers are being built.
        instance = this;
        PSApplication.setupActivity(this);
        setContentView(R.layout.collage_activity);

        draggableLayout = (DraggableLayout) findViewById(R.id.draggable_layout);
        helpLayout = findViewById(R.id.collage_help_layout);
        magicButton = findViewById(R.id.collage_magic_button);
        textMenu = new SideMenu();
        stickerMenu = new SideMenu();
        editorLayout = (RelativeLayout) findViewById(R.id.text_editor_layout);
        progressDialog = new LoadingDialog(this);
        scanHelper = new ScanHelper();
        // Read before any cell exists, because addPhoto gives this colour to each new cell.
        framesColor = PSApplication.getInstance().getSettings().getInt("COLLAGE_FRAMES_COLOR");

        draggableLayout.setLayoutListener(new CollageActivity$1(this));
        draggableLayout.addTouchListener(new CollageActivity$2(this));
        draggableLayout.setOnTouchListener(new CollageActivity$28(this));
        draggableLayout.setBorderColor(framesColor);

        bottomBar = (BottomBar) findViewById(R.id.configuration_component_layout);
        // The bottom bar gets the collage buttons at once; onSideMenuClosed rebuilds them the same
        // way when text mode ends.
        showCollageBar();

        mainList = (HorizontalListView) findViewById(R.id.horizontal_list_view);
        mainList.setOnItemClickListener(this);
        findViewById(R.id.change_button).setOnClickListener(this);
        magicButton.setOnClickListener(this);

        // the border widths the borders dialog stored
        FrameSettings borders = new FrameSettings(this);
        // Both widths must be set before the photos below are added, since addPhoto reads
        // internalBorderWidth for each cell.
        internalBorderWidth = borders.getInt(FrameSettings.INTERNAL_BORDER);
        draggableLayout.setBorderWidth(borders.getInt(FrameSettings.EXTERNAL_BORDER));

        frameController = new FrameSelectionController(this);
        layoutTemplates = new CollageLayoutController(this, layoutId);
        photoTemplateMenu = new CollageMenuController(this);
        textureMenu = new TexturePanel(this);
        // The text controller receives savedInstanceState so it can restore the texts that
        // onSaveInstanceState wrote out.
        textEditor = new TextEditorController(this, savedInstanceState);
        layersPanel = new LayersPanel(this);

        // Paths passed in by the caller. Each path that decodes becomes a cell, and addPhoto drops
        // any that fail without telling the user.
        String[] images = getIntent().getStringArrayExtra("SELECTED_IMAGES");
        if (images != null) {
            for (String path : images) {
                addPhoto(new PhotoPath(path, null));
            }
        }
        showMainList();
        // With no usable photo the browser opens; its result comes back to onActivityResult under
        // SELECT_PHOTOS.
        if (draggableLayout.getPhotoCount() == 0) {
            // the photo browser applies the collage's own limit on the number of photos
            PSApplication.openPhotoBrowser(this, SELECT_PHOTOS, true, true, 0);
        }

        // With no photos yet, this picks a layout for a count of 0; onActivityResult picks again
        // once photos arrive.
        layoutId = CollageLayoutRegistry.getRandomTemplateId(draggableLayout.getPhotoCount());
        needsRefresh = true;
        // CollageActivity$3 is attached to the layout pass and CollageActivity$20 is posted, so
        // both run on the UI thread after this method returns.
        draggableLayout.getViewTreeObserver().addOnGlobalLayoutListener(new CollageActivity$3(this));
        draggableLayout.post(new CollageActivity$20(this));
        // An extra posted step that is queued only when the intent brought more than one photo.
        if (images != null && images.length > 1) {
            draggableLayout.post(new CollageActivity$26(this));
        }
    }

    private Bitmap decodePhoto(PhotoPath path) {
        // Passes half the shorter screen side to decodeThumbnail: a 1080 x 1920 screen gives 540.
        return BitmapDecoder.decodeThumbnail(path, Math.min(PSApplication.getScreenSize(this)[0], PSApplication.getScreenSize(this)[1]) / 2);
    }

    /** Adds one photo as a cell of the collage. */
    private void addPhoto(PhotoPath path) {
        Bitmap bitmap = decodePhoto(path);
        // A photo that fails to decode is skipped, so the photo count can end up lower than the
        // number of paths given.
        if (bitmap == null) {
            return;
        }
        ImageDraggableView view = new ImageDraggableView(this, null, path);
        view.onDrag(draggableLayout);
        view.setTouchListener(this);
        view.setOnImageSelectedListener(new CollageActivity$5(this));
        view.setPhoto(bitmap);
        view.setBorderColor(framesColor);
        view.getBorder().setStrokeWidth(internalBorderWidth);
        // The cell is placed at 0,0 with the bitmap size plus PADDING on each side: a 540 x 400
        // bitmap with PADDING p gets (540 + 2p) x (400 + 2p).
        draggableLayout.addView(view, new AbsoluteLayout.LayoutParams(
                bitmap.getWidth() + 2 * ImageDraggableView.PADDING,
                bitmap.getHeight() + 2 * ImageDraggableView.PADDING, 0, 0));
        // A listener on the cell itself, with the cell passed in, so the follow-up runs once that
        // view has been measured.
        view.getViewTreeObserver().addOnGlobalLayoutListener(new CollageActivity$6(this, view));
    }

    /**
     * The photos picked in the photo browser become cells (without any the collage closes); the
     * sticker picked becomes a layer; the font picked for a text (33) goes to the text.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The sticker and font results are handled first; every request code except SELECT_PHOTOS
        // then returns below.
        if (requestCode == SELECT_STICKER && resultCode == RESULT_OK) {
            // The id is -1 when the extra is missing.
            addSticker(data.getIntExtra("id", -1));
        } else if (requestCode == 33 && resultCode == RESULT_OK) {
            // The font id is read again from settings rather than from the returned intent.
            textEditor.switchFont(PSApplication.getInstance().getSettings().getInt("TEXT_EDITOR_FONT"));
        }
        if (requestCode != SELECT_PHOTOS) {
            return;
        }
        // A cancel, or a result with no data, gives null and adds nothing. Otherwise the result is
        // an unchecked list whose items are cast to String paths.
        ArrayList paths = resultCode == RESULT_OK && data != null
                ? (ArrayList) data.getSerializableExtra("SELECTED_PHOTOS_URL_LIST_KEY") : null;
        if (paths != null) {
            for (Object path : paths) {
                addPhoto(new PhotoPath((String) path, null));
            }
        }
        // The screen closes only when no cell exists at all, so cancelling the browser after
        // photos were already placed keeps the collage open.
        if (draggableLayout.getPhotoCount() == 0) {
            finish();
            return;
        }
        showMainList();
        updateMagicHint();
        // A new random layout for the new count; CollageActivity$19 is queued for after the next
        // layout pass.
        layoutId = CollageLayoutRegistry.getRandomTemplateId(draggableLayout.getPhotoCount());
        draggableLayout.getViewTreeObserver().addOnGlobalLayoutListener(new CollageActivity$19(this));
    }

    /** Back from the editor hub (Change): the edited photo takes the place of the one sent there. */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The edited photo comes back through the application's shared photo path, not through the
        // intent.
        PhotoPath edited = PSApplication.getInstance().getPhotoPath();
        Bitmap bitmap = decodePhoto(edited);
        // When the result cannot be decoded, neither the cell nor the background changes, but
        // editedView is still cleared below.
        if (bitmap != null && editedView != null) {
            editedView.setPhotoPath(edited);
            editedView.setPhoto(bitmap);
        } else if (bitmap != null) {
            // the edited background texture
            draggableLayout.addPhotoLayer(bitmap, edited, textureId);
        }
        // Cleared so that the next return from the hub, without a cell being sent, goes to the
        // background.
        editedView = null;
    }

    /** The texts come back with the screen (the controller reads them from the bundle). */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Pairs with the TextEditorController constructor in onCreate, which receives the same
        // bundle.
        textEditor.saveStateToBundle(outState);
    }

    @Override
    protected void onDestroy() {
        // Releases the receivers of the texture panel and the text controller before the activity
        // is torn down.
        textureMenu.unregisterReceiver();
        textEditor.unregisterReceivers();
        super.onDestroy();
    }

    /** The collage's own bottom bar: to the editor, layers, save. */
    private void showCollageBar() {
        // Cleared first so that repeated calls, from onCreate and from leaving text mode, do not
        // stack duplicate buttons.
        bottomBar.removeAllViews();
        bottomBar.addToEditorButton();
        bottomBar.addLayersButton();
        bottomBar.addApplyButton();
    }

    /**
     * The sticker picked in the clipart screen becomes a layer over the photos, laid over the
     * collage at its size, movable and framed until the collage is touched.
     */
    private void addSticker(final int clipartId) {
        final ClipartItem clipart = ClipartManager.getInstance().getClipart(clipartId);
        final StickersViewComponent sticker = new StickersViewComponent(this);
        // The sticker view covers the collage exactly, with the same position and size, so the
        // sticker's coordinates line up with the collage.
        sticker.setX(draggableLayout.getX());
        sticker.setY(draggableLayout.getY());
        editorLayout.addView(sticker, new RelativeLayout.LayoutParams(draggableLayout.getWidth(), draggableLayout.getHeight()));
        sticker.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removed at once so the setup runs only on the first layout pass.
                sticker.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                // The image size is taken from the laid-out size, which is known only at this
                // point.
                sticker.setImageSize(sticker.getWidth(), sticker.getHeight());
                try {
                    // A resource id of 0 means the clipart comes from a file path instead.
                    if (clipart.getResourceId() != 0) {
                        sticker.addStickerFromResource(clipartId, clipart.getResourceId(), null);
                    } else {
                        sticker.addStickerFromFile(clipartId, clipart.getPath(), null);
                    }
                } catch (FileNotFoundException e) {
                    // A missing file removes the empty view and returns before sticker mode opens.
                    editorLayout.removeView(sticker);
                    return;
                }
                sticker.setTouchEnabled(true);
                sticker.setShowBorder(true);
                // Opening sticker mode makes isActive2 false, so the photos stop taking touches
                // while the sticker is framed.
                stickerMenu.openMenu();
            }
        });
    }

    /** Leaving text mode gives the collage its menus and touches back; a sticker loses its frame. */
    private void onSideMenuClosed(SideMenu menu) {
        // The text branch restores the full collage interface: bar, strip, item clicks and
        // editable cells. Any other menu is sticker mode.
        if (menu == textMenu) {
            textEditor.hideEditor();
            textEditor.deselectComponents();
            showCollageBar();
            mainList.setVisibility(View.VISIBLE);
            // Re-registers this activity as the strip's click handler before the main adapter is
            // set.
            mainList.setOnItemClickListener(this);
            showMainList();
            draggableLayout.setImagesEditable(true);
        } else {
            // Every sticker view loses its frame; the views themselves stay in place.
            for (int i = 0; i < editorLayout.getChildCount(); i++) {
                if (editorLayout.getChildAt(i) instanceof StickersViewComponent) {
                    ((StickersViewComponent) editorLayout.getChildAt(i)).setShowBorder(false);
                }
            }
        }
    }

    private void openTextMode() {
        // Sticker mode closes first, so only one mode is open at a time; text mode also makes the
        // cells non-editable.
        stickerMenu.closeMenu();
        textMenu.openMenu();
        draggableLayout.setImagesEditable(false);
    }

    // ---- EditorListener (the text layers) ----

    @Override
    public void onVisibilityChanged(boolean visible) {
    }

    @Override
    public void onColorSelected(int color) {
    }

    /** Texts take every touch while the text menu is open. */
    @Override
    public boolean isActive() {
        // The counterpart of isActive2: at most one of the two returns true whenever sticker mode
        // is closed.
        return textMenu.isMenuOpen();
    }

    @Override
    public void onOpen() {
        openTextMode();
    }

    @Override
    public void onClose() {
        textMenu.closeMenu();
    }

    /** A text touched outside text mode opens for editing, as its edit button does. */
    @Override
    public void onComponentSelected(int id) {
        openTextMode();
        textEditor.selectComponent(id);
        // A throwaway view with the edit button's id is passed to onClick, so the text goes
        // through the same path as a press of that button.
        View edit = new View(this);
        edit.setId(R.id.button_edit_view);
        textEditor.onClick(edit);
    }

    // ---- the text menu's sliders in the bottom bar ----

    @Override
    public void onScrollBarChanged(CustomScrollBar bar) {
        // Both slider callbacks are forwarded to the text controller unchanged.
        textEditor.onScrollBarChanged(bar);
    }

    @Override
    public void onScrollBarChanged2(CustomScrollBar bar) {
        textEditor.onScrollBarChanged2(bar);
    }

    // ---- LayersListener ----

    /** The layers, top first: texts, stickers, photos, background. */
    private void showLayers() {
        // Texts come first, then stickers from the topmost child down; above counts the rows
        // before the first photo row.
        ArrayList<LayerInfo> layers = new ArrayList<LayerInfo>(textEditor.buildLayerInfos());
        for (int i = editorLayout.getChildCount() - 1; i >= 0; i--) {
            if (editorLayout.getChildAt(i) instanceof StickersViewComponent) {
                // The sticker's child index in editorLayout is its layer id, which onLayerSelected
                // uses to find it again.
                layers.add(LayerInfo.create(LayerInfo.LayerType.STICKER, i, ((StickersViewComponent) editorLayout.getChildAt(i)).getCookie()));
            }
        }
        int above = layers.size();
        layers.addAll(draggableLayout.getLayers());
        // the selected photo's row is the chosen one; without one, no row is
        int selected = draggableLayout.getSelectedIndex();
        // With 2 texts, 1 sticker and photo 1 selected, above is 3 and row 4 is chosen; with no
        // selection the index is layers.size(), one past the last row.
        layersPanel.setSelectedLayer(selected < 0 ? layers.size() : above + selected);
        layersPanel.setLayers(layers);
        layersPanel.toggleLayers();
    }

    /** The chosen layer is selected: a photo as by a touch, a text for editing, a sticker in its frame. */
    @Override
    public void onLayerSelected(LayerInfo layer) {
        if (layer.isPhoto()) {
            // For a photo, the layer id is its child index in the draggable layout.
            selectedView = (ImageDraggableView) draggableLayout.getChildAt(layer.getId());
            draggableLayout.selectView(selectedView);
        } else if (layer.isText()) {
            // For a text, the id is a text component id and goes through the same path as touching
            // that text.
            onComponentSelected(layer.getId());
        } else if (layer.isSticker()) {
            ((StickersViewComponent) editorLayout.getChildAt(layer.getId())).setShowBorder(true);
            // The sticker is looked up by its child index in editorLayout, as recorded in
            // showLayers.
            stickerMenu.openMenu();
        }
    }

    @Override
    public void onLayersHidden() {
    }

    // ---- accessors for the CollageActivity$N classes ----

    static void access$1600(CollageActivity activity) {
        activity.changed = true;
    }

    static void access$1900(CollageActivity activity) {
        // The refresh flag is cleared, the cells are relaid out, and CollageActivity$19 is queued
        // again for after the next layout pass.
        activity.needsRefresh = false;
        activity.draggableLayout.updateLayout();
        activity.draggableLayout.getViewTreeObserver().addOnGlobalLayoutListener(new CollageActivity$19(activity));
    }

    static void access$3400() {
        if (tempFilePath != null) {
            // The result of the delete is not checked; the path is cleared either way.
            new File(tempFilePath).delete();
            tempFilePath = null;
        }
    }

    /** Opens the photo or the saved background in the editor; the editor comes back here when done. */
    static void access$700(CollageActivity activity, PhotoPath photo) {
        // Clears the colour splash state and stores the path both in settings and on the
        // application, then sets the pending editor to 2 before starting MainMenuActivity.
        PSApplication.getInstance().setColorSplashState((ColorSplashState) null);
        PSApplication.getInstance().getSettings().putString("SELECTED_PATH", photo.getPath());
        PSApplication.getInstance().setPhotoPath(photo);
        PSApplication.getInstance().setPendingEditor(2);
        activity.startActivity(new Intent(activity, MainMenuActivity.class));
    }

    /** Renders and saves the collage (runs on a worker thread). */
    static void access$2800(CollageActivity activity) {
        // Created first so onSaveFinished is reached whether saving succeeded or not.
        CollageActivity$9 saveCallback = new CollageActivity$9(activity, activity.saveToEditor);
        String path = null;
        try {
            Bitmap bitmap = activity.draggableLayout.renderToBitmap();
            // the text and sticker layers are drawn in where they are shown; the steps they record
            // belong to no photo of the editor
            activity.textEditor.saveComponentsTo(bitmap);
            HistoryManager.getInstance().clear();
            // A null path from save2file and any exception thrown above both end as a failed save,
            // with path null.
            path = FileIOTools.save2file(bitmap, null, activity, false, false);
            bitmap.recycle();
        } catch (Exception e) {
            path = null;
        }
        // Stored even when null, in which case startScan does nothing.
        activity.scanHelper.path = path;
        if (path != null) {
            // This method runs off the UI thread, so CollageActivity$18 is posted to the main
            // thread, and only after a successful save.
            activity.runOnUiThread(new CollageActivity$18(activity));
        }
        // Called on the worker thread in every case, with null for a failure.
        saveCallback.onSaveFinished(path);
    }

    static void access$2900(CollageActivity activity) {
        // The texture is reverted and the panel hidden before the strip returns.
        activity.textureMenu.restoreTexture();
        activity.textureMenu.hideTexturePanel();
        activity.goToMainMenu();
    }

    static void access$3500(CollageActivity activity) {
        // Relayouts the cells, then shows or hides the magic button to match.
        activity.draggableLayout.updateLayout();
        activity.updateMagicHint();
    }

    static void access$200(CollageActivity activity) {
        activity.helpLayout.setVisibility(View.VISIBLE);
    }

    /** Change: the selected photo (-1) or the background texture goes to the editor. */
    static void access$500(CollageActivity activity, MenuItem item) {
        // Item id -1 is the Photo entry; any other id is the texture id of the Background entry.
        activity.editedView = item.getItemId() == -1 ? activity.draggableLayout.getSelectedView() : null;
        if (activity.editedView != null) {
            access$700(activity, activity.editedView.getPhotoPath());
            return;
        }
        // For the background, a loading dialog shows while CollageActivity$7 runs on a new thread
        // with the texture id.
        activity.progressDialog.show();
        new Thread(new CollageActivity$7(activity, item.getItemId())).start();
    }

    // ---- CollageTouchListener ----

    @Override
    public void onPress() {
        // A press on the collage closes the layouts strip and hides the shape grid when either is
        // showing; both are null-checked.
        if (layoutTemplates != null && layoutTemplates.isOpened()) {
            layoutTemplates.close();
        }
        if (photoTemplateMenu != null && photoTemplateMenu.isLoaded()) {
            photoTemplateMenu.hideAll();
        }
    }

    @Override
    public void onRelease() {
        // Redraws the layout once the touch ends.
        draggableLayout.invalidate();
    }

    @Override
    public void onDrag(float x, float y) {
        changed = true;
    }

    @Override
    public boolean isActive2() {
        // Photos take touches only while neither text mode nor sticker mode is open.
        return !textMenu.isMenuOpen() && !stickerMenu.isMenuOpen();
    }

    // ---- called by the panels and the CollageActivity$N classes ----

    public final DraggableLayout getDraggableLayout() {
        return draggableLayout;
    }

    final void onImageMoved() {
        // Marks the collage changed, then shows or hides the magic button to match.
        changed = true;
        updateMagicHint();
    }

    final void updateMagicHint() {
        if (magicButton != null) {
            // The magic button is shown only while the draggable layout has layers, and is gone
            // otherwise.
            magicButton.setVisibility(draggableLayout.hasLayers() ? View.VISIBLE : View.GONE);
        }
    }

    final void showMagicButton() {
        magicButton.setVisibility(View.VISIBLE);
    }

    final void saveTextureId() {
        textureId = textureMenu.getTextureId();
        // Written as a string under its settings key, so -1, meaning no texture, is stored as
        // well.
        PSApplication.getInstance().getSettings().putString("COLLAGE_PICFRAMES_TEXTURE_ID", String.valueOf(textureId));
    }

    final void applyTextureChange() {
        // Reads the panel's current id, as saveTextureId does; onTextureConfirmed runs
        // saveTextureId first and then this.
        draggableLayout.setTexture(textureMenu.getTextureId());
        draggableLayout.invalidate();
    }

    final void goToMainMenu() {
        textureMenu.hideGrid();
        showMainList();
    }

    public final void refreshTexture() {
        // Resets both the stored id and the panel's id to -1, meaning no texture.
        textureId = -1;
        textureMenu.setTextureId(-1);
    }

    public final void setLayoutController(CollageLayoutController controller) {
        // Both are set together, so the layout's dismiss listener is always the controller this
        // activity uses.
        layoutTemplates = controller;
        draggableLayout.setDismissListener(controller);
    }

    public final void showMainList() {
        // Any open colour picker and its scroll container are hidden first, so every path back to
        // the strip also closes the palette.
        if (colorPicker != null) {
            colorPicker.setVisibility(View.GONE);
            ((View) colorPicker.getParent()).setVisibility(View.GONE);
        }
        findViewById(R.id.change_button).setVisibility(View.VISIBLE);
        // A new adapter is built on each call, so the shape item follows the current layers every
        // time.
        BottomMenuAdapter adapter = new BottomMenuAdapter(this, 0);
        // shapes (templates) are for the photos
        adapter.setShowLastItem(draggableLayout.hasLayers());
        mainList.setListAdapter(adapter);
    }

    /** A second tap on the colour picked closes the palette (the text's, in text mode). */
    @Override
    public void onComplete() {
        if (textMenu.isMenuOpen()) {
            // In text mode the palette belongs to the text, so only its panels close and the
            // collage strip stays as it is.
            textEditor.closeActivePanels();
        } else {
            showMainList();
        }
    }

    public final int getRowCount() {
        // One row in landscape and two in portrait; the landscape colour picker is also sized by
        // this.
        return PSApplication.isLandscape() ? 1 : 2;
    }

    public final void onTexturePanelHidden() {
        showMainList();
    }

    public final void onTextureConfirmed() {
        saveTextureId();
        applyTextureChange();
    }

    public final int getSelectedCategoryId() {
        return selectedCategoryId;
    }

    public final boolean isLayoutSelected() {
        // True while any cell is selected.
        return draggableLayout.getSelectedView() != null;
    }

    public final void stopLayerDrag() {
        // Clears the selection in the layout and the cached selectedView together.
        draggableLayout.clearSelection();
        selectedView = null;
    }

    /** Shows a colour picker over the menu strip; picks go to the listener. */
    private void showColorPicker(int color, ColorChangeListener listener) {
        RelativeLayout page = (RelativeLayout) findViewById(R.id.page_relative);
        // The picker is created once and reused; later calls only set its colour, listeners and
        // visibility.
        if (colorPicker == null) {
            // Sized to the page so its swatches match the room the collage uses.
            colorPicker = new ColorPicker(this, page.getWidth(), page.getHeight());
            // over the strip and up from its bottom: all its rows, or in landscape getRowCount() miniature
            // rows that scroll, as the other screens' colour panels, so that the collage stays in sight
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                    PSApplication.isLandscape() ? getResources().getDimensionPixelSize(R.dimen.miniature_size) * getRowCount()
                            : colorPicker.getPickerHeight());
            // Aligned to the page's bottom edge, so the picker grows up from under the strip.
            params.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.page_relative);
            ScrollView scroll = new ScrollView(this);
            scroll.addView(colorPicker);
            ((RelativeLayout) findViewById(R.id.root_layout)).addView(scroll, params);
        }
        // Each call replaces the colour listener, so the same picker serves both the background
        // and the border colour.
        colorPicker.setSelectedColor(color);
        colorPicker.setColorChangeListener(listener);
        colorPicker.setColorListener(this);
        colorPicker.setVisibility(View.VISIBLE);
        ((View) colorPicker.getParent()).setVisibility(View.VISIBLE);
    }

    private void showSaveDialog(boolean toEditor) {
        // Kept in a field so the save started from the dialog's button knows where the result
        // goes.
        saveToEditor = toEditor;
        new AlertDialog.Builder(this)
                .setMessage(R.string.save_as)
                .setPositiveButton(R.string.ok, new CollageActivity$10(this))
                .setNegativeButton(R.string.cancel, new CollageActivity$11(this))
                .setOnCancelListener(new CollageActivity$13(this))
                .show();
    }

    /** Applies a random ready-made look (CollageTemplateSelector) to the collage. */
    private void openMagicCollage() {
        // Each value read here is unboxed from Integer, so the map must hold every key used;
        // BACKGROUND_TEXTURE is the only optional one.
        Map settings = CollageTemplateSelector.getInstance().createCollageSettings(draggableLayout.getPhotoCount());
        framesColor = (Integer) settings.get("BORDER_COLOR");
        draggableLayout.setBorderColor(framesColor);
        draggableLayout.setInternalBorderWidth((Integer) settings.get("BORDER_SIZE"));
        draggableLayout.setBorderWidth((Integer) settings.get("BACKGROUND_BORDER_SIZE"));
        // Sets the frame ratio statically; fitCollage below lays the collage out to it.
        FrameGridSize.setRatio((Integer) settings.get("RATIO"));
        // A texture takes priority. Without one the background is a plain colour and textureId
        // becomes -1, so Change offers no Background entry.
        if (settings.containsKey("BACKGROUND_TEXTURE")) {
            textureId = (Integer) settings.get("BACKGROUND_TEXTURE");
            textureMenu.setTextureId(textureId);
            draggableLayout.setTexture(textureId);
        } else {
            textureId = -1;
            backgroundColor = (Integer) settings.get("BACKGROUND_COLOR");
            draggableLayout.setColorBackground(backgroundColor);
        }
        templateId = (Integer) settings.get("COLLAGE_TEMPLATE");
        photoTemplateMenu.setSelectedId(templateId);
        // Starts at the background offset, so only the photo cells get the shape and the
        // background child is never cast.
        for (int i = draggableLayout.getBackgroundOffset(); i < draggableLayout.getChildCount(); i++) {
            ((ImageDraggableView) draggableLayout.getChildAt(i)).setSelectedId(templateId);
        }
        layoutId = (Integer) settings.get("COLLAGE_LAYOUT");
        // Fits the collage now, then queues CollageActivity$19 and requests a new layout pass for
        // it to run after.
        fitCollage();
        draggableLayout.getViewTreeObserver().addOnGlobalLayoutListener(new CollageActivity$19(this));
        draggableLayout.requestLayout();

        // Fades the magic button from opaque to clear over 300 ms; CollageActivity$27 is told when
        // the animation ends.
        Animation fade = new AlphaAnimation(1, 0);
        fade.setDuration(300);
        fade.setAnimationListener(new CollageActivity$27(this));
        magicButton.startAnimation(fade);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // In text mode every click goes to the text controller, including the bottom bar's.
        if (textMenu.isMenuOpen()) {
            // the text menu's buttons and bar
            textEditor.onClick(v);
        } else if (id == R.id.bottom_bar_apply_button) {
            showSaveDialog(false);
        } else if (id == R.id.bottom_bar_to_editor_button) {
            showSaveDialog(true);
        } else if (id == R.id.collage_help_layout) {
            helpLayout.setVisibility(View.GONE);
        } else if (id == R.id.collage_magic_button) {
            openMagicCollage();
        } else if (id == R.id.change_button) {
            // The popup holds Photo (id -1) only when a cell is selected and Background (id
            // textureId) only when there is a texture, so it may show empty.
            PopupMenu popup = new PopupMenu(this, v);
            if (draggableLayout.getSelectedView() != null) {
                popup.getMenu().add(0, -1, 0, R.string.photo);
            }
            if (textureId != -1) {
                popup.getMenu().add(0, textureId, 1, R.string.background);
            }
            popup.setOnMenuItemClickListener(new CollageActivity$23(this));
            popup.show();
        } else if (id == R.id.main_menu_textEditor) {
            openTextMode();
            textEditor.addDefaultText();
        } else if (id == R.id.main_menu_stickers) {
            // The command extra matches the request code, telling the clipart screen what the pick
            // is for.
            startActivityForResult(new Intent(this, ClipartSwipeyTabsActivity.class).putExtra("command", SELECT_STICKER), SELECT_STICKER);
        } else if (id == R.id.layers_button) {
            showLayers();
        } else if (id == R.id.main_menu_layouts) {
            layoutTemplates.open();
        } else if (id == R.id.main_menu_templates) {
            // the shape goes to the selected photo, or to all of them
            if (draggableLayout.getSelectedView() != null) {
                // A selected cell is attached to the shape menu; with no selection, the miniatures
                // are reloaded for all cells.
                photoTemplateMenu.attachView(draggableLayout.getSelectedView());
            } else {
                photoTemplateMenu.reloadMiniatures();
            }
            photoTemplateMenu.showGrid();
        } else if (id == R.id.main_menu_background) {
            selectedCategoryId = R.id.menu_category_browse;
            textureMenu.showTextureSection(false);
            // the backgrounds pack is offered once while it is not on the device
            if (PSApplication.getInstance().getSettings().isFlagSet("SHOW_COLLAGE_BG_PROMO") && !PackManager.getInstance().getPack(41).isInstalled()) {
                // The flag is cleared before the dialog shows, so the offer appears once whichever
                // button is pressed.
                PSApplication.getInstance().getSettings().putBoolean("SHOW_COLLAGE_BG_PROMO", false);
                new AlertDialog.Builder(this)
                        .setMessage(R.string.backgrounds_2_pack_description)
                        .setPositiveButton(R.string.download, new CollageActivity$24(this))
                        .setNegativeButton(R.string.later, new CollageActivity$25(this))
                        .show();
            }
        } else if (id == R.id.main_menu_colors) {
            // Picks go to CollageActivity$12, starting from the current background colour.
            showColorPicker(backgroundColor, new CollageActivity$12(this));
        } else if (id == R.id.main_menu_ratio) {
            // Set before the adapter is built so that strip taps go to the frame controller.
            ratioOpen = true;
            frameController.setupAdapter();
        } else if (id == R.id.main_menu_borders) {
            // The borders dialog and the border colour picker open together, so widths and colour
            // can be set in one go.
            BorderResizeDialog dialog = new BorderResizeDialog();
            dialog.setListener(new CollageActivity$4(this));
            dialog.show(getFragmentManager(), "borders");
            showColorPicker(framesColor, new CollageActivity$22(this));
        }
    }

    @Override
    public void onFrameSelected() {
        // the new size reaches the layout controller through the layout's dismiss listener
        fitCollage();
    }

    /** Once the room above the strip is laid out anew (the Background grid opened or closed), the collage and its layers take it. */
    public final void fitCollageToRoom() {
        // A one-shot listener on the collage container.
        findViewById(R.id.collage_container).addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(final View room, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Removed on the first call, so only the next layout change triggers a fit.
                room.removeOnLayoutChangeListener(this);
                // Posted so that fitCollage runs after the current layout pass finishes, when the
                // room has its new size.
                room.post(new Runnable() {
                    @Override
                    public void run() {
                        fitCollage();
                    }
                });
            }
        });
    }

    /** The collage fits its room at its ratio; the texts and the stickers' layers take its new box, the stickers once laid out. */
    private void fitCollage() {
        // The width and height below are read from the layout params after updateLayout and
        // layoutComponents have run.
        draggableLayout.updateLayout();
        textEditor.layoutComponents();
        final int width = draggableLayout.getLayoutParams().width;
        final int height = draggableLayout.getLayoutParams().height;
        // Each sticker view gets the collage's position and size, keeping it lined up with the
        // photos.
        for (int i = 0; i < editorLayout.getChildCount(); i++) {
            if (editorLayout.getChildAt(i) instanceof StickersViewComponent) {
                final StickersViewComponent sticker = (StickersViewComponent) editorLayout.getChildAt(i);
                sticker.setX(draggableLayout.getX());
                sticker.setY(draggableLayout.getY());
                sticker.setLayoutParams(new RelativeLayout.LayoutParams(width, height));
                // Image size and crop are set in a post, so they apply once the new layout params
                // have taken effect.
                sticker.post(new Runnable() {
                    @Override
                    public void run() {
                        sticker.setImageSize(width, height);
                        sticker.setCropRect(new Rect(0, 0, width, height));
                    }
                });
            }
        }
    }

    @Override
    public void onFrameCleared() {
        // Clearing the ratio flag first gives strip taps back to the other menus.
        ratioOpen = false;
        frameController.saveSelection();
        showMainList();
    }

    /** Taps on the strip (ratios, layouts, shapes) and on the texture grid; the main menu takes clicks. */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Checked in order: ratio strip, layouts, shapes, then the texture grid; the first open
        // one takes the tap.
        if (ratioOpen) {
            frameController.onFrameClick(view);
        } else if (layoutTemplates.isOpened()) {
            layoutTemplates.onItemClick(view);
        } else if (photoTemplateMenu.isLoaded()) {
            photoTemplateMenu.onMiniatureClick(view);
        } else if (parent.getId() == R.id.grid_view && view.getId() == R.id.download_addon) {
            // the element view is the second child of the download tile
            textureMenu.onZoomChanged((CustomAddOnElementView) ((LinearLayout) view).getChildAt(1));
        } else if (parent.getId() == R.id.grid_view) {
            // a tapped texture becomes the background unless its pack is locked; the first tile is no texture (as $16 takes it)
            textureMenu.setTextureId(view.getId());
            // The import tile runs the same listener the pending-texture dialog uses, with no
            // dialog passed.
            if (view.getId() == R.id.import_texture) {
                new CollageActivity$16(this).onClick(null, 0);
            } else if (textureMenu.checkTextureLocked()) {
                textureMenu.hideTexturePanel();
            } else {
                // The panel's id returns to the saved textureId.
                textureMenu.setTextureId(textureId);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The layers panel is checked first, even while it is still animating.
        if (layersPanel.isLayersVisible() || layersPanel.isAnimating()) {
            // the layers panel closes first, as a tap beside it does
            layersPanel.onClick(null);
            return;
        }
        if (textMenu.isMenuOpen()) {
            // the text menu closes its panels first, then text mode ends
            if (textEditor.handleBackPressed()) {
                // Text mode ends only when the controller reports that nothing was left to close.
                textMenu.closeMenu();
            }
            return;
        }
        // A visible palette closes back to the strip.
        if (colorPicker != null && colorPicker.getVisibility() == View.VISIBLE) {
            showMainList();
            return;
        }
        // When the texture panel reports a pending change, the user confirms whether to keep it:
        // OK goes to CollageActivity$16 and Cancel to CollageActivity$15.
        if (textureMenu.isPending()) {
            new AlertDialog.Builder(this)
                    .setMessage(R.string.alert_save_changes)
                    .setPositiveButton(R.string.ok, new CollageActivity$16(this))
                    .setNegativeButton(R.string.cancel, new CollageActivity$15(this))
                    .show();
            return;
        }
        // Otherwise leaving is confirmed through CollageActivity$17; Cancel only dismisses the
        // dialog.
        new AlertDialog.Builder(this)
                .setMessage(R.string.exit_message)
                .setPositiveButton(R.string.ok, new CollageActivity$17(this))
                .setNegativeButton(R.string.cancel, null)
                .show();
    }
}

/*
 * Runs the on-page text editor. It creates, selects, restyles, reorders and removes
 * TextEditorComponent views inside editorLayout, and sends clicks, list taps, slider moves and key
 * presses to whichever component is currentComponent. Style values (fill color or texture, border,
 * substrate background, glow, scale) live in controller fields, usually as a 0–255 alpha paired
 * with a 0–100 percent. They are written to the app settings, pushed to currentComponent, and
 * restored from saved copies when the user backs out of a menu. The open panel is read from view
 * visibility, so the apply button, back handling, cancel and list taps each test panels in a fixed
 * order and act on the first visible one. layoutComponents must run before any component is added,
 * and state survives recreation through saveStateToBundle and the static textCookies list.
 */
package com.ixlevia.photostudio.visual.components;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixlevia.photostudio.billing.AddOnPurchaseController;
import com.ixlevia.photostudio.collage.components.ColorPickerPanel;
import com.ixlevia.photostudio.collage.data.LayerInfo;
import com.ixlevia.photostudio.core.DownloadCallback;
import com.ixlevia.photostudio.core.PSApplication;
import com.ixlevia.photostudio.data.ActionOperation;
import com.ixlevia.photostudio.data.FontItem;
import com.ixlevia.photostudio.data.TextCookie;
import com.ixlevia.photostudio.utils.DownloadServiceClient;
import com.ixlevia.photostudio.utils.DrawFigureBgHelper;
import com.ixlevia.photostudio.utils.FontManager;
import com.ixlevia.photostudio.utils.PackManager;
import com.ixlevia.photostudio.utils.TextCookieStore;
import com.ixlevia.photostudio.utils.TextEditorTemplates;
import com.ixlevia.photostudio.utils.history.HistoryManager;
import com.ixlevia.photostudio.visual.AddOnsSwipeyTabsActivity;
import com.ixlevia.photostudio.visual.ItemSelectionListener;
import com.ixlevia.photostudio.visual.TextEditorFontSelectionActivity;
import com.ixlevia.photostudio.visual.adapter.AddOnAdapter;
import com.ixlevia.photostudio.visual.adapter.BottomMenuAdapter;
import com.ixlevia.photostudio.visual.adapter.TextCookieAdapter;
import com.ixlevia.photostudiofd.R;
import com.ixlevia.picframes.data.Texture;
import com.ixlevia.picframes.texture.FrameGridSize;
import com.ixlevia.picframes.texture.TextureManager;
import com.ixlevia.picframes.visual.components.ColorChangeListener;
import com.ixlevia.picframes.visual.components.frames.ColorPicker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

/**
 * Registers itself as the click, key, item-click, zoom, editor-interaction, scroll-bar and
 * item-selection listener, so one instance handles every input for the editor views it finds in
 * the activity.
 */
public final class TextEditorController implements View.OnClickListener, View.OnKeyListener,
        AdapterView.OnItemClickListener, OnZoomChangedListener,
        EditorInteractionListener, ScrollBarListener, ScrollBarListener2,
        ItemSelectionListener {
    /**
     * Substrate draw type used when none is stored, and in place of a stored BLUR, which the
     * substrate menu does not offer.
     */
    private static final DrawFigureBgHelper.DrawType defaultDrawType = DrawFigureBgHelper.DrawType.COLOR;
    /**
     * Static, so cookies written by saveTextCookies outlive this controller; the constructor
     * re-creates components from them when no saved bundle is given, and clearTextCookies empties
     * them.
     */
    static Vector textCookies = new Vector();
    /**
     * Set when the border menu is confirmed with apply and cleared by the cross button; if still
     * set when back leaves the border menu, the template selection is reset.
     */
    private boolean borderMenuPending;
    private EditorDownloadReceiver fontsReceiver;
    private EditorDownloadReceiver downloadReceiver;
    /**
     * Holds whether the shadow is on: onVisibilityChanged stores it, toggleShadow flips it, and
     * the style adapter's shadow button mirrors it.
     */
    private boolean scheduleBorderRedraw;
    /**
     * Top-left of the page area inside the parent, computed by layoutComponents; new and existing
     * components are placed at this offset, and hit tests subtract it to convert view tops into
     * component coordinates.
     */
    int pageOffsetX;
    int pageOffsetY;
    /**
     * Size of the page area from layoutComponents; it is 0 until the first layout pass, which is
     * why components are only added after it.
     */
    private int pageWidth;
    private int pageHeight;
    private BottomMenuAdapter styleAdapter;
    private BottomBar bottomBar;
    private ImageView selectedMenuButton;
    /**
     * True when the template grid was opened from the bottom-bar templates button, where a tap
     * applies the style and closes; false when the grid is browsed from the style menu, where taps
     * only preview.
     */
    boolean templateMode;
    /**
     * Source of component ids; it only ever increases, so an id is not reused after a component is
     * removed.
     */
    private int componentCounter;
    /**
     * The slider currently in the bottom bar, or null; setBottomBarMode replaces it on every
     * rebuild, and applyMenuChange switches on its id to decide what to revert.
     */
    private ScrollBarContainer activeScrollBar;
    /**
     * Cookie and template index captured when the style grid is opened from the style menu;
     * handleBackPressed restores them if a different template was previewed.
     */
    private TextCookie savedCookie;
    private int savedSelectedId;
    /**
     * True while the style menu for a component is open; onFocusChanged and updateStyleList do
     * nothing while it is false.
     */
    boolean textEditingActive;
    private boolean textSizeMode;
    /**
     * True while the template grid is open in selection mode; on tablets adjustComponentPosition
     * then keeps the text left of the grid instead of above panels.
     */
    boolean templateSelectionActive;
    TextEditorComponent currentComponent;
    private Dialog alignmentDialog;
    AddOnAdapter textureAdapter;
    /**
     * Whether the component already had a background shape when the background menu was opened;
     * back uses it to choose between clearing and restoring the substrate.
     */
    private boolean backgroundShapeSet;
    ImageView selectedCategoryView;
    /**
     * Stroke width derived from borderSize by scaleToBorder and applied by postBorderScale.
     */
    float borderWidth;
    /**
     * Whether the component had a non-zero stroke when the border menu was opened; reverting the
     * border size removes the stroke again when it was not set.
     */
    private boolean borderWasSet;
    private final int initialMode = 1;
    private final String textLabel = "text";
    private Vector fontItems = new Vector();
    /**
     * Number of miniature rows that panels and grids are sized to: 1 in landscape, 3 otherwise.
     */
    private int miniatureRows = PSApplication.isLandscape() ? 1 : 3;
    /**
     * Texture id of the text fill, or -1 when the text is filled with fillColor instead.
     */
    int fillColorId = -1;
    /**
     * Texture id for the substrate background, or -1 when none is chosen.
     */
    int substrateTextureId = -1;
    /**
     * Alpha values are 0–255 and are merged into colors by mergeColorAlpha; fillTextureAlpha is
     * the exception and is always set equal to fillTexturePercent.
     */
    int fillColorAlpha = 255;
    int fillTextureAlpha = 100;
    int borderAlpha = 255;
    int substrateAlpha = 255;
    /**
     * Percent values (0–100) shown on sliders; each is derived from its alpha as alpha / 2.55, so
     * 255 gives 100 and 128 gives 50.
     */
    private int fillColorPercent = 100;
    private int fillTexturePercent = 100;
    private int borderPercent = 100;
    /**
     * Current border slider value, 50 by default; 0 is treated as no border and is raised back to
     * 50 when the border menu opens.
     */
    private int borderSize = 50;
    /**
     * Substrate opacity as a percent; substrateAlpha is derived from it as percent × 2.55.
     */
    private int hideBorderMenu = 50;
    /**
     * Current text scale percent pushed to the component by the text-scale slider.
     */
    private int hideSubstrateMenu = 50;
    /**
     * Glow size confirmed with apply, or -1 when no glow is committed; back restores it and the
     * cross button resets it.
     */
    private int closeCategories = -1;
    /**
     * Glow color value confirmed with apply, or -1; passed back to setGlowColor when the glow menu
     * is reverted.
     */
    private int glowAlpha = -1;
    /**
     * Fill texture id captured when the fill menu opens or is confirmed; reverting the fill
     * texture restores it, and -1 means revert to a color fill.
     */
    int hideFramesPanel = -1;
    /**
     * Substrate texture id captured when the background menu opens; -1 when a color was chosen
     * since, so restoring keeps the component's own texture.
     */
    int clearMenuSelection = -1;
    /**
     * Substrate shape to restore when the shape or background menu is cancelled; apply copies the
     * current shape into it.
     */
    private int savedShapeType = -1;
    /**
     * Fill color percent at the moment the color panel opened; applyMenuChange restores it if the
     * slider moved.
     */
    private int showFillColorPanel = 100;
    /**
     * Fill texture percent at the moment the texture grid opened; applyMenuChange restores it if
     * the slider moved.
     */
    private int showStyleList = 100;
    /**
     * Border percent at the moment the border color panel opened; reverting the transparency
     * slider restores it.
     */
    private int pendingBorderPercent = 100;
    /**
     * Border size committed before the size slider moved; reverting the border size restores it,
     * and apply copies borderSize into it.
     */
    private int applyPageLayout = 50;
    /**
     * Substrate opacity percent saved when the background menu opened; restoreSubstrateState
     * reapplies it if the slider moved.
     */
    private int refreshTextureGrid = 50;
    /**
     * Text scale percent saved when the size slider opened; reverting the slider restores it.
     */
    private int hideCategoriesAndTextures = 50;
    /**
     * Shape the component had when the background menu opened; commitSubstrateChange resets the
     * template selection if the shape differs on apply.
     */
    private DrawFigureBgHelper.ShapeType applyCurrentShape = DrawFigureBgHelper.ShapeType.NONE;
    /**
     * Border width is numerator / denominator × slider value, so slider 50 gives 0.15 / 100 × 50 =
     * 0.075.
     */
    private float borderScaleNumerator = 0.15f;
    private float borderScaleDenominator = 100f;
    /**
     * Index of the template highlighted in the grid, or -1; it is cleared whenever a style value
     * changes so no template stays marked as matching.
     */
    private int selectedTemplateIndex = -1;
    /**
     * Id of the selected component, or -1; lastSelectedId keeps the most recently selected id even
     * after deselection and is what the bundle saves.
     */
    int selectedComponentId = -1;
    int lastSelectedId = -1;
    /**
     * Shared color panel listener for the border: the chosen color is forced opaque and the
     * separate borderAlpha is merged in when the stroke is redrawn.
     */
    private ColorChangeListener borderColorPanel = new ColorChangeListener() {
        public void onColorChanged(int color) {
            // Clearing the picker's alpha keeps transparency owned by borderAlpha, so picking a
            // color does not change the slider value.
            borderColor = color | 0xff000000;
            postBorderRedraw();
        }
    };
    /**
     * Color panel listener for the text fill; it applies the color at the current fill alpha
     * immediately.
     */
    private ColorChangeListener fillColorPanel = new ColorChangeListener() {
        public void onColorChanged(int color) {
            fillColor = color | 0xff000000;
            // Forgets the fill texture captured at menu open, so a later revert does not bring the
            // texture back over the newly picked color.
            clearSavedFillTexture();
            currentComponent.setFillColor(TextEditorController.mergeColorAlpha(fillColorAlpha, fillColor));
            refreshEditor();
        }
    };
    /**
     * Color panel listener for the substrate; opacity is applied separately through
     * setBackgroundOpacity, so the color is set opaque.
     */
    private ColorChangeListener substrateColorPanel = new ColorChangeListener() {
        public void onColorChanged(int color) {
            substrateColor = color | 0xff000000;
            // Forgets the substrate texture captured at menu open, so restoring the substrate
            // keeps the component's current state rather than the old texture.
            clearSavedSubstrateTexture();
            currentComponent.setBackgroundColor(substrateColor);
            refreshEditor();
        }
    };
    Activity activity;
    private AddOnPurchaseController billingHelper;
    /**
     * Screen width and height in pixels, read once in the constructor; template and texture grid
     * sizes are derived from them.
     */
    private int[] screenSize;
    RelativeLayout editorLayout;
    /**
     * Ids of live components in creation order; after a removal the last entry becomes the
     * selection, and buildLayerInfos reports layers in this order.
     */
    private ArrayList componentIds;
    RelativeLayout categoriesLayout;
    private FrameLayout categoriesFrame;
    RelativeLayout pageLayout;
    GridView textureGrid;
    private LinearLayout borderMenuButtons;
    private LinearLayout hideGlowMenu;
    private LinearLayout glowMenuButtons;
    RelativeLayout substrateCategoriesLayout;
    private TextView pasteTextView;
    GridView templateGrid;
    private int templateSpacing;
    /**
     * One color panel shared by the fill, border and substrate menus; showFramesPanel swaps its
     * listener to route picks to the right target.
     */
    ColorPickerPanel framesView;
    /**
     * Colors are kept opaque; their transparency lives in fillColorAlpha, borderAlpha and
     * substrateAlpha.
     */
    int fillColor;
    int borderColor;
    int substrateColor;
    /**
     * Substrate shape as an item id of shapeAdapter, mapped to a ShapeType by shapeTypeFromIndex.
     */
    private int substrateShape;
    private DrawFigureBgHelper.DrawType substrateDrawType;
    /**
     * Draw type captured when a substrate menu opens, restored by restoreSubstrateState when the
     * change is backed out.
     */
    private DrawFigureBgHelper.DrawType hideFontList;
    /**
     * The bottom list shows either the style menu (BottomMenuAdapter) or the shape picker
     * (shapeAdapter); several branches tell which menu is open by testing the adapter's class.
     */
    private AdapterView fontListView;
    RelativeLayout rootLayout;
    private AddOnAdapter shapeAdapter;

    /**
     * Finds the editor views, registers download receivers, loads stored colors, substrate and
     * font settings, and defers component creation to the first layout pass, when the page size is
     * known.
     */
    public TextEditorController(Activity activity, final Bundle bundle) {
        this.activity = activity;
        billingHelper = new AddOnPurchaseController(activity);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        this.activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        screenSize = new int[] { displayMetrics.widthPixels, displayMetrics.heightPixels };
        editorLayout = (RelativeLayout) this.activity.findViewById(R.id.text_editor_layout);
        editorLayout.setVisibility(View.VISIBLE);

        // Components are created only after layout, because addTextComponent places and bounds
        // them with the page offset and size that layoutComponents computes from the parent's
        // measured size.
        editorLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                // Removing the listener first makes this block run once, so saved components are
                // not added again on later layout passes.
                editorLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                layoutComponents();

                // Components saved in the bundle take precedence; the static textCookies are used
                // only when there is no bundle entry.
                Parcelable[] texts = bundle != null ? bundle.getParcelableArray("KEY_TEXTS") : null;
                if (texts != null) {
                    for (Parcelable text : texts) {
                        // Restored components get no keyboard, no menu and no selection, and keep
                        // their own style rather than resetting it from the settings.
                        addTextComponent(text, false, false, false, true);
                    }
                    // Clears the selection that each addTextComponent call set, then reselects the
                    // id saved in the bundle; -1 leaves nothing selected.
                    clearSelectedComponentId();
                    selectComponent(bundle.getInt("KEY_LAST_SELECTED_ID", -1));
                } else if (!textCookies.isEmpty()) {
                    for (Object cookie : textCookies) {
                        addTextComponent(cookie, false, false, false, true);
                    }
                    clearSelectedComponentId();
                }
            }
        });
        componentIds = new ArrayList();
        categoriesLayout = (RelativeLayout) this.activity.findViewById(R.id.text_editor_background_categories);
        categoriesFrame = (FrameLayout) this.activity.findViewById(R.id.text_categories_frame);
        pageLayout = (RelativeLayout) this.activity.findViewById(R.id.page_relative);
        textureGrid = (GridView) this.activity.findViewById(R.id.grid_view);
        borderMenuButtons = (LinearLayout) this.activity.findViewById(R.id.text_border_menu_buttons_layout);
        hideGlowMenu = (LinearLayout) this.activity.findViewById(R.id.text_substrate_menu_buttons_layout);
        glowMenuButtons = (LinearLayout) this.activity.findViewById(R.id.text_glow_menu_buttons_layout);
        substrateCategoriesLayout = (RelativeLayout) this.activity.findViewById(R.id.text_editor_substrate_bg_categories);
        pasteTextView = (TextView) this.activity.findViewById(R.id.paste_text_view);

        templateGrid = (GridView) this.activity.findViewById(R.id.text_tamplate_grid_view);
        templateGrid.setOnItemClickListener(this);
        templateSpacing = (int) this.activity.getResources().getDimension(R.dimen.template_grid_spacing);

        // listen for downloaded fonts and add-on packs
        if (PSApplication.isDownloadEnabled()) {
            // Both receivers are registered on the application context and must be removed with
            // unregisterReceivers, or they outlive the activity.
            Context applicationContext = PSApplication.getInstance().getApplicationContext();
            fontsReceiver = new EditorDownloadReceiver(this, (byte) 0);
            applicationContext.registerReceiver(fontsReceiver, new IntentFilter(DownloadServiceClient.fontsDir));
            downloadReceiver = new EditorDownloadReceiver(this, (byte) 0);
            PSApplication.getInstance().getApplicationContext().registerReceiver(downloadReceiver,
                    new IntentFilter("com.ixlevia.photostudio.utils.downloads.DownloaderService.ACTION_CODE_DOWNLOAD_SERVICE"));
        }
        // The color panel spans the screen width and miniatureRows miniature rows above the bottom
        // bar separator.
        RelativeLayout.LayoutParams framesParams = new RelativeLayout.LayoutParams(screenSize[0],
                PSApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.miniature_size) * miniatureRows);
        // Placing the color panel above the bottom-bar separator keeps it from covering the bottom
        // bar.
        framesParams.addRule(RelativeLayout.ABOVE, R.id.bottom_bar_separator_layout);
        framesView = new ColorPickerPanel(this.activity, framesParams);

        // load values stored in the shared preferences
        fillColor = PSApplication.getInstance().getSettings().getInt("COLLAGE_TEXT_EDITOR_FILL_COLOR");
        // Runs before the border color is read, so an invalid stored color is replaced first.
        ensureDefaultBorderColor();
        borderColor = PSApplication.getInstance().getSettings().getInt("TEXT_EDITOR_BORDER_COLOR");
        substrateColor = PSApplication.getInstance().getSettings().getInt("TEXT_EDITOR_SUBSTRATE_FILL_COLOR");
        // Stored colors carry their alpha in the top byte; it is split off here and the color made
        // opaque. For example, a stored value whose alpha is 128 gives fillColorAlpha 128 and a
        // slider percent of 50.
        fillColorAlpha = Color.alpha(fillColor);
        borderAlpha = Color.alpha(borderColor);
        substrateAlpha = Color.alpha(substrateColor);
        fillColor = fillColor | 0xff000000;
        borderColor = borderColor | 0xff000000;
        substrateColor = substrateColor | 0xff000000;
        // 255 / 2.55 gives 100 and 128 / 2.55 gives 50.19, truncated to 50.
        fillColorPercent = (int) (fillColorAlpha / 2.55f);
        borderPercent = (int) (borderAlpha / 2.55f);
        hideBorderMenu = (int) (substrateAlpha / 2.55f);

        // Shape id 4 is used when no substrate shape has been stored.
        if (PSApplication.getInstance().getSettings().contains("TEXT_EDITOR_SUBSTRATE_SHAPE_TYPE")) {
            substrateShape = PSApplication.getInstance().getSettings().getInt("TEXT_EDITOR_SUBSTRATE_SHAPE_TYPE");
        } else {
            substrateShape = 4;
        }
        savedShapeType = substrateShape;

        if (PSApplication.getInstance().getSettings().contains("TEXT_EDITOR_SUBSTRATE_DRAW_TYPE")) {
            // The stored value is an ordinal into DrawType; a value outside the enum throws
            // ArrayIndexOutOfBoundsException.
            substrateDrawType = DrawFigureBgHelper.DrawType.values()[PSApplication.getInstance().getSettings().getInt("TEXT_EDITOR_SUBSTRATE_DRAW_TYPE")];
            // blur is not used for the substrate
            if (substrateDrawType == DrawFigureBgHelper.DrawType.BLUR) {
                substrateDrawType = defaultDrawType;
            }
        } else {
            substrateDrawType = defaultDrawType;
        }
        // save initial drawing type for restoring state after user changes settings in substrate menu
        hideFontList = substrateDrawType;

        if (PSApplication.getInstance().getSettings().contains("TEXT_EDITOR_SUBSTRATE_TEXTURE_ID")) {
            substrateTextureId = PSApplication.getInstance().getSettings().getInt("TEXT_EDITOR_SUBSTRATE_TEXTURE_ID");
            // A stored texture whose texture or pack is no longer available falls back to no
            // texture and a color draw type, and both are written back to the settings.
            if (substrateTextureId != -1) {
                Texture texture = TextureManager.getInstance().getTexture(substrateTextureId);
                if (texture == null || !PackManager.getInstance().isPackInstalled(texture.getPackId())) {
                    clearMenuSelection = -1;
                    substrateTextureId = -1;
                    PSApplication.getInstance().getSettings().putString("TEXT_EDITOR_SUBSTRATE_TEXTURE_ID", String.valueOf(substrateTextureId));
                    substrateDrawType = DrawFigureBgHelper.DrawType.COLOR;
                    PSApplication.getInstance().getSettings().putString("TEXT_EDITOR_SUBSTRATE_DRAW_TYPE", String.valueOf(substrateDrawType.ordinal()));
                }
            }
        } else {
            // With no stored key, texture id 1 is preselected.
            substrateTextureId = 1;
        }

        fontListView = (AdapterView) this.activity.findViewById(R.id.horizontal_list_view);
        loadFontCookies();

        // Resets the stored font index when it points past the loaded fonts, so addTextComponent
        // can index fontItems with it directly.
        if (fontItems.size() <= PSApplication.getInstance().getSettings().getInt("TEXT_EDITOR_FONT")) {
            PSApplication.getInstance().getSettings().putString("TEXT_EDITOR_FONT", "0");
        }

        rootLayout = (RelativeLayout) this.activity.findViewById(R.id.root_layout);
        // keep the selected component visible when the visible area changes
        rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            // Stays registered, so it runs on every layout of the root, including when the
            // keyboard resizes the window; it does nothing until a component exists.
            public void onGlobalLayout() {
                if (currentComponent != null) {
                    adjustComponentPosition();
                }
            }
        });

        // initialize substrate controls
        applyPageLayout = borderSize;
        // The shape picker is built once here and reused by the shape menu; the stored shape id is
        // preselected.
        Vector shapeTypeCookies = TextEditorTemplates.getInstance().getSortedTemplates();
        shapeAdapter = new AddOnAdapter(this.activity, shapeTypeCookies, AddOnAdapter.MODE_CLONING_STAMP);
        shapeAdapter.selectItem(substrateShape);
    }

    /**
     * Drops the cookies kept across controller instances, so the next controller starts with no
     * components unless a bundle supplies them.
     */
    public static void clearTextCookies() {
        textCookies.clear();
    }

    /**
     * Resets templateMode as well, so the next grid opened from the style menu starts in browsing
     * mode.
     */
    private void hideTemplateGrid() {
        templateGrid.setVisibility(View.GONE);
        fontListView.setVisibility(View.VISIBLE);
        templateMode = false;
    }

    /**
     * Persists the draw type, swaps the color panel for the texture grid scrolled to the substrate
     * texture, enlarges the page area to the grid height, and shows the substrate opacity slider.
     */
    private void showSubstrateFillTexture() {
        PSApplication.getInstance().getSettings().putString("TEXT_EDITOR_SUBSTRATE_DRAW_TYPE", String.valueOf(substrateDrawType.ordinal()));
        currentComponent.lockEditing();
        hideFramesView();
        showTextureGrid(substrateTextureId, -1);
        updatePageLayout();
        // applySubstrateTexture runs 400 ms later on the component's message queue, after the grid
        // has been shown.
        currentComponent.postDelayed(new Runnable() {
            public void run() {
                applySubstrateTexture();
            }
        }, 400L);
        highlightSubstrateOption(R.id.substrate_fill_texture);
        // The substrate slider starts at the current substrate opacity percent, hideBorderMenu.
        setBottomBarMode(true, 50, R.id.menu_substrate_alpha, hideBorderMenu, false, false);
    }

    private void showSubstrateFillColor() {
        PSApplication.getInstance().getSettings().putString("TEXT_EDITOR_SUBSTRATE_DRAW_TYPE", String.valueOf(substrateDrawType.ordinal()));
        currentComponent.lockEditing();
        hideTextureGrid();
        showFramesPanel(substrateColor, substrateColorPanel);
        updatePageLayout();
        // Calling the listener directly applies the current substrate color at once and also
        // clears the saved substrate texture.
        substrateColorPanel.onColorChanged(substrateColor);
        highlightSubstrateOption(R.id.substrate_fill_color);
        setBottomBarMode(true, 50, R.id.menu_substrate_alpha, hideBorderMenu, false, false);
    }

    private void hideSubstrateButtons() {
        hideGlowMenu.setVisibility(View.GONE);
        currentComponent.unlockEditing();
        setBottomBarMode(false, 0, 0, 0, false, false);
    }

    private void hideBorderButtons() {
        borderMenuButtons.setVisibility(View.GONE);
    }

    private void showSubstrateMenu() {
        currentComponent.lockEditing();
        hideGlowMenu.setVisibility(View.VISIBLE);
        // Applies the stored opacity, draw type and shape, so the component previews the saved
        // substrate as soon as the menu opens.
        currentComponent.setBackgroundOpacity(substrateAlpha);
        currentComponent.setDrawType(substrateDrawType);
        applyShapeType(substrateShape);
        setBottomBarMode(false, 0, 0, 0, true, false);
    }

    private void closeGlowMenu() {
        closeCategories = -1;
        glowAlpha = -1;
        // Resets the committed glow to -1 and pushes that value to the component, which clears the
        // glow preview.
        currentComponent.setGlowSize(closeCategories);
        glowMenuButtons.setVisibility(View.GONE);
        fontListView.setVisibility(View.VISIBLE);
        setBottomBarMode(false, 0, 0, 0, false, false);
    }

    private void showBorderMenu() {
        fontListView.setVisibility(View.GONE);
        borderMenuButtons.setVisibility(View.VISIBLE);
    }

    /**
     * Hides the list that showed the shape picker and returns the bottom bar to its default
     * buttons.
     */
    private void closeFontList() {
        fontListView.setVisibility(View.GONE);
        currentComponent.unlockEditing();
        setBottomBarMode(false, 0, 0, 0, false, false);
    }

    /**
     * Closes both the fill and substrate panels and returns the page area to its default height,
     * so it can be called whichever of the two was open.
     */
    private void closeAllCategories() {
        categoriesLayout.setVisibility(View.GONE);
        substrateCategoriesLayout.setVisibility(View.GONE);
        categoriesFrame.setVisibility(View.GONE);
        hideFramesView();
        hideTextureGrid();
        resetPageLayout();
        currentComponent.unlockEditing();
        setBottomBarMode(false, 0, 0, 0, false, false);
    }

    private void hideTextureGrid() {
        textureGrid.setVisibility(View.GONE);
    }

    /**
     * Restores the normal background of the highlighted menu button, and the normal border icon if
     * that button was the border-size button.
     */
    private void resetMenuSelection() {
        if (selectedMenuButton != null) {
            selectedMenuButton.setBackgroundResource(R.color.component_background);
            if (selectedMenuButton.getId() == R.id.menu_border_size) {
                selectedMenuButton.setImageResource(R.drawable.pf_border_normal);
            }
            selectedMenuButton = null;
        }
    }

    private void hideFramesView() {
        framesView.setPanelVisible(false);
    }

    private void showAlignmentDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(activity.getResources().getString(R.string.font_alignment));
        // The chosen row index is passed straight to setAlignment, so the order of the
        // font_alignment array must match the alignment values the component expects.
        builder.setItems(activity.getResources().getStringArray(R.array.font_alignment), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                currentComponent.setAlignment(which);
                currentComponent.invalidate();
            }
        });
        alignmentDialog = builder.create();
        alignmentDialog.show();
    }

    private void openFillColorPanel() {
        showFramesPanel(fillColor, fillColorPanel);
    }

    private void showFontList() {
        // hide the frames panel
        framesView.setPanelVisible(false);
        fontListView.setVisibility(View.VISIBLE);
        // The style adapter is created once and kept, so its hidden items and shadow state persist
        // between openings.
        if (styleAdapter == null) {
            styleAdapter = new BottomMenuAdapter(activity, initialMode);
        }

        // Reattaching the adapter also replaces shapeAdapter when the list was showing shapes,
        // which is how the style menu comes back.
        fontListView.setAdapter(styleAdapter);
        fontListView.setOnItemClickListener(this);
        fontListView.invalidate();
    }

    private void showCategories() {
        categoriesLayout.setVisibility(View.VISIBLE);
        categoriesFrame.setVisibility(View.VISIBLE);
        updatePageLayout();
    }

    /**
     * Grows the page area to the height of the miniature grid (miniature_size × miniatureRows);
     * resetPageLayout shrinks it back to miniature_layout_size.
     */
    private void updatePageLayout() {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                activity.getResources().getDimensionPixelSize(R.dimen.miniature_size) * miniatureRows);
        params.addRule(RelativeLayout.ABOVE, R.id.bottom_bar_separator_layout);
        pageLayout.setLayoutParams(params);
    }

    /**
     * Event 1 or 2 marks the tile as downloading and updates the progress, and 3 or 4 removes
     * the tile. If the fill texture grid is showing, 3 then reopens it scrolled to the
     * pack's first texture, and 4 reopens it at the current fill. A pack with no view only
     * refreshes the adapter.
     */
    void updateDownloadState(int event, int packId, int progress) {
        // Nothing happens until the texture grid has been opened once and textureAdapter exists.
        if (textureAdapter != null) {
            CustomAddOnElementView view = textureAdapter.getAddOnView(packId);
            if (view != null) {
                if (event == 1 || event == 2) {
                    // set the download button to be empty for the pack which has started to download
                    view.setDownloading(true);
                    // The adapter is refreshed before the progress is set, so the redraw shows the
                    // tile in its downloading state.
                    textureAdapter.notifyDataSetChanged();
                    view.setProgress(progress);
                }

                if (event == 3) {
                    view.setDownloading(false);
                    textureAdapter.removeAddOn(packId);
                    // The grid is reopened only when it is visible and showing the fill-texture
                    // category, so a download finishing elsewhere does not pop the grid up.
                    if (textureGrid.getVisibility() == View.VISIBLE && selectedCategoryView != null && selectedCategoryView.getId() == R.id.text_menu_category_texture) {
                        // getPackRange must return at least one id for the finished pack.
                        showTextureGrid(fillColorId, TextureManager.getInstance().getPackRange(packId)[0]);
                    }
                }
                if (event == 4) {
                    view.setDownloading(false);
                    textureAdapter.removeAddOn(packId);
                    if (textureGrid.getVisibility() == View.VISIBLE && selectedCategoryView != null && selectedCategoryView.getId() == R.id.text_menu_category_texture) {
                        showTextureGrid(fillColorId, -1);
                    }
                }
            } else {
                // Packs without a tile in the grid still trigger a refresh, so their state is
                // reflected when the tile appears.
                textureAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Rebuilds the bottom bar from scratch: a cross button if showCrossButton; the align, angle
     * and templates buttons only when there is no cross, no slider and hideButtons is false; a
     * slider when showSlider; and the apply button last.
     */
    private void setBottomBarMode(boolean showSlider, int valueOffset, int scrollBarId, int progress, boolean showCrossButton, boolean hideButtons) {
        bottomBar = (BottomBar) activity.findViewById(R.id.configuration_component_layout);
        bottomBar.removeAllViews();

        // Cleared on each rebuild, so applyMenuChange has nothing to revert once a bar without a
        // slider is shown.
        activeScrollBar = null;
        if (showCrossButton) {
            bottomBar.addCrossButton();
        }

        if (!showCrossButton && !showSlider && !hideButtons) {
            bottomBar.addAlignHorizontalButton();
            bottomBar.addAlignVerticalButton();
            bottomBar.addStraightAngleButton();
            bottomBar.addZeroAngleButton();
            // The templates button appears only when the cookie store holds at least one saved
            // style.
            if (TextCookieStore.getInstance().getAllCookies().size() > 0) {
                bottomBar.addTextTemplatesButton();
            }
        }

        // On phones without a slider, a spacer holds the apply button's position; on tablets
        // without a slider neither a spacer nor a slider is added.
        if (!PSApplication.isTablet() && !showSlider) {
            // keep the apply button at a fixed position
            bottomBar.addSpacer();
        } else if (showSlider) {
            // The slider shows progress relative to valueOffset; listeners add 50 back to get the
            // percent.
            activeScrollBar = bottomBar.addScrollBar(valueOffset, scrollBarId, progress);
        }
        bottomBar.addApplyButton();
    }

    /**
     * useStyles chooses which cookie list is shown (getCookieList receives its negation), and show
     * chooses between the sized selection mode (true) and the full-screen template mode (false).
     */
    private void showTemplateGrid(boolean useStyles, boolean show) {
        selectedTemplateIndex = currentComponent.getPrimaryIndex();
        // Remembers the component's template index so it can be highlighted and scrolled to.
        Vector list = TextCookieStore.getInstance().getCookieList(!useStyles);
        templateGrid.setAdapter(new TextCookieAdapter(activity, list, useStyles, templateSpacing));
        templateGrid.setNumColumns(2);
        templateGrid.setVisibility(View.VISIBLE);
        templateGrid.setVerticalSpacing(templateSpacing);
        RelativeLayout.LayoutParams layoutParams;
        // Selection mode: the grid is sized so the text stays visible, and the bottom bar keeps
        // only the apply button.
        if (show) {
            templateSelectionActive = true;
            ((TextCookieAdapter) templateGrid.getAdapter()).setSelectedPosition(selectedTemplateIndex);
            templateGrid.setSelection(selectedTemplateIndex);
            if (PSApplication.isTablet()) {
                // On tablets the grid fills the right half of the screen; with two or fewer styles
                // it shrinks to one cell wide, so numColumns becomes cellSize / cellSize = 1.
                int sideWidth = screenSize[0] / 2;
                if (list.size() <= 2) {
                    sideWidth = ((TextCookieAdapter) templateGrid.getAdapter()).getCellSize();
                    templateGrid.setNumColumns(sideWidth / ((TextCookieAdapter) templateGrid.getAdapter()).getCellSize());
                }

                layoutParams = new RelativeLayout.LayoutParams(sideWidth, ViewGroup.LayoutParams.MATCH_PARENT);
                layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            } else {
                int width = screenSize[0];
                // 50% of a screen height, a miniature row in landscape (the text keeps room above)
                int maxHeight = PSApplication.isLandscape() ? activity.getResources().getDimensionPixelSize(
                        R.dimen.miniature_size) * miniatureRows : screenSize[1] / 2;
                // 2 styles per row
                int rows = (int) Math.ceil(list.size() / 2.0);
                // The height is the smaller of all rows and maxHeight. For example, 5 styles
                // make 3 rows; at an item size of 200 on a 1280 px tall screen that is min(600,
                // 640) = 600.
                int height = ((TextCookieAdapter) templateGrid.getAdapter()).getCellSize() * rows < maxHeight
                        ? ((TextCookieAdapter) templateGrid.getAdapter()).getCellSize() * rows : maxHeight;
                // The grid sits above the bottom-bar separator, full screen width, at the height
                // computed above.
                layoutParams = new RelativeLayout.LayoutParams(width, height);
                layoutParams.addRule(RelativeLayout.ABOVE, R.id.bottom_bar_separator_layout);
                if (PSApplication.isLandscape()) {
                    // The cells are taller than that row: once laid out with the chosen row at the
                    // top (setSelection above), the row moves up to show its middle, where each
                    // style's sample is drawn.
                    ((TextCookieAdapter) templateGrid.getAdapter()).showMiddleOfTopRow(templateGrid, height);
                }
            }

            // hideButtons true leaves only the apply button, plus the spacer on phones.
            setBottomBarMode(false, 0, 0, 0, false, true);
        } else {
            // Template mode fills the editor area; on tablets the column count comes from the
            // adapter's getCellIndex for the screen width.
            templateGrid.setSelection(selectedTemplateIndex);
            layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            if (PSApplication.isTablet()) {
                templateGrid.setNumColumns(((TextCookieAdapter) templateGrid.getAdapter()).getCellIndex(screenSize[0]));
            }
        }

        templateGrid.setLayoutParams(layoutParams);
    }

    // moves the selected component up if its bottom is below the top of the given visible view
    private boolean fitAbove(View view) {
        // Hidden panels never move the text. The view top is shifted by pageOffsetY into component
        // coordinates, because components sit at the page offset. Returning true lets the caller
        // stop checking further panels.
        if (view.getVisibility() == View.VISIBLE) {
            float top = view.getTop() - pageOffsetY;
            if (currentComponent.getBottomEdge() > top) {
                currentComponent.moveBottomTo(top);
                currentComponent.invalidate();
                return true;
            }
        }
        return false;
    }

    private static void ensureDefaultBorderColor() {
        // Validity is tested on the opaque form, so an invalid stored border color is replaced by
        // -44204 before it is read.
        if (!ColorPicker.isValidColor(PSApplication.getInstance().getSettings().getInt("TEXT_EDITOR_BORDER_COLOR") | 0xff000000)) {
            PSApplication.getInstance().getSettings().putString("TEXT_EDITOR_BORDER_COLOR", String.valueOf(-44204));
        }
    }

    /**
     * Swaps the pressed icon from the previous category to the new one. Ids other than the texture
     * and color categories become the selection but keep their icon.
     */
    private void selectCategory(int newCategoryId) {
        int currentCatgoryId;
        if (selectedCategoryView != null) {
            currentCatgoryId = selectedCategoryView.getId();
            if (currentCatgoryId == R.id.text_menu_category_texture) {
                selectedCategoryView.setImageResource(R.drawable.i_textura_normal);
            } else if (currentCatgoryId == R.id.text_menu_category_color) {
                selectedCategoryView.setImageResource(R.drawable.i_color_normal);
            }
        }

        // The id must name an ImageView in the activity, because the result is cast and later
        // dereferenced.
        selectedCategoryView = (ImageView) activity.findViewById(newCategoryId);
        if (newCategoryId == R.id.text_menu_category_texture) {
            selectedCategoryView.setImageResource(R.drawable.i_textura_pressed);
        } else if (newCategoryId == R.id.text_menu_category_color) {
            selectedCategoryView.setImageResource(R.drawable.i_color_pressed);
        }
    }

    // get the child of the editor layout by its id
    private View findComponentById(int id) {
        // Linear scan of the editor's children; returns null when no child has the id, so callers
        // must only pass ids still in componentIds.
        for (int i = 0; i < editorLayout.getChildCount(); i++) {
            if (editorLayout.getChildAt(i).getId() == id) {
                return editorLayout.getChildAt(i);
            }
        }

        return null;
    }

    private void clearSavedFillTexture() {
        hideFramesPanel = -1;
    }

    private void clearSavedSubstrateTexture() {
        clearMenuSelection = -1;
    }

    private void clearSelectedComponentId() {
        selectedComponentId = -1;
    }

    // keeps the selected component inside the area which is not covered by the keyboard or panels
    private void adjustComponentPosition() {
        // Keeps the text out from under the keyboard or panels. First it keeps the bottom within
        // the visible window height; on tablets with the template grid open it keeps the text left
        // of the grid; otherwise it keeps the text above whichever panel is shown.
        Rect rect = new Rect();
        rootLayout.getWindowVisibleDisplayFrame(rect);
        // Visible height in component coordinates. For example, a visible frame from 0 to 1200
        // with pageOffsetY 30 gives 1170, and a text bottom at 1300 is moved up to 1170.
        int visibleHeight = rect.bottom - rect.top - pageOffsetY;
        if (currentComponent.getBottomEdge() > visibleHeight) {
            currentComponent.moveBottomTo((float) visibleHeight);
            currentComponent.invalidate();
        } else if (PSApplication.isTablet() && templateSelectionActive) {
            if (!currentComponent.isMovedForKeyboard()) {
                View grid = templateGrid;
                if (grid.getVisibility() == View.VISIBLE) {
                    float left = grid.getLeft() - pageOffsetX;
                    if (currentComponent.getRightEdge() > left) {
                        currentComponent.moveRightTo(left);
                        currentComponent.invalidate();
                    }
                }
            }
        } else if (!fitAbove(categoriesLayout) && !fitAbove(templateGrid) && !fitAbove(substrateCategoriesLayout)
                && !fitAbove(pageLayout) && framesView.isPanelVisible()) {
            // Reached only when no panel moved the text and the color panel is open; the panel's
            // global top minus the status bar height gives its top in the same coordinates the
            // text uses.
            activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
            int statusBarHeight = rect.top;
            framesView.getFramesView().getGlobalVisibleRect(rect);
            if (currentComponent.getBottomEdge() > rect.top - statusBarHeight) {
                currentComponent.moveBottomTo((float) (rect.top - statusBarHeight));
                currentComponent.invalidate();
            }
        }
    }

    /**
     * Applies the shape, switches the component to image drawing with the substrate texture and
     * opacity, and stores the texture id, which commitSubstrateChange later compares against.
     */
    private void applySubstrateTexture() {
        applyShapeFromSubstrate();
        currentComponent.setDrawType(DrawFigureBgHelper.DrawType.IMAGE);
        currentComponent.setBackgroundTextureId(substrateTextureId);
        currentComponent.setBackgroundOpacity(substrateAlpha);
        PSApplication.getInstance().getSettings().putString("TEXT_EDITOR_SUBSTRATE_TEXTURE_ID", String.valueOf(substrateTextureId));
    }

    /**
     * Reads the style of currentComponent back into the controller fields after a cookie is
     * applied, so sliders, panels and the settings match what is shown.
     */
    private void saveCurrentStyle() {
        fillColorId = currentComponent.getTextureId();
        if (fillColorId == -1) {
            fillColor = currentComponent.getFillColor() | 0xff000000;
            framesView.getFramesView().setSelectedColor(fillColor);
        }

        // Alpha is rounded through the percent so the slider and the alpha agree. For example, a
        // text alpha of 200 gives 78 percent and then an alpha of 198.
        fillColorPercent = (int) (currentComponent.getTextAlpha() / 2.55f);
        fillColorAlpha = (int) (fillColorPercent * 2.55f);
        fillTexturePercent = currentComponent.getTextureAlpha();
        fillTextureAlpha = fillTexturePercent;
        borderPercent = (int) (currentComponent.getStrokeAlpha() / 2.55f);
        borderAlpha = (int) (borderPercent * 2.55f);
        borderColor = currentComponent.getStrokeColor() | 0xff000000;
        // The border color is written with its alpha merged into the top byte, the same layout the
        // constructor splits apart.
        PSApplication.getInstance().getSettings().putInt("TEXT_EDITOR_BORDER_COLOR", mergeColorAlpha(borderAlpha, borderColor));

        // save border selected value
        applyPageLayout = borderSize = toBorderPercent(currentComponent.getStrokeWidth());
        // save substrate selected value
        substrateDrawType = currentComponent.getDrawType();
        // A BLUR background from a cookie is replaced by COLOR on the component too, since the
        // substrate menu has no blur option.
        if (substrateDrawType == DrawFigureBgHelper.DrawType.BLUR) {
            substrateDrawType = DrawFigureBgHelper.DrawType.COLOR;
            currentComponent.setDrawType(substrateDrawType);
        }
        // save state as initial for substrate settings
        hideFontList = substrateDrawType;
        // The component's ShapeType is converted to a shapeAdapter id, which also becomes the
        // shape restored on cancel.
        substrateShape = DrawFigureBgHelper.getShapeTypeIndex(currentComponent.getShapeType());
        savedShapeType = substrateShape;
        substrateTextureId = currentComponent.getBackgroundTextureId();

        // substrateAlpha is rounded through the percent, so the slider and the applied opacity
        // agree.
        hideBorderMenu = (int) (currentComponent.getBackgroundOpacity() / 2.55f);
        // update corresponding alpha to sync slider
        substrateAlpha = (int) (hideBorderMenu * 2.55f);
        // Only color substrates update the stored substrate color; image substrates leave it
        // untouched.
        if (substrateDrawType == DrawFigureBgHelper.DrawType.COLOR) {
            substrateColor = currentComponent.getBackgroundColor() | 0xff000000;
            PSApplication.getInstance().getSettings().putInt("TEXT_EDITOR_SUBSTRATE_FILL_COLOR", mergeColorAlpha(substrateAlpha, substrateColor));
        }
    }

    /**
     * Clears the template selection: the highlighted grid index, the saved index and the
     * component's primary index all become -1. Style changes call this so no template stays marked
     * once the style differs from it.
     */
    final void resetSelectedComponentId() {
        selectedTemplateIndex = -1;
        savedSelectedId = -1;
        currentComponent.setPrimaryIndex(selectedTemplateIndex);
    }

    /** Stops listening to font and pack downloads when the collage closes. */
    public final void unregisterReceivers() {
        // The two receivers are registered together, so checking one tells whether both need
        // unregistering.
        if (fontsReceiver != null) {
            PSApplication.getInstance().getApplicationContext().unregisterReceiver(fontsReceiver);
            PSApplication.getInstance().getApplicationContext().unregisterReceiver(downloadReceiver);
        }
    }

    static int mergeColorAlpha(int alpha, int color) {
        // Builds ARGB from the alpha and the color's RGB bytes, dropping the color's own alpha.
        // For example, alpha 128 with 0xFF336699 gives 0x80336699. The alpha must be 0–255 to fit
        // the top byte.
        return (color >> 16 & 0xff) << 16 | alpha << 24 | (color >> 8 & 0xff) << 8 | color >> 0 & 0xff;
    }

    /**
     * Stores the shadow state, clears the template selection and syncs the shadow button;
     * addTextComponent calls it with false, so a new component starts with the shadow off.
     */
    @Override
    public final void onVisibilityChanged(boolean newState) {
        scheduleBorderRedraw = newState;
        resetSelectedComponentId();
        if (styleAdapter != null) {
            styleAdapter.setShadowOn(scheduleBorderRedraw);
        }
    }

    /**
     * Adds an empty component with keyboard focus, the style menu open, selection on, and style
     * fields reset from the settings.
     */
    public final void addDefaultText() {
        addTextComponent(null, true, true, true, false);
    }

    /*
     * Adds a new text component
     * @param cookie - initial style to apply
     * @param showKeyboard - whether to focus the new component
     * @param openMenu - whether to open the text editing menu
     * @param select - whether to select the new component
     * @param keepStyle - whether to keep the current style values
     */
    public final void addTextComponent(Object cookie, boolean showKeyboard, boolean openMenu, boolean select, boolean keepStyle) {
        // Takes the next counter value as the component id, so new components are appended to
        // componentIds in creation order.
        selectedComponentId = lastSelectedId = componentCounter;
        componentIds.add(Integer.valueOf(selectedComponentId));

        currentComponent = new TextEditorComponent(activity);
        // The activity must implement EditorListener, or this cast throws ClassCastException.
        currentComponent.setEditorListener((EditorListener) activity);
        currentComponent.setSelectionListener((ItemSelectionListener) this);

        currentComponent.setId(selectedComponentId);
        // Places the component at the page offset with bounds the size of the page, so
        // layoutComponents must have run first or the component gets zero-sized bounds.
        currentComponent.setX(pageOffsetX);
        currentComponent.setY(pageOffsetY);

        // make the new text component fill the entire page area
        currentComponent.initBounds(new Rect(0, 0, pageWidth, pageHeight));

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        editorLayout.addView(currentComponent, params);
        currentComponent.setCallback((EditorInteractionListener) this);
        // The stored font index is kept below fontItems.size() by the constructor and
        // refreshFontsAndTextures, so elementAt does not go out of range.
        int fontStartId = PSApplication.getInstance().getSettings().getInt("TEXT_EDITOR_FONT");
        currentComponent.setSecondaryIndex(fontStartId);
        currentComponent.setTypeface(((FontItem) fontItems.elementAt(fontStartId)).getTypeface());
        currentComponent.setOnKeyListener(this);
        if (showKeyboard) {
            // Focus is requested after the view is attached and laid out, by posting to its queue.
            currentComponent.post(new Runnable() {
                public void run() {
                    currentComponent.requestFocus();
                }
            });
        }

        if (openMenu) {
            textEditingActive = true;
            setBottomBarMode(false, 0, 0, 0, false, false);
            showFontList();
            // Starts with the alignment item hidden and the styles item shown only when saved
            // styles exist.
            onFocusChanged(false);
            updateStyleList(TextCookieStore.getInstance().getCount() > 0);
        }

        // Turns the shadow flag off for the new component and clears the template selection.
        onVisibilityChanged(false);
        if (select) {
            selectComponent(currentComponent.getId());
        }

        // Incremented after selection but before the cookie is applied, so the next component gets
        // a fresh id even if setCookie fails.
        componentCounter++;
        // An applied cookie overrides the default typeface and style set above.
        if (cookie != null) {
            currentComponent.setCookie((TextCookie) cookie, true, -1, false);
        }

        // When the style is not kept, all style fields are reloaded from the settings in the same
        // way as in the constructor, and border, scale and fill texture go back to their defaults.
        if (!keepStyle) {
            borderSize = 50;
            applyPageLayout = 50;
            hideSubstrateMenu = 50;
            fillColorId = -1;
            ensureDefaultBorderColor();
            fillColor = PSApplication.getInstance().getSettings().getInt("COLLAGE_TEXT_EDITOR_FILL_COLOR");
            borderColor = PSApplication.getInstance().getSettings().getInt("TEXT_EDITOR_BORDER_COLOR");
            substrateColor = PSApplication.getInstance().getSettings().getInt("TEXT_EDITOR_SUBSTRATE_FILL_COLOR");
            fillColorAlpha = Color.alpha(fillColor);
            borderAlpha = Color.alpha(borderColor);
            substrateAlpha = Color.alpha(substrateColor);
            fillColor = fillColor | 0xff000000;
            borderColor = borderColor | 0xff000000;
            substrateColor = substrateColor | 0xff000000;
            fillColorPercent = (int) (fillColorAlpha / 2.55f);
            borderPercent = (int) (borderAlpha / 2.55f);
            hideBorderMenu = (int) (substrateAlpha / 2.55f);
            // The fill texture percent starts equal to the fill color percent.
            fillTexturePercent = fillTextureAlpha = fillColorPercent;
            // default substrate menu value
            refreshTextureGrid = hideBorderMenu;
        }
    }

    /**
     * Shows the alignment item in the style menu only while the text has focus; hiding it requires
     * reattaching the adapter, while showing it refreshes only when showItem reports a change
     * instead of -1.
     */
    @Override
    public final void onFocusChanged(boolean newFocusState) {
        if (textEditingActive) {
            if (!newFocusState) {
                styleAdapter.hideItem(R.id.text_editor_aligment);
                fontListView.setAdapter(styleAdapter);
            } else if (styleAdapter.showItem(R.id.text_editor_aligment) != -1) {
                styleAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Switching font drops any template match. An index past the loaded list triggers a reload,
     * for fonts added since the list was read; an index still out of range after the reload
     * throws.
     */
    public final void switchFont(int newId) {
        resetSelectedComponentId();
        currentComponent.setPrimaryIndex(-1);
        currentComponent.setSecondaryIndex(newId);
        if (newId >= fontItems.size()) {
            loadFontCookies();
        }
        FontItem item = (FontItem) fontItems.elementAt(newId);
        currentComponent.setTypeface(item.getTypeface());
    }

    /**
     * Same mechanism as onFocusChanged, for the styles item, which is shown only when saved styles
     * exist.
     */
    private void updateStyleList(boolean enabled) {
        if (textEditingActive) {
            if (!enabled) {
                styleAdapter.hideItem(R.id.text_editor_styles);
                fontListView.setAdapter(styleAdapter);
            } else if (styleAdapter.showItem(R.id.text_editor_styles) != -1) {
                styleAdapter.notifyDataSetChanged();
            }
        }
    }

    private void toggleShadow() {
        // Flipping the flag through onVisibilityChanged also clears the template selection; the
        // typeface change is posted so it runs on the component's queue after pending work.
        onVisibilityChanged(!scheduleBorderRedraw);
        if (scheduleBorderRedraw) {
            currentComponent.post(new Runnable() {
                public void run() {
                    currentComponent.setShadowEnabled(true);
                    currentComponent.invalidate();
                }
            });
        } else {
            currentComponent.post(new Runnable() {
                public void run() {
                    currentComponent.setShadowEnabled(false);
                    currentComponent.invalidate();
                }
            });
        }
    }

    private void showTextStyleMenu() {
        fontListView.setVisibility(View.VISIBLE);
        activity.findViewById(R.id.configuration_component_layout).setVisibility(View.VISIBLE);
    }

    /**
     * On tablets the bottom bar is laid out again after its contents change.
     */
    private void updateBottomBarLayout() {
        if (PSApplication.isTablet()) {
            bottomBar.requestLayout();
        }
    }

    // hide text component borders and stop editing if any
    private void hideAllComponentBorders() {
        // Enables touch on every text component so any of them can be picked again.
        for (int i = 0; i < editorLayout.getChildCount(); i++) {
            View v = editorLayout.getChildAt(i);
            if (v instanceof TextEditorComponent) {
                TextEditorComponent teComponent = (TextEditorComponent) v;
                teComponent.setTouchEnabled(true);
                teComponent.invalidate();
            }
        }
    }

    // remove the currently selected component and select the last added one
    private void removeCurrentComponent() {
        // Detaches and releases the current component, drops its id, then selects the most
        // recently created remaining one.
        if (currentComponent != null) {
            editorLayout.removeView(currentComponent);
            currentComponent.release();
            // The id is autoboxed, so indexOf finds the id's value, while remove(int) then removes
            // by position.
            int currentIndex = componentIds.indexOf(selectedComponentId);
            if (currentIndex != -1) {
                componentIds.remove(currentIndex);
            }
        }

        // The last id is the newest remaining component; the activity is told whether any remain.
        boolean hasComponents = componentIds.size() > 0;
        if (hasComponents) {
            selectComponent(findComponentById(((Integer) componentIds.get(componentIds.size() - 1)).intValue()).getId());
            hideAllComponentBorders();
        } else {
            selectedComponentId = -1;
            lastSelectedId = -1;
        }

        ((EditorListener) activity).onVisibilityChanged(hasComponents);
    }

    /**
     * Rebuilds the texture list each time, so downloaded packs appear. It highlights textureId and
     * scrolls to selectedTextureId's insert position when one is given, otherwise to textureId's
     * own position.
     */
    final void showTextureGrid(int textureId, int selectedTextureId) {
        if (textureAdapter == null) {
            textureAdapter = new AddOnAdapter(activity, TextureManager.getInstance().getTextures(true));
        } else {
            textureAdapter.setItems(TextureManager.getInstance().getTextures(true));
        }

        // -1 for either argument means no highlight or no explicit scroll target.
        int textureOffset = textureId != -1 ? textureAdapter.getPositionById(textureId) : -1;
        int position = selectedTextureId != -1 ? textureAdapter.findInsertPosition(selectedTextureId) : textureOffset;

        textureAdapter.setItemOffset(position);
        textureAdapter.selectItem(textureId);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                activity.getResources().getDimensionPixelSize(R.dimen.miniature_size) * miniatureRows);
        textureGrid.setLayoutParams(params);
        textureGrid.setVisibility(View.VISIBLE);
        // calculate and set column number and spacing to the grid view
        int columnWidth = this.activity.getResources().getDimensionPixelSize(R.dimen.miniature_size);
        // Assumes the screen is at least one miniature wide; with zero columns the spacing
        // division would throw ArithmeticException.
        int columnCount = screenSize[0] / columnWidth;
        textureGrid.setNumColumns(columnCount);
        textureGrid.setColumnWidth(columnWidth);
        // Spreads the leftover width as row spacing. For example, a 1080 px screen and 200 px
        // miniatures give 5 columns and (1080 − 1000) / 5 = 16 px spacing.
        textureGrid.setVerticalSpacing((screenSize[0] - columnWidth * columnCount) / columnCount);
        textureGrid.setAdapter(textureAdapter);
        // Scrolls to the offset chosen above, so the selected or newly downloaded texture is in
        // view.
        textureGrid.setSelection(textureAdapter.getItemOffset());
        textureGrid.setOnItemClickListener(this);
    }

    final void refreshTextureSelection() {
        // The fill texture is highlighted while the fill category panel is open, otherwise the
        // substrate texture.
        textureAdapter.selectItem(categoriesFrame.getVisibility() == View.VISIBLE ? fillColorId : substrateTextureId);
        int positionById = textureAdapter.getPositionById(categoriesFrame.getVisibility() == View.VISIBLE ? fillColorId : substrateTextureId);
        textureAdapter.setItemOffset(positionById);
        textureAdapter.notifyDataSetChanged();
        refreshEditor();
    }

    /**
     * Sets the alpha byte to 0xff, keeping the RGB bytes.
     */
    public static int toOpaqueColor(int color) {
        return 0xff000000 | color;
    }

    /**
     * The style adapter must exist, so this is only called after the style menu has been shown.
     */
    private void setTextSizeMode(boolean on) {
        textSizeMode = on;
        styleAdapter.setTextSizePressed(textSizeMode);
    }

    private void hideCategoriesPanel() {
        // Moves the text back to where it was before a panel pushed it up, then closes the fill
        // panels and resets the page area.
        currentComponent.restorePosition();
        textureGrid.setVisibility(View.GONE);
        categoriesLayout.setVisibility(View.GONE);
        categoriesFrame.setVisibility(View.GONE);
        resetPageLayout();
    }

    // add checkmark to the view which is selected now
    private void highlightSubstrateOption(int viewId) {
        // Exactly one of the two substrate options is marked; any other id clears both.
        activity.findViewById(R.id.substrate_fill_color).setSelected(viewId == R.id.substrate_fill_color);
        activity.findViewById(R.id.substrate_fill_texture).setSelected(viewId == R.id.substrate_fill_texture);
    }

    final void applyShapeFromSubstrate() {
        // Pushes the stored substrate shape to the component without persisting it.
        DrawFigureBgHelper.ShapeType shapeType = shapeTypeFromIndex(substrateShape);
        currentComponent.setShapeType(shapeType);
    }

    private void resetPageLayout() {
        // Default page-area height, the counterpart of updatePageLayout.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                activity.getResources().getDimensionPixelSize(R.dimen.miniature_layout_size));
        params.addRule(RelativeLayout.ABOVE, R.id.bottom_bar_separator_layout);
        pageLayout.setLayoutParams(params);
    }

    // save substrate settings and reset template selection if they have changed
    private void commitSubstrateChange() {
        // Called when the substrate menu is confirmed. The template selection is cleared if the
        // color, the texture or the shape differs from what was stored or captured at menu open.
        if (substrateDrawType == DrawFigureBgHelper.DrawType.COLOR) {
            // Compares the stored color with the current color and alpha merged, then persists the
            // current one.
            if (PSApplication.getInstance().getSettings().getInt("TEXT_EDITOR_SUBSTRATE_FILL_COLOR") != mergeColorAlpha(substrateAlpha, substrateColor)) {
                resetSelectedComponentId();
            }

            PSApplication.getInstance().getSettings().putString("TEXT_EDITOR_SUBSTRATE_FILL_COLOR", String.valueOf(mergeColorAlpha(substrateAlpha, substrateColor)));
        } else if (substrateDrawType == DrawFigureBgHelper.DrawType.IMAGE
                && PSApplication.getInstance().getSettings().getInt("TEXT_EDITOR_SUBSTRATE_TEXTURE_ID") != clearMenuSelection) {
            // For image substrates the id stored by applySubstrateTexture is compared with the
            // texture captured when the background menu opened.
            resetSelectedComponentId();
        }

        // The shape is compared with the one captured when the background menu opened.
        if (applyCurrentShape != currentComponent.getShapeType()) {
            resetSelectedComponentId();
        }
    }

    // revert substrate changes
    private void restoreSubstrateState() {
        // Restores the draw type and shape captured at menu open, then the stored color or the
        // captured texture, and the opacity if the slider moved.
        substrateDrawType = hideFontList;
        substrateShape = savedShapeType;
        applyShapeType(substrateShape);
        currentComponent.setDrawType(substrateDrawType);
        if (substrateDrawType == DrawFigureBgHelper.DrawType.COLOR) {
            // The color is reloaded from the settings, the last committed value, and the panel's
            // highlight is cleared.
            substrateColor = PSApplication.getInstance().getSettings().getInt("TEXT_EDITOR_SUBSTRATE_FILL_COLOR") | 0xff000000;
            currentComponent.setBackgroundColor(substrateColor);
            // reset color selection in the panel
            framesView.getFramesView().resetSelection();
        } else if (substrateDrawType == DrawFigureBgHelper.DrawType.IMAGE) {
            // A captured id of -1 means no texture was saved at open, so the component keeps its
            // current texture.
            if (clearMenuSelection == -1) {
                substrateTextureId = currentComponent.getBackgroundTextureId();
            } else {
                substrateTextureId = clearMenuSelection;
            }

            currentComponent.setBackgroundTextureId(substrateTextureId);
        }

        // restore alpha value
        if (refreshTextureGrid != hideBorderMenu) {
            // The percent saved at menu open is restored and the alpha rederived. For example, 40
            // percent gives an alpha of 102.
            hideBorderMenu = refreshTextureGrid;
            substrateAlpha = (int) (hideBorderMenu * 2.55f);
            currentComponent.setBackgroundOpacity(substrateAlpha);
        }
    }

    /**
     * Reverts whatever the open slider changed to its value when the menu was opened, then
     * redraws; the back and cancel paths call it, while apply keeps the change.
     */
    private void applyMenuChange() {
        if (activeScrollBar != null) {
            switch (activeScrollBar.getId()) {
                case R.id.menu_fill_color:
                    // With a texture fill, the color slider reverts the texture's percent instead.
                    fillColorId = currentComponent.getTextureId();
                    // fill with texture
                    if (fillColorId != -1) {
                        fillTexturePercent = showStyleList;
                        fillTextureAlpha = fillTexturePercent;
                        currentComponent.setTexture(fillColorId);
                        currentComponent.setTextureAlpha(fillTextureAlpha);
                        break;
                    }
                    // The fill color is reloaded from the settings, the last committed value, so a
                    // color picked in the panel is dropped.
                    fillColor = PSApplication.getInstance().getSettings().getInt("COLLAGE_TEXT_EDITOR_FILL_COLOR") | 0xff000000;
                    // avoid color reset if the alpha value has not been changed
                    if (showFillColorPanel != fillColorPercent) {
                        // Only a moved slider rewrites the text alpha; otherwise just the color is
                        // reapplied.
                        fillColorPercent = showFillColorPanel;
                        fillColorAlpha = (int) (fillColorPercent * 2.55f);
                        currentComponent.setFillColor(mergeColorAlpha(fillColorAlpha, fillColor));
                        currentComponent.setTextAlpha(fillColorAlpha);
                    } else {
                        currentComponent.setFillColor(mergeColorAlpha(fillColorAlpha, fillColor));
                    }

                    framesView.getFramesView().resetSelection();
                    break;
                case R.id.menu_fill_texture:
                    // Restores the texture captured at menu open; -1 means the fill was a color,
                    // so the committed color and percent are reapplied first.
                    fillColorId = hideFramesPanel;
                    if (fillColorId == -1) {
                        fillColor = PSApplication.getInstance().getSettings().getInt("COLLAGE_TEXT_EDITOR_FILL_COLOR") | 0xff000000;
                        fillColorPercent = showFillColorPanel;
                        fillColorAlpha = (int) (fillColorPercent * 2.55f);
                        currentComponent.setFillColor(mergeColorAlpha(fillColorAlpha, fillColor));
                        currentComponent.setTextAlpha(fillColorAlpha);
                    }

                    // setTexture receives -1 in the color case as well, matching the apply path
                    // for color fills.
                    currentComponent.setTexture(fillColorId);
                    // avoid changes in alpha value when the slider hasn't been modified
                    if (showStyleList != fillTexturePercent) {
                        fillTexturePercent = showStyleList;
                        fillTextureAlpha = fillTexturePercent;
                        currentComponent.setTextureAlpha(fillTextureAlpha);
                    }
                    break;
                case R.id.menu_border_transparency:
                    // The border color is reloaded from the settings, dropping any color picked in
                    // the panel.
                    borderColor = PSApplication.getInstance().getSettings().getInt("TEXT_EDITOR_BORDER_COLOR") | 0xff000000;
                    // avoid alpha value recalculation and redraw
                    if (pendingBorderPercent != borderPercent) {
                        // The stroke alpha is only recomputed when the transparency slider moved.
                        borderPercent = pendingBorderPercent;
                        borderAlpha = (int) (borderPercent * 2.55f);
                        postBorderRedraw();
                        currentComponent.setStrokeAlpha(borderAlpha);
                    } else {
                        postBorderRedraw();
                    }

                    framesView.getFramesView().resetSelection();
                    break;
                case R.id.menu_substrate_alpha:
                case R.id.menu_substrate_fill_blur:
                    // Both substrate sliders revert the whole substrate through
                    // restoreSubstrateState.
                    restoreSubstrateState();
                    break;
                case R.id.menu_text_scale:
                    setTextSizeMode(false);
                    // The scale is only rewritten when the slider moved.
                    if (hideCategoriesAndTextures != hideSubstrateMenu) {
                        hideSubstrateMenu = hideCategoriesAndTextures;
                        currentComponent.setScalePercent(hideSubstrateMenu);
                    }
                    break;
                case R.id.menu_glow_size:
                    // Restores the committed glow size, or -1 when none was committed.
                    currentComponent.setGlowSize(closeCategories);
                    break;
                case R.id.menu_border_size:
                    // A moved size slider gets its previous width back.
                    if (applyPageLayout != borderSize) {
                        borderSize = applyPageLayout;
                        borderWidth = scaleToBorder((float) borderSize);
                        postBorderScale();
                        postBorderRedraw();
                        break;
                    }
                    // remove the border in case it was not set before
                    if (!borderWasSet) {
                        // An unmoved slider on a text that had no border removes the preview
                        // stroke and clears the template selection.
                        postStateUpdate();
                        resetSelectedComponentId();
                    }
                    break;
                default:
                    break;
            }

            // Redraws once after any revert.
            refreshEditor();
        }
    }

    final void refreshEditor() {
        // Posted so the redraw runs on the component's queue after the changes queued before it.
        currentComponent.post(new Runnable() {
            public void run() {
                currentComponent.invalidate();
            }
        });
    }

    /**
     * Applies borderWidth on the component's queue; callers set borderWidth first.
     */
    final void postBorderScale() {
        currentComponent.post(new Runnable() {
            public void run() {
                currentComponent.setStrokeWidth(borderWidth);
                currentComponent.invalidate();
            }
        });
    }

    /**
     * Merges the current border alpha into the opaque border color when it runs, so the latest
     * values at that moment are used.
     */
    final void postBorderRedraw() {
        currentComponent.post(new Runnable() {
            public void run() {
                currentComponent.setStrokeColor(mergeColorAlpha(borderAlpha, borderColor));
                currentComponent.invalidate();
            }
        });
    }

    /**
     * A stroke width of 0 removes the border.
     */
    private void postStateUpdate() {
        currentComponent.post(new Runnable() {
            public void run() {
                currentComponent.setStrokeWidth(0.0f);
                currentComponent.invalidate();
            }
        });
    }

    private float scaleToBorder(float sliderValue) {
        // For example, slider 60 gives 0.15 / 100 × 60 = 0.09.
        return borderScaleNumerator / borderScaleDenominator * sliderValue;
    }

    private int toBorderPercent(float width) {
        // Inverse of scaleToBorder, truncated toward zero. For example, a width of 0.075 maps back
        // to about 50.
        return (int) (width / (borderScaleNumerator / borderScaleDenominator));
    }

    /**
     * Hides the style list and opens the shared color panel collapsed, with color preselected and
     * picks sent to colorChangeListener.
     */
    private void showFramesPanel(int color, ColorChangeListener colorChangeListener) {
        ColorPicker colorPicker = framesView.getFramesView();
        fontListView.setVisibility(View.GONE);
        colorPicker.setExpanded(false);
        colorPicker.setSelectedColor(color);
        // Swapping the listener is what routes picks from the one panel to fill, border or
        // substrate.
        colorPicker.setColorChangeListener(colorChangeListener);
        framesView.setPanelVisible(true);
        framesView.refreshFrames();
    }

    /**
     * Returns the position of the selected id in creation order, or -1 when nothing is selected.
     */
    public final int indexOfSelected() {
        return componentIds.indexOf(selectedComponentId);
    }

    public final void saveTextCookies() {
        // Replaces the static list with the cookies of all text components in child (drawing)
        // order, for the next controller to restore.
        textCookies.clear();
        for (int i = 0; i < editorLayout.getChildCount(); i++) {
            View v = editorLayout.getChildAt(i);
            if (v instanceof TextEditorComponent) {
                TextCookie textCookie = (TextCookie) ((TextEditorComponent) v).getCookie();
                textCookies.add(textCookie);
            }
        }
    }

    @Override
    public final void onItemSelected(int position) {
        // update scroll bar only if it's in text size mode
        if (activeScrollBar != null && activeScrollBar.getId() == R.id.menu_text_scale) {
            // Subtracts the same 50 that slider listeners add, so a scale of 80 sets progress 30.
            activeScrollBar.setProgress(position - 50);
        }
    }

    /**
     * Renders each sticker or text component into canvas, in child order, and records a history
     * operation with the resulting bitmap after each one.
     */
    public final void saveComponentsTo(Bitmap canvas) {
        for (int i = 0; i < editorLayout.getChildCount(); i++) {
            View v = editorLayout.getChildAt(i);
            if (v instanceof ISaveComponent) {
                ISaveComponent saveComponent = (ISaveComponent) v;
                Object o = saveComponent.getCookie();
                ActionOperation action;
                // Stickers are recorded with operation code 25 and texts with 16; other component
                // types are skipped.
                if (saveComponent.getComponentType() == ISaveComponent.ComponentType.STICKER) {
                    action = new ActionOperation(25, o);
                } else if (saveComponent.getComponentType() == ISaveComponent.ComponentType.TEXT) {
                    action = new ActionOperation(16, o);
                } else {
                    action = null;
                }
                if (action != null) {
                    // draw to operation bitmap
                    canvas.setPixels(saveComponent.applyToBitmap(canvas, o), 0, canvas.getWidth(), 0, 0, canvas.getWidth(), canvas.getHeight());
                    // Each component's pixels are written to canvas before the next one draws, so
                    // later children render over earlier ones.
                    HistoryManager.getInstance().addOperation(action, canvas);
                }
            }
        }
    }

    public final void saveStateToBundle(Bundle outState) {
        // Saves every text component's cookie in child order, and the last selected id, which the
        // constructor reselects on restore.
        ArrayList savedCookies = new ArrayList(componentIds.size());
        for (int i = 0; i < editorLayout.getChildCount(); i++) {
            View v = editorLayout.getChildAt(i);
            if (v instanceof TextEditorComponent) {
                savedCookies.add((TextCookie) ((TextEditorComponent) v).getCookie());
            }
        }

        // The array has one slot per tracked id.
        outState.putParcelableArray("KEY_TEXTS", (Parcelable[]) savedCookies.toArray(new Parcelable[componentIds.size()]));
        outState.putInt("KEY_LAST_SELECTED_ID", lastSelectedId);
    }

    /**
     * Receives live slider moves: the percent is progress + 50, and each slider id updates its
     * field and previews the change on the component.
     */
    @Override
    public final void onScrollBarChanged2(CustomScrollBar bar) {
        if (bar.getId() == R.id.menu_border_size) {
            // For example, progress 10 gives borderSize 60 and a width of 0.09.
            borderSize = bar.getProgress() + 50;
            borderWidth = scaleToBorder((float) borderSize);
            postBorderScale();
            postBorderRedraw();
        } else if (bar.getId() == R.id.menu_border_transparency) {
            // For example, progress 30 gives 80 percent and an alpha of 204.
            borderPercent = bar.getProgress() + 50;
            borderAlpha = (int) (borderPercent * 2.55f);
            postBorderRedraw();
            currentComponent.setStrokeAlpha(borderAlpha);
        } else if (bar.getId() == R.id.menu_fill_texture) {
            fillTexturePercent = bar.getProgress() + 50;
            fillTextureAlpha = fillTexturePercent;
            currentComponent.setTextureAlpha(fillTextureAlpha);
        } else if (bar.getId() == R.id.menu_fill_color) {
            fillColorPercent = bar.getProgress() + 50;
            fillColorAlpha = (int) (fillColorPercent * 2.55f);
            currentComponent.setFillColor(mergeColorAlpha(fillColorAlpha, fillColor));
            currentComponent.setTextAlpha(fillColorAlpha);
        } else if (bar.getId() == R.id.menu_substrate_alpha) {
            hideBorderMenu = bar.getProgress() + 50;
            substrateAlpha = (int) (hideBorderMenu * 2.55f);
            currentComponent.setBackgroundOpacity(substrateAlpha);
        } else if (bar.getId() == R.id.menu_text_scale) {
            // The scale is only pushed to the component when it changes.
            if (hideSubstrateMenu != bar.getProgress() + 50) {
                hideSubstrateMenu = bar.getProgress() + 50;
                currentComponent.setScalePercent(hideSubstrateMenu);
            }
        } else if (bar.getId() == R.id.menu_glow_size) {
            // Glow size and glow color receive progress + 50 directly, without alpha conversion.
            currentComponent.setGlowSize(bar.getProgress() + 50);
        } else if (bar.getId() == R.id.menu_glow_alpha) {
            currentComponent.setGlowColor(bar.getProgress() + 50);
        }

        // Redraws for every slider id, including ones not handled above.
        refreshEditor();
    }

    /**
     * The first scroll-bar callback is not used; changes arrive through onScrollBarChanged2.
     */
    @Override
    public final void onScrollBarChanged(CustomScrollBar bar) {
    }

    /**
     * Passes a tapped add-on item to the billing helper only when its pack is neither downloading
     * nor installed.
     */
    @Override
    public final void onZoomChanged(AddOnItem addOnItem) {
        if (!addOnItem.isDownloading() && !addOnItem.getPack().isInstalled()) {
            billingHelper.onZoomChanged(addOnItem);
        }
    }

    /**
     * Replaces fontItems with the manager's current list; callers compare stored indexes against
     * the new size.
     */
    protected final void loadFontCookies() {
        fontItems = FontManager.getInstance().getFonts();
    }

    /**
     * False when no component exists; otherwise whether the current one has content.
     */
    public final boolean hasVisibleEditor() {
        return currentComponent != null ? currentComponent.hasContent() : false;
    }

    /**
     * Closes the first open panel in this order: template grid, fill categories, border color
     * panel. The last returns to the border size slider.
     */
    @Override
    public final void onCancel() {
        if (templateGrid.getVisibility() == View.VISIBLE) {
            hideTemplateGrid();
            setBottomBarMode(false, 0, 0, 0, false, false);
        } else if (categoriesFrame.getVisibility() == View.VISIBLE) {
            // Moves the text back, closes the fill panel and reopens the style list without
            // reverting values.
            hideCategoriesPanel();
            showFontList();
            setBottomBarMode(false, 0, 0, 0, false, false);
        } else if (borderMenuButtons.getVisibility() == View.VISIBLE && framesView.isPanelVisible()) {
            framesView.setPanelVisible(false);
            setBottomBarMode(true, 50, R.id.menu_border_size, borderSize, true, false);
        }
    }

    /**
     * With the border menu open, closes the color panel and returns to the size slider; otherwise
     * closes every category panel and commits any substrate change.
     */
    public final void closeActivePanels() {
        if (borderMenuButtons.getVisibility() == View.VISIBLE) {
            if (PSApplication.isTablet()) {
                resetPageLayout();
            }
            framesView.setPanelVisible(false);
            setBottomBarMode(true, 50, R.id.menu_border_size, borderSize, true, false);
            onConfirm();
        } else {
            // Shows the style list first, then closes the fill and substrate panels, leaving only
            // the style list visible.
            showFontList();
            hideCategoriesPanel();
            closeAllCategories();
            commitSubstrateChange();
        }
    }

    public final void hideKeyboard() {
        currentComponent.stopEditing();
    }

    /**
     * Restores the border color and size buttons that the border color panel hid.
     */
    @Override
    public final void onConfirm() {
        // show border menu elements hidden while the color panel is open
        if (borderMenuButtons != null && borderMenuButtons.getVisibility() == View.VISIBLE) {
            activity.findViewById(R.id.menu_border_color).setVisibility(View.VISIBLE);
            activity.findViewById(R.id.menu_border_size).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows the paste bubble next to the current component when the clipboard holds text and the
     * bubble is hidden, then vibrates for 100 ms.
     */
    @Override
    public final void onUndo() {
        String clipboardText = readClipboardText();
        if (currentComponent != null && pasteTextView.getVisibility() == View.GONE && clipboardText != null && clipboardText.length() > 0) {
            pasteTextView.setVisibility(View.VISIBLE);
            int textBottom = currentComponent.getBottom();
            // The bubble goes above the text when there is room for its height, otherwise below
            // the bottom edge plus twice the padding. For example, a top edge of 300 and a height
            // of 60 give 240.
            textBottom = currentComponent.getTopEdge() > activity.getResources().getDimensionPixelSize(R.dimen.paste_text_view_height)
                    ? currentComponent.getTopEdge() - activity.getResources().getDimensionPixelSize(R.dimen.paste_text_view_height)
                    : currentComponent.getBottomEdge() + activity.getResources().getDimensionPixelSize(R.dimen.paste_text_padding) * 2;
            RelativeLayout.LayoutParams rlParams = new RelativeLayout.LayoutParams(
                    new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            int textLeft = currentComponent.getLeftEdge();
            // compensate leading space
            textLeft = textLeft < currentComponent.getBoundsLeft() ? currentComponent.getBoundsLeft() : textLeft;
            // The left margin is clamped to the component's bounds, so leading space does not push
            // the bubble out of the page.
            rlParams.setMargins(textLeft, textBottom, 0, 0);
            pasteTextView.setLayoutParams(rlParams);
            Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
            vibrator.vibrate(100L);
        }
    }

    private String readClipboardText() {
        // Honeycomb and later use android.content.ClipboardManager, earlier versions
        // android.text.ClipboardManager; both return null when the clipboard has no text.
        if (PSApplication.isHoneycombOrLater()) {
            ClipboardManager clipboardManager = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboardManager.getText() != null) {
                return clipboardManager.getText().toString();
            }
        } else {
            android.text.ClipboardManager clipboardManager = (android.text.ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboardManager.getText() != null) {
                return clipboardManager.getText().toString();
            }
        }
        return null;
    }

    public final boolean handleBackPressed() {
        // Returns true when back finished the editor's work here: the empty component was removed,
        // borders were hidden, or nothing was open. Otherwise the first open panel is closed or
        // reverted.
        boolean result = false;
        if (templateGrid.getVisibility() == View.VISIBLE) {
            templateSelectionActive = false;
            // templateMode is read before hideTemplateGrid clears it.
            boolean srcMode = templateMode;
            hideTemplateGrid();
            showTextStyleMenu();
            // Moves the text back from where the grid pushed it.
            currentComponent.restorePosition();
            // restore cookie in case style has been modified in template mode
            if (!srcMode && selectedTemplateIndex != savedSelectedId && savedCookie != null) {
                // Only browsing from the style menu restores the saved style, and only when
                // another template was previewed and a cookie was saved.
                currentComponent.setCookie(savedCookie, false);
                currentComponent.setPrimaryIndex(savedSelectedId);
                selectedTemplateIndex = savedSelectedId;
                // Syncs the fields with the restored style, and the saved cookie is dropped so it
                // is applied once.
                saveCurrentStyle();
                savedCookie = null;
            }

            setBottomBarMode(false, 0, 0, 0, false, false);
        } else if (categoriesFrame.getVisibility() == View.VISIBLE) {
            // Back on the fill panel reverts the slider change, unlike apply, which keeps it.
            hideCategoriesPanel();
            showFontList();
            applyMenuChange();
            setBottomBarMode(false, 0, 0, 0, false, false);
        } else if (borderMenuButtons.getVisibility() == View.VISIBLE) {
            // With the border color panel open, back closes it, reverts the transparency and
            // returns to the border size slider.
            if (framesView.isPanelVisible()) {
                if (PSApplication.isTablet()) {
                    resetPageLayout();
                }
                currentComponent.restorePosition();
                framesView.setPanelVisible(false);
                applyMenuChange();
                setBottomBarMode(true, 50, R.id.menu_border_size, borderSize, true, false);
                onConfirm();
            } else {
                // A border menu that had been confirmed earlier clears the template selection on
                // leaving.
                if (borderMenuPending) {
                    resetSelectedComponentId();
                }
                showFontList();
                applyMenuChange();
                setBottomBarMode(false, 0, 0, 0, false, false);
                resetMenuSelection();
                borderMenuButtons.setVisibility(View.GONE);
            }
        } else if (hideGlowMenu.getVisibility() == View.VISIBLE) {
            // With no shape before the background menu opened, back removes the preview
            // background; otherwise the saved substrate is restored.
            if (!backgroundShapeSet) {
                currentComponent.setBackgroundOpacity(100);
                currentComponent.setBackgroundColor(Color.TRANSPARENT);
                currentComponent.setShapeType(DrawFigureBgHelper.ShapeType.NONE);
            } else {
                restoreSubstrateState();
            }
            hideSubstrateButtons();
            resetMenuSelection();
            showFontList();
        } else if (substrateCategoriesLayout.getVisibility() == View.VISIBLE) {
            // Reverts the substrate slider, closes the substrate panels and returns to the
            // substrate menu.
            applyMenuChange();
            closeAllCategories();
            showSubstrateMenu();
            currentComponent.restorePosition();
        } else if (fontListView.getVisibility() == View.VISIBLE && fontListView.getAdapter() instanceof AddOnAdapter) {
            // restore the shape which was set before the shape menu was opened
            substrateShape = savedShapeType;
            // The shape list is recognised by its AddOnAdapter; leaving it returns to the
            // substrate menu with the saved shape.
            closeFontList();
            showSubstrateMenu();
        } else if (glowMenuButtons.getVisibility() == View.VISIBLE) {
            // A committed glow is reapplied; with none committed the glow is removed.
            if (closeCategories > 0) {
                currentComponent.setGlowColor(glowAlpha);
                currentComponent.setGlowSize(closeCategories);
                glowMenuButtons.setVisibility(View.GONE);
                fontListView.setVisibility(View.VISIBLE);
                setBottomBarMode(false, 0, 0, 0, false, false);
            } else {
                closeGlowMenu();
            }
        } else if (framesView.isPanelVisible()) {
            // The color panel was open without a category panel: the pick is reverted and the text
            // moved back.
            framesView.getFramesView().resetSelection();
            currentComponent.restorePosition();
            currentComponent.invalidate();
            showFontList();
            applyMenuChange();
            setBottomBarMode(false, 0, 0, 0, false, false);
        } else if (currentComponent != null && currentComponent.getText().isEmpty()) {
            // An empty component is removed on back, unless a slider is open, in which case only
            // the slider is reverted.
            if (activeScrollBar != null) {
                applyMenuChange();
                setBottomBarMode(false, 0, 0, 0, false, false);
            } else {
                removeCurrentComponent();
                result = true;
            }
        } else if (currentComponent != null && currentComponent.hasContent()) {
            // A component with content loses its selection borders on back, unless a slider is
            // open.
            if (activeScrollBar != null) {
                applyMenuChange();
                setBottomBarMode(false, 0, 0, 0, false, false);
            } else {
                hideAllComponentBorders();
                result = true;
            }
        } else {
            // Nothing is open and there is no component to act on: the color panel is hidden and
            // back is reported as handled.
            framesView.setPanelVisible(false);
            result = true;
        }

        return result;
    }

    public final boolean isTextEditingActive() {
        return textEditingActive;
    }

    /**
     * Counts every child of the editor layout, not only text components.
     */
    public final boolean hasMultipleComponents() {
        return editorLayout.getChildCount() > 1;
    }

    /**
     * Clears the selection on all text components and leaves them all touchable; currentComponent
     * is kept.
     */
    public final void deselectComponents() {
        selectedComponentId = -1;
        for (int i = 0; i < editorLayout.getChildCount(); i++) {
            View v = editorLayout.getChildAt(i);
            if (v instanceof TextEditorComponent) {
                TextEditorComponent component = (TextEditorComponent) v;
                component.setComponentSelected(false);
                component.setTouchEnabled(true);
            }
        }
    }

    /**
     * True while a component is selected; removing the last component or calling
     * deselectComponents sets it back to false.
     */
    public final boolean hasSelectedComponent() {
        return selectedComponentId != -1;
    }

    /**
     * Handles every button in the editor. The apply button confirms the first open panel in a
     * fixed order, and the other ids act on currentComponent, which must be non-null for them.
     */
    @Override
    public final void onClick(View v) {
        switch (v.getId()) {
            // Apply checks panels in this order: template grid, fill categories, border menu, glow
            // menu, substrate menu, substrate categories, shape list, open slider, then the
            // component itself.
            case R.id.bottom_bar_apply_button: {
                // Confirms the template grid; the fill color is written to the settings only when
                // the fill is a color.
                if (templateGrid.getVisibility() == View.VISIBLE) {
                    templateSelectionActive = false;
                    hideTemplateGrid();
                    fontListView.setVisibility(View.VISIBLE);
                    currentComponent.restorePosition();
                    setBottomBarMode(false, 0, 0, 0, false, false);
                    // write font color value to the shared prefs
                    if (fillColorId == -1) {
                        // Stored with its alpha merged into the top byte, the layout the
                        // constructor splits apart.
                        PSApplication.getInstance().getSettings().putString("COLLAGE_TEXT_EDITOR_FILL_COLOR", String.valueOf(mergeColorAlpha(fillColorAlpha, fillColor)));
                    }
                    break;
                }
                // Confirms the fill panel. The color category commits a color fill and drops any
                // texture; the texture category commits the chosen texture as the new revert
                // point.
                if (categoriesFrame.getVisibility() == View.VISIBLE) {
                    hideCategoriesPanel();
                    showFontList();
                    setBottomBarMode(false, 0, 0, 0, false, false);
                    if (selectedCategoryView != null) {
                        if (selectedCategoryView.getId() == R.id.text_menu_category_color) {
                            // reset template selection in case fill color changed
                            if ((PSApplication.getInstance().getSettings().getInt("COLLAGE_TEXT_EDITOR_FILL_COLOR") | 0xff000000) != fillColor || fillColorId != -1) {
                                // The template selection is cleared if the color differs from the
                                // stored one or a texture fill is being replaced.
                                resetSelectedComponentId();
                            }
                            // -1 in both fields and on the component switches the fill to a color.
                            hideFramesPanel = -1;
                            fillColorId = -1;
                            currentComponent.setTexture(fillColorId);
                            PSApplication.getInstance().getSettings().putString("COLLAGE_TEXT_EDITOR_FILL_COLOR", String.valueOf(mergeColorAlpha(fillColorAlpha, fillColor)));
                            break;
                        }
                        if (selectedCategoryView.getId() == R.id.text_menu_category_texture) {
                            // reset template selection in case new texture has been selected
                            if (hideFramesPanel != fillColorId) {
                                // The template selection is cleared only when the confirmed
                                // texture differs from the one captured at open.
                                resetSelectedComponentId();
                            }
                            // The confirmed texture becomes what a later revert returns to.
                            hideFramesPanel = fillColorId;
                        }
                    }
                    break;
                }
                if (borderMenuButtons.getVisibility() == View.VISIBLE) {
                    // Apply on the border color panel closes it, returns to the size slider and
                    // persists the color with its alpha.
                    if (framesView.isPanelVisible()) {
                        if (PSApplication.isTablet()) {
                            resetPageLayout();
                        }
                        currentComponent.restorePosition();
                        framesView.setPanelVisible(false);
                        setBottomBarMode(true, 50, R.id.menu_border_size, borderSize, true, false);
                        onConfirm();
                        // save border color in case it has been changed
                        PSApplication.getInstance().getSettings().putString("TEXT_EDITOR_BORDER_COLOR", String.valueOf(mergeColorAlpha(borderAlpha, borderColor)));
                        // The border menu stays open; only the color panel closed.
                        break;
                    }
                    // save selected values
                    applyPageLayout = borderSize;
                    // Confirms the border size as the new revert point and closes the border menu.
                    borderMenuButtons.setVisibility(View.GONE);
                    resetMenuSelection();
                    hideBorderButtons();
                    showFontList();
                    setBottomBarMode(false, 0, 0, 0, false, false);
                    // Marks the border as confirmed, so a later back also clears the template
                    // selection.
                    borderMenuPending = true;
                    resetSelectedComponentId();
                    break;
                }
                if (glowMenuButtons.getVisibility() == View.VISIBLE) {
                    // The glow shown now becomes the committed glow that back and reopening
                    // restore.
                    closeCategories = currentComponent.getGlowSize();
                    glowAlpha = currentComponent.getGlowColor();
                    glowMenuButtons.setVisibility(View.GONE);
                    fontListView.setVisibility(View.VISIBLE);
                    setBottomBarMode(false, 0, 0, 0, false, false);
                    break;
                }
                if (hideGlowMenu.getVisibility() == View.VISIBLE) {
                    // keep the selected shape type
                    savedShapeType = substrateShape;
                    // Confirms the substrate: the current shape becomes the restore point and any
                    // change clears the template selection.
                    hideSubstrateButtons();
                    commitSubstrateChange();
                    showFontList();
                    break;
                }
                // Confirms the substrate fill panel and returns to the substrate menu with the
                // text moved back.
                if (substrateCategoriesLayout.getVisibility() == View.VISIBLE) {
                    closeAllCategories();
                    showSubstrateMenu();
                    currentComponent.restorePosition();
                    break;
                }
                // Confirms the shape list and returns to the substrate menu.
                if (fontListView.getVisibility() == View.VISIBLE && fontListView.getAdapter() instanceof AddOnAdapter) {
                    closeFontList();
                    showSubstrateMenu();
                    break;
                }
                // With only a slider open, apply keeps the value and removes the slider; for the
                // text-size slider the size button is unpressed too.
                if (activeScrollBar != null) {
                    if (activeScrollBar.getId() == R.id.menu_text_scale) {
                        setTextSizeMode(false);
                    }
                    setBottomBarMode(false, 0, 0, 0, false, false);
                    break;
                }
                // Nothing else is open, so the component is finished: editing stops and the text
                // redraws.
                currentComponent.invalidate();
                currentComponent.stopEditing();
                if (textEditingActive) {
                    // In style editing, the activity handles back first, then a non-empty text's
                    // style is saved to the cookie store.
                    activity.onBackPressed();
                    TextCookie textCookie = (TextCookie) currentComponent.getCookie();
                    if (textCookie.getText().length() > 0) {
                        TextCookieStore.getInstance().saveCookie(textCookie);
                    }
                    break;
                }
                ((EditorListener) activity).onClose();
                // Outside style editing, the activity is told the editor closed.
                break;
            }
            case R.id.bottom_bar_cross_button: {
                // The cross button removes the feature of the open menu: the border stroke, the
                // glow, or the substrate background and shape.
                if (borderMenuButtons.getVisibility() == View.VISIBLE) {
                    borderMenuPending = false;
                    // Removes the stroke and clears the border's confirmed state and the template
                    // selection.
                    postStateUpdate();
                    resetSelectedComponentId();
                    if (framesView.isPanelVisible()) {
                        framesView.setPanelVisible(false);
                    }

                    setBottomBarMode(false, 0, 0, 0, false, false);
                    hideBorderButtons();
                } else if (glowMenuButtons.getVisibility() == View.VISIBLE) {
                    closeGlowMenu();
                } else if (hideGlowMenu.getVisibility() == View.VISIBLE) {
                    // Removing the substrate also clears the template selection.
                    resetSelectedComponentId();
                    // reset substrate background settings
                    currentComponent.setBackgroundColor(Color.TRANSPARENT);
                    currentComponent.setShapeType(DrawFigureBgHelper.ShapeType.NONE);
                    hideSubstrateButtons();
                } else if (fontListView.getVisibility() == View.VISIBLE) {
                    // The shape list's cross also removes the background preview.
                    currentComponent.setBackgroundColor(Color.TRANSPARENT);
                    currentComponent.setShapeType(DrawFigureBgHelper.ShapeType.NONE);
                    closeFontList();
                    setBottomBarMode(false, 0, 0, 0, false, false);
                }
                // In every case the menu highlight is cleared and the style list shown.
                resetMenuSelection();
                showFontList();
                break;
            }
            // Duplicates the current component: a new one is added with the same cookie and
            // selected, then shiftFrame is called on the copy and the activity is told through
            // onOpen.
            case R.id.bottom_bar_clone_button: {
                if (currentComponent != null) {
                    // The cookie is read before addTextComponent replaces currentComponent with
                    // the copy.
                    TextCookie textCookie = (TextCookie) currentComponent.getCookie();
                    // copy style of the current component
                    addTextComponent(currentComponent.getCookie(), false, false, true, true);
                    // currentComponent is now the copy, so this applies the original's style to
                    // it.
                    currentComponent.setCookie(textCookie, true, -1, false);
                    currentComponent.shiftFrame();
                    ((EditorListener) activity).onOpen();
                }
                break;
            }
            case R.id.bottom_bar_text_templates: {
                // Opens the grid in template mode, where a tap applies the style and closes.
                templateMode = true;
                showTemplateGrid(true, false);
                break;
            }
            case R.id.button_edit_view: {
                // Makes the selected component current for style editing: it gets touch and
                // selection, the others stop editing and lose touch, and the style fields are
                // loaded from it.
                if (selectedComponentId != -1) {
                    showFontList();
                    setBottomBarMode(false, 0, 0, 0, false, false);
                    int id = selectedComponentId;
                    lastSelectedId = id;
                    selectedComponentId = id;
                    textEditingActive = true;
                    for (int i = 0; i < editorLayout.getChildCount(); i++) {
                        View child = editorLayout.getChildAt(i);
                        if (child instanceof TextEditorComponent) {
                            TextEditorComponent component = (TextEditorComponent) child;
                            if (component.getId() == id) {
                                selectedComponentId = id;
                                textEditingActive = true;
                                currentComponent = component;
                                TextCookie textCookie = (TextCookie) currentComponent.getCookie();
                                // The shadow counts as on when either shadow ratio is non-zero.
                                onVisibilityChanged(Float.compare(textCookie.getShadowXRatio(), 0.0f) != 0 || Float.compare(textCookie.getShadowYRatio(), 0.0f) != 0);
                                // The alignment item is shown only for multiline text.
                                onFocusChanged(currentComponent.isMultiline());
                                component.setComponentSelected(true);
                                component.setTouchEnabled(true);
                            } else {
                                component.setComponentSelected(false);
                                component.stopEditing();
                                component.setTouchEnabled(false);
                            }
                        }
                    }

                    // restore color and texture selections
                    fillColorId = currentComponent.getTextureId();
                    // Style fields are read back from the component, so panels and sliders open at
                    // its values rather than at the previous component's.
                    fillColorAlpha = currentComponent.getTextAlpha();
                    borderAlpha = currentComponent.getStrokeAlpha();
                    substrateAlpha = currentComponent.getBackgroundOpacity();
                    hideSubstrateMenu = currentComponent.getScalePercent();
                    fillTexturePercent = currentComponent.getTextureAlpha();
                    substrateTextureId = currentComponent.getBackgroundTextureId();
                    substrateShape = DrawFigureBgHelper.getShapeTypeIndex(currentComponent.getShapeType());
                    substrateDrawType = currentComponent.getDrawType();
                    substrateColor = currentComponent.getBackgroundColor() | 0xff000000;
                    fillColorPercent = (int) (fillColorAlpha / 2.55f);
                    borderPercent = (int) (borderAlpha / 2.55f);
                    // The border size is derived from the stroke width and is also its revert
                    // point.
                    applyPageLayout = borderSize = toBorderPercent(currentComponent.getStrokeWidth());
                    hideBorderMenu = (int) (substrateAlpha / 2.55f);
                    fillColorPercent = (int) (fillColorAlpha / 2.55f);
                    fillTextureAlpha = fillTexturePercent;
                    // The substrate opacity becomes the value a back from the background menu
                    // restores.
                    refreshTextureGrid = hideBorderMenu;
                    updateStyleList(TextCookieStore.getInstance().getCount() > 0);
                }
                break;
            }
            case R.id.button_to_the_top_view: {
                // bringChildToFront moves the view to the end of the child list, so it draws last,
                // over the others.
                editorLayout.bringChildToFront(currentComponent);
                editorLayout.invalidate();
                break;
            }
            case R.id.button_to_the_back_view: {
                // Re-adding at index 0 makes the component draw first, under the others.
                editorLayout.removeView(currentComponent);
                editorLayout.addView(currentComponent, 0);
                editorLayout.invalidate();
                break;
            }
            // Removes the current component and selects the newest remaining one.
            case R.id.button_remove_view: {
                removeCurrentComponent();
                break;
            }
            case R.id.menu_align_vertical: {
                currentComponent.centerVertically();
                break;
            }
            case R.id.menu_align_horizontal: {
                currentComponent.centerHorizontally();
                break;
            }
            case R.id.menu_zero_angle: {
                // The center is updated before the angle is set, so the text rotates around its
                // current center.
                currentComponent.updateCenter();
                currentComponent.setAngle(0.0f);
                currentComponent.invalidate();
                break;
            }
            case R.id.menu_straight_angle: {
                currentComponent.updateCenter();
                currentComponent.setAngle(90.0f);
                currentComponent.invalidate();
                break;
            }
            case R.id.menu_glow_size: {
                // Marks the size button and opens the glow size slider at the component's current
                // glow size.
                activity.findViewById(R.id.menu_glow_alpha).setSelected(false);
                activity.findViewById(R.id.menu_glow_size).setSelected(true);
                setBottomBarMode(true, 50, R.id.menu_glow_size, currentComponent.getGlowSize(), true, false);
                break;
            }
            case R.id.text_menu_category_texture: {
                // hide frames panel
                framesView.setPanelVisible(false);
                // Opens the fill texture grid at the current fill texture and applies that texture
                // when one is set.
                selectCategory(v.getId());
                showTextureGrid(fillColorId, -1);
                showCategories();
                setBottomBarMode(true, 50, R.id.menu_fill_texture, fillTexturePercent, false, false);
                if (fillColorId != -1) {
                    currentComponent.setTexture(fillColorId);
                    currentComponent.setTextureAlpha(fillTextureAlpha);
                }
                break;
            }
            // Hides the texture grid and opens the color panel with the fill color slider.
            case R.id.text_menu_category_color: {
                selectCategory(v.getId());
                textureGrid.setVisibility(View.GONE);
                openFillColorPanel();
                setBottomBarMode(true, 50, R.id.menu_fill_color, fillColorPercent, false, false);
                break;
            }
            // Switches the substrate to a color fill and applies the stored substrate color.
            case R.id.substrate_fill_color: {
                substrateDrawType = DrawFigureBgHelper.DrawType.COLOR;
                showSubstrateFillColor();
                break;
            }
            case R.id.substrate_fill_texture: {
                // With no substrate texture chosen, the component's texture is used as the
                // starting point.
                if (substrateTextureId == -1) {
                    substrateTextureId = currentComponent.getBackgroundTextureId();
                }

                substrateDrawType = DrawFigureBgHelper.DrawType.IMAGE;
                showSubstrateFillTexture();
                break;
            }
            case R.id.menu_font_style: {
                Intent intent = new Intent(activity, TextEditorFontSelectionActivity.class);
                intent.putExtra("text", currentComponent.getText());
                // Opens font selection with the current text; request code 33.
                activity.startActivityForResult(intent, 33);
                break;
            }
            case R.id.menu_fill: {
                currentComponent.stopEditing();
                // Opens the color panel for color fills and the texture grid for texture fills.
                if (fillColorId == -1) {
                    selectCategory(R.id.text_menu_category_color);
                    showCategories();
                    textureGrid.setVisibility(View.GONE);
                    openFillColorPanel();
                    setBottomBarMode(true, 50, R.id.menu_fill_color, fillColorPercent, false, false);
                    break;
                }
                selectCategory(R.id.text_menu_category_texture);
                framesView.setPanelVisible(false);
                showTextureGrid(fillColorId, -1);
                showCategories();
                setBottomBarMode(true, 50, R.id.menu_fill_texture, fillTexturePercent, false, false);
                break;
            }
            // Hides the style list and opens the substrate menu with the stored substrate applied.
            case R.id.menu_substrate: {
                fontListView.setVisibility(View.GONE);
                showSubstrateMenu();
                break;
            }
            // Opens the border menu; the same steps as the style menu's border item, without
            // recording whether a border was already set.
            case R.id.menu_border: {
                // use another border color if it equals the fill color
                if (borderColor == fillColor) {
                    // Prevents a border invisible against the fill by switching to the picker's
                    // contrast color and persisting it.
                    borderColor = ColorPicker.getContrastColor(borderColor);
                    PSApplication.getInstance().getSettings().putString("TEXT_EDITOR_BORDER_COLOR", String.valueOf(mergeColorAlpha(borderAlpha, borderColor)));
                }

                showBorderMenu();
                // A size of 0 would mean no border, so 50 is used instead.
                if (borderSize == 0) {
                    borderSize = 50;
                }

                applyPageLayout = borderSize;
                setBottomBarMode(true, 50, R.id.menu_border_size, borderSize, true, false);
                borderWidth = scaleToBorder((float) borderSize);
                // The template selection is cleared only when the preview width differs from the
                // component's stroke.
                if (Float.compare(borderWidth, currentComponent.getStrokeWidth()) != 0) {
                    resetSelectedComponentId();
                }
                onConfirm();
                postBorderScale();
                break;
            }
            case R.id.menu_shadow: {
                toggleShadow();
                break;
            }
            case R.id.menu_font_alignment: {
                showAlignmentDialog();
                break;
            }
            case R.id.menu_border_color: {
                // Opens the color panel for the border, hides the color and size buttons until it
                // closes, and shows the transparency slider.
                showFramesPanel(borderColor, borderColorPanel);
                resetMenuSelection();
                activity.findViewById(R.id.menu_border_color).setVisibility(View.GONE);
                activity.findViewById(R.id.menu_border_size).setVisibility(View.GONE);

                // Captures the border percent so backing out of the panel can restore it.
                pendingBorderPercent = borderPercent;
                if (PSApplication.isTablet()) {
                    updatePageLayout();
                }

                // show transparency bar
                setBottomBarMode(true, 50, R.id.menu_border_transparency, borderPercent, false, false);
                // Editing stops so the keyboard does not cover the panel.
                currentComponent.stopEditing();
                break;
            }
            case R.id.menu_border_size: {
                // save initial state to be able to revert the border size
                applyPageLayout = borderSize;
                // Opens the size slider with the current size saved as the revert point.
                setBottomBarMode(true, 50, R.id.menu_border_size, borderSize, true, false);
                break;
            }
            // Opens the substrate fill panel with the option matching the current draw type; other
            // draw types show the categories with no option applied.
            case R.id.menu_substrate_fill: {
                // save current draw type for restoring later
                hideFontList = substrateDrawType;
                // The substrate buttons are replaced by the fill categories while editing stays
                // locked.
                hideSubstrateButtons();
                currentComponent.lockEditing();
                substrateCategoriesLayout.setVisibility(View.VISIBLE);
                setBottomBarMode(false, 0, 0, 0, false, false);
                switch (substrateDrawType) {
                    case IMAGE:
                        showSubstrateFillTexture();
                        break;
                    case COLOR:
                        showSubstrateFillColor();
                        break;
                    default:
                        break;
                }
                break;
            }
            case R.id.menu_substrate_shape: {
                // Opens the shape list starting from the saved shape and previews it on the
                // component.
                substrateShape = savedShapeType;
                hideSubstrateButtons();
                currentComponent.lockEditing();
                // The shape adapter is set only if the list is not already showing it, so its
                // state is kept.
                if (!(fontListView.getAdapter() instanceof AddOnAdapter)) {
                    fontListView.setAdapter(shapeAdapter);
                }
                shapeAdapter.selectItem(substrateShape);
                fontListView.setVisibility(View.VISIBLE);
                applyShapeType(substrateShape);
                setBottomBarMode(false, 0, 0, 0, true, false);
                break;
            }
            case R.id.menu_glow_alpha: {
                // Marks the glow color button and opens its slider at the component's current glow
                // color.
                activity.findViewById(R.id.menu_glow_alpha).setSelected(true);
                activity.findViewById(R.id.menu_glow_size).setSelected(false);
                setBottomBarMode(true, 50, R.id.menu_glow_alpha, currentComponent.getGlowColor(), true, false);
                break;
            }
            case R.id.paste_text_view: {
                // Inserts the clipboard text, reshows the alignment item when the text is now
                // multiline, centers the text and hides the bubble.
                if (readClipboardText() != null) {
                    currentComponent.insertText(readClipboardText());
                }
                if (currentComponent.isMultiline()) {
                    onFocusChanged(true);
                }
                currentComponent.centerHorizontally();
                pasteTextView.setVisibility(View.GONE);
                break;
            }
            case R.id.menu_font_size: {
                // Opens the text-scale slider at the component's scale, saved as the revert point.
                hideSubstrateMenu = currentComponent.getScalePercent();
                hideCategoriesAndTextures = hideSubstrateMenu;
                setBottomBarMode(true, 50, R.id.menu_text_scale, hideSubstrateMenu, false, false);
                break;
            }
            // Hides the style list and opens the grid in selection mode.
            case R.id.menu_font_template: {
                fontListView.setVisibility(View.GONE);
                showTemplateGrid(false, true);
                break;
            }
            default:
                break;
        }
    }

    private DrawFigureBgHelper.ShapeType shapeTypeFromIndex(int index) {
        // Maps a shape id to the adapter position and uses that position as the ShapeType ordinal,
        // so shapeAdapter's order must match the enum's order; an unknown id raises an exception.
        int pos = shapeAdapter.getPositionById(index);
        return DrawFigureBgHelper.ShapeType.values()[pos];
    }

    private void applyShapeType(int shapeType) {
        // Highlights the shape, applies it to the component and persists its id for the next
        // session.
        shapeAdapter.selectItem(shapeType);
        DrawFigureBgHelper.ShapeType shapeTypeFromIndex = shapeTypeFromIndex(shapeType);
        currentComponent.setShapeType(shapeTypeFromIndex);
        shapeAdapter.notifyDataSetChanged();
        PSApplication.getInstance().getSettings().putString("TEXT_EDITOR_SUBSTRATE_SHAPE_TYPE", String.valueOf(shapeType));
    }

    /**
     * Handles taps in the template grid, the texture grid and the bottom list. Template taps apply
     * or preview a style; list taps open menus or pick shapes; texture taps request pack access
     * and then apply the texture.
     */
    @Override
    public final void onItemClick(AdapterView adapterView, View view, int position, long l) {
        if (templateGrid.getVisibility() == View.VISIBLE) {
            // In template mode a tap applies the style, persists its fill color and closes the
            // grid.
            if (templateMode) {
                // apply the given style
                currentComponent.setCookie((TextCookie) templateGrid.getAdapter().getItem(position), true);
                PSApplication.getInstance().getSettings().putString("COLLAGE_TEXT_EDITOR_FILL_COLOR", String.valueOf(currentComponent.getFillColor()));
                hideTemplateGrid();
                setBottomBarMode(false, 0, 0, 0, false, false);
                resetSelectedComponentId();
            } else {
                // Tapping the template already highlighted confirms it and closes the grid; any
                // other tap previews the style.
                if (selectedTemplateIndex == position) {
                    hideTemplateGrid();
                    showTextStyleMenu();
                    setBottomBarMode(false, 0, 0, 0, false, false);
                    currentComponent.restorePosition();
                    templateSelectionActive = false;

                    // The fill color is persisted only for color fills.
                    if (fillColorId == -1) {
                        PSApplication.getInstance().getSettings().putString("COLLAGE_TEXT_EDITOR_FILL_COLOR", String.valueOf(currentComponent.getFillColor()));
                    }
                } else {
                    TextCookie cookie = (TextCookie) templateGrid.getAdapter().getItem(position);
                    // The preview receives the grid's left edge on tablets and its top otherwise,
                    // matching where the grid sits in each layout.
                    currentComponent.setCookie(cookie, false, PSApplication.isTablet() ? templateGrid.getLeft() : templateGrid.getTop());
                }

                // The tapped template becomes the highlighted one on the component and in the
                // grid.
                selectedTemplateIndex = position;
                currentComponent.setPrimaryIndex(selectedTemplateIndex);
                ((TextCookieAdapter) templateGrid.getAdapter()).setSelectedPosition(selectedTemplateIndex);
                ((TextCookieAdapter) templateGrid.getAdapter()).notifyDataSetInvalidated();
            }

            // Syncs all style fields with the style now on the component.
            saveCurrentStyle();
        } else {
            View viewFromAdapter;
            // Texture grid tiles wrap the item in a LinearLayout whose first child carries the
            // texture id; download tiles carry their id directly.
            if (adapterView instanceof GridView) {
                textureAdapter.setItemOffset(position);
                if (view.getId() != R.id.download_addon) {
                    viewFromAdapter = ((LinearLayout) view).getChildAt(0);
                } else {
                    viewFromAdapter = view;
                }
            } else {
                viewFromAdapter = view;
            }

            // Neither category panel is open, so the tap came from the bottom list, which is
            // either the shape picker or the style menu.
            ListAdapter adapter = (ListAdapter) fontListView.getAdapter();
            if (categoriesFrame.getVisibility() != View.VISIBLE && substrateCategoriesLayout.getVisibility() != View.VISIBLE) {
                if (adapter instanceof AddOnAdapter) {
                    if (fontListView.getVisibility() == View.VISIBLE) {
                        // remember the shape to restore it on cancel
                        if (savedShapeType == -1) {
                            // The shape before the first pick is kept so cancelling can restore
                            // it.
                            savedShapeType = substrateShape;
                        }

                        // Shape tiles use their shape id as the view id.
                        substrateShape = viewFromAdapter.getId();
                        applyShapeType(substrateShape);
                    }
                } else if (adapter instanceof BottomMenuAdapter && fontListView.getVisibility() == View.VISIBLE) {
                    // Tapping any item other than text size leaves text-size mode and removes its
                    // slider.
                    if (textSizeMode && viewFromAdapter.getId() != R.id.text_editor_text_size) {
                        setTextSizeMode(false);
                        setBottomBarMode(false, 0, 0, 0, false, false);
                    }
                    switch (viewFromAdapter.getId()) {
                        // Opens font selection with the current text; request code 33.
                        case R.id.text_editor_font: {
                            Intent intent = new Intent(activity, TextEditorFontSelectionActivity.class);
                            intent.putExtra("text", currentComponent.getText());
                            activity.startActivityForResult(intent, 33);
                            break;
                        }
                        // Toggles text-size mode; turning it on opens the scale slider with the
                        // current scale saved as the revert point.
                        case R.id.text_editor_text_size:
                            setTextSizeMode(!textSizeMode);
                            if (textSizeMode) {
                                hideSubstrateMenu = currentComponent.getScalePercent();
                                hideCategoriesAndTextures = hideSubstrateMenu;
                                setBottomBarMode(true, 50, R.id.menu_text_scale, hideSubstrateMenu, false, false);
                                updateBottomBarLayout();
                                break;
                            }
                            setBottomBarMode(false, 0, 0, 0, false, false);
                            break;
                        // Opens the color panel for color fills or the texture grid for texture
                        // fills, capturing the values that backing out restores.
                        case R.id.text_editor_color:
                            currentComponent.stopEditing();
                            if (fillColorId == -1) {
                                selectCategory(R.id.text_menu_category_color);
                                showCategories();
                                textureGrid.setVisibility(View.GONE);
                                openFillColorPanel();
                                // Captures the percent that the fill color revert restores.
                                showFillColorPanel = fillColorPercent;
                                setBottomBarMode(true, 50, R.id.menu_fill_color, fillColorPercent, false, false);
                            } else {
                                // Captures the texture that the fill texture revert restores.
                                hideFramesPanel = fillColorId;
                                savedShapeType = substrateShape;
                                fontListView.setVisibility(View.GONE);
                                selectCategory(R.id.text_menu_category_texture);
                                framesView.setPanelVisible(false);
                                showTextureGrid(fillColorId, -1);
                                showCategories();
                                showStyleList = fillTexturePercent;
                                setBottomBarMode(true, 50, R.id.menu_fill_texture, fillTexturePercent, false, false);
                                currentComponent.setTexture(fillColorId);
                                currentComponent.setTextureAlpha(fillTextureAlpha);
                            }
                            updateBottomBarLayout();
                            break;
                        case R.id.text_editor_background:
                            // Records whether a shape existed and which one, so back and apply can
                            // restore or compare against them.
                            backgroundShapeSet = currentComponent.getShapeType() != DrawFigureBgHelper.ShapeType.NONE;
                            fontListView.setVisibility(View.GONE);
                            applyCurrentShape = currentComponent.getShapeType();
                            // Previews the stored substrate and captures the values that restoring
                            // returns to: the opacity for colors, the texture for images.
                            if (substrateDrawType == DrawFigureBgHelper.DrawType.COLOR) {
                                refreshTextureGrid = hideBorderMenu;
                                currentComponent.setBackgroundColor(substrateColor);
                            } else if (substrateDrawType == DrawFigureBgHelper.DrawType.IMAGE) {
                                clearMenuSelection = substrateTextureId;
                                currentComponent.setBackgroundTextureId(substrateTextureId);
                            }
                            showSubstrateMenu();
                            break;
                        case R.id.text_editor_border:
                            // use another border color if it equals the fill color
                            if (borderColor == fillColor) {
                                // Prevents a border invisible against the fill by switching to the
                                // picker's contrast color and persisting it.
                                borderColor = ColorPicker.getContrastColor(borderColor);
                                PSApplication.getInstance().getSettings().putString("TEXT_EDITOR_BORDER_COLOR", String.valueOf(mergeColorAlpha(borderAlpha, borderColor)));
                            }

                            showBorderMenu();
                            if (borderSize == 0) {
                                borderSize = 50;
                            }

                            // zero width means there is no border
                            borderWasSet = Float.compare(currentComponent.getStrokeWidth(), 0.0f) == 1;
                            // Float.compare returns 1 only for a width above zero, so a text
                            // without a stroke is recorded as having no border.
                            applyPageLayout = borderSize;
                            setBottomBarMode(true, 50, R.id.menu_border_size, borderSize, true, false);

                            borderWidth = scaleToBorder((float) borderSize);
                            // The template selection is cleared only when the preview width
                            // differs from the component's stroke.
                            if (Float.compare(borderWidth, currentComponent.getStrokeWidth()) != 0) {
                                resetSelectedComponentId();
                            }

                            onConfirm();
                            postBorderScale();
                            updateBottomBarLayout();
                            break;
                        // Flips the shadow on or off.
                        case R.id.text_editor_shadow:
                            toggleShadow();
                            break;
                        case R.id.text_editor_glow:
                            glowMenuButtons.setVisibility(View.VISIBLE);
                            fontListView.setVisibility(View.GONE);
                            activity.findViewById(R.id.menu_glow_size).setSelected(true);
                            activity.findViewById(R.id.menu_glow_alpha).setSelected(false);
                            // Reopening the glow menu shows the committed glow; with none
                            // committed, glow color 85 and size 50 are previewed.
                            if (glowAlpha > 0) {
                                currentComponent.setGlowColor(glowAlpha);
                            } else {
                                currentComponent.setGlowColor(85);
                            }

                            if (closeCategories > 0) {
                                currentComponent.setGlowSize(closeCategories);
                            } else {
                                currentComponent.setGlowSize(50);
                            }

                            // Opens the size slider at the glow size just applied.
                            setBottomBarMode(true, 50, R.id.menu_glow_size, currentComponent.getGlowSize(), true, false);
                            break;
                        case R.id.text_editor_styles:
                            fontListView.setVisibility(View.GONE);
                            showTemplateGrid(false, true);
                            // Saves the style and template index before browsing, so back can
                            // restore them; the cookie also records the stored font index.
                            savedCookie = (TextCookie) currentComponent.getCookie();
                            savedCookie.setFontTypefaceId(PSApplication.getInstance().getSettings().getInt("TEXT_EDITOR_FONT"));
                            savedSelectedId = selectedTemplateIndex;
                            break;
                        // Opens the alignment dialog.
                        case R.id.text_editor_aligment:
                            showAlignmentDialog();
                            break;
                        default:
                            break;
                    }
                }
            } else if (viewFromAdapter.getId() == R.id.download_addon) {
                // A download tile passes its second child, the add-on item, to onZoomChanged.
                onZoomChanged((AddOnItem) ((LinearLayout) viewFromAdapter).getChildAt(1));
            } else if (viewFromAdapter.getId() == R.id.more_textures) {
                // Opens the add-on store with pack type 300 and request code 300.
                Intent intent = new Intent(activity, AddOnsSwipeyTabsActivity.class);
                intent.putExtra("packtype", 300);
                activity.startActivityForResult(intent, 300);
            } else if (fillColorId == viewFromAdapter.getId() && categoriesFrame.getVisibility() == View.VISIBLE
                    || substrateTextureId == viewFromAdapter.getId() && substrateCategoriesLayout.getVisibility() == View.VISIBLE) {
                // Tapping the texture already applied in the open panel closes all panels.
                hideCategoriesPanel();
                showFontList();
                closeAllCategories();
            } else {
                // Any other texture is applied only once pack access is granted; the callback
                // routes it to the fill or the substrate depending on which panel was open at tap
                // time.
                final View addOnView = viewFromAdapter;
                if (categoriesFrame.getVisibility() == View.VISIBLE) {
                    DownloadCallback callback = new DownloadCallback() {
                        public void onDownloaded() {
                            fillColorId = addOnView.getId();
                            currentComponent.setTexture(fillColorId);
                            currentComponent.setTextureAlpha(fillTextureAlpha);
                            refreshEditor();
                        }
                    };
                    PSApplication.runWithPackAccess(activity, TextureManager.getInstance().getTexture(viewFromAdapter.getId()).getPackId(), "texture", callback);
                } else {
                    DownloadCallback callback = new DownloadCallback() {
                        public void onDownloaded() {
                            substrateTextureId = addOnView.getId();
                            applySubstrateTexture();
                        }
                    };
                    PSApplication.runWithPackAccess(activity, TextureManager.getInstance().getTexture(viewFromAdapter.getId()).getPackId(), "texture", callback);
                }
                // Runs right after the request, with the ids as they stand at that moment.
                refreshTextureSelection();
            }
        }
    }

    /**
     * Feeds hardware key releases into the text. Enter inserts a newline, Delete removes one
     * character, Shift is consumed without effect, and multi-character events insert their
     * characters. Back and key presses are not consumed.
     */
    @Override
    public final boolean onKey(View v, int keyCode, KeyEvent event) {
        boolean result = false;
        // the back key is not handled here
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_SHIFT_LEFT:
                    case KeyEvent.KEYCODE_SHIFT_RIGHT:
                        break;
                    case KeyEvent.KEYCODE_ENTER:
                        currentComponent.insertText("\n");
                        break;
                    case KeyEvent.KEYCODE_DEL:
                        currentComponent.deleteChars(1);
                        break;
                    default: {
                        // Keys with no character map to 0 and are left unconsumed.
                        char ch = (char) event.getUnicodeChar();
                        if (ch == 0) {
                            return false;
                        }
                        currentComponent.insertText(String.valueOf(ch));
                        break;
                    }
                }
                result = true;
            } else if (event.getAction() == KeyEvent.ACTION_MULTIPLE) {
                // ACTION_MULTIPLE events carry their text in getCharacters.
                currentComponent.insertText(event.getCharacters());
                result = true;
            }
        }

        return result;
    }

    /**
     * Returns 0 when no component exists.
     */
    public final int getSelectedComponentLeft() {
        return currentComponent != null ? currentComponent.getLeft() : 0;
    }

    public final int getSelectedComponentRight() {
        return currentComponent != null ? currentComponent.getRight() : 0;
    }

    /**
     * Counts tracked text components, unlike getComponentCount, which counts all children.
     */
    public final boolean hasComponents() {
        return componentIds.size() > 0;
    }

    public final int getComponentCount() {
        return editorLayout.getChildCount();
    }

    /**
     * Selects the component with the id and makes it current, and deselects every other. An
     * unknown id deselects all components and leaves currentComponent and the ids unchanged.
     */
    public final void selectComponent(int id) {
        for (int i = 0; i < editorLayout.getChildCount(); i++) {
            View v = editorLayout.getChildAt(i);
            if (v instanceof TextEditorComponent) {
                TextEditorComponent component = (TextEditorComponent) v;
                if (component.getId() == id) {
                    if (!component.isComponentSelected()) {
                        component.setComponentSelected(true);
                    }
                    lastSelectedId = id;
                    selectedComponentId = id;
                    currentComponent = component;
                } else if (component.isComponentSelected()) {
                    component.setComponentSelected(false);
                }
            }
        }
    }

    /**
     * Reselects the last selected component after a deselection; -1 only deselects all.
     */
    public final void reselectLastComponent() {
        selectComponent(lastSelectedId);
    }

    /**
     * Fits the frame's aspect ratio into the parent and centres it. The offset and bounds are
     * stored for new components and applied to existing ones.
     */
    public final void layoutComponents() {
        FrameGridSize.getInstance();
        float frameWidth = FrameGridSize.getWidth();
        FrameGridSize.getInstance();
        float frameHeight = FrameGridSize.getHeight();
        RelativeLayout parent = (RelativeLayout) editorLayout.getParent();
        int parentWidth = parent.getWidth();
        int parentHeight = parent.getHeight();
        // For example, a 3:4 frame in a 1080×1500 parent gives a height of 1440 and a width of
        // 1125. 1125 exceeds 1080, so the page is 1080×1440 at a vertical offset of (1500 − 1440)
        // / 2 = 30.
        int adjustedHeight = (int) (parentWidth * (frameHeight / frameWidth));
        int adjustedWidth = (int) (parentHeight * (frameWidth / frameHeight));
        boolean fitToWidth = adjustedWidth > parentWidth;
        Rect bounds = new Rect();
        if (fitToWidth) {
            pageOffsetX = 0;
            pageOffsetY = (parentHeight - adjustedHeight) / 2;
            bounds.top = 0;
            bounds.bottom = adjustedHeight;
            bounds.left = 0;
            bounds.right = parentWidth;
        } else {
            pageOffsetX = (parentWidth - adjustedWidth) / 2;
            pageOffsetY = 0;
            bounds.top = 0;
            bounds.bottom = parentHeight;
            bounds.left = 0;
            bounds.right = adjustedWidth;
        }

        // Components added later start with this page size.
        pageWidth = bounds.width();
        pageHeight = bounds.height();

        for (int i = 0; i < editorLayout.getChildCount(); i++) {
            View v = editorLayout.getChildAt(i);
            if (v instanceof TextEditorComponent) {
                TextEditorComponent component = (TextEditorComponent) v;
                component.setX(pageOffsetX);
                component.setY(pageOffsetY);
                component.setBounds(bounds);
                component.invalidate();
            }
        }
    }

    /**
     * Closes every panel and removes the bottom bar's contents. setBottomBarMode must have run at
     * least once, since bottomBar is only assigned there.
     */
    public final void hideEditor() {
        // Style editing ends, so focus changes no longer alter the style menu.
        textEditingActive = false;

        categoriesLayout.setVisibility(View.GONE);
        categoriesFrame.setVisibility(View.GONE);
        substrateCategoriesLayout.setVisibility(View.GONE);
        borderMenuButtons.setVisibility(View.GONE);
        hideGlowMenu.setVisibility(View.GONE);
        if (framesView != null) {
            framesView.setPanelVisible(false);
        }
        textureGrid.setVisibility(View.GONE);

        resetPageLayout();
        // Removing the bar's views also discards the slider, so activeScrollBar is cleared with
        // it.
        bottomBar.removeAllViews();
        activeScrollBar = null;
        if (currentComponent != null) {
            currentComponent.invalidate();
        }
    }

    /**
     * Reloads fonts and checks every text component after packs change. A missing texture falls
     * back to id 0 and an out-of-range font to the first font.
     */
    public final void refreshFontsAndTextures() {
        loadFontCookies();

        int fontCookiesSize = fontItems.size();
        // Keeps the stored font index valid for the next addTextComponent.
        if (fontCookiesSize <= PSApplication.getInstance().getSettings().getInt("TEXT_EDITOR_FONT")) {
            PSApplication.getInstance().getSettings().putString("TEXT_EDITOR_FONT", "0");
        }

        for (int i = 0; i < editorLayout.getChildCount(); i++) {
            View v = editorLayout.getChildAt(i);
            if (v instanceof TextEditorComponent) {
                TextEditorComponent component = (TextEditorComponent) v;

                if (component.getTextureId() != -1 && TextureManager.getInstance().getTexture(component.getTextureId()) == null) {
                    component.setTexture(0);
                }

                if (component.getBackgroundTextureId() != -1 && TextureManager.getInstance().getTexture(component.getBackgroundTextureId()) == null) {
                    component.setBackgroundTextureId(0);
                }

                // set default typeface if the index is out of bounds
                if (fontCookiesSize <= component.getSecondaryIndex()) {
                    // The first font is used, so fontItems must hold at least one entry.
                    component.setSecondaryIndex(0);
                    component.setTypeface(((FontItem) fontItems.elementAt(0)).getTypeface());
                }

                // For the last selected component, the fill and substrate texture ids and their
                // revert points are synced to its textures.
                if (lastSelectedId == component.getId()) {
                    fillColorId = hideFramesPanel = component.getTextureId();
                    substrateTextureId = clearMenuSelection = component.getBackgroundTextureId();
                }

                component.invalidate();
            }
        }
    }

    /**
     * Calls release on every text component; the views stay attached to the layout.
     */
    public final void resetComponentStyles() {
        for (int i = 0; i < editorLayout.getChildCount(); i++) {
            View v = editorLayout.getChildAt(i);
            if (v instanceof TextEditorComponent) {
                ((TextEditorComponent) v).release();
            }
        }
    }

    public final void refreshTextureList() {
        // Refreshes the add-ons unless the adapter is in MODE_PICFRAMES, and reopens the fill
        // texture grid if it is showing.
        if (shapeAdapter != null && shapeAdapter.getMode() != AddOnAdapter.MODE_PICFRAMES) {
            shapeAdapter.refreshAddOns();
            if (textureGrid.getVisibility() == View.VISIBLE && selectedCategoryView.getId() == R.id.text_menu_category_texture) {
                showTextureGrid(fillColorId, -1);
            }
        }
    }

    /**
     * Lists text layers in creation order. Each tracked id must still have a view, since the
     * lookup result is used directly.
     */
    public final List buildLayerInfos() {
        List result;
        if (componentIds.size() != 0) {
            result = new ArrayList(componentIds.size());
            for (int i = 0; i < componentIds.size(); i++) {
                TextEditorComponent component = (TextEditorComponent) findComponentById(((Integer) componentIds.get(i)).intValue());
                result.add(LayerInfo.create(LayerInfo.LayerType.TEXT, component.getId(), component.getCookie()));
            }
            return result;
        }
        // With no components an empty immutable list is returned.
        result = Collections.emptyList();
        return result;
    }
}

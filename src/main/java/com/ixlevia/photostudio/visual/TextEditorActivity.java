package com.ixlevia.photostudio.visual;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.MotionEvent;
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
import com.ixlevia.photostudio.core.DownloadCallback;
import com.ixlevia.photostudio.core.PSApplication;
import com.ixlevia.photostudio.data.ColorSplashState;
import com.ixlevia.photostudio.data.FontItem;
import com.ixlevia.photostudio.data.TextCookie;
import com.ixlevia.photostudio.utils.BitmapLoader;
import com.ixlevia.photostudio.utils.DownloadServiceClient;
import com.ixlevia.photostudio.utils.DrawFigureBgHelper;
import com.ixlevia.photostudio.utils.DrawFigureBgHelper.DrawType;
import com.ixlevia.photostudio.utils.DrawFigureBgHelper.ShapeType;
import com.ixlevia.photostudio.utils.FontManager;
import com.ixlevia.photostudio.utils.PackManager;
import com.ixlevia.photostudio.utils.TextCookieStore;
import com.ixlevia.photostudio.utils.TextEditorTemplates;
import com.ixlevia.photostudio.utils.history.HistoryManager;
import com.ixlevia.photostudio.visual.adapter.AddOnAdapter;
import com.ixlevia.photostudio.visual.adapter.BottomMenuAdapter;
import com.ixlevia.photostudio.visual.adapter.TextCookieAdapter;
import com.ixlevia.photostudio.visual.components.AddOnItem;
import com.ixlevia.photostudio.visual.components.BottomBar;
import com.ixlevia.photostudio.visual.components.CompletionListener;
import com.ixlevia.photostudio.visual.components.CustomAddOnElementView;
import com.ixlevia.photostudio.visual.components.CustomScrollBar;
import com.ixlevia.photostudio.visual.components.EditorInteractionListener;
import com.ixlevia.photostudio.visual.components.OnZoomChangedListener;
import com.ixlevia.photostudio.visual.components.TextEditorView;
import com.ixlevia.photostudiofd.R;
import com.ixlevia.picframes.data.Texture;
import com.ixlevia.picframes.texture.TextureManager;
import com.ixlevia.picframes.visual.components.ColorChangeListener;
import com.ixlevia.picframes.visual.components.frames.ColorPicker;

import java.util.Vector;

/**
 * Text editor activity
 */
public class TextEditorActivity extends EditorBaseActivity implements
        View.OnKeyListener, OnZoomChangedListener, EditorInteractionListener,
        CompletionListener, ItemSelectionListener {

    /**
     * Fallback draw type for the substrate when the settings hold no stored
     * TEXT_EDITOR_SUBSTRATE_DRAW_TYPE; onCreate uses it only in that case.
     */
    private static final DrawType defaultDrawType = DrawType.COLOR;

    /**
     * Set by the first onEditorReset call and never cleared here, so later apply taps with nothing
     * open do not start a second save task.
     */
    private TextEditorSaveTask saveTask;

    /**
     * Two-column grid of saved text cookies. Opened from the templates button (templatesOpen
     * true), a tap applies a cookie at once; opened from the styles item, a tap only previews and
     * back can restore the earlier look.
     */
    GridView templateGrid;

    /**
     * Holds the alignment chooser built by showAlignmentDialog; each call builds and shows a new
     * dialog in its place.
     */
    private Dialog alertDialog;

    /**
     * Draws and edits the caption; every panel change here ends in setter calls on this view,
     * several of them posted so they run after work already queued on it.
     */
    protected TextEditorView editorView;

    /**
     * Application state object fetched in onCreate; the bitmap shown in the editor is read through
     * PSApplication.getState() in the runnable posted there.
     */
    ColorSplashState app;
    /**
     * Both receivers are created and registered in onCreate together, under the same
     * isDownloadEnabled check, which is why onDestroy can unregister both behind the single
     * downloadReceiver null check.
     */
    private TextEditorReceiver downloadReceiver;
    private TextEditorReceiver fontsReceiver;

    /**
     * Root view; the global-layout listener added to it in onCreate keeps the text box clear of
     * the keyboard and of any open panel.
     */
    RelativeLayout rootLayout;

    /**
     * Its visibility is how the code knows the text fill panel (color or texture category) is
     * open; refreshMiniatures, onCancel and onItemClick use it to tell a text fill from a
     * substrate texture.
     */
    private FrameLayout categoriesFrame;

    public TextEditorActivity() {
        super();
    }

    /**
     * Gets taps on add-on tiles whose pack is neither installed nor downloading, through
     * onZoomChanged.
     */
    private AddOnPurchaseController billingHelper;

    /**
     * Text fill category bar; the layout listener checks it first when pushing the text box away
     * from open panels.
     */
    RelativeLayout categoriesLayout;

    /**
     * Substrate fill chooser with the color, texture and blur buttons; visible from the
     * menu_substrate_fill tap until apply or back closes it.
     */
    RelativeLayout substrateCategoriesLayout;

    /**
     * Single color picker panel shared by text fill, border and substrate colors;
     * showComponentSelector swaps in the listener for whichever is being edited, so picks reach
     * only that one.
     */
    ColorPickerPanel frameComponent;

    /**
     * The visibility of the border, substrate and glow button rows is the state the back, apply
     * and cross handlers test to know which menu is open.
     */
    private LinearLayout borderMenuLayout;

    private LinearLayout substrateMenuLayout;

    private LinearLayout glowMenuLayout;

    /**
     * Texture miniatures for both the text fill and the substrate texture. It is created by the
     * first showTextureMiniatures call and refilled after that, so it stays null until a texture
     * panel has opened, which onDownloadEvent checks.
     */
    AddOnAdapter miniatureAdapter2;

    /**
     * Shape list; its item order must follow ShapeType.values(), because shapeTypeOf uses a
     * shape's adapter position as the enum ordinal.
     */
    private AddOnAdapter shapeAdapter;

    /**
     * One horizontal list serves both the text style menu (BottomMenuAdapter) and the shape list
     * (AddOnAdapter); back, apply and item clicks tell them apart by the adapter's class.
     */
    private AdapterView horizontalList2;

    /**
     * Miniature rows shown on phones: 1 in landscape, 3 otherwise. Times the miniature size it
     * gives the panel height, e.g. 3 rows of a 100 px miniature make a 300 px grid.
     */
    private int miniatureRows = PSApplication.isLandscape() ? 1 : 3;

    /**
     * Fonts from FontManager; the stored TEXT_EDITOR_FONT setting is an index into this list, so
     * every reader first clamps that index against the size.
     */
    protected Vector<FontItem> fonts = new Vector<FontItem>();

    /**
     * Built lazily by showTextStyleList, which onCreate calls before setTextSizeVisible,
     * onFocusChanged or onItemClick can use it.
     */
    private BottomMenuAdapter textStylesAdapter;

    /**
     * True when the border menu opened while the view already had an outline scale above zero. If
     * back then leaves the size unchanged and this is false, applyMenuChanges takes the outline
     * off again, because it was only tried.
     */
    private boolean borderTouched;

    // current state of text editor
    int substrateColor;

    /**
     * Text fill color, always kept opaque; its alpha lives in fillAlpha and is joined back with
     * composeArgb whenever it goes to the view or the settings.
     */
    int fillColor;

    /**
     * Outline color, opaque like fillColor, with its alpha in borderAlpha.
     */
    int borderColor;

    /**
     * Outline scale sent by applyBorderSize; each caller recomputes it from borderSize with
     * toStrokeWidth before posting.
     */
    float strokeWidth;

    /**
     * How the substrate is filled: color, image or blur. savedDrawType holds the value that back
     * returns to.
     */
    private DrawType drawType;

    /**
     * Shape the view had when the background menu opened; checkSubstrateChanged drops the template
     * if the view's shape differs from it.
     */
    private ShapeType shapeType = ShapeType.NONE;

    /**
     * Draw type copied when the background or fill chooser opens and by readEditorState;
     * restoreSubstrate puts it back.
     */
    private DrawType savedDrawType;

    /**
     * Shape code chosen in the shape list; shapeTypeOf turns it into a ShapeType through the
     * adapter's order.
     */
    private int shapeIndex;

    /**
     * Substrate texture id, -1 for none; onCreate uses 1 when no id was ever stored.
     */
    int substrateTextureId = -1;

    /**
     * Text fill alpha 0..255, always rebuilt as fillColorPercent times 2.55 and truncated, so 100%
     * gives 255 and 50% gives 127.
     */
    int fillAlpha = 255;

    /**
     * Texture opacity passed to setOpacity; unlike the color alphas it equals its percent, with no
     * 2.55 scaling.
     */
    int fillTextureAlpha = 100;

    int substrateAlpha = 255; // It's almost same as percent but we need
                                // to
                                // calculate it fully
    int borderAlpha = 255;

    /**
     * The percent fields hold scroll-bar values: a bar at progress p gives 50 + p, e.g. progress
     * 25 gives 75%, and 75 * 2.55 gives an alpha of 191.
     */
    private int fillColorPercent = 100;

    private int fillTexturePercent = 100;

    /**
     * Substrate opacity percent; substrateAlpha is derived from it by 2.55 and sent as the
     * figure's second parameter.
     */
    private int substratePercent = 50;

    private int borderPercent = 100;

    /**
     * Outline size on the bar's scale; toStrokeWidth turns 50 into 0.075 and 100 into 0.15.
     */
    private int borderSize = 50;

    /**
     * Raw blur progress, kept without the 50 offset the other bars use, which is why
     * showBlurSubstrate gives the bar blurValue + 50.
     */
    private int blurValue;

    /**
     * Text scale percent from the text size bar, sent to setScalePercent only when it changes.
     */
    private int textScalePercent = 50;

    /**
     * -1 means no glow was kept; the glow item then starts the view at radius 85 and amount 50
     * instead.
     */
    private int glowAlpha = -1;

    private int glowSize = -1;

    /**
     * Texture id the text fill texture category returns to; picking a plain color sets it to -1.
     */
    int selectedFillTextureId = -1;

    /**
     * Pattern id on the text fill, -1 for a plain color; it decides whether the fill menu opens on
     * the color picker or on the texture grid.
     */
    int selectedFillId = -1;

    /**
     * Substrate texture id copied when the background menu opens; restoreSubstrate returns to it
     * and checkSubstrateChanged compares the stored id with it.
     */
    int savedSubstrateTextureId = -1;

    /**
     * Whether the text already had a background shape when its menu opened; back then restores
     * that background instead of clearing it.
     */
    private boolean hasShapeBackground;

    /**
     * Set when the border menu is applied and cleared by its cross; back from the border menu
     * drops the template while this is set.
     */
    private boolean pendingBorderApply;

    /**
     * Holds a substrate percent, not a 0..255 alpha: restoreSubstrate compares it with
     * substratePercent and scales it by 2.55 on restore.
     */
    private int savedSubstrateAlpha = 50;

    /**
     * Blur amount copied when the background menu opens; restoreSubstrate and
     * checkSubstrateChanged compare blurValue with it.
     */
    private int savedBlurValue;

    /**
     * Shadow state as last reported through onVisibilityChanged; toggleShadow flips it and the
     * style adapter shows it.
     */
    private boolean shadowEnabled;

    private boolean textSizeVisible;

    /**
     * Shape code that back from the shape list returns to; apply on the background menu updates
     * it.
     */
    private int savedShapeIndex = -1;

    /**
     * The saved percent and scale fields hold what a bar showed when its panel opened;
     * applyMenuChanges puts each one back when back closes that bar.
     */
    private int savedFillPercent = 100;

    private int savedFillTexturePercent = 100;

    private int savedBorderPercent = 100;

    private int savedTextScale = 50;

    // saved state of edited template
    private int savedCookieIndex;

    /**
     * Copy of the caption taken when the styles grid opens, with the current font id set on it;
     * back clears it after loading it.
     */
    private TextCookie savedCookie;

    /**
     * Border size when the border menu or size bar opened; back restores it if the bar moved.
     */
    private int savedBorderSize = 50;

    // flag to determine first templates screen appearing
    boolean templatesOpen;

    /**
     * Pixel spacing from the template_grid_spacing dimension, used between rows and handed to the
     * cookie adapter.
     */
    private int templateGridSpacing;

    /**
     * Category icon shown pressed; selectCategory sets its image back to normal before pressing
     * the next one.
     */
    private ImageView selectedCategoryView;

    /**
     * Position of the applied or previewed template, -1 when the current look matches no template.
     */
    private int selectedTemplatePosition = -1;

    /**
     * sizeFactor / sizeDivisor = 0.0015 is the outline scale per unit of border size, used both
     * ways by toStrokeWidth and readEditorState.
     */
    private float sizeFactor = 0.15f;

    private float sizeDivisor = 100.0f;

    /**
     * Tapping the color already in use restores the box position and stores it with its alpha. Any
     * pick then updates the field, the picker highlight and, posted, the outline color. The size
     * is posted before the color, so the view receives them in that order.
     */
    private ColorChangeListener borderColorListener = new ColorChangeListener() {
        @Override
        public void onColorChanged(int color) {
            applyBorderSize();
            if (borderColor == color) {
                editorView.restoreBoxShift();
                PSApplication
                        .getInstance()
                        .getSettings()
                        .putString("TEXT_EDITOR_BORDER_COLOR",
                                String.valueOf(composeArgb(borderAlpha, color)));
            }
            borderColor = color;
            frameComponent.getFramesView().setSelectedColor(color);
            applyBorderColor();
            invalidateEditor();
        }
    };

    /**
     * Any color pick drops a texture fill. Tapping the current color again confirms it: the stored
     * color is compared with its alpha ignored, the template is dropped if they differ, and the
     * color is stored with its alpha. The view gets the color joined with fillAlpha, e.g. 127 and
     * 0xFF336699 give 0x7F336699.
     */
    private ColorChangeListener fillColorListener = new ColorChangeListener() {
        @Override
        public void onColorChanged(int color) {
            selectedFillTextureId = -1;
            selectedFillId = -1;
            frameComponent.getFramesView().setSelectedColor(color);
            if (fillColor == color) {
                editorView.restoreBoxShift();
                if (withOpaqueAlpha(PSApplication.getInstance().getSettings()
                        .getInt("TEXT_EDITOR_FILL_COLOR")) != color) {
                    resetUndoState();
                }
                PSApplication
                        .getInstance()
                        .getSettings()
                        .putString("TEXT_EDITOR_FILL_COLOR",
                                String.valueOf(composeArgb(fillAlpha, fillColor)));
            }
            fillColor = color;
            editorView.setFillColor(composeArgb(fillAlpha, fillColor));
            editorView.setTextAlpha(fillAlpha);
        }
    };

    /**
     * A substrate color clears both texture ids, reapplies the chosen shape and switches the view
     * to color drawing. showFillColorSubstrate calls this directly with the current color, so
     * opening that panel applies the color at once and, since it is unchanged, restores the box
     * shift.
     */
    private ColorChangeListener substrateColorListener = new ColorChangeListener() {
        @Override
        public void onColorChanged(int color) {
            savedSubstrateTextureId = -1;
            substrateTextureId = -1;
            frameComponent.getFramesView().setSelectedColor(color);
            applyShapeType();
            editorView.setDrawType(DrawType.COLOR);
            editorView.setBackgroundColor(color);
            if (substrateColor == color) {
                editorView.restoreBoxShift();
            }
            substrateColor = color;
        }
    };

    /**
     * Reached from apply when no panel or bar is open: shows the editor menu and starts the save
     * task, once only, since saveTask stays set afterwards.
     */
    @Override
    protected final void onEditorReset() {
        if (saveTask == null) {
            editorMenuHelper.show();
            saveTask = (TextEditorSaveTask) new TextEditorSaveTask(this, (byte) 0)
                    .execute();
        }
    }

    /**
     * Closes the substrate fill chooser with its picker and grid, returns the list container to
     * the config size, resumes drawing and resets the bottom bar to its plain state.
     */
    private void hideSubstrateCategories() {
        hideFrameComponent();
        hideMiniatureGrid();
        substrateCategoriesLayout.setVisibility(View.GONE);

        updateConfigLayout();
        editorView.resumeDrawing();

        setBottomBarState(false, 0, 0, 0, false, false);
    }

    private void hideMiniatureGrid() {
        miniatureGrid.setVisibility(View.GONE);
    }

    /**
     * Closes the shape list and resumes drawing; callers reopen the substrate menu after it.
     */
    private void hideHorizontalList() {
        horizontalList2.setVisibility(View.GONE);

        editorView.resumeDrawing();

        setBottomBarState(false, 0, 0, 0, false, false);
    }

    private void hideFrameComponent() {
        frameComponent.setPanelVisible(false);
    }

    /**
     * Clears the highlight of the menu button marked selected; the border size button also gets
     * its normal icon back.
     */
    private void clearSelectedMenuItem() {
        if (selectedMenuItem != null) {
            selectedMenuItem.setBackgroundResource(R.color.component_background);
            if (selectedMenuItem.getId() == R.id.menu_border_size) {
                selectedMenuItem.setImageResource(R.drawable.pf_border_normal);
            }
            selectedMenuItem = null;
        }
    }

    /**
     * The index of the item tapped in the dialog goes to setAlignment unchanged, so it follows the
     * order of the font_alignment array.
     */
    private void showAlignmentDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.font_alignment));
        builder.setItems(getResources().getStringArray(R.array.font_alignment),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        editorView.setAlignment(item);
                    }
                });

        alertDialog = builder.create();
        alertDialog.show();
    }

    // show configuration layout
    private void showConfigurationLayout() {
        findViewById(R.id.configuration_component_layout).setVisibility(View.VISIBLE);
    }

    /**
     * Opens the shared picker on the text fill color with the fill listener attached.
     */
    private void showFillColorPicker() {
        showComponentSelector(fillColor, fillColorListener);
    }

    /**
     * Hides the picker and shows the style menu in the shared list; the adapter is set on every
     * call because the list may still hold the shape adapter.
     */
    private void showTextStyleList() {
        frameComponent.setPanelVisible(false);
        horizontalList2.setVisibility(View.VISIBLE);
        if (textStylesAdapter == null) {
            textStylesAdapter = new BottomMenuAdapter(this, 0);
        }
            horizontalList2.setAdapter(textStylesAdapter);
            horizontalList2.setOnItemClickListener(this);
            horizontalList2.invalidate();
    }

    /**
     * Shows the text fill category bar and sizes the list container for miniatures.
     */
    private void showCategoryBar() {
        categoriesLayout.setVisibility(View.VISIBLE);
        categoriesFrame.setVisibility(View.VISIBLE);
        updateMiniatureLayout2();
    }

    /**
     * Tablets: half the screen wide, full height, at the right. Phones: full width, miniatureRows
     * miniatures tall, above the bottom bar. updateConfigLayout uses the fixed
     * miniature_layout_size instead.
     */
    private void updateMiniatureLayout2() {
        RelativeLayout.LayoutParams componentLp;
        if (PSApplication.isTablet()) {
            componentLp = new RelativeLayout.LayoutParams(
                    screenSize[0] / 2, RelativeLayout.LayoutParams.MATCH_PARENT);
            componentLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,
                    R.id.bottom_bar_separator_layout);
        } else {
            componentLp = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(
                    R.dimen.miniature_size) * miniatureRows);
            componentLp.addRule(RelativeLayout.ABOVE, R.id.bottom_bar_separator_layout);
        }
        listContainer.setLayoutParams(componentLp);
    }

    // after new item ordering miniatures should go back to current
    // position
    final void refreshMiniatures() {
        // Selects and scrolls to the text fill pattern while the fill categories are open,
        // otherwise to the substrate texture; the same id drives the selection and the offset.
        miniatureAdapter2.selectItem(categoriesFrame.getVisibility() == View.VISIBLE ? selectedFillId
                : substrateTextureId);
        final int id = categoriesFrame.getVisibility() == View.VISIBLE ? selectedFillId
                : substrateTextureId;
        int position = miniatureAdapter2.getPositionById(id);
        miniatureAdapter2.setItemOffset(position);
        miniatureAdapter2.notifyDataSetChanged();
        invalidateEditor();
    }

    /**
     * The box shift is restored before the panels go, so the text returns to where it was before
     * they opened.
     */
    private void hideCategories() {
        editorView.restoreBoxShift();
        miniatureGrid.setVisibility(View.GONE);
        categoriesLayout.setVisibility(View.GONE);
        categoriesFrame.setVisibility(View.GONE);
        updateConfigLayout();
    }

    /**
     * Turns shapeIndex into a ShapeType through the shape adapter's order and applies it to the
     * view.
     */
    final void applyShapeType() {
        ShapeType type = shapeTypeOf(shapeIndex);
        editorView.setShapeType(type);
    }

    /**
     * Gives the list container the config size: a fixed miniature_layout_size wide on the right on
     * tablets, or tall above the bottom bar on phones.
     */
    private void updateConfigLayout() {
        RelativeLayout.LayoutParams componentLp;
        if (PSApplication.isTablet()) {
            componentLp = new RelativeLayout.LayoutParams(
                    getResources().getDimensionPixelSize(R.dimen.miniature_layout_size),
                    RelativeLayout.LayoutParams.MATCH_PARENT);
            componentLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,
                    R.id.bottom_bar_separator_layout);
        } else {
            componentLp = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(
                    R.dimen.miniature_layout_size));
            componentLp.addRule(RelativeLayout.ABOVE, R.id.bottom_bar_separator_layout);
        }
        listContainer.setLayoutParams(componentLp);
    }

    /**
     * Posted so it runs after pending view work; the color joins borderAlpha with borderColor,
     * e.g. 191 and 0xFFFF0000 give 0xBFFF0000.
     */
    final void applyBorderColor() {
        editorView.post(new Runnable() {
            public void run() {
                editorView.setOutlineColor(composeArgb(borderAlpha, borderColor));
            }
        });
    }

    /**
     * Posts the current strokeWidth; callers must update strokeWidth first.
     */
    final void applyBorderSize() {
        editorView.post(new Runnable() {
            public void run() {
                editorView.setOutlineScale(strokeWidth);
            }
        });
    }

    /**
     * Takes the outline off: scale 0, color 0, background alpha back to 0xff, then a redraw, all
     * in one posted step.
     */
    private void resetEffects() {
        editorView.post(new Runnable() {
            public void run() {
                editorView.setOutlineScale(0.0f);
                editorView.setOutlineColor(0);
                editorView.setBackgroundAlpha(0xff);
                editorView.invalidate();
            }
        });
    }

    /**
     * Posts the redraw so it runs after setters already queued on the view, such as
     * applyBorderColor.
     */
    final void invalidateEditor() {
        editorView.post(new Runnable() {
            public void run() {
                editorView.invalidate();
            }
        });
    }

    /**
     * Returns the clipboard's text, or null when it holds none; newer platforms read it through
     * the content ClipboardManager, older ones through the text one.
     */
    private String getClipboardText() {
        // check what version we are on and instantiate the correct
        // manager
        if (PSApplication.isHoneycombOrLater()) {
            ClipboardManager manager = (ClipboardManager) activityContext
                    .getSystemService(Context.CLIPBOARD_SERVICE);
            if (manager.getText() != null) {
                return manager.getText().toString();
            }
        } else {
            @SuppressWarnings("deprecation")
            android.text.ClipboardManager manager = (android.text.ClipboardManager) activityContext
                    .getSystemService(Context.CLIPBOARD_SERVICE);
            if (manager.getText() != null) {
                return manager.getText().toString();
            }
        }
        return null;
    }

    /**
     * Brings back the shared list and clears templatesOpen, which lets the layout listener clamp
     * the text box again.
     */
    private void hideTemplateGrid() {
        templateGrid.setVisibility(View.GONE);
        horizontalList2.setVisibility(View.VISIBLE);
        templatesOpen = false;
    }

    // methods to update text editor based on loaded template
    // gather mutual fields state
    private void readEditorState() {
        // Reloads the fields from the view after a template was loaded or previewed. Alphas are
        // rounded through whole percents: a text alpha of 200 gives 78%, and 78 * 2.55 gives 198.
        selectedFillId = editorView.getPatternId();
        if (selectedFillId == -1) {
            fillColor = withOpaqueAlpha(editorView.getFillColor());
            frameComponent.getFramesView().setSelectedColor(fillColor);
        }
        fillColorPercent = (int) (editorView.getTextAlpha() / 2.55f);
        fillAlpha = (int) (fillColorPercent * 2.55f);
        fillTexturePercent = editorView.getOpacity();
        fillTextureAlpha = fillTexturePercent;
        // The border percent comes from the view's background alpha, which onScrollBarChanged2
        // keeps equal to borderAlpha.
        borderPercent = (int) (editorView.getBackgroundAlpha() / 2.55f);
        borderAlpha = (int) (borderPercent * 2.55f);
        borderColor = withOpaqueAlpha(editorView.getOutlineColor());
        PSApplication
                .getInstance()
                .getSettings()
                .putInt("TEXT_EDITOR_BORDER_COLOR", composeArgb(borderAlpha, borderColor));
        // Inverse of toStrokeWidth: an outline scale of 0.075 divided by 0.0015 gives 50. The
        // value also becomes savedBorderSize, so back keeps the template's size.
        borderSize = savedBorderSize = (int) (editorView.getOutlineScale() / (sizeFactor / sizeDivisor));
        drawType = editorView.getDrawType();
        savedDrawType = drawType;
        // The template's shape becomes both the current and the saved shape code.
        shapeIndex = DrawFigureBgHelper.getShapeTypeIndex(editorView.getShapeType());
        savedShapeIndex = shapeIndex;
        substrateTextureId = editorView.getTextureId();
        substratePercent = (int) (editorView.getFigureParamB() / 2.55f);
        substrateAlpha = (int) (substratePercent * 2.55f);

        // The substrate color is stored only when the template draws it as a color; for image or
        // blur the stored color stays unchanged.
        if (drawType == DrawType.COLOR) {
            substrateColor = withOpaqueAlpha(editorView.getFigureBgColor());
            PSApplication
                    .getInstance()
                    .getSettings()
                    .putInt("TEXT_EDITOR_SUBSTRATE_FILL_COLOR",
                            composeArgb(substrateAlpha, substrateColor));
        }

        // Blur amount read without the 50 offset, matching blurValue's scale.
        blurValue = editorView.getFigureParamA();
    }

    /**
     * On tablets removes the last view on the bar, which setBottomBarState always makes the Apply
     * button.
     */
    private void clearBottomBar() {
        if (PSApplication.isTablet()) {
            bottomBar.removeLastView();
        }
    }

    /**
     * Forces the top byte to 0xff, e.g. 0x7F336699 becomes 0xFF336699; used to compare colors
     * whose stored alphas differ.
     */
    public static int withOpaqueAlpha(int color) {
        return color | 0xff000000;
    }

    /**
     * Forgets the template: with both at -1 the grid highlights nothing and back from the styles
     * grid finds no previewed position to undo.
     */
    final void resetUndoState() {
        selectedTemplatePosition = -1;
        savedCookieIndex = -1;
    }

    // check if most important checkPoints changed and reset undo state
    private void checkSubstrateChanged() {
        // Compares the substrate as applied with what was stored or saved when the menu opened and
        // drops the template on any difference. For color the current color and alpha are then
        // stored; image compares the stored texture id with the saved one; blur compares saved and
        // current amounts; the shape check runs for every draw type.
        if (drawType == DrawType.COLOR) {
            if (PSApplication.getInstance().getSettings()
                    .getInt("TEXT_EDITOR_SUBSTRATE_FILL_COLOR") != composeArgb(
                    substrateAlpha, substrateColor)) {
                resetUndoState();
            }
            PSApplication
                    .getInstance()
                    .getSettings()
                    .putString("TEXT_EDITOR_SUBSTRATE_FILL_COLOR",
                            String.valueOf(composeArgb(substrateAlpha, substrateColor)));
        } else if (drawType == DrawType.IMAGE) {
            if (PSApplication.getInstance().getSettings()
                    .getInt("TEXT_EDITOR_SUBSTRATE_TEXTURE_ID") != savedSubstrateTextureId) {
                resetUndoState();
            }
        } else if (drawType == DrawType.BLUR && savedBlurValue != blurValue) {
            resetUndoState();
        }
        if (shapeType != editorView.getShapeType()) {
            resetUndoState();
        }
    }

    /**
     * Puts back the draw type, shape and type-specific value saved when the background menu
     * opened. Color reads the stored color and clears the picker highlight; image falls back to
     * the view's texture when none was saved.
     */
    private void restoreSubstrate() {
        drawType = savedDrawType;
        shapeIndex = savedShapeIndex;
        editorView.setDrawType(drawType);
        updateShapeSelection(shapeIndex);

        if (drawType == DrawType.COLOR) {
            substrateColor = withOpaqueAlpha(PSApplication.getInstance().getSettings()
                    .getInt("TEXT_EDITOR_SUBSTRATE_FILL_COLOR"));
            editorView.setBackgroundColor(substrateColor);
            frameComponent.getFramesView().resetSelection();
        } else if (drawType == DrawType.IMAGE) {
            if (savedSubstrateTextureId == -1) {
                substrateTextureId = editorView.getTextureId();
            } else {
                substrateTextureId = savedSubstrateTextureId;
            }
            editorView.setTexture(substrateTextureId);
        } else if (drawType == DrawType.BLUR) {
            blurValue = savedBlurValue;
            editorView.setFigureParamA(blurValue);
        }

        // Runs for every draw type: the saved percent is rescaled, e.g. 50 gives 127.
        if (savedSubstrateAlpha != substratePercent) {
            substratePercent = savedSubstrateAlpha;
            substrateAlpha = (int) (substratePercent * 2.55f);
            editorView.setFigureParamB(substrateAlpha);
        }
        
        // Also runs for every draw type, so the blur amount is restored even when the saved type
        // was not blur.
        if (savedBlurValue != blurValue) {
            blurValue = savedBlurValue;
            editorView.setFigureParamA(blurValue);
        }
    }

    /**
     * Example: size 50 gives 0.15 / 100 * 50 = 0.075.
     */
    private float toStrokeWidth(float size) {
        return sizeFactor / sizeDivisor * size;
    }

    /**
     * Hides the shared list, shows the picker collapsed on the given color and attaches the
     * listener; later picks go to that listener until another call replaces it.
     */
    private void showComponentSelector(int color, ColorChangeListener listener) {
        ColorPicker picker = frameComponent.getFramesView();
        horizontalList2.setVisibility(View.GONE);
        picker.setExpanded(false);
        picker.setSelectedColor(color);
        picker.setColorChangeListener(listener);
        frameComponent.setPanelVisible(true);
        frameComponent.refreshFrames();
    }

    // updates download progress of a texture pack in the miniature grid
    void onDownloadEvent(int eventType, int packId, int progress) {
        // Does nothing before the miniature adapter exists. Types 1 and 2 show progress on the
        // pack's tile; types 3 and 4 end the download, drop the add-on tile and rebuild a visible
        // grid, type 3 passing the first value of the pack's range and type 4 passing -1. An event
        // for a pack with no tile only refreshes the list.
        if (miniatureAdapter2 != null) {
            CustomAddOnElementView view = miniatureAdapter2.getAddOnView(packId);
            if (view != null) {
                if (eventType == 1 || eventType == 2) {
                    view.setDownloading(true);
                    miniatureAdapter2.notifyDataSetChanged();
                    view.setProgress(progress);
                }
                if (eventType == 3) {
                    view.setDownloading(false);
                    miniatureAdapter2.removeAddOn(packId);
                    if (miniatureGrid.getVisibility() == View.VISIBLE) {
                        showTextureMiniatures(selectedFillId,
                                TextureManager.getInstance().getPackRange(packId)[0]);
                    }
                }
                if (eventType == 4) {
                    view.setDownloading(false);
                    miniatureAdapter2.removeAddOn(packId);
                    if (miniatureGrid.getVisibility() == View.VISIBLE) {
                        showTextureMiniatures(selectedFillId, -1);
                    }
                }
            } else {
                miniatureAdapter2.notifyDataSetChanged();
            }
        }
    }

    /**
     * Always rebuilds the bar from scratch and clears scrollBarContainer. scrollBarContainer is non-null
     * only while a scroll bar is showing, and applyMenuChanges and onBackPressed rely on that. The
     * Apply button is always added last.
     */
    private void setBottomBarState(boolean isSbarState, int sbarType, int id, int initValue,
            boolean multipleSelection, boolean custom) {
        // Looked up on every call, so the field always names the configuration layout.
        bottomBar = (BottomBar) findViewById(R.id.configuration_component_layout);
        bottomBar.removeAllViews();
        scrollBarContainer = null;

        if (multipleSelection) {
            bottomBar.addCrossButton();
        }
        // Centering, rotation and template buttons appear only in the plain state, with no cross,
        // scroll bar or custom content; the templates button also needs at least one stored
        // cookie.
        if (!(multipleSelection || isSbarState || custom)) {
            bottomBar.addAlignVerticalButton();
            bottomBar.addAlignHorizontalButton();
            bottomBar.addZeroAngleButton();
            bottomBar.addStraightAngleButton();
            if (TextCookieStore.getInstance().getAllCookies().size() > 0) {
                bottomBar.addTextTemplatesButton();
            }
        }

        // A scroll bar is added whenever one is asked for; otherwise phones get a spacer before
        // Apply and tablets get none.
        if (PSApplication.isTablet() || isSbarState) {
            if (isSbarState) {
                scrollBarContainer = bottomBar.addScrollBar(sbarType, id, initValue);
            }
        } else {
            bottomBar.addSpacer();
        }
        bottomBar.addApplyButton();
    }

    /**
     * setupSpacing true is the templates-button grid, and the store is asked for its list with the
     * inverse flag. showCurrent true is preview mode from the styles item: the current template is
     * highlighted and the grid is sized to sit beside or above the text, with the bottom bar cut
     * down to the custom state.
     */
    private void showTemplateGrid(boolean setupSpacing, boolean showCurrent) {
        Vector<TextCookie> loadedCookies = TextCookieStore.getInstance()
                .getCookieList(!setupSpacing);
        templateGrid.setAdapter(new TextCookieAdapter(this, loadedCookies, setupSpacing,
                templateGridSpacing));
        templateGrid.setNumColumns(2);
        templateGrid.setVisibility(View.VISIBLE);
        templateGrid.setVerticalSpacing(templateGridSpacing);
        RelativeLayout.LayoutParams componentLp;
        if (showCurrent) {
            ((TextCookieAdapter) templateGrid.getAdapter())
                    .setSelectedPosition(selectedTemplatePosition);
            templateGrid.setSelection(selectedTemplatePosition);
            // Tablets: half the screen wide. With two or fewer cookies the width shrinks to one
            // cell, so the column count becomes cellSize / cellSize = 1.
            if (PSApplication.isTablet()) {
                int cellsWidth = screenSize[0] / 2;
                if (loadedCookies.size() <= 2) {
                    cellsWidth = ((TextCookieAdapter) templateGrid.getAdapter())
                            .getCellSize();
                    templateGrid.setNumColumns(cellsWidth
                            / ((TextCookieAdapter) templateGrid.getAdapter()).getCellSize());
                }
                componentLp = new RelativeLayout.LayoutParams(cellsWidth,
                        RelativeLayout.LayoutParams.MATCH_PARENT);
                componentLp.addRule(RelativeLayout.CENTER_VERTICAL);
                componentLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            } else {
                int cellsWidth = screenSize[0];
                int cellHeight = PSApplication.isLandscape() ? getResources().getDimensionPixelSize(
                        R.dimen.miniature_size) * miniatureRows : screenSize[1] / 2;
                // Two columns, so the row count rounds up. Example: 5 cookies give 3 rows. The
                // grid's height is the smaller of half the screen (a miniature row in landscape,
                // so the text box keeps room on the photo above it) and rows * cell size.
                int rowNum = (int) Math.ceil((double) loadedCookies.size() / 2.0d);
                int cellsHeight = cellHeight;
                if (((TextCookieAdapter) templateGrid.getAdapter()).getCellSize()
                        * rowNum < cellHeight) {
                    cellsHeight = ((TextCookieAdapter) templateGrid.getAdapter())
                            .getCellSize() * rowNum;
                }
                componentLp = new RelativeLayout.LayoutParams(cellsWidth, cellsHeight);
                componentLp.addRule(RelativeLayout.ABOVE, R.id.bottom_bar_separator_layout);
                if (PSApplication.isLandscape()) {
                    // The cells are taller than that row: it shows the chosen row's middle,
                    // where each style's sample is drawn. In touch mode a GridView puts
                    // setSelectionFromTop's offset on row 0, not on the given row, so the chosen
                    // row, which setSelection above puts at the top, moves up once laid out.
                    ((TextCookieAdapter) templateGrid.getAdapter()).showMiddleOfTopRow(templateGrid, cellsHeight);
                }
            }
            // hide buttons layout
            setBottomBarState(false, 0, 0, 0, false, true);

        } else {
            // Templates-button mode fills the parent; on tablets the column count comes from
            // getCellIndex of the screen width.
            templateGrid.setSelection(selectedTemplatePosition);
            componentLp = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT);
            if (PSApplication.isTablet()) {
                templateGrid.setNumColumns(((TextCookieAdapter) templateGrid.getAdapter())
                        .getCellIndex(screenSize[0]));
            }
        }
        templateGrid.setLayoutParams(componentLp);
    }

    // restore saved values of the current scroll bar
    private void applyMenuChanges() {
        // Does nothing unless a scroll bar is showing; the bar's id chooses which panel's values
        // go back.
        if (scrollBarContainer != null) {
            switch (scrollBarContainer.getId()) {
                // Fill color bar: with a pattern on the view, its texture percent is restored
                // instead; otherwise the stored color and, if it moved, the saved percent return
                // and the picker highlight is cleared.
                case R.id.menu_fill_color:
                    selectedFillId = editorView.getPatternId();
                    if (selectedFillId != -1) {
                        fillTexturePercent = savedFillTexturePercent;
                        fillTextureAlpha = fillTexturePercent;
                        editorView.setPatternId(selectedFillId);
                        editorView.setOpacity(fillTextureAlpha);
                    } else {
                        fillColor = withOpaqueAlpha(PSApplication
                                .getInstance().getSettings()
                                .getInt("TEXT_EDITOR_FILL_COLOR"));
                        if (savedFillPercent != fillColorPercent) {
                            fillColorPercent = savedFillPercent;
                            fillAlpha = (int) (fillColorPercent * 2.55f);
                            editorView.setFillColor(composeArgb(fillAlpha, fillColor));
                            editorView.setTextAlpha(fillAlpha);
                        } else {
                            editorView.setFillColor(composeArgb(fillAlpha, fillColor));
                        }
                        frameComponent.getFramesView().resetSelection();
                    }
                    break;
                // Texture bar: returns to the texture id remembered on opening; -1 there means the
                // fill was a plain color, which is rebuilt from the stored color and saved
                // percent.
                case R.id.menu_fill_texture:
                    selectedFillId = selectedFillTextureId;
                    if (selectedFillId == -1) {
                        fillColor = withOpaqueAlpha(PSApplication
                                .getInstance().getSettings()
                                .getInt("TEXT_EDITOR_FILL_COLOR"));
                        fillColorPercent = savedFillPercent;
                        fillAlpha = (int) (fillColorPercent * 2.55f);
                        editorView.setFillColor(composeArgb(fillAlpha, fillColor));
                        editorView.setTextAlpha(fillAlpha);
                    }
                    editorView.setPatternId(selectedFillId);
                    if (savedFillTexturePercent != fillTexturePercent) {
                        fillTexturePercent = savedFillTexturePercent;
                        fillTextureAlpha = fillTexturePercent;
                        editorView.setOpacity(fillTextureAlpha);
                    }
                    break;
                // Border transparency bar: the stored color returns, and the saved percent if it
                // moved; the background alpha follows borderAlpha.
                case R.id.menu_border_transparency:
                    borderColor = withOpaqueAlpha(PSApplication
                            .getInstance().getSettings()
                            .getInt("TEXT_EDITOR_BORDER_COLOR"));
                    if (savedBorderPercent != borderPercent) {
                        borderPercent = savedBorderPercent;
                        borderAlpha = (int) (borderPercent * 2.55f);
                        applyBorderColor();
                        editorView.setBackgroundAlpha(borderAlpha);
                    } else {
                        applyBorderColor();
                    }
                    frameComponent.getFramesView().resetSelection();
                    break;
                // Both substrate bars revert through restoreSubstrate.
                case R.id.menu_substrate_fill_blur:
                case R.id.menu_substrate_alpha:
                    restoreSubstrate();
                    break;
                // The size toggle on the style menu is cleared along with the bar.
                case R.id.menu_text_scale:
                    setTextSizeVisible(false);
                    if (savedTextScale != textScalePercent) {
                        textScalePercent = savedTextScale;
                        editorView.setScalePercent(textScalePercent);
                    }
                    break;
                // The glow amount returns to glowSize as last kept by apply, which is -1 when none
                // was kept.
                case R.id.menu_glow_size:
                    editorView.setEffectAmount(glowSize);
                    break;
                // An unchanged size with no outline before opening means the border was only
                // tried, so the outline is taken off and the template forgotten.
                case R.id.menu_border_size:
                    if (savedBorderSize != borderSize) {
                        borderSize = savedBorderSize;
                        strokeWidth = toStrokeWidth(borderSize);
                        applyBorderSize();
                        applyBorderColor();
                    } else {
                        if (!borderTouched) {
                            resetEffects();
                            resetUndoState();
                        }
                    }
                    break;
                default:
                    break;
            }
            invalidateEditor();
        }
    }

    /**
     * Exactly one of the three fill buttons is marked for those three ids; any other id unmarks
     * all.
     */
    private void selectSubstrateButton(int id) {
        findViewById(R.id.substrate_fill_color).setSelected(id == R.id.substrate_fill_color);
        findViewById(R.id.substrate_fill_texture).setSelected(id == R.id.substrate_fill_texture);
        findViewById(R.id.substrate_fill_blur).setSelected(id == R.id.substrate_fill_blur);
    }

    /**
     * Initialize texture list
     */
    final void showTextureMiniatures(int imageSelectedId, int color) {
        // The adapter is reused across calls, so its offset and selection persist between panels.
        Vector<Texture> textures = TextureManager.getInstance().getTextures(true);
        if (miniatureAdapter2 == null) {
            miniatureAdapter2 = new AddOnAdapter(this, textures);
        } else {
            miniatureAdapter2.setItems(textures);
        }

        // current texture position has priority over color and selects it
        // in list
        if (imageSelectedId != -1) {
            int initialPosition = miniatureAdapter2.getPositionById(imageSelectedId);
            miniatureAdapter2.setItemOffset(initialPosition);
            miniatureAdapter2.selectItem(imageSelectedId);
        } else {
            // With no image selected, a second argument other than -1 becomes the offset through
            // findInsertPosition; -1 leaves the offset at -1 and nothing selected.
            int colorSelectedPosition = -1;
            if (color != -1) {
                colorSelectedPosition = miniatureAdapter2.findInsertPosition(color);
            }
            miniatureAdapter2.setItemOffset(colorSelectedPosition);
            miniatureAdapter2.selectItem(-1);
        }

        // phone portrait case
        RelativeLayout.LayoutParams componentLp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(
                        R.dimen.miniature_size) * miniatureRows);

        // Tablets let the grid fill its container instead of the phone height.
        if (PSApplication.isTablet()) {
            componentLp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT);
        }
        miniatureGrid.setLayoutParams(componentLp);
        miniatureGrid.setVisibility(View.VISIBLE);

        // now we have to ratio of whole width to element width
        int ratio = screenSize[0]
                / getResources().getDimensionPixelSize(R.dimen.miniature_size);
        // Column count is how many whole miniatures fit, e.g. 1080 px over 200 px gives 5; tablets
        // use half the width. At least one miniature must fit, as the spacing below divides by
        // this count.
        if (PSApplication.isTablet()) {
            ratio = (screenSize[0] / 2)
                    / getResources().getDimensionPixelSize(R.dimen.miniature_size);
        }
        miniatureGrid.setNumColumns(ratio);
        miniatureGrid.setColumnWidth(getResources().getDimensionPixelSize(R.dimen.miniature_size));
        // spread the remaining width evenly between the columns
        if (PSApplication.isTablet()) {
            // Example: (1080 - 5 * 200) / 5 = 16 px.
            miniatureGrid.setVerticalSpacing((screenSize[0] / 2 - getResources()
                    .getDimensionPixelSize(R.dimen.miniature_size) * ratio)
                    / ratio);
        } else {
            miniatureGrid.setVerticalSpacing((screenSize[0] - getResources().getDimensionPixelSize(
                    R.dimen.miniature_size) * ratio)
                    / ratio);
        }
        miniatureGrid.setAdapter(miniatureAdapter2);

        // Scrolls to the offset set above so the selected tile is on screen.
        miniatureGrid.setSelection(miniatureAdapter2.getItemOffset());

        miniatureGrid.setOnItemClickListener(this);
    }

    /**
     * Mirrors the text size toggle on the style menu's item; needs textStylesAdapter, which
     * onCreate builds.
     */
    private void setTextSizeVisible(boolean visibility) {
        textSizeVisible = visibility;
        textStylesAdapter.setTextSizePressed(textSizeVisible);
    }

    /**
     * Check appearance of editor menu and move edited text right bound
     * 
     * @param v menu view
     * @return {@code true} if text rectangle was moved, otherwise
     *         {@code false}
     */
    private boolean adjustLeftEdge(View v) {
        // Only a visible menu whose left edge lies left of the box's right edge moves the box.
        boolean movedByCategories = false;
        if (v.getVisibility() == View.VISIBLE && editorView.getBoxRight() > v.getLeft()) {
            editorView.alignBoxRight((float) v.getLeft());
            editorView.invalidate();
            movedByCategories = true;
        }
        return movedByCategories;
    }

    /**
     * Keeps the low 24 bits of color and puts alpha above them; alpha must be 0..255. Example:
     * 0x80 and 0xFF112233 give 0x80112233. The sum acts as an OR because the parts never overlap.
     */
    static int composeArgb(int alpha, int color) {
        int red = (color >> 16) & 0xFF;
        int green = (color >> 8) & 0xFF;
        int blue = (color >> 0) & 0xFF;
        return (alpha << 24) + (red << 16) + (green << 8) + (blue << 0);
    }

    /**
     * Highlights the shape, applies its ShapeType and stores the code, which onCreate reads back
     * on the next start.
     */
    private void updateShapeSelection(int shapeCode) {
        shapeAdapter.selectItem(shapeCode);

        ShapeType shapeType = shapeTypeOf(shapeCode);
        editorView.setShapeType(shapeType);
        shapeAdapter.notifyDataSetChanged();

        PSApplication
                .getInstance()
                .getSettings()
                .putString("TEXT_EDITOR_SUBSTRATE_SHAPE_TYPE",
                        String.valueOf(shapeCode));
    }

    /**
     * Check appearance of editor menu and move edited text up
     * 
     * @param v menu view
     * @return {@code true} if text rectangle was moved, otherwise
     *         {@code false}
     */
    private boolean adjustTopEdge(View v) {
        // The box bottom is raised to the menu's top only when the menu is visible and the box
        // reaches below it.
        boolean movedByCategories = false;
        if (v.getVisibility() == View.VISIBLE && editorView.getBoxBottom() > v.getTop()) {
            editorView.setBoxBottom((float) v.getTop());
            editorView.invalidate();
            movedByCategories = true;
        }
        return movedByCategories;
    }

    /**
     * The code's position in the shape adapter is used as the enum ordinal, e.g. position 0 gives
     * ShapeType.values()[0]; the code must be one the adapter holds.
     */
    private ShapeType shapeTypeOf(int shapeCode) {
        int shapeIndex = shapeAdapter.getPositionById(shapeCode);
        ShapeType shapeType = ShapeType.values()[shapeIndex];
        return shapeType;
    }

    /**
     * The previous category icon is reset to normal before the new one is pressed; only the
     * texture and color ids have icons to swap.
     */
    private void selectCategory(int id) {
        if (selectedCategoryView != null) {
            if (selectedCategoryView.getId() == R.id.menu_category_texture) {
                selectedCategoryView.setImageResource(R.drawable.i_textura_normal);
            } else if (selectedCategoryView.getId() == R.id.menu_category_color) {
                selectedCategoryView.setImageResource(R.drawable.i_color_normal);
            }
        }
        selectedCategoryView = (ImageView) findViewById(id);
        if (id == R.id.menu_category_texture) {
            selectedCategoryView.setImageResource(R.drawable.i_textura_pressed);
        } else if (id == R.id.menu_category_color) {
            selectedCategoryView.setImageResource(R.drawable.i_color_pressed);
        }
    }

    /**
     * -1 clears both kept glow values and is also sent as the view's effect amount; the style list
     * returns with a plain bottom bar.
     */
    private void resetGlow() {
        glowSize = -1;
        glowAlpha = -1;
        editorView.setEffectAmount(glowSize);
        glowMenuLayout.setVisibility(View.GONE);
        horizontalList2.setVisibility(View.VISIBLE);
        setBottomBarState(false, 0, 0, 0, false, false);
    }

    /**
     * onVisibilityChanged flips shadowEnabled first, so the branch reads the new state: on turns
     * rotation handling on and recomputes offsets, off removes the shadow; both run posted.
     */
    private void toggleShadow() {
        onVisibilityChanged(!shadowEnabled);
        
        if (shadowEnabled) {
            editorView.post(new Runnable() {
                public void run() {
                    editorView.setRotating(true);
                    editorView.updateRotationOffsets();
                    editorView.invalidate();
                };

            });
        } else {
            editorView.post(new Runnable() {
                public void run() {
                    editorView.setRotating(false);
                    editorView.resetShadow();
                    editorView.invalidate();
                };
            });
        }
    }

    /**
     * Only acts while the text scale bar is open: a start of 80 sets the progress to 30, which
     * onScrollBarChanged2 reads back as 80.
     */
    @Override
    public final void onItemSelected(int start) {
        if (scrollBarContainer != null && scrollBarContainer.getId() == R.id.menu_text_scale) {
            scrollBarContainer.setProgress(start - 50);
        }
    }

    @Override
    public final void onScrollBarChanged2(CustomScrollBar scrollBar) {
        // Each bar reports a progress p, and most values are 50 + p; border size changes post size
        // then color so the outline redraws with both.
        if (scrollBar.getId() == R.id.menu_border_size) {
            borderSize = 50 + scrollBar.getProgress();
            strokeWidth = toStrokeWidth(borderSize);
            applyBorderSize();
            applyBorderColor();
        } else if (scrollBar.getId() == R.id.menu_border_transparency) {
            borderPercent = 50 + scrollBar.getProgress();
            borderAlpha = (int) (borderPercent * 2.55f);
            applyBorderColor();
            editorView.setBackgroundAlpha(borderAlpha);
        } else if (scrollBar.getId() == R.id.menu_fill_texture) {
            fillTexturePercent = 50 + scrollBar.getProgress();
            fillTextureAlpha = fillTexturePercent;
            editorView.setOpacity(fillTextureAlpha);
        } else if (scrollBar.getId() == R.id.menu_fill_color) {
            fillColorPercent = 50 + scrollBar.getProgress();
            fillAlpha = (int) (fillColorPercent * 2.55f);
            editorView.setFillColor(composeArgb(fillAlpha, fillColor));
            editorView.setTextAlpha(fillAlpha);
        } else if (scrollBar.getId() == R.id.menu_substrate_alpha) {
            substratePercent = 50 + scrollBar.getProgress();
            substrateAlpha = (int) (substratePercent * 2.55f);
            editorView.setFigureParamB(substrateAlpha);
        } else if (scrollBar.getId() == R.id.menu_substrate_fill_blur) {
            // Blur takes p as is and switches the view to blur drawing.
            blurValue = scrollBar.getProgress();
            editorView.setDrawType(DrawType.BLUR);
            editorView.setFigureParamA(blurValue);
        } else if (scrollBar.getId() == R.id.menu_text_scale) {
            // The scale is sent only when it changes, so repeated callbacks at one value don't
            // rescale the text.
            if (textScalePercent != 50 + scrollBar.getProgress()) {
                textScalePercent = 50 + scrollBar.getProgress();
                editorView.setScalePercent(textScalePercent);
            }
        } else if (scrollBar.getId() == R.id.menu_glow_size) {
            // The glow size and alpha bars set the effect amount and radius respectively.
            editorView.setEffectAmount(50 + scrollBar.getProgress());
        } else if (scrollBar.getId() == R.id.menu_glow_alpha) {
            editorView.setEffectRadius(50 + scrollBar.getProgress());
        }
        invalidateEditor();
    }

    @Override
    public final void onZoomChanged(AddOnItem ai) {
        // Starts the purchase flow only for packs neither installed nor downloading.
        if (!ai.isDownloading() && !ai.getPack().isInstalled()) {
            billingHelper.onZoomChanged(ai);
        }
    }

    @Override
    public final void onFocusChanged(boolean fieldFocused) {
        // Without focus the alignment item is hidden and the adapter set again so the list
        // rebuilds; with focus it is shown, refreshing only when showItem returns a position other
        // than -1.
        if (!fieldFocused) {
            textStylesAdapter.hideItem(R.id.text_editor_aligment);
            horizontalList2.setAdapter(textStylesAdapter);
        } else {
            int pid = textStylesAdapter.showItem(R.id.text_editor_aligment);
            if (pid != -1) {
                textStylesAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public final void onVisibilityChanged(boolean shadowOn) {
        // Any shadow change drops the template; the adapter check covers calls before
        // showTextStyleList has built it.
        shadowEnabled = shadowOn;
        resetUndoState();
        if (textStylesAdapter != null) {
            textStylesAdapter.setShadowOn(shadowEnabled);
        }
    }

    @Override
    public final void onScrollBarChanged(CustomScrollBar val) {
        val.getId();
    }

    @Override
    public final void onComplete() {
        // With the border menu open, closing the picker returns to the border size bar; otherwise
        // every panel closes and the substrate is compared with its stored values.
        if (borderMenuLayout.getVisibility() == View.VISIBLE) {
            if (PSApplication.isTablet()) {
                updateConfigLayout();
            }
            frameComponent.setPanelVisible(false);
            setBottomBarState(true, 50, R.id.menu_border_size, borderSize, true, false);
            onConfirm();
        } else {
            showTextStyleList();
            hideCategories();
            hideSubstrateCategories();
            checkSubstrateChanged();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Every event still reaches the window's views through super; the value returned is always
        // false.
        super.dispatchTouchEvent(event);
        return false;
    }

    protected final void loadFonts() {
        fonts = FontManager.getInstance().getFonts();
    }

    @Override
    public final void onCancel() {
        // Closes the first open layer among the template grid, the text fill categories and the
        // border color picker; the last one returns to the border size bar.
        if (templateGrid.getVisibility() == View.VISIBLE) {
            hideTemplateGrid();
            setBottomBarState(false, 0, 0, 0, false, false);
        } else if (categoriesFrame.getVisibility() == View.VISIBLE) {
            hideCategories();
            showTextStyleList();
            setBottomBarState(false, 0, 0, 0, false, false);
        } else if (borderMenuLayout.getVisibility() == View.VISIBLE
                && frameComponent.isPanelVisible()) {
            frameComponent.setPanelVisible(false);
            setBottomBarState(true, 50, R.id.menu_border_size, borderSize, true, false);
        }
    }

    public final void releaseEditorView() {
        // Ends editing on the view; onBackPressed, onPause and onDestroy do the same before
        // leaving.
        editorView.stopEditing();
    }

    public final boolean hasPendingChanges() {
        // Pending changes are reported as the view still being in editing mode.
        return editorView.isEditing();
    }

    @Override
    public final void onConfirm() {
        // Shows the border color and size buttons again, which opening the border color picker
        // hid; does nothing unless the border menu is visible.
        if (borderMenuLayout != null) {
            if (borderMenuLayout.getVisibility() == View.VISIBLE) {
                findViewById(R.id.menu_border_color).setVisibility(View.VISIBLE);
                findViewById(R.id.menu_border_size).setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Paste prompt that onUndo shows when the clipboard has text; tapping it inserts the text and
     * hides it again.
     */
    private TextView pastebutton;

    @Override
    public final void onUndo() {
        String text = getClipboardText();
        if (editorView != null) {
            // Acts only when the prompt is hidden and the clipboard holds non-empty text.
            if (pastebutton.getVisibility() == View.GONE && text != null && text.length() > 0) {
                pastebutton.setVisibility(View.VISIBLE);
                editorView.getBottom();
                int top;
                // Goes above the box when there is room, e.g. a box top of 300 and a prompt height
                // of 80 give 220; otherwise below the box bottom by two paddings.
                if (editorView.getBoxTop() > activityContext.getResources().getDimensionPixelSize(
                        R.dimen.paste_text_view_height)) {
                    top = editorView.getBoxTop()
                            - activityContext.getResources().getDimensionPixelSize(
                                    R.dimen.paste_text_view_height);
                } else {
                    top = editorView.getBoxBottom()
                            + activityContext.getResources().getDimensionPixelSize(
                                    R.dimen.paste_text_padding) * 2;
                }
                RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(
                        new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT));
                // Aligned with the box's left edge, but never left of the view.
                int left = editorView.getBoxLeft();
                if (left < editorView.getViewLeft()) {
                    left = editorView.getViewLeft();
                }
                param.setMargins(left, top, 0, 0);
                pastebutton.setLayoutParams(param);
                final Vibrator vibe = (Vibrator) activityContext
                        .getSystemService(Context.VIBRATOR_SERVICE);
                // A 100 ms buzz marks the prompt's appearance.
                vibe.vibrate(100L);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            // 33 is the request code both font picker launches use. The stored index is checked
            // against the list and the list reloaded when the index is past its end, before
            // indexing it.
            if (requestCode == 33) {
                resetUndoState();
                int position = PSApplication.getInstance().getSettings()
                        .getInt("TEXT_EDITOR_FONT");
                if (position >= fonts.size()) {
                    loadFonts();
                }
                FontItem font = fonts.elementAt(position);
                editorView.setTypeface3(font.getTypeface());
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Closes one layer per press, testing panels in this order; only when nothing is open does
        // it stop editing and leave the activity.
        if (templateGrid.getVisibility() == View.VISIBLE) {
            // restore the saved template if another one was only previewed
            boolean applyShifts = templatesOpen;
            hideTemplateGrid();
            showConfigurationLayout();
            editorView.restoreBoxShift();
            // Preview mode: if another template was previewed, the copy taken on opening is
            // reloaded and the fields reread from it.
            if (!applyShifts) {
                if (selectedTemplatePosition != savedCookieIndex && savedCookie != null) {
                    editorView.loadCookie(savedCookie, false);
                    selectedTemplatePosition = savedCookieIndex;
                    readEditorState();
                    savedCookie = null;
                }
            }

            setBottomBarState(false, 0, 0, 0, false, false);

        } else if (categoriesFrame.getVisibility() == View.VISIBLE) {
            // Fill categories: close them and put the bar's values back.
            hideCategories();
            showTextStyleList();
            applyMenuChanges();
            setBottomBarState(false, 0, 0, 0, false, false);

        } else if (borderMenuLayout.getVisibility() == View.VISIBLE) {

            // Border color picker open: close it, revert its transparency bar and return to the
            // border size bar.
            if (frameComponent.isPanelVisible()) {
                if (PSApplication.isTablet()) {
                    updateConfigLayout();
                }
                editorView.restoreBoxShift();
                frameComponent.setPanelVisible(false);
                applyMenuChanges();
                setBottomBarState(true, 50, R.id.menu_border_size, borderSize, true, false);
                onConfirm();
            } else {
                // Border menu itself: an applied border still pending drops the template before
                // the values are reverted.
                if (pendingBorderApply) {
                    resetUndoState();
                }
                showTextStyleList();
                applyMenuChanges();
                setBottomBarState(false, 0, 0, 0, false, false);
                clearSelectedMenuItem();
                borderMenuLayout.setVisibility(View.GONE);
            }

        } else if (substrateMenuLayout.getVisibility() == View.VISIBLE) {
            // Background menu: with no shape before opening the background is cleared, otherwise
            // the saved substrate comes back.
            if (!hasShapeBackground) {
                editorView.setFigureParamB(100);
                editorView.setBackgroundColor(0);
                editorView.setShapeType(ShapeType.NONE);
            } else {
                restoreSubstrate();
            }
            hideSubstrateMenu();
            clearSelectedMenuItem();
            showTextStyleList();
        } else if (glowMenuLayout.getVisibility() == View.VISIBLE) {
            resetGlow();
        } else if (substrateCategoriesLayout.getVisibility() == View.VISIBLE) {
            // Substrate fill chooser: revert its bar and return to the background menu.
            applyMenuChanges();
            hideSubstrateCategories();
            showSubstrateMenu();
            editorView.restoreBoxShift();
        } else if (horizontalList2.getVisibility() == View.VISIBLE
                && horizontalList2.getAdapter() instanceof AddOnAdapter) {
            // Shape list: the shape chosen before opening comes back.
            shapeIndex = savedShapeIndex;
            hideHorizontalList();
            showSubstrateMenu();
        } else if (frameComponent.isPanelVisible()) {
            frameComponent.getFramesView().resetSelection();
            editorView.restoreBoxShift();
            editorView.invalidate();
            showTextStyleList();
            applyMenuChanges();
            setBottomBarState(false, 0, 0, 0, false, false);
        } else if (editorView != null && editorView.getText().isEmpty() && scrollBarContainer != null) {
            applyMenuChanges();
            setBottomBarState(false, 0, 0, 0, false, false);
        } else if (editorView != null && editorView.isCompareEnabled()) {
            // In compare mode an open bar is reverted; with no bar the bitmap is reloaded and the
            // style list rebuilt without the alignment item.
            if (scrollBarContainer != null) {
                applyMenuChanges();
                setBottomBarState(false, 0, 0, 0, false, false);
            } else {
                editorView.reloadBitmap();
                onFocusChanged(false);
                horizontalList2.setAdapter(textStylesAdapter);
            }
        } else {
            editorView.stopEditing();
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // apply button used also to close row of styles
            case R.id.bottom_bar_apply_button:
                // Apply tests the same layers as back, in much the same order, but keeps the new
                // values instead of reverting them.
                if (templateGrid.getVisibility() == View.VISIBLE) {
                    hideTemplateGrid();
                    editorView.restoreBoxShift();

                    // The fill color is stored only for a plain color fill.
                    if (selectedFillId == -1) {
                        PSApplication
                                .getInstance()
                                .getSettings()
                                .putString("TEXT_EDITOR_FILL_COLOR",
                                        String.valueOf(composeArgb(fillAlpha, fillColor)));
                    }
                    setBottomBarState(false, 0, 0, 0, false, false);

                    break;
                }

                if (categoriesFrame.getVisibility() == View.VISIBLE) {
                    // закрываем карусель и воссоздаем параметры выделения
                    hideCategories();
                    showTextStyleList();
                    setBottomBarState(false, 0, 0, 0, false, false);

                    // Color category: the fill becomes plain, the template is dropped if the color
                    // differs from the stored one, and the color is stored with its alpha. Texture
                    // category: the template is dropped if the pattern changed.
                    if (selectedCategoryView != null) {
                        if (selectedCategoryView.getId() == R.id.menu_category_color) {
                            selectedFillTextureId = -1;
                            selectedFillId = -1;
                            editorView.setPatternId(selectedFillId);
                            if (withOpaqueAlpha(PSApplication.getInstance().getSettings()
                                    .getInt("TEXT_EDITOR_FILL_COLOR")) != fillColor
                                    || selectedFillId != -1) {
                                resetUndoState();
                            }
                            PSApplication
                                    .getInstance()
                                    .getSettings()
                                    .putString("TEXT_EDITOR_FILL_COLOR",
                                            String.valueOf(composeArgb(fillAlpha, fillColor)));

                        } else if (selectedCategoryView.getId() == R.id.menu_category_texture) {
                            if (selectedFillTextureId != selectedFillId) {
                                resetUndoState();
                            }
                            selectedFillTextureId = selectedFillId;
                        }
                    }
                    break;
                }

                if (borderMenuLayout.getVisibility() == View.VISIBLE) {
                    // Border color picker open: keep the color, store it with its alpha and return
                    // to the size bar.
                    if (frameComponent.isPanelVisible()) {
                        if (PSApplication.isTablet()) {
                            updateConfigLayout();
                        }
                        editorView.restoreBoxShift();
                        frameComponent.setPanelVisible(false);
                        setBottomBarState(true, 50, R.id.menu_border_size, borderSize, true, false);
                        onConfirm();
                        PSApplication
                                .getInstance()
                                .getSettings()
                                .putString("TEXT_EDITOR_BORDER_COLOR",
                                        String.valueOf(composeArgb(borderAlpha, borderColor)));
                        break;
                    }

                    // Border menu: keep the size, mark the border as applied and drop the
                    // template.
                    savedBorderSize = borderSize;
                    borderMenuLayout.setVisibility(View.GONE);
                    clearSelectedMenuItem();
                    hideBorderMenu();
                    showTextStyleList();
                    setBottomBarState(false, 0, 0, 0, false, false);

                    pendingBorderApply = true;
                    resetUndoState();
                    break;
                }
                // Background menu: the shape becomes the one to return to, and
                // checkSubstrateChanged compares the rest.
                if (substrateMenuLayout.getVisibility() == View.VISIBLE) {
                    savedShapeIndex = shapeIndex;
                    hideSubstrateMenu();
                    checkSubstrateChanged();
                    showTextStyleList();
                    break;
                }
                if (substrateCategoriesLayout.getVisibility() == View.VISIBLE) {
                    hideSubstrateCategories();
                    showSubstrateMenu();
                    editorView.restoreBoxShift();
                    break;
                }
                // Glow menu: the view's current amount and radius become the kept values that the
                // glow item reopens with.
                if (glowMenuLayout.getVisibility() == View.VISIBLE) {
                    glowSize = editorView.getEffectAmount();
                    glowAlpha = editorView.getEffectRadius();
                    glowMenuLayout.setVisibility(View.GONE);
                    horizontalList2.setVisibility(View.VISIBLE);
                    setBottomBarState(false, 0, 0, 0, false, false);
                    break;
                }
                if (horizontalList2.getVisibility() == View.VISIBLE
                        && horizontalList2.getAdapter() instanceof AddOnAdapter) {
                    hideHorizontalList();
                    showSubstrateMenu();
                    break;
                }
                // A bare scroll bar just closes; the text size toggle is cleared first.
                if (scrollBarContainer != null) {
                    if (scrollBarContainer.getId() == R.id.menu_text_scale) {
                        setTextSizeVisible(false);
                    }
                    setBottomBarState(false, 0, 0, 0, false, false);
                    break;
                }
                onEditorReset();
                break;
            // cross button is also used to close menu
            case R.id.bottom_bar_cross_button:
                // Cross takes away what the open menu adds: the outline, the background, the glow
                // or, from the shape list, the shape.
                if (borderMenuLayout.getVisibility() == View.VISIBLE) {
                    pendingBorderApply = false;
                    resetEffects();
                    resetUndoState();
                    if (frameComponent.isPanelVisible()) {
                        frameComponent.setPanelVisible(false);
                    }
                    setBottomBarState(false, 0, 0, 0, false, false);
                    hideBorderMenu();
                } else if (substrateMenuLayout.getVisibility() == View.VISIBLE) {
                    resetUndoState();
                    editorView.setBackgroundColor(0);
                    editorView.setShapeType(ShapeType.NONE);
                    hideSubstrateMenu();
                } else if (glowMenuLayout.getVisibility() == View.VISIBLE) {
                    resetGlow();
                } else if (horizontalList2.getVisibility() == View.VISIBLE) {
                    editorView.setBackgroundColor(0);
                    editorView.setShapeType(ShapeType.NONE);
                    hideHorizontalList();
                    setBottomBarState(false, 0, 0, 0, false, false);
                }
                clearSelectedMenuItem();
                showTextStyleList();
                break;
            // select template grid to replace all menu controls
            case R.id.bottom_bar_text_templates:
                // show text templates
                templatesOpen = true;
                showTemplateGrid(true, false);
                break;
            case R.id.menu_align_vertical:
                editorView.centerVertically();
                break;
            case R.id.menu_align_horizontal:
                editorView.centerHorizontally();
                break;
            case R.id.menu_zero_angle:
                // The center is recomputed before the angle is set to 0 degrees, and the same is
                // done below for 90.
                editorView.updateCenter();
                editorView.setTextRotation(0.0f);
                editorView.invalidate();
                break;
            case R.id.menu_straight_angle:
                editorView.updateCenter();
                editorView.setTextRotation(90.0f);
                editorView.invalidate();
                break;
            // text style buttons in tablet case
            case R.id.text_editor_font:
            case R.id.text_editor_text_size:
            case R.id.text_editor_color:
            case R.id.text_editor_background:
            case R.id.text_editor_border:
            case R.id.text_editor_shadow:
            case R.id.text_editor_glow:
            case R.id.text_editor_styles:
            case R.id.text_editor_aligment:
                // On tablets these buttons act like the style list items: onItemClick runs with a
                // null parent, position -1 and the view's id.
                if (PSApplication.isTablet()) {
                    onItemClick(null, v, -1, v.getId());
                }
                break;
            case R.id.menu_glow_size:
                findViewById(R.id.menu_glow_alpha).setSelected(false);
                findViewById(R.id.menu_glow_size).setSelected(true);
                // The glow size bar opens on the view's current effect amount.
                setBottomBarState(true, 50, R.id.menu_glow_size, editorView.getEffectAmount(),
                        true, false);
                break;
            case R.id.menu_category_texture:
                // Switches the fill panel to textures; a set pattern is put back on the view with
                // the current opacity.
                frameComponent.setPanelVisible(false);
                selectCategory(v.getId());
                showTextureMiniatures(selectedFillId, -1);
                showCategoryBar();
                setBottomBarState(true, 50, R.id.menu_fill_texture, fillTexturePercent, false,
                        false);
                clearBottomBar();
                if (selectedFillId != -1) {
                    editorView.setPatternId(selectedFillId);
                    editorView.setOpacity(fillTextureAlpha);
                }
                break;
            case R.id.menu_category_color:
                // Switches the fill panel to the color picker with the fill percent bar.
                selectCategory(v.getId());
                miniatureGrid.setVisibility(View.GONE);
                showFillColorPicker();
                setBottomBarState(true, 50, R.id.menu_fill_color, fillColorPercent, false, false);
                clearBottomBar();
                break;
            // buttons to choose type of figure fill
            case R.id.substrate_fill_color:
                drawType = DrawType.COLOR;
                showFillColorSubstrate();
                break;
            case R.id.substrate_fill_texture:
                // With no substrate texture yet, starts from the view's texture id.
                if (substrateTextureId == -1) {
                    substrateTextureId = editorView.getTextureId();
                }
                drawType = DrawType.IMAGE;
                showTextureSubstrate();
                break;
            case R.id.menu_font_style:
                // Font picker; its result comes back under request code 33 in onActivityResult.
                Intent fontSelctionIntent = new Intent(this,
                        TextEditorFontSelectionActivity.class);

                fontSelctionIntent.putExtra("text", editorView.getText());
                startActivityForResult(fontSelctionIntent, 33);
                break;
            case R.id.menu_fill:
                // Opens the fill panel on the picker for a plain color or on the texture grid for
                // a pattern.
                editorView.stopEditing();
                if (selectedFillId == -1) {
                    selectCategory(R.id.menu_category_color);
                    showCategoryBar();
                    miniatureGrid.setVisibility(View.GONE);
                    showFillColorPicker();
                    setBottomBarState(true, 50, R.id.menu_fill_color, fillColorPercent, false, false);
                } else {
                    selectCategory(R.id.menu_category_texture);
                    frameComponent.setPanelVisible(false);
                    showTextureMiniatures(selectedFillId, -1);
                    showCategoryBar();
                    setBottomBarState(true, 50, R.id.menu_fill_texture, fillTexturePercent, false,
                            false);
                }
                clearBottomBar();
                break;
            case R.id.menu_substrate:
                horizontalList2.setVisibility(View.GONE);
                showSubstrateMenu();
                break;
            case R.id.menu_border:
                // When outline and fill colors match, the outline takes ColorPicker's contrast
                // color, stored with its alpha.
                if (borderColor == fillColor) {
                    borderColor = ColorPicker.getContrastColor(borderColor);
                    PSApplication
                            .getInstance()
                            .getSettings()
                            .putString("TEXT_EDITOR_BORDER_COLOR",
                                    String.valueOf(composeArgb(borderAlpha, borderColor)));
                }
                showBorderMenu();
                // A size of 0 opens at 50.
                if (borderSize == 0) {
                    borderSize = 50;
                }
                savedBorderSize = borderSize;
                setBottomBarState(true, 50, R.id.menu_border_size, borderSize, true, false);
                clearBottomBar();
                strokeWidth = toStrokeWidth(borderSize);
                // A size differing from the view's current outline drops the template.
                if (Float.compare(strokeWidth, editorView.getOutlineScale()) != 0) {
                    resetUndoState();
                }
                onConfirm();
                applyBorderSize();
                break;
            case R.id.menu_shadow:
                toggleShadow();
                break;
            case R.id.menu_font_alignment:
                showAlignmentDialog();
                break;
            case R.id.menu_border_color:
                // Opens the picker for the outline color; the color and size buttons stay hidden
                // until onConfirm shows them, and the current percent is saved for back.
                showComponentSelector(borderColor, borderColorListener);
                clearSelectedMenuItem();
                findViewById(R.id.menu_border_color).setVisibility(View.GONE);
                findViewById(R.id.menu_border_size).setVisibility(View.GONE);
                savedBorderPercent = borderPercent;
                if (PSApplication.isTablet()) {
                    updateMiniatureLayout2();
                }
                setBottomBarState(true, 50, R.id.menu_border_transparency, borderPercent, false,
                        false);
                editorView.stopEditing();
                clearBottomBar();
                break;
            case R.id.menu_border_size:
                // The size at opening is saved so back can return to it.
                savedBorderSize = borderSize;
                setBottomBarState(true, 50, R.id.menu_border_size, borderSize, true, false);
                break;
            case R.id.menu_substrate_fill:
                // Remembers the draw type for back, pauses drawing and opens the panel for the
                // current draw type.
                savedDrawType = drawType;
                hideSubstrateMenu();
                editorView.suspendDrawing();
                substrateCategoriesLayout.setVisibility(View.VISIBLE);
                setBottomBarState(false, 0, 0, 0, false, false);
                switch (drawType) { 
                    case BLUR:
                        showBlurSubstrate();
                        break;
                    case IMAGE:
                        showTextureSubstrate();
                        break;
                    case COLOR:
                        showFillColorSubstrate();
                        break; 
                }
                break;
            case R.id.menu_substrate_shape:
                // Opens the shape list on the shape last kept and previews it.
                shapeIndex = savedShapeIndex;
                hideSubstrateMenu();
                editorView.suspendDrawing();
                shapeAdapter.selectItem(shapeIndex);
                horizontalList2.setAdapter(shapeAdapter);
                horizontalList2.setVisibility(View.VISIBLE);
                updateShapeSelection(shapeIndex);
                setBottomBarState(false, 0, 0, 0, true, false);
                clearBottomBar();
                break;
            case R.id.menu_glow_alpha:
                findViewById(R.id.menu_glow_alpha).setSelected(true);
                findViewById(R.id.menu_glow_size).setSelected(false);
                setBottomBarState(true, 50, R.id.menu_glow_alpha, editorView.getEffectRadius(),
                        true, false);
                break;
            case R.id.paste_text_view:
                // пользователь подтвердил, что нужно вставить текст в
                // буфере
                // обмена в поле текущей надписи
                if (getClipboardText() != null) {
                    // The clipboard is read again for the insert itself.
                    editorView.insertText(getClipboardText());
                }
                // Multi-line text brings back the alignment item.
                if (editorView.hasMultipleLines()) {
                    onFocusChanged(true);
                }
                editorView.centerHorizontally();
                pastebutton.setVisibility(View.GONE);
                break;
            case R.id.substrate_fill_blur:
                drawType = DrawType.BLUR;
                showBlurSubstrate();
                break;
            case R.id.menu_font_size:
                // Captures the current scale so back can restore it.
                textScalePercent = editorView.getScalePercent();
                savedTextScale = textScalePercent;
                setBottomBarState(true, 50, R.id.menu_text_scale, textScalePercent, false, false);
                break;
            case R.id.menu_font_template:
                // Opens the template grid in preview mode over the hidden style list.
                horizontalList2.setVisibility(View.GONE);
                showTemplateGrid(false, true);
                break;
            default:
                break;
        }
    }

    private void showBorderMenu() {
        // Hides the style list and shows the border buttons.
        horizontalList2.setVisibility(View.GONE);
        borderMenuLayout.setVisibility(View.VISIBLE);
    }

    private void hideBorderMenu() {
        borderMenuLayout.setVisibility(View.GONE);
    }

    private void showSubstrateMenu() {
        // Pauses drawing while the menu is open and reapplies the substrate alpha, draw type and
        // shape so the preview matches the fields.
        editorView.suspendDrawing();
        substrateMenuLayout.setVisibility(View.VISIBLE);
        editorView.setFigureParamB(substrateAlpha);
        editorView.setDrawType(drawType);
        updateShapeSelection(shapeIndex);
        setBottomBarState(false, 0, 0, 0, true, false);
        clearBottomBar();
    }

    private void hideSubstrateMenu() {
        // Hides the background buttons, resumes drawing and resets the bottom bar.
        substrateMenuLayout.setVisibility(View.GONE);
        editorView.resumeDrawing();
        setBottomBarState(false, 0, 0, 0, false, false);
    }

    private void showFillColorSubstrate() {
        // Each fill chooser stores the draw type's ordinal, which onCreate reads back through
        // DrawType.values().
        PSApplication
                .getInstance()
                .getSettings()
                .putString("TEXT_EDITOR_SUBSTRATE_DRAW_TYPE", String.valueOf(drawType.ordinal()));
        editorView.suspendDrawing();
        hideMiniatureGrid();
        showComponentSelector(substrateColor, substrateColorListener);
        updateMiniatureLayout2();
        substrateColorListener.onColorChanged(substrateColor);
        selectSubstrateButton(R.id.substrate_fill_color);
        setBottomBarState(true, 50, R.id.menu_substrate_alpha, substratePercent, false, false);
        clearBottomBar();
    }

    /**
     * Update substrate bar state 
     */
    private void showTextureSubstrate() { 
        PSApplication
                .getInstance()
                .getSettings()
                .putString("TEXT_EDITOR_SUBSTRATE_DRAW_TYPE", String.valueOf(drawType.ordinal()));
        editorView.suspendDrawing();
        hideFrameComponent();
    	showTextureMiniatures(substrateTextureId, -1); 
        updateMiniatureLayout2();
        // Applies the texture 400 ms later, and only if TextureManager knows the id.
        editorView.postDelayed(new Runnable() {
            public void run() {
                if (TextureManager.getInstance().getTexture(substrateTextureId) != null) {
                    applySubstrateTexture();
                }
            }
        }, 400L);
    	selectSubstrateButton(R.id.substrate_fill_texture); 
    	setBottomBarState(true, 50, R.id.menu_substrate_alpha, substratePercent, false, false); 
        clearBottomBar();
    }

    private void showBlurSubstrate() {
        PSApplication
                .getInstance()
                .getSettings()
                .putString("TEXT_EDITOR_SUBSTRATE_DRAW_TYPE", String.valueOf(drawType.ordinal()));
        editorView.suspendDrawing();
        hideFrameComponent();
        hideMiniatureGrid();
        // Blur needs no miniatures, so the list container gets zero width on tablets or zero
        // height on phones.
        RelativeLayout.LayoutParams componentLp;
        if (PSApplication.isTablet()) {
            componentLp = new RelativeLayout.LayoutParams(0,
                    RelativeLayout.LayoutParams.MATCH_PARENT);
            componentLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,
                    R.id.configuration_component_layout);
        } else {
            componentLp = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, 0);
            componentLp.addRule(RelativeLayout.ABOVE, R.id.configuration_component_layout);
        }
        listContainer.setLayoutParams(componentLp);
        selectSubstrateButton(R.id.substrate_fill_blur);
        // blurValue has no 50 offset, so 50 is added to match the bar's value scale.
        setBottomBarState(true, 50, R.id.menu_substrate_fill_blur, blurValue + 50, false, false);
        clearBottomBar();
    }

    private void applySubstrateTexture() {
        // Sets shape, image drawing, texture and alpha together, then stores the texture id for
        // onCreate to read back.
        applyShapeType();
        editorView.setDrawType(DrawType.IMAGE);
        editorView.setTexture(substrateTextureId);
        editorView.setFigureParamB(substrateAlpha);
        PSApplication
                .getInstance()
                .getSettings()
                .putString("TEXT_EDITOR_SUBSTRATE_TEXTURE_ID",
                        String.valueOf(substrateTextureId));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Setup order: billing, template grid, download receivers, bottom bar, picker panel,
        // stored colors and substrate, editor view, fonts, layout listener, then panel views and
        // adapters.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.text_editor_activity);

        billingHelper = new AddOnPurchaseController(this);

        templateGrid = (GridView) findViewById(R.id.text_tamplate_grid_view);
        templateGrid.setOnItemClickListener(this);
        templateGridSpacing = (int) getResources().getDimension(R.dimen.template_grid_spacing);

        // Receivers are registered on the application context, which is also where onDestroy
        // unregisters them.
        if (PSApplication.isDownloadEnabled()) {

            // download service broadcast receiver
            downloadReceiver = new TextEditorReceiver(this, (byte) 0);
            PSApplication.getInstance().getApplicationContext().registerReceiver(
                    downloadReceiver,
                    new IntentFilter(
                            "com.ixlevia.photostudio.utils.downloads.DownloaderService.ACTION_CODE_DOWNLOAD_SERVICE"));

            Context context = PSApplication.getInstance().getApplicationContext();
            TextEditorReceiver receiver = new TextEditorReceiver(this, (byte) 0);
            fontsReceiver = receiver;
            // The fonts receiver listens on the action string held in
            // DownloadServiceClient.fontsDir.
            String action = DownloadServiceClient.fontsDir;
            context.registerReceiver(receiver, new IntentFilter(action));
        }
        setBottomBarState(false, 0, 0, 0, false, false);

        int frameHeight;
        int frameWidth;
        // The picker panel is half the screen wide and full height on tablets, or full width and
        // miniatureRows miniatures tall on phones.
        if (PSApplication.isTablet()) {
            frameWidth = screenSize[0] / 2;
            frameHeight = screenSize[1];
        } else {
            frameWidth = screenSize[0];
            frameHeight = getResources().getDimensionPixelSize(R.dimen.miniature_size) * miniatureRows;
        }

        RelativeLayout.LayoutParams componentLp = new RelativeLayout.LayoutParams(frameWidth,
                frameHeight);
        if (PSApplication.isTablet()) {
            componentLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        } else {
            componentLp.addRule(RelativeLayout.ABOVE, R.id.bottom_bar_separator_layout);
        }

        frameComponent = new ColorPickerPanel(this, componentLp);

        // Stored colors carry their alpha in the top byte; it is split into the alpha fields, the
        // colors made opaque and the percents derived, e.g. alpha 128 gives 50%.
        fillColor = PSApplication.getInstance().getSettings()
                .getInt("TEXT_EDITOR_FILL_COLOR");
        // A stored border color that ColorPicker rejects is replaced before it is read.
        if (!ColorPicker.isValidColor(withOpaqueAlpha(PSApplication.getInstance().getSettings()
                .getInt("TEXT_EDITOR_BORDER_COLOR")))) {
            PSApplication
                    .getInstance()
                    .getSettings()
                    .putString("TEXT_EDITOR_BORDER_COLOR", String.valueOf(-44204));
        }
        borderColor = PSApplication.getInstance().getSettings()
                .getInt("TEXT_EDITOR_BORDER_COLOR");
        substrateColor = PSApplication.getInstance().getSettings()
                .getInt("TEXT_EDITOR_SUBSTRATE_FILL_COLOR");

        fillAlpha = Color.alpha(fillColor);
        borderAlpha = Color.alpha(borderColor);
        substrateAlpha = Color.alpha(substrateColor);

        fillColor |= 0xFF000000;
        borderColor |= 0xFF000000;
        substrateColor |= 0xFF000000;

        fillColorPercent = (int) (fillAlpha / 2.55f);
        borderPercent = (int) (borderAlpha / 2.55f);
        substratePercent = (int) (substrateAlpha / 2.55f);
        savedSubstrateAlpha = substratePercent;
        // The shape falls back to code 4 when none was stored.
        if (PSApplication.getInstance().getSettings()
                .contains("TEXT_EDITOR_SUBSTRATE_SHAPE_TYPE")) {
            shapeIndex = PSApplication.getInstance().getSettings()
                    .getInt("TEXT_EDITOR_SUBSTRATE_SHAPE_TYPE");
        } else {
            shapeIndex = 4;
        }
        savedShapeIndex = shapeIndex;
        if (PSApplication.getInstance().getSettings()
                .contains("TEXT_EDITOR_SUBSTRATE_DRAW_TYPE")) {
            // The stored ordinal indexes DrawType.values().
            drawType = DrawType.values()[PSApplication.getInstance().getSettings()
                    .getInt("TEXT_EDITOR_SUBSTRATE_DRAW_TYPE")];
        } else {
            drawType = defaultDrawType;
        }
        savedDrawType = drawType;
        if (PSApplication.getInstance().getSettings()
                .contains("TEXT_EDITOR_SUBSTRATE_TEXTURE_ID")) {
            substrateTextureId = PSApplication.getInstance().getSettings()
                    .getInt("TEXT_EDITOR_SUBSTRATE_TEXTURE_ID");
            // A stored texture that is missing or whose pack is not installed is dropped, and the
            // substrate falls back to color drawing; both changes are stored.
            if (substrateTextureId != -1) {
                Texture texture = TextureManager.getInstance().getTexture(substrateTextureId);
                if (texture == null || !PackManager.getInstance().isPackInstalled(texture.getPackId())) { 
                    savedSubstrateTextureId = substrateTextureId = -1; 
                    PSApplication
                        .getInstance()
                        .getSettings()
                        .putString("TEXT_EDITOR_SUBSTRATE_TEXTURE_ID",
                                String.valueOf(substrateTextureId));
                    drawType = DrawType.COLOR;
                    PSApplication
                        .getInstance()
                        .getSettings()
                        .putString("TEXT_EDITOR_SUBSTRATE_DRAW_TYPE",
                                String.valueOf(drawType.ordinal()));
                }
            }
        } else {
            // With no stored id, texture 1 is used.
            substrateTextureId = 1;
        }

        pastebutton = (TextView) findViewById(R.id.paste_text_view);

        editorView = (TextEditorView) findViewById(R.id.mainImage);

        editorView.setOnKeyListener(this);
        editorView.setValueListener(this);
        editorView.setCallback(this);

        // Posted so the bitmap and editing start once the view is ready; without a bitmap in the
        // state the view is left without one.
        editorView.post(new Runnable() {
            public void run() {
                if (PSApplication.getState().getBitmap() != null) {
                    editorView.setBitmap(BitmapLoader.prepare(PSApplication.getState()
                            .getBitmap()));
                }
                editorView.startEditing(true);

            }
        });

        horizontalList2 = (AdapterView) findViewById(R.id.horizontal_list_view);

        app = PSApplication.getState();
        // load fonts
        loadFonts();
        // A stored font index past the list resets to 0 before it is used as an index.
        if (fonts.size() <= PSApplication.getInstance().getSettings()
                .getInt("TEXT_EDITOR_FONT")) {
            PSApplication.getInstance().getSettings().putString("TEXT_EDITOR_FONT", "0");
        }
        final FontItem font = fonts.elementAt(PSApplication.getInstance().getSettings()
                .getInt("TEXT_EDITOR_FONT"));
        editorView.setTypeface3(font.getTypeface());
        showToast = true;
        toastMessage = HistoryManager.getOperationName(16);

        rootLayout = (RelativeLayout) findViewById(R.id.root_layout);
        rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {

                    public void onGlobalLayout() {
                        // Skipped while the templates grid is open. The box is first kept above
                        // the visible frame, e.g. with the keyboard up; otherwise it moves off the
                        // first visible panel that overlaps it.
                        if (!templatesOpen) {
                            Rect r = new Rect();
                            rootLayout.getWindowVisibleDisplayFrame(r);
                            int bottom = r.height();
                            if (editorView.getBoxBottom() > bottom) {
                                editorView.setBoxBottom((float) bottom);
                                editorView.invalidate();
                            } else if (PSApplication.isTablet()) {
                                // Tablets, unless the box is already shifted: panels are tried in
                                // order and the first that moves the box ends the search; only
                                // then is the picker's left edge used as the box's right limit.
                                if (!editorView.isShifted()) {
                                    if (!adjustLeftEdge(categoriesLayout)
                                            && !adjustLeftEdge(templateGrid)
                                            && !adjustLeftEdge(substrateCategoriesLayout)) {
                                        if (frameComponent.isPanelVisible()) {
                                            getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
                                            frameComponent.getFramesView().getGlobalVisibleRect(r);
                                            bottom = r.left;
                                            if (editorView.getBoxRight() > bottom) {
                                                editorView.alignBoxRight((float) bottom);
                                                editorView.invalidate();
                                            } 
                                        }
                                    }
                                }
                            } else {
                                // Phones: the same order, with top edges; the picker is checked
                                // last.
                                if (!adjustTopEdge(categoriesLayout) && !adjustTopEdge(templateGrid)
                                        && !adjustTopEdge(substrateCategoriesLayout)) {
                                    if (frameComponent.isPanelVisible()) {
                                        editorView.getGlobalVisibleRect(r);
                                        int top = r.top;
                                        frameComponent.getFramesView().getGlobalVisibleRect(r);
                                        // The picker's global top, minus the editor view's global
                                        // top, gives a y in the editor view. The box bottom is
                                        // clamped to it so the text stays above the picker.
                                        bottom = r.top - top;
                                        if (editorView.getBoxBottom() > bottom) {
                                            editorView.setBoxBottom((float) bottom);
                                            editorView.invalidate();
                                        } 
                                    }
                                }
                            }
                        }
                    }

                });
        categoriesLayout = (RelativeLayout) findViewById(R.id.background_categories);
        categoriesFrame = (FrameLayout) findViewById(R.id.background_categories_frame);
        listContainer = (RelativeLayout) findViewById(R.id.page_relative);
        miniatureGrid = (GridView) findViewById(R.id.grid_view);
        borderMenuLayout = (LinearLayout) findViewById(R.id.text_border_menu_buttons_layout);
        glowMenuLayout = (LinearLayout) findViewById(R.id.text_glow_menu_buttons_layout);
        substrateMenuLayout = (LinearLayout) findViewById(R.id.text_substrate_menu_buttons_layout);
        substrateCategoriesLayout = (RelativeLayout) findViewById(R.id.substrate_bg_categories);

        // The saved border size starts equal to the current one.
        savedBorderSize = borderSize;
        showTextStyleList();
        // The shape list is built from the sorted templates in cloning-stamp mode, with the stored
        // shape highlighted.
        Vector vector = TextEditorTemplates.getInstance().getSortedTemplates();
        int addMode = AddOnAdapter.MODE_CLONING_STAMP;
        shapeAdapter = new AddOnAdapter(this, vector, addMode);

        shapeAdapter.selectItem(shapeIndex);
        onFocusChanged(false);
        // The styles item is shown only while saved cookies exist.
        boolean cookiesExist = TextCookieStore.getInstance().getCount() > 0;
        if (!cookiesExist) {
            textStylesAdapter.hideItem(R.id.text_editor_styles);
            horizontalList2.setAdapter(textStylesAdapter);
        } else {
            int pid = textStylesAdapter.showItem(R.id.text_editor_styles);
            if (pid != -1) {
                textStylesAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Editing stops before the receivers are unregistered and the activity is torn down.
        editorView.stopEditing();
        if (downloadReceiver != null) {
            PSApplication.getInstance().getApplicationContext().unregisterReceiver(downloadReceiver);
            PSApplication.getInstance().getApplicationContext().unregisterReceiver(fontsReceiver);
        }
        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        // Template grid taps are handled first; otherwise the tap came from the miniature grid or
        // the shared list.
        if (templateGrid.getVisibility() == View.VISIBLE) {
            // Templates mode: the cookie is applied at once, its fill color stored, the grid
            // closed and the template forgotten.
            if (templatesOpen) {
                TextCookie textCookie = (TextCookie) templateGrid.getAdapter().getItem(position);
                editorView.loadCookie(textCookie, true);
                PSApplication
                        .getInstance()
                        .getSettings()
                        .putString("TEXT_EDITOR_FILL_COLOR",
                                String.valueOf(editorView.getFillColor()));
                hideTemplateGrid();

                showConfigurationLayout();
                setBottomBarState(false, 0, 0, 0, false, false);
                resetUndoState();
            } else {
                // Preview mode: tapping the highlighted template again keeps it and closes;
                // another template is previewed, with the grid's top, or its left on tablets,
                // passed to restoreCookie.
                if (selectedTemplatePosition == position) {
                    hideTemplateGrid();
                    showConfigurationLayout();
                    setBottomBarState(false, 0, 0, 0, false, false);
                    editorView.restoreBoxShift();
                    if (selectedFillId == -1) {
                        PSApplication
                                .getInstance()
                                .getSettings()
                                .putString("TEXT_EDITOR_FILL_COLOR",
                                        String.valueOf(composeArgb(fillAlpha, fillColor)));
                    }
                } else {
                    TextCookie textCookie = (TextCookie) templateGrid.getAdapter().getItem(position);
                    int yCoord = 0;
                    if (PSApplication.isTablet()) {
                        yCoord = templateGrid.getLeft();
                    } else {
                        yCoord = templateGrid.getTop();
                    }
                    editorView.restoreCookie(textCookie, false, yCoord);
                    editorView.invalidate();
                }
                selectedTemplatePosition = position;
                ((TextCookieAdapter) templateGrid.getAdapter())
                        .setSelectedPosition(selectedTemplatePosition);
                ((TextCookieAdapter) templateGrid.getAdapter()).notifyDataSetInvalidated();
            }
            // The fields are reread from whatever the view now shows.
            readEditorState();

        } else {
            View clickedView;
            // Grid tiles wrap their content in a LinearLayout whose first child carries the
            // texture id; download tiles carry their own id.
            if (parent instanceof GridView) {
                miniatureAdapter2.setItemOffset(position);
                if (view.getId() != R.id.download_addon) {
                    clickedView = ((LinearLayout) view).getChildAt(0);
                } else {
                    clickedView = view;
                }
            } else {
                clickedView = view;
            }
            int id1 = clickedView.getId();

            ListAdapter adapter = (ListAdapter) horizontalList2.getAdapter();

            // A texture panel is open, for the text fill or the substrate.
            if (categoriesFrame.getVisibility() == View.VISIBLE || substrateCategoriesLayout.getVisibility() == View.VISIBLE) {
                // Download tile: its second child is the add-on view, passed on to onZoomChanged.
                if (id1 == R.id.download_addon) {
                    CustomAddOnElementView mw = (CustomAddOnElementView) ((LinearLayout) clickedView).getChildAt(1);
                    onZoomChanged(mw);
                } else if (id1 == R.id.more_textures) {
                    Intent intent = new Intent(TextEditorActivity.this, AddOnsSwipeyTabsActivity.class);
                    // Opens the add-ons screen with pack type 300 and the same value as request
                    // code.
                    intent.putExtra("packtype", 300);
                    startActivityForResult(intent, 300);
                } else {
                    // Tapping the texture already chosen in the open panel closes the panels.
                    if (selectedFillId == id1 && categoriesFrame.getVisibility() == View.VISIBLE || substrateTextureId == id1 && substrateCategoriesLayout.getVisibility() == View.VISIBLE) { 
                        hideCategories();
                        showTextStyleList();
                        hideSubstrateCategories();
                    } else {
                        if (categoriesFrame.getVisibility() == View.VISIBLE) {
                            final int imageSelectedId = id1;
                            // The new pattern is set inside the callback given to
                            // runWithPackAccess; refreshMiniatures runs both there and right after
                            // the call.
                            PSApplication.runWithPackAccess(TextEditorActivity.this, TextureManager
                                    .getInstance().getTexture(id1).getPackId(), "texture",
                                    new DownloadCallback() {
                                        public void onDownloaded() {
                                            selectedFillId = imageSelectedId;
                                            editorView.setPatternId(selectedFillId);
                                            editorView.setOpacity(fillTextureAlpha);
                                            refreshMiniatures();
                                        }
                                    });
                        } else {
                            // This local shadows the field of the same name, hence the qualified
                            // assignment inside the callback.
                            final int substrateTextureId = id1;
                            PSApplication.runWithPackAccess(TextEditorActivity.this, TextureManager
                                    .getInstance().getTexture(id1).getPackId(), "texture",
                                    new DownloadCallback() {
                                        public void onDownloaded() {
                                            TextEditorActivity.this.substrateTextureId = substrateTextureId;
                                            applySubstrateTexture();
                                            refreshMiniatures();
                                        }
                                    });
                        }
                        refreshMiniatures();
                    }
                }
            } else {

                if (adapter instanceof AddOnAdapter) {
                    if (horizontalList2.getVisibility() == View.VISIBLE) {
                        // The shape before the first tap is remembered only if none is saved yet.
                        if (savedShapeIndex == -1) {
                            savedShapeIndex = shapeIndex;
                        }
                        shapeIndex = id1;
                        updateShapeSelection(shapeIndex);
                    }

                } else if (adapter instanceof BottomMenuAdapter) {
                    if (horizontalList2.getVisibility() == View.VISIBLE) {
                        // Any other style item closes an open text size bar first.
                        if (textSizeVisible && id1 != R.id.text_editor_text_size) {
                            setTextSizeVisible(false);
                            setBottomBarState(false, 0, 0, 0, false, false);
                        }
                        switch (id1) {
                            case R.id.text_editor_font:
                                Intent fontSelctionIntent = new Intent(this,
                                        TextEditorFontSelectionActivity.class);
                                fontSelctionIntent.putExtra("text", editorView.getText());
                                startActivityForResult(fontSelctionIntent, 33);
                                break;
                            case R.id.text_editor_text_size:
                                // The text size item toggles its bar, capturing the current scale
                                // for back when it opens.
                                setTextSizeVisible(!textSizeVisible);
                                if (textSizeVisible) {
                                    textScalePercent = editorView.getScalePercent();
                                    savedTextScale = textScalePercent;

                                    setBottomBarState(true, 50, R.id.menu_text_scale,
                                            textScalePercent, false, false);
                                    clearBottomBar();
                                } else {
                                    setBottomBarState(false, 0, 0, 0, false, false);
                                }
                                break;
                            case R.id.text_editor_color:
                                editorView.stopEditing();
                                // Fill item: plain color opens the picker with its percent saved
                                // for back; a pattern opens the texture grid with its opacity
                                // saved and reapplied.
                                if (selectedFillId == -1) {
                                    selectCategory(R.id.menu_category_color);

                                    showCategoryBar();
                                    miniatureGrid.setVisibility(View.GONE);
                                    showFillColorPicker();
                                    savedFillPercent = fillColorPercent;
                                    setBottomBarState(true, 50, R.id.menu_fill_color,
                                            fillColorPercent, false, false);

                                } else {
                                    selectedFillTextureId = selectedFillId;
                                    horizontalList2.setVisibility(View.GONE);
                                    selectCategory(R.id.menu_category_texture);
                                    frameComponent.setPanelVisible(false);
                                    showTextureMiniatures(selectedFillId, -1);
                                    showCategoryBar();
                                    savedFillTexturePercent = fillTexturePercent;
                                    setBottomBarState(true, 50, R.id.menu_fill_texture,
                                            fillTexturePercent, false, false);
                                    editorView.setPatternId(selectedFillId);
                                    editorView.setOpacity(fillTextureAlpha);
                                }
                                clearBottomBar();
                                break;
                            case R.id.text_editor_background:
                                // Opening the background menu records the shape, whether one
                                // exists and the value for the current draw type, for back and
                                // checkSubstrateChanged.
                                hasShapeBackground = editorView.getShapeType() != ShapeType.NONE;
                                horizontalList2.setVisibility(View.GONE);
                                shapeType = editorView.getShapeType();
                                if (drawType == DrawType.COLOR) {
                                    savedSubstrateAlpha = substratePercent;
                                    editorView.setBackgroundColor(substrateColor);
                                } else if (drawType == DrawType.IMAGE) {
                                    savedSubstrateTextureId = substrateTextureId;
                                    editorView.setTexture(substrateTextureId);
                                } else if (drawType == DrawType.BLUR) {
                                    savedBlurValue = blurValue;
                                    editorView
                                            .setFigureParamA(editorView.getFigureParamA());
                                }
                                showSubstrateMenu();
                                break;
                            case R.id.text_editor_border:
                                // Same contrast-color rule as the menu_border button in onClick.
                                if (borderColor == fillColor) {
                                    borderColor = ColorPicker.getContrastColor(borderColor);
                                    PSApplication
                                            .getInstance()
                                            .getSettings()
                                            .putString("TEXT_EDITOR_BORDER_COLOR",
                                                    String.valueOf(composeArgb(borderAlpha, borderColor)));
                                }
                                showBorderMenu();
                                if (borderSize == 0) {
                                    borderSize = 50;
                                }
                                // Records whether an outline existed before the menu opened.
                                borderTouched = Float.compare(editorView.getOutlineScale(), 0.0f) == 1;
                                savedBorderSize = borderSize;

                                setBottomBarState(true, 50, R.id.menu_border_size, borderSize, true,
                                        false);
                                strokeWidth = toStrokeWidth(borderSize);
                                if (Float.compare(strokeWidth, editorView.getOutlineScale()) != 0) {
                                    resetUndoState();
                                }
                                onConfirm();
                                applyBorderSize();
                                clearBottomBar();
                                break;
                            case R.id.text_editor_shadow:
                                toggleShadow();
                                break;
                            case R.id.text_editor_glow:
                                glowMenuLayout.setVisibility(View.VISIBLE);
                                horizontalList2.setVisibility(View.GONE);
                                findViewById(R.id.menu_glow_size).setSelected(true);
                                findViewById(R.id.menu_glow_alpha).setSelected(false);
                                // Kept glow values win; otherwise the view starts at radius 85 and
                                // amount 50.
                                if (glowAlpha > 0) {
                                    editorView.setEffectRadius(glowAlpha);
                                } else {
                                    editorView.setEffectRadius(85);
                                }
                                if (glowSize > 0) {
                                    editorView.setEffectAmount(glowSize);
                                } else {
                                    editorView.setEffectAmount(50);
                                }

                                setBottomBarState(true, 50, R.id.menu_glow_size,
                                        editorView.getEffectAmount(), true, false);
                                break;
                            case R.id.text_editor_styles:
                                horizontalList2.setVisibility(View.GONE);
                                showTemplateGrid(false, true);
                                // Copy of the caption for back, with the current font id recorded
                                // on it.
                                savedCookie = (TextCookie) editorView.getCookie();
                                savedCookie
                                        .setFontTypefaceId(PSApplication.getInstance().getSettings()
                                                .getInt("TEXT_EDITOR_FONT"));
                                
                                savedCookieIndex = selectedTemplatePosition;
                                break;
                            case R.id.text_editor_aligment:
                                showAlignmentDialog();
                                break;
                            default:
                                break;
                        }

                    }
                }
            }
        }
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Back is left for onKeyDown to handle.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return false;
        }

        // Keys act on release: delete removes one character, enter adds a newline, others insert
        // their Unicode character; a key with none (0) is not consumed.
        if (event.getAction() == KeyEvent.ACTION_UP) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_SHIFT_LEFT:
                case KeyEvent.KEYCODE_SHIFT_RIGHT:
                    break;
                case KeyEvent.KEYCODE_DEL:
                    editorView.deleteChars(1);
                    break;
                case KeyEvent.KEYCODE_ENTER:
                    editorView.insertText("\n");
                    break;
                default:
                    char letter = (char) event.getUnicodeChar();
                    if (letter == 0) {
                        return false;
                    }
                    editorView.insertText(String.valueOf(letter));
                    break;
            }
            return true;
        } else if (event.getAction() == KeyEvent.ACTION_MULTIPLE) {
            // A multiple-character event inserts its whole string at once.
            editorView.insertText(event.getCharacters());
            return true;
        }

        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back always goes through onBackPressed and is consumed here.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBackPressed();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        // Editing stops before the activity pauses.
        editorView.stopEditing();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reapplies the stored font, resetting the index to 0 when it is past the font count, and
        // refits the text.
        if (FontManager.getInstance().getFontCount() <= PSApplication.getInstance().getSettings()
                .getInt("TEXT_EDITOR_FONT")) {
            PSApplication.getInstance().getSettings().putString("TEXT_EDITOR_FONT", "0");
        }
        final FontItem font = fonts.elementAt(PSApplication.getInstance().getSettings()
                .getInt("TEXT_EDITOR_FONT"));
        editorView.setTypeface3(font.getTypeface());
        editorView.fitTextSize();

        // A pattern or substrate texture that TextureManager no longer knows is replaced by id 0.
        if (editorView.getPatternId() != -1
                && TextureManager.getInstance().getTexture(editorView.getPatternId()) == null) {
            selectedFillId = selectedFillTextureId = 0;
            editorView.setPatternId(selectedFillId);
        }

        if (editorView.getTextureId() != -1
                && TextureManager.getInstance().getTexture(editorView.getTextureId()) == null) {
            savedSubstrateTextureId = substrateTextureId = 0;
            editorView.setTexture(substrateTextureId);
        }
    }

}

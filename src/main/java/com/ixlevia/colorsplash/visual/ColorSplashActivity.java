/*
 * Hosts a colour-splash editor in which an Imager view shows the shared ColorSplashState photo,
 * the brush and erase buttons toggle its mask mode, and a filter picked from the base class's
 * panel is run over the image. onCreate builds the brush-size list, binds the imager to the state
 * and may start a step-by-step help overlay. Bottom-bar clicks and list or grid item clicks go
 * through onClick and onItemClick, which switch the list view between brush sizes and the filter
 * panel. onBitmapReady starts an NdkFilterTask, and onSizesChanged later gives received pixels to
 * the imager as its mask and clears that task. Either save dialog records an operation in
 * HistoryManager, stores a copy of the output in the shared state and finishes.
 */
package com.ixlevia.colorsplash.visual;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.ixlevia.cloningstamp.data.Spot;
import com.ixlevia.cloningstamp.visual.adapter.CloneItemAdapter;
import com.ixlevia.colorsplash.utils.BitmapStorage;
import com.ixlevia.colorsplash.components.Imager;
import com.ixlevia.colorsplash.components.SingleTapListener;
import com.ixlevia.photostudio.algorithm.NdkFilterTask;
import com.ixlevia.photostudio.core.DownloadCallback;
import com.ixlevia.photostudio.core.PSApplication;
import com.ixlevia.photostudio.data.ActionOperation;
import com.ixlevia.photostudio.data.Brush;
import com.ixlevia.photostudio.data.ColorSplashState;
import com.ixlevia.photostudio.data.Filter;
import com.ixlevia.photostudio.utils.EffectRegistry;
import com.ixlevia.photostudio.utils.EditorConstants;
import com.ixlevia.photostudio.utils.history.HistoryManager;
import com.ixlevia.photostudio.visual.EditorBaseFiltersActivity;
import com.ixlevia.photostudio.visual.adapter.AddOnAdapter;
import com.ixlevia.photostudio.visual.components.BottomBar;
import com.ixlevia.photostudio.visual.components.CustomScrollBar;
import com.ixlevia.photostudio.visual.components.EditorCallback;
import com.ixlevia.photostudio.visual.components.HelpView;
import com.ixlevia.photostudio.visual.components.HorizontalListView;
import com.ixlevia.photostudio.visual.components.ResizeComponent;
import com.ixlevia.photostudiofd.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps brushItems as a raw List, hence the unchecked suppression; the activity is the imager's
 * SingleTapListener and also an EditorCallback.
 */
@SuppressWarnings("unchecked")
public class ColorSplashActivity extends EditorBaseFiltersActivity implements SingleTapListener, EditorCallback {
    /**
     * Read once per instance from settings; these two must stay declared above brushSize and
     * brushSensitivity, whose initialisers copy them by simple name.
     */
    private int defaultBrushSize = PSApplication.getInstance().getSettings()
            .getInt("COLOR_SPLASH_BRUSH_SIZE");
    private int defaultSensitivity = PSApplication.getInstance().getSettings()
            .getInt("COLOR_SPLASH_SMART_BRUSH_SENSITIVITY");
    Imager imager;
    private CloneItemAdapter brushAdapter;
    /**
     * True after the erase button and false after the brush button; it drives the tool icons and
     * is applied again to the adapter and imager when the filter panel closes.
     */
    private boolean eraseMode;

    /**
     * One Spot per brush size, built in onCreate; selectBrush passes a Spot's intensity to the
     * imager as its base scale.
     */
    private List brushItems;

    /**
     * Handed to the imager in onCreate; the resize scroll bar recomputes it later.
     */
    private int brushSize = defaultBrushSize;
    private int brushSensitivity = defaultSensitivity;

    /**
     * Previews that the scroll-bar callbacks resize to brushSize and brushSensitivity and then
     * redraw.
     */
    private ResizeComponent resizeComponent;
    private ResizeComponent sensitivityComponent;

    /**
     * Inflated from a ViewStub only when the help flag is set, so it stays null otherwise.
     */
    View helpOverlay;
    /**
     * Assigned inside the delayed help runnable, so it is null until that has run.
     */
    HelpView helpView;
    /**
     * While true, the back key advances the help instead of leaving; onFinish clears it.
     */
    private boolean helpVisible;
    /**
     * Shared state from PSApplication; the imager reads it, and a save writes a copy of the output
     * bitmap back into it.
     */
    ColorSplashState photoData;

    /**
     * Advances the help to its next step instead of hiding it directly, and does nothing before
     * the delayed runnable has assigned helpView.
     */
    private void hideHelpOverlay() {
        if (helpView != null)
            helpView.nextStep();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

        // Views with ids 0 to 4 are treated as list items. onItemClick gets a null parent and
        // position -1, so it skips the ListView and GridView branches. With the brush adapter,
        // selectBrush(-1) leaves the scale alone and the adapter's selection becomes -1; with the
        // add-on adapter, the view id is compared with filterId.
        case 0:
        case 1:
        case 2:
        case 3:
        case 4:
            onItemClick(null, v, -1, v.getId());
            break;
        case R.id.bottom_bar_filters:
            showFiltersPanel();
            filtersLayout.setVisibility(View.VISIBLE);
            filtersGrid.setOnItemClickListener(this);
            setFiltersMode(true);
            break;
        // The mask mode and the adapter mode are toggled only when the imager is not in restore
        // mode, so a second tap on the active tool only resets eraseMode.
        case R.id.bottom_bar_brush:
            eraseMode = false;
            if (!imager.isRestoreMode()) {
                imager.toggleMaskMode();
                brushAdapter.toggleMode();
                selectBrush(brushAdapter.getSelectedPosition());
                updateToolIcons();
                // Portrait keeps the horizontal list and landscape the vertical ListView set in
                // onCreate, so each scrolls the selected size into view in its own way.
                if (!PSApplication.isLandscape()) {
                    ((HorizontalListView) listView).scrollTo(brushAdapter.getSelectedPosition(), 100);
                } else {
                    listView.setSelected(true);
                    listView.setSelection(brushAdapter.getSelectedPosition());
                }
            }
            break;
        // Mirror of the brush case: it toggles only when the imager is in restore mode.
        case R.id.bottom_bar_erase:
            eraseMode = true;
            if (imager.isRestoreMode()) {
                imager.toggleMaskMode();
                brushAdapter.toggleMode();
                selectBrush(brushAdapter.getSelectedPosition());
                updateToolIcons();
                if (!PSApplication.isLandscape()) {
                    ((HorizontalListView) listView).scrollTo(brushAdapter.getSelectedPosition(), 100);
                } else {
                    listView.setSelected(true);
                    listView.setSelection(brushAdapter.getSelectedPosition());
                }
            }
            break;
        // After a step both undo and redo looks are refreshed, since one step can change either
        // ability; hideOriginal follows.
        case R.id.bottom_bar_undo:
            if (imager.canUndo()) {
                imager.undo();
                refreshUndoRedo();
                imager.hideOriginal();
            }
            break;
        case R.id.bottom_bar_redo:
            if (imager.canRedo()) {
                imager.redo();
                refreshUndoRedo();
                imager.hideOriginal();
            }
            break;
        // While the filter add-on list is showing, apply only closes the panel and rebuilds the
        // bar. Otherwise unsaved changes go to applyChanges, and no changes take the back path.
        case R.id.bottom_bar_apply_button:
            if (listView.getAdapter() instanceof AddOnAdapter) {
                hideFiltersPanel();
                setupBottomBar();
            } else {
                if (imager.hasChanges())
                    applyChanges();
                else {
                    handleBack();
                }
            }
            break;
        case R.id.bottom_bar_zoom_in:
            imager.zoomIn();
            break;
        case R.id.bottom_bar_zoom_out:
            imager.zoomOut();
            break;

        case R.id.help_layout:
            hideHelpOverlay();
            break;
        // These buttons belong to the base class's filter panel and are handled there.
        case R.id.category_button:
        case R.id.change_button:
        case R.id.bottom_bar_favorite_button:
            super.onClick(v);
            break;

        // Any other ListView click is passed straight to the base item handler with position -1.
        default:
            if (v instanceof ListView) {
                super.onItemClick(null, v, -1, v.getId());
            }
            break;

        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is always consumed: during help it advances the help, otherwise handleBack chooses
        // between closing the panel, asking to save, or finishing.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (helpVisible)
                hideHelpOverlay();
            else {
                handleBack();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Checks in order: an open filter panel is closed first, then unsaved imager changes open
     * dialog 1, and the activity finishes only when neither applies.
     */
    private void handleBack() {
        if (isFiltersPanelShown()) {
            hideFiltersPanel();
            setupBottomBar();
        } else if (imager.hasChanges()) {
            showDialog(1);
        } else {
            finish();
        }
    }

    /**
     * Rebuilds the bar from scratch whenever the filter panel closes, so the order of calls is the
     * order on screen: brush, erase, filters, undo, redo, an optional spacer, then apply.
     */
    private void setupBottomBar() {
        bottomBar = (BottomBar) findViewById(R.id.configuration_component_layout);
        bottomBar.removeAllViews();
        bottomBar.addBrushButton();
        bottomBar.addEraseButton();
        bottomBar.addFiltersButton();
        bottomBar.addUndoButton();
        bottomBar.addRedoButton();
        // Icons are set right after the buttons are added, because updateToolIcons finds them by
        // id.
        updateToolIcons();
        // The spacer is added only in portrait and only while the list view does not hold the
        // add-on adapter.
        if (!PSApplication.isLandscape() && !(listView.getAdapter() instanceof AddOnAdapter))
            bottomBar.addSpacer();
        bottomBar.addApplyButton();

        // The undo and redo buttons were just recreated, so their enabled look must be set again.
        refreshUndoRedo();
    }

    /**
     * Exactly one of the two icons shows pressed, the eraser when eraseMode is true and the brush
     * otherwise; a button that isn't found is skipped.
     */
    private void updateToolIcons() {
        ImageView btn = (ImageView) findViewById(R.id.bottom_bar_erase);
        ImageView btnBrush = (ImageView) findViewById(R.id.bottom_bar_brush);
        if (btn != null)
            btn.setImageResource(eraseMode ? R.drawable.i_simple_eraser_pressed
                    : R.drawable.i_simple_eraser);
        if (btnBrush != null)
            btnBrush.setImageResource(eraseMode ? R.drawable.i_simple_brush
                    : R.drawable.i_simple_brush_pressed);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The content view is set before calling super, so the views exist by the time the base
        // class's onCreate runs.
        setContentView(R.layout.color_splash_activity);
        super.onCreate(savedInstanceState);
        PSApplication.setCurrentActivity(this);
        // In landscape the default list is hidden and replaced by the vertical ListView list_view
        // without dividers; later code casts listView to HorizontalListView only in portrait
        // because of this.
        if (PSApplication.isLandscape()) {
            listView.setVisibility(View.GONE);
            listView = (ListView) findViewById(R.id.list_view);
            listView.setVisibility(View.VISIBLE);
            ((ListView) listView).setDivider(null);
            ((ListView) listView).setDividerHeight(0);
        }

        photoData = PSApplication.getState();

        // Starts on filter 1 until another is chosen; dialog 1 looks up this id's pack.
        filterId = 1;

        brushItems = new ArrayList();
        // Six sizes as fractions of half of Brush.MAX_SIZE; a MAX_SIZE of 100 would give 5, 10,
        // 15, 20, 25 and 40. Each becomes a Spot whose intensity selectBrush passes to
        // setBaseScale.
        float[] indexes = { 0.1f, 0.2f, 0.3f, 0.4f, 0.5f, 0.8f };
        for (int i = 0; i < indexes.length; i++) {
            indexes[i] *= Brush.MAX_SIZE / 2.0f;
            brushItems.add(new Spot(indexes[i], true));
        }
        brushAdapter = new CloneItemAdapter(this, brushItems);
        // Position 3, the 0.4 fraction, is marked selected at start.
        brushAdapter.setSelectedPosition(3);
        listView.setAdapter(brushAdapter);
        listView.setOnItemClickListener(this);
        imager = (Imager) findViewById(R.id.imager);
        imager.setImageData(photoData);
        imager.setSingleTapListener(this);
        imager.setBaseScale((float) brushSize);
        imager.setBrushSoftness(brushSensitivity);
        embeddedMode = true;
        // Looks up the last history entry with code 11, the same code a save records in its
        // ActionOperation.
        lastOperation = HistoryManager.findLast(11);

        setupBottomBar();

        // Help shows only while this settings flag is set; onFinish stores "0" under the same key.
        helpVisible = PSApplication.getInstance().getSettings()
                .isFlagSet("SHOW_COLOR_SPLASH_HELP");

        if (helpVisible) {

            // The overlay is inflated from its stub only here, and clicks on it go to this
            // activity's onClick.
            ViewStub stubHelp = (ViewStub) findViewById(R.id.stub_help);
            helpOverlay = stubHelp.inflate();
            helpOverlay.setOnClickListener(this);

            // Sizes and positions are read inside the runnable after a 100 ms delay rather than
            // directly, because views report zero sizes before their first layout pass.
            imager.postDelayed(new Runnable() {

                @Override
                public void run() {
                    // The screen may have closed, and its views been taken down, in the meantime.
                    if (isDestroyed()) {
                        return;
                    }

                    helpView = (HelpView) helpOverlay
                            .findViewById(R.id.help_view);
                    helpView.setVisibility(View.VISIBLE);

                    View eraseView = findViewById(R.id.bottom_bar_erase);
                    View brushView = findViewById(R.id.bottom_bar_brush);

                    // Phones place steps 1 and 2 just above the bottom bar and centre steps 3 to 5
                    // vertically on the imager; an imager 800 high and help 200 high give y = 400
                    // and a top of 400 - 100 = 300.
                    int h = helpView.getHeight();
                    int arrowX = 0;
                    if (!PSApplication.isTablet()) {
                        int y = imager.getHeight() >> 1;
                        helpView.setStepPosition(0, bottomBar.getTop() - h, 1);
                        helpView.setStepPosition(0, bottomBar.getTop() - h, 2);
                        helpView.setStepPosition(0, y - h / 2, 3);
                        helpView.setStepPosition(0, y - h / 2, 4);
                        helpView.setStepPosition(0, y - h / 2, 5);
                    } else {
                        int x = imager.getWidth() >> 1;
                        int w = helpView.getWidth();
                        helpView.setStepPosition(0, bottomBar.getTop() - h, 1);
                        helpView.setStepPosition(0, bottomBar.getTop() - h, 2);
                        helpView.setStepPosition(x - w / 2, (bottomBar.getTop() - h) >> 1,
                                3);
                        helpView.setStepPosition(x - w / 2, (bottomBar.getTop() - h) >> 1,
                                4);
                        helpView.setStepPosition(x - w / 2, (bottomBar.getTop() - h) >> 1,
                                5);
                    }
                    // The brush arrow points three quarters of the way across its button: a button
                    // at left 200 and 80 wide gives 200 + 60 = 260.
                    if (brushView != null)

                    {
                        int eX = brushView.getLeft();
                        int eW = brushView.getWidth();
                        arrowX = (int) (eW * 0.75f);
                        arrowX += eX;
                        helpView.addDirectedArrow(arrowX, 1, false);
                    }

                    // The erase arrow points at its button's centre: left 300 and width 80 give
                    // 340.
                    if (eraseView != null) {
                        int eX = eraseView.getLeft();
                        int eW = eraseView.getWidth();
                        arrowX = eW / 2;
                        arrowX += eX;
                        helpView.addDirectedArrow(arrowX, 2, false);
                    }

                    // The first two steps have no image (-1) because they point at bottom-bar
                    // buttons instead; each array holds one entry per step, five in all.
                    int[] imageIds = { -1, -1, R.drawable.clone_screen_help_3,
                            R.drawable.clone_screen_help_4,
                            R.drawable.clone_screen_help_5 };
                    helpView.setImageIds(imageIds);

                    int[] textIds = { R.string.clone_screen_help_1,
                            R.string.clone_screen_help_2,
                            R.string.clone_screen_help_3,
                            R.string.clone_screen_help_4,
                            R.string.clone_screen_help_5 };
                    helpView.setTextIds(textIds);

                    // Steps 1 and 2 are tied to the brush and erase button ids, and nextStep then
                    // shows the first step.
                    helpView.setStepData(1, R.id.bottom_bar_brush);
                    helpView.setStepData(2, R.id.bottom_bar_erase);
                    helpView.nextStep();
                }
            }, 100);
        }

    }

    /**
     * A negative position, as sent from onClick's 0 to 4 case, leaves the scale unchanged.
     */
    private void selectBrush(int position) {
        if (position >= 0) {
            imager.setBaseScale(((Spot) brushItems.get(position)).getIntensity());
        }
    }

    /**
     * Only id 1, the unsaved-changes prompt opened by handleBack, builds a dialog; any other id
     * gets null.
     */
    @Override
    public Dialog onCreateDialog(int id) {
        AlertDialog ad = null;
        switch (id) {

        case 1: {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.warning)
                    .setMessage(
                            getResources().getString(
                                    R.string.alert_save_changes))
                    .setCancelable(true)
                    .setPositiveButton(getResources().getString(R.string.yes),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                        int id) {
                                    // Yes saves only once the current filter's pack is accessible.
                                    // The callback takes a snapshot, builds the output, records
                                    // both under code 11, puts a copy into photoData, resets the
                                    // imager's history and finishes.
                                    PSApplication
                                            .runWithPackAccess(ColorSplashActivity.this,
                                                    EffectRegistry
                                                            .getInstance()
                                                            .getFilter(filterId)
                                                            .getPackId(),
                                                    "filters",
                                                    new DownloadCallback() {

                                                        @Override
                                                        public void onDownloaded() {
                                                            ActionOperation actionOperation = new ActionOperation(
                                                                    11,
                                                                    imager
                                                                            .createSnapshot());
                                                            Bitmap imageBitmap = imager
                                                                    .buildOutput();
                                                            HistoryManager.getInstance()
                                                                    .addOperation(actionOperation,
                                                                            imageBitmap);
                                                            // buildOutput's bitmap is the imager's own, freed with it.
                                                            photoData
                                                                    .setBitmap(
                                                                            imageBitmap.copy(Bitmap.Config.ARGB_8888, true),
                                                                            null);
                                                            imager
                                                                    .resetHistory();
                                                            finish();
                                                        }

                                                    });
                                }
                            })
                    .setNegativeButton(getResources().getString(R.string.no),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                        int id) {
                                    // No leaves without saving, unlike showSaveDialog's no, which
                                    // only closes the dialog.
                                    finish();
                                }
                            });
            ad = builder.create();

        }
            break;

        }
        return ad;
    }

    @Override
    protected void onDestroy() {
        // Bitmaps are released before the base teardown, and the root view tree is recycled after
        // it.
        imager.releaseBitmaps();
        super.onDestroy();
        recycleViews((View) findViewById(R.id.FramesRootView));
    }

    @Override
    public void onItemClick(AdapterView arg0, View v, int position, long id) {

        // A ListView parent is passed to the base handler first; the adapter checks below still
        // run afterwards.
        if (arg0 instanceof ListView)
            super.onItemClick(arg0, v, position, id);
        // Grid items are layouts whose first child carries the filter id. Picking the filter
        // already in use closes the panel and restores the bottom bar, while another filter goes
        // to the base handler; if the grid was hidden, it is shown first.
        if (arg0 instanceof GridView) {
            selectedId = ((LinearLayout) v).getChildAt(0).getId();
            if (isFiltersGridShown()) {
                if (filterId == selectedId) {
                    ColorSplashActivity.this.hideFiltersPanel();
                    setupBottomBar();
                } else
                    super.onItemClick(arg0, v, position, id);
            } else {
                ColorSplashActivity.this.showFiltersGrid();
                super.onItemClick(arg0, v, position, id);
            }
        } else if (listView.getAdapter() instanceof AddOnAdapter) {
            selectedId = v.getId();
            if (filterId == selectedId) {
                ColorSplashActivity.this.hideFiltersPanel();
                setupBottomBar();
            } else
                super.onItemClick(arg0, v, position, id);
        } else if (listView.getAdapter() instanceof CloneItemAdapter) {
            selectBrush(position);
            brushAdapter.setSelectedPosition(position);
        }
    }

    @Override
    public final void onFilterSelected(int brushValue) {
        // Unknown ids leave the filter and mask mode untouched. Otherwise the image is refreshed
        // and the mask mode toggled when the imager is not in restore mode, as the brush button
        // does.
        Filter filter = EffectRegistry.getInstance().getFilter(brushValue);
        if (filter != null) {
            filterId = filter.getId();
            imager.refreshImage();
            if (!imager.isRestoreMode())
                imager.toggleMaskMode();

        }

    }

    /**
     * Runs the filter on the handler. The value bar is reset only when the filter actually
     * changed, and it is created only while the filter add-on list is shown. Without a bar the
     * filter gets value 50 (full).
     */
    public final void onBitmapReady(final Bitmap bitmap) {

        // The filter work is posted to handler, so the bitmap must still be valid when the
        // runnable runs.
        handler.post(new Runnable() {
            @Override
            public void run() {
                int[] pixels = BitmapStorage.getPixels(bitmap);

                Filter newFilter = EffectRegistry.getInstance().getFilter(filterId);
                // Same-instance check: inited is true when the looked-up filter is the one run
                // last, so rerunning the same filter keeps the value bar's value.
                boolean inited = currentFilter == newFilter;
                currentFilter = newFilter;
                if (valueBar != null) {
                    if (!inited) {
                        valueBar.reset();
                    }
                } else {
                    if (listView.getAdapter() instanceof AddOnAdapter)
                        createValueBar(true);
                }
                // A single-element array handed to the task as the filter's parameters.
                float[] value = {valueBar != null ? valueBar.getValue() : 50};
                filterTask = new NdkFilterTask(pixels, ColorSplashActivity.this,
                        bitmap.getWidth(), bitmap.getHeight(), filterId,
                        value);
                filterTask.start();
                // editorMenuHelper is shown here and dismissed again in onSizesChanged.
                editorMenuHelper.show();
            }
        });
    }

    @Override
    public final void onSizesChanged(final int[] pixels) {
        // Skipped once the activity is finishing, so no mask update is posted to an activity on
        // its way out.
        if (!isFinishing()) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    // Undoes the onBitmapReady setup by dismissing the helper and dropping the
                    // task reference, then passes the pixels to the imager as mask pixels.
                    editorMenuHelper.dismiss();
                    filterTask = null;
                    imager.setMaskPixels(pixels);
                }

            });

        }
    }

    @Override
    public final void onHelpStart() {

    }

    @Override
    public final void onFinish() {
        // Called when the help ends. It clears helpVisible so back works normally, stores "0" for
        // the flag onCreate checks, resets the icons to the brush-selected look and hides the
        // overlay.
        helpVisible = false;
        PSApplication.getInstance().getSettings().putString("SHOW_COLOR_SPLASH_HELP", "0");
        ImageView btn = (ImageView) findViewById(R.id.bottom_bar_erase);
        ImageView btnBrush = (ImageView) findViewById(R.id.bottom_bar_brush);
        btn.setImageResource(R.drawable.i_simple_eraser);
        btnBrush.setImageResource(R.drawable.i_simple_brush_pressed);
        helpOverlay.setVisibility(View.GONE);
    }

    @Override
    public final void onScrollBarChanged2(CustomScrollBar scrollBar) {
        // Progress is offset by 50 and used as a percentage between the small and large icon
        // sizes. With sizes of 40 and 120 px, progress 0 gives 40 + 80 * 50 / 100 = 80 and
        // progress 50 gives 120; multiplying before the integer division truncates only the final
        // result.
        if (scrollBar.getId() == R.id.scroll_bar_resize) {
            int newValue = scrollBar.getProgress() + 50;
            brushSize = EditorConstants.smallIconSizePx + (EditorConstants.largeIconSizePx - EditorConstants.smallIconSizePx)
                                * newValue / 100;
            resizeComponent.setBorderSize(brushSize);
            resizeComponent.invalidate();
        } else if (scrollBar.getId() == R.id.scroll_bar_brush_sensitivity) {

            // Maps progress + 50 onto 0 to 60: progress 0 gives 30 and progress 50 gives 60,
            // truncated to int.
            brushSensitivity = (int) (0 + ((scrollBar.getProgress() + 50) * 60.0f) / 100.0f);
            sensitivityComponent.setBorderSize(brushSensitivity);
            sensitivityComponent.invalidate();
        }
    }

    @Override
    public final void onScrollBarChanged(CustomScrollBar scrollBar) {
        // Uses the same size and sensitivity mapping as onScrollBarChanged2; any other bar reruns
        // onFilterSelected with the current filter.
        if (scrollBar.getId() == R.id.scroll_bar_resize) {
            int newValue = scrollBar.getProgress() + 50;
            brushSize = EditorConstants.smallIconSizePx + (EditorConstants.largeIconSizePx - EditorConstants.smallIconSizePx)
                    * newValue / 100;
            resizeComponent.setBorderSize(brushSize);
            resizeComponent.invalidate();
        } else if (scrollBar.getId() == R.id.scroll_bar_brush_sensitivity) {

            brushSensitivity = (int) (0 + ((scrollBar.getProgress() + 50) * 60.0f) / 100.0f);
            sensitivityComponent.setBorderSize(brushSensitivity);
            sensitivityComponent.invalidate();
        } else
            onFilterSelected(filterId);
    }

    /**
     * True once onBitmapReady has run; currentFilter is assigned only there in this class.
     */
    @Override
    public final boolean hasFilter() {
        return currentFilter != null;
    }

    /**
     * Filter id of the last clicked grid or add-on item, compared with filterId in onItemClick.
     */
    private int selectedId;

    @Override
    public final boolean onSingleTap() {
        // A single tap on the image leaves filters mode while the panel is open, lowering
        // panelState 2 to 1; the tap always counts as handled.
        if (isFiltersPanelShown()) {
            if (panelState == 2)
                panelState = 1;
            setFiltersMode(false);
        }
        return true;
    }

    @Override
    public final void onResult(Object data) {
        // Integer results are button ids: the erase or brush id shows that tool pressed and the
        // other released, while other values and non-integer data change nothing.
        if (data instanceof Integer) {
            ImageView btn = (ImageView) findViewById(R.id.bottom_bar_erase);
            ImageView btnBrush = (ImageView) findViewById(R.id.bottom_bar_brush);
            int v = ((Integer) data).intValue();
            if (v == R.id.bottom_bar_erase) {
                btn.setImageResource(R.drawable.i_simple_eraser_pressed);
                btnBrush.setImageResource(R.drawable.i_simple_brush);
            } else if (v == R.id.bottom_bar_brush) {
                btn.setImageResource(R.drawable.i_simple_eraser);
                btnBrush.setImageResource(R.drawable.i_simple_brush_pressed);
            }
        }
    }

    /**
     * Saves the same way as dialog 1 but without the pack-access step, and its no only dismisses,
     * keeping the editor open.
     */
    @Override
    protected final void showSaveDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.warning);
        builder.setMessage(R.string.alert_save_changes)
                .setPositiveButton(R.string.yes,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // The snapshot is taken before buildOutput; the history keeps the
                                // built bitmap itself, while photoData gets a mutable ARGB_8888
                                // copy.
                                ActionOperation actionOperation = new ActionOperation(
                                        11, imager.createSnapshot());
                                Bitmap imageBitmap = imager.buildOutput();
                                HistoryManager.getInstance().addOperation(actionOperation,
                                        imageBitmap);
                                // buildOutput's bitmap is the imager's own, freed with it.
                                photoData.setBitmap(imageBitmap.copy(Bitmap.Config.ARGB_8888, true), null);
                                imager.resetHistory();
                                finish();
                            }
                        })
                .setNegativeButton(R.string.no,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });
        builder.create().show();
    }

    /**
     * Refreshes both buttons; call it after any undo, redo or bottom-bar rebuild.
     */
    public final void refreshUndoRedo() {
        updateRedoButton();
        updateUndoButton();
    }

    /**
     * Picks the active or disabled undo background from imager.canUndo; a button that isn't found
     * is skipped.
     */
    public final void updateUndoButton() {
        ImageView btn = (ImageView) findViewById(R.id.bottom_bar_undo);
        if (btn != null) {
            if (imager.canUndo())
                btn.setBackgroundResource(R.drawable.action_bar_item_undo_selector);
            else
                btn.setBackgroundResource(R.drawable.undo_disabled);
        }
    }

    public final void updateRedoButton() {
        ImageView btn = (ImageView) findViewById(R.id.bottom_bar_redo);
        if (btn != null) {
            if (imager.canRedo())
                btn.setBackgroundResource(R.drawable.action_bar_item_redo_selector);
            else
                btn.setBackgroundResource(R.drawable.redo_disabled);
        }
    }

    public final int getFilterId() {
        return filterId;
    }

    @Override
    public final void hideFiltersPanel() {
        // Miniature layout params are restored only if the grid was open: above the separator, a
        // right-hand column in landscape, or a strip in portrait.
        if (filtersGrid.getVisibility() == View.VISIBLE) {
            filtersGrid.setVisibility(View.GONE);
            RelativeLayout.LayoutParams params;
            if (PSApplication.isLandscape()) {
                params = new RelativeLayout.LayoutParams(getResources().getDimensionPixelSize(
                        R.dimen.miniature_layout_size), RelativeLayout.LayoutParams.MATCH_PARENT);
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            } else {
                params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                        getResources().getDimensionPixelSize(R.dimen.miniature_layout_size));
            }
            params.addRule(RelativeLayout.ABOVE,
                    R.id.bottom_bar_separator_layout);
            miniaturesLayout.setLayoutParams(params);
        }
        // The brush list always comes back, whatever the panel showed, and is scrolled to the
        // selected size.
        listView.setVisibility(View.VISIBLE);
        listView.setAdapter(brushAdapter);
        listView.setOnItemClickListener(this);

        if (!PSApplication.isLandscape())
            ((HorizontalListView) listView).scrollTo(
                    brushAdapter.getSelectedPosition(), 0);
        else {
            listView.setSelected(true);
            listView.setSelection(brushAdapter.getSelectedPosition());
        }

        // In erase mode the adapter is forced into its alternate mode and the imager out of
        // restore mode, reversing the toggle onFilterSelected may have made.
        if (eraseMode) {
            if (!brushAdapter.isAlternate())
                brushAdapter.toggleMode();
            if (imager.isRestoreMode()) {
                imager.toggleMaskMode();
            }
        }
        setFiltersMode(false);
        // panelState returns to 0 here, while onSingleTap only lowers 2 to 1.
        panelState = 0;
        filtersLayout.setVisibility(View.GONE);
        findViewById(R.id.category_list_view_layout).setVisibility(View.GONE);
    }

    /**
     * 50 when there is no value bar, matching the value passed to the filter task.
     */
    public final int getBrushValue() {
        return valueBar != null ? valueBar.getValue() : 50;
    }
}

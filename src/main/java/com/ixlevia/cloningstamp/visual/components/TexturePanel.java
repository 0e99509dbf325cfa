/*
 * Drives a bottom or side panel of background choices with four categories: textures, the sorted
 * texture set, gradients and a color picker. The constructor finds the activity's views, reads the
 * saved texture id and, when downloads are on, registers a receiver for pack download events.
 * Category clicks choose or rebuild the shared adapter and call showItems, which binds it to the
 * grid or the horizontal list, scrolls to the selection and plays a one-time slide-in. Item clicks
 * update selectedTextureId, the adapter's selection and offset, and notify the controller.
 * initViews must run before the toggle button works, and unregisterReceiver must run when the
 * panel is discarded.
 */
package com.ixlevia.cloningstamp.visual.components;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.IntentFilter;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.ixlevia.photostudio.billing.AddOnPurchaseController;
import com.ixlevia.photostudio.collage.components.ColorPickerPanel;
import com.ixlevia.photostudio.core.PSApplication;
import com.ixlevia.photostudio.utils.PackManager;
import com.ixlevia.photostudio.visual.adapter.AddOnAdapter;
import com.ixlevia.photostudio.visual.components.CustomAddOnElementView;
import com.ixlevia.photostudio.visual.components.HorizontalListView;
import com.ixlevia.photostudio.visual.components.OnZoomChangedListener;
import com.ixlevia.photostudio.visual.components.AddOnItem;
import com.ixlevia.photostudiofd.R;
import com.ixlevia.picframes.utils.FrameManager2;
import com.ixlevia.picframes.texture.FrameBitmapLoader;
import com.ixlevia.picframes.texture.TextureManager;
import com.ixlevia.picframes.visual.components.ColorChangeListener;
import com.ixlevia.picframes.visual.components.frames.ColorPicker;

import java.io.File;

public final class TexturePanel implements View.OnClickListener, AdapterView.OnItemClickListener, OnZoomChangedListener {
    private Activity activity;
    private int[] screenSize;
    /**
     * Id of the chosen texture or gradient, or -1 for none, such as after a color is picked.
     */
    private int selectedTextureId;
    private ColorPickerPanel textureView;
    GridView gridView;
    AdapterView horizontalList;
    AddOnAdapter adapter;
    private RelativeLayout pageLayout;
    View categoriesLayout;
    TextureControllerListener controllerListener;

    /**
     * Number of thumbnail rows, or columns in landscape, that the page layout holds: 3 by default
     * and 1 after switchToCollageLayout.
     */
    private int miniatureCount;
    /**
     * Holds the last color picked, not a list position; showTextureEditor restores it into the
     * picker and resetSelection sets it to 0.
     */
    int savedPosition;
    private int lastClickedId;
    private String textureIdKey;
    /**
     * Chooses the grid over the horizontal list in showItems and refreshViews; the constructor
     * sets it to false.
     */
    private boolean useGrid;
    private ImageView toggleButton;
    /**
     * True while the page is at full height or width; toggleMiniatures flips it and shrinks or
     * restores the page.
     */
    private boolean collapsed;
    /**
     * Set from the constructor argument and cleared on the first showItems, so the slide-in plays
     * at most once.
     */
    private boolean pendingAnimation;
    /**
     * Set when collapsing hid an open color picker, so expanding shows it again; any non-color
     * category click clears it.
     */
    private boolean needsRestore;
    private AddOnPurchaseController billingManager;
    private ImageView selectedCategoryView;
    private TextureDownloadReceiver downloadReceiver;

    /**
     * Delay in ms before scrolling after the slide-in starts; it is read once when the class
     * loads, so a later rotation does not change it.
     */
    private static final int SCROLL_DELAY = PSApplication.isLandscape() ? 600 : 500;

    public TexturePanel(Activity activity, boolean shouldAnimate) {
        miniatureCount = 3;
        textureIdKey = "COLLAGE_PICFRAMES_TEXTURE_ID";
        // These defaults are set before the arguments; pendingAnimation is then overwritten by
        // shouldAnimate.
        collapsed = true;
        pendingAnimation = true;

        this.activity = activity;
        useGrid = false;
        pendingAnimation = shouldAnimate;

        if (activity instanceof TextureControllerListener) {
            controllerListener = (TextureControllerListener) activity;
        } else {
            throw new ClassCastException("Activity should implement TextureControllerListener");
        }

        billingManager = new AddOnPurchaseController(activity);

        // The receiver goes on the application context, so unregisterReceiver must undo it on that
        // same context.
        if (PSApplication.isDownloadEnabled()) {
            downloadReceiver = new TextureDownloadReceiver(this);
            PSApplication.getInstance().getApplicationContext().registerReceiver(downloadReceiver,
                    new IntentFilter("com.ixlevia.photostudio.utils.downloads.DownloaderService.ACTION_CODE_DOWNLOAD_SERVICE"));
        }

        // screenSize must be set before createCollageLayoutParams runs below, because that method
        // reads it.
        screenSize = PSApplication.getScreenSize(activity);
        selectedTextureId = PSApplication.getInstance().getSettings().getInt(textureIdKey);

        FrameManager2.getInstance().setTextureManager(TextureManager.getInstance());
        gridView = (GridView) activity.findViewById(R.id.grid_view);
        horizontalList = (AdapterView) activity.findViewById(R.id.horizontal_list_view);

        pageLayout = (RelativeLayout) activity.findViewById(R.id.page_relative);
        categoriesLayout = (RelativeLayout) activity.findViewById(R.id.background_categories);

        PSApplication.isLandscape();

        textureView = new ColorPickerPanel(activity, createCollageLayoutParams());

        activity.findViewById(R.id.menu_category_texture).setOnClickListener(this);
        activity.findViewById(R.id.menu_category_color).setOnClickListener(this);
        activity.findViewById(R.id.menu_category_browse).setOnClickListener(this);
        activity.findViewById(R.id.menu_category_gradient).setOnClickListener(this);
    }

    /** Stops listening to pack downloads when the cloning stamp closes. */
    public final void unregisterReceiver() {
        if (downloadReceiver != null) {
            PSApplication.getInstance().getApplicationContext().unregisterReceiver(downloadReceiver);
        }
    }

    /**
     * useAllPacks forces a fresh MODE_TEXTURE adapter; otherwise an adapter already in that mode
     * only gets the current sorted list. The offset set here is recomputed by showItems, which
     * uses i instead when it is not -1.
     */
    final void showTextures(boolean useAllPacks, final int i) {
        if (useAllPacks || adapter == null || adapter.getMode() != AddOnAdapter.MODE_TEXTURE) {
            adapter = new AddOnAdapter(activity, TextureManager.getInstance().getSortedTextures(), AddOnAdapter.MODE_TEXTURE);
        } else {
            adapter.setItems(TextureManager.getInstance().getSortedTextures());
        }
        final int index = adapter.getPositionById(selectedTextureId);
        adapter.selectItem(selectedTextureId);
        adapter.setItemOffset(index);
        updateMiniatureLayout();
        highlightCategory(R.id.menu_category_browse);
        showItems(i);
    }

    /**
     * Sets the previous category icon back to its normal image, then marks the new one pressed.
     * getSelectedCategoryId, the download receiver and countVisibleItems all read the view stored
     * here.
     */
    private void highlightCategory(int categoryId) {
        if (selectedCategoryView != null) {
            if (selectedCategoryView.getId() == R.id.menu_category_texture) {
                selectedCategoryView.setImageResource(R.drawable.i_textura_normal);
            } else if (selectedCategoryView.getId() == R.id.menu_category_color) {
                selectedCategoryView.setImageResource(R.drawable.i_color_normal);
            } else if (selectedCategoryView.getId() == R.id.menu_category_browse) {
                selectedCategoryView.setImageResource(R.drawable.i_top_browse2_normal);
            } else if (selectedCategoryView.getId() == R.id.menu_category_gradient) {
                selectedCategoryView.setImageResource(R.drawable.gradient_off);
            }
        }
        selectedCategoryView = (ImageView) activity.findViewById(categoryId);
        if (categoryId == R.id.menu_category_texture) {
            selectedCategoryView.setImageResource(R.drawable.i_textura_pressed);
        } else if (categoryId == R.id.menu_category_color) {
            selectedCategoryView.setImageResource(R.drawable.i_color_pressed);
        } else if (categoryId == R.id.menu_category_browse) {
            selectedCategoryView.setImageResource(R.drawable.i_top_browse2_pressed);
        } else if (categoryId == R.id.menu_category_gradient) {
            selectedCategoryView.setImageResource(R.drawable.gradient_on);
        }
    }

    /**
     * Stores the list position as the adapter's offset, which showItems later reads to scroll; it
     * does nothing before an adapter exists.
     */
    private void setAdapterSelection(int position) {
        if (adapter != null) {
            adapter.setItemOffset(position);
        }
    }

    /**
     * Unlike showTextures, this leaves the category icons alone; onClick highlights before calling
     * it, and the receiver calls it only while the texture category is already highlighted.
     */
    final void showTextureList(final int i) {

        if (adapter == null || adapter.getMode() != AddOnAdapter.MODE_DEFAULT) {
            adapter = new AddOnAdapter(activity, TextureManager.getInstance().getTextures(true));
        } else {
            adapter.setItems(TextureManager.getInstance().getTextures(true));
        }

        updateMiniatureLayout();
        showItems(i);
    }

    /**
     * Binds the adapter to the visible list and moves it to an offset. With no selection (-1 or
     * the import tile) the offset is the insert position of i, or -1, and nothing is selected.
     * Otherwise the selected item is marked and its position used, unless i is given. The adapter
     * must not be null here.
     */
    private void showItems(int i) {
        int index;

        if (selectedTextureId == -1 || selectedTextureId == R.id.import_texture) {

            index = i != -1 ? adapter.findInsertPosition(i) : -1;
            adapter.setItemOffset(index);
            adapter.selectItem(-1);
        } else {
            adapter.selectItem(selectedTextureId);
            index = adapter.getPositionById(selectedTextureId);
            if (i != -1)
                index = adapter.findInsertPosition(i);
            adapter.setItemOffset(index);
        }

        // Grid sizing: landscape gets miniatureCount columns in a column of that many thumbnails.
        // Portrait fits as many columns as the screen width allows and spreads the rest as
        // spacing; for a width of 1080 and thumbnails of 200, colCount is 5, gap is 80 and spacing
        // is 16.
        if (useGrid) {
            int colCount;
            RelativeLayout.LayoutParams params;
            if (PSApplication.isLandscape()) {
                params = new RelativeLayout.LayoutParams(activity.getResources().getDimensionPixelSize(R.dimen.miniature_size) * miniatureCount, RelativeLayout.LayoutParams.MATCH_PARENT);
                colCount = miniatureCount;
            } else {
                params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, activity.getResources().getDimensionPixelSize(R.dimen.miniature_size) * miniatureCount);
                colCount = screenSize[0] / activity.getResources().getDimensionPixelSize(R.dimen.miniature_size);
                int gap = screenSize[0] - activity.getResources().getDimensionPixelSize(R.dimen.miniature_size) * colCount;
                gridView.setVerticalSpacing(gap / colCount);
            }
            gridView.setLayoutParams(params);
            gridView.setVisibility(View.VISIBLE);
            gridView.setNumColumns(colCount);
            gridView.setColumnWidth(activity.getResources().getDimensionPixelSize(R.dimen.miniature_size));
            gridView.setAdapter(adapter);
            gridView.setSelection(adapter.getItemOffset());
            gridView.setOnItemClickListener(this);
        } else {
            horizontalList.setVisibility(View.VISIBLE);
            horizontalList.setAdapter(adapter);
            horizontalList.setOnItemClickListener(this);
            // Reads back the offset chosen above, which may be -1 when nothing is selected.
            index = adapter.getItemOffset();
            if (pendingAnimation) {
                pendingAnimation = false;
                // Touch is off during the slide so a drag cannot fight the animation;
                // ShowScrollHandleTask or the else branch below turns it back on.
                if (!PSApplication.isVerticalListMode()) {
                    ((HorizontalListView) horizontalList).setTouchEnabled(false);
                }
                int size = activity.getResources().getDimensionPixelSize(R.dimen.miniature_size);

                Animation anim1, anim2;
                if (!PSApplication.isVerticalListMode()) {
                    // Starts the list one thumbnail from the far edge of the screen; for a width
                    // of 1080 and thumbnails of 200 it slides in from 880 px.
                    float offset = screenSize[0] - size;
                    anim1 = new TranslateAnimation(offset, offset, 0, 0);
                    anim2 = new TranslateAnimation(offset, 0, 0, 0);
                } else {

                    // getIdentifier returns 0 when the resource is absent, so the status bar
                    // height then counts as 0.
                    int statusBarResId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
                    int statusBarHeight = statusBarResId > 0 ? activity.getResources().getDimensionPixelSize(statusBarResId) : 0;

                    float offset = screenSize[1] - size - statusBarHeight;
                    anim1 = new TranslateAnimation(0, 0, offset, offset);
                    anim2 = new TranslateAnimation(0, 0, offset, 0);
                }

                // anim1 takes no time and keeps its end state, so the list sits at the offset at
                // once; starting anim2 replaces it and slides the list to 0 over 500 ms.
                anim1.setFillAfter(true);
                anim1.setDuration(0);
                horizontalList.startAnimation(anim1);

                anim2.setInterpolator(new AccelerateInterpolator());
                anim2.setDuration(500);
                horizontalList.startAnimation(anim2);

                // The scroll target here is the count of uninstalled packs from countVisibleItems;
                // when it is 0 or less there is no delayed scroll, so touch is turned on at once.
                int visibleItemCount = countVisibleItems();
                if (visibleItemCount > 0) {
                    horizontalList.postDelayed(new ScrollToSelectionTask(this, visibleItemCount), SCROLL_DELAY);
                    horizontalList.postDelayed(new ShowScrollHandleTask(this), SCROLL_DELAY * 2);
                } else {
                    if (!PSApplication.isVerticalListMode()) {
                        ((HorizontalListView) horizontalList).setTouchEnabled(true);
                    }
                }
            } else {
                if (PSApplication.isVerticalListMode()) {
                    horizontalList.setSelected(true);
                    horizontalList.setSelection(index);
                } else {
                    ((HorizontalListView) horizontalList).scrollToItem(index);
                }
            }
        }
    }

    /**
     * Size of the color picker panel: a band of miniatureCount thumbnails above the bottom bar in
     * portrait, or a right-hand column of that width in landscape; with 3 thumbnails of 100 px the
     * band is 300 px.
     */
    private RelativeLayout.LayoutParams createCollageLayoutParams() {
        RelativeLayout.LayoutParams params; // Параметры разметки
        int itemSize = activity.getResources().getDimensionPixelSize(R.dimen.miniature_size);
        int layoutSize = miniatureCount * itemSize;

        if (!PSApplication.isLandscape()) {
            params = new RelativeLayout.LayoutParams(screenSize[0], layoutSize);
            params.addRule(RelativeLayout.ABOVE, R.id.bottom_bar_separator_layout);
        } else {
            params = new RelativeLayout.LayoutParams(layoutSize, screenSize[1]);
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        }
        return params;
    }

    /**
     * Clears the color choice so that a texture picked next is not shown alongside an old color.
     */
    private void resetSelection() {
        savedPosition = 0;
        ColorPicker framesView = textureView.getFramesView();
        framesView.resetSelection();
    }

    /**
     * The color listener is installed on each show, and the picker starts at savedPosition, the
     * last color picked.
     */
    private void showTextureEditor() {
        ColorPicker framesView = textureView.getFramesView();
        framesView.setExpanded(false);
        framesView.setSelectedColor(savedPosition);
        framesView.setColorChangeListener(textureListener);
        textureView.setPanelVisible(true);
        textureView.scrollToSelected();
        controllerListener.onTextureShown();
    }

    private void hideTextureEditor() {
        textureView.setPanelVisible(false);
        controllerListener.onTextureHidden();
    }

    /**
     * Created during instance initialization, before the constructor body, so it exists whenever
     * showTextureEditor installs it.
     */
    private ColorChangeListener textureListener = new TextureListenerAdapter(this);

    final int getSelectedCategoryId() {
        // -1 before any category has been highlighted.
        return selectedCategoryView != null ? selectedCategoryView.getId() : -1;
    }

    /**
     * Builds the gradient adapter only when the current one is in another mode; an adapter already
     * in MODE_PICFRAMES keeps its items and only gets the new selection and offset.
     */
    private void loadBrowseAdapter() {
        if (adapter == null || adapter.getMode() != AddOnAdapter.MODE_PICFRAMES) {
            adapter = new AddOnAdapter(activity, FrameBitmapLoader.getInstance().getGradients(), AddOnAdapter.MODE_PICFRAMES);
        }
        int index = adapter.getPositionById(selectedTextureId);
        adapter.selectItem(selectedTextureId);
        adapter.setItemOffset(index);
    }

    /**
     * Counts packs in the current category's id list that are not installed, stopping once the
     * count passes 3, so it is at most 4. Outside the browse category it takes one off; with five
     * uninstalled packs it returns 4 for browse and 3 otherwise, and with none it returns -1
     * outside browse.
     */
    private int countVisibleItems() {
        int[] ids;
        int selectedCategoryId = getSelectedCategoryId();
        if (selectedCategoryId == R.id.menu_category_browse) {
            ids = PackManager.backgroundIds;
        } else {
            ids = PackManager.textureSubsetIds;
        }

        int visibleCount = 0;
        for (int i = 0; i < ids.length; i++) {
            if (PackManager.getInstance().getPack(ids[i]).isInstalled()) {
                continue;
            }
            if (++visibleCount > 3) {
                break;
            }
        }

        if (selectedCategoryId != R.id.menu_category_browse) {
            visibleCount--;
        }
        return visibleCount;
    }

    /**
     * Sets the page to full size for miniatureCount thumbnails; toggleMiniatures and hideAll
     * change it to other sizes.
     */
    private void updateMiniatureLayout() {
        RelativeLayout.LayoutParams params;
        if (PSApplication.isLandscape()) {
            params = new RelativeLayout.LayoutParams(miniatureCount * activity.getResources().getDimensionPixelSize(R.dimen.miniature_size), RelativeLayout.LayoutParams.MATCH_PARENT);
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        } else {
            params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, miniatureCount * activity.getResources().getDimensionPixelSize(R.dimen.miniature_size));
            params.addRule(RelativeLayout.ABOVE, R.id.bottom_bar_separator_layout);
        }
        pageLayout.setLayoutParams(params);
    }

    /**
     * Only reached after initViews set the change button's listener, so toggleButton is not null
     * here. Collapsing shrinks the page to one thumbnail wide in landscape or zero height in
     * portrait, hides the grid and remembers an open color picker; expanding undoes it.
     */
    private void toggleMiniatures() {
        if (collapsed) {
            collapsed = false;
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) pageLayout.getLayoutParams();
            if (PSApplication.isLandscape()) {
                toggleButton.setBackgroundResource(R.drawable.change_button_left_selector);
                params.width = activity.getResources().getDimensionPixelSize(R.dimen.miniature_size);
            } else {
                params.height = 0;
                toggleButton.setBackgroundResource(R.drawable.change_button_up_selector);
            }
            pageLayout.setLayoutParams(params);
            gridView.setVisibility(View.GONE);

            final ColorPicker picker = textureView.getFramesView();
            boolean shouldRestore = picker.getVisibility() == View.VISIBLE;
            if (shouldRestore) {
                needsRestore = true;
                hideTextureEditor();
            }
        } else {
            collapsed = true;
            if (PSApplication.isLandscape()) {
                toggleButton.setBackgroundResource(R.drawable.change_button_right_selector);
            } else {
                toggleButton.setBackgroundResource(R.drawable.change_button_down_selector);
            }
            updateMiniatureLayout();
            gridView.setVisibility(View.VISIBLE);
            if (needsRestore) {
                showTextureEditor();
            }
        }
    }


    public final void clearFrameSelection() {
        textureView.getFramesView().resetSelection();
    }

    public final void setSelectedTextureId(int selectedId) {
        this.selectedTextureId = selectedId;
    }

    /**
     * Only packs that are neither downloading nor installed go to the purchase controller, so a
     * second tap during a download starts nothing.
     */
    @Override
    public final void onZoomChanged(AddOnItem event) {
        if (!event.isDownloading() && !event.getPack().isInstalled()) {
            billingManager.onZoomChanged(event);
        }
    }

    /**
     * Puts the arrow back to the expanded state without resizing the page; it does nothing before
     * initViews has found the button.
     */
    public final void setToggleVisible(boolean visible) {
        if (toggleButton != null) {
            collapsed = true;
            if (PSApplication.isLandscape()) {
                toggleButton.setBackgroundResource(R.drawable.change_button_right_selector);
            } else {
                toggleButton.setBackgroundResource(R.drawable.change_button_down_selector);
            }
            toggleButton.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }
    }

    public final void clearLastClicked() {
        lastClickedId = -1;
    }

    public final void selectAdapterItem(int textureId) {
        if (adapter != null) {
            adapter.selectItem(textureId);
        }
    }

    public final void refreshViews() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }

        if (useGrid) {
            gridView.invalidate();
            gridView.invalidateViews();
        } else {
            horizontalList.invalidate();
        }

    }

    public final void showDefaultTextures() {
        showTextures(true, -1);
    }

    /**
     * Loads the textures into the panel without showing them; show() puts them on screen.
     */
    public final void loadTextures() {
        adapter = new AddOnAdapter(activity, TextureManager.getInstance().getSortedTextures(), AddOnAdapter.MODE_TEXTURE);
        highlightCategory(R.id.menu_category_browse);
    }

    /**
     * Ids from 500 to 699 skip the file check and count as available. Any exception, such as a
     * lookup with no texture for the id, also leaves the result true.
     */
    public final boolean isTextureAvailable() {
        boolean available = true;
        try {
            if (selectedTextureId < 500 || selectedTextureId > 699) {
                String filePath = TextureManager.getInstance().getTexture(selectedTextureId).getPath();
                available = PSApplication.isResourceAvailable(activity, filePath, "texture");
            }
        } catch (Exception ignored) { }
        return available;
    }

    public final void showCategories() {
        categoriesLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Finds the toggle button of the page; it grows and shrinks the miniatures.
     */
    public final void initViews() {
        toggleButton = (ImageView) activity.findViewById(R.id.change_button);
        if (toggleButton != null) {
            toggleButton.setOnClickListener(this);
        }
    }

    /**
     * Shows the categories and the items of the current category, scrolled to the selection.
     */
    public final void show() {
        showCategories();
        updateMiniatureLayout();
        showItems(-1);
    }

    public final void scrollToSelected() {
        showItems(-1);
    }

    /**
     * True while the panel is shown in place of the brush list, that is once correction began.
     */
    public final boolean isChanged() {
        return categoriesLayout.getVisibility() == View.VISIBLE;
    }

    /**
     * Hides the picker, the categories and both lists, and gives the page a fixed band from
     * miniature_layout_size in portrait or one thumbnail column in landscape.
     */
    public final void hideAll() {
        textureView.setPanelVisible(false);
        categoriesLayout.setVisibility(View.GONE);

        RelativeLayout.LayoutParams params; // Параметры разметки
        if (!PSApplication.isLandscape()) {
            params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, activity.getResources().getDimensionPixelSize(R.dimen.miniature_layout_size));
            params.addRule(RelativeLayout.ABOVE, R.id.bottom_bar_separator_layout);
        } else {
            params = new RelativeLayout.LayoutParams(activity.getResources().getDimensionPixelSize(R.dimen.miniature_size), RelativeLayout.LayoutParams.MATCH_PARENT);
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        }
        pageLayout.setLayoutParams(params);
        gridView.setVisibility(View.GONE);
        horizontalList.setVisibility(View.GONE);
    }

    /**
     * The new count affects only later calls: updateMiniatureLayout, grid sizing and the newly
     * built picker panel use one thumbnail.
     */
    public final void switchToCollageLayout() {
        miniatureCount = 1;
        textureView = new ColorPickerPanel(activity, createCollageLayoutParams());
    }

    @Override
    public final void onClick(View view) {
        switch (view.getId()) {
            case R.id.change_button:
                toggleMiniatures();
                break;

            case R.id.menu_category_texture:
                // Texture, browse and gradient clicks share one pattern: forget a picker to
                // restore, reset the toggle to expanded, hide the picker, highlight, then load
                // this category's items.
                needsRestore = false;
                setToggleVisible(true);
                hideTextureEditor();
                highlightCategory(R.id.menu_category_texture);
                showTextureList(-1);
                break;

            case R.id.menu_category_color:
                // If the page was collapsed it is expanded first, so the picker gets full room;
                // the lists are then hidden in its place.
                if (!collapsed) {
                    toggleMiniatures();
                }
                highlightCategory(R.id.menu_category_color);
                if (gridView.getVisibility() == View.VISIBLE) {
                    gridView.setVisibility(View.GONE);
                }
                if (horizontalList.getVisibility() == View.VISIBLE) {
                    horizontalList.setVisibility(View.GONE);
                }
                showTextureEditor();
                break;

            case R.id.menu_category_browse:
                needsRestore = false;
                setToggleVisible(true);
                hideTextureEditor();
                highlightCategory(R.id.menu_category_browse);
                showTextures(true, -1);
                break;

            case R.id.menu_category_gradient:
                needsRestore = false;
                setToggleVisible(true);
                hideTextureEditor();
                highlightCategory(R.id.menu_category_gradient);
                loadBrowseAdapter();
                updateMiniatureLayout();
                showItems(-1);
                break;

            default:
                break;
        }
    }

    @Override
    public final void onItemClick(AdapterView adapterView, final View view, final int position, long id) {
        // Grid clicks store the position first; the list path stores it later through
        // setAdapterSelection.
        if (adapterView instanceof GridView) {
            setAdapterSelection(position);
        }

        // Clicks count only while the category bar is shown, meaning the panel is active.
        if (categoriesLayout.getVisibility() == View.VISIBLE) {
            if (view.getId() == R.id.download_addon) {
                // The download tile wraps its add-on element as the second child of a
                // LinearLayout.
                CustomAddOnElementView elem = (CustomAddOnElementView) ((LinearLayout) view).getChildAt(1);
                this.onZoomChanged(elem);
                return;
            }

            if (view.getId() == R.id.import_texture) {
                this.controllerListener.onBrowseRequested();
            } else if (this.selectedTextureId == view.getId()) {
                if (isTextureAvailable()) {
                    lastClickedId = view.getId();
                    TextureControllerListener controller = this.controllerListener;
                    view.getId();
                }
            } else {

                // Ids of 500 and up are not plain textures: 600 to 699 are gradients, which switch
                // to the gradient adapter; the rest must have an existing file or an error dialog
                // is shown and nothing changes.
                if (view.getId() >= 500) {
                    if (view.getId() >= 600 && view.getId() <= 699) {
                        int selected = view.getId();
                        resetSelection();
                        this.selectedTextureId = selected;
                        loadBrowseAdapter();
                        this.controllerListener.onTextureSelected(selected);
                        refreshViews();
                        return;
                    }
                    if (TextureManager.getInstance().getTexture(view.getId()).getPath() == null
                            || !new File(TextureManager.getInstance().getTexture(view.getId()).getPath()).isFile()) {
                        String str = activity.getResources().getString(R.string.file_not_found);
                        new AlertDialog.Builder(activity).setMessage(str).show();
                        return;
                    }
                }
                int selected = view.getId();
                resetSelection();
                this.selectedTextureId = selected;
                int lastClick = selected;
                selectAdapterItem(lastClick);
                this.selectedTextureId = lastClick;
                this.controllerListener.onTextureSelected(selected);
                int pos = position;
                // A position of -1 falls back to the item's place in the adapter, or to 0 when
                // there is no adapter.
                if (pos == -1) {
                    if (adapter == null) {
                        pos = 0;
                    } else {
                        pos = adapter.getPositionById(selected);
                    }
                }
                setAdapterSelection(pos);
                this.selectedTextureId = selected;
                selectAdapterItem(selected);
                refreshViews();
            }
        }
    }
}

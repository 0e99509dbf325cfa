/*
 * Drives the collage shape menu: it loads shape miniatures into a horizontal strip, switches the
 * panel between that strip and a taller grid, and applies the picked shape id. The id goes either
 * to one attached view or to every photo view in the layout. isViewSelected chooses the target:
 * attachView selects one view, while setSelectedId and reloadMiniatures select all views.
 * selectedId carries the shape across calls. loadMiniatures creates the adapter, so it must run
 * through attachView or reloadMiniatures before toggleMiniatures or onMiniatureClick.
 */
package com.ixlevia.photostudio.collage.components;

import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.ixlevia.photostudio.collage.CollageActivity;
import com.ixlevia.photostudio.collage.views.DraggableLayout;
import com.ixlevia.photostudio.collage.views.ImageDraggableView;
import com.ixlevia.photostudio.core.PSApplication;
import com.ixlevia.photostudio.utils.CollageTemplateStore;
import com.ixlevia.photostudio.visual.adapter.AddOnAdapter;
import com.ixlevia.photostudio.visual.components.HorizontalListView;
import com.ixlevia.photostudiofd.R;

public final class CollageMenuController {
    /**
     * Modes for applyModeToViews: hidden turns a highlight off, half turns it on, and full clears
     * each view's selection.
     */
    private final int MODE_HIDDEN = 0;
    private final int MODE_HALF = 1;
    private final int MODE_FULL = 2;

    /**
     * The grid height is miniature_size times this row count.
     */
    private int miniatureRows = PSApplication.isLargeScreen() ? 2 : 3;

    private DraggableLayout layout;
    private ImageDraggableView currentView;
    /**
     * Screen width and height in pixels; only the width is read, to size the grid columns.
     */
    private int[] screenSize;
    private CollageActivity activity;
    private ImageView changeButton;
    private GridView gridView;
    private RelativeLayout pageLayout;
    private HorizontalListView horizontalList;
    private AddOnAdapter adapter;

    private int selectedId;

    /**
     * showGrid sets this flag, and attachView and reloadMiniatures clear it; while it is set,
     * hideAll leaves the selections alone.
     */
    private boolean isChangingLayout;
    /**
     * True when shape changes go to every view, false when they go only to currentView.
     */
    private boolean isViewSelected;
    private boolean isLoaded;

    public CollageMenuController(CollageActivity activity) {
        this.activity = activity;
        layout = activity.getDraggableLayout();


        DisplayMetrics metrics = new DisplayMetrics();
        Display display = activity.getWindowManager().getDefaultDisplay();
        display.getMetrics(metrics);
        screenSize = new int[2];
        screenSize[0] = metrics.widthPixels;
        screenSize[1] = metrics.heightPixels;

        changeButton = (ImageView) activity.findViewById(R.id.change_button);
        gridView = (GridView) activity.findViewById(R.id.grid_view);
        pageLayout = (RelativeLayout) activity.findViewById(R.id.page_relative);
        horizontalList = (HorizontalListView) activity.findViewById(R.id.horizontal_list_view);

        isLoaded = false;

        selectedId = R.drawable.selected_cell;
    }

    private void setChangeButtonVisible(boolean isVisible) {
        if (changeButton != null) {
            changeButton.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        }
    }

    private void applyModeToViews(int what) {
        for (int i = 0; i < layout.getChildCount(); i++) {
            ImageDraggableView c = (ImageDraggableView) layout.getChildAt(i);
            // A background child at index 0 is never highlighted or cleared.
            if (i == 0 && layout.hasBackgroundChild()) {
                continue;
            }

            if (what == MODE_HIDDEN) {
                c.setHighlight(selectedId, false);
            }
            else if (what == MODE_HALF) {
                c.setHighlight(selectedId, true);
            }
            else if (what == MODE_FULL){
                // Each view's id is read back, so selectedId ends as the last view's value.
                c.clearSelection();
                selectedId = c.getSelectedId();
            }
        }
    }

    private void loadMiniatures() {
        // The adapter is created once and reused on later loads.
        if (adapter == null) {
            adapter = new AddOnAdapter(activity, CollageTemplateStore.getInstance().getTemplatesOfType(0), AddOnAdapter.MODE_COLLAGE);
        }
        horizontalList.setListAdapter(adapter);
        adapter.selectItem(selectedId);
        // The selected shape's position is stored as the item offset, which toggleMiniatures uses
        // to scroll back to it.
        int selectedItem = adapter.getPositionById(selectedId);
        adapter.setItemOffset(selectedItem);
        horizontalList.scrollToItem(selectedItem);
        horizontalList.setSelection(selectedItem);

        isLoaded = true;
        setChangeButtonVisible(true);
    }

    public void setAdapterSelection(int i) {
        if (adapter != null) {
            adapter.setItemOffset(i);
        }
    }

    /**
     * The clicked miniature's view id is the shape id. This needs the adapter, and also
     * currentView when not in all-views mode.
     */
    public void onMiniatureClick(View v) {
        adapter.selectItem(v.getId());
        selectedId = v.getId();
        if (isViewSelected) {
            applyModeToViews(MODE_HIDDEN);
        }
        else {
            currentView.setSelectedId(selectedId);
        }
    }

    /**
     * Switches to single-view mode for view and reloads the miniatures around its current shape.
     */
    public void attachView(ImageDraggableView view) {
        isViewSelected = false;
        isChangingLayout = false;

        currentView = view;
        int shapeId = view.getSelectedId();

        selectedId = shapeId;
        view.setSelectedId(selectedId);

        loadMiniatures();
    }

    public boolean isLoaded() {
        return isLoaded;
    }

    public int getSelectedId() {
        return selectedId;
    }

    public void setSelectedId(int id) {
        selectedId = id;
        isViewSelected = true;
        showGrid();
    }

    public boolean isGridHidden() {
        return gridView.getVisibility() == View.GONE;
    }

    /**
     * Does not change the grid's visibility; it only marks a layout change and highlights the
     * selected shape.
     */
    public void showGrid() {
        isChangingLayout = true;
        if (isViewSelected) {
            applyModeToViews(MODE_HALF);
        }
        else {
            currentView.highlight(selectedId);
        }
    }

    public void reloadMiniatures() {
        isViewSelected = true;
        isChangingLayout = false;
        loadMiniatures();
    }

    /**
     * Unless a layout change is in progress, clears the selection and reads back the shape id. It
     * then collapses a visible grid, hides the change button, returns to the main list and marks
     * the miniatures as unloaded.
     */
    public void hideAll() {
        if (!isChangingLayout) {
            if (isViewSelected) {
                applyModeToViews(MODE_FULL);
            }
            else {
                currentView.clearSelection();
                selectedId = currentView.getSelectedId();
            }
        }
        if (gridView.getVisibility() == View.VISIBLE) {
            toggleMiniatures();
        }
        setChangeButtonVisible(false);
        activity.showMainList();
        isLoaded = false;
    }

    /**
     * Each branch hides one of the strip and the grid, shows the other, flips the change button
     * image and resizes the page layout above the bottom bar.
     */
    public void toggleMiniatures() {
        if (pageLayout.getVisibility() == View.GONE) {
            pageLayout.setVisibility(View.VISIBLE);
        }

        RelativeLayout.LayoutParams params;
        int size;

        if (horizontalList.getVisibility() == View.GONE) {
            horizontalList.setVisibility(View.VISIBLE);
            changeButton.setBackgroundResource(R.drawable.change_button_up_selector);
            gridView.setVisibility(View.GONE);

            params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    activity.getResources().getDimensionPixelSize(R.dimen.miniature_layout_size));
            params.addRule(RelativeLayout.ABOVE, R.id.bottom_bar_separator_layout);

            horizontalList.setListAdapter(adapter);
            horizontalList.scrollToItem(adapter.getItemOffset());
            pageLayout.setLayoutParams(params);
        }
        else if (horizontalList.getVisibility() == View.VISIBLE){
            horizontalList.setVisibility(View.GONE);
            changeButton.setBackgroundResource(R.drawable.change_button_down_selector);

            size = activity.getResources().getDimensionPixelSize(R.dimen.miniature_size) * miniatureRows;
            params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, size);
            params.addRule(RelativeLayout.ABOVE, R.id.bottom_bar_separator_layout);
            pageLayout.setLayoutParams(params);

            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, size);
            gridView.setLayoutParams(layoutParams);
            gridView.setVisibility(View.VISIBLE);
            // Columns fit the screen width, and the leftover pixels are shared out as vertical
            // spacing; a width of 1080 and a size of 200 give 5 columns, 80 pixels over and a
            // spacing of 16.
            int numColumns = screenSize[0] / activity.getResources().getDimensionPixelSize(R.dimen.miniature_size);
            gridView.setNumColumns(numColumns);
            gridView.setColumnWidth(activity.getResources().getDimensionPixelSize(R.dimen.miniature_size));
            int offset = screenSize[0] - activity.getResources().getDimensionPixelSize(R.dimen.miniature_size) * numColumns;
            gridView.setVerticalSpacing(offset / numColumns);

            gridView.setAdapter(adapter);
            gridView.setSelection(adapter.getItemOffset());
            gridView.setOnItemClickListener(activity);
        }
    }
}

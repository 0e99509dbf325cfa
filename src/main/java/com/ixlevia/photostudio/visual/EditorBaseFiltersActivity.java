package com.ixlevia.photostudio.visual;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.ixlevia.photostudio.algorithm.FilterMiniatureLoader;
import com.ixlevia.photostudio.algorithm.NdkFilterTask;
import com.ixlevia.photostudio.core.PSApplication;
import com.ixlevia.photostudio.data.ActionOperation;
import com.ixlevia.photostudio.data.ColorSplashState;
import com.ixlevia.photostudio.data.Filter;
import com.ixlevia.photostudio.utils.EffectRegistry;
import com.ixlevia.photostudio.visual.adapter.AddOnAdapter;
import com.ixlevia.photostudio.visual.components.BottomBar;
import com.ixlevia.photostudio.visual.components.CustomScrollBar;
import com.ixlevia.photostudio.visual.components.ScrollBarContainer;
import com.ixlevia.photostudiofd.R;

import java.util.Vector;

/**
 * Base of the screens that pick a filter of the filters catalogue (EffectRegistry) from a strip
 * of miniatures, which can be opened into a grid: the filters screen and colour splash.
 *
 * The subclass sets its layout before calling onCreate; the layout holds the strip
 * (horizontal_list_view), the grid (grid_view), the filters panel (filters_layout), the
 * miniatures container (page_relative) and the bottom bar (configuration_component_layout).
 *
 * panelState: 0 the filters are not shown, 1 the strip is shown, 2 the grid is open.
 */
public class EditorBaseFiltersActivity extends EditorBaseActivity {
    /** The filter chosen last. */
    protected int filterId = -1;
    protected Filter currentFilter;
    protected NdkFilterTask filterTask;
    protected GridView filtersGrid;
    protected View filtersLayout;
    protected AdapterView listView;
    protected View miniaturesLayout;
    /** The strength bar of the filter, null until a filter was shown. */
    protected ScrollBarContainer valueBar;
    protected int panelState;
    /** True when the filters are a panel of another tool (colour splash), not the screen's list. */
    protected boolean embeddedMode;
    /** The operation the screen changes instead of adding one, when it has one. */
    protected ActionOperation lastOperation;
    private boolean filtersMode;
    private AddOnAdapter filtersAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        listView = (AdapterView) findViewById(R.id.horizontal_list_view);
        filtersGrid = (GridView) findViewById(R.id.grid_view);
        filtersLayout = findViewById(R.id.filters_layout);
        miniaturesLayout = findViewById(R.id.page_relative);
        toggleButton = (ImageView) findViewById(R.id.change_button);
    }

    @Override
    protected void onDestroy() {
        if (filterTask != null) {
            filterTask.cancel();
            filterTask = null;
        }
        FilterMiniatureLoader.getInstance().release();
        super.onDestroy();
    }

    /** The catalogue the panel lists. */
    protected Vector getFilterItems() {
        return EffectRegistry.getInstance().getFilters();
    }

    /** Shows the filters in the strip. */
    public void showFiltersPanel() {
        if (filtersAdapter == null) {
            filtersAdapter = new AddOnAdapter(this, getFilterItems());
        }
        filtersAdapter.selectItem(filterId);
        listView.setAdapter(filtersAdapter);
        listView.setOnItemClickListener(this);
        listView.setVisibility(View.VISIBLE);
        panelState = 1;
    }

    /** Opens the filters into the grid over the photo. */
    public void showFiltersGrid() {
        if (filtersAdapter == null) {
            showFiltersPanel();
        }
        filtersGrid.setAdapter(filtersAdapter);
        filtersGrid.setOnItemClickListener(this);
        filtersGrid.setVisibility(View.VISIBLE);
        listView.setVisibility(View.GONE);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.ABOVE, R.id.bottom_bar_separator_layout);
        miniaturesLayout.setLayoutParams(params);
        panelState = 2;
    }

    /** Closes the grid back to the strip, or the strip when the grid is not open. */
    public void hideFiltersPanel() {
        if (isFiltersGridShown()) {
            closeGrid();
        } else {
            listView.setVisibility(View.GONE);
            panelState = 0;
        }
    }

    private void closeGrid() {
        filtersGrid.setVisibility(View.GONE);
        RelativeLayout.LayoutParams params;
        if (PSApplication.isLandscape()) {
            params = new RelativeLayout.LayoutParams(getResources().getDimensionPixelSize(R.dimen.miniature_layout_size),
                    RelativeLayout.LayoutParams.MATCH_PARENT);
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        } else {
            params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                    getResources().getDimensionPixelSize(R.dimen.miniature_layout_size));
        }
        params.addRule(RelativeLayout.ABOVE, R.id.bottom_bar_separator_layout);
        miniaturesLayout.setLayoutParams(params);
        filtersAdapter.notifyDataSetChanged();
        listView.setVisibility(View.VISIBLE);
        panelState = 1;
    }

    public boolean isFiltersGridShown() {
        return filtersGrid != null && filtersGrid.getVisibility() == View.VISIBLE;
    }

    public boolean isFiltersPanelShown() {
        return panelState != 0;
    }

    /** Leaving the filters mode (a tap on the photo) closes an open grid back to the strip. */
    public void setFiltersMode(boolean enabled) {
        filtersMode = enabled;
        if (!enabled && isFiltersGridShown()) {
            closeGrid();
        }
    }

    public boolean hasFilter() {
        return currentFilter != null;
    }

    /**
     * Rebuilds the bottom bar with the strength bar of the filter (opening at its right end, full
     * strength) and, when asked, the apply button.
     */
    protected void createValueBar(boolean withApplyButton) {
        bottomBar = (BottomBar) findViewById(R.id.configuration_component_layout);
        bottomBar.removeAllViews();
        if (valueBar == null) {
            valueBar = bottomBar.addDefaultScrollBar(50);
        } else {
            bottomBar.addCustomView(valueBar);
        }
        if (withApplyButton) {
            bottomBar.addApplyButton();
        }
    }

    /** The filter's parameters: the strength bar's value (50, full, without a bar). */
    protected float[] getFilterParams() {
        return new float[]{valueBar != null ? valueBar.getValue() : 50, 0};
    }

    /** Previews the filter on the photo. */
    public void onFilterSelected(int id) {
        Filter filter = EffectRegistry.getInstance().getFilter(id);
        if (filter == null) {
            return;
        }
        if (valueBar != null && currentFilter != filter) {
            valueBar.reset();
        }
        currentFilter = filter;
        filterId = id;
        ColorSplashState state = PSApplication.getState();
        Bitmap bitmap = state.getBitmap();
        if (bitmap == null) {
            return;
        }
        if (filterTask != null) {
            filterTask.cancel();
        }
        filterTask = new NdkFilterTask(state.getPixels(), this, bitmap.getWidth(), bitmap.getHeight(), id, getFilterParams());
        filterTask.start();
        editorMenuHelper.show();
    }

    /** Apply: what is kept is up to the screen's save dialog. */
    protected void applyChanges() {
        showSaveDialog();
    }

    /** Asks whether to keep the change; the screens that record one override it. */
    protected void showSaveDialog() {
        finish();
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        // Each row carries the id of its filter.
        int selected = view.getId();
        if (EffectRegistry.getInstance().getFilter(selected) != null) {
            if (filtersAdapter != null) {
                filtersAdapter.selectItem(selected);
            }
            onFilterSelected(selected);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.change_button:
                if (isFiltersGridShown()) {
                    closeGrid();
                } else {
                    showFiltersGrid();
                }
                break;
            case R.id.bottom_bar_apply_button:
                applyChanges();
                break;
        }
    }

    @Override
    public void onScrollBarChanged(CustomScrollBar scrollBar) {
        // The strength was let go: the filter runs again with it.
        if (currentFilter != null && !embeddedMode) {
            onFilterSelected(filterId);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && isFiltersGridShown() && filtersMode) {
            setFiltersMode(false);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}

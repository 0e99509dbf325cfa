/*
 * Shows a tab's photo paths as a grid of square thumbnails and tracks two kinds of highlight: a
 * multi-selection kept in selectionMap and a single selectedPath that subclasses set. The grid
 * stays empty until loadContent or the first refresh sets loaded, because the adapter reports zero
 * items before then. Taps and long presses both go through toggleSelection, which updates the map,
 * tells a MenuButtonsListener activity to show or hide its buttons, and redraws. updateList,
 * clearSelection and applyChanges change the same state and also redraw through notifyChanged.
 */
package com.ixlevia.photostudio.main;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.ixlevia.photostudio.core.PSApplication;
import com.ixlevia.photostudiofd.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A start screen tab showing photos in a grid of square cells. A long press starts a multi-selection
 * (the activity then shows its collage and picture-frames buttons); while it lasts a tap toggles a
 * photo. Otherwise a tap goes to onItemTap of the tab.
 */
public abstract class StartScreenTabFragment extends Fragment implements RefreshableFragment {
    /**
     * Static, so every tab shares it. Each onCreateView overwrites it with the current screen
     * width divided by the column count.
     */
    private static int itemSize;

    /**
     * Holds String paths. The constructor copies the given list, so later changes to the caller's
     * list do not reach the grid.
     */
    protected List paths = new ArrayList();
    /**
     * Only the keys matter, since every value is Boolean.TRUE. An empty map means no
     * multi-selection is active, and the click listener uses that to choose between toggling and
     * onItemTap.
     */
    private final Map selectionMap = new HashMap();
    protected String selectedPath;
    private boolean loaded;
    private GridView grid;
    private PhotoAdapter adapter;

    public StartScreenTabFragment() {
    }

    public StartScreenTabFragment(List paths) {
        if (paths != null) {
            this.paths = new ArrayList(paths);
        }
    }

    /** Width (= height) of one grid cell in px, as last laid out. */
    public static int getItemSize() {
        return itemSize;
    }

    /** The selection buttons slide in and out; their animations need Honeycomb. */
    public static boolean isAnimationEnabled() {
        return PSApplication.isHoneycombOrLater();
    }

    /** A tap outside a multi-selection. */
    protected abstract void onItemTap(String path);

    private int getColumns() {
        return PSApplication.isLandscape() ? getResources().getInteger(R.integer.start_screen_columns_count_landscape)
                : getResources().getInteger(R.integer.start_screen_columns_count_portrait);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        grid = (GridView) inflater.inflate(R.layout.start_screen_grid, container, false);
        final int columns = getColumns();
        grid.setNumColumns(columns);
        // Example: a 720 px wide screen with 3 columns gives 240 px cells. getView uses this value
        // for both width and height, so the cells are square.
        itemSize = PSApplication.getScreenSize(getActivity())[0] / columns;
        adapter = new PhotoAdapter();
        grid.setAdapter(adapter);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String path = (String) paths.get(position);
                // Once a long press has put a path in the map, ordinary taps keep toggling until
                // the map is empty again.
                if (!selectionMap.isEmpty()) {
                    toggleSelection(path);
                } else {
                    onItemTap(path);
                }
            }
        });
        grid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                toggleSelection((String) paths.get(position));
                // Returning true consumes the long press, so the click listener does not also fire
                // for it.
                return true;
            }
        });
        return grid;
    }

    /**
     * Adds the path if it is absent and removes it if present. Adding the first path starts a
     * multi-selection, and removing the last one ends it and hides the buttons.
     */
    private void toggleSelection(String path) {
        if (selectionMap.containsKey(path)) {
            selectionMap.remove(path);
        } else {
            selectionMap.put(path, Boolean.TRUE);
        }
        // An activity that is not a MenuButtonsListener, or a null activity, gets no button
        // update.
        if (getActivity() instanceof MenuButtonsListener) {
            if (selectionMap.isEmpty()) {
                ((MenuButtonsListener) getActivity()).hideMenuButtons();
            } else {
                ((MenuButtonsListener) getActivity()).showMenuButtons();
            }
        }
        notifyChanged();
    }

    /** Shows the photos; until then the tab stays empty. */
    public void loadContent() throws IOException {
        // Setting loaded makes getCount return paths.size(), so the redraw shows whatever paths
        // already holds.
        loaded = true;
        notifyChanged();
    }

    @Override
    public void refresh() {
        // The first refresh loads the content; later refreshes only prune paths whose files no
        // longer exist.
        if (!loaded) {
            try {
                loadContent();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            updateList();
        }
    }

    /** Drops the photos whose files are gone. */
    public void updateList() {
        // Walks backwards so that removing index i does not shift the indexes still to be checked.
        // It also drops the selection entry, so a deleted file does not stay selected.
        for (int i = paths.size() - 1; i >= 0; i--) {
            if (!new File((String) paths.get(i)).exists()) {
                selectionMap.remove(paths.get(i));
                paths.remove(i);
            }
        }
        notifyChanged();
    }

    /**
     * Skips the redraw when onCreateView has not run yet and there is no adapter.
     */
    protected final void notifyChanged() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Bottom of the cell at index, in px from the top of the grid, or 0 when there is no such cell.
     */
    public int getItemBottom(int index, int itemSize) {
        if (!loaded || index >= paths.size()) {
            return 0;
        }
        // The row is index / columns, and the bottom is (row + 1) cells down. With 3 columns and
        // 240 px cells, index 4 is in row 1 and its bottom is 480 px. The column count is read
        // again here, so it follows the current orientation.
        return (index / getColumns() + 1) * itemSize;
    }

    public String getSelectedPath() {
        return selectedPath;
    }

    /**
     * Returns the live map, not a copy, so a caller's changes show on the next redraw.
     */
    public Map getSelectionMap() {
        return selectionMap;
    }

    public void clearSelection() {
        selectedPath = null;
        selectionMap.clear();
        notifyChanged();
    }

    /** Ends a multi-selection; true if there was one. */
    public boolean applyChanges() {
        // Unlike clearSelection, this leaves selectedPath as it is.
        if (selectionMap.isEmpty()) {
            return false;
        }
        selectionMap.clear();
        notifyChanged();
        return true;
    }

    /**
     * The first decode reads only the bounds. The loop then doubles the sample while the shorter
     * side, halved once more, still reaches size. Example: a 3000x2000 photo with 240 px cells
     * gives 2000/2=1000, /4=500 and /8=250, all at least 240, while /16=125 is not, so the sample
     * is 8. A size of 0 keeps sample 1.
     */
    private static Bitmap decodeThumbnail(String path, int size) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sample = 1;
        while (size > 0 && Math.min(options.outWidth, options.outHeight) / (sample * 2) >= size) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, options);
    }

    private class PhotoAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // Returns zero before loading, so the grid is empty even if the constructor was given
            // paths.
            return loaded ? paths.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return paths.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            // Layout params are set only on newly inflated views. Recycled views keep the cell
            // size they were made with.
            if (view == null) {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.start_screen_grid_item, parent, false);
                view.setLayoutParams(new GridView.LayoutParams(itemSize, itemSize));
            }
            String path = (String) paths.get(position);
            ((ImageView) view.findViewById(R.id.photo_image)).setImageBitmap(decodeThumbnail(path, itemSize));
            // A cell is marked when its path is in the multi-selection or equals the single
            // selectedPath.
            boolean selected = selectionMap.containsKey(path) || path.equals(selectedPath);
            view.findViewById(R.id.photo_selection).setVisibility(selected ? View.VISIBLE : View.GONE);
            return view;
        }
    }
}

/*
 * Supplies the store list with one row per category, built once at construction from PackManager's
 * effect, frame, texture, sticker and font id lists, in that order. getView reuses row views and
 * keeps their CategoryHolder in the view tag. It fills at most itemsPerRow tiles from the start of
 * each category's sorted items and gives each shown PackageState a reference to the tile that
 * draws it. The image cache, download listener and installer are handed to every tile on each
 * bind. findVisibleById searches only those leading items; findById searches all of them.
 */
package com.ixlevia.photostudio.main.store;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.ixlevia.photostudio.core.PSApplication;
import com.ixlevia.photostudio.data.AddOnPack;
import com.ixlevia.photostudio.utils.PackManager;
import com.ixlevia.photostudio.utils.SettingsStore;
import com.ixlevia.photostudio.visual.AddOnsSwipeyTabsActivity;
import com.ixlevia.photostudio.visual.components.AddOnItem;
import com.ixlevia.photostudio.visual.components.AddOnItemListener;
import com.ixlevia.photostudio.visual.components.OnZoomChangedListener;
import com.ixlevia.photostudio.visual.components.PackageState;
import com.ixlevia.photostudiofd.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public final class StoreCategoryAdapter extends ArrayAdapter<StoreCategory> {
    /**
     * Fixed once when the class loads: 4 tiles per row on large screens, otherwise 3.
     * CategoryHolder uses the same value to size its tile array.
     */
    static final int itemsPerRow = (PSApplication.isLargeScreen()) ? 4 : 3;
    private final LayoutInflater inflater;
    private final SettingsStore imageCache;
    private final OnZoomChangedListener downloadListener;
    private final AddOnItemListener installer;

    public StoreCategoryAdapter(Context context, OnZoomChangedListener downloadListener, AddOnItemListener installer) {
        super(context, R.layout.store_raw, createCategories(context));
        inflater = LayoutInflater.from(context);
        imageCache = new SettingsStore(context);
        this.downloadListener = downloadListener;
        this.installer = installer;
    }

    private static List<StoreCategory> createCategories(Context context) {
        List<StoreCategory> categories = new ArrayList<StoreCategory>();
        // The last argument is kept as the category's position and later sent as the packtype
        // extra. It is independent of the row order set by these calls.
        categories.add(createCategory(context, PackManager.effectIds, R.string.effects, 400));
        categories.add(createCategory(context, PackManager.frameIds, R.string.frames, 200));
        categories.add(createCategory(context, PackManager.textureIds, R.string.texture, 300));
        categories.add(createCategory(context, PackManager.stickerIds, R.string.stickers, 100));
        categories.add(createCategory(context, PackManager.fontIds, R.string.font, 500));
        return categories;
    }

    private static StoreCategory createCategory(Context context, int[] packIds, int titleResId, int position) {
        // Each pack is wrapped in a PackageState, the type that StoreCategory's comparator and
        // getView both cast to.
        Vector<AddOnPack> packs = PackManager.getInstance().getPacks(packIds);
        Vector<AddOnItem> items = new Vector<AddOnItem>();

        for (AddOnPack pack : packs) {
            items.add(new PackageState(pack));
        }

        final String title = context.getString(titleResId);
        return new StoreCategory(items, title, position);
    }

    public AddOnItem findVisibleById(int id) {
        for (int i = 0; i < getCount(); i++) {
            StoreCategory category = getItem(i);
            // Only the first itemsPerRow sorted items are drawn in a row, so on a 3-per-row screen
            // an item at index 3 or later is not found here. The first match wins, and null means
            // no visible item has the id.
            for (int j = 0; j < Math.min(itemsPerRow, category.getItems().size()); j++) {
                AddOnItem item = category.getItems().get(j);
                if (item.getPack().getId() == id) {
                    return item;
                }
            }
        }
        return null;
    }

    public AddOnItem findById(int id) {
        for (int i = 0; i < getCount(); i++) {
            StoreCategory category = getItem(i);
            for (AddOnItem item : category.getItems()) {
                if (item.getPack().getId() == id) {
                    return item;
                }
            }
        }
        return null;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent){
        View v = convertView;
        CategoryHolder holder;
        if (v == null) {
            v = inflater.inflate(R.layout.store_raw, parent, false);
        }

        // Checked separately from the null test, so any row view without a holder gets one before
        // the cast below.
        if (v.getTag() == null) {
            v.setTag(new CategoryHolder((ViewGroup) v));
        }

        holder = (CategoryHolder) v.getTag();

        final StoreCategory item = getItem(position);
        holder.title.setText(item.getTitle());
        // The listener is replaced on every bind so a recycled row opens the category it now
        // shows, not the one it showed before.
        holder.moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), AddOnsSwipeyTabsActivity.class);
                intent.putExtra("packtype", item.getPosition());
                intent.putExtra("is_show_initial_dialog", false);
                getContext().startActivity(intent);
            }
        });
        for (int i = 0; i < itemsPerRow; i++) {
            StorePackageView packView = holder.packageViews[i];
            // A category with 2 items on a 3-per-row screen shows tiles 0 and 1 and hides tile 2
            // with GONE.
            if (item.getItems().size() > i) {
                PackageState pack = (PackageState) item.getItems().get(i);
                packView.setVisibility(View.VISIBLE);

                packView.bind(pack, imageCache, downloadListener, installer);
                pack.setPackageView(packView);
            } else {
                packView.setVisibility(View.GONE);
            }
        }

        return v;
    }
}

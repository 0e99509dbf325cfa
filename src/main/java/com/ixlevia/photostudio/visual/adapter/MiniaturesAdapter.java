/*
 * Feeds a horizontal strip of pack miniatures, and loadCategory must run before the list reads it.
 * It picks a display type for the pack id and loads the pack's contents. Sticker packs fill
 * clipartItems; other packs fill items from the clipart, frame or texture managers. The count,
 * item and id methods read whichever vector the type selects. getView inflates or reuses a row,
 * finds its CustomElementView, stamps it with the type and item id, and hands it to the loader for
 * that type.
 */
package com.ixlevia.photostudio.visual.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ixlevia.cliparts.data.ClipartItem;
import com.ixlevia.cliparts.loader.ClipartLoader;
import com.ixlevia.photostudio.data.AdapterItem;
import com.ixlevia.photostudio.utils.BackgroundManager;
import com.ixlevia.photostudio.utils.ClipartManager;
import com.ixlevia.photostudio.utils.EffectMiniatureLoader;
import com.ixlevia.photostudio.utils.FrameManager;
import com.ixlevia.photostudio.utils.PackManager;
import com.ixlevia.photostudio.visual.components.CustomElementView;
import com.ixlevia.photostudiofd.R;
import com.ixlevia.picframes.utils.FrameManager2;
import com.ixlevia.picframes.texture.TextureManager;

import java.util.Vector;

public final class MiniaturesAdapter extends BaseAdapter {
    /**
     * Entries for every non-clipart type; getItemId casts them to AdapterItem.
     */
    private Vector items;
    private Vector clipartItems;
    /**
     * One of the TYPE_ constants, or 0 until loadCategory finds a match; getView has no branch for
     * 0, so such rows get no loader.
     */
    private int type;

    public static int TYPE_TEXTURE = 1;
    public static int TYPE_BACKGROUND = 2;
    public static int TYPE_FRAME = 3;
    public static int TYPE_CLIPART = 4;

    public MiniaturesAdapter() {
        items = new Vector();
        clipartItems = new Vector();
    }

    /**
     * Detects the miniature type of the pack and loads its items.
     * 
     * @param packId The pack id.
     */
    public final void loadCategory(int packId) {
        // the first id list that contains the pack decides the type
        search:
        {
            // The first list containing the id sets the type. If the id is in none of them, type
            // keeps its value from the previous call.
            for (int i = 0; i < PackManager.frameIds.length; i++) {
                if (packId == PackManager.frameIds[i]) {
                    type = TYPE_BACKGROUND;
                    break search;
                }
            }
            for (int i = 0; i < PackManager.textureIds.length; i++) {
                if (packId == PackManager.textureIds[i]) {
                    type = TYPE_FRAME;
                    break search;
                }
            }
            for (int i = 0; i < PackManager.textureSubsetIds.length; i++) {
                if (packId == PackManager.textureSubsetIds[i]) {
                    type = TYPE_FRAME;
                    break search;
                }
            }

            for (int i = 0; i < PackManager.backgroundIds.length; i++) {
                if (packId == PackManager.backgroundIds[i]) {
                    type = TYPE_FRAME;
                    break search;
                }
            }

            for (int i = 0; i < PackManager.effectIds.length; i++) {
                if (packId == PackManager.effectIds[i]) {
                    type = TYPE_TEXTURE;
                    break search;
                }
            }

            for (int i = 0; i < PackManager.stickerIds.length; i++) {
                if (packId == PackManager.stickerIds[i]) {
                    type = TYPE_CLIPART;
                    break search;
                }
            }
        }

        // The item source is chosen by PackManager's predicates, separately from the id lists
        // above. Only the vector for the matched kind is replaced, and the other keeps what an
        // earlier pack loaded. A pack matching no predicate leaves both vectors unchanged.
        if (PackManager.isFramePack(packId)) {
            items = ClipartManager.getInstance().getPackItems(packId);
        } else if (PackManager.isEffectPack(packId)) {
            items = FrameManager.getInstance().getPackItems(packId);
        } else if (PackManager.isTexturePack(packId) || PackManager.isBackgroundPack(packId)) {
            items = TextureManager.getInstance().getPackTextures(packId);
        } else if (PackManager.isStickerPack(packId)) {
            clipartItems = com.ixlevia.cliparts.utils.ClipartManager.getInstance().getPackCliparts(packId);
        }
    }

    public final int getCount() {
        // For TYPE_CLIPART all three item methods read clipartItems; every other type, including
        // 0, reads items.
        return type == TYPE_CLIPART ? clipartItems.size() : items.size();
    }

    public final Object getItem(int position) {
        return type == TYPE_CLIPART ? clipartItems.elementAt(position) : items.elementAt(position);
    }

    public final long getItemId(int position) {
        // Both branches return the element's own id rather than its position, and getView reuses
        // it as the view id of the row and the image.
        return type == TYPE_CLIPART ? (long) ((ClipartItem) clipartItems.elementAt(position)).getId()
                : ((AdapterItem) items.elementAt(position)).getId();
    }

    public final View getView(int position, View v, ViewGroup parent) {
        View itemRoot;
        ImageView itemView;
        // Rows built here are tagged with the layout id. Any other convertView, or none, leads to
        // a freshly inflated row.
        Object tag = v != null ? v.getTag() : null;
        if (tag instanceof Integer && (Integer) tag == R.id.horizontal_list_miniatures_view) {
            itemRoot = v;
            itemView = null;
        } else {
            // Inflated without a parent, so the root's layout attributes are not resolved against
            // the list.
            itemRoot = LayoutInflater.from(parent.getContext()).inflate(R.layout.horizontal_list_view_item, null);
            itemView = (ImageView) itemRoot.findViewById(R.id.custom_element_image);
        }
        itemRoot.setId((int) getItemId(position));
        itemRoot.setTag(R.id.horizontal_list_miniatures_view);
        if (itemView == null) {
            // a reused row: look up its element view among the children
            LinearLayout layout = (LinearLayout) itemRoot;
            // Only direct children are searched, and the first CustomElementView found is used.
            int childCount = layout.getChildCount();
            for (int i = 0; i < childCount; i++) {
                if (layout.getChildAt(i) instanceof CustomElementView) {
                    itemView = (ImageView) layout.getChildAt(i);
                    break;
                }
            }
        }
        itemView.setVisibility(View.VISIBLE);
        // Each bind starts from a visible view showing the placeholder, so a reused row drops the
        // previous item's miniature before the loader is called.
        itemView.setImageResource(R.drawable.filter_empty);
        itemView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        itemView.setId((int) getItemId(position));
        
        // The numbers passed to setType equal the TYPE_ constants: texture 1, background 2, frame
        // 3, clipart 4. resetState is called only after the type is set.
        if (type == TYPE_TEXTURE) {
            ((CustomElementView) itemView).setType(1);
        } else if (type == TYPE_BACKGROUND) {
            ((CustomElementView) itemView).setType(2);
        } else if (type == TYPE_CLIPART) {
            ((CustomElementView) itemView).setType(4);
        } else if (type == TYPE_FRAME) {
            ((CustomElementView) itemView).setType(3);
        }
        ((CustomElementView) itemView).resetState();
        
        if (type == TYPE_BACKGROUND) {
            BackgroundManager.getInstance().loadMiniature(itemView);
        } else if (type == TYPE_TEXTURE) {
            EffectMiniatureLoader.getInstance().requestMiniature(itemView);
        } else if (type == TYPE_FRAME) {
            // The frame loader takes the id explicitly; it is the item id set on the view just
            // above.
            FrameManager2.getInstance().loadMiniature(itemView.getId(), itemView);
        } else if (type == TYPE_CLIPART) {
            ClipartLoader.getInstance().loadMiniature(itemView);
            // Clipart rows are also bound to the loader after their miniature is requested.
            ClipartLoader.getInstance().bind((CustomElementView) itemView);
        }
        return itemRoot;
    }
}

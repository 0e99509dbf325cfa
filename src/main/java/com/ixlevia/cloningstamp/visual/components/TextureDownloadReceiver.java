/*
 * Receives pack download broadcasts for the TexturePanel that registered it and updates that
 * panel's add-on tiles. Each broadcast carries a code, a pack id and a data value. Codes 1 and 2
 * update the tile's progress. Code 3 removes the tile and reloads the current category scrolled to
 * the pack's first texture. Code 4 removes the tile and reloads without a scroll target. Nothing
 * happens while the panel has no adapter; a pack with no tile only refreshes the adapter.
 */
package com.ixlevia.cloningstamp.visual.components;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.ixlevia.photostudiofd.R;
import com.ixlevia.photostudio.visual.components.CustomAddOnElementView;
import com.ixlevia.picframes.texture.TextureManager;

final class TextureDownloadReceiver extends BroadcastReceiver {
    final TexturePanel owner;

    TextureDownloadReceiver(TexturePanel texturePanel) {
        owner = texturePanel;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        // All three values are read as ints from the intent extras, so a missing key reads as 0,
        // which matches none of the codes below.
        int code = intent.getExtras().getInt("INTERNAL_CODE_KEY");
        int packId = intent.getExtras().getInt("INTERNAL_CODE_PACK_ID");
        int data = intent.getExtras().getInt("INTERNAL_CODE_DATA");

        if (owner.adapter != null) {
            CustomAddOnElementView elem = owner.adapter.getAddOnView(packId);
            if (elem != null) {
                // Codes 1 and 2 mark the tile as downloading and set its progress from data.
                if (code == 1 || code == 2) {
                    elem.setDownloading(true);
                    owner.adapter.notifyDataSetChanged();
                    elem.setProgress(data);
                }
                if (code == 3) {
                    elem.setDownloading(false);
                    owner.adapter.removeAddOn(packId);

                    // The list is rebuilt only while a thumbnail view and the category bar are on
                    // screen; otherwise the removed tile is enough until the next show.
                    if ((owner.gridView.getVisibility() == View.VISIBLE || owner.horizontalList.getVisibility() == View.VISIBLE) &&
                            owner.categoriesLayout.getVisibility() == View.VISIBLE) {

                        int[] range;
                        if (owner.getSelectedCategoryId() == R.id.menu_category_texture) {
                            // The first entry of the pack's range goes to showItems as its i,
                            // which turns it into a list offset through findInsertPosition.
                            range = TextureManager.getInstance().getPackRange(packId);
                            owner.showTextureList(range[0]);
                        } else if (owner.getSelectedCategoryId() == R.id.menu_category_browse) {
                            range = TextureManager.getInstance().getPackRange(packId);
                            owner.showTextures(false, range[0]);
                        }
                    }
                }
                // Same removal as code 3, but -1 tells showItems to keep the offset of the current
                // selection.
                if (code == 4) {
                    elem.setDownloading(false);
                    owner.adapter.removeAddOn(packId);
                    if ((owner.gridView.getVisibility() == View.VISIBLE || owner.horizontalList.getVisibility() == View.VISIBLE)
                            && owner.categoriesLayout.getVisibility() == View.VISIBLE) {

                        if (owner.getSelectedCategoryId() == R.id.menu_category_texture) {
                            owner.showTextureList(-1);
                        } else if (owner.getSelectedCategoryId() == R.id.menu_category_browse) {
                            owner.showTextures(false, -1);
                        }
                    }
                }
            } else {
                // The pack has no tile in this adapter, so only a redraw is requested.
                owner.adapter.notifyDataSetChanged();
            }
        }
    }
}

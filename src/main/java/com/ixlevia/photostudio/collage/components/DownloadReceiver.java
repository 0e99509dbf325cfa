/*
 * Each broadcast carries three int extras: code, pack id and data. The matching add-on view in the
 * owner's adapter is updated from them. When a download ends while the grid is visible, the grid
 * is rebuilt for whichever menu category is active.
 */
package com.ixlevia.photostudio.collage.components;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.ixlevia.photostudio.visual.components.CustomAddOnElementView;
import com.ixlevia.picframes.texture.TextureManager;
import com.ixlevia.photostudiofd.R;

/**
 * Relays download-service broadcasts into the owner's grid. Codes 1 and 2 mark the pack
 * downloading and set its progress, 3 and 4 end it.
 */
final class DownloadReceiver extends BroadcastReceiver {
  final TexturePanel owner;

  DownloadReceiver(TexturePanel owner) {
    this.owner = owner;
  }

  @Override
  public final void onReceive(Context context, Intent intent) {
    int code = intent.getExtras().getInt("INTERNAL_CODE_KEY");
    int packId = intent.getExtras().getInt("INTERNAL_CODE_PACK_ID");
    int data = intent.getExtras().getInt("INTERNAL_CODE_DATA");
    // Broadcasts that arrive before the panel has built any adapter are dropped.
    if (owner.adapter != null) {
      CustomAddOnElementView elem = owner.adapter.getAddOnView(packId);
      if (elem != null) {
        if (code == 1 || code == 2) {
          elem.setDownloading(true);
          owner.adapter.notifyDataSetChanged();
          elem.setProgress(data);
        }

        // download finished: show the first texture of the new pack
        if (code == 3) {
          elem.setDownloading(false);
          owner.adapter.removeAddOn(packId);
          if (owner.gridView.getVisibility() == View.VISIBLE) {
            if (owner.activity.getSelectedCategoryId() == R.id.menu_category_texture) {
              // The first id in the pack's range becomes the restore position, so the grid is
              // placed where the new pack was inserted.
              owner.showFrames(TextureManager.getInstance().getPackRange(packId)[0]);
            } else if (owner.activity.getSelectedCategoryId() == R.id.menu_category_browse) {
              owner.showPicker(false, TextureManager.getInstance().getPackRange(packId)[0]);
            }
          }
        }

        // Same cleanup as code 3, but the grid is rebuilt with no restore position (-1).
        if (code == 4) {
          elem.setDownloading(false);
          owner.adapter.removeAddOn(packId);
          if (owner.gridView.getVisibility() == View.VISIBLE) {
            if (owner.activity.getSelectedCategoryId() == R.id.menu_category_texture) {
              owner.showFrames(-1);
            } else if (owner.activity.getSelectedCategoryId() == R.id.menu_category_browse) {
              owner.showPicker(false, -1);
            }
          }
        }
      } else {
        // For a pack with no add-on view, the grid is only refreshed.
        owner.adapter.notifyDataSetChanged();
      }
    }
  }
}

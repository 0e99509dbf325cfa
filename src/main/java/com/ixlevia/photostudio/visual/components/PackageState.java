/*
 * Per-pack UI state for a store AddOnPack: download progress, downloading and uninstalling flags,
 * and an active bit. setProgress, setUninstalling, setDownloading and invalidate each call rebind
 * on the attached StorePackageView. setPackageView must therefore be called before any of them;
 * markActive does not touch the view.
 */
package com.ixlevia.photostudio.visual.components;

import com.ixlevia.photostudio.data.AddOnPack;
import com.ixlevia.photostudio.main.store.StorePackageView;

public final class PackageState implements AddOnItem {
    private int flags = 0;
    private int progress;
    private boolean selected;
    private boolean downloaded;
    private AddOnPack storePackage;
    private StorePackageView packageView;

    public PackageState(AddOnPack pack) {
        storePackage = pack;
    }

    public final AddOnPack getPack() {
        return storePackage;
    }

    public final void setProgress(int value) {
        progress = value;
        packageView.rebind();
    }

    public final void setPackageView(StorePackageView view) {
        packageView = view;
    }

    public final void setUninstalling(boolean value) {
        // Kept in the field named selected, which isUninstalling reads back.
        selected = value;
        packageView.rebind();
    }

    public final void setDownloading(boolean value) {
        // Kept in the field named downloaded, which isDownloading reads back.
        downloaded = value;
        packageView.rebind();
    }

    public final boolean isDownloading() {
        return downloaded;
    }

    public final boolean isUninstalling() {
        return selected;
    }

    public final int getProgress() {
      return progress;
    }

    public final void markActive() {
      // Assigns 1 to all flags instead of setting one bit, and nothing shown here clears it.
      flags = 1;
    }

    public final boolean isActive() {
        boolean active;
        // Only bit 0 is tested, so once markActive has run this returns true.
        if ((flags & 0x1) == 1) {
            active = true;
        } else {
            active = false;
        }
        return active;
    }

    public final void invalidate() {
      packageView.rebind();
    }
}

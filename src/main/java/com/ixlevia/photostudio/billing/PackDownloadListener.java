package com.ixlevia.photostudio.billing;

import com.ixlevia.photostudio.visual.components.AddOnItem;

/**
 * Callbacks for one add-on pack's purchase, download start, completion, cancellation and errors.
 */
public interface PackDownloadListener {
    public void onPackPurchased(AddOnItem packId);
    public void onPackError(int error, AddOnItem item);
    public void onPackDownloaded(AddOnItem item);
    public void onPackDownloadStarted(AddOnItem item);
    public void onPackDownloadCancelled(AddOnItem item);
}

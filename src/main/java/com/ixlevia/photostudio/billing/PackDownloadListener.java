package com.ixlevia.photostudio.billing;

import com.ixlevia.photostudio.visual.components.AddOnItem;

/**
 * Callbacks for one add-on pack's download: its start, progress, failure and completion (onPackPurchased), and its uninstall.
 */
public interface PackDownloadListener {
    public void onPackPurchased(AddOnItem item);
    public void onPackProgress(int percentage, AddOnItem item);
    public void onPackDownloadStarted(AddOnItem item);
    public void onPackDownloadFailed(AddOnItem item);
    public void onPackUninstalled(AddOnItem item);
}

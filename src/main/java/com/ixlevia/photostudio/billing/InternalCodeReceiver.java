/*
 * Receives broadcasts that carry an internal billing code, and turns those with code 4 into errors
 * on the AddOnPurchaseController it holds. Error number 1006 shows the not-enough-space message
 * and 1008 a generic download error. Any other number is reported with both pack ids and an
 * optional description.
 */
package com.ixlevia.photostudio.billing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.ixlevia.photostudiofd.R;

final class InternalCodeReceiver extends BroadcastReceiver {
    
    /**
     * Controller that gets every error this receiver raises; it is set once at construction.
     */
    final AddOnPurchaseController manager;

    private InternalCodeReceiver(AddOnPurchaseController manager) {
        this.manager = manager;
    }

    // Package-visible entry point; the extra argument is ignored.
    InternalCodeReceiver(AddOnPurchaseController manager, byte unused) {
        this(manager);
    }
    
    @Override
    public final void onReceive(Context context, Intent intent) {
        if (intent == null) {
            return;
        }
        Bundle extras = intent.getExtras();
        // Bundle.getInt gives 0 for a missing key, so a broadcast without INTERNAL_CODE_KEY is
        // ignored like any code other than 4.
        if (extras == null || intent.getExtras().getInt("INTERNAL_CODE_KEY") != 4) {
            return;
        }
        int vendorPackId = extras.getInt("INTERNAL_CODE_PACK_ID");
        int packId = extras.getInt("INTERNAL_CODE_PACK_ID");
        int errorCode = extras.getInt("INTERNAL_CODE_DATA");
        String errorDescription = null;
        if (extras.containsKey("INTERNAL_CODE_EXTRA")) {
            errorDescription = extras.getString("INTERNAL_CODE_EXTRA");
        }
        if (errorCode == 1006) {
            manager.showDownloadError(R.string.not_enough_space_error);
        } else if (errorCode == 1008) {
            manager.showDownloadError(R.string.some_download_error);
        } else {
            manager.reportRequestError(String.valueOf(errorCode), vendorPackId, packId, errorDescription);
        }
    }
    
}

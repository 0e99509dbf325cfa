/*
 * Broadcast receiver tied to one ClipartSwipeyTabsActivity: for every broadcast it calls that
 * activity's access$400 helper with the activity itself, ignoring the received context and intent.
 */
package com.ixlevia.cliparts.visual;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class ClipartSwipeyTabsReceiver extends BroadcastReceiver {
	/**
	 * Set once at construction; each received broadcast is forwarded to this activity.
	 */
	final ClipartSwipeyTabsActivity activity;
	
    private ClipartSwipeyTabsReceiver(ClipartSwipeyTabsActivity clipartSwipeyTabsActivity) {
		this.activity = clipartSwipeyTabsActivity;
	}

    ClipartSwipeyTabsReceiver(ClipartSwipeyTabsActivity clipartSwipeyTabsActivity, byte ignored) {
		this(clipartSwipeyTabsActivity);
	}

	@Override
    public final void onReceive(Context context, Intent intent) {    		    	
    	ClipartSwipeyTabsActivity.access$400(activity);        	
    }
}

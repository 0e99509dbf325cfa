/*
 * Popup menu handler that passes the clicked item to CollageActivity.access$500. It returns false,
 * so the click is not reported as consumed.
 */
package com.ixlevia.photostudio.collage;

import android.view.MenuItem;
import android.widget.PopupMenu;

final class CollageActivity$23 implements PopupMenu.OnMenuItemClickListener {
	final CollageActivity activity;
	
	CollageActivity$23(CollageActivity activity){
		this.activity = activity;
	}
	
    @Override
    public final boolean onMenuItemClick(final MenuItem item) {
       CollageActivity.access$500(activity, item);
        return false;
    }
}

/*
 * Media scan completion callback for the collage activity; it ignores the reported path and URI.
 */
package com.ixlevia.photostudio.collage;

import android.media.MediaScannerConnection;
import android.net.Uri;

final class CollageActivity$8 implements MediaScannerConnection.OnScanCompletedListener {
	final CollageActivity activity;
	
	CollageActivity$8(CollageActivity activity){
		this.activity = activity;
	}
	
	 @Override
	public final void onScanCompleted(String path, Uri uri) {
     }
}

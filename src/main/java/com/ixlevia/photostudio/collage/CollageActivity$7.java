/*
 * Background job that saves the collage or its texture to a temporary image file. Background and
 * big texture ids save the texture bitmap itself, and any other id renders the whole layout. The
 * saved path goes into the static CollageActivity.tempFilePath. The follow-up in
 * CollageActivity$7$1 is posted to the UI thread in every outcome.
 */
package com.ixlevia.photostudio.collage;

import android.graphics.Bitmap;
import android.util.Log;

import com.ixlevia.photostudio.utils.FileIOTools;
import com.ixlevia.picframes.texture.TextureManager;

final class CollageActivity$7 implements Runnable {
    final CollageActivity activity;
    private final int textureId;

    CollageActivity$7(CollageActivity activity, int textureId) {
        this.activity = activity;
        this.textureId = textureId;
    }

    @Override
    public final void run() {
        try {
            Bitmap temp = null;
            if  (TextureManager.isBackground(textureId) || TextureManager.isBigTexture(textureId)) {

                temp = TextureManager.getInstance().getBitmap(textureId);
            } else {
                temp = activity.draggableLayout.renderToBitmap();
            }
            if (temp != null) {

                CollageActivity.access$3400();
                CollageActivity.tempFilePath = FileIOTools.save2file(temp, null, activity, false,false);
                temp.recycle();
            }
        } catch (Exception e) {
            Log.e("CollageActivity", "Saving collage failed", e);
            // A failed save leaves no path, so the follow-up opens nothing.
            CollageActivity.tempFilePath = null;
        } finally {
            activity.draggableLayout.post(new CollageActivity$7$1(this));
        }
    }

}

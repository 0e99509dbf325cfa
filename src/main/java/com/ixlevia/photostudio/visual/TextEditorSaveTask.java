/*
 * Commits a text edit off the UI thread. If the editor's text cookie holds any text, it renders
 * the text into the editor bitmap, records the result in history, hands the bitmap and pixels to
 * the app and saves the cookie. Afterwards, on the UI thread, it releases the editor view,
 * dismisses the menu and finishes the activity, whether or not anything was saved.
 */
package com.ixlevia.photostudio.visual;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.ixlevia.photostudio.data.ActionOperation;
import com.ixlevia.photostudio.data.TextCookie;
import com.ixlevia.photostudio.utils.TextCookieStore;
import com.ixlevia.photostudio.utils.history.HistoryManager;

final class TextEditorSaveTask extends AsyncTask {
    final TextEditorActivity editorActivity;

    private TextEditorSaveTask(final TextEditorActivity editorActivity2) {
        this.editorActivity = editorActivity2;
    }

    TextEditorSaveTask(final TextEditorActivity editorActivity2, byte unused) {
        this(editorActivity2);
    }

    @Override
    protected final Object doInBackground(Object... params) {
        TextCookie cookie = (TextCookie) this.editorActivity.editorView.getCookie();
        if (cookie.getText().length() != 0) {
            ActionOperation op = new ActionOperation(16, cookie);
            int[] pixels = this.editorActivity.editorView.updateMatrix();
            Bitmap tmp = this.editorActivity.editorView.getBitmap();
            // setPixels copies width × height values, so the array from updateMatrix must hold at
            // least that many.
            tmp.setPixels(pixels, 0, tmp.getWidth(), 0, 0, tmp.getWidth(), tmp.getHeight());
            HistoryManager.getInstance().addOperation(op, tmp);
            this.editorActivity.app.setBitmap(tmp, pixels);
            TextCookieStore.getInstance().saveCookie(cookie);
        }
        return null;
    }

    @Override
    protected final void onPostExecute(Object result) {
        // Release comes only here, after doInBackground has finished reading editorView.
        this.editorActivity.editorView.release();
        this.editorActivity.editorMenuHelper.dismiss();
        this.editorActivity.finish();
    }
}

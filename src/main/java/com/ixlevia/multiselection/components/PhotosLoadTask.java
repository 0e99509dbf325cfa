/*
 * Runs the given component's folder picture loading on the AsyncTask background thread, then
 * refreshes the component's fragment on the UI thread once loading returns.
 */
package com.ixlevia.multiselection.components;

import android.os.AsyncTask;

final class PhotosLoadTask extends AsyncTask {
    final SelectPhotosComponent component;
    
	PhotosLoadTask(SelectPhotosComponent component) {
		this.component = component;
	}

	@Override
	protected final Object doInBackground(Object... params) {
		component.loadFolderPictures();
		return null;
	}
    
	@Override
	protected final void onPostExecute(Object result) {
		super.onPostExecute((Void) result);
		component.refreshFragment();
	}
    
    @Override
    protected final void onPreExecute() {
        super.onPreExecute();
    }
}

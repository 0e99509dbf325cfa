package com.ixlevia.photostudio.visual;

/**
 * Base of the editors whose unsaved changes are kept through the "save changes?" dialog: saving
 * there is the editor's own apply button.
 */
public class BaseOperationsActivity extends EditorBaseActivity {

	public void onSavePhotoClick() {
		onClick(findViewById(com.ixlevia.photostudiofd.R.id.bottom_bar_apply_button));
	}
}

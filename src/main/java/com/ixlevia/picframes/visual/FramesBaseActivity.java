package com.ixlevia.picframes.visual;

import android.app.Activity;
import android.view.View;

/**
 * Base of the picframes screens.
 */
public abstract class FramesBaseActivity extends Activity {

	/**
	 * Detaches the view tree before the activity goes away; subclasses do the walk.
	 */
	protected void recycleViewTree(View view) {
	}
}

package com.ixlevia.photostudio.visual;

import android.os.Bundle;

import com.ixlevia.photostudio.algorithm.NdkFilterTask;

/**
 * Auto levels (operation 100): the levels of the whole photo are stretched at once on opening;
 * apply keeps them.
 */
public class EditorAutoLevelsActivity extends EditorBaseOperationsActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		operation = 100;
		super.onCreate(savedInstanceState);
		applyFilter();
	}

	@Override
	protected void createBottomBar() {
		bottomBar.addSpacer();
		bottomBar.addApplyButton();
	}

	@Override
	protected boolean hasChange() {
		return true;
	}

	@Override
	protected Object getOperationData() {
		return null;
	}

	@Override
	protected void startFilter(Object data, int[] pixels, int w, int h) {
		algorithm = new NdkFilterTask(pixels, this, w, h, -10, null);
		algorithm.start();
	}
}

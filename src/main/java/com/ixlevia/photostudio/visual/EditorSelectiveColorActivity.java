package com.ixlevia.photostudio.visual;

import android.graphics.Bitmap;
import android.os.Bundle;

import com.ixlevia.photostudio.algorithm.NdkFilterTask;
import com.ixlevia.photostudio.core.PSApplication;
import com.ixlevia.photostudio.visual.components.ActionCallback;
import com.ixlevia.photostudiofd.R;

/**
 * Selective colour (operation 15 with filter -12): the circle keeps its colour and the rest of
 * the photo turns grey; the slider sets how much colour the rest keeps (0..100). Recorded as
 * int[9] {x, y, w, h, pw, ph, 1, alpha, threshold}, the circle's square in preview pixels.
 */
public class EditorSelectiveColorActivity extends EditorBaseOperationsActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		operation = 15;
		super.onCreate(savedInstanceState);
		// operation 15 is shared with lens boost: the screen names itself
		toastMessage = getString(getAreaType() == 0 ? R.string.lens_boost : R.string.selective_color);
		selectionView.setMode(0);
		// previewed as soon as the circle has its place (first drawing)
		selectionView.setListener(new ActionCallback() {
			@Override
			public void onAction() {
				applyFilter();
			}
		});
	}

	@Override
	protected boolean hasChange() {
		return true;
	}

	/** 1 selective colour, 0 lens boost. */
	protected int getAreaType() {
		return 1;
	}

	@Override
	protected Object getOperationData() {
		Bitmap bitmap = PSApplication.getState().getBitmap();
		int pw = bitmap.getWidth();
		int ph = bitmap.getHeight();
		int r = (int) (selectionView.getRelativeRadius() * pw);
		int cx = (int) (selectionView.getRelativeX() * pw);
		int cy = (int) (selectionView.getRelativeY() * ph);
		int alpha = getAreaType() == 0 ? 0 : level + 50;
		return new int[] { cx - r, cy - r, 2 * r, 2 * r, pw, ph, getAreaType(), alpha, AREA_RANGE };
	}

	@Override
	protected void startFilter(Object data, int[] pixels, int w, int h) {
		int[] area = (int[]) data;
		float[] params = { (float) area[0] / area[4], (float) area[1] / area[5], (float) area[2] / area[4],
				(float) area[3] / area[5], area[8], area[7], 0 };
		algorithm = new NdkFilterTask(pixels, this, w, h, area[6] == 0 ? -11 : -12, params);
		algorithm.start();
	}
}

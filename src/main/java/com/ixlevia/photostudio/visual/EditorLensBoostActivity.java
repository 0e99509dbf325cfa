package com.ixlevia.photostudio.visual;

import android.graphics.Bitmap;

import com.ixlevia.photostudio.algorithm.AlgorithmCallback;
import com.ixlevia.photostudio.algorithm.NdkFilterTask;
import com.ixlevia.photostudio.data.ActionOperation;
import com.ixlevia.photostudio.utils.history.HistoryManager;

/**
 * Lens boost: the circle stays sharp and the rest of the photo is blurred (operation 15 with
 * filter -11); the slider darkens (or lightens) the corners like a lens (operation 26, filter
 * -100, level -50..50), recorded after the focus when it is not 0.
 */
public class EditorLensBoostActivity extends EditorSelectiveColorActivity {

	/** The preview after the focus blur, before the corners; and the level the corners had. */
	private int[] focusPixels;
	private int lastLevel;

	@Override
	protected int getAreaType() {
		return 0;
	}

	@Override
	protected void startFilter(Object data, final int[] pixels, final int w, final int h) {
		final int vignette = level;
		final AlgorithmCallback activity = this;
		int[] area = (int[]) data;
		float[] params = { (float) area[0] / area[4], (float) area[1] / area[5], (float) area[2] / area[4],
				(float) area[3] / area[5], area[8], 0 };
		algorithm = new NdkFilterTask(pixels, new AlgorithmCallback() {
			@Override
			public void onTextChanged(String text) {
			}

			@Override
			public void onSizesChanged(int[] result) {
				focusPixels = result.clone();
				lastLevel = vignette;
				if (vignette != 0) {
					// the corners on the same pixels, in the same worker
					new NdkFilterTask(result, activity, w, h, -100, new float[] { vignette }).run();
				} else {
					activity.onSizesChanged(result);
				}
			}
		}, w, h, -11, params);
		algorithm.start();
	}

	@Override
	protected void recordOperations(Bitmap result) {
		if (lastLevel == 0) {
			super.recordOperations(result);
			return;
		}
		Bitmap focus = Bitmap.createBitmap(focusPixels, result.getWidth(), result.getHeight(), Bitmap.Config.ARGB_8888);
		HistoryManager.getInstance().addOperation(new ActionOperation(15, lastData), focus);
		focus.recycle();
		HistoryManager.getInstance().addOperation(new ActionOperation(26, Integer.valueOf(lastLevel)), result);
	}
}

package com.ixlevia.photostudio.visual;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.ixlevia.photostudio.algorithm.NdkFilterTask;
import com.ixlevia.photostudio.core.PSApplication;
import com.ixlevia.photostudio.data.ActionOperation;
import com.ixlevia.photostudio.data.ColorSplashState;
import com.ixlevia.photostudio.utils.BitmapLoader;
import com.ixlevia.photostudio.utils.history.HistoryManager;
import com.ixlevia.photostudio.visual.components.BottomBar;
import com.ixlevia.photostudio.visual.components.CustomScrollBar;
import com.ixlevia.photostudio.visual.components.ScrollBarContainer;
import com.ixlevia.photostudio.visual.components.SelectionView;
import com.ixlevia.photostudiofd.R;

/**
 * One-slider tune screen, chosen by the extra "operation": 3 brightness, 4 contrast, 5 hue,
 * 6 saturation, 17 temperature, 101 sharpen, 103 blur. The slider previews the filter on the
 * photo's pixels; apply records the operation with the layout AlgorithmFactory replays.
 * Brightness and contrast can also work on an area: a circle or the band between two lines
 * (SelectionView), recorded as int[9] {x, y, w, h, pw, ph, type (0 circle, 1 lines), range, level}.
 */
public class EditorBaseOperationsActivity extends BaseOperationsActivity implements View.OnTouchListener {

	/** The soft edge of an area: the outer circle / lines lie at three times the radius (200%). */
	protected static final int AREA_RANGE = 200;

	protected int operation;
	protected int level;
	protected SelectionView selectionView;
	protected ScrollBarContainer scrollBar;
	/** The data of the last previewed filter, recorded on apply. */
	protected Object lastData;
	/** Whether the preview shows the current filter's result, and whether an apply waits for it. */
	private boolean resultShown, applyOnResult;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.base_operations_activity);

		operation = getIntent().getIntExtra("operation", operation);

		selectionView = (SelectionView) findViewById(R.id.mainImage);
		photoView = selectionView;
		photoView.setBitmap(BitmapLoader.prepare(PSApplication.getState().getBitmap()));
		selectionView.setOnTouchListener(this);

		bottomBar = (BottomBar) findViewById(R.id.configuration_component_layout);
		bottomBar.removeAllViews();
		createBottomBar();

		// only brightness and contrast have the area forms
		if (operation != 3 && operation != 4) {
			findViewById(R.id.selection_modes).setVisibility(View.GONE);
		}
		selectedMenuItem = (ImageView) findViewById(R.id.menu_item_base_selection);

		showToast = true;
		toastMessage = HistoryManager.getOperationName(operation);
	}

	protected void createBottomBar() {
		// blur opens at its left end, no blur; the others at the centre, no change
		scrollBar = bottomBar.addDefaultScrollBar(operation == 103 ? -50 : 0);
		bottomBar.addApplyButton();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bottom_bar_apply_button:
			// a chosen level is applied, when its result is shown; an untouched photo just closes
			if (hasChange()) {
				onEditorReset();
			} else {
				finish();
			}
			break;
		case R.id.menu_item_base_selection:
			selectMenuItem(v);
			selectionView.setMode(-1);
			applyFilter();
			break;
		case R.id.menu_item_round_selection:
			selectMenuItem(v);
			selectionView.setMode(0);
			applyFilter();
			break;
		case R.id.menu_item_line_selection:
			selectMenuItem(v);
			selectionView.setMode(1);
			applyFilter();
			break;
		case R.id.menu_item_line_vertical_selection:
			selectMenuItem(v);
			selectionView.setMode(1);
			selectionView.setDefaultRotation();
			applyFilter();
			break;
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// A moved area is previewed again when the finger is lifted; the view handles the touch.
		if (event.getAction() == MotionEvent.ACTION_UP && selectionView.getMode() != -1) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					applyFilter();
				}
			});
		}
		return false;
	}

	@Override
	public void onScrollBarChanged(CustomScrollBar customScrollBar) {
		level = (int) CustomScrollBar.getScaledValue(customScrollBar.getProgress(), operation);
		applyFilter();
	}

	/** Runs the filter of the current level (and area) on a copy of the photo's pixels. */
	protected void applyFilter() {
		if (algorithm != null) {
			algorithm.cancel();
		}
		resultShown = applyOnResult = false;
		if (!hasChange()) {
			// back at no change: the preview is the photo again and apply records nothing
			super.resetPhotoView();
			return;
		}
		lastData = getOperationData();
		ColorSplashState state = PSApplication.getState();
		startFilter(lastData, state.getPixels(), state.getBitmap().getWidth(), state.getBitmap().getHeight());
	}

	/** Level 0 (for blur: no blur) starts no filter. */
	protected boolean hasChange() {
		return level != 0;
	}

	/** The recorded data of the operation at the current level and area. */
	protected Object getOperationData() {
		switch (operation) {
		case 101:
			return new int[] { level };
		case 3:
		case 4:
			if (selectionView.getMode() != -1) {
				return getAreaData();
			}
		default:
			return Integer.valueOf(level);
		}
	}

	/** The area form in preview pixels: the inner circle's square, or the band between the lines. */
	private int[] getAreaData() {
		Bitmap bitmap = PSApplication.getState().getBitmap();
		int pw = bitmap.getWidth();
		int ph = bitmap.getHeight();
		int r = (int) (selectionView.getRelativeRadius() * pw);
		int cx = (int) (selectionView.getRelativeX() * pw);
		int cy = (int) (selectionView.getRelativeY() * ph);
		if (selectionView.getMode() == 0) {
			return new int[] { cx - r, cy - r, 2 * r, 2 * r, pw, ph, 0, AREA_RANGE, level };
		}
		int angle = Math.abs(selectionView.getRotationDegrees());
		if (angle >= 45 && angle <= 135) {
			// upright lines: a band across the width
			return new int[] { cx - r, 0, 2 * r, ph, pw, ph, 1, AREA_RANGE, level };
		}
		return new int[] { 0, cy - r, pw, 2 * r, pw, ph, 1, AREA_RANGE, level };
	}

	/** Starts the filter that AlgorithmFactory replays for the data, at preview size. */
	protected void startFilter(Object data, int[] pixels, int w, int h) {
		int filterId;
		float[] params;
		switch (operation) {
		case 3:
		case 4:
			if (data instanceof int[]) {
				int[] area = (int[]) data;
				filterId = operation == 3 ? -101 : -102;
				params = new float[] { area[8], area[0], area[1], area[2], area[3], area[7], area[6] == 0 ? 1 : 2 };
			} else {
				filterId = operation == 3 ? -1 : -2;
				params = new float[] { (Integer) data };
			}
			break;
		case 5:
			filterId = -4;
			params = new float[] { (Integer) data, 0 };
			break;
		case 6:
			filterId = -4;
			params = new float[] { 0, (Integer) data };
			break;
		case 17:
			filterId = -14;
			params = new float[] { (Integer) data };
			break;
		case 101:
			filterId = -13;
			params = new float[] { ((int[]) data)[0] };
			break;
		default:
			filterId = 27;
			params = new float[] { (Integer) data };
			break;
		}
		algorithm = new NdkFilterTask(pixels, this, w, h, filterId, params);
		algorithm.start();
	}

	@Override
	public void onSizesChanged(final int[] pixels) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				// a late result of a level the bar has left (for no change or another level) is not shown
				if (isFinishing() || !hasChange() || algorithm == null || pixels != algorithm.getSourcePixels()) {
					return;
				}
				photoView.showPreview(pixels);
				resultShown = true;
				if (applyOnResult) {
					onEditorReset();
				}
			}
		});
	}

	@Override
	protected void onEditorReset() {
		if (isFinishing()) {
			// applied already
			return;
		}
		if (!resultShown) {
			// the current filter's result is still on its way: it is applied when it is shown
			applyOnResult = true;
			return;
		}
		ColorSplashState state = PSApplication.getState();
		Bitmap result = photoView.getResultBitmap();
		recordOperations(result);
		state.setBitmap(result, algorithm.getSourcePixels());
		state.setModified(true);
		finish();
	}

	protected void recordOperations(Bitmap result) {
		HistoryManager.getInstance().addOperation(new ActionOperation(operation, lastData), result);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menuApply:
			if (hasChange()) {
				onEditorReset();
			} else {
				finish();
			}
			break;
		case R.id.menuRestore:
			handleBackPress();
			break;
		}
		return false;
	}

	@Override
	protected void resetPhotoView() {
		super.resetPhotoView();
		level = 0;
		if (scrollBar != null) {
			scrollBar.reset();
		}
	}

	@Override
	protected void onDestroy() {
		if (algorithm != null) {
			algorithm.cancel();
			algorithm = null;
		}
		super.onDestroy();
	}
}

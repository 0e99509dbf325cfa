/*
 * Keeps the id of the chosen shape and passes it to the shapes view. Selecting takes the clicked
 * view's id and redraws. applyShape resets the view before applying for real, and previewShape
 * applies in preview mode without a reset.
 */
package com.ixlevia.photostudio.visual.components;

import android.util.DisplayMetrics;
import android.view.View;

import com.ixlevia.photostudio.utils.CollageTemplateStore;
import com.ixlevia.photostudio.visual.EditorShapesActivity;

public final class ShapesController {

	private int selectedId = 0;

	private ShapesView shapesView;

	public ShapesController(EditorShapesActivity activity, ShapesView shapesView) {
		this.shapesView = shapesView;

		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		dirty = false;
	}

	private boolean dirty;

	public final int getSelectedId() {
		return selectedId;
	}

	public final void setSelectedId(int id) {
		selectedId = id;
	}

	public final void onShapeSelected(View view) {
		selectedId = view.getId();
		shapesView.invalidate();
	}

	public final void applyShape(boolean tmpApply) {
		shapesView.resetShape();
		shapesView.applyShape(selectedId, false, tmpApply);
	}

	public final void previewShape() {
		shapesView.applyShape(selectedId, true, false);
	}

	public final boolean isCustomSelected() {
		// Only ids strictly above the basic template limit count as custom, so the limit itself is
		// still basic.
		return selectedId > CollageTemplateStore.basicTemplateLimit;
	}

}

/*
 * Previews sketch styles on the photo and records the chosen one. A tap on a miniature, or any bar
 * move once a style is chosen, cancels the running filter and starts the native filter again on
 * the photo's pixels with the sketch id, the angle and the scaled blur. Each result comes back
 * through onSizesChanged, which shows it on the handler's thread and swaps the spacer for the
 * angle and blur bars on the first result. Apply records angle, blur and sketch id as operation 0
 * and makes the previewed bitmap the photo.
 */
package com.ixlevia.photostudio.visual;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.ixlevia.photostudio.algorithm.FilterMiniatureLoader;
import com.ixlevia.photostudio.algorithm.NdkFilterTask;
import com.ixlevia.photostudio.core.PSApplication;
import com.ixlevia.photostudio.data.ActionOperation;
import com.ixlevia.photostudio.data.ColorSplashState;
import com.ixlevia.photostudio.utils.BitmapLoader;
import com.ixlevia.photostudio.utils.EffectRegistry;
import com.ixlevia.photostudio.utils.history.HistoryManager;
import com.ixlevia.photostudio.visual.adapter.AddOnAdapter;
import com.ixlevia.photostudio.visual.components.BottomBar;
import com.ixlevia.photostudio.visual.components.CustomScrollBar;
import com.ixlevia.photostudio.visual.components.EditorBasePhotoView;
import com.ixlevia.photostudio.visual.components.ScrollBarContainer;
import com.ixlevia.photostudiofd.R;

/**
 * The sketch screen: the sketch styles as miniatures of the photo; a tap previews a style, the
 * angle and blur bars change it, Apply keeps it (operation 0: {angle, blur, sketch id}).
 */
public class EditorSketchActivity extends EditorBaseActivity {
    /**
     * -1 while no style is chosen; bar moves start nothing until a style is tapped.
     */
    private int sketchId = -1;
    private ScrollBarContainer angleBar;
    private ScrollBarContainer blurBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sketch_activity);

        photoView = (EditorBasePhotoView) findViewById(R.id.mainImage);
        photoView.setBitmap(BitmapLoader.prepare(PSApplication.getState().getBitmap()));

        miniatureAdapter = new AddOnAdapter(this, EffectRegistry.getInstance().getSketches());
        horizontalList = (AdapterView) findViewById(R.id.horizontal_list_view);
        horizontalList.setAdapter(miniatureAdapter);
        horizontalList.setOnItemClickListener(this);

        updateBottomBar(false);
    }

    @Override
    protected void onDestroy() {
        if (algorithm != null) {
            algorithm.cancel();
            algorithm = null;
        }
        // The miniature loader is released when the screen goes away.
        FilterMiniatureLoader.getInstance().release();
        super.onDestroy();
    }

    /**
     * false gives a spacer and Apply; true adds the two bars, built once and later added back as
     * the same views, so their values survive removeAllViews.
     */
    private void updateBottomBar(boolean withBars) {
        bottomBar = (BottomBar) findViewById(R.id.configuration_component_layout);
        bottomBar.removeAllViews();
        if (withBars) {
            if (angleBar == null) {
                // the hatching opens at angle 0, the blur at its left end (no blur)
                angleBar = bottomBar.addScrollBar(0, R.id.sketch_angle_scroll_bar, 0);
                // The blur bar starts at -50, its left end.
                blurBar = bottomBar.addScrollBar(0, R.id.sketch_blur_scroll_bar, -50);
            } else {
                bottomBar.addCustomView(angleBar);
                bottomBar.addCustomView(blurBar);
            }
        } else {
            bottomBar.addSpacer();
        }
        bottomBar.addApplyButton();
    }

    private int getAngle() {
        // 0 while the bars do not exist yet.
        return angleBar != null ? angleBar.getValue() : 0;
    }

    private int getBlur() {
        // The blur is scaled as for operation 103, the blur of the tune screen; without the bar it
        // is 0.
        return blurBar != null ? (int) CustomScrollBar.getScaledValue(blurBar.getValue(), 103) : 0;
    }

    private void loadSketch(int id) {
        ColorSplashState state = PSApplication.getState();
        Bitmap bitmap = state.getBitmap();
        // With no photo nothing starts and the chosen style stays as it was.
        if (bitmap == null) {
            return;
        }
        sketchId = id;
        miniatureAdapter.selectItem(id);
        if (algorithm != null) {
            algorithm.cancel();
        }
        algorithm = new NdkFilterTask(state.getPixels(), this, bitmap.getWidth(), bitmap.getHeight(), id,
                new float[]{getAngle(), getBlur()});
        algorithm.start();
        // Shown while the filter runs; onSizesChanged dismisses it.
        editorMenuHelper.show();
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        // Only ids the registry knows as filters start a preview.
        if (EffectRegistry.getInstance().getFilter(view.getId()) != null) {
            loadSketch(view.getId());
        }
    }

    @Override
    public void onScrollBarChanged(CustomScrollBar scrollBar) {
        if (sketchId != -1) {
            loadSketch(sketchId);
        }
    }

    @Override
    public void onSizesChanged(final int[] pixels) {
        if (isFinishing()) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                photoView.showPreview(pixels);
                editorMenuHelper.dismiss();
                // The bars come in with the first result, or again when they are no longer in the
                // layout.
                if (angleBar == null || angleBar.getParent() == null) {
                    updateBottomBar(true);
                }
            }
        });
    }

    /** Keeps the previewed sketch: operation 0 {angle, blur, sketch id}. */
    @Override
    protected void onEditorReset() {
        // Recorded only when a style is chosen and its preview is in compare mode; otherwise Apply
        // just closes.
        if (sketchId != -1 && photoView.isCompareEnabled()) {
            ActionOperation op = new ActionOperation(0, new int[]{getAngle(), getBlur(), sketchId});
            Bitmap result = photoView.getResultBitmap();
            HistoryManager.getInstance().addOperation(op, result);
            PSApplication.getState().setBitmap(result, algorithm != null ? algorithm.getSourcePixels() : null);
            // With compare off, a second call records nothing more.
            photoView.setCompareEnabled(false);
        }
        finish();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.bottom_bar_apply_button) {
            onEditorReset();
        }
    }
}

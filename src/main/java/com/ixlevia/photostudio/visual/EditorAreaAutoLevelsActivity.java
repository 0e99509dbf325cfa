/*
 * Lets the user frame a rectangle on a zoomable view of the session bitmap, runs native filter -10
 * over the session pixels with that rectangle, and draws the returned pixels into the view. The
 * Apply button follows three steps in turn: with a drawn result it records and saves, with an
 * active zoom listener it starts the filter, otherwise it closes. The filter's result reaches the
 * view through the handler, which sets filterApplied and locks the selection so that the next
 * Apply goes to saveResult. selectionRect and filterTask are set by the preview step and read by
 * saveResult, which runs only after that step.
 */
package com.ixlevia.photostudio.visual;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.ixlevia.photostudio.algorithm.AlgorithmCallback;
import com.ixlevia.photostudio.algorithm.ImageTask;
import com.ixlevia.photostudio.algorithm.NdkFilterTask;
import com.ixlevia.photostudio.core.PSApplication;
import com.ixlevia.photostudio.data.ActionOperation;
import com.ixlevia.photostudio.data.ColorSplashState;
import com.ixlevia.photostudio.utils.BitmapLoader;
import com.ixlevia.photostudio.utils.SettingsStore;
import com.ixlevia.photostudio.utils.history.HistoryManager;
import com.ixlevia.photostudio.visual.components.BottomBar;
import com.ixlevia.photostudio.visual.components.EditorSelectionView;
import com.ixlevia.photostudio.visual.components.TransformController;
import com.ixlevia.photostudio.visual.components.ZoomListener;
import com.ixlevia.photostudiofd.R;

/**
 * Area auto levels: the user frames an area; the levels measured inside it are applied to the
 * whole photo (filter -10 with the rectangle). The first Apply previews, the second records
 * operation 104 as float[6] {x, y, w, h, pw, ph} in preview pixels.
 */
public class EditorAreaAutoLevelsActivity extends Activity implements View.OnClickListener, AlgorithmCallback {

    /**
     * Bound to the looper of the thread that constructs the activity; onSizesChanged posts its
     * view updates through it.
     */
    private final Handler handler = new Handler();

    private ColorSplashState imageSession;
    private RectF selectionRect;
    private ImageTask filterTask;
    /**
     * Set once a preview result has been drawn; from then on Apply saves instead of previewing.
     */
    private boolean filterApplied = false;

    EditorSelectionView selectionView;
    private TransformController selectionSettings;
    private ZoomListener zoomListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.red_eyes_activity);

        BottomBar bottomBar = (BottomBar) findViewById(R.id.configuration_component_layout);
        bottomBar.removeAllViews();
        bottomBar.addZoomButtons();
        bottomBar.addSpacer();
        bottomBar.addApplyButton();

        PSApplication.getInstance();
        PSApplication.setupActivity(this);

        final SettingsStore settings = PSApplication.getInstance().getSettings();
        // Ticking the checkbox before pressing OK writes "0" under the same key that isFlagSet
        // checks.
        if (settings.isFlagSet("SHOW_AREA_AUTO_LEVELS_HELP")) {
            LinearLayout layout = (LinearLayout) getLayoutInflater().inflate(R.layout.alert_with_checkbox, null);
            final CheckBox dontAsk = (CheckBox) layout.findViewById(R.id.checkDontAsk);
            new AlertDialog.Builder(this).setMessage(R.string.area_auto_levels_help).setView(layout)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (dontAsk.isChecked()) {
                                settings.putString("SHOW_AREA_AUTO_LEVELS_HELP", "0");
                            }
                        }
                    }).create().show();
        }

        imageSession = PSApplication.getState();
        selectionSettings = new TransformController();

        selectionView = (EditorSelectionView) findViewById(R.id.mainImage);
        zoomListener = new ZoomListener(selectionView);
        zoomListener.setViewState(selectionSettings);

        selectionView.setZoomState(selectionSettings.getState());
        selectionView.setOnTouchListener(zoomListener);
        selectionView.hideSize();
        selectionView.setBitmap(BitmapLoader.prepare(imageSession.getBitmap()));

        selectionSettings.setTarget(selectionView.getZoomModel());
        // Centres the view (translate 0.5, 0.5) at scale 1, then notifies the observers so the
        // view picks up the new state.
        selectionSettings.getState().setTranslateX(0.5f);
        selectionSettings.getState().setTranslateY(0.5f);
        selectionSettings.getState().setScale(1.0f);
        selectionSettings.getState().notifyObservers();

        zoomListener.resetZoomLevel();
        selectionView.requestReset();
    }

    @Override
    protected void onStart() {
        super.onStart();
        Toast.makeText(getApplicationContext(), HistoryManager.getOperationName(104), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.bottom_bar_zoom_in:
            zoomListener.zoomIn();
            break;
        case R.id.bottom_bar_zoom_out:
            zoomListener.zoomOut();
            break;
        case R.id.bottom_bar_apply_button:
            applyChanges();
            break;
        }
    }

    private void applyChanges() {
        // Saves once a result exists, previews the framed area once one was framed, else closes.
        if (filterApplied) {
            saveResult();
        } else if (zoomListener.isActive()) {
            selectionRect = selectionView.getCropRectF();
            Bitmap bmp = imageSession.getBitmap();
            // The rectangle goes to filter -10 as {left, top, width, height}, together with the
            // session bitmap's size; for example, a 100x80 frame at (20, 30) gives {20, 30, 100,
            // 80}.
            float[] rect = { selectionRect.left, selectionRect.top, selectionRect.width(), selectionRect.height() };
            // The task is kept so that onDestroy can cancel it and saveResult can pass its source
            // pixels on.
            filterTask = new NdkFilterTask(imageSession.getPixels(), this, bmp.getWidth(), bmp.getHeight(), -10, rect);
            filterTask.start();
        } else {
            finish();
        }
    }

    @Override
    public void onTextChanged(String text) {
    }

    @Override
    public void onSizesChanged(final int[] resultPixels) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = selectionView.getImageBitmap();
                // Overwrites the displayed bitmap in place, with a stride equal to its width;
                // resultPixels must hold at least width*height values.
                bitmap.setPixels(resultPixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
                filterApplied = true;
                // Locking the crop keeps the stored rectangle matching the preview that saveResult
                // records.
                selectionView.setCropEnabled(false);
                selectionView.invalidate();
            }
        });
    }

    private void saveResult() {
        Bitmap result = selectionView.getImageBitmap();
        // pw and ph are the session bitmap's size at the time of recording; for example, {20, 30,
        // 100, 80, 800, 600} for an 800x600 preview.
        float[] rect = { selectionRect.left, selectionRect.top, selectionRect.width(), selectionRect.height(),
                imageSession.getBitmap().getWidth(), imageSession.getBitmap().getHeight() };
        // addOperation stores its own copy of the result, and the view's bitmap then becomes the
        // session bitmap.
        HistoryManager.getInstance().addOperation(new ActionOperation(104, rect), result);
        imageSession.setBitmap(result, filterTask.getSourcePixels());
        imageSession.setModified(true);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A preview that is still running is cancelled, and the touch listener and observers set
        // up in onCreate are detached.
        if (filterTask != null) {
            filterTask.cancel();
            filterTask = null;
        }
        selectionView.setOnTouchListener(null);
        selectionSettings.getState().deleteObservers();
    }
}

/*
 * Removes red eyes from a region of the photo the user chooses, in two steps. The user pans and
 * zooms a selection over the photo. The first apply copies the selected rectangle's pixels out of
 * the session bitmap and runs a native filter task on them. Its callback writes the result back
 * into the view's bitmap at the same place and disables cropping. A second apply, or the yes
 * answer in the back dialog, saves the patched bitmap as history operation 102 along with the
 * rectangle's geometry.
 */
package com.ixlevia.photostudio.visual;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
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

public class EditorRedEyesActivity extends Activity implements View.OnClickListener, AlgorithmCallback {

    /**
     * Static, so all instances share it; it carries view updates out of the filter callback.
     */
    private static Handler handler = new Handler();
    
    private static final int BACK_DIALOG = 1;

    protected ColorSplashState imageSession;

    /**
     * Selection used by the last filter run; onSizesChanged and saveResult reuse it so the result
     * lands on the same pixels.
     */
    private RectF selectionRect;

    private ImageTask filterTask;

    /**
     * Set by either zoom button; it decides whether the options menu shows Apply and Restore.
     */
    private boolean zoomed = false;

    SettingsStore settings;

    /**
     * True from a filter result until a restore; it turns apply into save and makes back ask
     * before leaving.
     */
    private boolean filterApplied = false;

    EditorSelectionView selectionView;

    private TransformController selectionSettings;

    private ZoomListener zoomListener;

    private BottomBar bottomBar;

    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	
        super.onCreate(savedInstanceState);
        setContentView(R.layout.red_eyes_activity);
        
        bottomBar = (BottomBar) findViewById(R.id.configuration_component_layout);
        bottomBar.removeAllViews();

        bottomBar.addZoomButtons();
        bottomBar.addSpacer();
        bottomBar.addApplyButton();
        
        PSApplication.getInstance();
		PSApplication.setupActivity(this);

		settings = PSApplication.getInstance().getSettings();

		// The hint shows on each creation while the flag is set. Ticking the checkbox and pressing
		// OK stores "0", so it is skipped afterwards.
		if (settings.isFlagSet("SHOW_RED_EYES_ALERT")) {

			Context context = this;

			if (context != null) {

				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				LinearLayout layout = (LinearLayout) getLayoutInflater().inflate(
						R.layout.alert_with_checkbox, null);

				final CheckBox dontAsk = (CheckBox) layout
						.findViewById(R.id.checkDontAsk);
				builder.setIcon(null)
						.setMessage(R.string.manual_red_eyes)
						.setView(layout)
						.setPositiveButton(R.string.ok,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										if (dontAsk.isChecked()) {
											settings.putString("SHOW_RED_EYES_ALERT", "0");
										}
									}
								});
				AlertDialog alert = builder.create();
				alert.show();
			}
		}
        
        imageSession = PSApplication.getState();       
        
        selectionSettings = new TransformController();

        selectionView = (EditorSelectionView) findViewById(R.id.mainImage);

        zoomListener = new ZoomListener(selectionView);
        zoomListener.setViewState(selectionSettings);

        selectionView.setZoomState(selectionSettings.getState());
        selectionView.setOnTouchListener(zoomListener);
        selectionView.hideSize();

        // The bitmap is set and the view reset before the controller targets the view's zoom
        // model. The state is then centred at (0.5, 0.5) with scale 1 and pushed to its observers.
        // Finally the zoom level and view are reset again, so everything starts from that centred
        // state.
        selectionView.setBitmap(BitmapLoader.prepare(imageSession.getBitmap()));
        selectionView.requestReset();

        selectionSettings.setTarget(selectionView.getZoomModel());
        selectionSettings.getState().setTranslateX(0.5f);
        selectionSettings.getState().setTranslateY(0.5f);
        selectionSettings.getState().setScale(1.0f);
        selectionSettings.getState().notifyObservers();

        zoomListener.resetZoomLevel();
        selectionView.requestReset();
    }

    /**
     * Using either zoom button marks the screen as zoomed, which reveals the menu items on the
     * next menu preparation.
     */
    @Override
    public void onClick(View v) {

        switch (v.getId()) {
        case R.id.bottom_bar_zoom_in:
            zoomListener.zoomIn();
            zoomed = true;
            break;
        case R.id.bottom_bar_zoom_out:
            zoomListener.zoomOut();
            zoomed = true;
            break;

        case R.id.bottom_bar_apply_button:
            applyChanges();
            break;
        default:
            break;
        }
    }

    /**
     * The operation's name is shown as a toast on every start, including a return to this screen.
     */
    @Override
    protected void onStart() {
        super.onStart();
        Toast.makeText(getApplicationContext(), HistoryManager.getOperationName(102),
                Toast.LENGTH_SHORT).show();
    }

    /**
     * Cancels a pending filter, detaches the zoom touch listener and removes the zoom state's
     * observers.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (filterTask != null) {
            filterTask.cancel();
            filterTask = null;
        }
        selectionView.setOnTouchListener(null);
        selectionSettings.getState().deleteObservers();
    }

    /**
     * Three states: a filter result is saved; an active zoom selection is filtered; with neither,
     * the screen closes.
     */
    private void applyChanges() {

        if (filterApplied) {
            saveResult();
        } else if (zoomListener.isActive()) {
            // The float rect is truncated to ints, and the buffer holds width * height pixels with
            // width as the row stride. For example, a 40.8 x 30.2 rect copies 40 x 30 = 1200
            // pixels.
            selectionRect = selectionView.getCropRectF();
            Bitmap bmp = imageSession.getBitmap();
            int[] pixels = new int[(int) selectionRect.width() * (int) selectionRect.height()];
            bmp.getPixels(pixels, 0, (int) selectionRect.width(), (int) selectionRect.left,
                    (int) selectionRect.top, (int) selectionRect.width(),
                    (int) selectionRect.height());
            // This activity is passed in as the task's callback.
            filterTask = new NdkFilterTask(pixels, this, (int) selectionRect.width(), (int) selectionRect
                    .height(), -103);
            filterTask.start();
        } else {
            finish();
        }    	
    }

    /**
     * Left empty on this screen.
     */
    @Override
    public final void onTextChanged(String errorMessage) {

    }

    /**
     * Writes the result into the view's bitmap at the rect it came from, using the same stride.
     * Disabling the crop and the redraw are posted to the handler.
     */
    @Override
    public final void onSizesChanged(int[] resultPixels) {
        selectionView.getImageBitmap().setPixels(resultPixels, 0, (int) selectionRect.width(),
                (int) selectionRect.left, (int) selectionRect.top, (int) selectionRect.width(),
                (int) selectionRect.height());
        filterApplied = true;
        handler.post(new Runnable() {

            @Override
            public void run() {
                selectionView.setCropEnabled(false);
                selectionView.invalidate();
            }
        });
    }

    final void saveResult() {
    	// Six floats: the rect's left, top, width and height, then the full image width and
    	// height (the layout AlgorithmFactory reads back).
    	float rect[] = {selectionRect.left, selectionRect.top, selectionRect.width(), selectionRect.height(), imageSession.getBitmap().getWidth(), 
    			        imageSession.getBitmap().getHeight()};
    	ActionOperation ao = new ActionOperation(102, rect);
        // The view's bitmap, now holding the patched region, becomes the new session bitmap, and
        // null pixels are passed with it.
        Bitmap backup = selectionView.getImageBitmap();
        HistoryManager.getInstance().addOperation(ao, backup);
        imageSession.setBitmap(backup, null);
        imageSession.setModified(true);
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        super.onCreateOptionsMenu(menu);

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.baseoperations_activity, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
        case R.id.menuApply:
            applyChanges();
            break;
        // Restore undoes an applied filter by restoring the view's bitmap and re-enabling the
        // crop; with no filter applied, it closes the screen.
        case R.id.menuRestore:
            if (filterApplied) {
                filterApplied = false;
                selectionView.restoreBitmap();
                selectionView.setCropEnabled(true);
                selectionView.requestReset();
            } else {
                finish();
            }
            break;
        }
        return false;
    }

    /**
     * Apply and Restore are visible only once a zoom button has been used.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (zoomed) {
            menu.findItem(R.id.menuApply).setVisible(true);
            menu.findItem(R.id.menuRestore).setVisible(true);
        } else {
            menu.findItem(R.id.menuApply).setVisible(false);
            menu.findItem(R.id.menuRestore).setVisible(false);
        }
        return true;
    }
    
    /**
     * Back is intercepted only after a filter result, to offer saving, and the key then counts as
     * handled; otherwise default handling runs.
     */
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && filterApplied) {
		    showDialog(BACK_DIALOG);
		} else {
		    return super.onKeyDown(keyCode, event);
		}

		return true;
	}

	/**
	 * Only BACK_DIALOG is built; any other id returns null. The dialog cannot be cancelled without
	 * an answer: yes saves through saveResult, and no closes the screen and drops the result.
	 */
	@Override
	public Dialog onCreateDialog(int id) {
		AlertDialog alert = null;

		switch (id) {
		case BACK_DIALOG: {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(getResources().getString(R.string.alert_save_changes)).setCancelable(false)
					.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
                            saveResult();

                            if (!filterApplied) {
                                finish();
                            }
						}
					})
					.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					});
			
			alert = builder.create();
			break;
			}
		}

		return alert;
	}
}

/*
 * Lets the user choose a crop region over the current photo, either freely, at a typed pixel size
 * or at a fixed width-to-height ratio, and then writes the cropped bitmap back into the shared
 * photo state and the edit history. onCreate picks a tablet or phone layout, wires a ZoomListener
 * and TransformController to the selection view, and applies a starting mode from the intent
 * extras. List item clicks, and on tablets any other button click, go through onItemClick to
 * setCropMode. The apply button or the apply menu item checks isCropChanged first and then either
 * runs applyCrop, which builds its result through createCroppedBitmap, or simply finishes.
 */
package com.ixlevia.photostudio.visual;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.ixlevia.photostudio.core.PSApplication;
import com.ixlevia.photostudio.data.ActionOperation;
import com.ixlevia.photostudio.data.ColorSplashState;
import com.ixlevia.photostudio.utils.BitmapLoader;
import com.ixlevia.photostudio.utils.HackBitmapFactory;
import com.ixlevia.photostudio.utils.SettingsStore;
import com.ixlevia.photostudio.utils.history.HistoryManager;
import com.ixlevia.photostudio.visual.components.BottomBar;
import com.ixlevia.photostudio.visual.components.EditorBasePhotoView;
import com.ixlevia.photostudio.visual.components.EditorSelectionView;
import com.ixlevia.photostudio.visual.components.HorizontalListView;
import com.ixlevia.photostudio.visual.components.TransformController;
import com.ixlevia.photostudio.visual.components.ZoomListener;
import com.ixlevia.photostudiofd.R;
import com.ixlevia.picframes.visual.adapter.FrameListAdapter;

import java.util.Hashtable;

public class EditorCropActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Shared photo state taken from PSApplication.getState(); applyCrop replaces its bitmap and
     * marks it modified.
     */
    protected ColorSplashState photoData;
    /**
     * Written to settings under LAST_CROP_BUTTON_ID in onDestroy.
     */
    private int cropModeId; // particular crop mode
    EditorSelectionView selectionView;
    private BottomBar bottomBar;
	/**
	 * Owns the zoom state that the selection view and ZoomListener share; its observers are
	 * removed in onDestroy.
	 */
	private TransformController editorState;
	private ZoomListener zoomListener;

    // list of crop modes
    private AdapterView ratioListView;

    // adapter
    private FrameListAdapter frameAdapter;

    /**
     * Mode ids are compared with the clicked list item's view id in onItemClick, so list item
     * views must carry these values as their ids for a mode to apply.
     */
    private final int modeFreeCrop = 0;
    private final int modeCustomSize = 1;
    private final int modeSquare = 2;
    private final int mode2x3 = 3;
    private final int mode3x2 = 4;
    private final int mode3x4 = 5;
    private final int mode4x3 = 6;
    private final int mode5x7 = 7;
    private final int mode7x5 = 8;
    private final int mode8x10 = 9;
    private final int mode9x16 = 10;
    private final int mode10x8 = 11;
    private final int mode16x9 = 12;

    /**
     * onPrepareOptionsMenu shows the apply and restore items only while this is true.
     */
    private boolean hasChanges = false;

    /**
     * Kept as fields so the dialog buttons and the delayed keyboard runnable can reach them; they
     * are replaced each time the custom-size dialog opens.
     */
    EditText widthEdit;
    EditText heightEdit;

    @Override
    public void onClick(View v) {
        // The apply button only crops when the selection differs from the whole bitmap, otherwise
        // it just closes.
        switch (v.getId()) {
            case R.id.bottom_bar_apply_button:
                if (isCropChanged()) {
                    applyCrop();
                } else {
                    finish();
                }
                break;
            default:
                // landscape only
                if (PSApplication.isTablet()) {
                    // Tablet mode buttons are routed into onItemClick, passing a null parent,
                    // position -1 and the view id, which onItemClick then uses as the mode id.
                    onItemClick(null, v, -1, v.getId());
                }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (PSApplication.isTablet()) {
            setContentView(R.layout.crop_activity_land);
        } else {
            setContentView(R.layout.crop_activity_port);
        }
        // Keeps the keyboard closed on entry; it is opened only by the custom-size dialog.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        PSApplication.ensureInitialized();
        PSApplication.setCurrentActivity(this);

        bottomBar = (BottomBar) findViewById(R.id.configuration_component_layout);
        // The bar is cleared before use, then phones get a spacer ahead of the apply button.
        bottomBar.removeAllViews();
        if (!PSApplication.isTablet()) {
            bottomBar.addSpacer();
        }
        bottomBar.addApplyButton();

        // data
        photoData = PSApplication.getState();

        editorState = new TransformController();

        // image view
        selectionView = (EditorSelectionView) findViewById(R.id.mainImage);
		zoomListener = new ZoomListener(selectionView);
        zoomListener.setViewState(editorState);
        selectionView.showGrid();

        // The zoom state and touch listener are attached before the bitmap is set, and the
        // controller's target is read only afterwards.
        selectionView.setZoomState(editorState.getState());
        selectionView.setOnTouchListener(zoomListener);
        selectionView.setBitmap(BitmapLoader.prepare(PSApplication.getState().getBitmap()));

        // here we rely on previously update data
        editorState.setTarget(selectionView.getZoomModel());

        // opened with extras
        if (getIntent().getExtras() != null) {

            // fast crop starts with a square selection
            if (getIntent().getExtras().getBoolean("fast_crop")) {
                // Fast crop opens in square mode. Extras without a true fast_crop flag leave
                // cropModeId at 0 and apply no mode and no reset.
                cropModeId = modeSquare;
                setCropMode(modeSquare);
                selectionView.requestSquare();
            }

        } else {

            // crop all image
            selectionView.requestReset();
            // Without extras the selection is reset to cover the image and free crop is applied.
            cropModeId = modeFreeCrop;
            setCropMode(cropModeId);
        }

        // landscape
        if (PSApplication.isTablet()) {
            // Tablets use a vertical ListView with dividers removed, phones a HorizontalListView;
            // the field is typed AdapterView so it can hold either.
            ratioListView = (ListView) findViewById(R.id.horizontal_list_view);
            ((ListView) ratioListView).setDivider(null);
            ((ListView) ratioListView).setDividerHeight(0);

            // portrait
        } else {
            ratioListView = (HorizontalListView) findViewById(R.id.horizontal_list_view);
        }

        // build list adapter
        frameAdapter = new FrameListAdapter(this, cropModeId);
        // The adapter is given the starting mode id before the click listener is attached.
        ratioListView.setAdapter(frameAdapter);
        ratioListView.setOnItemClickListener(this);
    }

    /**
     * Applies the given crop mode.
     */
    private void setCropMode(int modeId) {
        // Fixed aspect is cleared on every mode change, so only square mode turns it back on.
        selectionView.setFixedAspect(false);
        switch (modeId) {
            case modeFreeCrop:
				zoomListener.fitToView(true);
                break;
            case modeSquare:
				zoomListener.setZoomScale(1.0F, 1.0F);
                selectionView.setFixedAspect(true);
                break;
            case modeCustomSize:
                zoomListener.fitToView(false);
                // The current crop size is read before the dialog opens so the fields start
                // filled, with fractions truncated, e.g. 640.7 becomes 640.
                final float[] size = selectionView.getCropSize();

                AlertDialog.Builder alert = new AlertDialog.Builder(this);
                LayoutInflater factory = LayoutInflater.from(this);
                View alertDialogView = factory.inflate(R.layout.resize_acticity_alert, null);
                if (PSApplication.isTablet()) {
                    // On tablets the tablet layout is inflated and replaces the phone one.
                    alertDialogView = factory.inflate(R.layout.resize_acticity_alert_tablet, null);
                }

                widthEdit = (EditText) alertDialogView.findViewById(R.id.editWidth);
                heightEdit = (EditText) alertDialogView.findViewById(R.id.editHeight);

                widthEdit.setText(String.valueOf((int) size[0]));
                heightEdit.setText(String.valueOf((int) size[1]));

                alert.setTitle(getResources().getString(R.string.crop));

                // Focus moves to the width field and, after a 100 ms delay, the cursor goes to the
                // end of its text and the keyboard is forced open.
                final InputMethodManager systemService = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                if (systemService != null) {
                    widthEdit.requestFocus();
                    widthEdit.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            widthEdit.setSelection(widthEdit.getText().toString().length());
                            systemService.showSoftInput(widthEdit, InputMethodManager.SHOW_FORCED);
                        }
                    }, 100);
                }

                alert.setView(alertDialogView);

                // Cancel hides the keyboard and dismisses the dialog without changing the
                // selection.
                alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int id) {
                        final InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                        if (imm != null) {
                            widthEdit.clearFocus();
                            imm.hideSoftInputFromWindow(widthEdit.getWindowToken(), 0);
                        }
                        dialog.dismiss();
                    }
                });

                alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int id) {
                        // Empty fields are refilled with the current crop size before parsing, so
                        // leaving width blank with an 800-wide selection applies 800.
                        if (widthEdit.getText().toString().isEmpty()) {
                            widthEdit.setText(String.valueOf((int) selectionView.getCropSize()[0]));
                        }
                        if (heightEdit.getText().toString().isEmpty()) {
                            heightEdit.setText(String.valueOf((int) selectionView.getCropSize()[1]));
                        }

                        // Integer.parseInt throws NumberFormatException for text that is not a
                        // whole number within int range.
                        selectionView.setCropFromPoint(Integer.parseInt(widthEdit.getText().toString()), Integer.parseInt(heightEdit.getText().toString()));
                        final InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                        if (imm != null) {
                            widthEdit.clearFocus();
                            imm.hideSoftInputFromWindow(widthEdit.getWindowToken(), 0);
                        }
                    }
                });

                alert.show();
                break;
            case mode2x3:
				// Ratio modes pass width then height, so portrait 2x3 is (2, 3) and landscape 3x2
				// is (3, 2).
				zoomListener.setZoomScale(2.0F, 3.0F);
                break;
            case mode3x2:
				zoomListener.setZoomScale(3.0F, 2.0F);
                break;
            case mode3x4:
				zoomListener.setZoomScale(3.0F, 4.0F);
                break;
            case mode4x3:
				zoomListener.setZoomScale(4.0F, 3.0F);
                break;
            case mode5x7:
				zoomListener.setZoomScale(5.0F, 7.0F);
                break;
            case mode7x5:
				zoomListener.setZoomScale(7.0F, 5.0F);
                break;
            case mode8x10:
				zoomListener.setZoomScale(8.0F, 10.0F);
                break;
            case mode9x16:
				zoomListener.setZoomScale(9.0F, 16.0F);
                break;
            case mode10x8:
				zoomListener.setZoomScale(10.0F, 8.0F);
                break;
            case mode16x9:
				zoomListener.setZoomScale(16.0F, 9.0F);
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.baseoperations_activity, menu);
        return true;
    }

    /**
     * Applies the crop and records it in the history.
     */
    private void applyCrop() {
		// When the listener is not active nothing is recorded and the activity just finishes.
		if (zoomListener.isActive()){
			// getting whole bitmap
			Bitmap bitmap = photoData.getBitmap();

			// get selection rect from selection view
			RectF cropRect = selectionView.getCropRectF();

			// fixing end points, saved as current coordinates divided by bitmap dimensions
			PointF p1 = new PointF();
            PointF p2 = new PointF();
            // Corners are stored as fractions of the bitmap size; a 1000x800 bitmap with crop
            // 250,200 to 750,600 gives p1 (0.25, 0.25) and p2 (0.75, 0.75).
            p1.x = cropRect.left / bitmap.getWidth();
            p1.y = cropRect.top / bitmap.getHeight();
            p2.x = cropRect.right / bitmap.getWidth();
            p2.y = cropRect.bottom / bitmap.getHeight();
			Hashtable<String, Object> operationParams = new Hashtable<String, Object>();
            operationParams.put("p1", p1);
            operationParams.put("p2", p2);
            // Operation code 9 is the same code onStart uses to look up the name it shows.
            ActionOperation crop = new ActionOperation(9, operationParams);
            // putting changes into history
            Bitmap tmp = createCroppedBitmap();
            HistoryManager.getInstance().addOperation(crop, tmp);

            // storing the cropped image
            photoData.setBitmap(tmp, null);
            photoData.setModified(true);
			BitmapLoader.saveToCache(tmp);
            EditorBasePhotoView.resetState();
        }

        // Reached whether or not a crop was applied.
        finish();
    }

    private Bitmap createCroppedBitmap() {
        Bitmap tmp;
        // With an empty history the crop is rebuilt from the source image at a larger scale; once
        // history has entries the preview's own crop is used instead.
        if (HistoryManager.getInstance().getCount() == 0) {

            // When rotated, the original width and height are swapped so they match the displayed
            // orientation.
            boolean isRotated = photoData.isRotated();
            int maxWidth = isRotated ? photoData.getOriginalHeight() : photoData.getOriginalWidth();
            int maxHeight = isRotated ? photoData.getOriginalWidth() : photoData.getOriginalHeight();


            int imageWidth = photoData.getBitmap().getWidth();
            int imageHeight = photoData.getBitmap().getHeight();

            float[] actualSize = selectionView.getCropSize();
            float selectionWidth = actualSize[0];
            float selectionHeight = actualSize[1];

            // Each coefficient is original size over selection size. With a 4000x3000 original and
            // a 500x375 selection both are 8, so the bitmap is requested at 8 times the preview
            // size and the rectangle is scaled by 8.
            float coeffWidth = maxWidth / selectionWidth;
            float coeffHeight = maxHeight / selectionHeight;
            // A coefficient of exactly 1 means the selection already matches the original size on
            // that axis, so the preview crop is returned.
            if (coeffWidth == 1 || coeffHeight == 1) return selectionView.getCroppedBitmap();
            float scale = Math.min(coeffWidth, coeffHeight);

            //save image with size as 'source' image
            int optimalWidth = (int) ((isRotated ? imageHeight : imageWidth) * scale);
            int optimalHeight = (int) ((isRotated ? imageWidth : imageHeight) * scale);
            try {
                Bitmap scaledBitmap = photoData.loadScaledBitmap(optimalWidth, optimalHeight);
                HackBitmapFactory.hackBitmap(scaledBitmap);
                Bitmap image = photoData.applyTransform(scaledBitmap);
                // applyTransform may return a new bitmap; the scaled input is then freed and the
                // new one is handled in its place.
                if (image != scaledBitmap) {
                    HackBitmapFactory.free(scaledBitmap);
                    HackBitmapFactory.hackBitmap(image);
                }
                RectF srcRect = selectionView.getCropRectF();
                srcRect.left *= scale;
                srcRect.top *= scale;
                srcRect.bottom *= scale;
                srcRect.right *= scale;
                // Following the 8x example, a selection at 100,50 of size 500x375 becomes a
                // 4000x3000 region starting at 800,400.
                tmp = Bitmap.createBitmap(image, (int) srcRect.left, (int) srcRect.top, (int) srcRect.width(), (int) srcRect.height());
                HackBitmapFactory.free(image);
            } catch (Throwable e) {
                tmp = selectionView.getCroppedBitmap();
            }
        } else {
            tmp = selectionView.getCroppedBitmap();
        }
        return tmp;
    }

    private boolean isCropChanged() {
        Bitmap bmp = photoData.getBitmap();

        RectF selectionRect = selectionView.getCropRectF();

        // The crop counts as unchanged only when the selection is exactly as wide and tall as the
        // bitmap; a 1000x800 selection on a 1000x800 bitmap returns false.
        return !(bmp.getWidth() == selectionRect.width() && bmp.getHeight() == selectionRect.height());
    }

    /** Called when an activity is destroyed. */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        SettingsStore settingsStore = new SettingsStore(this);
        // The mode id is saved as a string.
        settingsStore.putString("LAST_CROP_BUTTON_ID", String.valueOf(cropModeId));
        // Detaching the listener and the observers drops the references that tie the view and the
        // zoom state to this activity.
        selectionView.setOnTouchListener(null);
        editorState.getState().deleteObservers();
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        // The view id, not the position, picks the mode, which is why onClick can pass a null
        // parent and position -1.
        cropModeId = view.getId();
        setCropMode(view.getId());
        frameAdapter.setSelected(view.getId());
        // Only the vertical ListView is redrawn here to refresh the highlighted item.
        if (ratioListView instanceof ListView) {
            ((ListView) ratioListView).invalidateViews();
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (hasChanges) {
            menu.findItem(R.id.menuApply).setVisible(true);
            menu.findItem(R.id.menuRestore).setVisible(true);
        } else {
            menu.findItem(R.id.menuApply).setVisible(false);
            menu.findItem(R.id.menuRestore).setVisible(false);
        }
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menuApply:
                // Same check as the bottom bar apply button.
                if (isCropChanged()) {
                    applyCrop();
                } else {
                    finish();
                }
                break;
            case R.id.menuRestore:
                // Restore closes the screen if the zoom state is still in its initial state,
                // otherwise it resets the selection.
                if (editorState.getState().isInitial())
                    finish();
                else {
                    selectionView.requestReset();
                }
                break;
        }

        // Returns false for every item, including the ones handled here.
        return false;
    }

    protected void onStart() {
        super.onStart();
        // Shows the name of operation 9 each time the activity becomes visible, including on
        // return from the background.
        Toast.makeText(getApplicationContext(), HistoryManager.getOperationName(9), Toast.LENGTH_SHORT).show();
    }
}

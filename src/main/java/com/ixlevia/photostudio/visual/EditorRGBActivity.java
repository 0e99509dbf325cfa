/*
 * Lets the user shift the photo's red, green and blue channels with a slider and save the result
 * as a history step. Three colour buttons pick the channel the slider edits. Each slider change
 * starts a native filter task on the session's stored pixels with all three channel values. The
 * task's callback, onSizesChanged, keeps the channel value and copies the returned pixels into the
 * preview bitmap. Apply records the values in an ActionOperation of code 2 only once a result has
 * switched compare mode on.
 */
package com.ixlevia.photostudio.visual;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MenuItem;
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
import com.ixlevia.photostudio.visual.components.EditorBasePhotoView;
import com.ixlevia.photostudio.visual.components.ScrollBarContainer;
import com.ixlevia.photostudiofd.R;

public class EditorRGBActivity extends EditorBaseActivity {
	
	private BottomBar bottomBar4;
	
    private ScrollBarContainer scrollBar;
    
    /**
     * Channel the slider edits; it starts at red to match change_color_1, the view highlighted
     * first.
     */
    private int selectedChannel = Color.RED;
    
    private ImageView selectedColorView;
    
    /**
     * Stored as bytes, so values outside -128..127 keep only their low 8 bits; for example, 200 is
     * stored as -56.
     */
    private byte redValue;
    
    private byte greenValue;
    
    private byte blueValue;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	
        super.onCreate(savedInstanceState);

        setContentView(R.layout.rgb_activity);

        selectedColorView = (ImageView) findViewById(R.id.change_color_1);

        photoView = (EditorBasePhotoView) findViewById(R.id.mainImage);

        // The bitmap is set from a posted runnable, so it runs after onCreate returns.
        photoView.post(new Runnable() {

            @Override
            public void run() {
                photoView.setBitmap(BitmapLoader.prepare(PSApplication.getState().getBitmap()));                
            }

        });
        
        bottomBar4 = (BottomBar) findViewById(R.id.configuration_component_layout);
        bottomBar4.removeAllViews();

        scrollBar = bottomBar4.addRgbScrollBars(2);

        bottomBar4.addApplyButton();
        

        // Sets the base class's toast flag and its message to the name of operation 2.
        showToast = true;
        toastMessage = HistoryManager.getOperationName(2);
    }
    
	/**
	 * Clears the previous highlight to transparent (colour 0), gives the new view the
	 * selected-item background, and remembers it for the next switch.
	 */
	private void selectColorView(ImageView colorView) {
		
		selectedColorView.setBackgroundColor(0);
		int color = getResources().getColor(R.color.menu_item_selected_background);
		colorView.setBackgroundColor(color);

		selectedColorView = colorView;		
	}
	
	@Override
	public void onClick(View v) {

		switch (v.getId()) {

		case R.id.bottom_bar_apply_button:
			// Only onSizesChanged switches compare mode on, so apply saves only after at least one
			// filter result; otherwise it just closes.
			if (photoView.isCompareEnabled()) {
				onEditorReset();
				finish();
			} else {
			    finish();
			}
			break;
		case R.id.change_color_1:
			scrollBar.selectChannel(1);
			selectedChannel = Color.RED;
			selectColorView((ImageView)v);
			break;
		case R.id.change_color_2:
			scrollBar.selectChannel(2);
			selectedChannel = Color.GREEN;
			selectColorView((ImageView)v);
			break;
		case R.id.change_color_3:
			scrollBar.selectChannel(3);
			selectedChannel = Color.BLUE;
			selectColorView((ImageView)v);
			break;
		}
	}
	
	@Override
	protected final void onEditorReset() {
		
		ColorSplashState state = PSApplication.getState();
		// Reads algorithm's source pixels, so a filter task must already exist when this runs.
		int[] preset = {redValue, greenValue, blueValue};
		ActionOperation ao = new ActionOperation(2, preset);
		Bitmap bmp = photoView.getResultBitmap();
		HistoryManager.getInstance().addOperation(ao, bmp);
		state.setBitmap(bmp, algorithm.getSourcePixels());
		state.setModified(true);
		finish();
	}
	
	@Override
	public final void onSizesChanged(final int[] pixels) {
				
		// Takes the value from the scroll bar container and stores it only for the channel
		// currently selected.
		int result = scrollBar.getValue();		
		
		if (selectedChannel == Color.RED) {
			redValue = (byte)result;
		} else if (selectedChannel == Color.GREEN) {
			greenValue = (byte)result;
		} else if (selectedChannel == Color.BLUE) {
			blueValue = (byte)result;
		}
		
		// The pixel copy, using the bitmap width as the row stride, and the redraw are posted to
		// the handler; null pixels only trigger a redraw.
		handler.post(new Runnable() {

            @Override
            public void run() {
            	if (pixels != null) {
            		Bitmap bitmap = photoView.getValidBitmap();
            		bitmap.setPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
            	}
            	photoView.invalidate();
            }
           
        });
		
		photoView.setCompareEnabled(true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {

		case R.id.menuApply:
			onEditorReset();
			finish();
			break;
		case R.id.menuRestore:
			handleBackPress();
			break;
		}
		
		return false;
	}
	
	/**
	 * Cancels any running filter task and drops the reference before the base teardown.
	 */
	@Override
	protected void onDestroy() {
		
		if (algorithm != null) {
			algorithm.cancel();
			algorithm = null;
		}
		
		super.onDestroy();

	}

	@Override
	public final void onScrollBarChanged(CustomScrollBar customScrollBar) {
		
		// Combines the moved slider's progress with the stored values of the other two channels.
		// For example, red moved to 40 with green and blue at 0 gives the preset {40, 0, 0}.
		final int result = customScrollBar.getProgress();
		
		int red = redValue;
		int green = greenValue;
		int blue = blueValue;
		
		if (selectedChannel == Color.RED) {
			red = result;
		} else if (selectedChannel == Color.GREEN) {
			green = result;
		} else if (selectedChannel == Color.BLUE) {
			blue = result;
		}
		// All three channels at 0: the preview is the photo again and apply records nothing.
		if (red == 0 && green == 0 && blue == 0) {
			resetPhotoView();
			return;
		}
		
		float[] preset = {red, green, blue};
		
		ColorSplashState state = PSApplication.getState();
		// Each change filters from the session's stored pixels, not from the current preview, so
		// successive changes do not stack.
		algorithm = new NdkFilterTask(state.getPixels(), this, state.getBitmap().getWidth(), state.getBitmap().getHeight(), -3, preset);
		algorithm.start();		
	}
	
	/**
	 * Zeroes the stored channels and returns the sliders to their start, so the next preset is
	 * built from zeros.
	 */
	@Override
    protected final void resetPhotoView() {
		super.resetPhotoView();
		
		blueValue = 0;
		greenValue = 0;
		redValue = 0;
		scrollBar.reset();
		scrollBar.invalidate();
    }
}

/*
 * Builds a dialog with two slider-and-preview pairs for choosing the outer and inner border width
 * of a frame. onCreateDialog reads both widths from FrameSettings, turns each into a scroll
 * position centred on zero, and places a ResizeComponent preview above each CustomScrollBar. Every
 * scroll callback goes through onScrollBarChanged2, which maps the bar position back to a pixel
 * width, updates the matching preview and sets the changed flag. Pressing OK reports only the bars
 * whose position moved, then writes both widths back to FrameSettings. Cancel and the back key
 * only report dismissal.
 */
package com.ixlevia.photostudio.collage.components;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.ixlevia.photostudio.visual.components.CustomScrollBar;
import com.ixlevia.photostudio.visual.components.ResizeComponent;
import com.ixlevia.photostudio.visual.components.ScrollBarListener;
import com.ixlevia.photostudio.visual.components.ScrollBarListener2;
import com.ixlevia.photostudiofd.R;
import com.ixlevia.picframes.texture.FrameDimensions;
import com.ixlevia.picframes.texture.FrameSettings;

/**
 * This class handles borders resize dialog.
 */
@SuppressLint("NewApi")
public final class BorderResizeDialog extends DialogFragment implements ScrollBarListener, ScrollBarListener2 {
    /**
     * Previews of the outer and inner border, resized live as the bars move; both are created in
     * onCreateDialog together with the bars.
     */
    private ResizeComponent externalResize;
    private ResizeComponent internalResize;
    BorderResizeListener listener;
    /**
     * Last width in pixels derived from each bar, or the stored width until that bar moves; these
     * are the values reported and saved on OK.
     */
    int externalValue;
    int internalValue;

    /**
     * Kept as fields so the OK handler can compare their final progress with the position they
     * were set to.
     */
    CustomScrollBar externalScrollBar;
    CustomScrollBar internalScrollBar;

    /**
     * Maps a pixel width onto a scroll range centred on zero: value 20 with length 40 gives
     * 20*100/40 - 50 = 0, value 0 gives -50 and value 40 gives 50. Integer division makes the
     * round trip through onScrollBarChanged2 lossy: with length 30, value 7 gives -27, which maps
     * back to 6.
     */
    private static int toScrollPosition(int value, int length) {
        return value * 100 / length - 50;        
    }
    
    /**
     * Optional. Every use below checks for null, and with no listener the OK button neither
     * reports nor saves the new widths.
     */
    public final void setListener(BorderResizeListener listener) {
        this.listener = listener;
    }
    
    private Activity activity;
    /**
     * Set by any scroll callback and cleared after OK saves; OK does nothing while it is false.
     */
    boolean changed;
    
    /**
     * Both listener interfaces are handled the same way, so scroll and value-change events from a
     * bar share one code path.
     */
    @Override
    public final void onScrollBarChanged(CustomScrollBar seekBar) {
        onScrollBarChanged2(seekBar);
    }
        
    @Override
    public final void onScrollBarChanged2(CustomScrollBar seekBar) {  
        changed = true;
        
        // The bar's view id, assigned in onCreateDialog, tells which border it controls. The
        // position maps to pixels as (50 + pos) * maxBorderSize / 100, so pos -50 gives 0, pos 0
        // gives half the maximum and pos 50 the full maximum.
        if(seekBar.getId() == R.id.scroll_bar_resize_external) {
            int pos = seekBar.getProgress();
            externalValue = ((50 + pos) * FrameDimensions.maxBorderSize) / 100;
            
            externalResize.setBorderSize(externalValue);
        } else if(seekBar.getId() == R.id.scroll_bar_resize_internal) {
            int pos = seekBar.getProgress();
            internalValue = ((50 + pos) * FrameDimensions.maxBorderSize) / 100;
            
            internalResize.setBorderSize(internalValue);
        } else {
            seekBar.getId();
        }
    }
    
    /**
     * Scroll positions the bars were given when the dialog was built. OK compares against these to
     * decide which widths to report, then moves them to the current positions.
     */
    int savedExternalValue;
    int savedInternalValue;
    
	@Override
	public final Dialog onCreateDialog(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		
		// FrameSettings holds the stored widths and is final so the OK handler can write to it.
		// The activity field is assigned here and used by the rest of the method.
		final FrameSettings settings = new FrameSettings(activity = getActivity());	
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		
		Context appContext = activity.getApplicationContext();
		LayoutInflater inflater = (LayoutInflater) appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View contentView = inflater.inflate(R.layout.borders_resize_alert, null);
		builder.setTitle(activity.getResources().getString(R.string.borders));

		
		LinearLayout externalResizeLayout = (LinearLayout) contentView.findViewById(R.id.external_resize_component);
		externalResize = new ResizeComponent(activity);
		appContext.getResources().getString(R.string.border_width_external);
		externalResize.setup(2, R.id.external_resize_component);
		int borderExternalVal = settings.getInt(FrameSettings.EXTERNAL_BORDER);
		// The menu height sets the height of both bars and, halved, the top padding of the outer
		// preview.
		int scrollBarHeight = activity.getResources().getDimensionPixelSize(R.dimen.menu_height);
		externalResize.setBorderSize(borderExternalVal);
		externalResize.setPadding(0, scrollBarHeight >> 1  , 0, 0);
		
		LinearLayout scrollBarLayout = (LinearLayout) contentView.findViewById(R.id.scroll_bar_resize_external);
		// One LayoutParams instance is shared by both bars.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, scrollBarHeight);
		externalScrollBar = new CustomScrollBar(activity);
        externalScrollBar.setLayoutParams(params);
        externalScrollBar.setId(R.id.scroll_bar_resize_external);
        // Both listeners point at this dialog, so either event type ends in onScrollBarChanged2.
        externalScrollBar.setOnValueChangedListener((ScrollBarListener2) this);
        externalScrollBar.setOnScrollListener((ScrollBarListener) this);
        externalScrollBar.setMode(7);
        externalScrollBar.setupStyle();
        externalScrollBar.setupButtons();
        externalScrollBar.createLayout();        
        // The bar is built and laid out before its progress is set. externalValue is seeded from
        // the stored width, so OK writes back the same width for a bar that was never moved.
        savedExternalValue = toScrollPosition(borderExternalVal, FrameDimensions.maxBorderSize);
        externalValue = borderExternalVal;
        externalScrollBar.refreshLayout();
        externalScrollBar.setProgress(savedExternalValue);
        
        externalResizeLayout.addView(externalResize);
        scrollBarLayout.addView(externalScrollBar);
        
        LinearLayout internalResizeLayout = (LinearLayout) contentView.findViewById(R.id.internal_resize_component);
		internalResize = new ResizeComponent(activity);
		appContext.getResources().getString(R.string.border_width_internal);
		internalResize.setup(1, R.id.internal_resize_component);
		int borderInternalVal = settings.getInt(FrameSettings.INTERNAL_BORDER);		
		internalResize.setBorderSize(borderInternalVal);
	
		
		LinearLayout scrollBarLayout2 = (LinearLayout) contentView.findViewById(R.id.scroll_bar_resize_internal);
        internalScrollBar = new CustomScrollBar(activity);
        internalScrollBar.setLayoutParams(params);
        internalScrollBar.setId(R.id.scroll_bar_resize_internal);
        internalScrollBar.setOnValueChangedListener((ScrollBarListener2) this);
        internalScrollBar.setOnScrollListener((ScrollBarListener) this);
        internalScrollBar.setMode(7);
        internalScrollBar.setupStyle();
        internalScrollBar.setupButtons();
        internalScrollBar.createLayout();        
        // Same setup as the outer bar, using the stored inner width.
        savedInternalValue = toScrollPosition(borderInternalVal, FrameDimensions.maxBorderSize);
        internalValue = borderInternalVal;
        internalScrollBar.refreshLayout();
        internalScrollBar.setProgress(savedInternalValue);
        
        internalResizeLayout.addView(internalResize);
        scrollBarLayout2.addView(internalScrollBar);
		
		builder.setView(contentView)
			.setOnKeyListener(new DialogInterface.OnKeyListener() {
			    @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {			        
			        // Fires onDismissed when the back key is released. Returning false leaves the
			        // key to the dialog's default handling, which closes it.
			        if(keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && listener != null) {
			            listener.onDismissed();
			        }
			        
			        return false;
			    }
			})
			.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {

					// The dialog is dismissed before the listener is told.
					dialog.dismiss();					
					if(listener != null) {
					    listener.onDismissed();
					}
				}
			})
			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
				    if(changed && listener != null) {
				        // A side is reported only if its bar now rests at a different position
				        // than at opening or at the last OK. A bar moved and then returned reports
				        // nothing, even though changed is set.
				        if(savedExternalValue != externalScrollBar.getProgress()) {
				            listener.onExternalWidthChanged(externalValue);
				        }
				        
				        if(savedInternalValue != internalScrollBar.getProgress()) {
                            listener.onInternalWidthChanged(internalValue);
                        }
				        
				        // Both positions and both widths are stored together, so the unmoved side
				        // is rewritten with its current value. Widths are saved as strings.
				        savedExternalValue = externalScrollBar.getProgress();
				        savedInternalValue = internalScrollBar.getProgress();
				        settings.put(FrameSettings.EXTERNAL_BORDER, String.valueOf(externalValue));
				        settings.put(FrameSettings.INTERNAL_BORDER, String.valueOf(internalValue));
				        changed = false;
                    }
				}
			});
		
		return builder.create();
	}
}

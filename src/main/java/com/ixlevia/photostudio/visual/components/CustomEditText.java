/*
 * When the soft keyboard is up, the Back key first closes editing state in the hosting activity,
 * and the press is consumed when that activity had something to close.
 */
package com.ixlevia.photostudio.visual.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

import com.ixlevia.photostudio.collage.CollageActivity;
import com.ixlevia.photostudio.visual.TextEditorActivity;

public class CustomEditText extends EditText {

	Context context;
	
    public CustomEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
    }
    
    public CustomEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }
    
    public CustomEditText(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
       
    	// Only the key-down is checked; the key-up and other keys take the normal path, which lets
    	// the keyboard handle Back.
    	if(keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN && context != null){
    		if(context instanceof TextEditorActivity) {
    			if (((TextEditorActivity)context).hasPendingChanges()) {
    				((TextEditorActivity)context).releaseEditorView();
    				// Returning true consumes the press, so the keyboard does not act on it.
    				return true;
    			}
    		} else if (context instanceof CollageActivity) {
    			// In the collage screen, a selected layout has its drag stopped instead.
    			if (((CollageActivity)context).isLayoutSelected()) {
    				((CollageActivity)context).stopLayerDrag();
    				return true;
    			}
    		}
    	}
       
        return super.onKeyPreIme(keyCode, event);
    }
}

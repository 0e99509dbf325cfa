/*
 * Takes a copy of the current state bitmap in onCreate. When the algorithm callback delivers
 * pixels through onSizesChanged, it writes them into that copy, records the copy in history,
 * writes the same pixels into the state bitmap, marks the state modified and closes.
 */
package com.ixlevia.photostudio.visual;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;

import com.ixlevia.photostudio.algorithm.AlgorithmCallback;
import com.ixlevia.photostudio.core.PSApplication;
import com.ixlevia.photostudio.data.ActionOperation;
import com.ixlevia.photostudio.data.ColorSplashState;
import com.ixlevia.photostudio.utils.BitmapUtils;
import com.ixlevia.photostudio.utils.history.HistoryManager;
import com.ixlevia.photostudiofd.R;

import java.nio.IntBuffer;

public class TestActivity extends Activity implements AlgorithmCallback {
	
	private Bitmap previewBitmap;
	
	@Override
	public final void onTextChanged(String message){
    }
    
    public void onClick(View v) {
    	switch (v.getId()) {
    	}
    }
	
	@Override
	public final void onSizesChanged(int[] pixels){
		ColorSplashState css = PSApplication.getState();
		
    	// setPixels needs at least width × height ints and a mutable bitmap. previewBitmap is set
    	// in onCreate, so this callback must come after it.
    	previewBitmap.setPixels(pixels, 0, previewBitmap.getWidth(), 0, 0, previewBitmap.getWidth(), previewBitmap.getHeight());
    	ActionOperation op = new ActionOperation(0, 16);
    	HistoryManager.getInstance().addOperation(op, previewBitmap);
    	
    	Bitmap src = css.getBitmap();
        // The same array is written into the state bitmap, so both bitmaps must share the pixel
        // array's dimensions.
        src.setPixels(pixels, 0, src.getWidth(), 0, 0, src.getWidth(), src.getHeight());
        css.setModified(true);
        
        IntBuffer buffer = IntBuffer.wrap(pixels);
        buffer.clear();
        
        finish();
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.test_layout);
        ColorSplashState css = PSApplication.getState();
        previewBitmap = BitmapUtils.copyBitmap(css.getBitmap());
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}

/*
 * Lets the user paint freehand strokes or bitmap stamps over a photo and keeps an undoable record
 * of them. Touches arrive in screen coordinates and are mapped into bitmap pixels through the
 * shared scale and offset. Path strokes are previewed live with brushPaths and committed to
 * drawBitmap with scaledBrushPaths when the finger lifts, while stamps are drawn straight into
 * drawBitmap. Each stroke is also stored as points normalised to the canvas size, so drawHistory
 * can replay the history on a bitmap of any size, which undo and redo use to rebuild the picture.
 * drawCanvas and the scale exist only after the second measure pass, so touches must not reach the
 * view before that.
 */
package com.ixlevia.photostudio.visual.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.ixlevia.photostudio.core.PSApplication;
import com.ixlevia.photostudiofd.R;
import com.ixlevia.photostudio.data.Stroke;
import com.ixlevia.photostudio.data.StrokeBrush;
import com.ixlevia.photostudio.data.StrokeHistory;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class DrawView extends View {
	/**
	 * Brushes in screen coordinates, used only for the live preview in onDraw; index 0 is the base
	 * brush and indexes 1 and 2 exist only while layering is on.
	 */
	private ArrayList brushPaths;
	/**
	 * Mirror of brushPaths in bitmap pixels, kept at the same size and order; these are the paths
	 * committed to drawCanvas on ACTION_UP.
	 */
	private ArrayList scaledBrushPaths;
	
	/**
	 * Previous touch point: screen coordinates in path mode, but bitmap coordinates in stamp mode,
	 * where it is the anchor for gap filling.
	 */
	private float lastTouchX;
	private float lastTouchY;

	/**
	 * Previous touch point converted to bitmap pixels, the segment start for scaledBrushPaths in
	 * path mode.
	 */
	private float lastDrawX;
	private float lastDrawY;
	
	private boolean isActive;
	final Random random = new Random();
	
	/**
	 * Committed strokes in drawing order; undo pops from its end and redo pushes back onto it.
	 */
	private StrokeHistory history;
	/**
	 * Strokes removed by undo; any new ACTION_DOWN clears it.
	 */
	private StrokeHistory redoHistory;
	// Stroke хранит все данные, необходимые для восстановления
	private Stroke currentStroke;
	
	/**
	 * Maps bitmap pixels to screen: scale first, then translate by the offset, rebuilt only in
	 * setOffset.
	 */
	private Matrix viewMatrix;
	
	// global scale and offset to match original image
	private float scale = 1;
	private float offsetX;
	private float offsetY;
	
	/**
	 * Stamp as supplied, kept so it can be rescaled from the source whenever the brush size
	 * changes.
	 */
	private Bitmap stampImage;
	/**
	 * Stamp resized to the brush size; when it is non-null, touches and onDraw use stamp mode
	 * instead of path mode.
	 */
	private Bitmap scaledStamp;
	/**
	 * True selects scattered stamps with random size and rotation; false selects evenly spaced
	 * stamps.
	 */
	private boolean isImageStamp;
	/**
	 * In stamp mode, false until the first qualifying ACTION_MOVE has set the anchor point.
	 */
	private boolean strokeStarted;
	
	/**
	 * Dithering paint used only to blit drawBitmap onto the view canvas.
	 */
	private Paint paint;
	/**
	 * Committed image in canvas pixels, shown scaled through viewMatrix; drawCanvas writes into
	 * it.
	 */
	private Bitmap drawBitmap;
	private Canvas drawCanvas;
	
	// Canvas bitmap width
	private int canvasWidth;
	// Canvas bitmap height
	private int canvasHeight;
	
	/**
	 * Set by drawHistory to a StrokeHistory built over the replayed stroke list.
	 */
	private StrokeHistory renderedHistory;
	
	/**
	 * Brush width in screen pixels as set by the caller, clamped to at least 1.
	 */
	float brushSize;
	/**
	 * Brush width in bitmap pixels, brushSize divided by scale, so a stroke looks brushSize wide
	 * on screen whatever the zoom.
	 */
	float scaledBrushSize;
	/**
	 * Must implement ZoomButtonListener: rebuildDrawBitmap and path-mode ACTION_UP cast it and
	 * call onZoomOut.
	 */
	private Context context;

	public DrawView(Context context) {
		super(context);
		this.context = context;
		initialize();

	}

	public DrawView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		initialize();
	}

	public DrawView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		initialize();
	}
	
	/**
	 * Only the base brush is read; layer brushes are rebuilt from it.
	 */
	public final int getBrushAlpha() {
		return ((StrokeBrush) brushPaths.get(0)).getAlpha();
	}
	
	/**
	 * Метод, использующий историю и базовое изображение для построения нового изображения с 
	 * использованием тех же шагов отрисовки
	 * 
	 * @param image изображение для рисования
	 * @param history история 
	 * @return новое изображение с нарисованными штрихами
	 */
	public final Bitmap drawHistory(Bitmap image, StrokeHistory history) {
		// Points and widths are stored as fractions of the canvas, so each is multiplied by the
		// target bitmap's size; a relative width of 0.02 on a 1000 px wide image gives a 20 px
		// brush.
		ArrayList strokes = history.getStrokes();
		renderedHistory = new StrokeHistory(strokes);
		// Strokes are drawn on a mutable ARGB_8888 copy, which is the bitmap returned.
		Bitmap drawBitmap = image.copy(Bitmap.Config.ARGB_8888, true);
		Canvas drawCanvas = new Canvas(drawBitmap);
	
		List renderedStrokes = renderedHistory.getStrokes();
		for (int k = 0; k < renderedStrokes.size(); k++) {			
			float strokeWidth = ((Stroke) renderedStrokes.get(k)).getRelativeWidth() * drawBitmap.getWidth() ;
			int color = ((Stroke) renderedStrokes.get(k)).getColor();	
			int alpha = ((Stroke) renderedStrokes.get(k)).getAlpha();
			boolean blurred = ((Stroke) renderedStrokes.get(k)).isBlurred();	
			StrokeBrush brush = new StrokeBrush(strokeWidth, color, alpha, blurred);
	
			// A fresh brush list per stroke, so layer setup for one stroke never leaks into the
			// next.
			ArrayList brushPaths = new ArrayList();
			brushPaths.add(0,brush);
			
			if (((Stroke) renderedStrokes.get(k)).getStampBitmap() == null){
				if (((Stroke) renderedStrokes.get(k)).isLayered()){
					((StrokeBrush) brushPaths.get(0)).setStrokeWidth(((Stroke) renderedStrokes.get(k)).getRelativeWidth() * drawBitmap.getWidth());
					// Layered strokes are split into three brushes the same way as live drawing,
					// each a third of the full width.
					setupBrushLayers(brushPaths, true, ((StrokeBrush) brushPaths.get(0)).getStrokeWidth());
					}
					
				// Each layer starts at the first stored point, so a stroke needs at least one
				// point.
				for (int i = 0; i < brushPaths.size(); i++){
					((StrokeBrush) brushPaths.get(i)).startStroke(((Stroke) renderedStrokes.get(k)).getXs().get(0) * drawBitmap.getWidth()  , 
								((Stroke) renderedStrokes.get(k)).getYs().get(0) * drawBitmap.getHeight());		}
						
				// Segments join each point to the one before it; the last argument is layer index
				// times width, 0 for the base brush, matching the live ACTION_MOVE call.
				for (int i = 1; i < ((Stroke) renderedStrokes.get(k)).getXs().size(); i++){
					for (int j = 0; j < brushPaths.size(); j++){
						((StrokeBrush) brushPaths.get(j)).addSegment( ((Stroke) renderedStrokes.get(k)).getXs().get(i) * drawBitmap.getWidth(), 
									((Stroke) renderedStrokes.get(k)).getYs().get(i) * drawBitmap.getHeight(), 
									((Stroke) renderedStrokes.get(k)).getXs().get(i-1) * drawBitmap.getWidth() , 
									((Stroke) renderedStrokes.get(k)).getYs().get(i-1) * drawBitmap.getHeight(),
									((StrokeBrush) brushPaths.get(j)).getStrokeWidth()*j);				
						}
					}	
	
				for (int i = 0; i < brushPaths.size(); i++){
					((StrokeBrush) brushPaths.get(i)).finishSegment();
					drawCanvas.drawPath(((StrokeBrush) brushPaths.get(i)).getPath(), ((StrokeBrush) brushPaths.get(i)).getPaint());
					((StrokeBrush) brushPaths.get(i)).getPath().reset();
						}
						
				// Drops the temporary layers; the list is rebuilt for each stroke anyway.
				if (brushPaths.size() > 1)
					setupBrushLayers(brushPaths, false, ((StrokeBrush) brushPaths.get(0)).getStrokeWidth());
						}
			
							
			// Stamp strokes are square bitmaps sized to the replayed brush width and drawn centred
			// on each stored point.
			if (((Stroke) history.getStrokes().get(k)).getStampBitmap() != null){
				Bitmap scaledStamp = Bitmap.createScaledBitmap(((Stroke) renderedStrokes.get(k)).getStampBitmap(), ((int)((StrokeBrush) brushPaths.get(0)).getStrokeWidth()), ((int)((StrokeBrush) brushPaths.get(0)).getStrokeWidth()), false);
					
				// Even stamping: a stamp at each point, plus fill stamps between it and the
				// previous point along the longer axis.
				if (!((Stroke) history.getStrokes().get(k)).isScattered()){
					for (int i = 1; i < ((Stroke) renderedStrokes.get(k)).getXs().size(); i++){
						float x = ((Stroke) renderedStrokes.get(k)).getXs().get(i) * drawBitmap.getWidth();
						float prevX = ((Stroke) renderedStrokes.get(k)).getXs().get(i-1) * drawBitmap.getWidth();
						
						float y = ((Stroke) renderedStrokes.get(k)).getYs().get(i) * drawBitmap.getHeight();
						float prevY = ((Stroke) renderedStrokes.get(k)).getYs().get(i-1) * drawBitmap.getHeight();
						
					drawCanvas.drawBitmap(scaledStamp,  x-((scaledStamp.getWidth())/2), y-((scaledStamp.getHeight())/2) ,
								((StrokeBrush) brushPaths.get(0)).getPaint());
						
					// fill the gap between two points with intermediate stamps
					float dx = Math.abs(x - prevX);
					// Gaps under one pixel on both axes get no fill.
					float dy = Math.abs(y - prevY);
					if (dx >= 1 || dy >= 1) {
						if (dx > dy ){
							float steps;
							// Step count: 3 when the stamp covers the gap, otherwise about one
							// stamp per quarter stamp width (integer division), e.g. a 20 px stamp
							// over dx 100 gives 100/5 = 20; stamps under 10 px use one per pixel.
							if (scaledStamp.getWidth() >= dx )
								steps = 3;
							else if (scaledStamp.getWidth() >= 10)
								steps = (float)Math.floor((dx)/(scaledStamp.getWidth()/4));
							else steps = (float)Math.floor(dx);
							// With t = step/(steps-step) the position is (x + t*prevX)/(1+t), a
							// weighted average moving from x toward prevX; for steps 3 the two
							// fills fall at 1/3 and 2/3 of the way from x.
							for (int step=1; step<steps; step++){
								drawCanvas.drawBitmap(scaledStamp,  ((x + step*prevX/(steps-step))/(1+(step/(steps-step))))-(scaledStamp.getWidth()/2) , 
											((y + step*prevY/(steps-step))/(1+(step/(steps-step))))-(scaledStamp.getHeight()/2),
											((StrokeBrush) brushPaths.get(0)).getPaint());
								}
							}
						
						if (dx < dy){
							float steps;
							if (scaledStamp.getHeight() >= dy )
								steps = 3;
							else if (scaledStamp.getHeight() >= 10)
								steps = (float)Math.floor((dy)/(scaledStamp.getHeight()/4));
							else steps = (float)Math.floor(dy);
							for (int step=1; step<steps; step++){
								drawCanvas.drawBitmap(scaledStamp, ((x + step*prevX/(steps-step))/(1+(step/(steps-step))))-(scaledStamp.getWidth()/2),
											((y + step*prevY/(steps-step))/(1+(step/(steps-step))))-(scaledStamp.getHeight()/2),
											((StrokeBrush) brushPaths.get(0)).getPaint());
									}
								}
							}		
						}
					}
					
					// Scattered stamping places stamps only once the point has moved at least 1.5
					// stamp sizes from the last anchor, then advances the anchor.
					if (((Stroke) history.getStrokes().get(k)).isScattered()){
						float x = ((Stroke) renderedStrokes.get(k)).getXs().get(0) * drawBitmap.getWidth();
						float y = ((Stroke) renderedStrokes.get(k)).getYs().get(0) * drawBitmap.getHeight();
					
						for (int i = 1; i < ((Stroke) renderedStrokes.get(k)).getXs().size(); i++){
							float nextX = ((Stroke) renderedStrokes.get(k)).getXs().get(i) * drawBitmap.getWidth();
							float nextY = ((Stroke) renderedStrokes.get(k)).getYs().get(i) * drawBitmap.getHeight();

							float dx = Math.abs(x - nextX);
							float dy = Math.abs(y - nextY);
							
							// Two stamps are drawn per qualifying point: one at the new point and
							// one at the midpoint from the anchor.
							if (dx >= scaledStamp.getWidth()*1.5 || dy >= scaledStamp.getHeight()*1.5) {
								Matrix stampMatrix = new Matrix();
								// Random factor from 0.3 to 0.9 and rotation from 0 to 359
								// degrees; each replay draws fresh random values, so scattered
								// stamps are not placed exactly as when first drawn.
								float scale = ((random.nextInt(7) + 3)/10f);
								float rotation = random.nextInt(360);						
								stampMatrix.setTranslate(nextX-(scaledStamp.getWidth()/2), nextY-(scaledStamp.getHeight()/2));
								stampMatrix.postRotate(rotation, nextX, nextY);
								stampMatrix.postScale(scale, scale, nextX, nextY);
								drawCanvas.drawBitmap(scaledStamp, stampMatrix, ((StrokeBrush) brushPaths.get(0)).getPaint());
								
								// draw shift between points
								stampMatrix.reset();
								scale = ((random.nextInt(7) + 3)/10f);
								rotation = random.nextInt(360);					
								stampMatrix.setTranslate((x+nextX)/2-(scaledStamp.getWidth()/2), (y+nextY)/2-(scaledStamp.getHeight()/2));
								stampMatrix.postRotate(rotation, (x+nextX)/2, (y+nextY)/2);
								stampMatrix.postScale(scale, scale, (x+nextX)/2, (y+nextY)/2);
								drawCanvas.drawBitmap(scaledStamp, stampMatrix, ((StrokeBrush) brushPaths.get(0)).getPaint());								
							
								// The anchor moves only when a stamp was drawn, so short moves
								// build up until they pass the threshold.
								x = ((Stroke) renderedStrokes.get(k)).getXs().get(i) * drawBitmap.getWidth();
								y = ((Stroke) renderedStrokes.get(k)).getYs().get(i) * drawBitmap.getHeight();
								
							}				
						}
					}
				}	
		 }
		return drawBitmap;
	}
	
	public final void setBrushSize(float size) {
		// Widths below 1 are raised to 1.
		if (size < 1)
			size = 1;
		this.brushSize = size;
		// Example: size 18 at scale 0.5 gives 36 bitmap pixels, which show as 18 on screen.
		this.scaledBrushSize = size/scale;
		for (int i = 0; i < brushPaths.size(); i++){
			((StrokeBrush) brushPaths.get(i)).setStrokeWidth(brushSize);
			((StrokeBrush) scaledBrushPaths.get(i)).setStrokeWidth(scaledBrushSize);
			}
		
		// The old resized stamp is recycled before being replaced; the new one is sized in screen
		// pixels from stampImage.
		if (scaledStamp != null) {
			if (!scaledStamp.isRecycled()) {
				scaledStamp.recycle();
				}
			scaledStamp = Bitmap.createScaledBitmap(this.stampImage, (int)size, (int)size, false);
			}

		// Layers are removed and re-added so their widths are recomputed from the new size;
		// removing first keeps each list at three brushes.
		if (brushPaths.size() > 1){	
			setupBrushLayers(brushPaths, false, brushSize);
			setupBrushLayers(brushPaths, true, brushSize);
			setupBrushLayers(scaledBrushPaths, false, scaledBrushSize);
			setupBrushLayers(scaledBrushPaths, true, scaledBrushSize);

			}
		}
	
	/**
	 * setScale does not touch viewMatrix, so a new scale reaches the display only after setOffset
	 * runs.
	 */
	public final void setOffset(float x, float y) {
		offsetX = x;
		offsetY = y;
		// A bitmap pixel (px, py) shows at (px*scale + x, py*scale + y); touch handling inverts
		// this as (x - offsetX)/scale.
		viewMatrix.reset();
		viewMatrix.preScale(scale, scale);
		viewMatrix.postTranslate(x, y);
		invalidate();
	}
	
	public final void setBrushAlpha (int alpha) {
		((StrokeBrush) brushPaths.get(0)).setAlpha(alpha);
		((StrokeBrush) scaledBrushPaths.get(0)).setAlpha(alpha);
		// Layer colours are derived from the base paint, so the layers are rebuilt after its alpha
		// changes.
		if (brushPaths.size() > 1){	
			setupBrushLayers(brushPaths, false, brushSize);
			setupBrushLayers(brushPaths, true, brushSize);
			setupBrushLayers(scaledBrushPaths, false, brushSize/scale);
			setupBrushLayers(scaledBrushPaths, true, brushSize/scale);
			}
		}
	
	/**
	 * A null stamp switches back to path mode; otherwise the stamp is resized to the current brush
	 * size.
	 */
	public final void setStampBitmap (Bitmap stamp) {
		if (stamp != null){
			this.stampImage = stamp;
			scaledStamp = Bitmap.createScaledBitmap(stamp, (int)brushSize, (int)brushSize, false);
		}
		else{
			scaledStamp = stamp;
			this.stampImage = stamp;
			}
		// Always resets to even stamping; setImageStamp sets it back to true after this call.
		isImageStamp = false;
		}
	
	/**
	 * Applied to every layer in both brush lists so preview and commit match.
	 */
	public final void setBlurEnabled(boolean enable){
		for (int i = 0; i < brushPaths.size(); i++){
			((StrokeBrush) brushPaths.get(i)).setBlurred(enable);
			((StrokeBrush) scaledBrushPaths.get(i)).setBlurred(enable);
			}
		}
		
	
    // enabling adds two slightly lighter layers and splits the width between them; disabling leaves only the base brush
    private static void setupBrushLayers(ArrayList brushPaths, boolean enable, float brushSize) {
        // Layer tints are the base colour shifted by 10 and 30 per channel, shifted down instead
        // when adding would pass 255, with the base alpha kept.
        if (enable) {
            int Ba = Color.alpha(((StrokeBrush) brushPaths.get(0)).getPaint().getColor());
            int Br = Color.red(((StrokeBrush) brushPaths.get(0)).getPaint().getColor());
            int Bg = Color.green(((StrokeBrush) brushPaths.get(0)).getPaint().getColor());
            int Bb = Color.blue(((StrokeBrush) brushPaths.get(0)).getPaint().getColor());
    	
        	// New brushes are inserted at 1 and 2, so calling this with true while layers already
        	// exist would add more; callers disable first.
        	brushPaths.add(1, new StrokeBrush(brushSize));
        	((StrokeBrush) brushPaths.get(1)).getPaint().setColor(Color.argb(Ba,	(Br+10 > 255)? Br-10 : Br+10, (Bg+10 > 255) ? Bg-10: Bg+10, (Bb+10 > 255) ? Bb-10 : Bb+10));
        	brushPaths.add(2, new StrokeBrush(brushSize));
        	((StrokeBrush) brushPaths.get(2)).getPaint().setColor(Color.argb(Ba,	(Br+30 > 255)? Br-30 : Br+30, (Bg+30 > 255) ? Bg-30: Bg+30, (Bb+30 > 255) ? Bb-30 : Bb+30));
        	
        	// Blur is carried to all layers only when the base paint already has a mask filter.
        	if (((StrokeBrush) brushPaths.get(0)).getPaint().getMaskFilter() != null){
        		((StrokeBrush) brushPaths.get(0)).setBlurred(enable);
        		((StrokeBrush) brushPaths.get(1)).setBlurred(enable);
        		((StrokeBrush) brushPaths.get(2)).setBlurred(enable);
        	}

        	
        	// The width is split evenly over the brushes, e.g. 18 over 3 gives 6 each.
        	brushSize = brushSize/brushPaths.size();
        	((StrokeBrush) brushPaths.get(0)).setStrokeWidth(brushSize);
        	((StrokeBrush) brushPaths.get(1)).setStrokeWidth(brushSize);
        	((StrokeBrush) brushPaths.get(2)).setStrokeWidth(brushSize);
        }
        // Disabling keeps only index 0 and gives it the full width again; a list holding only the
        // base brush is left as it is.
        if (enable == false) {
	        	for (int i = 1; i < brushPaths.size();){
	        		brushPaths.remove(i);
	        	}
	        ((StrokeBrush) brushPaths.get(0)).setStrokeWidth(brushSize);
	        }
    }
    
	/**
	 * Returns both brush lists to a single full-width brush.
	 */
	public final void resetBrushLayers() {
			isActive = false;
	        brushPaths.size();
	        setupBrushLayers(brushPaths, false, brushSize);
	        setupBrushLayers(scaledBrushPaths, false, scaledBrushSize);
	}

	private void startStroke(float x, float y){
		//History
		float drawX = (x - offsetX)/scale;
		float drawY = (y - offsetY)/scale;
		float wid = brushSize/scale;
		
		// The stroke stores width and points as fractions of the canvas width and height, which
		// lets drawHistory replay it at any resolution.
		currentStroke = new Stroke(wid/(canvasWidth) , ((StrokeBrush) this.brushPaths.get(0)).getColor(), 
				getBrushAlpha(), ((StrokeBrush) this.scaledBrushPaths.get(0)).isBlurred(), 8f/getWidth());
		
		currentStroke.getXs().add(0, drawX/(canvasWidth));
		currentStroke.getYs().add(0, drawY/(canvasHeight));
		

		// The layered state is taken from scaledBrushPaths; width is set again after finishStroke.
		if (scaledBrushPaths.size() > 1){
			currentStroke.finishStroke();							
			currentStroke.setWidth(wid/(canvasWidth));
		}

		// For stamp strokes the stored width is the resized stamp's width, and the unscaled stamp
		// is kept for replay.
		if (scaledStamp != null){
			currentStroke.setStampBitmap(this.stampImage);
			currentStroke.setWidth(scaledStamp.getWidth()/(float)(canvasWidth));
			currentStroke.setImageStamp(this.isImageStamp);
			}		
		}
		
	/**
	 * Appends the touch as a normalised point; the caller passes screen coordinates.
	 */
	private void continueStroke(float x, float y){
		float drawX = (x-offsetX)/scale;
		float drawY = (y-offsetY)/scale;

		currentStroke.getXs().add(drawX/(canvasWidth));
		currentStroke.getYs().add(drawY/(canvasHeight));									
	}
	
	/**
	 * Starts in path mode with one 18 px base brush per list and empty histories.
	 */
	private void initialize() {
		strokeStarted = false;
		isImageStamp = false;
		brushSize = 18;
		scaledBrushSize = brushSize;
		brushPaths = new ArrayList();
		scaledBrushPaths = new ArrayList();
		brushPaths.add(0, new StrokeBrush(brushSize));
		scaledBrushPaths.add(0, new StrokeBrush(brushSize));
		paint = new Paint(Paint.DITHER_FLAG);
		scaledStamp = null;
		history = new StrokeHistory();
		redoHistory = new StrokeHistory();
		viewMatrix = new Matrix();
	}
	
	/**
	 * Rebuilds the committed image from scratch by replaying the whole history onto a blank
	 * transparent bitmap.
	 */
	private void rebuildDrawBitmap(){
		if (drawBitmap != null){
			drawBitmap.recycle();
			drawBitmap = null;
		}
		drawBitmap = Bitmap.createBitmap(canvasWidth, canvasHeight, Bitmap.Config.ARGB_8888);
		// drawHistory draws on a copy, so drawBitmap is replaced by the returned bitmap.
		drawBitmap = drawHistory(drawBitmap, history);

		// drawCanvas must be recreated because it pointed at the old bitmap.
		drawCanvas = new Canvas(drawBitmap);
	
		((ZoomButtonListener)context).onZoomOut();
		invalidate();		
		}
	
	/**
	 * Rescales the brush widths and stamp for the new zoom; the display matrix updates only on
	 * setOffset.
	 */
	public final void setScale(float scale) {
		this.scale = scale;
		setBrushSize(brushSize);
	}
	
	/**
	 * Every brush, layers included, gets the same colour; layer tints return only when the layers
	 * are rebuilt.
	 */
	public final void setBrushColor(int color){	
		for (int i = 0; i < this.brushPaths.size(); i++){
			((StrokeBrush) brushPaths.get(i)).setColor(color);
			((StrokeBrush) scaledBrushPaths.get(i)).setColor(color);
			}

	}
	
	/**
	 * The order matters: setStampBitmap clears isImageStamp, so it must run first.
	 */
	public final void setImageStamp (Bitmap stamp){
		setStampBitmap(stamp);
		isImageStamp = true;
	}
	
	public final StrokeHistory getHistory(){
		return history;
	}

	/**
	 * Moves the newest stroke onto the redo stack and redraws everything from the remaining
	 * history.
	 */
	public final void undo(){
		if (history.getStrokes().size() > 0){
			redoHistory.getStrokes().add(history.getStrokes().remove(history.getStrokes().size()-1));
			rebuildDrawBitmap();
			}
		}
		
	/**
	 * Moves the most recently undone stroke back onto the history and redraws.
	 */
	public final void redo(){
		if (redoHistory.getStrokes().size() > 0){
			history.getStrokes().add(redoHistory.getStrokes().remove(redoHistory.getStrokes().size()-1));
			rebuildDrawBitmap();		
		}
	}

	public final boolean canUndo(){
		if (this.history.getStrokes().isEmpty())
			return false;
		else return true;
	}

	public final boolean canRedo(){
		if (this.redoHistory.getStrokes().isEmpty())
			return false;
		else return true;	
	}
	
	/**
	 * The committed bitmap is drawn through viewMatrix, then in path mode the live preview is
	 * drawn straight in screen coordinates.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
	    if (drawBitmap != null){
	    	canvas.drawBitmap(drawBitmap, viewMatrix, paint);
	    	// Stamps are painted into drawBitmap directly, so only path mode has a preview layer.
	    	if (scaledStamp == null){
		    	for(int i = 0; i < brushPaths.size(); i++)
		    		canvas.drawPath(((StrokeBrush) brushPaths.get(i)).getPath(), ((StrokeBrush) brushPaths.get(i)).getPaint());
		    	}
	    	}
	    }
	
	/**
	 * Counts onMeasure calls; canvas setup happens only on the second call.
	 */
	private int measureCount;
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		measureCount++;
		// Later measure passes never resize the canvas or recompute the scale.
		if (measureCount == 2) {
			Bitmap src = PSApplication.getInstance().getBitmap();
			canvasWidth = src.getWidth();
			canvasHeight = src.getHeight();
			
			drawBitmap = Bitmap.createBitmap(canvasWidth, canvasHeight, Bitmap.Config.ARGB_8888);
			drawCanvas = new Canvas(drawBitmap);
			// cache bitmap
			drawCanvas.drawBitmap(src, 0, 0, null);
			// The margin is multiplied by 10 and kept on both sides of the fitted image.
			int marginPixel = PSApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.photo_field_margin_height);
			int touchAreaDelta = 10;
			int adjust = marginPixel*touchAreaDelta;
			// The axis with less spare room decides the fit; e.g. view 1080x1800, image 2000x1500,
			// margin 4 (adjust 40): height spare 300 beats width spare -920, so scale = (1080 -
			// 80)/2000 = 0.5.
			if (getMeasuredHeight() - canvasHeight > getMeasuredWidth() - canvasWidth)
				setScale((float) (getMeasuredWidth()-adjust*2)/canvasWidth); 
			else setScale((float) (getMeasuredHeight()-adjust*2)/canvasHeight);
		}
	}
	

	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();

		// The two blocks are exclusive, since scaledStamp does not change between the checks.
		if (scaledStamp == null){
				switch (event.getAction()) {
				    // ACTION_DOWN starts both brush lists at the same point, one in screen and one
				    // in bitmap coordinates.
				    case MotionEvent.ACTION_DOWN:					    	
				    float drawX = (x-offsetX)/scale;
				    float drawY = (y-offsetY)/scale;

				    	for (int i = 0; i < brushPaths.size(); i++){
				    		((StrokeBrush) brushPaths.get(i)).startStroke(x, y);
				    		((StrokeBrush) scaledBrushPaths.get(i)).startStroke(drawX, drawY);
				    		}
				    		
				    	lastTouchX = x;
				    	lastTouchY = y;
			    		lastDrawX = drawX;
			    		lastDrawY = drawY;

			    		startStroke(x,y);

					    // A new stroke discards the redo stack.
					    if (redoHistory.getStrokes().size() > 0)
					    	redoHistory.getStrokes().clear();
			            
			        	invalidate();
				        break;
				
				    case MotionEvent.ACTION_UP:
				    	for (int i = 0; i < brushPaths.size(); i++){
				    		((StrokeBrush) brushPaths.get(i)).finishSegment();	
				    		((StrokeBrush) scaledBrushPaths.get(i)).finishSegment();
				    		// Only the bitmap-space paths are committed; both path sets are then
				    		// reset so onDraw stops showing the preview.
				    		drawCanvas.drawPath(((StrokeBrush) scaledBrushPaths.get(i)).getPath(), ((StrokeBrush) scaledBrushPaths.get(i)).getPaint());
				    		((StrokeBrush) brushPaths.get(i)).getPath().reset();
				    		((StrokeBrush) scaledBrushPaths.get(i)).getPath().reset();
				    	}
				    
				    	// The stroke is recorded only on ACTION_UP, after all its points have been
				    	// added.
				    	history.getStrokes().add(currentStroke);
			    		
			    		((ZoomButtonListener)context).onZoomOut();
			    		
				    	invalidate();
				        break;
				
				    case MotionEvent.ACTION_MOVE:
				        float deltaX = Math.abs(x - lastTouchX);
				        float deltaY = Math.abs(y - lastTouchY);
				        
				        // The same move is added to both lists so the preview and the committed
				        // stroke keep the same shape.
				        drawX = (x-offsetX)/scale;
					    drawY = (y-offsetY)/scale;

				        if (deltaX >= 0 || deltaY >= 0) {
							for (int i = 0; i < brushPaths.size(); i++){
								((StrokeBrush) brushPaths.get(i)).addSegment(x, y, lastTouchX, lastTouchY, ((StrokeBrush) brushPaths.get(i)).getStrokeWidth()*i);
				        		((StrokeBrush) scaledBrushPaths.get(i)).addSegment(drawX, drawY, lastDrawX, lastDrawY, ((StrokeBrush) scaledBrushPaths.get(i)).getStrokeWidth()*i);
							}	
				            lastTouchX = x;
				            lastTouchY = y;
				            lastDrawX = drawX;
				            lastDrawY = drawY;				            
				        }
				        // Every move event adds a point to the recorded stroke.
				        continueStroke(x, y);
				        invalidate();
				        break;
				    }  
				}
			
			if (scaledStamp != null){
			    	switch (event.getAction()){
			    	case MotionEvent.ACTION_DOWN:
			    		// The first stamp is drawn centred on the touch in bitmap pixels, straight
			    		// into drawCanvas.
			    		drawCanvas.drawBitmap(scaledStamp, (x-offsetX)/scale-(scaledStamp.getWidth()/2), (y-offsetY)/scale-(scaledStamp.getHeight()/2), 
								((StrokeBrush) scaledBrushPaths.get(0)).getPaint());
			    		startStroke(x,y);
			    		if (redoHistory.getStrokes().size() > 0)
			    			redoHistory.getStrokes().clear();
						invalidate();	    			
				    	// The next qualifying move only sets the anchor, so stamping starts from
				    	// there.
				    	strokeStarted = false;
			    		break;
			    	case MotionEvent.ACTION_MOVE:
			    		 // In stamp mode positions are tracked in bitmap pixels.
			    		 float newX = (event.getX()-offsetX)/scale;
			    		 float newY = (event.getY()-offsetY)/scale;
					     float deltaX = Math.abs(newX - lastTouchX);
					     float deltaY = Math.abs(newY - lastTouchY);
					    
					    // Even stamping needs at least one pixel of movement on either axis.
					    if (!isImageStamp && (deltaX >= 1 || deltaY >= 1)){
				    	if (strokeStarted == true){
				    		float touchX = lastTouchX;
				    		float touchY = lastTouchY;
				    		drawCanvas.drawBitmap(scaledStamp, touchX-(scaledStamp.getWidth()/2), touchY-(scaledStamp.getHeight()/2), 
					    			((StrokeBrush) scaledBrushPaths.get(0)).getPaint());
								invalidate();
								// fill the gap to the new touch point with intermediate stamps
								deltaX = Math.abs(touchX - newX);
								deltaY = Math.abs (touchY - newY);
								// Fill stamps follow the longer axis with the same step rule as
								// drawHistory, moving from the anchor toward the new point.
								if (deltaX >= deltaY ){
									float steps;
									if (scaledStamp.getWidth() >= deltaX )
										steps = 3;
									else if (scaledStamp.getWidth() >= 10)
										steps = (float)Math.floor((deltaX)/(scaledStamp.getWidth()/4));
									else steps = (float)Math.floor(deltaX);
									for (int i=1; i<steps; i++){
										drawCanvas.drawBitmap(scaledStamp,  ((touchX + i*newX/(steps-i))/(1+(i/(steps-i))))-(scaledStamp.getWidth()/2) , 
									((touchY + i*newY/(steps-i))/(1+(i/(steps-i))))-(scaledStamp.getHeight()/2), ((StrokeBrush) scaledBrushPaths.get(0)).getPaint());
									invalidate();
										}
									}
								
								if (deltaX < deltaY){
									float steps;
									if (scaledStamp.getHeight() >= deltaY )
										steps = 3;
									else if (scaledStamp.getHeight() >= 10)
										steps = (float)Math.floor((deltaY)/(scaledStamp.getHeight()/4));
									else steps = (float)Math.floor(deltaY);
									for (int i=1; i<steps; i++){
										drawCanvas.drawBitmap(scaledStamp, ((touchX + i*newX/(steps-i))/(1+(i/(steps-i))))-(scaledStamp.getWidth()/2),
									((touchY + i*newY/(steps-i))/(1+(i/(steps-i))))-(scaledStamp.getHeight()/2), ((StrokeBrush) scaledBrushPaths.get(0)).getPaint());
									invalidate();							  	
										}
									}
								// The new point becomes the anchor for the next move.
								lastTouchX = newX;
								lastTouchY = newY;
							}
						
					    	if (strokeStarted == false){
					    		strokeStarted = true;
					    		lastTouchX = newX;
					    		lastTouchY = newY;
					    	}
				    	}			    	
							
						// Scattered stamping waits until the move reaches 1.5 stamp sizes from the
						// anchor, as in replay.
						if (isImageStamp && (deltaX >= scaledStamp.getWidth()*1.5 || deltaY >= scaledStamp.getHeight()*1.5)){
							if (strokeStarted == true){
								float touchX = lastTouchX;
								float touchY = lastTouchY;
								
								Matrix stampMatrix = new Matrix();
						        // This local scale is a random size factor from 0.3 to 0.9 and
						        // hides the zoom field inside this block.
						        float scale = ((random.nextInt(7) + 3)/10f);
						        float rotation = random.nextInt(360);
				        			        
						        stampMatrix.setTranslate(newX-(scaledStamp.getWidth()/2), newY-(scaledStamp.getHeight()/2));
						        stampMatrix.postRotate(rotation, newX, newY);
						        stampMatrix.postScale(scale, scale, newX, newY);
				        		drawCanvas.drawBitmap(scaledStamp, stampMatrix, ((StrokeBrush) scaledBrushPaths.get(0)).getPaint());
				        		invalidate();
				        		
				        		stampMatrix.reset();
				        		scale = ((random.nextInt(7) + 3)/10f);
						        rotation = random.nextInt(360);					        
						        stampMatrix.setTranslate((touchX+newX)/2-(scaledStamp.getWidth()/2), (touchY+newY)/2-(scaledStamp.getHeight()/2));
						        stampMatrix.postRotate(rotation, (touchX+newX)/2, (touchY+newY)/2);
						        stampMatrix.postScale(scale, scale, (touchX+newX)/2, (touchY+newY)/2);
				        		drawCanvas.drawBitmap(scaledStamp, stampMatrix, ((StrokeBrush) scaledBrushPaths.get(0)).getPaint());					
				        		invalidate();
								
								lastTouchX = newX;
								lastTouchY = newY;
							}

							// The first qualifying move only sets the anchor.
							if (strokeStarted == false){
								strokeStarted = true;
								lastTouchX = newX;
								lastTouchY = newY;
							}
						
						}
						
				        // Points are recorded on every move, including moves too short to draw, so
				        // replay sees the same points.
				        continueStroke(x,y);						
				    	break;
			
			    	// Stamp strokes are already in drawBitmap, so lifting the finger only records
			    	// the stroke.
			    	case MotionEvent.ACTION_UP:
					    strokeStarted = false;
			    		history.getStrokes().add(currentStroke);
			    		break;
			    	}
			}			
		return true;
	    }	
	}

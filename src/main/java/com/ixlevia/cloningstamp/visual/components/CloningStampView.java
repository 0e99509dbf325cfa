/*
 * An ImageView that runs a clone-stamp editor over a photo held by a ColorSplashState. The second
 * measure pass builds same-sized clone, mask, pattern and result bitmaps plus a blank baseline
 * stroke. Single-finger drags then paint dabs into the mask while recording them as BrushPoints in
 * CloneSettings, and finished strokes save a mask snapshot to a file, so undo and redo reload
 * files. onDraw blends source and pattern through the mask with a native routine. applyCorrection
 * cuts the masked pixels into a movable, rotatable, scalable layer, which getStrokeData describes
 * and renderResult bakes onto the photo, a texture or a colour background.
 */
package com.ixlevia.cloningstamp.visual.components;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Shader.TileMode;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Display;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

import com.ixlevia.cloningstamp.data.BrushPoint;
import com.ixlevia.cloningstamp.data.CloneSettings;
import com.ixlevia.cloningstamp.visual.CloningStampActivity;
import com.ixlevia.colorsplash.utils.BitmapStorage;
import com.ixlevia.photostudio.algorithm.AlgorithmCallback;
import com.ixlevia.photostudio.algorithm.OrientationTask;
import com.ixlevia.photostudio.collage.utils.BitmapDecoder;
import com.ixlevia.photostudio.collage.views.RotationGestureDetector;
import com.ixlevia.photostudio.collage.views.RotationListener;
import com.ixlevia.photostudio.core.PSApplication;
import com.ixlevia.photostudio.data.ColorSplashState;
import com.ixlevia.photostudio.data.CropTransform;
import com.ixlevia.photostudio.data.PhotoPath;
import com.ixlevia.photostudio.utils.BitmapLoader;
import com.ixlevia.photostudio.utils.ColorSplashUtils;
import com.ixlevia.photostudio.utils.EditorConstants;
import com.ixlevia.photostudio.utils.FileIOTools;
import com.ixlevia.photostudio.utils.FileUtils;
import com.ixlevia.photostudio.utils.HackBitmapFactory;
import com.ixlevia.photostudiofd.R;
import com.ixlevia.picframes.data.GradientTexture;
import com.ixlevia.picframes.data.Texture;
import com.ixlevia.picframes.data.Vec2;
import com.ixlevia.picframes.texture.BitmapUtils;
import com.ixlevia.picframes.texture.FrameBitmapLoader;
import com.ixlevia.picframes.texture.TextureManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;

public class CloningStampView extends ImageView implements AlgorithmCallback, RotationListener {
    private static enum XYValues {
        X, Y
    }

    /**
     * Two, one slot per axis; it sizes strokeXY, which moveTargetTo indexes through XYValues
     * ordinals.
     */
    private static final int xyValueCount = XYValues.values().length;
    /**
     * Movement in view pixels, on either axis, that a corner-handle drag must exceed before it
     * rotates or scales the clone layer.
     */
    private static float touchSlop = 5;
    
    /**
     * Set by any drawn or lifted stroke; hasEdits also needs canUndo, and onMeasure skips
     * recording the baseline stroke when it is already set.
     */
    private boolean editPending;
    private boolean strokeStartPending;
    /**
     * True between startNewStroke adding a stroke and finishStroke saving it; drawCloneAt runs
     * only while it holds, and a second finger can cancel it.
     */
    private boolean strokeActive;
    /**
     * The stroke being drawn; drawCloneAt appends brush points to it and finishStroke fills in its
     * area, points and mask file.
     */
    private CloneSettings currentStroke;
    
    private boolean multiTouch;
    private float secondTouchX;
    private float secondTouchY;
    private float brushSize;
    private float brushRadius;
    private float brushDiameter;
    private boolean bitmapsReady;
    private ColorSplashState photoSource;
    private boolean multiTouchGesture;
    private float savedRotation;
    private boolean draggingHandle;
    private float downX;
    private float downY;
    private int solidColor;
    private Shader backgroundShader;
    private Bitmap backgroundBitmap;
    private boolean maskVisible;
    /**
     * Brush position in scaled image pixels (bitmap pixel times scale), clamped by moveTargetTo so
     * the brush stays inside the image.
     */
    private PointF targetPoint;
    /**
     * With override it starts equal to targetPoint; later moves keep the smaller x and the smaller
     * y seen.
     */
    private PointF sourcePoint = new PointF();
    /**
     * Bounding box, in bitmap pixels, of the painting dabs; applyCorrection crops the clone layer
     * to it and finishStroke stores it normalised.
     */
    private RectF dirtyRect;
    // cropDragging is true while a correction touch started outside the clone frame and its handles
    private boolean cropDragging, eraseMode, drawStarted, hasBackground, pendingStrokeStart, needsFit, squareBrush;
    private int tilesX, tilesY;
    private boolean flipVertical, flipHorizontal;
    /**
     * Working photo in bitmap pixels; textures and flips replace or rewrite it, and renderResult
     * may draw straight into it.
     */
    Bitmap sourceBitmap;
    private int textureId = -1;
    private Bitmap maskBitmap;
    private Bitmap resultBitmap;
    /**
     * Full-size layer until applyCorrection replaces it with the cropped, masked copy that the
     * CORRECTION state moves.
     */
    Bitmap cloneBitmap;
    /**
     * Input of the native mask routine next to the source; filled with a constant colour, or with
     * a checkerboard while the mask is shown.
     */
    private Bitmap patternBitmap;
    private Canvas maskCanvas;
    private Canvas cloneCanvas;
    /**
     * File of the latest mask snapshot; onLayout, undo, redo and the second-finger cancel decode
     * the mask from it.
     */
    private String maskPath;
    /**
     * imageWidth and imageHeight times scale, truncated; scrollBy clamps against them.
     */
    private int scaledWidth, scaledHeight;
    
    public static enum State {
        TARGET_SELECT, CLONING, CORRECTION
    }

    private Paint bitmapPaint = new Paint(), strokePaint = new Paint(), eraserPaint = new Paint(), circlePaint = new Paint(), blackPaint = new Paint(), shaderPaint = new Paint();
    private CloningStampActivity activity;
    /**
     * Last accepted view position of the target on each axis; moveTargetTo keeps the old value
     * when a new one is rejected.
     */
    private float[] strokeXY;
    /**
     * Stroke history. Index 0 is the blank baseline from onMeasure, so canUndo needs more than one
     * entry; each entry's image path is the mask as it stood after that stroke.
     */
    private Vector<CloneSettings> strokes;
    /**
     * Redo stack; each newly finished stroke deletes its files and empties it.
     */
    private Vector<CloneSettings> undoneStrokes;
    /**
     * View zoom, screen pixels per bitmap pixel. setZoom derives scaledWidth, scaledHeight,
     * centerX, centerY and the brush radius from it.
     */
    float scale = 1f;
    /**
     * Fit-to-view zoom set by fitToView; pinch zooms stay at or above it.
     */
    float minScale = 1f;
    int imageWidth = -1, imageHeight = -1;
    /**
     * View position of the image origin in CORRECTION, where onDraw translates the source by it;
     * savedOffsetX/Y hold the value at the start of a drag.
     */
    float offsetX, offsetY;
    float savedOffsetX, savedOffsetY;
    /**
     * Left and top margins that centre the scaled image when it is smaller than the view; zero on
     * an axis where it is larger.
     */
    int centerX, centerY;
    /**
     * Scaled image size as of the last correction zoom, used to limit how far the image can be
     * dragged.
     */
    int outputWidth, outputHeight;
    /**
     * Scroll offset in scaled image pixels, kept by scrollBy between 0 and the scaled size minus
     * the view size. margin is the fit inset on each side.
     */
    private int scrollX, scrollY, margin;
    private float lastTouchX, lastTouchY;
    /**
     * Clone layer position at the start of a correction drag; the drag adds the finger's travel to
     * it.
     */
    float anchorX, anchorY;
    /**
     * View position of the clone layer's top-left corner in CORRECTION.
     */
    float panX, panY;
    private Context context;
    private boolean touchEnabled = true;
    private State state = State.TARGET_SELECT;
    private RotationGestureDetector rotationDetector;
    private ZoomListener zoomListener;
    private ScaleGestureDetector zoomDetector;
    /**
     * Screen position of the brush square's top-left, refreshed after single-pointer events; pinch
     * zooming maps it back to image coordinates so the target stays in place.
     */
    private float targetScreenX;
    private float targetScreenY;
    private CorrectionZoomListener correctionZoomListener;
    private ScaleGestureDetector correctionZoomDetector;
    private Bitmap cropCornerBitmap;
    private float rotation;
    /**
     * Zoom of the clone layer on screen in CORRECTION; outside it setZoom keeps it equal to scale
     * through zoomListener. renderResult and getStrokeData divide it by scale.
     */
    float brushScale = 1f;
    private CropTransform cropTransform;
    /**
     * Frame around the clone layer in layer-local view pixels, before pan and rotation are
     * applied.
     */
    RectF cropRect;
    private RectF cropHandleTopLeft, cropHandleTopRight, cropHandleBottomRight, cropHandleBottomLeft;
    /**
     * Frame centre in view coordinates; handle-drag rotation and scaling are measured around it.
     */
    private float rotationCenterX, rotationCenterY;
    /**
     * Counts onMeasure calls; bitmaps are built when it reaches 2.
     */
    private int measureCount = 0;
    
    private final float initialScale = 1f;
    
    /**
     * savedBrushScale is the layer zoom at the end of the last gesture, the base for handle
     * scaling; pivotX/Y is the frame centre in layer coordinates, used by onDraw's rotation.
     */
    private float savedBrushScale = 1f, pivotX = 0, pivotY = 0;
    
    private int baseStrokeCount = 0;
    private final int minStrokeDistance = 20;
    
    /**
     * False while an OrientationTask is flipping pixels; the flip toggles ignore requests until
     * onSizesChanged resets it.
     */
    boolean filterReady = true;
    
    public CloningStampView(Context context) {
        this(context, null);
    }

    /**
     * The context must be the CloningStampActivity, which receives undo and redo button updates.
     * Bitmaps are not created here; they wait for the second measure pass.
     */
    public CloningStampView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        strokeXY = new float[xyValueCount];
        strokes = new Vector<CloneSettings>();
        undoneStrokes = new Vector<CloneSettings>();
        
        this.activity = ((CloningStampActivity) context);
        
        scrollX = scrollY = 0;
        
        setBrushSize((float) EditorConstants.smallIconSizePx);
        setZoom(1f);
        
        // Fit inset: ten times the photo_field_margin_height dimension, applied on both sides by
        // fitToView.
        margin = PSApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.photo_field_margin_height)*10;
        
        bitmapPaint.setStrokeWidth(1);
        bitmapPaint.setColor(Color.WHITE);
        // STROKE style matters only for the crop frame drawn with this paint in onDraw; bitmap
        // draws ignore it.
        bitmapPaint.setStyle(Paint.Style.STROKE);
        bitmapPaint.setAntiAlias(true);
        bitmapPaint.setFilterBitmap(true);
        bitmapPaint.setDither(true);
        
        strokePaint.setAntiAlias(true);
        strokePaint.setFilterBitmap(true);
        strokePaint.setDither(true);
        strokePaint.setColor(Color.WHITE);
        
        eraserPaint.setAntiAlias(true);
        eraserPaint.setFilterBitmap(true);
        eraserPaint.setDither(true);
        // CLEAR zeroes the mask pixels under a dab; applyCorrection uses it when replaying erase
        // points.
        eraserPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        
        // Opaque black dabs are what drawCloneAt uses for erasing in the live mask; the white
        // circlePaint marks painted areas.
        blackPaint.setColor(Color.BLACK);
        
        circlePaint.setColor(Color.WHITE);
        
        rotationDetector = new RotationGestureDetector(this);
        zoomListener = new ZoomListener();
        zoomDetector = new ScaleGestureDetector(context, zoomListener);
        cropCornerBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.crop_coner);
        correctionZoomListener = new CorrectionZoomListener();
        correctionZoomDetector = new ScaleGestureDetector(context, correctionZoomListener);
        cropTransform = new CropTransform();
        cropHandleTopLeft = new RectF();
        cropHandleTopRight = new RectF();
        cropHandleBottomRight = new RectF();
        cropHandleBottomLeft = new RectF();
    }

    public CloningStampView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    /**
     * Writes the bitmap as a JPEG at quality 90 to a millisecond-named .ps file in the app data
     * directory and returns its path, or null if any step throws; the stream is flushed and closed
     * in every case.
     */
    private static String saveBitmapToFile(Bitmap bitmap) {
        FileOutputStream outputStream = null;
        try {
            String file = FileIOTools.getDataDir(PSApplication.getInstance().getApplicationContext()) + File.separator + System.currentTimeMillis() + ".ps";
            File path = new File(file);
            path.createNewFile();
            outputStream = new FileOutputStream(path);
            bitmap.compress(CompressFormat.JPEG, 90, outputStream);
            return file;
        } catch (Exception e) {
            return null;
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.flush();
                    outputStream.close();
                } catch (IOException e) {
                }
            }
        }
    }
    
    /**
     * Clamps with min before max, so an image narrower than the view scrolls to 0: scaledWidth 800
     * in a 1000 px view gives min(…, -200), then max(0, -200) = 0.
     */
    private void scrollBy(float dx, float dy) {
        scrollX += dx;
        scrollY += dy;
        
        scrollX = Math.min(scrollX, scaledWidth - getMeasuredWidth());
        scrollY = Math.min(scrollY, scaledHeight - getMeasuredHeight());
        
        scrollX = Math.max(0, scrollX);
        scrollY = Math.max(0, scrollY);
        
        invalidate();
    }

    /**
     * Moves the brush target to a view point. On each axis a new coordinate is ignored, and the
     * last accepted one reused, when it lies before the image or puts the brush edge off the
     * view's near side, or when it lies past imageToViewX(getWidth()) with the brush edge past the
     * far side. The result is converted to scaled image pixels and clamped to [radius, size ×
     * scale − radius]: with scale 2, width 500 and diameter 40, x stays within 20 to 980.
     */
    private void moveTargetTo(float x, float y, boolean override) {
        boolean originSet, limitX;
        limitX = x < imageToViewX(0) || x-(brushDiameter*scale/2) < 0;
        originSet = x > imageToViewX(getWidth()) && x+(brushDiameter*scale/2) > getWidth();
        if (!limitX && !originSet) {
            strokeXY[XYValues.X.ordinal()] = x;
        }
        x = strokeXY[XYValues.X.ordinal()];
        
        limitX = y < imageToViewY(0) || y-(brushDiameter*scale/2) < 0;
        originSet = y > imageToViewY(getHeight()) && y+(brushDiameter*scale/2) > getHeight();
        if (!limitX && !originSet) {
            strokeXY[XYValues.Y.ordinal()] = y;
        }
        y = strokeXY[XYValues.Y.ordinal()];
        
        float newX = viewToImageX(x);
        float newY = viewToImageY(y);
        
        float radius = brushDiameter / 2;
        
        newX = Math.min(Math.max(radius, newX), sourceBitmap.getWidth() * scale - radius);
        newY = Math.min(Math.max(radius, newY), sourceBitmap.getHeight() * scale - radius);
        
        // override, or the first call, also resets sourcePoint to the new target; otherwise
        // sourcePoint keeps the per-axis minimum.
        if (targetPoint == null || override) {
            targetPoint = new PointF();
            sourcePoint.set(newX, newY);
        } else {
            sourcePoint.set(Math.min(sourcePoint.x, newX), Math.min(sourcePoint.y, newY));
        }
        
        targetPoint.set(newX, newY);
    }

    /**
     * Owns the background bitmap and recycles the previous one. The refit runs before
     * hasBackground is updated, and setZoom does nothing while that flag is true, so resetFit only
     * applies when there was no background before.
     */
    private void setBackgroundBitmap(Bitmap bitmap, boolean invalidate, boolean resetFit) {
        if (this.backgroundBitmap != null) {
            this.backgroundBitmap.recycle();
        }
        this.backgroundBitmap = bitmap;
        if (resetFit) {
            setZoom(minScale);
        }
        if (bitmap == null) {
            hasBackground = false;
            backgroundShader = null;
        } else {
            // A bitmap background restarts the correction offsets at the centring margins.
            offsetX = centerX;
            offsetY = centerY;
            hasBackground = true;
            backgroundShader = new BitmapShader(bitmap, TileMode.REPEAT, TileMode.REPEAT);
            shaderPaint.setShader(backgroundShader);
        }
        if (invalidate) {
            invalidate();
        }
    }

    /**
     * Ignores any failure, including a null path, which throws inside the try.
     */
    private static void deleteFile(String filePath) {
        try {
            File file = new File(filePath);
            if (file.exists()) {
                file.delete();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Decodes a mask file as ARGB_8888, mutable on API 11 and later; returns null if decoding
     * fails or throws.
     */
    private static Bitmap decodeBitmapFile(String filePath) {
        Bitmap result = null;
        try {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inPreferredConfig = Config.ARGB_8888;
            if (Build.VERSION.SDK_INT >= 11) {
                opts.inMutable = true;
            }
            result = BitmapFactory.decodeFile(filePath, opts);
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Image coordinates here are scaled pixels (bitmap pixel times scale). With scrollX 100 and
     * centerX 0, image x 150 maps to view x 50; viewToImageX inverts this.
     */
    private float imageToViewX(float x) {
        return x - scrollX + centerX;
    }

    private float imageToViewY(float y) {
        return y - scrollY + centerY;
    }
    
    private float viewToImageX(float x) {
        return x + scrollX - centerX;
    }

    private float viewToImageY(float y) {
        return y + scrollY - centerY;
    }

    /**
     * Places the crop frame in view space (cropRect shifted by pan), rotated by angle around
     * rotationCenterX/Y as last set by updateCropCenter, then centres a square handle on each
     * corner. Each handle square is twice the corner bitmap's height on a side.
     */
    private void updateCropHandles(float angle) {
        rotation = angle;
        RectF rect = new RectF(cropRect);
        rect.offset(panX, panY);
        cropTransform.setRect(rect);
        cropTransform.setCenter(rotationCenterX, rotationCenterY);
        cropTransform.setAngle(rotation);
        int half = cropCornerBitmap.getHeight();
        // Corner pairs 0/1, 2/3, 6/7 and 4/5 of getPoints feed the top-left, top-right,
        // bottom-right and bottom-left handles.
        cropHandleTopLeft.set(cropTransform.getPoints()[0] - half, cropTransform.getPoints()[1] - half, cropTransform.getPoints()[0] + half, cropTransform.getPoints()[1] + half);
        cropHandleTopRight.set(cropTransform.getPoints()[2] - half, cropTransform.getPoints()[3] - half, cropTransform.getPoints()[2] + half, cropTransform.getPoints()[3] + half);
        cropHandleBottomRight.set(cropTransform.getPoints()[6] - half, cropTransform.getPoints()[7] - half, cropTransform.getPoints()[6] + half, cropTransform.getPoints()[7] + half);
        cropHandleBottomLeft.set(cropTransform.getPoints()[4] - half, cropTransform.getPoints()[5] - half, cropTransform.getPoints()[4] + half, cropTransform.getPoints()[5] + half);
    }

    /**
     * Fits along the axis with less spare room. In a 1080×1920 view with a 2000×1500 image, height
     * spare 420 exceeds width spare -920, so width decides: with margin 40, minScale = (1080 − 80)
     * / 2000 = 0.5.
     */
    private void fitToView() {
        if (super.getMeasuredHeight() - imageHeight > super.getMeasuredWidth() - imageWidth) {
            minScale = (float) (super.getMeasuredWidth() - margin * 2) / (float) imageWidth;
            setZoom(minScale);
        } else {
            minScale = (float) (super.getMeasuredHeight() - margin * 2) / (float) imageHeight;
            setZoom(minScale);
        }
        // Resets the correction offsets to the centring margins that setZoom computes.
        offsetX = savedOffsetX = centerX;
        offsetY = savedOffsetY = centerY;
    }

    /**
     * Returns at once while a background is shown, keeping that zoom. Otherwise it keeps the
     * fraction (scrollX + imageWidth/2) / scaledWidth: imageWidth 1000, scale 1 to 2 and scrollX 0
     * give fraction 0.5, scaledWidth 2000 and scrollX 1000 − 500 = 500, which scrollBy then
     * clamps.
     */
    private void setZoom(float newScale) {
        if (hasBackground) {
            return;
        }
        float fx = 0, fy = 0;
        if (scaledWidth != 0 && scaledHeight != 0) {
            // keep the visible center while rescaling
            fx = (scrollX + imageWidth / 2f) / scaledWidth;
            fy = (scrollY + imageHeight / 2f) / scaledHeight;
        }
        scale = newScale;
        scaledWidth = (int) (imageWidth * scale);
        scaledHeight = (int) (imageHeight * scale);
        // Skipped when either fraction is zero, as on the first call, before scaledWidth and
        // scaledHeight have been computed.
        if (fx != 0 && fy != 0) {
            scrollX = (int) (fx * scaledWidth) - imageWidth / 2;
            scrollY = (int) (fy * scaledHeight) - imageHeight / 2;
        }
        centerX = (scaledWidth < getMeasuredWidth()) ? ((getMeasuredWidth() - scaledWidth) / 2) : 0;
        centerY = (scaledHeight < getMeasuredHeight()) ? ((getMeasuredHeight() - scaledHeight) / 2) : 0;
        // A zero scroll that reapplies the limits for the new scaled size.
        scrollBy(0f, 0f);
        // brushRadius depends on scale, so it is recomputed to keep the brush the same size on
        // screen.
        setBrushSize(brushSize);
        // Outside CORRECTION the clone zoom follows the view zoom.
        if (zoomListener != null && state != State.CORRECTION) {
            zoomListener.setScale(scale);
            savedBrushScale = brushScale;
        }
    }

    /**
     * brushSize is the on-screen radius; dividing by scale gives bitmap pixels. Size 40 at scale 2
     * gives radius 20 and diameter 40. A zero or negative result leaves the old diameter.
     */
    public final void setBrushSize(float size) {
        brushSize = size;
        brushRadius = brushSize / scale;
        if (brushRadius > 0) {
            brushDiameter = brushRadius * 2;
        }
        invalidate();
    }

    /**
     * setBackgroundBitmap(null) clears hasBackground first, so the setZoom(minScale) here takes
     * effect; setting hasBackground afterwards freezes the zoom and makes onDraw fill the image
     * rectangle with the colour.
     */
    public final void setSolidColor(int color) {
        setBackgroundBitmap(null, true, true);
        textureId = -1;
        setZoom(minScale);
        hasBackground = true;
        solidColor = color;
        shaderPaint.setShader(null);
        shaderPaint.setColor(color);
        invalidate();
    }
    
    /**
     * Replaces sourceBitmap with the decoded texture, recycling the old one, and schedules a refit
     * on the next layout. If decoding fails, the background is still cleared but the
     * source is kept.
     */
    public final void setPhotoTexture(PhotoPath path, int textureSize, int textureId) {
        this.textureId = textureId;
        Bitmap bitmap = BitmapDecoder.decodeThumbnail(path, textureSize);
        setBackgroundBitmap(null, true, false);
        if (bitmap != null) {
            // Photos whose file records an EXIF rotation are straightened before they replace the
            // source.
            if (path.getPath() != null && FileUtils.getRotationDegrees(path.getPath()) != 0) {
                bitmap = BitmapUtils.rotateByExif(bitmap, path.getPath());
            }
            // The texture becomes the source bitmap with its own size, and earlier flips no longer
            // apply.
            sourceBitmap.recycle();
            sourceBitmap = bitmap;
            imageWidth = bitmap.getWidth();
            imageHeight = bitmap.getHeight();
            flipHorizontal = flipVertical = false;
            needsFit = true;
            requestLayout();
            invalidate();
        }
    }
    
    /**
     * Must be set before the second measure pass, which prepares the source from it; reloadSource
     * and getStrokeData read it too.
     */
    public final void setPhotoSource(ColorSplashState photoSource) {
        this.photoSource = photoSource;
    }

    @Override
    public final void onTextChanged(String filePath) {
    }

    public final void setSquareBrush(boolean square) {
        this.squareBrush = square;
    }

    @Override
    public final void onSizesChanged(int[] pixels) {
        sourceBitmap.setPixels(pixels, 0, imageWidth, 0, 0, imageWidth, imageHeight);
        // Posted to the view's queue, so the flag reset and redraw run on the UI thread whichever
        // thread delivers the callback.
        post(new Runnable() {
            @Override
            public void run() {
                filterReady = true;
                invalidate();
            }
        });
    }
    
    public final boolean hasUndoSteps() {
        // Counts every entry beyond baseStrokeCount, so with it at 0 the onMeasure baseline counts
        // too; canUndo excludes that baseline.
        return strokes.size() > baseStrokeCount;
    }

    @Override
    public final boolean onRotate(RotationGestureDetector detector) {
        // The detector angle is subtracted, so the frame turns opposite to its sign; handles and
        // centre are recomputed in the order updateCropHandles needs.
        rotation -= detector.getAngle();
        updateCropHandles(rotation);
        updateCropCenter();
        invalidate();
        return true;
    }

    public final State getState() {
        return state;
    }

    /**
     * Does nothing for an unchanged id. Ids below 500 other than -1 resolve through
     * TextureManager: big textures and pack backgrounds are decoded at the shorter screen side and
     * replace the source, and others become a tiled background loaded at screen size. -1 and ids
     * of 500 or more outside 600 to 699 give the saved solid colour; 600 to 699 give a gradient
     * frame at image size.
     */
    public final void setTexture(int textureId) {
        if (textureId != this.textureId) {
            this.textureId = textureId;
            if (textureId != -1 && textureId < 500) {
                Texture texture = TextureManager.getInstance().getTexture(textureId);
                Point screenSize = getScreenSize();
                if (texture != null && texture.isBig()) {
                    int minSize = Math.min(screenSize.x, screenSize.y);
                    boolean isPredefined = TextureManager.isBuiltInTexture(textureId);
                    // Built-in big textures come from a resource URI, others from a file path;
                    // PhotoPath takes both with one left null.
                    String filePath = isPredefined ? null : TextureManager.getInstance().getBigTexturePath(this.textureId);
                    String bundlePath = isPredefined ? TextureManager.getInstance().getResourceUri(this.textureId) : null;
                    setPhotoTexture(new PhotoPath(filePath, bundlePath), minSize, this.textureId);
                } else if (TextureManager.isBackground(textureId)) {
                    String directory = TextureManager.getInstance().getDirectoryName(textureId);
                    String assetName = TextureManager.getInstance().getFileName(textureId);
                    if (directory != null && assetName != null) {
                        try {
                            // If building the pack path throws, or the id has no directory or file
                            // name, the texture is loaded as a tiled background instead.
                            String baseDir = String.valueOf(FileIOTools.createDirectoryForPack(FileIOTools.getDataDir(PSApplication.getInstance()), directory));
                            String fullPath = baseDir + assetName;
                            setPhotoTexture(new PhotoPath(fullPath, null), Math.min(screenSize.x, screenSize.y), this.textureId);
                        } catch (Exception e) {
                            setBackgroundBitmap(texture != null ? TextureManager.getInstance().loadBitmap(textureId, screenSize.x, screenSize.y) : null, true, true);
                        }
                    } else {
                        setBackgroundBitmap(texture != null ? TextureManager.getInstance().loadBitmap(textureId, screenSize.x, screenSize.y) : null, true, true);
                    }
                } else {
                    setBackgroundBitmap(texture != null ? TextureManager.getInstance().loadBitmap(textureId, screenSize.x, screenSize.y) : null, true, true);
                }
            } else if (textureId < 600 || textureId > 699) {
                setBackgroundBitmap(null, true, true);
                // setSolidColor repeats the background reset and refit, then applies the colour.
                setSolidColor(PSApplication.getInstance().getSettings().getInt("COLLAGE_PICFRAMES_BACKGROUND_COLOR"));
            } else {
                GradientTexture gradientTexture = FrameBitmapLoader.getInstance().getGradient(textureId);
                setBackgroundBitmap(gradientTexture != null ? FrameBitmapLoader.getInstance().loadFrame(textureId, imageWidth, imageHeight, null) : null, true, true);
            }
        }
    }
    
    private Point getScreenSize() {
        Point screenSize = new Point();
        Display display = ((Activity) context).getWindowManager().getDefaultDisplay();
        // Before API 13 the deprecated Display getters give the size.
        if (Build.VERSION.SDK_INT < 13) {
            screenSize.x = display.getWidth();
            screenSize.y = display.getHeight();
        } else {
            display.getSize(screenSize);
        }
        return screenSize;
    }

    /**
     * Describes the placed clone layer as a copy of the latest stroke, so at least one stroke must
     * exist. normX is the layer's left edge relative to the image origin in bitmap pixels: with
     * scrollX and centerX 0, offsetX 100, panX 300 and scale 0.5, normX = 600 − 200 = 400, saved
     * as 0.2 of a 2000 px width. The layer is drawn at brushScale and the image at scale, so their
     * ratio is the layer's size in bitmap pixels.
     */
    public final Object getStrokeData() {
        float normX = (viewToImageX(panX) / scale) - ((offsetX - centerX) / scale);
        float normY = (viewToImageY(panY) / scale) - ((offsetY - centerY) / scale);
        float relativeScale = brushScale / scale;
        CloneSettings settings = new CloneSettings(strokes.lastElement());
        settings.setRotation(rotation);
        settings.setScale(relativeScale);
        settings.setTranslateX(normX / imageWidth);
        settings.setTranslateY(normY / imageHeight);
        
        // A texture whose name matches photoSource's is not recorded; predefined ids and 600–699
        // ids always are. A solid colour is recorded only when no texture is set and it is not
        // transparent.
        if (textureId != -1) {
            if (TextureManager.isPredefined(textureId) || (textureId >= 600 && textureId <= 699)) {
                settings.setResourceId(textureId);
            } else {
                Texture texture = TextureManager.getInstance().getTexture(textureId);
                String textureName = texture.getName();
                if (!photoSource.getTextureName().equals(textureName)) {
                    settings.setResourceId(textureId);
                }
            }
        } else if (solidColor != Color.TRANSPARENT) {
            settings.setFillColor(solidColor);
        }
        
        settings.setFlipV(flipVertical);
        settings.setFlipH(flipHorizontal);
        
        return settings;
    }

    /**
     * Releases each working bitmap through the allocator that made it: HackBitmapFactory for
     * clone, mask, pattern and result, recycle for the corner icon and background.
     */
    public final void releaseBitmaps() {
        if (cloneBitmap != null) {
            HackBitmapFactory.free(cloneBitmap);
        }
        if (maskBitmap != null) {
            HackBitmapFactory.free(maskBitmap);
        }
        if (cropCornerBitmap != null) {
            cropCornerBitmap.recycle();
        }
        if (patternBitmap != null) {
            HackBitmapFactory.free(patternBitmap);
        }
        if (resultBitmap != null) {
            HackBitmapFactory.free(resultBitmap);
        }
        if (backgroundBitmap != null) {
            backgroundBitmap.recycle();
        }
    }

    /**
     * Bakes the clone layer into a bitmap in image pixels, placed as getStrokeData describes. The
     * destination is a new bitmap tiled with the background (predefined non-big textures or ids
     * 600–699, with a background loaded), a new bitmap filled with the solid colour, or otherwise
     * sourceBitmap itself, which is then modified. Once tiled, the background bitmap is recycled,
     * so the background is gone after this call.
     */
    public final Bitmap renderResult() {
        float offsetNormX = viewToImageX(panX) / scale;
        float offsetNormY = viewToImageY(panY) / scale;
        float normX = offsetNormX - ((offsetX - centerX) / scale);
        float normY = offsetNormY - ((offsetY - centerY) / scale);
        float relativeScale = brushScale / scale;
        Bitmap canvasBitmap;
        Canvas canvas;
        
        if (textureId != -1) {
            canvasBitmap = Bitmap.createBitmap(imageWidth, imageHeight, Config.ARGB_8888);
            HackBitmapFactory.hackBitmap(canvasBitmap);
            canvas = new Canvas(canvasBitmap);
            if (backgroundBitmap != null && ((!TextureManager.isBigTexture(textureId) && TextureManager.isPredefined(textureId)) || (textureId >= 600 && textureId <= 699))) {
                // tile the background texture over the whole image
                BitmapDrawable bgDrawable = new BitmapDrawable(getResources(), backgroundBitmap);
                bgDrawable.setTileModeXY(TileMode.REPEAT, TileMode.REPEAT);
                Bitmap tiledBitmap = bgDrawable.getBitmap();
                if (tiledBitmap != null && !tiledBitmap.isRecycled()) {
                    Paint tilePaint = new Paint();
                    // Tiles step by their own size across the image row by row: width 1000 with
                    // 300 px tiles puts them at x 0, 300, 600 and 900, then wraps to the next row;
                    // the last one is clipped at the bitmap edge.
                    int stepX = tiledBitmap.getWidth();
                    int stepY = tiledBitmap.getHeight();
                    int currentX = 0, currentY = 0;
                    Bitmap finalBitmap = tiledBitmap;
                    if (tiledBitmap.getWidth() != stepX || tiledBitmap.getHeight() != stepY) {
                        finalBitmap = Bitmap.createScaledBitmap(tiledBitmap, stepX, stepY, true);
                    }
                    if (finalBitmap != null && !finalBitmap.isRecycled()) {
                        int maxY = imageHeight, maxX = imageWidth;
                        while (currentY < maxY) {
                            canvas.save(Canvas.MATRIX_SAVE_FLAG);
                            int flipX = flipHorizontal ? -1 : 1;
                            int flipY = flipVertical ? -1 : 1;
                            // Each tile is mirrored about its own centre, so flips apply per tile
                            // rather than to the whole image.
                            canvas.scale(flipX, flipY, currentX + finalBitmap.getWidth() / 2, currentY + finalBitmap.getHeight() / 2);
                            canvas.drawBitmap(finalBitmap, currentX, currentY, tilePaint);
                            canvas.restore();
                            currentX += finalBitmap.getWidth();
                            if (currentX >= maxX) {
                                currentX = 0;
                                currentY += finalBitmap.getHeight();
                            }
                        }
                        if (tiledBitmap != finalBitmap) {
                            finalBitmap.recycle();
                        }
                    }
                    tiledBitmap.recycle();
                    backgroundBitmap.recycle();
                }
            } else {
                canvasBitmap = sourceBitmap;
                canvas = new Canvas(sourceBitmap);
            }
        } else {
            if (backgroundShader != null || solidColor == Color.TRANSPARENT) {
                canvasBitmap = sourceBitmap;
                canvas = new Canvas(sourceBitmap);
            } else {
                canvasBitmap = Bitmap.createBitmap(imageWidth, imageHeight, Config.ARGB_8888);
                HackBitmapFactory.hackBitmap(canvasBitmap);
                canvas = new Canvas(canvasBitmap);
                canvas.drawColor(solidColor);
            }
        }
        
        // Canvas operations compose so the clone is rotated about its own centre first, then
        // scaled, then moved, matching onDraw's CORRECTION drawing with image-normalised values in
        // place of view ones.
        canvas.translate(normX, normY);
        canvas.scale(relativeScale, relativeScale);
        canvas.rotate(rotation, cloneBitmap.getWidth() / 2, cloneBitmap.getHeight() / 2);
        canvas.drawBitmap(cloneBitmap, 0, 0, bitmapPaint);
        
        return canvasBitmap;
    }

    /**
     * Needs a drawn or lifted stroke and at least one stroke beyond the baseline.
     */
    public final boolean hasEdits() {
        return editPending && canUndo();
    }

    /**
     * Restores the photo when a texture, colour or flip had replaced the source. It then
     * schedules a refit and a clone-layer reset for the next layout, at the view's new size.
     */
    public final void reloadSource() {
        // A texture or colour replaced the source: the background is dropped with no redraw or
        // refit, since the layout pass refits, and the photo is prepared again at its own size. A
        // flip only rewrote pixels, so the size stays.
        if (textureId != -1 || solidColor != Color.TRANSPARENT) {
            setBackgroundBitmap(null, false, false);
            sourceBitmap.recycle();
            sourceBitmap = BitmapLoader.prepare(photoSource.getBitmap());
            imageWidth = sourceBitmap.getWidth();
            imageHeight = sourceBitmap.getHeight();
            textureId = -1;
            solidColor = 0;
        } else if (flipVertical || flipHorizontal) {
            sourceBitmap.recycle();
            sourceBitmap = BitmapLoader.prepare(photoSource.getBitmap());
        }
        flipHorizontal = false;
        flipVertical = false;
        needsFit = true;
        pendingStrokeStart = true;
        requestLayout();
        invalidate();
    }

    /**
     * Enters CORRECTION. The zoom is reset before the state changes so setZoom still syncs
     * brushScale to scale and the layer starts at the image's zoom. Needs a dirtyRect from at
     * least one painted stroke.
     */
    public final void applyCorrection() {
        drawStarted = false;
        eraseMode = false;
        cropDragging = false;
        if (maskVisible) {
            toggleMask();
        }
        setZoom(minScale);
        state = State.CORRECTION;
        
        outputWidth = (int) (imageWidth * scale);
        outputHeight = (int) (imageHeight * scale);

        // Rebuilds the mask from the last stroke's brush points, which startNewStroke accumulates
        // across strokes. The stored radius is diameter over imageWidth, so r = radius ×
        // imageWidth / 2: 0.04 on a 1000 px image gives 20.
        maskCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
        
        float maxPadding = 0;
        
        // redraw the mask from the recorded brush points
        Vector<BrushPoint> brushPoints = strokes.lastElement().getStrokes();
        for (BrushPoint stroke : brushPoints) {
            int drawX = (int) (stroke.getX() * imageWidth);
            int drawY = (int) (stroke.getY() * imageHeight);
            
            float r = stroke.getRadius() * imageWidth / 2;
            if (r > maxPadding) {
                maxPadding = r;
            }
            
            // Erase points clear the mask, square or round; paint points are always round.
            if (stroke.isErasing()) {
                if (stroke.isRectangle()) {
                    maskCanvas.drawRect(drawX-r, drawY-r, drawX+r, drawY+r, eraserPaint);
                } else {
                    maskCanvas.drawCircle(drawX, drawY, r, eraserPaint);
                }
            } else {
                maskCanvas.drawCircle(drawX, drawY, r, strokePaint);
            }
        }
        
        Paint maskPaint = new Paint();
        maskPaint.setAntiAlias(true);
        maskPaint.setFilterBitmap(true);
        maskPaint.setDither(true);
        maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        
        // DST_IN keeps the source pixels only where the mask has alpha, leaving the clone layer
        // transparent elsewhere.
        cloneCanvas.drawBitmap(sourceBitmap, 0, 0, null);
        cloneCanvas.drawBitmap(maskBitmap, 0, 0, maskPaint);
        
        // crop the cloned area out of the full-size bitmap
        int xStart = (int) Math.max(0, dirtyRect.left - maxPadding);
        int yStart = (int) Math.max(0, dirtyRect.top - maxPadding);
        // dirtyRect already reaches one diameter past the right and bottom dab centres, so only
        // the left and top get the radius padding. dirtyRect (100, 50, 300, 200) with maxPadding
        // 20 gives origin (80, 30) and size 220 × 170, then clipped to the bitmap.
        int width = (int) (dirtyRect.width() + maxPadding);
        int height = (int) (dirtyRect.height() + maxPadding);
        
        if (xStart + width > cloneBitmap.getWidth()) {
            width = cloneBitmap.getWidth() - xStart;
        }
        
        if (yStart + height > cloneBitmap.getHeight()) {
            height = cloneBitmap.getHeight() - yStart;
        }
        
        // The crop is copied through a pixel array into a bitmap of exactly that size, and
        // cloneCanvas is rebound to it.
        int[] pixels = new int[width * height];
        cloneBitmap.getPixels(pixels, 0, width, xStart, yStart, width, height);
        HackBitmapFactory.free(cloneBitmap);
        cloneBitmap = Bitmap.createBitmap(width, height, Config.ARGB_8888);
        cloneBitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        
        cloneCanvas = new Canvas(cloneBitmap);
        
        // Places the cropped layer over its source spot: the image origin at offsetX, plus the
        // crop origin at the current scale, less the scroll.
        panX = anchorX = offsetX + xStart * scale - scrollX;
        panY = anchorY = offsetY + yStart * scale - scrollY;
        
        // The frame is the crop at brushScale, capped at the scaled image and at least 150 px on
        // each side.
        cropRect = new RectF(0, 0, 
            width * brushScale > scaledWidth ? scaledWidth : width * brushScale,
            height * brushScale > scaledHeight ? scaledHeight : height * brushScale);
        
        if (cropRect.width() < 150) {
            cropRect.right = 150;
        }
        
        if (cropRect.height() < 150) {
            cropRect.bottom = 150;
        }
        
        updateCropHandles(0f);
        updateCropCenter();
        invalidate();
        invalidate();
    }

    /**
     * Needs canUndo. The removed stroke is copied onto the redo stack and the mask reloads from
     * the new latest stroke's snapshot.
     */
    public final void undo() {
        final CloneSettings previous;
        undoneStrokes.add(new CloneSettings(strokes.lastElement()));
        strokes.remove(strokes.size() - 1);
        
        maskPath = strokes.lastElement().getImagePath();
        HackBitmapFactory.free(maskBitmap);
        maskBitmap = decodeBitmapFile(maskPath);
        
        // decodeBitmapFile asks for a mutable bitmap only on API 11 and later. Otherwise
        // BitmapStorage.toMutable is applied, because a Canvas can only be bound to a mutable
        // bitmap.
        if (!maskBitmap.isMutable()) {
            maskBitmap = BitmapStorage.toMutable(maskBitmap);
        }
        
        maskCanvas.setBitmap(maskBitmap);
        
        previous = strokes.lastElement();
        
        // finishStroke saves targetPoint as the stroke's source point and sourcePoint as its
        // target point, so reading them crosswise restores both fields. Back at the baseline there
        // is no dirty area.
        if (canUndo()) {
            RectF strokeArea = previous.getArea();
            dirtyRect = new RectF(strokeArea.left * imageWidth, strokeArea.top * imageHeight, strokeArea.right * imageWidth, strokeArea.bottom * imageHeight);
            targetPoint = previous.getSourcePoint();
            sourcePoint = previous.getTargetPoint();
        } else {
            dirtyRect = null;
        }
    }

    /**
     * Needs canRedo. The mask path is read before the redo entry is removed, and the restored
     * stroke's area and points come back crosswise as in undo.
     */
    public final void redo() {
        final CloneSettings next;
        strokes.add(new CloneSettings(undoneStrokes.lastElement()));
        
        next = strokes.lastElement();
        
        RectF strokeArea = next.getArea();
        dirtyRect = new RectF(strokeArea.left * imageWidth, strokeArea.top * imageHeight, strokeArea.right * imageWidth, strokeArea.bottom * imageHeight);
        targetPoint = next.getSourcePoint();
        sourcePoint = next.getTargetPoint();
        maskPath = undoneStrokes.lastElement().getImagePath();
        HackBitmapFactory.free(maskBitmap);
        maskBitmap = decodeBitmapFile(maskPath);
        undoneStrokes.remove(undoneStrokes.size() - 1);
        
        if (!maskBitmap.isMutable()) {
            maskBitmap = BitmapStorage.toMutable(maskBitmap);
        }
        
        maskCanvas.setBitmap(maskBitmap);
    }

    public final boolean canUndo() {
        return strokes.size() > 1;
    }

    public final boolean canRedo() {
        return !undoneStrokes.isEmpty();
    }

    /**
     * Deletes every mask file in both lists and empties them, baseline included, leaving strokes
     * empty.
     */
    public final void clearAll() {
        for (int i = 0; i < undoneStrokes.size(); i++) {
            CloneSettings strokeToRemove = undoneStrokes.elementAt(i);
            deleteFile(strokeToRemove.getImagePath());
        }
        for (int i = 0; i < strokes.size(); i++) {
            CloneSettings strokeToRemove = strokes.elementAt(i);
            deleteFile(strokeToRemove.getImagePath());
        }
        
        strokes.clear();
        undoneStrokes.clear();
        activity.updateUndoRedo();
    }

    public final void toggleEraseMode() {
        eraseMode = !eraseMode;
    }

    public final boolean isEraseMode() {
        return eraseMode;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Nothing to draw before the second measure pass creates the source.
        if (sourceBitmap == null) {
            return;
        }
        
        int left, top, right, bottom;
        
        // srcRect is the visible part in bitmap pixels: the whole bitmap on an axis that fits,
        // else scroll over scale. At scale 2, scrollX 300 and width 1000 it spans x 150 to 650.
        if (scaledWidth <= getMeasuredWidth()) {
            left = 0;
            right = sourceBitmap.getWidth();
        } else {
            left = (int) (scrollX / scale);
            right = (int) ((scrollX + getMeasuredWidth()) / scale);
        }
        
        if (scaledHeight <= getMeasuredHeight()) {
            top = 0;
            bottom = sourceBitmap.getHeight();
        } else {
            top = (int) (scrollY / scale);
            bottom = (int) ((scrollY + getMeasuredHeight()) / scale);
        }
        
        // Outside CORRECTION drawing is clipped to the image area; in CORRECTION the image and
        // layer can be dragged past it.
        if (state != State.CORRECTION) {
            canvas.clipRect(centerX, centerY, getWidth() - centerX, getHeight() - centerY);
        }
        
        srcRect.set(left, top, right, bottom);
        
        dstRect.set(centerX, centerY, getWidth() - centerX, getHeight() - centerY);
        
        final Config bitmapConfig;
        if (!hasBackground) {
            // In CORRECTION the source is drawn whole at offsetX/Y and scale, so it pans
            // independently of scroll.
            if (state == State.CORRECTION) {
                canvas.save(Canvas.MATRIX_SAVE_FLAG);
                canvas.translate(offsetX, offsetY);
                canvas.scale(scale, scale);
                canvas.drawBitmap(sourceBitmap, 0, 0, bitmapPaint);
                canvas.restore();
            } else {
                canvas.drawBitmap(sourceBitmap, srcRect, dstRect, bitmapPaint);
            }
        } else {
            // A texture or colour background fills an image-sized rectangle, mirrored about the
            // image's on-screen centre for the flip flags.
            canvas.save(Canvas.MATRIX_SAVE_FLAG);
            float pivotX = centerX + ((imageWidth * scale) / 2f), pivotY = centerY + ((imageHeight * scale) / 2f);
            int scaleX = flipHorizontal ? -1 : 1;
            int scaleY = flipVertical ? -1 : 1;
            canvas.scale(scaleX, scaleY, pivotX, pivotY);
            canvas.translate(centerX, centerY);
            canvas.scale(scale, scale);
            canvas.drawRect(0, 0, imageWidth, imageHeight, shaderPaint);
            canvas.restore();
        }
        
        // With the mask shown the native routine gets the pattern first and the source third, the
        // reverse of the order below; either way the result bitmap is drawn over the base.
        if (maskVisible) {
            bitmapConfig = sourceBitmap.getConfig();
            
            switch(bitmapConfig) {
                case ARGB_8888:
                    ColorSplashUtils.nativeApplyMask_RGBA_8888(patternBitmap, maskBitmap, sourceBitmap, resultBitmap);
                    break;
                case RGB_565:
                    ColorSplashUtils.nativeApplyMask_RGB_565(patternBitmap, maskBitmap, sourceBitmap, resultBitmap);
                    break;
                default:
                    ColorSplashUtils.nativeApplyMask_RGBA_8888(patternBitmap, maskBitmap, sourceBitmap, resultBitmap);
                    break;
            }

            canvas.drawBitmap(resultBitmap, srcRect, dstRect, bitmapPaint);
        } else if (state == State.CORRECTION) {
            canvas.save(Canvas.MATRIX_SAVE_FLAG);
            canvas.translate(panX, panY);
            canvas.scale(brushScale, brushScale);
            canvas.rotate(rotation, cloneBitmap.getWidth() / 2, cloneBitmap.getHeight() / 2);
            canvas.drawBitmap(cloneBitmap, 0, 0, bitmapPaint);
            canvas.restore();
            
            int w = cropCornerBitmap.getWidth()/2;
            int h = cropCornerBitmap.getHeight()/2;
            
            canvas.save(Canvas.MATRIX_SAVE_FLAG);
            canvas.translate(panX, panY);
            canvas.rotate(rotation, pivotX, pivotY);
            canvas.drawRect(cropRect, bitmapPaint);
            canvas.drawBitmap(cropCornerBitmap, cropRect.left - w, cropRect.top - h, bitmapPaint);
            canvas.drawBitmap(cropCornerBitmap, cropRect.right - w, cropRect.top - h, bitmapPaint);
            canvas.drawBitmap(cropCornerBitmap, cropRect.left - w, cropRect.bottom - h, bitmapPaint);
            canvas.drawBitmap(cropCornerBitmap, cropRect.right- w, cropRect.bottom - h, bitmapPaint);
            canvas.restore();
        } else {
            bitmapConfig = sourceBitmap.getConfig();
            
            switch(bitmapConfig) {
                case ARGB_8888:
                    ColorSplashUtils.nativeApplyMask_RGBA_8888(sourceBitmap, maskBitmap, patternBitmap, resultBitmap);
                    break;
                case RGB_565:
                    ColorSplashUtils.nativeApplyMask_RGB_565(sourceBitmap, maskBitmap, patternBitmap, resultBitmap);
                    break;
                default:
                    ColorSplashUtils.nativeApplyMask_RGBA_8888(sourceBitmap, maskBitmap, patternBitmap, resultBitmap);
                    break;
            }

            canvas.drawBitmap(resultBitmap, srcRect, dstRect, bitmapPaint);
        }
    }

    /**
     * The second measure pass builds all bitmaps, once, guarded by bitmapsReady, and asks for a
     * fit (see onLayout).
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        
        measureCount++;
        
        // bitmaps are created on the second measure pass, once the view has a size
        if (measureCount == 2 && !bitmapsReady) {
            bitmapsReady = true;
            sourceBitmap = BitmapLoader.prepare(photoSource.getBitmap());
            imageWidth = scaledWidth = sourceBitmap.getWidth();
            imageHeight = scaledHeight = sourceBitmap.getHeight();
            tilesX = imageWidth / 20;
            tilesY = imageHeight / 20;
            // All four working bitmaps match the source size; onDraw uses one srcRect for source
            // and result, and applyCorrection composes mask and source at 0,0.
            cloneBitmap = HackBitmapFactory.alloc(sourceBitmap.getWidth(), sourceBitmap.getHeight(), Config.ARGB_8888);
            cloneCanvas = new Canvas(cloneBitmap);
            cloneCanvas.drawColor(Color.TRANSPARENT);
            maskBitmap = HackBitmapFactory.alloc(sourceBitmap.getWidth(), sourceBitmap.getHeight(), Config.ARGB_8888);
            maskCanvas = new Canvas(maskBitmap);
            maskCanvas.drawColor(Color.TRANSPARENT);
            patternBitmap = HackBitmapFactory.alloc(sourceBitmap.getWidth(), sourceBitmap.getHeight(), Config.ARGB_8888);
            patternBitmap.eraseColor(-1895760128);
            resultBitmap = HackBitmapFactory.alloc(sourceBitmap.getWidth(), sourceBitmap.getHeight(), Config.ARGB_8888);
            cropRect = new RectF(0, 0, imageWidth, imageHeight);
            // On a fresh session the empty mask is saved and recorded as the baseline stroke with
            // zero area and points, which canUndo treats as nothing to undo.
            if (!editPending) {
                maskPath = saveBitmapToFile(maskBitmap);
                currentStroke = new CloneSettings();
                currentStroke.setImagePath(maskPath);
                strokes.add(currentStroke);
                currentStroke.setArea(0, 0, 0, 0);
                currentStroke.setSourcePoint(new PointF(0, 0));
                currentStroke.setTargetPoint(new PointF(0, 0));
            }
            needsFit = true;
            requestLayout();
            invalidate();
        }
        
        MeasureSpec.getSize(heightMeasureSpec);
        MeasureSpec.getSize(widthMeasureSpec);
    }

    /**
     * Layout gives the view its final size, so a pending fit and a pending clone-layer reset are
     * applied here. To get either, set the flag and request a layout.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (needsFit) {
            needsFit = false;
            fitToView();
        }
        if (pendingStrokeStart) {
            pendingStrokeStart = false;
            // A fresh full-size clone layer replaces any cropped one from CORRECTION, and the view
            // returns to CLONING.
            HackBitmapFactory.free(cloneBitmap);
            cloneBitmap = HackBitmapFactory.alloc(sourceBitmap.getWidth(), sourceBitmap.getHeight(), Config.ARGB_8888);
            cloneCanvas = new Canvas(cloneBitmap);
            cloneCanvas.drawColor(Color.TRANSPARENT);
            state = State.CLONING;
            
            // The state is CLONING here, so the clone zoom resyncs to the view zoom.
            if (zoomListener != null && state != State.CORRECTION) {
                zoomListener.setScale(scale);
                savedBrushScale = brushScale;
            }
            
            savedRotation = rotation = 0;
            
            // Target and source come back crosswise from the latest stroke, as in undo.
            CloneSettings lastStroke = strokes.lastElement();
            RectF strokeArea = lastStroke.getArea();
            dirtyRect = new RectF(strokeArea.left * imageWidth, strokeArea.top * imageHeight, 
                strokeArea.right * imageWidth, strokeArea.bottom * imageHeight);
            targetPoint = lastStroke.getSourcePoint();
            sourcePoint = lastStroke.getTargetPoint();

            // cloneOffset is the brush square's top-left at the target in bitmap pixels; the layer
            // is anchored at the image origin on screen.
            cloneOffset.set((targetPoint.x / scale) - (brushDiameter / 2), (targetPoint.y / scale) - (brushDiameter / 2));
            panX = anchorX = imageToViewX(0);
            panY = anchorY = imageToViewY(0);

            // The mask is decoded from maskPath, which must name a saved snapshot.
            HackBitmapFactory.free(maskBitmap);
            maskBitmap = decodeBitmapFile(maskPath);
            
            if (!maskBitmap.isMutable()) {
                maskBitmap = BitmapStorage.toMutable(maskBitmap);
            }
            
            maskCanvas.setBitmap(maskBitmap);
            
            invalidate();
        }
    }

    /**
     * Seeds the new stroke with the previous stroke's brush points, so each stroke holds the full
     * list and applyCorrection replays only the last one. An erase with only the baseline present
     * adds nothing and leaves strokeActive false.
     */
    private void startNewStroke() {
        Vector brushPoints = null;
        
        if (!strokes.isEmpty()) {
            brushPoints = strokes.lastElement().getStrokes();
        }
        
        currentStroke = new CloneSettings();
        
        if (!(strokes.size() == 1 && eraseMode)) {
            currentStroke.addStrokes(brushPoints);
            strokes.add(currentStroke);
            strokeActive = true;
        }
    }

    private void finishStroke() {
        if (strokeActive) {
            // Without a dirty area the flag is only cleared.
            if (currentStroke != null && dirtyRect != null) {
                // A newly finished stroke invalidates redo, so those snapshot files are deleted
                // first.
                for (int i = 0; i < undoneStrokes.size(); i++) {
                    CloneSettings strokeToRemove = undoneStrokes.elementAt(i);
                    deleteFile(strokeToRemove.getImagePath());
                }
                undoneStrokes.clear();
                maskPath = saveBitmapToFile(maskBitmap);
                // If the snapshot can't be written the stroke is dropped and maskPath falls back
                // to the previous stroke's file.
                if (maskPath == null) {
                    strokes.remove(currentStroke);
                    if (!strokes.isEmpty()) {
                        maskPath = strokes.lastElement().getImagePath();
                    }
                    strokeActive = false;
                    activity.updateUndoRedo();
                    return;
                }
                // The area is stored as fractions of the image size; readers multiply back by
                // imageWidth and imageHeight.
                currentStroke.setArea(dirtyRect.left / imageWidth, dirtyRect.top / imageHeight,
                        dirtyRect.right / imageWidth, dirtyRect.bottom / imageHeight);
                currentStroke.setSourcePoint(new PointF(targetPoint.x, targetPoint.y));
                currentStroke.setTargetPoint(new PointF(sourcePoint.x, sourcePoint.y));
                currentStroke.setImagePath(maskPath);
                activity.updateUndoRedo();
                strokeActive = false;
            } else {
                strokeActive = false;
            }
        }
    }

    /**
     * Deletes the redo snapshots and refreshes only the redo button.
     */
    private void discardRedo() {
        for (int i = 0; i < undoneStrokes.size(); i++) {
            CloneSettings r = undoneStrokes.elementAt(i);
            deleteFile(r.getImagePath());
        }
        undoneStrokes.clear();
        activity.updateRedoButton();
    }
    
    /**
     * Routes touches by state. In CORRECTION, touches that start on the frame or handles move,
     * rotate and scale the clone layer, while two-finger touches starting elsewhere zoom the
     * image. Outside it a single finger sets the target and paints, and two fingers pinch-zoom and
     * scroll. After setEnabled(false) events go to ImageView.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = false;
        if (!touchEnabled) {
            handled = super.onTouchEvent(event);
        } else {
            if (state == State.CORRECTION) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    float tX = event.getX(), tY = event.getY();
                    cropDragging = !(cropTransform.contains(tX, tY) ||
                        cropHandleTopLeft.contains(tX, tY) ||
                        cropHandleTopRight.contains(tX, tY) ||
                        cropHandleBottomRight.contains(tX, tY) ||
                        cropHandleBottomLeft.contains(tX, tY));
                }
                if (!cropDragging) {
                    int action = event.getActionMasked();
                    // In the switch below, getAction() carries the pointer index for pointer
                    // events, so the second finger is detected here with getActionMasked.
                    if (action == MotionEvent.ACTION_POINTER_DOWN && event.getPointerCount() == 2) {
                        multiTouchGesture = true;
                    }
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            multiTouchGesture = false;
                            downX = event.getX();
                            downY = event.getY();
                            if (event.getPointerCount() == 1) {
                                if (cropHandleTopLeft.contains(downX, downY) ||
                                    cropHandleTopRight.contains(downX, downY) ||
                                    cropHandleBottomRight.contains(downX, downY) ||
                                    cropHandleBottomLeft.contains(downX, downY)) {
                                    draggingHandle = true;
                                }
                            } else if (event.getPointerCount() > 1) {
                                multiTouchGesture = true;
                            }
                            break;
                        case MotionEvent.ACTION_UP:
                            // A plain drag commits its pan; the rotation and layer zoom reached
                            // become the base for the next handle drag.
                            if (!draggingHandle && !multiTouchGesture) {
                                anchorX = panX;
                                anchorY = panY;
                            }
                            savedRotation = rotation;
                            draggingHandle = false;
                            savedBrushScale = brushScale;
                            invalidate();
                            break;
                        case MotionEvent.ACTION_MOVE:
                            if (!multiTouchGesture) {
                                final float x = event.getX();
                                final float y = event.getY();
                                if (draggingHandle) {
                                    // dragging a corner handle rotates and scales the clone around its center
                                    if (Math.abs(x - downX) > touchSlop || Math.abs(y - downY) > touchSlop) {
                                        float cx = rotationCenterX;
                                        float cy = rotationCenterY;
                                        // Rotation becomes savedRotation minus the angle swept
                                        // around the frame centre from the down point to the
                                        // finger; the layer zoom is savedBrushScale times the
                                        // distance ratio, so 100 px out at the down point and 150
                                        // px now gives 1.5 × savedBrushScale.
                                        updateCropHandles(-(RotationGestureDetector.angleBetweenLines(cx, cy, downX, downY, cx, cy, x, y) - savedRotation));
                                        updateCropCenter();
                                        float sx = downX - rotationCenterX;
                                        float sy = downY - rotationCenterY;
                                        float ex = x - rotationCenterX;
                                        float ey = y - rotationCenterY;
                                        float initialDist = (float) Math.sqrt(sx * sx + sy * sy);
                                        float currentDist = (float) Math.sqrt(ex * ex + ey * ey);
                                        float pinchScale = initialDist > 0 ? currentDist / initialDist : 1f;
                                        zoomListener.setScale(pinchScale * savedBrushScale);
                                        invalidate();
                                    }
                                    break;
                                }
                                // Any other drag moves the layer by the finger's travel from the
                                // down point.
                                panX = anchorX + x - downX;
                                panY = anchorY + y - downY;
                                updateCropHandles(rotation);
                                updateCropCenter();
                                invalidate();
                            }
                            break;
                        default:
                            break;
                    }
                    // Rotation and pinch detectors run alongside; ZoomListener scales the layer
                    // and resizes the frame.
                    rotationDetector.onTouchEvent(event);
                    zoomDetector.onTouchEvent(event);
                } else if (event.getPointerCount() == 2) {
                    // Two fingers that started outside the frame zoom the image itself.
                    correctionZoomDetector.onTouchEvent(event);
                }
            }
            
            // a second finger cancels a stroke that has barely started
            if (event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN && event.getPointerCount() == 2) {
                multiTouch = true;
                secondTouchX = event.getX(1);
                secondTouchY = event.getY(1);
                CloneSettings last = strokes.lastElement();
                // Only a stroke whose getStrokeCount is below 2 is cancelled. If more than the
                // baseline remains, the previous snapshot, area and points come back; at the
                // baseline the dirty area is dropped.
                if (strokeActive && last.getStrokeCount() < 2) {
                    undoneStrokes.remove(last);
                    strokeActive = false;
                    
                    if (canUndo()) {
                        strokes.remove(last);
                        
                        last = strokes.lastElement();
                        
                        maskPath = last.getImagePath();
                        HackBitmapFactory.free(maskBitmap);
                        maskBitmap = decodeBitmapFile(maskPath);
                        
                        if (!maskBitmap.isMutable()) {
                            maskBitmap = BitmapStorage.toMutable(maskBitmap);
                        }
                        
                        maskCanvas.setBitmap(maskBitmap);
                        
                        RectF strokeArea = last.getArea();
                        dirtyRect = new RectF(strokeArea.left * imageWidth, strokeArea.top * imageHeight, strokeArea.right * imageWidth, strokeArea.bottom * imageHeight);
                        targetPoint = last.getSourcePoint();
                        sourcePoint = last.getTargetPoint();
                        if (strokes.size() == 1 && undoneStrokes.isEmpty()) {
                            undoneStrokes.clear();
                            activity.updateRedoButton();
                            dirtyRect = null;
                        }
                    } else {
                        dirtyRect = null;
                        maskCanvas.drawColor(Color.TRANSPARENT);
                        undoneStrokes.clear();
                        activity.updateUndoButton();
                    }
                    invalidate();
                }
            }
            
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Down resets the touch references; lastTouchX/Y stays at this point through a
                    // single-finger stroke and is drawCloneAt's start.
                    lastTouchX = event.getX();
                    lastTouchY = event.getY();
                    secondTouchX = event.getX();
                    secondTouchY = event.getY();
                    multiTouch = false;
                    if (event.getPointerCount() == 1 && !cropDragging) {
                        if (!eraseMode) {
                            drawStarted = true;
                        }
                        if (state == State.CLONING) {
                            float tX = event.getX();
                            float tY = event.getY();
                            // The hit box is the brush square around the target in view pixels:
                            // diameter 40 at scale 2 gives an 80 px square.
                            float left = imageToViewX(targetPoint.x) - (brushDiameter * scale / 2);
                            float top = imageToViewY(targetPoint.y) - (brushDiameter * scale / 2);
                            float right = brushDiameter * scale + left;
                            float bottom = brushDiameter * scale + top;
                            final boolean isTargetActive = Float.compare(tX, left) >= 0 && Float.compare(tX, right) <= 0 && Float.compare(tY, top) >= 0 && Float.compare(tY, bottom) <= 0;
                            if (isTargetActive) {
                                state = State.TARGET_SELECT;
                            }
                        }
                        if (!multiTouch && state != State.CORRECTION) {
                            // With no strokes at all, an erase touch only clears the redo stack.
                            if (strokes.isEmpty() && eraseMode) {
                                discardRedo();
                            } else {
                                // Each single-finger down moves the target under the finger and
                                // resets cloneOffset; the stroke itself starts on the first move
                                // or at lift, so a second finger arriving first leaves no stroke.
                                state = State.CLONING;
                                moveTargetTo(event.getX(), event.getY(), true);
                                cloneOffset.set((targetPoint.x / scale) - brushDiameter / 2, (targetPoint.y / scale) - brushDiameter / 2);
                                strokeStartPending = true;
                            }
                            invalidate();
                        }
                    } else if (event.getPointerCount() > 1 && !cropDragging) {
                        multiTouch = true;
                        secondTouchX = event.getX(1);
                        secondTouchY = event.getY(1);
                    }
                    handled = true;
                    break;
                case MotionEvent.ACTION_UP:
                    if (state != State.CORRECTION && !multiTouch) {
                        // A lift with no move still paints one dab at the lift point before the
                        // stroke is saved.
                        if (!cropDragging && !strokes.isEmpty()) {
                            editPending = true;
                            if (strokeStartPending) {
                                strokeStartPending = false;
                                startNewStroke();
                                drawCloneAt(event.getX(), event.getY());
                            }
                            finishStroke();
                        }
                    } else {
                        if (state != State.CORRECTION) {
                            editPending = true;
                            if (!strokes.isEmpty()) {
                                finishStroke();
                            }
                        }
                        if (event.getPointerCount() == 2) {
                            secondTouchX = event.getX(1);
                            secondTouchY = event.getY(1);
                        }
                    }
                    cropDragging = false;
                    // The correction pan base is taken at every lift.
                    savedOffsetX = offsetX;
                    savedOffsetY = offsetY;
                    handled = true;
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Single-finger moves draw, move the target or track the finger; an erase
                    // touch needs a stroke to exist.
                    if (!multiTouch && event.getPointerCount() == 1 && !cropDragging && (!strokes.isEmpty() || !eraseMode)) {
                        if (state == State.CLONING) {
                            if (strokeStartPending) {
                                strokeStartPending = false;
                                startNewStroke();
                            }
                            if (strokeActive) {
                                drawCloneAt(event.getX(), event.getY());
                            }
                            // The current point becomes drawCloneAt's previous position for the
                            // next move.
                            secondTouchX = event.getX();
                            secondTouchY = event.getY();
                        } else if (state == State.TARGET_SELECT) {
                            if (targetPoint != null) {
                                moveTargetTo(event.getX(), event.getY(), false);
                                invalidate();
                            }
                        } else if (state == State.CORRECTION) {
                            lastTouchX = event.getX();
                            lastTouchY = event.getY();
                        }
                    } else if (cropDragging || multiTouch && state != State.CORRECTION) {
                        if (state == State.CORRECTION) {
                            if (scale >= minScale) {
                                if (multiTouch) {
                                    if (event.getPointerCount() == 2) {
                                        offsetX = savedOffsetX + event.getX() - lastTouchX;
                                        offsetY = savedOffsetY + event.getY() - lastTouchY;
                                        lastTouchX = event.getX();
                                        lastTouchY = event.getY();
                                    }
                                } else {
                                    offsetX = savedOffsetX + event.getX() - lastTouchX;
                                    offsetY = savedOffsetY + event.getY() - lastTouchY;
                                }
                                
                                // Keeps part of the image in view: with width 1000, outputWidth
                                // 800 and centerX 100, offsetX stays at or above -800 + 750 − 100
                                // = -150, and at most centerX plus a quarter of imageWidth.
                                if (offsetX < -outputWidth + (getWidth() * 0.75f) - centerX) {
                                    offsetX = -outputWidth + (getWidth() * 0.75f) - centerX;
                                } else if (offsetX > centerX + imageWidth * 0.25f) {
                                    offsetX = centerX + imageWidth * 0.25f;
                                }
                                
                                if (offsetY < -outputHeight + (getHeight() * 0.75f) - centerY) {
                                    offsetY = -outputHeight + (getHeight() * 0.75f) - centerY;
                                } else if (offsetY > centerY + imageHeight * 0.25f) {
                                    offsetY = centerY + imageHeight * 0.25f;
                                }
                                
                                invalidate();
                            }
                        } else {
                            float deltaX = 0;
                            float deltaY = 0;
                            if (multiTouch) {
                                if (event.getPointerCount() == 2) {
                                    // pinch zoom, keeping the source marker at its screen position
                                    Vec2 firstVec = new Vec2(lastTouchX - secondTouchX, lastTouchY - secondTouchY);
                                    Vec2 touchVec = new Vec2(event.getX() - event.getX(1), event.getY() - event.getY(1));
                                    float pinchScalar = (float) (touchVec.length() / firstVec.length());
                                    
                                    if (scale + ((pinchScalar - 1) * scale) <= 8.0f) {
                                        setZoom(Math.max(minScale, (pinchScalar - 1) * scale + scale));
                                    }
                                    
                                    float newTargetX = viewToImageX(targetScreenX);
                                    float newTargetY = viewToImageY(targetScreenY);
                                    
                                    if (targetPoint != null && sourcePoint != null && cloneOffset != null) {
                                        targetPoint.set(newTargetX, newTargetY);
                                        sourcePoint.set(targetPoint.x, targetPoint.y);
                                        cloneOffset.set(targetPoint.x / scale - brushDiameter / 2, targetPoint.y / scale - brushDiameter / 2);
                                    }
                                    
                                    // Scrolling follows the first finger.
                                    deltaX = lastTouchX - event.getX();
                                    deltaY = lastTouchY - event.getY();
                                }
                            } else {
                                deltaX = lastTouchX - event.getX();
                                deltaY = lastTouchY - event.getY();
                            }
                            lastTouchX = event.getX();
                            lastTouchY = event.getY();
                            if (event.getPointerCount() == 2) {
                                secondTouchX = event.getX(1);
                                secondTouchY = event.getY(1);
                            }
                            scrollBy(deltaX, deltaY);
                        }
                    }
                    handled = true;
                    break;
                default:
                    break;
            }
            
            // Records the brush square's screen position for later pinch zooms.
            if (targetPoint != null && !multiTouch && event.getPointerCount() == 1) {
                targetScreenX = imageToViewX(targetPoint.x) - (brushDiameter * scale / 2);
                targetScreenY = imageToViewY(targetPoint.y) - (brushDiameter * scale / 2);
            }
        }
        
        return handled;
    }

    public final boolean isMaskVisible() {
        return maskVisible;
    }

    /**
     * Showing the mask fills patternBitmap with a 20 px checkerboard; hiding it restores the fill
     * used at creation. Cells cover tilesX × 20 by tilesY × 20 px, so up to 19 px at the right and
     * bottom stay white. The outer loop counts rows and the inner one columns. Each row starts on
     * the colour opposite to the previous row's start.
     */
    public final void toggleMask() {
        maskVisible = !maskVisible;
        
        if (maskVisible) {
            Paint whitePaint = new Paint();
            whitePaint.setColor(0xff000000);
            
            patternBitmap.eraseColor(Color.WHITE);
            
            Canvas patternCanvas = new Canvas(patternBitmap);
            
            // checkerboard of 20px cells
            int currentX = 0, currentY = 0, tile = 0;
            for(int x=0; x < tilesY; x++) {
                for (int y=0; y < tilesX; y++) {
                    if (tile++%2 == 0) {
                        whitePaint.setColor(0xffffffff);
                    } else {
                        whitePaint.setColor(0xff000000);
                    }
                    patternCanvas.drawRect(currentX, currentY, currentX+20, currentY+20, whitePaint);
                    currentX+=20;
                }
                currentY+=20;
                currentX = 0;
                tile = (x + 1) % 2;
            }

        } else {
            patternBitmap.eraseColor(-1895760128);
        }
        
        invalidate();
    }
    
    /**
     * With a background the flip is a draw-time flag. Otherwise an OrientationTask flips the
     * pixels and filterReady blocks further flips until onSizesChanged writes them back; the flag
     * itself changes at once.
     */
    public final void toggleFlipVertical() {
        if (hasBackground) {
            flipVertical = !flipVertical;
            invalidate();
        } else if (filterReady) {
            filterReady = false;
            flipVertical = !flipVertical;
            Vector params = new Vector();
            params.add(Integer.valueOf(2));
            new OrientationTask(BitmapStorage.getPixels(sourceBitmap), imageWidth, imageHeight, this, params).start();
        }
    }
    
    /**
     * Works like toggleFlipVertical, passing 3 to the OrientationTask in place of 2.
     */
    public final void toggleFlipHorizontal() {
        if (hasBackground) {
            flipHorizontal = !flipHorizontal;
            invalidate();
        } else if (filterReady) {
            filterReady = false;
            flipHorizontal = !flipHorizontal;
            Vector params = new Vector();
            params.add(Integer.valueOf(3));
            new OrientationTask(BitmapStorage.getPixels(sourceBitmap), imageWidth, imageHeight, this, params).start();
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Only stores the flag, without calling super.setEnabled; onTouchEvent then hands events
        // to ImageView.
        this.touchEnabled = enabled;
    }

    /**
     * Layer zoom: pinches multiply brushScale, and setZoom also calls setScale to keep it equal to
     * the view zoom outside CORRECTION.
     */
    private final class ZoomListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            setScale(brushScale * detector.getScaleFactor());
            return true;
        }

        void setScale(float newScale) {
            // In CORRECTION the frame grows from its top-left by the zoom ratio: brushScale 1 to
            // 1.2 turns a 200 px wide frame into 240. A zero brushScale skips the resize, since
            // the ratio would divide by it.
            if (state == State.CORRECTION && cropRect != null && brushScale != 0) {
                float factor = newScale / brushScale;
                cropRect.right = cropRect.left + cropRect.width() * factor;
                cropRect.bottom = cropRect.top + cropRect.height() * factor;
            }
            brushScale = newScale;
            if (state == State.CORRECTION) {
                updateCropHandles(rotation);
                updateCropCenter();
            }
            invalidate();
        }
    }

    /**
     * Zooms the image in CORRECTION from two-finger touches outside the frame, only at or above
     * minScale; output sizes are updated for the drag limits.
     */
    private final class CorrectionZoomListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            float newScale = scale * detector.getScaleFactor();
            if (newScale >= minScale) {
                setZoom(newScale);
                outputWidth = (int) (imageWidth * scale);
                outputHeight = (int) (imageHeight * scale);
            }
            invalidate();
            return true;
        }
    }

    /**
     * Top-left of the brush square at the target when the stroke began, in bitmap pixels.
     */
    private PointF cloneOffset = new PointF();
    /**
     * Reused on each frame by onDraw rather than allocated per draw.
     */
    private Rect srcRect = new Rect();
    private Rect dstRect = new Rect();

    /**
     * Adds one dab for finger position (x, y). The dab lands at the target plus the finger's
     * travel since down, in bitmap pixels: with down at 200, radius 20 and target 200, startX and
     * cloneOffset.x are both 180, so a finger at 250 puts the dab at 250. The target moves by the
     * finger's travel since the previous event, limited by moveTargetTo.
     */
    private void drawCloneAt(float x, float y) {
        editPending = true;
        float px = viewToImageX(x);
        float py = viewToImageY(y);

        float startX = ((int) (viewToImageX(lastTouchX) / scale - brushRadius));
        float startY = ((int) (viewToImageY(lastTouchY) / scale - brushRadius));
        
        float centerX = (int) (px / scale);
        float centerY = (int) (py / scale);
        
        float destX = centerX + cloneOffset.x - startX;
        float destY = cloneOffset.y + centerY - startY;
        
        float viewMoveX = px + imageToViewX(targetPoint.x) - viewToImageX(secondTouchX);
        float viewMoveY = py + imageToViewY(targetPoint.y) - viewToImageY(secondTouchY);
        
        moveTargetTo(viewMoveX, viewMoveY, false);
        
        // Brush points are stored as fractions: centre over image size, diameter over imageWidth.
        currentStroke.addStroke(new BrushPoint(destX / imageWidth, destY / imageHeight, brushDiameter / imageWidth, eraseMode, squareBrush));
        
        if (eraseMode) {
            if (squareBrush) {
                // Erase dabs paint the live mask black and don't widen dirtyRect.
                maskCanvas.drawRect(destX-brushRadius, destY-brushRadius, destX+brushRadius, destY+brushRadius, blackPaint);
            } else {
                maskCanvas.drawCircle(destX, destY, brushRadius, blackPaint);
            }
        } else {
            maskCanvas.drawCircle(destX, destY, brushRadius, circlePaint);
            // The dirty box runs from the dab centre to one diameter right and down;
            // applyCorrection pads the left and top.
            float right = destX + brushDiameter;
            float bottom = destY + brushDiameter;
            if (dirtyRect == null) {
                dirtyRect = new RectF(destX, destY, right, bottom);
            } else {
                dirtyRect.left = Math.min(destX, dirtyRect.left);
                dirtyRect.top = Math.min(destY, dirtyRect.top);
                dirtyRect.right = Math.max(right, dirtyRect.right);
                dirtyRect.bottom = Math.max(bottom, dirtyRect.bottom);
            }
        }
        
        invalidate();
    }

    /**
     * pivotX/Y is the frame centre in layer coordinates, used by onDraw's rotate;
     * rotationCenterX/Y is the same point on screen, read by handle drags and by the next
     * updateCropHandles, so callers run updateCropHandles and then this.
     */
    final void updateCropCenter() {
        pivotX = cropRect.left + cropRect.width() / 2;
        pivotY = cropRect.top + cropRect.height() / 2;
        rotationCenterX = panX + pivotX;
        rotationCenterY = panY + pivotY;
    }
}

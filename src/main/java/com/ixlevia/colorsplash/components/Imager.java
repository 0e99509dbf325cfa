/*
 * A custom Android view that shows a photo through an editable mask and lets the user paint that
 * mask with a round brush, pan the view and pinch to zoom. Touches go from onTouchEvent to
 * applyBrushAt, which stamps a circle onto maskBitmap and records a BrushStroke in currentState.
 * onDraw passes baseBitmap, maskBitmap and sourceBitmap to a native ColorSplashUtils call that
 * fills outputBitmap, then draws the visible part of it. Undo and redo history are two Vectors of
 * EditState, each pointing to a JPEG copy of the mask that saveTempBitmap writes and undo or redo
 * reloads. setImageData must come before the second measure pass, because onMeasure then runs
 * setupImage, which fits the zoom, allocates the mask and output bitmaps and seeds the history.
 */
package com.ixlevia.colorsplash.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.ixlevia.colorsplash.utils.BitmapStorage;
import com.ixlevia.colorsplash.visual.ColorSplashActivity;
import com.ixlevia.photostudio.core.PSApplication;
import com.ixlevia.photostudio.data.ColorSplashState;
import com.ixlevia.photostudio.utils.BitmapLoader;
import com.ixlevia.photostudio.utils.ColorSplashUtils;
import com.ixlevia.photostudio.utils.EditorConstants;
import com.ixlevia.photostudio.utils.FileIOTools;
import com.ixlevia.photostudio.utils.HackBitmapFactory;
import com.ixlevia.photostudiofd.R;
import com.ixlevia.picframes.data.Vec2;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Vector;

/**
 * Implements both gesture listener interfaces, but only a confirmed single tap is passed on, to
 * singleTapListener; every other callback does nothing or returns false.
 */
public class Imager extends View implements GestureDetector.OnDoubleTapListener, GestureDetector.OnGestureListener {
    /**
     * Replaced by updateBrushSize whenever the brush radius changes, so its width and height
     * always equal the current brushDiameter.
     */
    private MaskProcessor processor;
    /**
     * Together with maskMode and isSecondaryMode, this selects which of the four branches
     * applyBrushAt takes.
     */
    private boolean isInvertedMode;
    private boolean isSecondaryMode;

    /**
     * Supplies sourceBitmap in setupImage, so it must be set before setupImage runs.
     */
    private ColorSplashState imageData;
    /**
     * Built from the source by BitmapLoader.prepare; it is the first input of the native combine,
     * and setMaskPixels overwrites its pixels.
     */
    private Bitmap baseBitmap;
    private Paint previewPaint;
    /**
     * Twice brushRadius; it is the side of the square brushBitmap and of the processor.
     */
    private int brushDiameter;
    /**
     * File path of the mask snapshot that belongs to the latest history entry.
     */
    private String currentPath;
    private ColorSplashActivity activity;
    /**
     * The same size as baseBitmap and filled with opaque black when created; each brush dab draws
     * a black or white circle on it through maskCanvas.
     */
    private Bitmap maskBitmap;
    private Paint maskPaint;
    /**
     * srcRect and dstRect are reused by every onDraw call, so no Rect is allocated per frame.
     */
    private Rect srcRect;
    private Rect dstRect;
    /**
     * Image size in source pixels; scaledWidth and scaledHeight are these sizes times zoom, in
     * screen pixels.
     */
    private int sourceWidth;
    private int sourceHeight;
    private int scaledWidth;
    private int scaledHeight;
    /**
     * Side length of the preview-original icon, used in ACTION_UP to test whether a tap landed on
     * it.
     */
    private int iconSize;
    /**
     * Brush size in screen pixels. The radius is baseScale / zoom, so the brush keeps the same
     * size on screen; for example baseScale 40 at zoom 2 gives radius 20 source pixels.
     */
    private float baseScale;
    /**
     * Passed to the processor as its strength, both when the brush is rebuilt and through
     * setBrushSoftness.
     */
    private int brushSoftness;
    /**
     * Brush diameter as a fraction of sourceWidth, stored in each stroke so that stroke size does
     * not depend on image width, like the stroke's normalized position.
     */
    private float brushScale;
    private int brushRadius;
    private Canvas maskCanvas;
    private boolean showOriginal;
    private boolean maskMode;
    /**
     * Screen pixels per source pixel.
     */
    private float zoom;
    private float baseFactor;
    /**
     * Counts onMeasure calls; setupImage runs from onMeasure only when this reaches 2.
     */
    private int measureCount;
    /**
     * Set by the first qualifying ACTION_UP. Together with canUndo it decides hasChanges, and
     * while false it lets setupImage seed the history.
     */
    private boolean hasUnsavedEdits;
    /**
     * Holds states removed by undo; canRedo is true when it is not empty.
     */
    private Vector redoStack;
    private boolean touchEnabled;
    /**
     * The bottom entry is the blank mask saved by setupImage; canUndo needs more than one entry.
     */
    private Vector undoStack;

    private Paint whitePaint;
    private Paint blackPaint;

    private GestureDetector gestureDetector;
    /**
     * Centering margins used when the scaled image is smaller than the view on an axis, and 0
     * otherwise.
     */
    private int offsetY;
    private int offsetX;
    /**
     * Scroll position in scaled (screen) pixels, kept within range by scrollBy.
     */
    private int scrollX;
    private int scrollY;
    /**
     * Previous position of the first pointer, used for pan deltas and as one end of the earlier
     * pinch span.
     */
    private float lastTouchX;
    private float lastTouchY;
    /**
     * While set, single-finger moves pan instead of painting, and ACTION_UP rebuilds the brush if
     * the zoom has changed.
     */
    private boolean isTransforming;
    private boolean isPinching;
    private boolean needsRescale;
    /**
     * The fit zoom computed in setupImage and the lower limit for pinch zoom.
     */
    private float minZoom;
    /**
     * Previous position of the second pointer, the other end of the earlier pinch span.
     */
    private float secondTouchX;
    private Rect tmpRectA;
    private Rect tmpRectB;
    private float secondTouchY;
    /**
     * Target of the native combine; onDraw draws it and buildOutput returns it.
     */
    private Bitmap outputBitmap;
    /**
     * A square scratch bitmap of side brushDiameter that brushCanvas draws into; it is recycled
     * and rebuilt whenever the radius changes.
     */
    private Bitmap brushBitmap;
    private Canvas brushCanvas;
    /**
     * Ten times the field margin dimension; setupImage subtracts it on both sides of the fitted
     * axis.
     */
    private int fitMargin;
    /**
     * Set on ACTION_DOWN and cleared by the first MOVE or UP that paints, so a gesture calls
     * pushSnapshot only once it actually paints.
     */
    private boolean pendingSnapshot;

    /**
     * True after pushSnapshot adds a state whose mask file is not written yet; flushPendingRedo
     * clears it once the file is saved.
     */
    private boolean hasPendingRedo;

    /**
     * The history entry that applyBrushAt appends strokes to.
     */
    private EditState currentState;

    /**
     * The unedited image from imageData; its bitmap config selects which native combine variant
     * runs.
     */
    private Bitmap sourceBitmap;
    private SingleTapListener singleTapListener = null;

    public final void setSingleTapListener(SingleTapListener listener) {
        this.singleTapListener = listener;
    }

    /**
     * Unlike the two-argument constructor, this one leaves gestureDetector, the history stacks,
     * the rects and processor unset.
     */
    public Imager(Context context) {
        super(context);
        this.previewPaint = new Paint();
        this.maskPaint = new Paint();
        this.zoom = 1.0F;
        this.isInvertedMode = false;
        this.isSecondaryMode = false;
        this.measureCount = 0;
        this.hasUnsavedEdits = false;
        this.touchEnabled = true;
        this.whitePaint = new Paint();
        this.blackPaint = new Paint();
        this.minZoom = 1.0F;
    }

    /**
     * The constructor used when the view is inflated from a layout, and the only one that does the
     * full setup.
     */
    public Imager(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.previewPaint = new Paint();
        this.maskPaint = new Paint();
        this.zoom = 1.0F;
        this.isInvertedMode = false;
        this.isSecondaryMode = false;
        this.measureCount = 0;
        this.hasUnsavedEdits = false;
        this.touchEnabled = true;
        this.whitePaint = new Paint();
        this.blackPaint = new Paint();
        this.minZoom = 1.0F;
 
        this.gestureDetector = new GestureDetector(PSApplication.getInstance().getApplicationContext(), this);
        this.undoStack = new Vector<EditState>();
        this.redoStack = new Vector<EditState>();
        this.srcRect = new Rect();
        this.dstRect = new Rect();
        this.tmpRectA = new Rect();
        this.tmpRectB = new Rect();
        this.iconSize = this.getResources().getDimensionPixelSize(R.dimen.preview_original_icon_size);
        // activity is null when the view is not hosted by a ColorSplashActivity.
        this.activity = (ColorSplashActivity) (context instanceof ColorSplashActivity ? context : null);
        this.scrollY = 0;
        this.scrollX = 0;
        // SRC_IN keeps the drawn source only where brushBitmap already has alpha, so the source is
        // cut to the brush pattern loaded just before each draw.
        this.maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        // Creates the first processor and brush bitmap. sourceWidth is still 0, so brushScale
        // stays unset until setupImage computes it.
        this.setBaseScale((float) EditorConstants.smallIconSizePx);
        // With no image sizes yet, this only zeroes the offsets, clamps the scroll and rebuilds
        // the brush.
        this.updateZoom(1.0F);
        this.fitMargin = PSApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.photo_field_margin_height) * 10;
        this.maskPaint.setFilterBitmap(true);
        this.maskPaint.setAntiAlias(true);
        this.previewPaint.setFilterBitmap(true);
        this.previewPaint.setAntiAlias(true);
        // -1 is opaque white (0xFFFFFFFF) and -16777216 is opaque black (0xFF000000); these fill
        // the circles stamped on the mask.
        this.whitePaint.setColor(-1);
        this.blackPaint.setColor(-16777216);
    }

    /**
     * Decodes into ARGB_8888, and requests a mutable bitmap on API 11 and later. It returns null
     * if decoding fails or throws.
     */
    private static Bitmap loadBitmap(String path) {
        Bitmap bitmap = null;

        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            if (Build.VERSION.SDK_INT >= 11) {
                options.inMutable = true;
            }

            bitmap = BitmapFactory.decodeFile(path, options);
        } catch (Exception e) {
        }

        return bitmap;
    }

    /**
     * Writes the bitmap as a JPEG at quality 90 to the app data directory, named after the current
     * time in milliseconds with a .ps extension. It returns the path, or null on any exception.
     */
    private static String saveTempBitmap(Bitmap bitmap) {
        String path;
        try {
            path = FileIOTools.getDataDir(PSApplication.getInstance().getApplicationContext());
            String filePath = path + File.separator + System.currentTimeMillis() + ".ps";
            path = filePath;
            File file = new File(filePath);
            file.createNewFile();
            FileOutputStream stream = new FileOutputStream(file);
            try {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, stream);
                stream.flush();
            } finally {
                stream.close();
            }
        } catch (Exception e) {
            path = null;
        }

        return path;
    }

    /**
     * The upper bound is applied before the floor of 0. When the image is smaller than the view,
     * the upper bound is negative and the floor wins: scaledWidth 800 in a 1000-wide view gives
     * min(...) = -200 and then 0.
     */
    private void scrollBy(float deltaX, float deltaY) {
        this.scrollX = (int) (this.scrollX + deltaX);
        this.scrollY = (int) (this.scrollY + deltaY);
        this.scrollX = Math.min(this.scrollX, this.scaledWidth - this.getMeasuredWidth());
        this.scrollY = Math.min(this.scrollY, this.scaledHeight - this.getMeasuredHeight());
        this.scrollX = Math.max(0, this.scrollX);
        this.scrollY = Math.max(0, this.scrollY);
        this.invalidate();
    }

    /**
     * Maps the touch to source pixels by adding the scroll, subtracting the centering offset and
     * dividing by zoom. For example, x 300 with scrollX 100, offsetX 0 and zoom 2 gives canvasX
     * 200.
     */
    private void applyBrushAt(float touchX, float touchY, int action) { // ACTION_DOWN=0, ACTION_UP=1, ACTION_MOVE=2
        float absoluteX = this.scrollX + touchX;
        float absoluteY = this.scrollY + touchY;
        absoluteX -= this.offsetX;
        absoluteY -= this.offsetY;
        float canvasX = absoluteX / zoom;
        float canvasY = absoluteY / zoom;
        // Places the source so that the touched pixel lands at the brush center: radius 20 and
        // canvasX 200 give a draw offset of -180, so source x 200 falls at brush x 20.
        int brushOffsetX = this.brushRadius - (int) canvasX;
        int brushOffsetY = this.brushRadius - (int) canvasY;
        int[] pixelBuffer;
        // Each branch loads a pattern into brushBitmap, draws the source clipped to it, and stamps
        // a filled circle on the mask: black when maskMode is set, white otherwise. The first two
        // branches reuse the processor's cached patterns, while the other two compute a pattern
        // for this point and action.
        if (this.maskMode && !this.isSecondaryMode) {
            pixelBuffer = this.processor.getMaskPixels();
            BitmapStorage.setPixels(pixelBuffer, this.brushBitmap);
            this.brushCanvas.drawBitmap(this.sourceBitmap, brushOffsetX, brushOffsetY, this.maskPaint);
            this.maskCanvas.drawCircle(canvasX, canvasY, this.brushRadius, this.blackPaint);
        } else if (!this.maskMode && !this.isInvertedMode) {
            pixelBuffer = this.processor.getInvertedMaskPixels();
            BitmapStorage.setPixels(pixelBuffer, this.brushBitmap);
            this.brushCanvas.drawBitmap(this.sourceBitmap, brushOffsetX, brushOffsetY, this.maskPaint);
            this.maskCanvas.drawCircle(canvasX, canvasY, this.brushRadius, this.whitePaint);
        } else if (this.maskMode && this.isSecondaryMode) {
            pixelBuffer = this.processor.getRestoredPixels(this.sourceBitmap, (int) canvasX, (int) canvasY, action);
            BitmapStorage.setPixels(pixelBuffer, this.brushBitmap);
            this.brushCanvas.drawBitmap(this.sourceBitmap, brushOffsetX, brushOffsetY, this.maskPaint);
            this.maskCanvas.drawCircle(canvasX, canvasY, this.brushRadius, this.blackPaint);
        } else {
            pixelBuffer = this.processor.getMaskedPixels(this.sourceBitmap, (int) canvasX, (int) canvasY, action);
            BitmapStorage.setPixels(pixelBuffer, this.brushBitmap);
            this.brushCanvas.drawBitmap(this.sourceBitmap, brushOffsetX, brushOffsetY, this.maskPaint);
            this.maskCanvas.drawCircle(canvasX, canvasY, this.brushRadius, this.whitePaint);
        }

        // The position is stored as a fraction of the source size; canvasX 200 in an 800-wide
        // image is stored as 0.25.
        this.currentState.addStroke(
            new BrushStroke(
                canvasX / this.sourceWidth,
                canvasY / this.sourceHeight,
                this.brushScale,
                this.maskMode,
                this.isInvertedMode,
                this.isSecondaryMode,
                this.processor.getStrength(),
                action,
                this.processor.getParams()
            )
        );
        this.invalidate();
    }

    /**
     * Records where (scroll + half the view size) falls as a fraction of the scaled size, then
     * restores that fraction after resizing. Finally it clamps scroll and resizes the brush for
     * the new zoom.
     */
    private void updateZoom(float newZoom) {
        float centerInfoY = 0.0F;
        float centerInfoX = 0.0F;
        // Skips the center fraction until an image is sized, which avoids dividing by zero.
        if (this.scaledWidth != 0 && this.scaledHeight != 0) {
            centerInfoX = ((float) this.scrollX + (float) this.getMeasuredWidth() / 2.0F) / (float) this.scaledWidth;
            centerInfoY = ((float) this.scrollY + (float) this.getMeasuredHeight() / 2.0F) / (float) this.scaledHeight;
        }

        this.zoom = newZoom;
        this.scaledWidth = (int) ((float) this.sourceWidth * this.zoom);
        this.scaledHeight = (int) ((float) this.sourceHeight * this.zoom);
        // A zero fraction (no image yet) leaves the scroll as it is instead of re-centering it.
        if (centerInfoX != 0.0F && centerInfoY != 0.0F) {
            this.scrollX = (int) (centerInfoX * (float) this.scaledWidth) - this.getMeasuredWidth() / 2;
            this.scrollY = (int) (centerInfoY * (float) this.scaledHeight) - this.getMeasuredHeight() / 2;
        }

        // Centers a narrow image: a 1000-wide view with scaledWidth 800 gives offsetX 100.
        if (this.scaledWidth < this.getMeasuredWidth()) {
            this.offsetX = (this.getMeasuredWidth() - this.scaledWidth) / 2;
        } else {
            this.offsetX = 0;
        }

        if (this.scaledHeight < this.getMeasuredHeight()) {
            this.offsetY = (this.getMeasuredHeight() - this.scaledHeight) / 2;
        } else {
            this.offsetY = 0;
        }

        // A zero-delta scroll only clamps the new scroll to the new scaled size and redraws.
        this.scrollBy(0.0F, 0.0F);
        // The brush radius depends on zoom, so the brush is rebuilt at baseScale / zoom.
        this.setBaseScale(this.baseScale);
    }

    private void updateBrushSize(int radius) {
        this.brushRadius = radius;
        // A radius of 0 or less updates only brushRadius and keeps the old brush bitmap and
        // processor; for example, baseScale 40 at zoom 50 truncates to radius 0.
        if (this.brushRadius > 0) {
            this.recycleBrushBitmap();
            this.brushDiameter = this.brushRadius * 2;
            if (this.sourceWidth != 0) {
                this.brushScale = (float) this.brushDiameter / (float) this.sourceWidth;
            }

            // A new SplashProcessor starts with empty pattern caches; the calls below fill the
            // cache for the current mode straight away.
            this.processor = new SplashProcessor(this.brushDiameter, this.brushDiameter);
            this.processor.setStrength(this.brushSoftness);
            this.brushBitmap = Bitmap.createBitmap(this.brushDiameter, this.brushDiameter, Bitmap.Config.ARGB_8888);
            this.brushCanvas = new Canvas(this.brushBitmap);
            if (this.maskMode) {
                this.processor.getMaskPixels();
            } else {
                this.processor.getInvertedMaskPixels();
            }
        }

    }

    /**
     * Any failure while deleting is ignored.
     */
    private static void deleteFile(String path) {
        try {
            File file = new File(path);
            if (file.exists()) {
                file.delete();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Runs from the second onMeasure and from refreshImage. It reads the source, prepares
     * baseBitmap, notifies the activity, fits the zoom, allocates the bitmaps if needed and seeds
     * the history.
     */
    private void setupImage() {
        this.sourceBitmap = this.imageData.getBitmap();
        this.sourceWidth = this.sourceBitmap.getWidth();
        this.sourceHeight = this.sourceBitmap.getHeight();
        if (this.brushDiameter != 0) {
            this.brushScale = (float) this.brushDiameter / (float) this.sourceWidth;
        }

        this.baseBitmap = BitmapLoader.prepare(this.imageData.getBitmap());
        this.activity.onBitmapReady(this.baseBitmap);
        if (this.getMeasuredWidth() == 0 || this.getMeasuredHeight() == 0) {
            // Under the open filters grid the view is 0 px high (0 px wide in landscape): the fit
            // made at its size stays.
        } else if (this.getMeasuredHeight() - this.sourceHeight > this.getMeasuredWidth() - this.sourceWidth) {
            this.minZoom = (float) (this.getMeasuredWidth() - this.fitMargin * 2) / (float) this.sourceWidth;
            this.updateZoom(this.minZoom);
        } else {
            this.minZoom = (float) (this.getMeasuredHeight() - this.fitMargin * 2) / (float) this.sourceHeight;
            this.updateZoom(this.minZoom);
        }

        // The mask is created only while none exists, so refreshImage keeps the painted mask; it
        // starts as opaque black.
        if (this.maskBitmap == null) {
            this.maskBitmap = HackBitmapFactory.alloc(this.baseBitmap.getWidth(), this.baseBitmap.getHeight(), Bitmap.Config.ARGB_8888);
            this.maskCanvas = new Canvas(this.maskBitmap);
            this.maskCanvas.drawColor(-16777216);
            if (!this.maskBitmap.isMutable()) {
                this.maskBitmap = BitmapStorage.toMutable(this.maskBitmap);
            }
        }

        if (this.outputBitmap == null) {
            this.outputBitmap = HackBitmapFactory.alloc(this.baseBitmap.getWidth(), this.baseBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        }

        // Only the first setup with no edits saves the blank mask as the base history entry.
        if (!this.hasUnsavedEdits && this.undoStack.isEmpty()) {
            this.currentPath = saveTempBitmap(this.maskBitmap);
            this.currentState = new EditState();
            this.currentState.setPath(this.currentPath);
            this.undoStack.add(this.currentState);
        }

    }

    /**
     * Always starts a new currentState, but adds it to the undo stack and sets hasPendingRedo only
     * unless the stack holds just the base entry while maskMode is set. In that case strokes go to
     * a state outside the history.
     */
    private void pushSnapshot() {
        this.currentState = new EditState();
        if (this.undoStack.size() != 1 || !this.maskMode) {
            this.undoStack.add(this.currentState);
            this.hasPendingRedo = true;
        }

    }

    /**
     * Runs after painting but acts only once per added state. It deletes the redo files, empties
     * the redo stack, saves the mask as the current state's file and refreshes the activity's
     * buttons.
     */
    private void flushPendingRedo() {
        if (this.hasPendingRedo) {
            for (int i = 0; i < this.redoStack.size(); ++i) {
                deleteFile(((EditState) this.redoStack.elementAt(i)).getPath());
            }

            this.redoStack.clear();
            this.currentPath = saveTempBitmap(this.maskBitmap);
            this.hasPendingRedo = false;
            this.currentState.setPath(this.currentPath);
            this.activity.refreshUndoRedo();
        }

    }

    private void recycleBrushBitmap() {
        if (this.brushBitmap != null) {
            this.brushBitmap.recycle();
        }
    }

    public final Object createSnapshot() {
        // Vector.clone is shallow, so the cookie shares its EditState objects with the live undo
        // stack.
        Vector history = (Vector) this.undoStack.clone();
        return new ColorSplashCookie(history, this.activity.getFilterId(), this.activity.getBrushValue());
    }

    public final void setBaseScale(float scale) {
        this.baseScale = scale;
        // The radius is the screen size divided by zoom: baseScale 40 at zoom 0.5 gives radius 80.
        this.updateBrushSize((int) (this.baseScale / this.zoom));
    }

    public final void setBrushSoftness(int softness) {
        this.brushSoftness = softness;
        // Needs an existing processor, which the two-argument constructor creates through
        // setBaseScale.
        this.processor.setStrength(this.brushSoftness);
    }

    public final void setImageData(ColorSplashState state) {
        this.imageData = state;
    }

    /**
     * Copies the pixels into baseBitmap, not maskBitmap; baseBitmap is the first input of the
     * native combine in onDraw.
     */
    public final void setMaskPixels(int[] pixels) {
        BitmapStorage.setPixels(pixels, this.baseBitmap);
        this.invalidate();
    }

    /**
     * Nulls the mask and output fields so that a later setupImage allocates them again; the brush
     * bitmap is recycled, but its field keeps the reference.
     */
    public final void releaseBitmaps() {
        if (this.maskBitmap != null) {
            HackBitmapFactory.free(this.maskBitmap);
            this.maskBitmap = null;
        }

        if (this.outputBitmap != null) {
            HackBitmapFactory.free(this.outputBitmap);
            this.outputBitmap = null;
        }

        this.recycleBrushBitmap();
    }

    /**
     * Runs the same combine as onDraw after making baseBitmap mutable. It returns the shared
     * outputBitmap, which later onDraw calls overwrite.
     */
    public final Bitmap buildOutput() {
        if (!this.baseBitmap.isMutable()) {
            this.baseBitmap = BitmapStorage.toMutable(this.baseBitmap);
        }

        switch (this.sourceBitmap.getConfig()) {
            case RGB_565:
                ColorSplashUtils.nativeApplyMask_RGB_565(this.baseBitmap, this.maskBitmap, this.sourceBitmap, this.outputBitmap);
                break;
            case ARGB_8888:
            default:
                ColorSplashUtils.nativeApplyMask_RGBA_8888(this.baseBitmap, this.maskBitmap, this.sourceBitmap, this.outputBitmap);
        }

        return this.outputBitmap;
    }

    public final boolean isRestoreMode() {
        return !this.maskMode;
    }

    public final void toggleMaskMode() {
        // Fills the processor's pattern cache for the new mode, so the next dab does not have to
        // build it.
        this.maskMode = !this.maskMode;
        if (this.maskMode) {
            this.processor.getMaskPixels();
        } else {
            this.processor.getInvertedMaskPixels();
        }
    }

    public final boolean hasChanges() {
        return this.hasUnsavedEdits && this.canUndo();
    }

    public final void refreshImage() {
        if (this.sourceBitmap != null) {
            this.setupImage();
        }

    }

    public final void zoomIn() {
        // The check comes before the step, so zoom can reach 8.5: at 8.0 the test passes and 8.0 +
        // 0.5 is applied.
        if (this.zoom <= 8.0F) {
            this.updateZoom(this.zoom + 0.5F);
        }

    }

    public final void zoomOut() {
        // Steps down by 0.5 while zoom is above 1, so 1.5 goes to 1.0 and then stops; minZoom is
        // not consulted here.
        if (this.zoom > 1.0F) {
            this.updateZoom(this.zoom - 0.5F);
        }

    }

    public final void hideOriginal() {
        this.showOriginal = false;
        this.invalidate();
    }

    /**
     * Callers should check canUndo first: with one entry, the removal empties the stack and
     * lastElement throws NoSuchElementException. The mask is reloaded from the file of the new top
     * entry.
     */
    public final void undo() {
        this.redoStack.add(new EditState((EditState) this.undoStack.lastElement()));
        this.undoStack.remove(this.undoStack.size() - 1);
        this.currentPath = ((EditState) this.undoStack.lastElement()).getPath();
        HackBitmapFactory.free(this.maskBitmap);
        this.maskBitmap = loadBitmap(this.currentPath);
        if (!this.maskBitmap.isMutable()) {
            this.maskBitmap = BitmapStorage.toMutable(this.maskBitmap);
        }

        this.maskCanvas.setBitmap(this.maskBitmap);
    }

    /**
     * Requires canRedo. Unlike undo, it loads the file of the state being redone, which becomes
     * the new top of the undo stack.
     */
    public final void redo() {
        this.undoStack.add(new EditState((EditState) this.redoStack.lastElement()));
        this.currentPath = ((EditState) this.redoStack.lastElement()).getPath();
        this.redoStack.remove(this.redoStack.size() - 1);
        this.maskBitmap = loadBitmap(this.currentPath);
        if (!this.maskBitmap.isMutable()) {
            this.maskBitmap = BitmapStorage.toMutable(this.maskBitmap);
        }

        this.maskCanvas.setBitmap(this.maskBitmap);
    }

    public final boolean canUndo() {
        return this.undoStack.size() > 1;
    }

    public final boolean canRedo() {
        return !this.redoStack.isEmpty();
    }

    /**
     * Deletes the mask files of every history entry and empties both stacks, so canUndo and
     * canRedo are both false afterwards.
     */
    public final void resetHistory() {
        int i;
        for (i = 0; i < this.redoStack.size(); ++i) {
            deleteFile(((EditState) this.redoStack.elementAt(i)).getPath());
        }

        for (i = 0; i < this.undoStack.size(); ++i) {
            deleteFile(((EditState) this.undoStack.elementAt(i)).getPath());
        }

        this.undoStack.clear();
        this.redoStack.clear();
        this.activity.refreshUndoRedo();
    }

    protected void onDraw(Canvas canvas) {
        if (this.sourceBitmap != null) {
            int left;
            int right;
            // When the scaled image fits on an axis, the whole source extent is used. Otherwise
            // the visible window is the scroll divided by zoom: scrollX 400, view 1000 and zoom 2
            // give source x 200..700.
            if (this.scaledWidth <= this.getMeasuredWidth()) {
                left = 0;
                right = this.sourceBitmap.getWidth();
            } else {
                left = (int) ((float) this.scrollX / this.zoom);
                right = (int) ((float) (this.scrollX + this.getMeasuredWidth()) / this.zoom);
            }

            int top = 0;
            int bottom;
            if (this.scaledHeight <= this.getMeasuredHeight()) {
                bottom = this.sourceBitmap.getHeight();
            } else {
                top = (int) ((float) this.scrollY / this.zoom);
                bottom = (int) ((float) (this.scrollY + this.getMeasuredHeight()) / this.zoom);
            }

            this.srcRect.set(left, top, right, bottom);
            // The destination is the view inset by the centering offsets, so a small image is
            // drawn centered.
            this.dstRect.set(this.offsetX, this.offsetY, this.getWidth() - this.offsetX, this.getHeight() - this.offsetY);
            // Preview-original mode draws the raw source; otherwise the native combine refills
            // outputBitmap on every frame before it is drawn.
            if (this.showOriginal) {
                canvas.drawBitmap(this.sourceBitmap, this.srcRect, this.dstRect, this.previewPaint);
            } else {
                switch (this.sourceBitmap.getConfig()) {
                    case RGB_565:
                        ColorSplashUtils.nativeApplyMask_RGB_565(this.baseBitmap, this.maskBitmap, this.sourceBitmap, this.outputBitmap);
                        break;
                    case ARGB_8888:
                    default:
                        ColorSplashUtils.nativeApplyMask_RGBA_8888(this.baseBitmap, this.maskBitmap, this.sourceBitmap, this.outputBitmap);
                }

                canvas.drawBitmap(this.outputBitmap, this.srcRect, this.dstRect, this.previewPaint);
            }

        }
    }

    public void onShowPress(MotionEvent event) {
    }

    public boolean onScroll(MotionEvent event, MotionEvent event2, float distanceX, float distanceY) {
        return false;
    }

    public void onLongPress(MotionEvent event) {
    }

    public boolean onFling(MotionEvent event, MotionEvent event2, float velocityX, float velocityY) {
        return false;
    }

    public boolean onDown(MotionEvent event) {
        return false;
    }

    public boolean onSingleTapUp(MotionEvent event) {
        return false;
    }

    public boolean onSingleTapConfirmed(MotionEvent event) {
        return this.singleTapListener != null ? this.singleTapListener.onSingleTap() : false;
    }

    public boolean onDoubleTapEvent(MotionEvent event) {
        return false;
    }

    public boolean onDoubleTap(MotionEvent event) {
        return false;
    }

    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The counter keeps rising, so only the second measure runs setupImage; later layout
        // changes do not refit the image.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        ++this.measureCount;
        if (this.measureCount == 2) {
            this.setupImage();
        }

    }

    public boolean onTouchEvent(MotionEvent event) {
        boolean consumed = false;
        // When touch is disabled, the event gets the default View handling.
        if (!this.touchEnabled) {
            consumed = super.onTouchEvent(event);
        } else {
            // 5 is ACTION_POINTER_DOWN. When a second finger arrives and the newest state has
            // fewer than two strokes, the gesture becomes a pinch and that state is taken off the
            // history. If an earlier entry remains, the mask is reloaded from its file; otherwise
            // drawColor(0) is called on the mask.
            if (event.getActionMasked() == 5 && event.getPointerCount() == 2) {
                this.isPinching = true;
                this.secondTouchX = event.getX(1);
                this.secondTouchY = event.getY(1);
                EditState lastState = this.undoStack.isEmpty() ? null : (EditState) this.undoStack.lastElement();
                if (this.hasPendingRedo && lastState != null && lastState.getStrokes().size() < 2) {
                    this.redoStack.remove(lastState);
                    this.hasPendingRedo = false;
                    if (this.canUndo()) {
                        this.undoStack.remove(lastState);
                        this.currentPath = ((EditState) this.undoStack.lastElement()).getPath();
                        HackBitmapFactory.free(this.maskBitmap);
                        this.maskBitmap = loadBitmap(this.currentPath);
                        if (!this.maskBitmap.isMutable()) {
                            this.maskBitmap = BitmapStorage.toMutable(this.maskBitmap);
                        }

                        this.maskCanvas.setBitmap(this.maskBitmap);
                        if (this.undoStack.size() == 1 && this.redoStack.isEmpty()) {
                            this.redoStack.clear();
                            this.activity.updateRedoButton();
                        }
                    } else {
                        this.maskCanvas.drawColor(0);
                        this.redoStack.clear();
                        this.activity.updateUndoButton();
                    }

                    this.invalidate();
                }
            }

            // Every event except ACTION_DOWN goes to the detector here; ACTION_DOWN is passed
            // inside the switch, so no event reaches it twice.
            if (event.getActionMasked() != MotionEvent.ACTION_DOWN) {
                this.gestureDetector.onTouchEvent(event);
            }

            // The switch tests the unmasked action, so pointer-down and pointer-up events for
            // extra fingers fall through to default.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    this.gestureDetector.onTouchEvent(event);
                    this.lastTouchX = event.getX();
                    this.lastTouchY = event.getY();
                    this.isPinching = false;
                    event.getPointerCount();
                    // Only a single-pointer press while not transforming arms a snapshot.
                    if (!this.isPinching && event.getPointerCount() == 1 && !this.isTransforming) {
                        // With an empty history in mask mode, a press only discards the redo files
                        // and arms nothing, so no painting follows.
                        if (this.undoStack.isEmpty() && this.maskMode) {
                            for (int i = 0; i < this.redoStack.size(); ++i) {
                                deleteFile(((EditState) this.redoStack.elementAt(i)).getPath());
                            }
                            this.redoStack.clear();

                            this.activity.updateRedoButton();
                            consumed = true;
                            break;
                        }

                        this.pendingSnapshot = true;
                    }
                    consumed = true;
                    break;
                case MotionEvent.ACTION_UP:
                    if (!this.isPinching) {
                        float iconLeft;
                        // The icon hit box sits at the top-right of the image area; a 1000-wide
                        // view with scaledWidth 800 and iconSize 50 gives iconLeft 500 + 400 - 100
                        // = 800.
                        if (this.scaledWidth > this.getWidth()) {
                            iconLeft = (float) (this.getWidth() - this.iconSize);
                        } else {
                            iconLeft = (float) (this.getWidth() / 2 + this.scaledWidth / 2 - this.iconSize * 2);
                        }

                        float iconTop;
                        if (this.scaledHeight <= this.getHeight()) {
                            iconTop = (float) (this.getHeight() / 2 - this.scaledHeight / 2);
                        } else {
                            iconTop = 0.0F;
                        }

                        float iconRight = this.iconSize + iconLeft;
                        float iconBottom = this.iconSize + iconTop;
                        // a tap on the preview-original icon does not count as an edit
                        boolean onOriginalIcon = event.getX() > iconLeft && event.getX() < iconRight
                                && event.getY() > iconTop && event.getY() < iconBottom;
                        if (!onOriginalIcon && !this.isTransforming && (!this.undoStack.isEmpty() || !this.maskMode)) {
                            this.hasUnsavedEdits = true;
                        }

                        // Stamps a final dab at the lift point and then writes the mask file for
                        // the state this gesture opened.
                        if (!this.showOriginal && !this.isTransforming && (!this.undoStack.isEmpty() || !this.maskMode)) {
                            if (this.pendingSnapshot) {
                                this.pendingSnapshot = false;
                                this.pushSnapshot();
                            }

                            this.applyBrushAt(event.getX(), event.getY(), MotionEvent.ACTION_UP);
                            this.flushPendingRedo();
                        }
                    } else {
                        // The end of a pinch also counts as an edit, and any pending state's mask
                        // is saved.
                        this.hasUnsavedEdits = true;
                        if (!this.undoStack.isEmpty()) {
                            this.flushPendingRedo();
                        }

                        if (event.getPointerCount() == 2) {
                            this.lastTouchX = event.getX(1);
                            this.lastTouchY = event.getY(1);
                        }
                    }

                    // The brush is rebuilt once after a transform ends, not on every zoom step.
                    if (this.isTransforming && this.needsRescale) {
                        this.updateBrushSize((int) (this.baseScale / this.zoom));
                        this.needsRescale = false;
                    }

                    this.isTransforming = false;
                    consumed = true;
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Painting needs hasPendingRedo, which only set when pushSnapshot actually
                    // added a state to the history.
                    if (!this.isPinching && event.getPointerCount() == 1 && !this.isTransforming && (!this.undoStack.isEmpty() || !this.maskMode)) {
                        if (this.pendingSnapshot) {
                            this.pendingSnapshot = false;
                            this.pushSnapshot();
                        }

                        if (this.hasPendingRedo) {
                            this.applyBrushAt(event.getX(), event.getY(), MotionEvent.ACTION_MOVE);
                        }
                    } else if (this.isTransforming || this.isPinching) {
                        float gx = 0, gy = 0;
                        if (this.isPinching) {
                            if (event.getPointerCount() == 2) {
                            	Vec2 vecA, vecB;
                            	
                                vecA = new Vec2(this.lastTouchX - this.secondTouchX, this.lastTouchY - this.secondTouchY);
                                vecB = new Vec2(event.getX() - event.getX(1), event.getY() - event.getY(1));
                                float zoomScale = (float) (vecB.length() / vecA.length());
                                if (this.zoom + (zoomScale - 1.0F) * this.zoom <= 8.0F) {
                                    this.updateZoom(Math.max(this.minZoom, this.zoom + (zoomScale - 1.0F) * this.zoom));
                                }

                                // The pan delta follows the first pointer and is applied by
                                // scrollBy below, in scaled pixels.
                                gx = this.lastTouchX - event.getX();
                                gy = this.lastTouchY - event.getY();
                                this.needsRescale = true;
                            }
                        } else {
                            gx = this.lastTouchX - event.getX();
                            gy = this.lastTouchY - event.getY();
                        }

                        this.lastTouchX = event.getX();
                        this.lastTouchY = event.getY();
                        // Stores the second pointer so the next move measures its span from here.
                        if (event.getPointerCount() == 2) {
                            this.secondTouchX = event.getX(1);
                            this.secondTouchY = event.getY(1);
                        }

                        this.scrollBy(gx, gy);
                    }
                    consumed = true;
                    break;
                default:
                    break;
            }
        }

        return consumed;
    }

    /**
     * Only switches this view's touch handling; super.setEnabled is not called, so View's own
     * enabled state is unchanged.
     */
    public void setEnabled(boolean enabled) {
        this.touchEnabled = enabled;
    }

    /**
     * Does the same minimal setup as the one-argument constructor.
     */
    public Imager(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.previewPaint = new Paint();
        this.maskPaint = new Paint();
        this.zoom = 1.0F;
        this.isInvertedMode = false;
        this.isSecondaryMode = false;
        this.measureCount = 0;
        this.hasUnsavedEdits = false;
        this.touchEnabled = true;
        this.whitePaint = new Paint();
        this.blackPaint = new Paint();
        this.minZoom = 1.0F;
    }
}

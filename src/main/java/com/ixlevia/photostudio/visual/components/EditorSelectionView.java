/*
 * Draws a crop frame over the image that the parent view renders, and turns that frame into bitmap
 * pixels and full-size picture pixels. The frame lives in zoomState in view pixels. Each onDraw
 * copies it into topLeft and bottomRight, then dims the image outside it and paints a border, four
 * corner handles, an optional size label and a thirds grid. getCropRectF and getCroppedBitmap map
 * the frame back through destRect and visibleRect into pixels of the shown bitmap. getCropSize
 * goes one step further into full-size pixels, using the rotation and size worked out once from
 * the edit history. Reset and square requests are flags that the next onDraw applies.
 */
package com.ixlevia.photostudio.visual.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.ixlevia.photostudio.core.PSApplication;
import com.ixlevia.photostudio.data.ActionOperation;
import com.ixlevia.photostudio.utils.BitmapUtils;
import com.ixlevia.photostudio.utils.history.HistoryManager;
import com.ixlevia.photostudiofd.R;

import java.util.Hashtable;
import java.util.Vector;

public class EditorSelectionView extends ImageZoomView {

    /**
     * Net quarter turns set by updateRotation; only its sign and whether it is odd are used, an
     * odd count meaning the shown axes are swapped against fullWidth and fullHeight.
     */
    private int rotation;
    // the picture as it stands now at full size, in the axes of the photo file
    private float fullWidth, fullHeight;

    /**
     * When true, or while a square request is still pending, getCropRectF and getCropSize force a
     * square crop.
     */
    private boolean fixedAspect = false;
    private boolean gridVisible;

    /**
     * Set by requestReset and cleared by the next onDraw, which then spans the frame over the
     * whole destRect.
     */
    private boolean resetRequested = false;

    /**
     * Set by requestSquare; until onDraw clears it, it also makes getCropRectF and getCropSize
     * square the crop.
     */
    private boolean squareRequested = false;

    /**
     * Latched by an ACTION_DOWN inside the centered image area and cleared only by clearTouch.
     */
    private boolean centerTouched;

    /**
     * Smallest frame size in view pixels that setCropFromPoint allows.
     */
    private final int minWidth = 50;
    private final int minHeight = 50;

    /**
     * While true, onDraw refreshes topLeft and bottomRight from zoomState; otherwise it keeps
     * drawing the last stored corners.
     */
    private boolean updateCrop = true;

    private Paint dimPaint;
    private Paint borderPaint;
    private Paint gridPaint;
    private Paint cornerPaint = new Paint();

    /**
     * Handle image drawn at all four frame corners; its half size is used to center each handle on
     * its corner.
     */
    private Bitmap cornerBitmap;

    /**
     * Frame in view pixels, rebuilt from topLeft and bottomRight on every draw.
     */
    private Rect cropRect = new Rect();
    /**
     * Boxes of the bottom-right and top-left handles; the other two handles are drawn from a mix
     * of their edges.
     */
    private Rect brHandle = new Rect();
    private Rect tlHandle = new Rect();

    private TextPaint textPaint;
    private Rect textBounds = new Rect();

    /**
     * Frame corners in whole view pixels, copied from zoomState while updateCrop is true.
     */
    public Point topLeft = new Point();
    private Point bottomRight = new Point();

    /**
     * Screen size from PSApplication, swapped or not in the constructor depending on screen and
     * bitmap orientation.
     */
    private int screenWidth, screenHeight;

    private boolean cropEnabled = true;
    private boolean dimOutside = true;

    /**
     * Fraction of destRect kept when a reset or square request shrinks it; 1 leaves destRect as it
     * is.
     */
    protected float scale = 1.0f;

    /**
     * Holds the same object as destRect, not a copy, so in-place changes to it, such as those from
     * shrinkImageRect, show here too.
     */
    private RectF imageRect;

    private String sizeText;
    private boolean showSize = true;

    public EditorSelectionView(Context context) {
        this(context, null);
    }

    public EditorSelectionView(Context context, AttributeSet attrs) {
        super(context, attrs);

        dimPaint = new Paint();
        borderPaint = new Paint();
        gridPaint = new Paint();
        gridPaint.setPathEffect(new DashPathEffect(new float[]{5, 5}, 0));
        gridPaint.setStyle(Style.STROKE);
        textPaint = new TextPaint();

        cornerPaint.setAntiAlias(true);
        cornerPaint.setColor(Color.BLUE);
        cornerPaint.setStyle(Style.FILL);

        // The screen size is stored as is when screen and bitmap differ in orientation, e.g. a
        // 1080x1920 screen with a 4000x3000 bitmap; when both are landscape, both portrait, or
        // either is square, width and height are swapped.
        if (PSApplication.getInstance().getScreenWidth() > PSApplication.getInstance().getScreenHeight() && PSApplication.getInstance().getBitmap().getWidth() < PSApplication.getInstance().getBitmap().getHeight() ||
                PSApplication.getInstance().getScreenWidth() < PSApplication.getInstance().getScreenHeight() && PSApplication.getInstance().getBitmap().getWidth() > PSApplication.getInstance().getBitmap().getHeight()) {
            screenWidth = PSApplication.getInstance().getScreenWidth();
            screenHeight = PSApplication.getInstance().getScreenHeight();
        } else {
            screenWidth = PSApplication.getInstance().getScreenHeight();
            screenHeight = PSApplication.getInstance().getScreenWidth();
        }
        // Sets rotation, fullWidth and fullHeight, which every crop size depends on; it runs only
        // here, so history recorded later does not change them.
        updateRotation();

        imageRect = destRect;
        cornerBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.crop_coner);
        setBackgroundResource(R.color.background);
    }

    /**
     * Net quarter turns of the operations recorded so far. Orientation 6 counts -1 and 8 counts
     * +1. Each step value 0 counts -1, 1 counts +1, and other values are ignored. E.g.
     * orientation 6 plus two steps of 1 gives rotation 1. Crops so far shrink fullWidth and
     * fullHeight.
     */
    private void updateRotation() {
        Vector<ActionOperation> actionsList = HistoryManager.getInstance().getOperations();
        rotation = 0;
        fullWidth = PSApplication.getInstance().getOriginalWidth();
        fullHeight = PSApplication.getInstance().getOriginalHeight();
        // add camera rotation
        if (PSApplication.getInstance().getOrientation() == 6)
            rotation--;
        else
            if (PSApplication.getInstance().getOrientation() == 8)
            rotation++;

        // Operations are walked in recorded order, so each crop reads the rotation built up by the
        // turns before it.
        for (int i = 0; i < actionsList.size(); i++) {
            // A crop keeps its fractions of the picture seen then, whose axes are swapped when it
            // was turned a quarter.
            if (actionsList.elementAt(i).getType() == 9) {
                Hashtable points = (Hashtable) actionsList.elementAt(i).getData();
                PointF p1 = (PointF) points.get("p1");
                PointF p2 = (PointF) points.get("p2");
                // E.g. 4000x3000 and a crop from (0.1, 0.2) to (0.6, 0.7) with no turn before it
                // gives 2000x1500; after one quarter turn the y span scales fullWidth and the x
                // span scales fullHeight.
                fullWidth *= rotation % 2 != 0 ? p2.y - p1.y : p2.x - p1.x;
                fullHeight *= rotation % 2 != 0 ? p2.x - p1.x : p2.y - p1.y;
            }
            // Only orientation operations (8) carry a Vector<Integer> of turns.
            if (actionsList.elementAt(i).getType() != 8)
                continue;
            Vector<Integer> path = (Vector<Integer>) actionsList.elementAt(i).getData();

            for (int j = 0; j < path.size(); j++) {
                int direction = path.elementAt(j);
                if (direction == 0)
                    rotation--;
                else if (direction == 1)
                    rotation++;
            }
        }
    }

    /**
     * Shrinks destRect in place about its center to scale times its size, e.g. 800 wide at scale
     * 0.5 moves each side in by 200 to leave 400; at scale 1 nothing changes.
     */
    private void shrinkImageRect() {
        if (scale != 1.0f) {
            float origWidth = destRect.right - destRect.left;
            float origHeight = destRect.bottom - destRect.top;
            float dx = (origWidth - origWidth * scale) / 2.0f;
            float dy = (origHeight - origHeight * scale) / 2.0f;
            destRect.left += dx;
            destRect.top += dy;
            destRect.right -= dx;
            destRect.bottom -= dy;
        }
    }

    /**
     * Only sets the factor; it takes effect when the next reset or square request is drawn.
     */
    public final void halveScale() {
        scale = 0.5f;
    }

    /**
     * Define crop parameters according to the click on the original image
     */
    public final void setCropFromPoint(float x, float y) {
        // keep correct aspect ratio after rotation
        boolean rotated = rotation != 0 && (rotation % 2 != 0);
        // x and y are in full-size pixels; on an odd rotation the shown width matches fullHeight,
        // so x is capped by fullHeight and y by fullWidth.
        if (rotated) {
            if (y > fullWidth) y = fullWidth;
            if (x > fullHeight) x = fullHeight;
        } else {
            if (x > fullWidth) x = fullWidth;
            if (y > fullHeight) y = fullHeight;
        }

        // Full-size pixels to bitmap pixels, e.g. x 2000 with fullWidth 4000 and a 1000-wide
        // bitmap gives 500.
        if (rotated) {
            x = x * bitmap.getWidth() / fullHeight;
            y = y * bitmap.getHeight() / fullWidth;
        } else {
            x = x * bitmap.getWidth() / fullWidth;
            y = y * bitmap.getHeight() / fullHeight;
        }

        // View pixels per bitmap pixel, from the size of destRect against visibleRect; the mapping
        // methods below use the same pair.
        float scaleX = destRect.width() / (bitmap.getWidth() / (bitmap.getWidth() / visibleRect.width()));
        float scaleY = destRect.height() / (bitmap.getHeight() / (bitmap.getHeight() / visibleRect.height()));

        // Left and top stay as they are in zoomState; the point only moves the bottom-right
        // corner.
        float left = zoomState.getCropLeft();
        // the visible offset is subtracted only when the result stays non-negative
        if (x - visibleRect.left >= 0) x -= visibleRect.left;
        // Continuing the example with visibleRect.left 0, scaleX 0.8 and destRect.left 40, x
        // becomes 440 in view pixels.
        x *= scaleX;
        x += destRect.left;

        float top = zoomState.getCropTop();
        if (y - visibleRect.top >= 0) y -= visibleRect.top;
        y *= scaleY;
        y += destRect.top;
        float right = x;
        float bottom = y;

        // Keeps the frame at least minWidth by minHeight view pixels, e.g. left 420 and right 440
        // give right 470.
        if (bottom - top < minHeight) bottom = top + minHeight;
        if (right - left < minWidth) right = left + minWidth;

        // Stores the frame in zoomState, where onDraw and the mapping methods read it.
        zoomState.setCropRect(left, top, right, bottom);
        zoomState.notifyObservers();
        invalidate();
    }

    /**
     * Reuses the current bitmap when the new one has the same size
     */
    @Override
    public final void setBitmap(Bitmap bitmap) {
        if (this.bitmap != null && !this.bitmap.isRecycled()) {
            if (this.bitmap.getWidth() == bitmap.getWidth() && this.bitmap.getHeight() == bitmap.getHeight()) {
                // Same size: the existing object stays as this.bitmap and the argument is only
                // passed to BitmapUtils.copyPixels, never stored.
                BitmapUtils.copyPixels(bitmap, this.bitmap);
            } else {
                // The old bitmap is recycled before the new one is installed, unless both are the
                // same object.
                if (bitmap != this.bitmap && !this.bitmap.isRecycled()) {
                    this.bitmap.recycle();
                }
                super.setBitmap(bitmap);
            }
        } else {
            // No usable bitmap yet, or it was recycled, so the new one is installed directly.
            super.setBitmap(bitmap);
        }
    }

    public final void setCropEnabled(boolean cropEnabled) {
        this.cropEnabled = cropEnabled;
    }

    public final int getScreenWidth() {
        return screenWidth;
    }

    /**
     * @param fixedAspect the fixedAspect to set
     */
    public final void setFixedAspect(boolean fixedAspect) {
        this.fixedAspect = fixedAspect;
    }

    public final int getScreenHeight() {
        return screenHeight;
    }

    /**
     * Corner image width divided by 2
     *
     * @return half of width
     */
    public final int getCornerHalfWidth() {
        return cornerBitmap.getWidth() / 2;
    }

    /**
     * Corner image height divided by 2
     *
     * @return half of height
     */
    public final int getCornerHalfHeight() {
        return cornerBitmap.getHeight() / 2;
    }

    public final Bitmap getImageBitmap() {
        return bitmap;
    }

    /**
     * Brings the view back to the application bitmap: pixels are copied into the current bitmap
     * when sizes match, otherwise a copy from BitmapUtils.copyBitmap replaces it.
     */
    public final void restoreBitmap() {
        Bitmap dest = bitmap;
        Bitmap src = PSApplication.getInstance().getBitmap();
        if (dest.getWidth() == src.getWidth() && dest.getHeight() == src.getHeight()) {
            BitmapUtils.copyPixels(src, dest);
        } else {
            // Recycling first means setBitmap finds a recycled bitmap and hands the copy straight
            // to the superclass.
            dest.recycle();
            setBitmap(BitmapUtils.copyBitmap(PSApplication.getInstance().getBitmap()));
        }
    }

    /**
     * Gets cropped bitmap from original one
     *
     * @return Cropped bitmap
     */
    public final Bitmap getCroppedBitmap() {
        // Crop in bitmap pixels, clamped to this bitmap's edges.
        RectF rect = getCropRectF();
        if (rect.left < 0) rect.left = 0;
        if (rect.top < 0) rect.top = 0;
        if (rect.right > bitmap.getWidth())
            rect.right = bitmap.getWidth();
        if (rect.bottom > bitmap.getHeight())
            rect.bottom = bitmap.getHeight();

        // Fall back to the application bitmap if this one is recycled
        Bitmap bmp = bitmap;
        if (bitmap.isRecycled()) {
            bmp = PSApplication.getInstance().getBitmap();
        }

        // If a span still runs past the source, e.g. when the fallback bitmap is smaller, that
        // whole axis is taken instead.
        if (rect.top + rect.height() > bmp.getHeight()) {
            rect.top = 0;
            rect.bottom = bmp.getHeight();
        }

        if (rect.left + rect.width() > bmp.getWidth()) {
            rect.left = 0;
            rect.right = bmp.getWidth();
        }

        // Float edges are truncated to ints for Bitmap.createBitmap.
        return Bitmap.createBitmap(bmp, (int) rect.left, (int) rect.top, (int) rect.width(), (int) rect.height());
    }

    /**
     * Gets crop rectangle calculating actual values of crop on present image size and scale
     *
     * @return rectangle of crop
     */
    public final RectF getCropRectF() {
        RectF newRect = new RectF();
        float scaleX = destRect.width() / (bitmap.getWidth() / (bitmap.getWidth() / visibleRect.width()));
        float scaleY = destRect.height() / (bitmap.getHeight() / (bitmap.getHeight() / visibleRect.height()));

        // Square mode: the shorter bitmap side decides which span is kept, and the other span is
        // set equal to it and shifted back inside the bitmap.
        if (fixedAspect || squareRequested) {
            if (bitmap.getWidth() > bitmap.getHeight()) {
                newRect.top = (zoomState.getCropTop() - destRect.top) / scaleY + visibleRect.top;
                newRect.bottom = (zoomState.getCropBottom() - destRect.top) / scaleY + visibleRect.top;

                newRect.left = (zoomState.getCropLeft() - destRect.left) / scaleX + visibleRect.left;
                newRect.right = newRect.left + newRect.height();
                // E.g. a 1000x600 bitmap with mapped top 0 and bottom 600 gives height 600; a left
                // of 700 then gives right 1300, so the frame moves to 400..1000.
                if (newRect.right > bitmap.getWidth()) {
                    newRect.left = bitmap.getWidth() - newRect.width();
                    newRect.right = bitmap.getWidth();
                }
            } else {
                newRect.left = (zoomState.getCropLeft() - destRect.left) / scaleX + visibleRect.left;
                newRect.right = (zoomState.getCropRight() - destRect.left) / scaleX + visibleRect.left;

                newRect.top = (zoomState.getCropTop() - destRect.top) / scaleY + visibleRect.top;
                newRect.bottom = newRect.top + newRect.width();
                if (newRect.bottom > bitmap.getHeight()) {
                    newRect.top = bitmap.getHeight() - newRect.height();
                    newRect.bottom = bitmap.getHeight();
                }
            }

            if (newRect.width() != newRect.height()) {
                float minValue = Math.min(newRect.width(), newRect.height());
                newRect.right = newRect.left + minValue;
                newRect.bottom = newRect.top + minValue;
            }
        } else {
            // Free mode: each edge goes from view pixels to bitmap pixels by subtracting
            // destRect's corner, dividing by the scale and adding visibleRect's corner.
            newRect.left = (zoomState.getCropLeft() - destRect.left) / scaleX + visibleRect.left;
            newRect.right = (zoomState.getCropRight() - destRect.left) / scaleX + visibleRect.left;
            newRect.top = (zoomState.getCropTop() - destRect.top) / scaleY + visibleRect.top;
            newRect.bottom = (zoomState.getCropBottom() - destRect.top) / scaleY + visibleRect.top;
        }

        return newRect;
    }

    /**
     * Returns cropped size in original image pixels, taking rotation into account
     *
     * @return array [width, height]
     */
    public final float[] getCropSize() {
        float scaleX = destRect.width() / (bitmap.getWidth() / (bitmap.getWidth() / visibleRect.width()));
        float scaleY = destRect.height() / (bitmap.getHeight() / (bitmap.getHeight() / visibleRect.height()));

        float left, right, top, bottom, height, width;

        // The free mapping is used unless the asked ratio is 1:1. With ratio 1:1 the square
        // computation below is used even without fixedAspect.
        if (!fixedAspect && !squareRequested && (zoomState.getRatioY() != 1 || zoomState.getRatioX() != 1)) {
            left = (zoomState.getCropLeft() - destRect.left) / scaleX + visibleRect.left;
            right = (zoomState.getCropRight() - destRect.left) / scaleX + visibleRect.left;

            top = (zoomState.getCropTop() - destRect.top) / scaleY + visibleRect.top;
            bottom = (zoomState.getCropBottom() - destRect.top) / scaleY + visibleRect.top;
        } else {
            if (bitmap.getWidth() > bitmap.getHeight()) {
                top = (zoomState.getCropTop() - destRect.top) / scaleY + visibleRect.top;
                bottom = (zoomState.getCropBottom() - destRect.top) / scaleY + visibleRect.top;

                left = (zoomState.getCropLeft() - destRect.left) / scaleX + visibleRect.left;
                height = bottom - top;
                right = left + height;
                width = right - left;
                if (right > bitmap.getWidth()) {
                    left = bitmap.getWidth() - width;
                    right = bitmap.getWidth();
                }
            } else {
                left = (zoomState.getCropLeft() - destRect.left) / scaleX + visibleRect.left;
                right = (zoomState.getCropRight() - destRect.left) / scaleX + visibleRect.left;

                top = (zoomState.getCropTop() - destRect.top) / scaleY + visibleRect.top;
                width = right - left;
                bottom = top + width;
                height = bottom - top;
                if (bottom > bitmap.getHeight()) {
                    top = bitmap.getHeight() - height;
                    bottom = bitmap.getHeight();
                }
            }

            if (width != height) {
                float minValue = Math.min(width, height);
                right = left + minValue;
                bottom = top + minValue;
            }
        }

        // compensate rotations
        boolean rotated = rotation != 0 && (rotation % 2 != 0);
        // Not rotated: bitmap pixels scale straight to full-size pixels, e.g. left 100 and right
        // 600 on a 1000-wide bitmap with fullWidth 4000 give 400 and 2400, a width of 2000 once
        // truncated.
        if (!rotated) {
            left = left * fullWidth / bitmap.getWidth();
            top = top * fullHeight / bitmap.getHeight();

            right = right * fullWidth / bitmap.getWidth();
            bottom = bottom * fullHeight / bitmap.getHeight();

            if (right > fullWidth) right = fullWidth;
            if (bottom > fullHeight) bottom = fullHeight;
        } else {
            float tmp;
            // An odd rotation first mirrors one bitmap axis: the horizontal one for a positive
            // count, the vertical one otherwise.
            if (rotation > 0) { // rotated to the right
                tmp = bitmap.getWidth() - right;
                right = bitmap.getWidth() - left;
                left = tmp;
            } else { // rotated to the left
                tmp = bitmap.getHeight() - bottom;
                bottom = bitmap.getHeight() - top;
                top = tmp;
            }

            // axes are swapped for a rotated image
            float rotatedLeft = top * fullHeight / bitmap.getHeight();
            float rotatedTop = fullWidth * left / bitmap.getWidth();

            float rotatedRight = bottom * fullHeight / bitmap.getHeight();
            float rotatedBottom = fullWidth * right / bitmap.getWidth();

            left = rotatedLeft;
            top = rotatedTop;
            right = rotatedRight;
            bottom = rotatedBottom;

            // Clamped against the swapped full size, since right now runs along fullHeight and
            // bottom along fullWidth.
            if (right > fullHeight) right = fullHeight;
            if (bottom > fullWidth) bottom = fullWidth;
        }

        if (top < 0) top = 0;
        if (left < 0) left = 0;

        // E.g. fullWidth 4000, fullHeight 3000, rotation 1, a 750x1000 bitmap and a crop of 0..375
        // by 0..500: the mirror gives 375..750, the swap gives left 0, top 2000, right 1500,
        // bottom 4000, and this step gives 0, 1500, 2000, 3000, so the result is 1500x2000.
        if (rotated) {
            left = left * fullWidth / fullHeight;
            top = top * fullHeight / fullWidth;

            right = right * fullWidth / fullHeight;
            bottom = bottom * fullHeight / fullWidth;
        }

        // The 0.5 makes the int casts in onDraw round to the nearest pixel; on an odd rotation the
        // pair is swapped to give width then height as shown.
        if (rotated) {
            return new float[]{bottom - top + 0.5f, right - left + 0.5f};
        } else {
            return new float[]{right - left + 0.5f, bottom - top + 0.5f};
        }
    }

    public final void hideSize() {
        showSize = false;
    }

    public final void hideDimming() {
        dimOutside = false;
    }

    public final void enableCropUpdate() {
        updateCrop = true;
    }

    /**
     * Only flags the reset; onDraw applies it on its next pass.
     */
    public final void requestReset() {
        resetRequested = true;
        invalidate();
    }

    public final void requestSquare() {
        squareRequested = true;
        invalidate();
    }

    /**
     * Drawing function
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // With crop disabled, pending reset and square requests are not applied either.
        if (!cropEnabled) return; // do not draw crop handles

        // The frame is spanned over the whole, possibly shrunk, destRect; the flag is cleared
        // before invalidate so the redraw does not repeat the work.
        if (resetRequested) {
            shrinkImageRect();
            resetRequested = false;
            zoomState.setCropRect(destRect.left, destRect.top, destRect.right, destRect.bottom);
            zoomState.reset();
            invalidate();
        }

        if (squareRequested) {
            shrinkImageRect();
            squareRequested = false;
            // Centers a square on the longer side, e.g. a destRect 800x600 at left 0 gives left
            // 100 and right 700 over the full height.
            if (bitmap.getWidth() > bitmap.getHeight()) {
                zoomState.setCropRect(
                        destRect.left + destRect.width() / 2 - destRect.height() / 2,
                        destRect.top,
                        destRect.left + destRect.width() / 2 + destRect.height() / 2,
                        destRect.bottom);
            } else {
                zoomState.setCropRect(
                        destRect.left,
                        destRect.top + destRect.height() / 2 - destRect.width() / 2,
                        destRect.right,
                        destRect.top + destRect.height() / 2 + destRect.width() / 2);
            }
            invalidate();
        }

        // update crop
        if (updateCrop) {
            // Truncated to whole view pixels.
            topLeft.x = (int) zoomState.getCropLeft();
            topLeft.y = (int) zoomState.getCropTop();
            bottomRight.x = (int) zoomState.getCropRight();
            bottomRight.y = (int) zoomState.getCropBottom();
        }
        cropRect.set(topLeft.x, topLeft.y, bottomRight.x, bottomRight.y);

        // Nothing more is drawn only when the frame has no width and no height; a frame with just
        // one of them zero still draws.
        if (cropRect.width() == 0 && cropRect.height() == 0) {
            return;
        }

        // Each handle box is the corner image centered on a frame corner.
        tlHandle.set(topLeft.x - getCornerHalfWidth(), topLeft.y - getCornerHalfHeight(), topLeft.x + getCornerHalfWidth(),
                topLeft.y + getCornerHalfHeight());
        brHandle.set(bottomRight.x - getCornerHalfWidth(), bottomRight.y - getCornerHalfHeight(), bottomRight.x + getCornerHalfWidth(),
                bottomRight.y + getCornerHalfHeight());

        // only if dimming not disabled
        if (dimOutside) {
            dimPaint.setARGB(100, 100, 100, 100);
            // Top and bottom bands span the image width; left and right bands cover only the
            // frame's height, so the four bands do not overlap.
            canvas.drawRect(imageRect.left, imageRect.top, imageRect.right, cropRect.top, dimPaint); // TOP rectangle
            canvas.drawRect(imageRect.left, cropRect.bottom, imageRect.right, imageRect.bottom, dimPaint); // BOTTOM rectangle
            canvas.drawRect(imageRect.left, cropRect.top, cropRect.left, cropRect.bottom, dimPaint); // LEFT rectangle
            canvas.drawRect(cropRect.right, cropRect.top, imageRect.right, cropRect.bottom, dimPaint); // RIGHT rectangle
        }

        // Stroke width 0 draws a hairline; the black and the translucent white outline lie one
        // pixel apart.
        borderPaint.setStrokeWidth(0);
        borderPaint.setStyle(Style.STROKE);
        borderPaint.setColor(Color.BLACK);
        canvas.drawRect(cropRect.left + 1, cropRect.top + 1, cropRect.right - 2, cropRect.bottom - 2, borderPaint); // BLACK rectangle

        borderPaint.setARGB(125, 255, 255, 255);
        canvas.drawRect(cropRect.left, cropRect.top, cropRect.right - 1, cropRect.bottom - 1, borderPaint); // WHITE rectangle

        // Draw the four corner handles
        canvas.drawBitmap(cornerBitmap, brHandle.left, brHandle.top, cornerPaint);
        canvas.drawBitmap(cornerBitmap, tlHandle.left, tlHandle.top, cornerPaint);
        // The other two corners mix the edges of both boxes: bottom-left here, then top-right.
        canvas.drawBitmap(cornerBitmap, tlHandle.left, brHandle.top, cornerPaint);
        canvas.drawBitmap(cornerBitmap, brHandle.left, tlHandle.top, cornerPaint);

        if (showSize) {
            dimPaint.setARGB(102, 0, 0, 0);
            textPaint.setColor(Color.WHITE);
            textPaint.setAntiAlias(true);
            textPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.bottom_menu_txt_size));
            // The size is recomputed on each draw from the current frame, then truncated to ints.
            float[] size = getCropSize();
            sizeText = "  " + (int) size[0] + "x" + (int) size[1] + "  ";
            textPaint.getTextBounds(sizeText, 0, sizeText.length(), textBounds);
            // A dark box behind the label starts crop_top_left from the frame corner and is as
            // wide as textBounds.right; the spaces around sizeText widen it.
            canvas.drawRect(topLeft.x + getResources().getDimensionPixelSize(R.dimen.crop_top_left), topLeft.y + getResources().getDimensionPixelSize(R.dimen.crop_top_left),
                    topLeft.x + getResources().getDimensionPixelSize(R.dimen.crop_top_left) + textBounds.right, topLeft.y + getResources().getDimensionPixelSize(R.dimen.crop_bottom), dimPaint); // left top
            canvas.drawText(sizeText, topLeft.x + getResources().getDimensionPixelSize(R.dimen.crop_top_left) / 2, topLeft.y + getResources().getDimensionPixelSize(R.dimen.text_top), textPaint); // left top
        }

        // grid
        if (gridVisible) {
            int stepY, stepX;
            // Thirds by integer division, so a 100-pixel frame puts lines at 33 and 66 past its
            // edge.
            stepY = (bottomRight.y - topLeft.y) / 3;
            stepX = (bottomRight.x - topLeft.x) / 3;
            gridPaint.setARGB(150, 50, 50, 50);

            // horizontal lines
            canvas.drawLine(topLeft.x + 1, topLeft.y + stepY, bottomRight.x - 2, topLeft.y + stepY, gridPaint);
            canvas.drawLine(topLeft.x + 1, topLeft.y + stepY * 2, bottomRight.x - 2, topLeft.y + stepY * 2, gridPaint);
            // vertical lines
            canvas.drawLine(topLeft.x + stepX, topLeft.y + 1, topLeft.x + stepX, bottomRight.y - 2, gridPaint);
            canvas.drawLine(topLeft.x + stepX * 2, topLeft.y + 1, topLeft.x + stepX * 2, bottomRight.y - 2, gridPaint);

            // Each dark line is drawn again in light one pixel further on.
            gridPaint.setARGB(150, 255, 255, 255);
            // horizontal
            canvas.drawLine(topLeft.x + 1, topLeft.y + stepY + 1, bottomRight.x - 2, topLeft.y + stepY + 1, gridPaint);
            canvas.drawLine(topLeft.x + 1, topLeft.y + stepY * 2 + 1, bottomRight.x - 2, topLeft.y + stepY * 2 + 1, gridPaint);
            // vertical
            canvas.drawLine(topLeft.x + stepX + 1, topLeft.y + 1, topLeft.x + stepX + 1, bottomRight.y - 2, gridPaint);
            canvas.drawLine(topLeft.x + stepX * 2 + 1, topLeft.y + 1, topLeft.x + stepX * 2 + 1, bottomRight.y - 2, gridPaint);
        }
    }

    /**
     * Measure view
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Takes both sizes from the specs whatever their mode.
        setMeasuredDimension(View.MeasureSpec.getSize(widthMeasureSpec), View.MeasureSpec.getSize(heightMeasureSpec));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only ACTION_DOWN is examined; other actions are consumed without effect.
        int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                float x = event.getX();
                float y = event.getY();

                // The test uses a region of destRect's size centered on the view, not destRect's
                // own position.
                boolean isBetweenX = x > (getWidth() / 2 - destRect.width() / 2.0f)
                        && x < (getWidth() / 2 + destRect.width() / 2.0f);
                boolean isBetweenY = y > (getHeight() / 2 - destRect.height() / 2.0f)
                        && y < (getHeight() / 2 + destRect.height() / 2.0f);

                if (isBetweenX & isBetweenY) {
                    centerTouched = true;
                }
            }
            break;
        }
        // Returning true for every event keeps the view receiving the rest of each gesture.
        return true;
    }

    public final RectF getImageRect() {
        return imageRect;
    }

    public final void showGrid() {
        gridVisible = true;
    }

    public final boolean isCenterTouched() {
        return centerTouched;
    }

    public final void clearTouch() {
        centerTouched = false;
    }
}

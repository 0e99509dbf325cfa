/*
 * A custom ImageView that lays one SVG sticker over an image fitted into the view. Touch gestures
 * drag, resize and rotate the sticker, and the result is kept as fractions of the displayed image
 * size in the sticker's SvgCookies. onDraw, onTouchEvent and the edge getters share
 * currentSticker, imageSize and marginX/marginY. setImageSize and measuring should come before a
 * sticker is added, since applySticker reads the image matrix and imageSize. Most public methods
 * dereference currentSticker, so a sticker must be added before they are called. getCookie hands
 * the state to saving, and applyToBitmap renders it through SvgRenderTask.
 */
package com.ixlevia.photostudio.visual.components;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Picture;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.ixlevia.photostudio.algorithm.SvgRenderTask;
import com.ixlevia.photostudio.core.PSApplication;
import com.ixlevia.photostudio.data.CropTransform;
import com.ixlevia.svgrender.SvgCookies;
import com.ixlevia.svgrender.SvgImageView;
import com.larvalabs.svgandroid.SVGParseException;

import java.io.FileNotFoundException;

/**
 * Stickers view component
 */

public class StickersViewComponent extends ImageView implements ISaveComponent {
    /**
     * Current zoom of the underlying image; zoomIn and zoomOut keep it within [minScale,
     * maxScale].
     */
    private float scale;
    /**
     * Fit-to-view scale computed by setImageSize; it is the lower bound for zoomOut.
     */
    private float minScale;
    private final float maxScale = 4;
    private int imageWidth;
    private int imageHeight;
    /**
     * Clip rectangle for drawing. Null makes onDraw rebuild it from center and scale, which is why
     * updateMatrix clears it.
     */
    private Rect imageBounds;
    /**
     * Touch position at ACTION_DOWN, relative to the image margins. During gestures it holds the
     * previous second point (the second finger, or the sticker centre) for the rotation angle.
     */
    private float startX;
    private float startY;
    /**
     * Static, so every instance of this view shares the same center value. setImageSize sets it to
     * half the image size.
     */
    private static Point center = new Point();
    private float originX;
    private float originY;
    /**
     * Position where a drag or handle gesture began. -1 in both coordinates means no single-finger
     * gesture is in progress.
     */
    private float dragStartX;
    private float dragStartY;
    private ShapeHolder currentSticker;
    /**
     * Never assigned in the shown code, so it stays 0 in the minScale calculation.
     */
    private int padding;
    /**
     * Horizontal gap between the view edge and the displayed image. Touch coordinates subtract it
     * so that they match computeBounds space.
     */
    private int marginX;
    private int marginY;
    /**
     * Amount subtracted from the drawing y offset in onDraw; set by setVerticalOffset and cleared
     * by resetVerticalOffset.
     */
    private int verticalOffset;
    /**
     * Pointer ids for the one- and two-finger gestures; -1 means no such pointer.
     */
    private int primaryPointerId;
    private int secondaryPointerId;
    /**
     * Previous position of the first point used for rotation (the primary finger) in the move step
     * before this one.
     */
    private float lastTouchX;
    private float lastTouchY;
    /**
     * Finger distance captured on the first move of a gesture. Later scale factors are derived
     * from the ratio to it.
     */
    private float initialPinchDistance = 0f;
    private float initialPinchDistX = 0f;
    private float initialPinchDistY = 0f;
    /**
     * True until the first ACTION_MOVE after a down; that first move only records baselines and
     * applies no scaling or rotation.
     */
    private boolean firstMove;
    private float scaleStep = 0.1f;
    /**
     * Square hit areas of side 2*cornerWidth centred on the rotated corners of the sticker; they
     * are rebuilt on each ACTION_DOWN.
     */
    private RectF topLeftHandle;
    private RectF topRightHandle;
    private RectF bottomLeftHandle;
    private RectF bottomRightHandle;
    private int cornerWidth;
    /**
     * Set when a down lands on the sticker or a handle. It stays set until ACTION_UP, so moves
     * outside the sticker keep editing it.
     */
    private boolean touchActive;
    private boolean sizeMeasured = false;
    /**
     * Displayed image size in pixels, which all sticker fractions are relative to. onMeasure sets
     * it first, and applySticker and setCropRect later overwrite it from the image matrix.
     */
    private Point imageSize;
    /**
     * Reused buffer for getLocationOnScreen in onDraw.
     */
    int[] screenLocation = new int[2];
    private boolean touchEnabled;
    private int selectionColor;
    private Bitmap cornerBitmap;
    /**
     * True when the gesture began on a corner handle; moves then resize and rotate around the
     * sticker centre instead of dragging.
     */
    private boolean touchingHandle;
    private boolean needsRedraw;
    /**
     * Reused helper that turns the sticker bounds and angle into the four rotated corner points.
     */
    private CropTransform transformHelper = new CropTransform();
    private boolean showBorder;
    private boolean interactive = true;
    private Context context;
    private ComponentCallback listener;


    /**
     * Each constructor delegates to init, so all construction paths load the corner bitmap and
     * reset pointer state.
     */
    public StickersViewComponent(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }


    public StickersViewComponent(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }


    public StickersViewComponent(Context context) {
        super(context);
        init(context);
    }


    /**
     * Returns the signed angle in degrees between the line through the first two points
     * and the line through the last two points.
     */
    private static float angleBetween(float cx, float cy, float px, float py, float cx1, float cy1, float px1,
            float py1) {
        // Direction of each line, from its second point to its first, in radians. Example: (1,0)
        // from (0,0) gives 0 and (0,1) from (0,0) gives π/2, so the result is 90.
        float angle1 = (float) Math.atan2(cy - py, cx - px);
        float angle2 = (float) Math.atan2(cy1 - py1, cx1 - px1);
        float diff = (float) Math.toDegrees(angle2) % 360 - (float) Math.toDegrees(angle1) % 360;

        // Convert to range [-180, 180]
        if (diff < -180) {
            // Wraps the difference into [-180, 180] so that small turns across the ±180 boundary
            // stay small: 170 − (−170) = 340 becomes −20.
            diff += 360;
        } else if (diff > 180) {
            diff -= 360;
        }
        return diff;
    }


    /**
     * Rotates (x, y) around (originX, originY) by theta degrees. Negating theta and using these
     * signs gives x' = dx·cosθ − dy·sinθ and y' = dy·cosθ + dx·sinθ, so (1,0) around the origin by
     * 90 becomes (0,1).
     */
    private static PointF rotatePoint(float x, float y, float theta, float originX, float originY) {
        PointF vec = new PointF();
        float rt = (float) Math.toRadians(-1 * theta);
        vec.x = (float) ((x - originX) * Math.cos(rt) + (y - originY) * Math.sin(rt) + originX);
        vec.y = (float) ((y - originY) * Math.cos(rt) - (x - originX) * Math.sin(rt) + originY);

        return vec;
    }


    /**
     * Maps the cookie fractions to a pixel rectangle in image space. offsetX and offsetY receive
     * the sticker's pivot values from every caller. Without rotation, centreX = W·(cookieOffsetX +
     * pivotX/2) and the width is W·pivotX·(2·scaleX − 1), so scaling grows the box about a fixed
     * centre. Example: W=1000, offset 0.1, pivot 0.8 and scale 1 give left 100 and right 900;
     * scale 1.25 gives −100 and 1100.
     */
    private static RectF computeBounds(SvgCookies cookies, int imageWidth, int imageHeight, float offsetX,
                                       float offsetY) {
        RectF rect;
        // In the rotated variants the horizontal terms use the vertical pivot and the vertical
        // terms use the horizontal pivot before the box is turned.
        if (cookies.rotated || cookies.rotatedMirrored) {
            float left = imageWidth * cookies.getScaleX() * offsetY + imageWidth * cookies.getOffsetX();
            float top = imageHeight * cookies.getScaleY() * offsetX + imageHeight * cookies.getOffsetY();
            float right = imageWidth * 2 * cookies.getOffsetX() + (imageWidth * offsetY - left);
            float bottom = imageHeight * 2 * cookies.getOffsetY() + (imageHeight * offsetX - top);

            // Keeps the centre and exchanges the extents: the new width equals top − bottom and
            // the new height equals left − right, which is a quarter turn of the box.
            float newLeft = (left + right - (top - bottom)) / 2;
            float newRight = (left + right + (top - bottom)) / 2;
            float newTop = (top + bottom - (left - right)) / 2;
            float newBottom = (top + bottom + (left - right)) / 2;

            if (cookies.rotatedMirrored) {
                // The mirrored variant reflects the box vertically inside the image and keeps its
                // height as |left − right|.
                newTop = imageHeight - newBottom;
                newBottom = Math.abs(left - right) + newTop;
            }

            rect = new RectF(newLeft, newTop, newRight, newBottom);
        } else {
            float right = imageWidth * cookies.getScaleX() * offsetX + imageWidth * cookies.getOffsetX();
            float left = imageWidth * 2 * cookies.getOffsetX() + (imageWidth * offsetX - right);
            float bottom = imageHeight * cookies.getScaleY() * offsetY + imageHeight * cookies.getOffsetY();
            float top = imageHeight * 2 * cookies.getOffsetY() + (imageHeight * offsetY - bottom);

            rect = new RectF(left, top, right, bottom);
        }

        return rect;
    }


    private void init(Context context) {
        this.context = context;
        // Selection colour and corner bitmap are loaded once. cornerWidth, the half-size of each
        // handle hit area, comes from the bitmap width.
        selectionColor = PSApplication.getInstance().getResources().getColor(com.ixlevia.photostudiofd.R.color.selection_color);
        cornerBitmap = BitmapFactory.decodeResource(getResources(), com.ixlevia.photostudiofd.R.drawable.crop_coner);
        cornerWidth = cornerBitmap.getWidth();
        primaryPointerId = -1;
        secondaryPointerId = -1;
        dragStartX = -1;
        dragStartY = -1;
        topLeftHandle = new RectF();
        topRightHandle = new RectF();
        bottomLeftHandle = new RectF();
        bottomRightHandle = new RectF();
        setScaleType(ScaleType.MATRIX);

        // For API 15 and later the view draws into a software layer.
        if (Build.VERSION.SDK_INT >= 15) {
            // must to disable hardware acceleration for drawing SVG through canvas
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
    }


    private void applySticker(ShapeHolder sticker) {
        // When the image size is known, the displayed size comes from the image matrix scale, and
        // the margins centre that size in the view. Example: a 1000 px image at scale 0.9 in a
        // 1080 px view gives 900 px and marginX 90.
        if (imageWidth != 0 && imageHeight != 0) {
            int viewWidth = getWidth();
            int viewHeight = getHeight();
            Matrix matrix = getImageMatrix();
            float[] m = new float[9];
            matrix.getValues(m);

            int fgWidth = (int) (imageWidth * m[Matrix.MSCALE_X]);
            int fgHeight = (int) (imageHeight * m[Matrix.MSCALE_Y]);
            imageSize.x = fgWidth;
            imageSize.y = fgHeight;

            marginX = (viewWidth - imageSize.x) / 2;
            marginY = (viewHeight - imageSize.y) / 2;
        }

        Picture picture = sticker.svgPicture.getPicture();
        // размеры текущего SVG-файла отличаются от размеров загруженного?
        if (sticker.svgPicture.getBounds() != null) {
            // Ratio of the picture's size to its parsed bounds. onDraw scales the drawing
            // rectangle by it, and 1 is used when no bounds are given.
            sticker.offsetX = (float) picture.getWidth() / sticker.svgPicture.getBounds().width();
            sticker.offsetY = (float) picture.getHeight() / sticker.svgPicture.getBounds().height();
        } else {
            sticker.offsetX = 1;
            sticker.offsetY = 1;
        }

        // originalCookies holds the offsets and scales at the start of a gesture, so moves are
        // applied relative to it and not built up step by step.
        sticker.originalCookies = new SvgCookies();
        // Null cookies mean a new sticker: it is centred and fitted to the image instead of being
        // restored from saved state.
        if (sticker.cookies == null) {
            sticker.cookies = new SvgCookies();
            if (imageSize == null) {
                imageSize = new Point();
                imageSize.x = getWidth();
                imageSize.y = getHeight();
                if (imageSize.x == 0) {
                    imageSize.x = picture.getWidth();
                }
                if (imageSize.y == 0) {
                    imageSize.y = picture.getHeight();
                }
            }
            // Pivots are the picture size as fractions of the display, normalised so that the
            // larger one is 1. Example: a 200×100 picture on 800×800 gives 0.25 and 0.125, which
            // become 1 and 0.5.
            sticker.pivotX = (float) picture.getWidth() / imageSize.x;
            sticker.pivotY = (float) picture.getHeight() / imageSize.y;
            float maxDiff = Math.max(sticker.pivotX, sticker.pivotY);
            sticker.pivotX /= maxDiff;
            sticker.pivotY /= maxDiff;

            // Offsets centre the sticker. In the example above px = 0 and py = (1 − 0.5)/2·800 =
            // 200, so the offsets are 0 and 0.25 and the box spans y 200 to 600.
            float px = (1 - sticker.pivotX) / 2 * imageSize.x;
            float py = (1 - sticker.pivotY) / 2 * imageSize.y;

            sticker.originalCookies.setOffsetX(px / imageSize.x);
            sticker.originalCookies.setOffsetY(py / imageSize.y);
            sticker.cookies.setOffsetX(px / imageSize.x);
            sticker.cookies.setOffsetY(py / imageSize.y);
            currentSticker = sticker;
        } else {
            // Restoring saved cookies reuses their pivots and offsets and reapplies the saved
            // style through applyEffect.
            sticker.pivotX = sticker.cookies.getPivotX();
            sticker.pivotY = sticker.cookies.getPivotY();
            sticker.originalCookies.setOffsetX(sticker.cookies.getOffsetX());
            sticker.originalCookies.setOffsetY(sticker.cookies.getOffsetY());
            currentSticker = sticker;
            applyEffect(sticker.cookies.getStickerId());
        }

        needsRedraw = true;
        invalidate();
    }


    /**
     * Scales uniformly and translates so that the scaled image is centred on center. Clearing
     * imageBounds makes the next onDraw rebuild the clip for the new scale.
     */
    private void updateMatrix() {
        imageBounds = null;
        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        matrix.postTranslate(center.x - (imageWidth * scale) / 2, center.y - (imageHeight * scale) / 2);
        setScaleType(ScaleType.MATRIX);
        setImageMatrix(matrix);
        invalidate();
    }


    /**
     * Writes the sticker's text, colorValue, type and pivots into the live cookies object and
     * returns that same object, not a copy.
     */
    @Override
    public final Object getCookie() {
        SvgCookies cookies = currentSticker.cookies;
        cookies.setFilePath(currentSticker.text);
        cookies.setResourceId(currentSticker.colorValue);
        cookies.setClipartId(currentSticker.type);
        cookies.setPivotX(currentSticker.pivotX);
        cookies.setPivotY(currentSticker.pivotY);
        return cookies;
    }


    public final void setSkew(float angle) {
        currentSticker.cookies.setSkew(angle);
        invalidate();
    }


    /**
     * Does not invalidate, so the new factors only appear at the next redraw.
     */
    public final void setScaleFactors(float scaleX, float scaleY) {
        currentSticker.cookies.setScaleX(scaleX);
        currentSticker.cookies.setScaleY(scaleY);
    }


    /**
     * needsRedraw is set before setFillColor, so it is already true if that call throws
     * SVGParseException, which is swallowed.
     */
    public final void setColor(int color) {
        try {
            needsRedraw = true;
            currentSticker.cookies.setColor(color);
            currentSticker.svgPicture.setFillColor(color);
            invalidate();
        } catch (SVGParseException e) {
           // Ignore
        }
    }


    public final void setListener(ComponentCallback callback) {
        listener = callback;
    }


    /**
     * Sets the image size and, once the view has a size, resets the zoom to the fit scale. The
     * matrix below centres the scaled image in the view.
     */
    public final void setImageSize(int width, int height) {
        if (imageWidth != width || imageHeight != height) {
            imageWidth = width;
            imageHeight = height;
        }

        if (getWidth() != 0 && getHeight() != 0) {
            // Fits along the axis with less spare room. Example: a 1080×1920 view and a 1000×1000
            // image leave 920 vertically and 80 horizontally, so the width decides and minScale =
            // 1080/1000 = 1.08.
            if ((getHeight() - imageHeight) > (getWidth() - imageWidth)) {
                minScale = (float) (getWidth() - padding * 2) / imageWidth;
            } else {
                minScale = (float) (getHeight() - padding * 2) / imageHeight;
            }
            scale = minScale;
        }

        Matrix matrix = new Matrix();
        matrix.preScale(scale, scale);
        matrix.postTranslate(getWidth() / 2 - (imageWidth * scale) / 2, getHeight() / 2 - (imageHeight * scale) / 2);
        setImageMatrix(matrix);

        try {
            // center is set to half the image size, not the view size, and onDraw and updateMatrix
            // use it as the image's centre point.
            center.x = imageWidth / 2;
            center.y = imageHeight / 2;
        } catch (Exception e) {
           // Ignore
        }
    }


    public final void setInteractive(boolean interactive) {
        this.interactive = interactive;
    }


    /**
     * Parses the SVG resource and makes it the current sticker. Passing null cookies places it as
     * a new, centred sticker.
     */
    public final void addStickerFromResource(int index, int resId, SvgCookies cookies) {
        Resources resources = getResources();

        com.larvalabs.svgandroid.SVG svgPicture = com.larvalabs.svgandroid.SVGParser.getSVGFromResource(resources, resId);

        ShapeHolder sticker = new ShapeHolder(index, resId);
        sticker.svgPicture = svgPicture;
        if (cookies != null) {
            sticker.cookies = cookies;
        }
        applySticker(sticker);
    }


    /**
     * Same as addStickerFromResource but reads an SVG file. A missing or empty picture is reported
     * as SVGParseException.
     */
    public final void addStickerFromFile(int index, String path, SvgCookies cookies)
            throws FileNotFoundException {
        com.larvalabs.svgandroid.SVG svgPicture = SvgImageView.readSvgFile(path);

        if (svgPicture == null || svgPicture.getPicture() == null) {
            throw new SVGParseException("Can not open file!");
        }

        ShapeHolder sticker = new ShapeHolder(index, path);
        sticker.svgPicture = svgPicture;
        if (cookies != null) {
            sticker.cookies = cookies;
        }
        applySticker(sticker);
    }


    /**
     * The given rect becomes the draw clip until updateMatrix clears it. Displayed size, margins,
     * offset ratios and pivots are recomputed as in applySticker, while the cookie offsets are
     * kept.
     */
    public final void setCropRect(Rect rect) {
        imageBounds = rect;
        if (currentSticker == null) {
            return;
        }
        if (imageWidth != 0 && imageHeight != 0) {
            int viewWidth = getWidth();
            int viewHeight = getHeight();
            Matrix matrix = getImageMatrix();
            float[] m = new float[9];
            matrix.getValues(m);

            int fgWidth = (int) (imageWidth * m[Matrix.MSCALE_X]);
            int fgHeight = (int) (imageHeight * m[Matrix.MSCALE_Y]);
            imageSize.x = fgWidth;
            imageSize.y = fgHeight;

            marginX = (viewWidth - imageSize.x) / 2;
            marginY = (viewHeight - imageSize.y) / 2;
        }


        Picture picture = currentSticker.svgPicture.getPicture();
        // размеры текущего SVG-файла отличаются от размеров загруженного?
        if (currentSticker.svgPicture.getBounds() != null) {
            currentSticker.offsetX = (float) picture.getWidth() / currentSticker.svgPicture.getBounds().width();
            currentSticker.offsetY = (float) picture.getHeight() / currentSticker.svgPicture.getBounds().height();
        } else {
            currentSticker.offsetX = 1;
            currentSticker.offsetY = 1;
        }
        // Pivots are recomputed against the new displayed size, with the larger one normalised to
        // 1 as in applySticker.
        currentSticker.pivotX = (float) picture.getWidth() / imageSize.x;
        currentSticker.pivotY = (float) picture.getHeight() / imageSize.y;
        float maxDiff = Math.max(currentSticker.pivotX, currentSticker.pivotY);
        currentSticker.pivotX /= maxDiff;
        currentSticker.pivotY /= maxDiff;

        needsRedraw = true;
        invalidate();
    }

    /* ISaveComponent interface methods */

    @Override
    public final int[] applyToBitmap(Bitmap backArea, Object cookies) {
        // Renders the given cookies onto backArea through SvgRenderTask, then reads every pixel
        // row by row into an array of width·height entries.
        int pixels[] = new int[backArea.getWidth() * backArea.getHeight()];
        SvgRenderTask.renderSvg(context, backArea, (SvgCookies) cookies);
        backArea.getPixels(pixels, 0, backArea.getWidth(), 0, 0, backArea.getWidth(), backArea.getHeight());
        return pixels;
    }


    @Override
    public final ComponentType getComponentType() {
        return ComponentType.STICKER;
    }


    /**
     * Sets the offset to dx and dy plus 20 display pixels expressed as a fraction; with
     * imageSize.x = 800 the x offset is 0.025 + dx. The originals are synced so that the next drag
     * starts from here.
     */
    public final void translateSticker(float dx, float dy) {
        float px = 20 / (float) imageSize.x + dx;
        currentSticker.cookies.setOffsetX(px);
        float py = 20 / (float) imageSize.y + dy;
        currentSticker.cookies.setOffsetY(py);
        currentSticker.originalCookies.setOffsetX(currentSticker.cookies.getOffsetX());
        currentSticker.originalCookies.setOffsetY(currentSticker.cookies.getOffsetY());
        invalidate();
    }


    /**
     * The current colour, blend index, shadow level and hue are passed again together with the new
     * id, so changing the id keeps the other style settings.
     */
    public final void applyEffect(int stickerId) {
        int color = currentSticker.cookies.getColor();
        int blendIndex = currentSticker.cookies.getBlendIndex();
        int lock = currentSticker.cookies.getShadowLevel();
        int hue = currentSticker.cookies.getHue();

        currentSticker.svgPicture.setStyle(color, blendIndex, stickerId, lock, hue);
        currentSticker.cookies.setStickerId(stickerId);
        invalidate();
    }


    public final void setPosition(int px, int py) {
        currentSticker.svgPicture.setBorder(px, py);
        currentSticker.cookies.setPosition(px, py);
        invalidate();
    }


    public final void setTouchEnabled(boolean touchEnabled) {
        this.touchEnabled = touchEnabled;
    }


    public final int getBlendIndex() {
        return currentSticker.cookies.getBlendIndex();
    }


    public final void setShowBorder(boolean showBorder) {
        this.showBorder = showBorder;
    }


    /**
     * Chosen so that onDraw, which subtracts verticalOffset, draws the unrotated sticker bottom at
     * yOffset: (bounds.bottom + marginY) − verticalOffset = yOffset.
     */
    public final void setVerticalOffset(int yOffset) {
        RectF bounds = computeBounds(currentSticker.cookies, imageSize.x, imageSize.y, currentSticker.pivotX, currentSticker.pivotY);
        verticalOffset = (int) (bounds.bottom + marginY - yOffset);
    }


    public final void setFlipHorizontal(boolean flipHorizontal) {
        currentSticker.cookies.flipHorizontal = flipHorizontal;
    }


    public final int getStickerId() {
        return currentSticker.cookies.getStickerId();
    }


    public final void setFlipVertical(boolean flipVertical) {
        currentSticker.cookies.flipVertical = flipVertical;
    }


    public final boolean isShowBorder() {
        return showBorder;
    }


    /**
     * Delegates the reset to the cookies and redraws.
     */
    public final void resetTransform() {
        currentSticker.cookies.resetTransform();
        invalidate();
    }


    public final void normalize() {
        currentSticker.cookies.normalize();
        invalidate();
    }


    /**
     * Overrides View.getScaleX, so callers of it on this view get the sticker's horizontal scale,
     * not the view's own scale property.
     */
    @Override
    public float getScaleX() {
        return currentSticker.cookies.getScaleX();
    }


    @Override
    public float getScaleY() {
        return currentSticker.cookies.getScaleY();
    }


    /**
     * View-space edges of the unrotated sticker box; they ignore the angle and verticalOffset.
     */
    public final float getBottomEdge() {
        RectF rect = computeBounds(currentSticker.cookies, imageSize.x, imageSize.y, currentSticker.pivotX, currentSticker.pivotY);
        return rect.bottom + marginY;
    }


    public final float getLeftEdge() {
        RectF rect = computeBounds(currentSticker.cookies, imageSize.x, imageSize.y, currentSticker.pivotX, currentSticker.pivotY);
        return rect.left + marginX;
    }


    public final float getRightEdge() {
        RectF rect = computeBounds(currentSticker.cookies, imageSize.x, imageSize.y, currentSticker.pivotX, currentSticker.pivotY);
        return rect.right + marginX;
    }


    public final int getStickerResId() {
        return currentSticker.type;
    }


    public final void resetVerticalOffset() {
        verticalOffset = 0;
    }


    /**
     * Steps the zoom by 0.1 and clamps it: 3.95 becomes 4.05 and is cut to 4.
     */
    public final void zoomIn() {
        scale += scaleStep;
        if (scale > maxScale) {
            scale = maxScale;
        }
        updateMatrix();
    }


    /**
     * Steps the zoom down and clamps at the fit scale set by setImageSize.
     */
    public final void zoomOut() {
        scale -= scaleStep;
        if (scale < minScale) {
            scale = minScale;
        }
        updateMatrix();
    }


    /**
     * A sticker counts as locked whenever its shadow level is non-zero.
     */
    public final boolean isLocked() {
        return currentSticker.cookies.getShadowLevel() != 0;
    }


    /* VIEW METHODS */

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Builds the clip lazily from center and scale. Example: a 1000 px image at scale 0.5 with
        // center.x 500 gives left 250 and right 750.
        if (imageBounds == null) {
            originX = center.x - (imageWidth * scale) / 2;
            originY = center.y - (imageHeight * scale) / 2;
            imageBounds = new Rect();
            imageBounds.left = (int) originX;
            imageBounds.right = (int) (imageBounds.left + imageWidth * scale);
            imageBounds.top = (int) originY;
            imageBounds.bottom = (int) (imageBounds.top + imageHeight * scale);
        }

        canvas.clipRect(imageBounds);

        int offsetX = 0;
        int offsetY = 0;

        // When the canvas does not match the view's size, the view's screen position is added to
        // the drawing offsets.
        if (canvas.getWidth() == getWidth() && canvas.getHeight() == getHeight()) {
            // no need to calculate screen location
        } else {
            getLocationOnScreen(screenLocation);
            offsetX = screenLocation[0];
            offsetY = screenLocation[1];
        }

        offsetX += marginX;
        offsetY += marginY;
        // Moves drawing up by verticalOffset, which setVerticalOffset computes.
        offsetY -= verticalOffset;

        int px = imageSize.x;
        int py = imageSize.y;
        ShapeHolder sticker = currentSticker;
        boolean showBorder = this.showBorder;

        if (canvas != null && sticker != null) {
            Matrix m = new Matrix();
            // Converts the sticker box from image space to canvas space, then rotates it by the
            // cookie angle and mirrors it about the box centre.
            RectF rect = computeBounds(sticker.cookies, px, py, sticker.pivotX, sticker.pivotY);
            rect = new RectF(offsetX + rect.left, offsetY + rect.top, offsetX + rect.right, offsetY + rect.bottom);
            m.postRotate(sticker.cookies.getAngle(), rect.centerX(), rect.centerY());
            int scaleX = sticker.cookies.isMirroredHorizontally() ? -1 : 1;
            int scaleY = sticker.cookies.isMirroredVertically() ? -1 : 1;
            m.preScale(scaleX, scaleY, rect.centerX(), rect.centerY());
            // setMatrix replaces the canvas matrix with the sticker's rotation and mirroring.
            canvas.setMatrix(m);
            if (showBorder) {
                Paint borderPaint = new Paint();
                borderPaint.setStyle(Paint.Style.STROKE);
                // The border and the four corner bitmaps are drawn on the full box before it is
                // shrunk for the picture.
                borderPaint.setStrokeWidth(7);
                borderPaint.setColor(selectionColor);
                canvas.drawRect(rect, borderPaint);
                int hw = cornerBitmap.getWidth() / 2;
                canvas.drawBitmap(cornerBitmap, rect.left - hw, rect.top - hw, borderPaint);
                canvas.drawBitmap(cornerBitmap, rect.right - hw, rect.top - hw, borderPaint);
                canvas.drawBitmap(cornerBitmap, rect.left - hw, rect.bottom - hw, borderPaint);
                canvas.drawBitmap(cornerBitmap, rect.right - hw, rect.bottom - hw, borderPaint);
            }
            // Shrinks the box by the picture-to-bounds ratio from applySticker, so the picture is
            // drawn at its own size relative to its declared bounds.
            rect.right = rect.left + rect.width() * sticker.offsetX;
            rect.bottom = rect.top + rect.height() * sticker.offsetY;
            canvas.drawPicture(sticker.svgPicture.getPicture(), rect);
        }
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        // Only the first non-zero width sets imageSize; later measure passes do not change it.
        if (width > 0 && !sizeMeasured) {
            sizeMeasured = true;
            imageSize = new Point(width, height);
            invalidate();
        }

        setMeasuredDimension(width, height);
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // When touch is disabled the event is not consumed.
        if (!touchEnabled) {
            return false;
        }

        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // Touch points are converted into computeBounds space by removing the image margins.
            float touchX = event.getX() - marginX;
            float touchY = event.getY() - marginY;

            RectF bounds = computeBounds(currentSticker.cookies, imageSize.x, imageSize.y, currentSticker.pivotX, currentSticker.pivotY);

            CropTransform rect = new CropTransform();
            rect.setRect(bounds);
            rect.setCenter(bounds.centerX(), bounds.centerY());
            rect.setAngle(currentSticker.cookies.getAngle());

            // Rotated corners in the order top-left, top-right, bottom-right and bottom-left
            // (pairs 0–1, 2–3, 4–5, 6–7), which is why bottom-left uses 6–7 and bottom-right uses
            // 4–5.
            float[] coords = rect.getPoints();

            topLeftHandle.set(coords[0] - cornerWidth, coords[1] - cornerWidth, coords[0] + cornerWidth,
                    coords[1] + cornerWidth);
            topRightHandle.set(coords[2] - cornerWidth, coords[3] - cornerWidth, coords[2] + cornerWidth,
                    coords[3] + cornerWidth);
            bottomLeftHandle.set(coords[6] - cornerWidth, coords[7] - cornerWidth, coords[6] + cornerWidth,
                    coords[7] + cornerWidth);
            bottomRightHandle.set(coords[4] - cornerWidth, coords[5] - cornerWidth, coords[4] + cornerWidth,
                    coords[5] + cornerWidth);

            // A hit on any handle or on the unrotated box starts a gesture; other downs leave
            // touchActive false.
            boolean inBounds = topLeftHandle.contains(touchX, touchY)
                    || topRightHandle.contains(touchX, touchY)
                    || bottomLeftHandle.contains(touchX, touchY)
                    || bottomRightHandle.contains(touchX, touchY)
                    || bounds.contains(touchX, touchY);

            if (inBounds) {
                touchActive = true;
            }
        }

        if (touchActive) {
            needsRedraw = true;

            switch (event.getActionMasked()) {

                case MotionEvent.ACTION_DOWN:
                    if (listener != null) {
                        // Reports this view's id so that the listener knows which sticker is being
                        // edited.
                        listener.onIndexChanged(getId());
                    }
                    startX = event.getX() - marginX;
                    startY = event.getY() - marginY;
                    primaryPointerId = event.getPointerId(0);
                    firstMove = true;

                    RectF bounds = computeBounds(currentSticker.cookies, imageSize.x, imageSize.y, currentSticker.pivotX, currentSticker.pivotY);

                    transformHelper.setRect(bounds);
                    transformHelper.setCenter(bounds.centerX(), bounds.centerY());
                    transformHelper.setAngle(currentSticker.cookies.getAngle());

                    // Handle areas are rebuilt with transformHelper for the same box as the hit
                    // test above.
                    topLeftHandle.set(transformHelper.getPoints()[0] - cornerWidth, transformHelper.getPoints()[1]
                            - cornerWidth, transformHelper.getPoints()[0] + cornerWidth, transformHelper.getPoints()[1]
                            + cornerWidth);
                    topRightHandle.set(transformHelper.getPoints()[2] - cornerWidth, transformHelper.getPoints()[3]
                            - cornerWidth, transformHelper.getPoints()[2] + cornerWidth, transformHelper.getPoints()[3]
                            + cornerWidth);
                    bottomLeftHandle.set(transformHelper.getPoints()[6] - cornerWidth, transformHelper.getPoints()[7]
                            - cornerWidth, transformHelper.getPoints()[6] + cornerWidth, transformHelper.getPoints()[7]
                            + cornerWidth);
                    bottomRightHandle.set(transformHelper.getPoints()[4] - cornerWidth, transformHelper.getPoints()[5]
                            - cornerWidth, transformHelper.getPoints()[4] + cornerWidth, transformHelper.getPoints()[5]
                            + cornerWidth);

                    // Check if handle is touched
                    if (topLeftHandle.contains(startX, startY) || topRightHandle.contains(startX, startY)
                            || bottomLeftHandle.contains(startX, startY)
                            || bottomRightHandle.contains(startX, startY)) {
                        // if yes, set flag
                        touchingHandle = true;
                        // A handle hit starts a resize/rotate gesture, a body hit starts a drag,
                        // and neither leaves dragStart at -1 so that moves are ignored.
                        dragStartX = startX;
                        dragStartY = startY;
                        invalidate();
                    } else {
                        touchingHandle = false;
                        if (bounds.contains(startX, startY)) {
                            dragStartX = startX;
                            dragStartY = startY;
                            invalidate();
                        }
                    }

                    break;

                case MotionEvent.ACTION_MOVE:
                    // A two-finger pinch-rotate runs only while both pointers are down and the
                    // gesture did not start on a handle.
                    if (primaryPointerId != -1 && secondaryPointerId != -1 && !touchingHandle) {
                        try {
                            // If a tracked pointer is no longer in the event, findPointerIndex
                            // gives -1 and the coordinate read throws IllegalArgumentException,
                            // which the catch below logs.
                            float x1 = event.getX(event.findPointerIndex(primaryPointerId)) - marginX;
                            float y1 = event.getY(event.findPointerIndex(primaryPointerId)) - marginY;

                            float x2 = event.getX(event.findPointerIndex(secondaryPointerId)) - marginX;
                            float y2 = event.getY(event.findPointerIndex(secondaryPointerId)) - marginY;

                            float distCurrent = (float) Math.sqrt((x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2));
                            if (firstMove) {
                                firstMove = false;

                                initialPinchDistance = distCurrent;
                                currentSticker.originalCookies.setScaleX(currentSticker.cookies.getScaleX());
                                currentSticker.originalCookies.setScaleY(currentSticker.cookies.getScaleY());
                            } else {
                                // Rotation is the angle between the previous finger line (last
                                // primary to last secondary) and the current line, added to the
                                // sticker angle each move.
                                float angle = angleBetween(lastTouchX, lastTouchY, startX, startY, x1, y1, x2, y2);
                                currentSticker.cookies.setAngle(currentSticker.cookies.getAngle() + angle);

                                if (initialPinchDistance != 0) {
                                    // Scale is the square root of the distance ratio times the
                                    // scale at gesture start, clamped to [0.55, 1.25]. Example:
                                    // distance halved from 1.0 gives 0.707, and distance doubled
                                    // gives 1.414, which is clipped to 1.25.
                                    float scaleX = (float) Math.sqrt(distCurrent / initialPinchDistance)
                                            * currentSticker.originalCookies.getScaleX();
                                    float scaleY = (float) Math.sqrt(distCurrent / initialPinchDistance)
                                            * currentSticker.originalCookies.getScaleY();

                                    if (scaleX <= 0.55) {
                                        scaleX = 0.55f;
                                    }
                                    if (scaleX >= 1.25) {
                                        scaleX = 1.25f;
                                    }
                                    if (scaleY <= 0.55) {
                                        scaleY = 0.55f;
                                    }
                                    if (scaleY >= 1.25) {
                                        scaleY = 1.25f;
                                    }

                                    currentSticker.cookies.setScaleX(scaleX);
                                    currentSticker.cookies.setScaleY(scaleY);
                                }
                                invalidate();
                                bounds = computeBounds(currentSticker.cookies, imageSize.x, imageSize.y, currentSticker.pivotX, currentSticker.pivotY);
                                SvgCookies cookies = currentSticker.cookies;
                                float cx = bounds.centerX();
                                float cy = bounds.centerY();
                                PointF handles[] = new PointF[]{
                                        rotatePoint(bounds.left, bounds.top, cookies.getAngle(), cx, cy),
                                        rotatePoint(bounds.right, bounds.top, cookies.getAngle(), cx, cy),
                                        rotatePoint(bounds.right, bounds.bottom, cookies.getAngle(), cx, cy),
                                        rotatePoint(bounds.left, bounds.bottom, cookies.getAngle(), cx, cy)};
                            }
                            // The current finger positions become the previous line for the next
                            // move.
                            lastTouchX = x1;
                            lastTouchY = y1;
                            startX = x2;
                            startY = y2;
                        } catch (IllegalArgumentException ex) {
                            ex.printStackTrace();
                        }
                    } else if (dragStartX != -1 && dragStartY != -1) {
                        if (touchingHandle) {
                            // In a handle gesture the finger is measured against the sticker
                            // centre: its distance gives the scale and its direction change gives
                            // the rotation.
                            bounds = computeBounds(currentSticker.cookies, imageSize.x, imageSize.y, currentSticker.pivotX, currentSticker.pivotY);

                            try {
                                // ScaleX and Y
                                float x1 = event.getX(event.findPointerIndex(primaryPointerId)) - marginX;
                                float y1 = event.getY(event.findPointerIndex(primaryPointerId)) - marginY;

                                float cx = bounds.centerX();
                                float cy = bounds.centerY();

                                float distCurrent = (float) Math.sqrt((x1 - cx) * (x1 - cx) + (y1 - cy) * (y1 - cy));
                                if (firstMove) {
                                    firstMove = false;
                                    // Both axes use the same starting distance, so a handle drag
                                    // scales uniformly.
                                    initialPinchDistX = distCurrent;
                                    initialPinchDistY = distCurrent;

                                    currentSticker.originalCookies.setScaleX(currentSticker.cookies.getScaleX());
                                    currentSticker.originalCookies.setScaleY(currentSticker.cookies.getScaleY());

                                } else {

                                    if (initialPinchDistX != 0) {
                                        float scaleX = (float) Math.sqrt(distCurrent / initialPinchDistX)
                                                * currentSticker.originalCookies.getScaleX();

                                        if (scaleX <= 0.55) {
                                            scaleX = 0.55f;
                                        }
                                        if (scaleX >= 1.25) {
                                            scaleX = 1.25f;
                                        }
                                        currentSticker.cookies.setScaleX(scaleX);

                                    }
                                    if (initialPinchDistY != 0) {

                                        // Uses the same square-root rule and [0.55, 1.25] clamp as
                                        // the pinch.
                                        float scaleY = (float) Math.sqrt(distCurrent / initialPinchDistY)
                                                * currentSticker.originalCookies.getScaleY();
                                        if (scaleY <= 0.55) {
                                            scaleY = 0.55f;
                                        }
                                        if (scaleY >= 1.25) {
                                            scaleY = 1.25f;
                                        }
                                        currentSticker.cookies.setScaleY(scaleY);
                                    }
                                    // Rotation
                                    float angle = angleBetween(lastTouchX, lastTouchY, startX, startY, x1, y1, cx, cy);
                                    currentSticker.cookies.setAngle(currentSticker.cookies.getAngle() + angle);
                                }

                                lastTouchX = x1;
                                lastTouchY = y1;

                                // The centre becomes the second point of the previous line for the
                                // next rotation step.
                                startX = cx;
                                startY = cy;
                            } catch (IllegalArgumentException ex) {
                                ex.printStackTrace();
                            }
                        } else {
                            // A body drag sets the offset to the one at gesture start plus the
                            // finger movement as a fraction of the display. Example: 80 px on an
                            // 800 px image adds 0.1.
                            float x1 = event.getX(event.findPointerIndex(primaryPointerId)) - marginX;
                            float y1 = event.getY(event.findPointerIndex(primaryPointerId)) - marginY;
                            float newX = (x1 - dragStartX) / imageSize.x
                                    + currentSticker.originalCookies.getOffsetX();
                            currentSticker.cookies.setOffsetX(newX);
                            float newY = (y1 - dragStartY) / imageSize.y
                                    + currentSticker.originalCookies.getOffsetY();
                            currentSticker.cookies.setOffsetY(newY);
                        }
                        invalidate();
                    }

                    break;

                case MotionEvent.ACTION_UP:
                    primaryPointerId = -1;
                    // Commits the offsets as the new baseline, so the next drag continues from
                    // where this one ended.
                    currentSticker.originalCookies.setOffsetX(currentSticker.cookies.getOffsetX());
                    currentSticker.originalCookies.setOffsetY(currentSticker.cookies.getOffsetY());

                    dragStartX = -1;
                    dragStartY = -1;
                    touchActive = false;
                    touchingHandle = false;
                    break;

                case MotionEvent.ACTION_POINTER_DOWN:
                    // event.getX() reads the first pointer, which becomes the previous line's
                    // first point for the pinch.
                    lastTouchX = event.getX() - marginX;
                    lastTouchY = event.getY() - marginY;
                    secondaryPointerId = event.getPointerId(event.getActionIndex());
                    firstMove = true;
                    // Clearing dragStart means that after one finger of a pinch lifts, the
                    // remaining finger does not drag until a new down.
                    dragStartX = -1;
                    dragStartY = -1;
                    break;

                case MotionEvent.ACTION_POINTER_UP:
                    // Only the second-pointer id is cleared, which ends the pinch branch for later
                    // moves.
                    secondaryPointerId = -1;
                    break;
            }

            return true;
        }
        // Events outside the sticker are consumed only when a listener exists and reports an
        // enabled state.
        return listener != null && listener.isEnabledState();

    }


    public final int getShadowLevel() {
        return currentSticker.cookies.getShadowLevel();
    }


    public final int getHueValue() {
        return currentSticker.cookies.getHue();
    }


    public final int getStickerIndex() {
        return currentSticker.type;
    }


    public final float getAngle() {
        return currentSticker.cookies.getAngle();
    }


    /**
     * Returns the committed offset from originalCookies. It is updated at ACTION_UP and by
     * translateSticker, not during a drag.
     */
    public final float getTranslateX() {
        return currentSticker.originalCookies.getOffsetX();
    }


    public final float getTranslateY() {
        return currentSticker.originalCookies.getOffsetY();
    }


    public final boolean isFlipHorizontal() {
        return currentSticker.cookies.flipHorizontal;
    }


    public final boolean isFlipVertical() {
        return currentSticker.cookies.flipVertical;
    }


    public final void releaseResources() {
        // After recycling, the corner bitmap cannot be drawn, so onDraw must not run with
        // showBorder set.
        cornerBitmap.recycle();
    }

}

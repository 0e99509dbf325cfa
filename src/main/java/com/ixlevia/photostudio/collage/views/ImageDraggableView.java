package com.ixlevia.photostudio.collage.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ixlevia.photostudio.collage.layout.CollageTouchListener;
import com.ixlevia.photostudio.collage.views.frame.BorderDrawable;
import com.ixlevia.photostudio.data.PhotoPath;
import com.ixlevia.photostudio.utils.CollageTemplateStore;
import com.ixlevia.photostudiofd.R;
import com.larvalabs.svgandroid.SVG;
import com.larvalabs.svgandroid.SVGParser;

/**
 * One photo cell of the collage. The photo is shown inside a PADDING wide margin that holds the
 * handles; the cell can be dragged, pinch-scaled (0.5 to 5), rotated and highlighted. A shape
 * template (maskId) cuts the photo to its SVG shape, on screen and in the saved collage alike.
 */
@SuppressLint("NewApi")
public class ImageDraggableView extends ImageView {
    public static final int HANDLE_RADIUS = 20;
    public static final int PADDING = HANDLE_RADIUS;

    boolean showSelection;
    boolean selected;
    boolean maskFailed;
    float rotationDegrees;
    float baseWidth;
    float offsetX = HANDLE_RADIUS;
    float offsetY = HANDLE_RADIUS;

    protected boolean isBackground;
    protected float posX;
    protected float posY;
    protected DraggableLayout container;

    float scale = 1.0f;
    BorderDrawable border;

    private PhotoPath photoPath;
    private int maskId = R.id.collage_template_none;
    private Bitmap photo;
    private SVG mask;
    private int borderColor = Color.WHITE;
    private final Paint maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int highlightId = -1;
    private int color;
    private final ScaleGestureDetector scaleDetector;
    private CollageTouchListener touchListener;
    private OnImageSelectedListener selectedListener;
    private float lastX;
    private float lastY;
    private final Paint selectionPaint;
    private final RectF rect = new RectF();

    public ImageDraggableView(Context context, AttributeSet attrs, PhotoPath photoPath) {
        super(context, attrs);
        this.photoPath = photoPath;
        setScaleType(ScaleType.FIT_XY);
        setPadding(PADDING, PADDING, PADDING, PADDING);
        border = new BorderDrawable(new RectF(), Color.WHITE);
        scaleDetector = new ScaleGestureDetector(context, new ScaleListener2(this, (byte) 0));
        selectionPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        selectionPaint.setStyle(Paint.Style.STROKE);
        selectionPaint.setStrokeWidth(4);
        selectionPaint.setColor(context.getResources().getColor(R.color.selection_color));
        maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
    }

    /** The shape of a shape template, the SVG of its first layer; throws for an id with no template. */
    public static SVG loadMask(Context context, int maskId) throws Exception {
        return SVGParser.getSVGFromResource(context.getResources(),
                CollageTemplateStore.getInstance().getTemplate(maskId).getResourceId(0));
    }

    /** Shows the photo, cut to the cell's shape. */
    public final void setPhoto(Bitmap bitmap) {
        photo = bitmap;
        applyMask();
    }

    /**
     * As the saved collage does, the shape is fitted into the photo from its top-left corner and the
     * cell shows that part of the photo; without a shape it shows the whole photo.
     */
    private void applyMask() {
        Bitmap shown = photo;
        try {
            mask = loadMask(getContext(), maskId);
            float kf = Math.min((float) photo.getWidth() / mask.getPicture().getWidth(),
                    (float) photo.getHeight() / mask.getPicture().getHeight());
            shown = Bitmap.createBitmap(photo, 0, 0, (int) (mask.getPicture().getWidth() * kf),
                    (int) (mask.getPicture().getHeight() * kf));
        } catch (Exception e) {
            mask = null;
        }
        Drawable old = getDrawable();
        setImageBitmap(shown);
        if (old instanceof BitmapDrawable && ((BitmapDrawable) old).getBitmap() != photo && ((BitmapDrawable) old).getBitmap() != shown) {
            ((BitmapDrawable) old).getBitmap().recycle();
        }
        ViewGroup.LayoutParams params = getLayoutParams();
        if (params != null) {
            params.width = shown.getWidth() + 2 * PADDING;
            params.height = shown.getHeight() + 2 * PADDING;
            setLayoutParams(params);
        }
    }

    /** Attaches the view to the collage that holds it. */
    public final void onDrag(DraggableLayout container) {
        this.container = container;
    }

    public final void setTouchListener(CollageTouchListener listener) {
        this.touchListener = listener;
    }

    public final void setOnImageSelectedListener(OnImageSelectedListener listener) {
        this.selectedListener = listener;
    }

    public final PhotoPath getPhotoPath() {
        return photoPath;
    }

    public final void setPhotoPath(PhotoPath photoPath) {
        this.photoPath = photoPath;
    }

    public final int getMaskId() {
        return maskId;
    }

    public final BorderDrawable getBorder() {
        return border;
    }

    public final void setBorderColor(int color) {
        borderColor = color;
        border.setColor(color);
        invalidate();
    }

    public final void setColor(int color) {
        this.color = color;
    }

    public final boolean isBackground() {
        return isBackground;
    }

    /** The background photo keeps its place when a layout template places the cells. */
    public final boolean isLocked() {
        return isBackground;
    }

    public final boolean isRotated() {
        return rotationDegrees % 360 != 0;
    }

    public final DraggableViewState getSettings() {
        return saveState();
    }

    public DraggableViewState saveState() {
        DraggableViewState state = new DraggableViewState();
        state.background = isBackground;
        state.photo = photoPath;
        state.rotation = rotationDegrees;
        return state;
    }

    public final LayerData getLayerData() {
        return new LayerData(photoPath, maskId, isBackground);
    }

    /** Left of the view when it is placed in the collage. */
    public final void setOffsetX(float x) {
        posX = x;
        setX(x);
    }

    public final void setOffsetY(float y) {
        posY = y;
        setY(y);
    }

    /** How far the scaled view reaches out of its unscaled box on each side. */
    public final float getOffsetX() {
        return (getWidth() * scale - getWidth()) / 2;
    }

    public final float getOffsetY() {
        return (getHeight() * scale - getHeight()) / 2;
    }

    public final void setScale(float scale) {
        this.scale = scale;
        setScaleX(scale);
        setScaleY(scale);
        border.setZoom(scale);
        invalidate();
    }

    public final void setZoom(float zoom) {
        setScale(zoom);
    }

    public final void center() {
        if (container == null) {
            return;
        }
        posX = (container.getWidth() - getWidth()) / 2f;
        posY = (container.getHeight() - getHeight()) / 2f;
        setX(posX);
        setY(posY);
    }

    /** Keeps the centre of the cell inside the collage. */
    protected void clampPosition() {
        if (container == null) {
            return;
        }
        posX = Math.max(-getWidth() / 2f, Math.min(posX, container.getWidth() - getWidth() / 2f));
        posY = Math.max(-getHeight() / 2f, Math.min(posY, container.getHeight() - getHeight() / 2f));
    }

    public boolean fitToBounds(float scale) {
        return true;
    }

    final boolean isScaleAllowed(float scale) {
        return !isBackground || fitToBounds(scale);
    }

    /** Moves the cell by the step of the finger; returns whether it moved. */
    public boolean onDrag(TouchPoint point) {
        posX += point.dx;
        posY += point.dy;
        clampPosition();
        setX(posX);
        setY(posY);
        return true;
    }

    public void onRelease() {
    }

    /** Shape template chosen for this photo (the mask id). */
    public final int getSelectedId() {
        return maskId;
    }

    public final void setSelectedId(int id) {
        if (id != maskId && photo != null) {
            maskId = id;
            applyMask();
        }
        maskId = id;
        maskFailed = false;
        highlightId = -1;
        invalidate();
    }

    /** Marks the cell while the templates menu is open; its shape stays id. */
    public final void highlight(int id) {
        setHighlight(id, true);
    }

    /** Gives the cell the shape id, marked while the templates menu is open or not. */
    public final void setHighlight(int id, boolean on) {
        setSelectedId(id);
        highlightId = on ? id : -1;
        invalidate();
    }

    public final void clearSelection() {
        highlightId = -1;
        invalidate();
    }

    /** Drops selection marks and notes the shown photo size before the collage is rendered. */
    public final void prepareForRender() {
        showSelection = false;
        selected = false;
        baseWidth = getWidth() - 2 * PADDING;
        if (baseWidth <= 0 && getDrawable() != null) {
            baseWidth = getDrawable().getIntrinsicWidth();
        }
    }

    public final void release() {
        Drawable d = getDrawable();
        setImageDrawable(null);
        if (d instanceof BitmapDrawable) {
            Bitmap b = ((BitmapDrawable) d).getBitmap();
            if (b != null) {
                b.recycle();
            }
        }
        if (photo != null) {
            photo.recycle();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        rect.set(PADDING, PADDING, getWidth() - PADDING, getHeight() - PADDING);
        if (color != 0 && !isBackground) {
            Paint p = new Paint();
            p.setColor(color);
            canvas.drawRect(rect, p);
        }
        if (mask == null || getDrawable() == null) {
            super.onDraw(canvas);
            border.setBounds(rect);
            border.draw(canvas);
        } else {
            // As the saved collage: the shape in the border colour, then the photo cut to the shape
            // shrunk by half the border width (as a percentage of each side).
            float insetX = rect.width() / 100f * (border.getStrokeWidth() / 2f) / 2f;
            float insetY = rect.height() / 100f * (border.getStrokeWidth() / 2f) / 2f;
            mask.setFillColor(borderColor);
            canvas.drawPicture(mask.getPicture(), rect);
            int layer = canvas.saveLayer(rect, null);
            canvas.drawPicture(mask.getPicture(), new RectF(rect.left + insetX, rect.top + insetY, rect.right - insetX, rect.bottom - insetY));
            canvas.drawBitmap(((BitmapDrawable) getDrawable()).getBitmap(), null, rect, maskPaint);
            canvas.restoreToCount(layer);
        }
        boolean isSelected = container != null && container.getSelectedView() == this;
        if (isSelected || selected || showSelection || highlightId != -1) {
            canvas.drawRect(rect, selectionPaint);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // a new shape or photo resized the cell: the layout places the cells again
        if (oldw != 0 && container != null && container.getController() != null) {
            container.getController().onLayoutChanged();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getRawX();
                lastY = event.getRawY();
                posX = getX();
                posY = getY();
                if (container != null) {
                    container.selectView(this);
                }
                if (selectedListener != null) {
                    selectedListener.onImageSelected(this);
                }
                if (touchListener != null) {
                    touchListener.onPress();
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                if (event.getPointerCount() == 1 && !scaleDetector.isInProgress()) {
                    float dx = event.getRawX() - lastX;
                    float dy = event.getRawY() - lastY;
                    lastX = event.getRawX();
                    lastY = event.getRawY();
                    if (onDrag(new TouchPoint(event.getRawX(), event.getRawY(), dx, dy)) && touchListener != null) {
                        touchListener.onDrag(dx, dy);
                    }
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                onRelease();
                if (touchListener != null) {
                    touchListener.onRelease();
                }
                return true;
            default:
                return true;
        }
    }
}

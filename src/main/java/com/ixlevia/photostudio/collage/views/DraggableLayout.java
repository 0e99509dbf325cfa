/*
 * Holds the collage's photo views as absolutely positioned children, keeps the collage background,
 * and renders the whole collage into a bitmap. The background is one of three kinds: a tiled
 * bitmap in backgroundDrawable, a solid colour in backgroundColor, or an
 * ImageBackgroundDraggableView child kept at index 0 beneath the photos. setTexture picks the kind
 * from the texture id and routes to addPhotoLayer, setBackgroundBitmap or setColorBackground, and
 * hasBackground gates the frame drawn in dispatchDraw. renderToBitmap redecodes every child from
 * its photo path at output resolution and clears editable, so the next onDetachedFromWindow
 * releases the children. updateLayout sizes the view to the grid aspect ratio inside its parent.
 */
package com.ixlevia.photostudio.collage.views;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Display;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ixlevia.photostudio.collage.utils.BitmapDecoder;
import com.ixlevia.photostudio.collage.components.Dismissible;
import com.ixlevia.photostudio.collage.components.LayoutChangeListener;
import com.ixlevia.photostudio.collage.data.LayerInfo;
import com.ixlevia.photostudio.collage.data.LayerInfo.LayerType;
import com.ixlevia.photostudio.collage.layout.CollageTouchListener;
import com.ixlevia.photostudio.collage.views.frame.BorderDrawable;
import com.ixlevia.photostudio.core.PSApplication;
import com.ixlevia.photostudio.data.PhotoPath;
import com.ixlevia.photostudio.utils.FileIOTools;
import com.ixlevia.photostudio.utils.HackBitmapFactory;
import com.ixlevia.photostudiofd.R;
import com.ixlevia.picframes.data.GradientTexture;
import com.ixlevia.picframes.data.Texture;
import com.ixlevia.picframes.texture.FrameBitmapLoader;
import com.ixlevia.picframes.texture.FrameGridSize;
import com.ixlevia.picframes.texture.PhotoOrientation;
import com.ixlevia.picframes.texture.TextureManager;
import com.larvalabs.svgandroid.SVG;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * Container for layered draggable view of photos.
 */
@SuppressLint("NewApi")
public class DraggableLayout extends AbsoluteLayout {
    /**
     * Feeds pinch gestures to a ScaleListener built around this layout; events reach it only
     * through handleTouchEvent.
     */
    private ScaleGestureDetector scaleDetector;
    float zoomLevel;
    private Context context;
    /**
     * When true, dispatchDraw draws the selection frame over the outer border, and
     * getSelectedIndex reports the layout-level background instead of a child.
     */
    private boolean showSelection;
    /**
     * One RectF shared by both border drawables since construction; onSizeChanged refreshes it in
     * place, so both frames follow the layout size without being rebuilt.
     */
    private RectF bounds;
    private int borderColor;
    private BorderDrawable borderDrawable;
    private BorderDrawable selectionDrawable;
    /**
     * The view last accepted by selectView; clearSelection resets it to null.
     */
    private ImageDraggableView selectedView;
    /**
     * When true, onInterceptTouchEvent claims every touch, so children get none and the touch
     * listeners are not called.
     */
    private boolean interceptBlocked;
    private boolean locked;
    // false after rendering to bitmap, child views are released on detach then
    private boolean editable = true;
    // link to parent to get size
    private LinearLayout parentLayout;
    /**
     * Scratch rectangle reused by onSizeChanged to read the drawing rect without allocating.
     */
    private Rect drawingRect;
    /**
     * Non-null only while a tiled bitmap background is active; its bitmap is recycled here
     * whenever the background changes.
     */
    private BitmapDrawable backgroundDrawable;
    private Dismissible dismissListener;
    private LayoutListener layoutListener;
    private LayoutChangeListener layoutChangeListener;
    /**
     * Background child held by detachBackground until restoreBackground puts it back at index 0.
     */
    private View savedBackground;
    /**
     * Raw set of OnTouchEventListener objects; a listener added twice is stored once.
     */
    private HashSet touchListeners;
    /**
     * Id of the current texture; -1 until setTexture or setTextureId sets one.
     */
    private int textureId = -1;
    /**
     * Solid background colour; -1 marks that no colour is set, which is what hasBackgroundColor
     * tests.
     */
    private int backgroundColor = -1;
    /**
     * Most recent event passed through handleTouchEvent.
     */
    private MotionEvent lastEvent;
    /**
     * Set by setTexture when the chosen texture is shown as a decoded bitmap layer rather than as
     * a tiled or colour background.
     */
    private boolean useBitmapTexture;
    /**
     * Gates the outer and selection frames in dispatchDraw; set by the background setters and, for
     * a photo layer, only after its first layout pass.
     */
    boolean hasBackground;

    public DraggableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;

        touchListeners = new HashSet();
        // Each border drawable keeps a reference to the shared bounds, so they must be created
        // after it.
        scaleDetector = new ScaleGestureDetector(context, new ScaleListener(this));
        bounds = new RectF();
        drawingRect = new Rect();
        borderColor = Color.WHITE;
        borderDrawable = new BorderDrawable(bounds, borderColor);
        selectionDrawable = new BorderDrawable(bounds, getResources().getColor(R.color.selection_color));
    }

    /**
     * Rotates the whole bitmap with a Matrix into a new filtered bitmap; the source bitmap is left
     * as it is, and callers replace their reference with the result.
     */
    private static Bitmap rotateBitmap(Bitmap bitmap, float rotateDegree){
        Matrix matrix = new Matrix();
        matrix.postRotate((float) rotateDegree);

        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * set bitmap image as background and recycle previous bitmap if there was it
     *
     * @param image - bitmap to set as background, if NULL remove background
     */
    private void setBackgroundBitmap(Bitmap image) {
        // Resetting the colour first means any bitmap change or removal also cancels a colour
        // background; setColorBackground relies on this and sets its colour afterwards.
        backgroundColor = -1;
        // The previous tiled bitmap is recycled before being replaced, so nothing else may keep
        // drawing it after this call.
        if (backgroundDrawable != null) {
            backgroundDrawable.getBitmap().recycle();
        }
        if (image == null) {
            hasBackground = false;
            backgroundDrawable = null;
            setBackgroundDrawable(null);
        } else {
            backgroundDrawable = new BitmapDrawable(PSApplication.getInstance().getResources(), image);
            // REPEAT on both axes lets a small texture tile across the whole layout instead of
            // being stretched.
            backgroundDrawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
            setBackgroundDrawable(backgroundDrawable);
            hasBackground = true;
        }
    }

    /**
     * Create bitmap for rendering.
     *
     * @param maxSize max size for long side
     * @return bitmap with size according to grid size
     */
    private static Bitmap createCanvasBitmap(int maxSize) {
        // The width is always longSize and the height follows the grid ratio. For example, maxSize
        // 2000 with a 4:3 grid gives 2000 x 1500, and with a 3:4 grid gives 2000 x 2666, taller
        // than the long side.
        FrameGridSize.getInstance();
        final float gridWidth = FrameGridSize.getWidth();
        FrameGridSize.getInstance();
        final float gridHeight = FrameGridSize.getHeight();
        int longSize = maxSize;
        int shortSize;
        Bitmap bitmap;
        // create bitmap accord to selected size of grid and max available size
        while (true) {
            // On each OutOfMemoryError the width drops by 200 and the height is recomputed, so
            // 2000 is retried as 1800, 1600 and so on until an allocation succeeds.
            shortSize = (int) (longSize / gridWidth * gridHeight);
            try {
                bitmap = Bitmap.createBitmap(longSize, shortSize, Bitmap.Config.ARGB_8888);
                return bitmap;
            } catch (OutOfMemoryError e) {
                // when memory is limited, just use smaller size for bitmap
                longSize -= 200;
            }
        }
    }

    /**
     * Calculate max possible size for bitmap to render. Use memory limits.
     *
     * @return max size for template bitmap
     */
    private int getMaxBitmapSize() {
        // Starts at a width of 2000 and steps down by 100 until the estimate fits, so the result
        // is always a multiple of 100 no larger than 2000.
        FrameGridSize.getInstance();
        final float gridWidth = FrameGridSize.getWidth();
        FrameGridSize.getInstance();
        final float gridHeight = FrameGridSize.getHeight();

        int longSize = 2000;

        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // half of the application memory class (in MB) is the limit for bitmap allocation
        int memoryLimit = 1024 * 1024 * activityManager.getMemoryClass() / 2;
        int shortSize = (int) (longSize / gridWidth * gridHeight);
        // The estimate is 4 bytes per ARGB_8888 pixel, doubled. With a memory class of 32 the
        // limit is 16777216 bytes; on a square grid 1500 gives 18000000, which is too large, and
        // 1400 gives 15680000, so 1400 is returned.
        int size = longSize * shortSize * 4 * 2;

        while (size > memoryLimit) {
            longSize -= 100;
            shortSize = (int) (longSize / gridWidth * gridHeight);
            size = longSize * shortSize * 4 * 2;
        }
        return longSize;
    }

    /**
     * Calculate screen diemensions
     *
     * @return Point where X screen width, Y screen height
     */
    private Point getDisplaySize() {
        Point screenSize = new Point();
        // The context must be an Activity, because the display is taken from its window manager.
        Display display = ((Activity) context).getWindowManager().getDefaultDisplay();
        // Below API 13 Display.getSize is not available, so the width and height getters are used
        // instead.
        if (Build.VERSION.SDK_INT < 13) {
            screenSize.x = display.getWidth();
            screenSize.y = display.getHeight();
        } else {
            display.getSize(screenSize);
        }
        return screenSize;
    }

    /**
     * Iterate over all children (photos) to invalidate `em.
     */
    private void invalidateChildren() {
        // Every child is cast to ImageDraggableView, so only such views may be added to this
        // layout.
        for (int i = 0; i < getChildCount(); ++i) {
            ((ImageDraggableView) getChildAt(i)).invalidate();
        }

        invalidate();
    }

    public final LayoutListener getLayoutListener() {
        return layoutListener;
    }

    /**
     * set chosen texture as background
     *
     * @param textureId
     */
    public final void setTexture(int textureId) {
        // only set texture if it's another id
        if (textureId != this.textureId) {
            useBitmapTexture = false;
            this.textureId = textureId;
            // Ids below 500 come from TextureManager; custom ids use a tiled bitmap; ids 600 to
            // 699 are gradient frames; any other id, and -1 when isCustomTexture rejects it, falls
            // back to the colour saved in settings.
            if (textureId != -1 && textureId < 500) {

                Texture texture = TextureManager.getInstance().getTexture(textureId);
                Point displaySize = getDisplaySize();
                if (texture != null && texture.isBig()) {
                    useBitmapTexture = true;
                    // The decode limit is three quarters of the smaller screen side, for example
                    // 810 on a 1080 x 1920 display.
                    int maxSize = (int) Math.min(displaySize.x * 0.75f, displaySize.y * 0.75f);
                    boolean builtIn = TextureManager.isBuiltInTexture(textureId);
                    String dir;
                    String resource = null;
                    // A built-in texture is decoded from its resource URI with no file path; any
                    // other big texture is decoded from its file path with no resource.
                    if (builtIn) {
                        dir = null;
                    } else {
                        dir = TextureManager.getInstance().getBigTexturePath(this.textureId);
                    }
                    if (builtIn) {
                        resource = TextureManager.getInstance().getResourceUri(this.textureId);
                    }

                    PhotoPath photoPath = new PhotoPath(dir, resource);

                    Bitmap bitmap = BitmapDecoder.decodeThumbnail(photoPath, maxSize);
                    // A big texture becomes a background photo layer; if decoding yields null,
                    // addPhotoLayer leaves no bitmap background at all.
                    addPhotoLayer(bitmap, photoPath, this.textureId);
                } else {
                    if (TextureManager.isBackground(textureId)) {
                        String directory = TextureManager.getInstance().getDirectoryName(textureId);
                        String fileName = TextureManager.getInstance().getFileName(textureId);
                        if (directory != null && fileName != null) {
                            try {
                                // The flag is raised before the file is loaded, so it stays true
                                // even when the catch below falls back to a tiled bitmap.
                                useBitmapTexture = true;
                                String fullName = FileIOTools.createDirectoryForPack(FileIOTools.getDataDir(PSApplication.getInstance()), directory) + fileName;
                                PhotoPath photoPath = new PhotoPath(fullName, null);
                                int maxSize = (int) Math.min(displaySize.x * 0.75f, displaySize.y * 0.75f);
                                addPhotoLayer(BitmapDecoder.decodeThumbnail(photoPath, maxSize), photoPath, this.textureId);
                            } catch (Exception e) {
                                Bitmap bitmap = null;
                                if (texture != null) {
                                    bitmap = TextureManager.getInstance().loadBitmap(textureId, displaySize.x, displaySize.y);
                                }
                                setBackgroundBitmap(bitmap);
                            }
                        } else {
                            Bitmap bitmap = null;
                            if (texture != null) {
                                bitmap = TextureManager.getInstance().loadBitmap(textureId, displaySize.x, displaySize.y);
                            }
                            setBackgroundBitmap(bitmap);
                        }
                    } else {
                        Bitmap bitmap = null;
                        if (texture != null) {
                            bitmap = TextureManager.getInstance().loadBitmap(textureId, displaySize.x, displaySize.y);
                        }
                        setBackgroundBitmap(bitmap);
                    }
                }
            } else if (TextureManager.isCustomTexture(textureId)) {
                Point displaySize = getDisplaySize();
                Texture texture = TextureManager.getInstance().getTexture(textureId);
                Bitmap b = null;
                if (texture != null) {
                    b = TextureManager.getInstance().loadBitmap(textureId, displaySize.x, displaySize.y);
                }
                setBackgroundBitmap(b);
            } else if (textureId < 600 || textureId > 699) {
                // The tiled bitmap is cleared first; setColorBackground then also drops any
                // background child.
                setBackgroundBitmap((Bitmap) null);
                setColorBackground(PSApplication.getInstance()
                        .getSettings().getInt("COLLAGE_PICFRAMES_BACKGROUND_COLOR"));
            } else {
                GradientTexture texture = FrameBitmapLoader.getInstance().getGradient(textureId);
                Point displaySize = getDisplaySize();

                Bitmap bitmap = null;
                if (texture != null) {
                    // The current tiled bitmap is handed to loadFrame before setBackgroundBitmap
                    // recycles it.
                    bitmap = FrameBitmapLoader.getInstance().loadFrame(textureId, displaySize.x,
                            displaySize.y, backgroundDrawable != null ? backgroundDrawable.getBitmap() : null);
                }
                setBackgroundBitmap(bitmap);
            }
        }
    }

    /**
     * Set photo as background layer. Use bitmap and photo path data to create photo.
     *
     * @param bitmap    photo
     * @param path      photo path
     * @param maskId    mask id
     */
    public final void addPhotoLayer(Bitmap bitmap, PhotoPath path, int maskId) {
        // Clears any tiled bitmap and colour first; on a null bitmap it returns here, leaving any
        // existing background child in place.
        setBackgroundBitmap(null);
        if (bitmap == null) {
            return;
        }

        // The previous background child's bitmap is recycled and the view removed, so at most one
        // background child exists and it stays at index 0.
        if (hasBackgroundChild()) {
            ImageView view = (ImageView) getChildAt(0);
            // recycle bitmap of the previous background view
            if (view.getDrawable() != null) {
                BitmapDrawable bitmapDrawable = (BitmapDrawable) view.getDrawable();
                if (bitmapDrawable.getBitmap() != null) {
                    bitmapDrawable.getBitmap().recycle();
                }
            }
            removeViewAt(0);
        }

        // Applies the orientation recorded for the file, so the layer shows upright; the rotated
        // copy replaces the decoded bitmap.
        if (path.getPath() != null) {
            int rotation = PhotoOrientation.fromPath(path.getPath()).getRotation();
            if (rotation != 0) {
                bitmap = rotateBitmap(bitmap, rotation);
            }
        }

        // The background layer is created with no border, unlike the photo views.
        final ImageBackgroundDraggableView view = new ImageBackgroundDraggableView(getContext(), null, maskId);
        view.getBorder().setStrokeWidth(0);
        view.onDrag(this);

        // Inserted at index 0 so it is drawn beneath every photo, sized to the bitmap and placed
        // at the origin.
        addView(view, 0, new LayoutParams(bitmap.getWidth(), bitmap.getHeight(), 0, 0));
        view.setImageBitmap(bitmap);
        view.setPhotoPath(path);
        view.center();

        // Both ratios use the layout size at this moment. For example, a 900-pixel-wide layout and
        // a 600-pixel-wide bitmap give a width ratio of 1.5, which becomes the zoom when the grid
        // is wider than it is tall.
        final float widthRatio = (float) getWidth() / bitmap.getWidth();
        final float heightRatio = (float) getHeight() / bitmap.getHeight();
        FrameGridSize.getInstance();
        final float aspectWidth = FrameGridSize.getWidth();
        FrameGridSize.getInstance();
        final float aspectHeight = FrameGridSize.getHeight();

        final int width = bitmap.getWidth();
        final int height = bitmap.getHeight();

        // The context must implement CollageTouchListener, because the new view reports its
        // touches to it.
        view.setTouchListener((CollageTouchListener) context);

        // use layout listener to set loaded bitmap size to view layout
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onGlobalLayout() {
                view.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                LayoutParams layoutParams = (LayoutParams) view.getLayoutParams();
                layoutParams.width = width;
                layoutParams.height = height;

                view.setLayoutParams(layoutParams);

                view.setZoom(aspectWidth > aspectHeight ? widthRatio : heightRatio);
                view.fitToBackground();
                view.center();

                hasBackground = true;
            }
        });
    }

    public final void setLastEvent(MotionEvent lastEvent) {
        this.lastEvent = lastEvent;
    }

    public final void setDismissListener(Dismissible dismissListener) {
        this.dismissListener = dismissListener;
    }

    public final void setLayoutListener(LayoutListener layoutListener) {
        this.layoutListener = layoutListener;
    }

    public final void addLayoutChangeListener(LayoutChangeListener listener) {
        this.layoutChangeListener = listener;
    }

    public final LayoutChangeListener getController() {
        return layoutChangeListener;
    }

    /**
     * While images are not editable (text or sticker editing), touches stay with the layout.
     */
    public final void setImagesEditable(boolean editable) {
        // Blocking interception makes the layout take every touch for itself while images must not
        // move.
        interceptBlocked = !editable;
    }

    /**
     * Pinch on the layout (forwarded by the activity's touch listener).
     */
    public final void handleTouchEvent(MotionEvent event) {
        // The event is stored before the scale detector sees it.
        setLastEvent(event);
        scaleDetector.onTouchEvent(event);
    }

    public final void setLocked(boolean locked) {
        this.locked = locked;
    }

    /**
     * Select chosen view unless the already selected view shows selection.
     *
     * @param view to select
     */
    public final boolean selectView(ImageDraggableView view) {
        // Returns false when the current selection is showing its selection or the new view is
        // null, and true otherwise. Passing null still clears selectedView. Switching to a view
        // whose selected flag is false hides the layout's own selection frame.
        boolean result = true;
        // prevent selection if the selected view shows selection
        if (selectedView != null && selectedView.showSelection) {
            result = false;
        } else {
            boolean isSelected = selectedView == view;
            if (isSelected) {
                result = true;
            } else {
                selectedView = view;
                if (selectedView != null) {
                    if (!view.selected) {
                        setShowSelection(false);
                    }
                    for (int i = 0; i < getChildCount(); ++i) {
                        ((ImageDraggableView) getChildAt(i)).invalidate();
                    }
                } else {
                    result = false;
                }
            }
        }
        return result;
    }

    /**
     * Add listener notified about intercepted touch events.
     *
     * @param listener
     */
    public final boolean addTouchListener(OnTouchEventListener listener) {
        // Returns false when the listener was already registered.
        return touchListeners.add(listener);
    }

    public final ImageDraggableView getSelectedView() {
        return selectedView;
    }

    public final void setTextureId(int textureId) {
        this.textureId = textureId;
    }

    public final void setShowSelection(boolean showSelection) {
        this.showSelection = showSelection;
        invalidate();
    }

    /**
     * set color as pictures background
     *
     * @param color
     */
    public final void setColorBackground(int color) {
        // setBackgroundBitmap resets hasBackground and backgroundColor, so the colour is written
        // only after that call; reversing the order would lose the colour.
        setBackgroundBitmap(null);
        // The colour replaces a background layer (big texture or photo) too.
        if (hasBackgroundChild()) {
            // The removed background child is dropped and is not kept for restoreBackground.
            removeViewAt(0);
        }
        hasBackground = true;
        backgroundColor = color;
        setBackgroundColor(color);
        invalidate();
    }

    public final boolean isInterceptBlocked() {
        return interceptBlocked;
    }

    /**
     * Set border color for each photo and background.
     *
     * @param color border color
     */
    public final void setBorderColor(int color) {
        // The colour is applied to the layout frame and to each child's own border, and the
        // layout-level value is reused when rendering.
        borderColor = color;
        borderDrawable.setColor(borderColor);
        for (int i = 0; i < getChildCount(); ++i) {
            ((ImageDraggableView) getChildAt(i)).setBorderColor(color);
        }

        invalidateChildren();
    }

    public final boolean isLocked() {
        return locked;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The children are drawn first, so the frame and selection outline lie over the photos at
        // the edges.
        super.dispatchDraw(canvas);
        // draw borders only if some non-transparent background exist
        if (hasBackground) {
            borderDrawable.setColor(borderColor);
            borderDrawable.setBounds(bounds);
            borderDrawable.draw(canvas);
            if (showSelection) {
                selectionDrawable.setBounds(bounds);
                selectionDrawable.draw(canvas);
            }
        }
    }

    /**
     * Builds a full-resolution copy of the collage: background tiles, then each child redecoded
     * from its path and placed with its on-screen matrix scaled to the output, then the outer
     * frame. The caller owns the returned bitmap.
     */
    public final Bitmap renderToBitmap() {
        // children are released on detach after rendering
        editable = false;

        for (int i = 0; i < getChildCount(); ++i) {
            ((ImageDraggableView) getChildAt(i)).prepareForRender();
        }

        Bitmap bmp = createCanvasBitmap(getMaxBitmapSize());

        int cw = bmp.getWidth();
        int ch = bmp.getHeight();

        // k maps on-screen pixels to output pixels; a 900-pixel-wide layout rendered into 2000
        // pixels gives k of about 2.22.
        float k = (float) cw / getWidth();

        HackBitmapFactory.hackBitmap(bmp);
        Canvas canvas = new Canvas(bmp);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);

        // With no tiled bitmap the canvas is filled with backgroundColor; the -1 sentinel is the
        // int value of opaque white, so a layout with no colour renders on white.
        if (backgroundDrawable == null) {
            canvas.drawColor(backgroundColor);
        } else {
            Bitmap texture = backgroundDrawable.getBitmap();
            if (texture != null && !texture.isRecycled()) {
                Paint textureHolderPaint = new Paint();
                // Tiles are scaled by k so the pattern keeps its on-screen density; a 200 x 200
                // texture with k 2.22 becomes 444 x 444.
                int tw = (int) (texture.getWidth() * k);
                int th = (int) (texture.getHeight() * k);
                Bitmap scaledTexture = texture.getWidth() == tw && texture.getHeight() == th ? texture :
                        Bitmap.createScaledBitmap(texture, tw, th, true);
                if (scaledTexture != null && !scaledTexture.isRecycled()) {
                    int x = 0;
                    int y = 0;
                    // tile texture over the whole canvas
                    while (y < ch) {
                        canvas.drawBitmap(scaledTexture, x, y, textureHolderPaint);
                        x += scaledTexture.getWidth();
                        if (x >= cw) {
                            x = 0;
                            y += scaledTexture.getHeight();
                        }
                    }

                    // Only the scaled copy is recycled; the original bitmap still belongs to
                    // backgroundDrawable.
                    if (texture != scaledTexture) {
                        scaledTexture.recycle();
                    }
                }
            }
        }

        // Children are drawn in child order, so the background child at index 0 comes first and
        // later children cover earlier ones.
        for (int j = 0; j < getChildCount(); ++j) {
            ImageDraggableView view = (ImageDraggableView) getChildAt(j);

            // Each photo is decoded afresh at up to three quarters of the canvas's shorter side,
            // for example 1125 for a 2000 x 1500 canvas, instead of reusing the smaller on-screen
            // bitmap.
            int maxSize = (int) (Math.min(cw, ch) * 0.75f);
            Bitmap bm = BitmapDecoder.decodeThumbnail(view.getPhotoPath(), maxSize);

            // Only the background layer gets its orientation applied here, matching what
            // addPhotoLayer did on screen.
            boolean isBackgroundView = view instanceof ImageBackgroundDraggableView;
            if (isBackgroundView && bm != null) {
                PhotoPath photoPath = view.getPhotoPath();
                if (photoPath.getPath() != null) {
                    int rotation = PhotoOrientation.fromPath(photoPath.getPath()).getRotation();
                    if (rotation != 0) {
                        bm = rotateBitmap(bm, rotation);
                    }
                }
            }

            // A view whose path cannot be decoded is left out of the output.
            if (bm == null) {
                continue;
            }

            SVG mask;

            int mw = bm.getWidth();
            int mh = bm.getHeight();

            // Combines the view's own transform with its image matrix, then scales the result into
            // output space.
            Matrix matrix = new Matrix(view.getMatrix());
            matrix.preConcat(view.getImageMatrix());
            matrix.postScale(k, k);
            float[] values = new float[9];
            matrix.getValues(values);

            // The background layer, and any view whose mask failed before, is drawn unmasked at
            // the decoded bitmap's size.
            if (isBackgroundView || view.maskFailed) {
                mask = null;
                mw = bm.getWidth();
            } else {
                try {
                    // The mask is fitted inside the decoded bitmap keeping the mask's aspect
                    // ratio. For example, a 1000 x 800 bitmap and a 500 x 500 mask give min(2,
                    // 1.6) = 1.6, so an 800 x 800 mask area.
                    mask = ImageDraggableView.loadMask(getContext(), view.getMaskId());
                    int svgWidth = mask.getPicture().getWidth();
                    int svgHeight = mask.getPicture().getHeight();
                    int bw = bm.getWidth();
                    int bh = bm.getHeight();

                    if (svgWidth == bw && svgHeight == bh) {
                        mw = bw;
                        mh = bh;
                    } else {
                        float kf = (float) bw / svgWidth;
                        float km = (float) bh / svgHeight;
                        kf = kf < km ? kf : km;
                        mw = (int) (svgWidth * kf);
                        mh = (int) (svgHeight * kf);
                    }
                } catch (Exception e) {
                    // The failure is remembered on the view, so this and later renders take the
                    // unmasked branch.
                    view.maskFailed = true;
                    mw = bm.getWidth();
                    mask = null;
                }
            }

            // scale matrix values by the ratio between the displayed bitmap and the decoded bitmap
            float kKoef = (float) ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth() / mw;

            values[Matrix.MSCALE_X] *= kKoef;
            values[Matrix.MSKEW_Y] *= kKoef;
            values[Matrix.MSKEW_X] *= kKoef;
            values[Matrix.MSCALE_Y] *= kKoef;

            if (!isBackgroundView) {
                // Shifts the origin along the handle diagonal, which is HANDLE_RADIUS times the
                // square root of two, scaled by k and the view's X scale, in the direction of
                // rotation plus 45 degrees. At rotation 0 this adds HANDLE_RADIUS * k * scaleX to
                // both X and Y.
                float bufPoint = (float) ((Math.sqrt(Math.pow(ImageDraggableView.HANDLE_RADIUS, 2) + Math.pow(ImageDraggableView.HANDLE_RADIUS, 2)))
                        * k * view.getScaleX());
                values[Matrix.MTRANS_X] += (float) (bufPoint * Math.cos(Math.PI * (view.getRotation() + 45) / 180));
                values[Matrix.MTRANS_Y] += (float) (bufPoint * Math.sin(Math.PI * (view.getRotation() + 45) / 180));
            }

            matrix.setValues(values);
            if (!isBackgroundView && !view.maskFailed) {
                // The photo is inset by half the stroke width taken as a percentage of each side;
                // an 800-pixel side with a stroke of 10 loses 40 pixels, leaving 760 with a
                // 20-pixel shift on each side.
                float scaleWidthForMpf = mw / 100f * (view.getBorder().getStrokeWidth() / 2f);
                float scaleHeightForMpf = mh / 100f * (view.getBorder().getStrokeWidth() / 2f);

                int bw = mw - (int) scaleWidthForMpf;
                int bh = mh - (int) scaleHeightForMpf;

                Bitmap buffer = Bitmap.createBitmap(mw, mh, Bitmap.Config.ARGB_8888);
                Canvas maskedBmCanvas = new Canvas(buffer);

                // The full-size mask is filled with the border colour and drawn first, so after
                // the inset photo is drawn over it a ring of border colour remains.
                mask.setFillColor(borderColor);
                maskedBmCanvas.drawPicture(mask.getPicture(), new Rect(0, 0, buffer.getWidth(), buffer.getHeight()));
                if (view.rotationDegrees != 0) {
                    // The buffer's own rotation is added about its centre on top of the view
                    // transform already in the matrix.
                    matrix.preRotate(view.rotationDegrees, buffer.getWidth() / 2, buffer.getHeight() / 2);
                }

                canvas.drawBitmap(buffer, matrix, paint);
                // Clearing the buffer lets it be reused for the inset mask without the border pass
                // showing through.
                maskedBmCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                int shiftLeft = (mw - bw) / 2;
                int shiftTop = (mh - bh) / 2;
                maskedBmCanvas.drawPicture(mask.getPicture(),
                        new Rect(shiftLeft, shiftTop, bw + shiftLeft, bh + shiftTop));
                final Paint paintMask = new Paint(Paint.ANTI_ALIAS_FLAG);
                // SRC_IN keeps photo pixels only where the inset mask already has alpha, which
                // cuts the photo to the mask shape.
                paintMask.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

                // The view's crop offset, less HANDLE_RADIUS, is converted from on-screen units to
                // decoded pixels by the ratio of decoded width to baseWidth, and a buffer-sized
                // window is copied from that point.
                float cropOffset = (float) bm.getWidth() / view.baseWidth;
                int offsetX = (int) ((view.offsetX - ImageDraggableView.HANDLE_RADIUS) * cropOffset);
                int offsetY = (int) ((view.offsetY - ImageDraggableView.HANDLE_RADIUS) * cropOffset);

                if (view.rotationDegrees != 0) {
                    // The photo is drawn counter-rotated inside the buffer while the mask was
                    // drawn unrotated; after the buffer is rotated forward on output, the mask
                    // shape turns and the photo content nets to no extra rotation.
                    Matrix rot = new Matrix();
                    rot.preRotate(-view.rotationDegrees, buffer.getWidth() / 2, buffer.getHeight() / 2);
                    maskedBmCanvas.setMatrix(rot);
                }

                maskedBmCanvas.drawBitmap(bm, new Rect(offsetX, offsetY, offsetX + buffer.getWidth(), offsetY + buffer.getHeight()),
                        new Rect(0, 0, buffer.getWidth(), buffer.getHeight()), paintMask);

                // The decoded photo is recycled once copied into the buffer, and the buffer once
                // drawn, so only one photo's bitmaps are held at a time.
                bm.recycle();
                canvas.drawBitmap(buffer, matrix, paint);
                buffer.recycle();
            } else {
                // Local bounds covering the decoded bitmap, separate from the layout's shared
                // bounds field.
                RectF bounds = new RectF(0, 0, bm.getWidth(), bm.getHeight());

                Canvas maskedBmCanvas = new Canvas(bm);
                // The border is drawn straight onto the decoded bitmap, scaled by decoded width
                // over view width so its thickness matches the screen.
                float borderScale = (float) maskedBmCanvas.getWidth() / view.getWidth();
                BorderDrawable border = view.getBorder();
                border.setScale(borderScale);
                border.setColor(borderColor);
                border.setBounds(bounds);
                border.draw(maskedBmCanvas);
                canvas.drawBitmap(bm, matrix, paint);
                bm.recycle();
            }
        }

        // The outer frame is scaled by the canvas-to-layout width ratio and drawn over the full
        // output bitmap last, above every photo.
        k = (float) canvas.getWidth() / getWidth();
        RectF bounds = new RectF(0, 0, bmp.getWidth(), bmp.getHeight());
        borderDrawable.setScale(k);
        borderDrawable.setBounds(bounds);
        borderDrawable.draw(canvas);

        return bmp;
    }

    public final void setBorderWidth(int width) {
        // Sets only the outer frame's stroke; photo borders use setInternalBorderWidth.
        borderDrawable.setStrokeWidth((float) width);
        invalidate();
    }

    /**
     * Border width around each photo (the background photo keeps none).
     */
    public final void setInternalBorderWidth(int width) {
        // Starts at index 1 when a background child exists, so the background layer keeps its
        // zero-width border.
        for (int i = hasBackgroundChild() ? 1 : 0; i < getChildCount(); ++i) {
            ((ImageDraggableView) getChildAt(i)).getBorder().setStrokeWidth((float) width);
        }
        invalidateChildren();
    }

    /**
     * Fits the grid aspect ratio inside the parent and centres it. For example, a 1080 x 1500
     * parent with a 4:3 grid gives newH 810 and newW 2000; since 2000 exceeds 1080 the view
     * becomes 1080 x 810 at y = 345.
     */
    public final void updateLayout() {
        FrameGridSize.getInstance();
        float width = FrameGridSize.getWidth();
        FrameGridSize.getInstance();
        float height = FrameGridSize.getHeight();

        if (parentLayout == null) {
            // The parent must be a LinearLayout; it is looked up once and cached for later calls.
            parentLayout = (LinearLayout) this.getParent();
        }

        LinearLayout parent = parentLayout;
        ViewGroup.LayoutParams params = this.getLayoutParams();
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        this.setLayoutParams(params);

        int parentWidth = parent.getWidth();
        int parentHeight = parent.getHeight();

        int newH = (int) (parentWidth * (height / width));
        int newW = (int) (parentHeight * (width / height));

        // decide which dimension should be used for calculating new layout's size
        if (newW > parentWidth) {
            params.width = parentWidth;
            params.height = newH;
            setLayoutParams(params);
            this.setX(0);
            this.setY((parentHeight - newH) / 2);
        } else {
            params.width = newW;
            params.height = parentHeight;
            setLayoutParams(params);
            this.setX((parentWidth - newW) / 2);
            this.setY(0);
        }
    }

    /**
     * Set color to all child views except the background view.
     *
     * @param color
     */
    public final void setChildrenColor(int color) {
        // Skips the background child so only photo layers are recoloured.
        int i = hasBackgroundChild() ? 1 : 0;
        for (; i < getChildCount(); ++i) {
            ImageDraggableView child = (ImageDraggableView) getChildAt(i);
            child.setColor(color);
            child.invalidate();
        }
    }

    /**
     * The view is removed without recycling its bitmap, so restoreBackground can put it back
     * unchanged.
     */
    public final void detachBackground() {
        if (hasBackgroundChild()) {
            savedBackground = getChildAt(0);
            removeViewAt(0);
        }
    }

    public final void clearSavedBackground() {
        savedBackground = null;
    }

    public final void restoreBackground () {
        // Any background child present now is dropped first, so the restored view is the only
        // background child at index 0.
        if (hasBackgroundChild()) {
            removeViewAt(0);
        }

        // With nothing saved, the call only removes the current background child.
        if (savedBackground != null) {
            addView(savedBackground, 0);
            savedBackground = null;
        }
    }

    public final boolean hasBackgroundChild() {
        // With no children getChildAt(0) returns null, and instanceof on null is false, so an
        // empty layout has no background child.
        return getChildAt(0) instanceof ImageBackgroundDraggableView;
    }

    /**
     * Check should layer adding again (helper method).
     *
     * @return true if can add layer, false if NOT
     */
    public final boolean canAddLayer() {
        // Returns false only when exactly one photo is present, with or without a background
        // child; an empty layout, a background alone, or two or more photos return true.
        return !((getChildCount() == 1 && !hasBackgroundChild()) || (getChildCount() == 2 && hasBackgroundChild()));
    }

    /**
     * @return true - if we have layer for drawing, false - if let it as background
     */
    public final boolean hasLayers() {
        // False when there are no children or only the background child.
        return !(getChildCount() == 0 || (getChildCount() == 1 && hasBackgroundChild()));
    }

    /**
     * Every time when working with children excluding getChildAt function, need to know should background be excluded.
     *
     * @return 1 if needed skip background when dealing with children, else 0
     */
    public final int getBackgroundOffset() {
        return hasBackgroundChild() ? 1 : 0;
    }

    public final void clearSelection() {
        // The selection frame is hidden before the selected view is cleared, and all children are
        // then redrawn.
        setShowSelection(false);
        selectedView = null;
        invalidateChildren();
    }

    public final int getTextureId() {
        return textureId;
    }

    @Override
    protected void onDetachedFromWindow() {
        // Children are released only after a render; the tiled background bitmap is recycled on
        // every detach.
        super.onDetachedFromWindow();

        // release child views if rendering to bitmap was done
        if (!editable) {
            for (int i = 0; i < getChildCount(); ++i) {
                ((ImageDraggableView) getChildAt(i)).prepareForRender();
                ((ImageDraggableView) getChildAt(i)).release();
            }
        }

        setBackgroundBitmap(null);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Each listener sees every event passing through before the default intercept decision, in
        // the HashSet's unspecified order.
        if (!interceptBlocked) {
            Iterator iterator = touchListeners.iterator();
            while (iterator.hasNext()) {
                OnTouchEventListener listener = (OnTouchEventListener) iterator.next();
                listener.onTouchEvent(event);
            }
            return super.onInterceptTouchEvent(event);
        }
        // Returning true while blocked sends the whole gesture to this layout's onTouchEvent
        // instead of the children.
        return true;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // update drawing rectangle for pictures backgroud
        getDrawingRect(drawingRect);
        // Updating the shared bounds in place moves both border drawables to the new size.
        bounds.set(drawingRect);

        // The background layer is refitted so it keeps covering the resized layout.
        if (hasBackgroundChild()) {
            ((ImageBackgroundDraggableView) getChildAt(0)).fitToBackground();
        }

        // The dismiss listener is told about every size change, including the first layout.
        if (dismissListener != null) {
            dismissListener.onDismiss();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // On ACTION_DOWN the layout listener is called without a null check, so it must be set
        // before touches arrive.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            layoutListener.onLayoutChanged();
        }

        return super.onTouchEvent(event);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The size is recomputed on every focus change, whether focus is gained or lost.
        updateLayout();
    }

    /**
     * Layers collection without background.
     *
     * @return count of layer without background
     */
    public final int getPhotoCount() {
        // Counts children minus the background layer, if present.
        return getChildCount() - (hasBackgroundChild() ? 1 : 0);
    }

    /**
     * Moves the bottom-most photo, skipping a background layer, to the top of the stack. Returns
     * false when fewer than two photos exist, including an empty layout where getChildAt returns
     * null.
     */
    public final boolean moveFirstToEnd() {
        ImageDraggableView view = (ImageDraggableView) getChildAt(0);

        boolean first = view != null && view.isBackground();
        int offset = first ? 1 : 0;

        boolean result = (first && this.getChildCount() > offset + 1) || (!first && this.getChildCount() > 1);

        if (result) {
            view = (ImageDraggableView) getChildAt(offset);
            removeViewAt(offset);
            addView(view, this.getChildCount());
        }

        return result;
    }

    /**
     * True when a tiled bitmap or a colour is set; a background child alone does not count.
     */
    public final boolean hasBackgroundContent() {
        return backgroundDrawable != null || hasBackgroundColor();
    }

    public final boolean hasBackgroundColor() {
        return backgroundColor != -1;
    }

    public final boolean isShowSelection() {
        return showSelection;
    }

    /**
     * Lists children from topmost to bottom-most with their child indexes, then adds the
     * layout-level background last with index -1: the colour if one is set, otherwise the texture
     * id. With no children and no background content it returns the immutable empty list.
     */
    public final List getLayers() {
        int totalLayers = getChildCount();
        boolean addBackground = hasBackgroundContent();
        List layers = totalLayers > 0 || addBackground ? (addBackground ? new ArrayList<LayerInfo>(totalLayers + 1) : new ArrayList<LayerInfo>(totalLayers)) : Collections.emptyList();

        for (int i = totalLayers - 1; i >= 0; --i) {
            LayerData layer = ((ImageDraggableView)getChildAt(i)).getLayerData();
            if (layer.background) {
                layers.add(LayerInfo.create(LayerInfo.LayerType.BACKGROUND, i, layer));
            } else {
                layers.add(LayerInfo.create(LayerInfo.LayerType.PHOTO, i, layer));
            }
        }

        if (addBackground) {
            if (hasBackgroundColor()) {
                layers.add(LayerInfo.create(LayerInfo.LayerType.BACKGROUND_COLOR, -1, backgroundColor));
            } else {
                layers.add(LayerInfo.create(LayerInfo.LayerType.BACKGROUND, -1, textureId));
            }
        }

        return layers;
    }

    /**
     * Without the selection frame, returns the selected child's position counted from the top, so
     * with three children the child at index 0 gives 2; -1 means no child matches.
     */
    public final int getSelectedIndex() {
        int index = getChildCount();
        if (!showSelection) {
            for (int i = index - 1; i >= 0; --i) {
                if (getChildAt(i) == selectedView) {
                    index = index - 1 - i;
                    break;
                }
            }

            if (index == getChildCount()) {
                index = -1;
            }
        } else {
            // With the frame shown, returns the child count when background content exists, which
            // is the position of the background entry at the end of getLayers, and otherwise the
            // position of the last child entry.
            int offset = hasBackgroundContent() ? 0 : 1;
            index -= offset;
        }

        return index;
    }

    /**
     * Repeats the background pass of renderToBitmap without drawing children or the outer frame,
     * and leaves editable unchanged, so the layout stays usable afterwards.
     */
    public final Bitmap renderPreview() {
        Bitmap bmp = createCanvasBitmap(getMaxBitmapSize());

        int cw = bmp.getWidth();
        int ch = bmp.getHeight();

        float k = (float) cw / getWidth();

        HackBitmapFactory.hackBitmap(bmp);
        Canvas canvas = new Canvas(bmp);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);

        if (backgroundDrawable == null) {
            canvas.drawColor(backgroundColor);
        } else {
            Bitmap texture = backgroundDrawable.getBitmap();
            if (texture != null && !texture.isRecycled()) {
                Paint textureHolderPaint = new Paint();
                int tw = (int) (texture.getWidth() * k);
                int th = (int) (texture.getHeight() * k);
                Bitmap scaledTexture = texture.getWidth() == tw && texture.getHeight() == th ? texture :
                        Bitmap.createScaledBitmap(texture, tw, th, true);
                if (scaledTexture != null && !scaledTexture.isRecycled()) {
                    int x = 0;
                    int y = 0;
                    // tile texture over the whole canvas
                    while (y < ch) {
                        canvas.drawBitmap(scaledTexture, x, y, textureHolderPaint);
                        x += scaledTexture.getWidth();
                        if (x >= cw) {
                            x = 0;
                            y += scaledTexture.getHeight();
                        }
                    }
                    if (texture != scaledTexture) {
                        scaledTexture.recycle();
                    }
                }
            }
        }

        return bmp;
    }

}

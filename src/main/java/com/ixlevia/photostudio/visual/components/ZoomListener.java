/*
 * Turns touch input on an EditorSelectionView into edits of a crop rectangle, and turns zoom steps
 * into image rescaling. Each onTouch call reloads the crop corners from the TransformController's
 * state. A down event picks a corner drag, an interior pan or neither. Move events then update
 * topLeft and bottomRight, keep them inside the selection view's image rect and write them back
 * with setCropRect. With aspectRatio 0 each edge moves freely; a ratio set by setZoomScale makes
 * one coordinate follow from the other, with the driving axis chosen by screen orientation.
 * setViewState must be called before any touch, zoom or ratio call, since each of these reads
 * viewState.
 */
package com.ixlevia.photostudio.visual.components;

import android.graphics.PointF;
import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.ixlevia.photostudio.core.PSApplication;

/**
 * Handles touch and gesture events for moving, resizing and zooming the selection rectangle.
 */
public final class ZoomListener implements GestureDetector.OnDoubleTapListener, GestureDetector.OnGestureListener,
        View.OnTouchListener {
    /**
     * Touch modes held in touchMode and chosen on ACTION_DOWN by where the finger lands; modeNone
     * means the touch hit neither a corner nor the interior, so moves pan the image instead of the
     * crop rect.
     */
    private final int modeNone = 1;
    private final int modePan = 2;
    private final int modeDragBottomRight = 3;
    private final int modeDragTopLeft = 4;
    private final int modeDragBottomLeft = 5;
    private final int modeDragTopRight = 6;
    /**
     * Minimum crop size in view pixels enforced by clampSelection; the touch handlers use the
     * literal 50, which has the same value.
     */
    private final int minWidth = 50;
    private final int minHeight = 50;
    // Scaling factor for a zoom step
    private float zoomBase = 1.4f;
    /**
     * Number of zoom steps applied, kept within 0 to 5 by zoomIn and zoomOut; the image scale is
     * zoomBase raised to this power, so level 2 gives 1.4 * 1.4 = 1.96.
     */
    private int zoomLevel = 0;
    /**
     * Pointer position of the previous down or move event, used to measure the displacement of
     * each move.
     */
    private float lastX;
    private float lastY;
    /**
     * Raw pixel displacement of one move while the crop rect is dragged by its interior.
     */
    private float deltaX;
    private float deltaY;
    /**
     * Displacement divided by the view's width and height before being passed to translateBy; 50
     * px right in a 500 px wide view gives 0.1.
     */
    private float normDeltaX;
    private float normDeltaY;
    /**
     * The touch-down point of an interior touch, and during a pinch the position of pointer 0 at
     * the previous event.
     */
    private float downX;
    private float downY;
    /**
     * Position of pointer 1 at the previous pinch event.
     */
    private float secondX;
    private float secondY;
    /**
     * Crop rect width and height as loaded at the start of the event, so a single-finger pan moves
     * the rect without resizing it.
     */
    private float offsetX;
    private float offsetY;
    private EditorSelectionView selectionView;
    private TransformController viewState;
    private GestureDetector gestureDetector;
    /**
     * Set by corner drags, setZoomScale and fitToView, and cleared only by deactivate; isActive
     * reports it.
     */
    private boolean active = false;
    /**
     * True from a second-pointer-down inside the crop rect until the next interior ACTION_DOWN
     * resets it.
     */
    private boolean pinching;
    /**
     * True only when the current gesture began inside the crop rect; a pinch can start only then.
     */
    private boolean touchStarted;
    /**
     * Set at pinch start when pointer 0 is left of, or above, pointer 1; a free-ratio pinch uses
     * them so each edge follows the finger on its own side.
     */
    private boolean flipX, flipY;
    /**
     * Crop corners and size at pinch start; a fixed-ratio pinch scales from these snapshots
     * instead of adding up per-event changes.
     */
    private PointF startTopLeft;
    private PointF startBottomRight;
    private PointF startSize;
    /**
     * Distance between the two pointers at pinch start; the current span divided by it is the
     * fixed-ratio pinch scale.
     */
    private double initialSpan;
    /**
     * Fixed at construction from the screen display's shape; it picks which axis drives a fixed
     * aspect ratio.
     */
    private boolean landscape;
    private int touchMode = modeNone;

    // Variables used for handling the OnTouchEvent and moving the crop rect
    public PointF topLeft = new PointF();
    /**
     * Working copies of the crop corners, reloaded from the state at the start of onTouch and
     * applyZoom and overwritten by setZoomScale, fitToView and onDoubleTap.
     */
    private PointF bottomRight = new PointF();
    // The aspect ratio of the current crop area
    private float aspectRatio = 0f;

    /**
     * Constructor
     */
    public ZoomListener(EditorSelectionView selectionView) {
        pinching = false;
        this.selectionView = selectionView;
        // Orientation is read once here and never updated afterwards, since this is the only place
        // that writes landscape.
        if (PSApplication.getInstance().getScreenDisplay().getWidth() > PSApplication.getInstance().getScreenDisplay().getHeight()) {
            landscape = true;
        } else {
            landscape = false;
        }
        // The detector sends both the plain gesture callbacks and the double-tap callbacks to this
        // object.
        gestureDetector = new GestureDetector(selectionView.getContext(), this);
        gestureDetector.setOnDoubleTapListener(this);
    }

    /**
     * Pulls the crop rect back vertically when the image is inset from the view's top edge,
     * correcting only one edge and checking the top first. It then enforces the minimum size by
     * growing the bottom-right corner, records the new size and writes the rect to viewState.
     * Example: topLeft.x 100 with bottomRight.x 130 becomes 100 to 150.
     */
    private void clampSelection() {
        RectF r = selectionView.getImageRect();

        if (r.top > selectionView.getTop()) {
            if (topLeft.y < r.top) {
                topLeft.y += r.top - topLeft.y;
            } else if (bottomRight.y > r.bottom) {
                bottomRight.y -= bottomRight.y - r.bottom;
            }
        }

        if (aspectRatio == 0) {
            if (topLeft.x + minWidth > bottomRight.x) {
                bottomRight.x = topLeft.x + minWidth;
            }

            if (topLeft.y + minHeight > bottomRight.y) {
                bottomRight.y = topLeft.y + minHeight;
            }
        } else {
            if (topLeft.x + minWidth > bottomRight.x) {
                bottomRight.x = topLeft.x + minWidth;
            }

            if (topLeft.y + minHeight > bottomRight.y) {
                bottomRight.y = topLeft.y + minHeight;
            }
        }

        // Update the offset for the next touch event to determine if the
        // pointer is on the interior of the crop rect
        offsetX = bottomRight.x - topLeft.x;
        offsetY = bottomRight.y - topLeft.y;

        viewState.setCropRect(topLeft.x, topLeft.y, bottomRight.x, bottomRight.y);
    }

    /**
     * Sets the image scale to zoomBase^zoomLevel and moves the crop rect onto the resized image.
     * With a free ratio the rect keeps its relative position: a left edge 40 px into a 400 px wide
     * image rect lands 56 px into a 560 px one. With a fixed ratio the rect is only clamped to the
     * new image's top-left edges, and the ratio is then applied again.
     */
    private void applyZoom() {
        double result = Math.pow(zoomBase, zoomLevel);
        // Copied so the old bounds are still available after updateRects recomputes the image
        // rect.
        RectF oldRect = new RectF(selectionView.getImageRect());

        // Get the coordinates of the current crop rect
        topLeft.x = viewState.getState().getCropLeft();
        topLeft.y = viewState.getState().getCropTop();
        bottomRight.x = viewState.getState().getCropRight();
        bottomRight.y = viewState.getState().getCropBottom();

        // With a free ratio the corners become offsets from the old image rect's top-left, ready
        // to be scaled below; a fixed ratio keeps absolute coordinates.
        if (aspectRatio == 0) {
            // Make the crop rect coordinates relative to the old image display bounds
            topLeft.x -= oldRect.left;
            topLeft.y -= oldRect.top;
            bottomRight.x -= oldRect.left;
            bottomRight.y -= oldRect.top;
        }

        // Adjust the scaling for the image
        viewState.getState().setScale((float) result);
        viewState.getState().notifyObservers();

        // Update the image display bounds so we know the new imageRect based
        // on the updates made above
        selectionView.updateRects();
        // newRect is the new display bounds for the image
        RectF newRect = selectionView.getImageRect();

        if (aspectRatio == 0) {
            // Convert the crop rect coordinates that are in terms of the old
            // image display bounds to the
            // corresponding coordinates in terms of the new image display
            // bounds
            topLeft.x = newRect.left + topLeft.x * newRect.width() / oldRect.width();
            topLeft.y = newRect.top + topLeft.y * newRect.height() / oldRect.height();
            bottomRight.x = newRect.left + bottomRight.x * newRect.width() / oldRect.width();
            bottomRight.y = newRect.top + bottomRight.y * newRect.height() / oldRect.height();
        } else {
            // Make sure the current crop rectangle is within the new image
            // display bounds
            if (topLeft.x < selectionView.getImageRect().left) {
                topLeft.x = selectionView.getImageRect().left;
            }

            if (topLeft.y < selectionView.getImageRect().top) {
                topLeft.y = selectionView.getImageRect().top;
            }

            // In a fixed aspect ratio, adjust the bottom right coordinates so
            // the aspect ratio doesn't change
            if (landscape) {
                if (bottomRight.y > selectionView.getImageRect().bottom) {
                    bottomRight.y = selectionView.getImageRect().bottom;
                }

                bottomRight.x = topLeft.x + (bottomRight.y - topLeft.y) / aspectRatio;
            } else {
                if (bottomRight.x > selectionView.getImageRect().right) {
                    bottomRight.x = selectionView.getImageRect().right;
                }

                bottomRight.y = topLeft.y + (bottomRight.x - topLeft.x) / aspectRatio;
            }
        }

        // Update the rectangle display bounds
        viewState.setCropRect(topLeft.x, topLeft.y, bottomRight.x, bottomRight.y);
    }

    /**
     * Zoom in on the image
     */
    public final void zoomIn() {
        // Capped at 5 steps, a scale of 1.4^5 ≈ 5.38; a call made at the cap changes nothing.
        if (zoomLevel < 5) {
            zoomLevel++;
            applyZoom();
        }
    }

    /**
     * Zoom out from the image
     */
    public final void zoomOut() {
        // Stepping from level 1 to 0 runs applyZoom twice: once here, and once after the reset
        // below.
        if (zoomLevel > 0) {
            zoomLevel--;
            applyZoom();
        }

        // At level 0, whether just reached or already there, translation is set to 0.5, 0.5 and
        // scale to 1, and applyZoom then fits the crop rect to that view.
        if (zoomLevel == 0) {
            viewState.getState().setTranslateX(0.5f);
            viewState.getState().setTranslateY(0.5f);
            viewState.getState().setScale(1.0f);
            viewState.getState().notifyObservers();

            applyZoom();
        }
    }

    /**
     * Set a fixed aspect ratio for the crop rectangle
     * 
     * @param ratioX the horizontal part of the ratio, 0 together with ratioY to keep the current bounds' ratio
     * @param ratioY the vertical part of the ratio
     */
    public final void setZoomScale(float ratioX, float ratioY) {
        // Stores the requested ratio, derives aspectRatio and reshapes the crop rect starting from
        // the state's bounds. In landscape aspectRatio is ratioY / ratioX and the width follows
        // the height; otherwise it is ratioX / ratioY and the height follows the width. Portrait
        // example: 4:3 gives 1.333, so a 300 px wide rect becomes 225 px tall.
        active = true;
        // Store the requested ratio
        viewState.getState().setRatioX(ratioX);
        viewState.getState().setRatioY(ratioY);

        // Get the current crop bounds
        topLeft.x = viewState.getState().getBoundsLeft();
        topLeft.y = viewState.getState().getBoundsTop();
        bottomRight.x = viewState.getState().getBoundsRight();
        bottomRight.y = viewState.getState().getBoundsBottom();

        // Calculate the aspect ratio and store the orientation it applies to
        if (ratioX == 0 && ratioY == 0) {
            if (landscape) {
                // With 0:0 in landscape the ratio is the bounds' height over width: 300x200 bounds
                // give 0.667, and the width recomputed below is 200 / 0.667 = 300, so the rect
                // keeps its shape.
                aspectRatio = (bottomRight.y - topLeft.y) / (bottomRight.x - topLeft.x);
                viewState.getState().setLandscape(true);
            } else {
                aspectRatio = (bottomRight.x - topLeft.x) / (bottomRight.y - topLeft.y);
                viewState.getState().setLandscape(false);
            }
        } else {
            if (landscape) {
                aspectRatio = (ratioY) / (ratioX);
                viewState.getState().setLandscape(true);
            } else {
                aspectRatio = (ratioX) / (ratioY);
                viewState.getState().setLandscape(false);
            }
        }

        if (landscape) {
            bottomRight.x = topLeft.x + (bottomRight.y - topLeft.y) / aspectRatio;
            // Make sure the default crop rect can fit within the image
            // display bounds
            if (bottomRight.x > viewState.getState().getBoundsRight()) {
                bottomRight.x = viewState.getState().getBoundsRight();
                bottomRight.y = topLeft.y + (bottomRight.x - topLeft.x) * aspectRatio;
            }
            // If the aspect ratio is square, center a square crop area
            if (aspectRatio == 1) {
                // Centres a square whose side is the image rect's height on the image rect's
                // horizontal middle. A 600x400 image rect at left 0 gives x from 100 to 500; the
                // top and bottom set above stay.
                bottomRight.x = ((selectionView.getImageRect().right - selectionView
                        .getImageRect().left)
                        / 2 + selectionView.getImageRect().left)
                        + (selectionView.getImageRect().bottom - selectionView.getImageRect()
                                .top) / 2;
                topLeft.x = ((selectionView.getImageRect().right - selectionView
                        .getImageRect().left)
                        / 2 + selectionView.getImageRect().left)
                        - (selectionView.getImageRect().bottom - selectionView.getImageRect()
                                .top) / 2;
            }
        } else {
            bottomRight.y = topLeft.y + (bottomRight.x - topLeft.x) / aspectRatio;
            if (bottomRight.y > viewState.getState().getBoundsBottom()) {
                bottomRight.y = viewState.getState().getBoundsBottom();
                bottomRight.x = topLeft.x + (bottomRight.y - topLeft.y) * aspectRatio;
            }

            if (aspectRatio == 1) {
                // Portrait form of the square case: the side is the image rect's width, and the
                // square is centred on the image rect's vertical middle.
                bottomRight.y = ((selectionView.getImageRect().bottom - selectionView
                        .getImageRect().top)
                        / 2 + selectionView.getImageRect().top)
                        + (selectionView.getImageRect().right - selectionView.getImageRect().left)
                        / 2;
                topLeft.y = ((selectionView.getImageRect().bottom - selectionView.getImageRect()
                        .top)
                        / 2 + selectionView.getImageRect().top)
                        - (selectionView.getImageRect().right - selectionView.getImageRect().left)
                        / 2;
            }
        }

        viewState.setCropRect(topLeft.x, topLeft.y, bottomRight.x, bottomRight.y);
    }

    /**
     * Sets the model the crop rectangle is written to
     */
    public final void setViewState(TransformController viewState) {
        this.viewState = viewState;
    }

    /**
     * Switches to a free aspect ratio
     * 
     * @param enabled - whether to reset the crop rectangle to the image bounds
     */
    public final void fitToView(boolean enabled) {
        // Always switches to a free ratio and marks the rect active. Only when enabled is true
        // does it also reset the crop rect to the whole image rect and clear the stored ratioX.
        active = true;
        aspectRatio = 0.0f;
        if (enabled) {
            // Get the image display bounds
            RectF r = selectionView.getImageRect();

            // Sync up the crop rectangle with the image display bounds
            topLeft.x = r.left;
            topLeft.y = r.top;
            bottomRight.x = r.right;
            bottomRight.y = r.bottom;

            viewState.getState().setRatioX(0);
            viewState.setCropRect(topLeft.x, topLeft.y, bottomRight.x, bottomRight.y);
        }
    }

    /**
     * Has the crop rect been changed?
     */
    public final boolean isActive() {
        return active;
    }

    public final void deactivate() {
        // Clears the flag set by drags, setZoomScale and fitToView, so isActive reports false
        // until one of these runs again.
        active = false;
    }

    /**
     * Reset the zoom level
     */
    public final void resetZoomLevel() {
        // Only the counter is reset; the image scale stays until the next applyZoom. The next
        // zoomIn then jumps straight to a scale of 1.4.
        zoomLevel = 0;
    }

    @Override
    public final boolean onDoubleTap(MotionEvent e) {
        // With a fixed ratio the stored ratio is applied again to the bounds; with a free ratio
        // the rect resets to the full image rect. Image bounds are read before either call.
        RectF r = selectionView.getImageRect();
        if (aspectRatio != 0.0f) {
            setZoomScale(viewState.getState().getRatioX(), viewState.getState().getRatioY());
        } else {
            fitToView(true);
            topLeft.x = r.left;
            topLeft.y = r.top;
            bottomRight.x = r.right;
            bottomRight.y = r.bottom;
        }

        // A rect that touches the image's left edge but is narrower than the image is centred:
        // width 300 in a 500 px wide image rect moves right by (500 - 300) / 2 = 100. The vertical
        // check below does the same for height.
        if (topLeft.x == r.left && bottomRight.x < r.right) {
            float centered = (r.width() - (bottomRight.x - topLeft.x)) / 2;
            topLeft.x += centered;
            bottomRight.x += centered;
        }

        if (topLeft.y == r.top && bottomRight.y < r.bottom) {
            float centered = (r.height() - (bottomRight.y - topLeft.y)) / 2;
            topLeft.y += centered;
            bottomRight.y += centered;
        }
        viewState.setCropRect(topLeft.x, topLeft.y, bottomRight.x, bottomRight.y);
        return false;
    }

    /**
     * Only onDoubleTap acts; the other gesture callbacks do nothing, and all of them except onDown
     * return false.
     */
    @Override
    public final boolean onDoubleTapEvent(MotionEvent e) {
        return false;
    }

    @Override
    public final boolean onSingleTapConfirmed(MotionEvent e) {
        return false;
    }

    @Override
    public final boolean onDown(MotionEvent e) {
        return true;
    }

    @Override
    public final boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    @Override
    public final void onLongPress(MotionEvent e) {
    }

    @Override
    public final boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public final void onShowPress(MotionEvent e) {
    }

    @Override
    public final boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        // getAction is not masked, so pointer index bits stay in the value; this is why the
        // second-pointer case below compares against 261.
        int action = event.getAction();
        // Coordinates of pointer 0; pointer 1 is read with getX(1) and getY(1) only where
        // pointerCount or the pinch state shows it exists.
        float touchX = event.getX();
        float touchY = event.getY();

        // Reloaded on every event, so changes made by zooming, setZoomScale or a double tap are
        // seen before hit testing.
        topLeft.x = viewState.getState().getCropLeft();
        topLeft.y = viewState.getState().getCropTop();
        bottomRight.x = viewState.getState().getCropRight();
        bottomRight.y = viewState.getState().getCropBottom();

        offsetX = bottomRight.x - topLeft.x;
        offsetY = bottomRight.y - topLeft.y;

        // Corners are tested before the interior, bottom-right first, each as a box of corner
        // half-width by half-height around the corner; when boxes overlap on a small rect, the
        // earlier test wins. A miss on all tests leaves touchMode as it was, which is modeNone
        // after any ACTION_UP.
        if (action == MotionEvent.ACTION_DOWN) {
            // Reset on each down, so only a touch that starts inside the crop rect can later start
            // a pinch.
            touchStarted = false;
            selectionView.enableCropUpdate();
            // Check fingers location (corners and interior of crop rect)
            // against a threshold to commit finger to control event
            if (touchX > bottomRight.x - selectionView.getCornerHalfWidth() && touchX < bottomRight.x + selectionView.getCornerHalfWidth() && touchY > bottomRight.y - selectionView.getCornerHalfHeight() && touchY < bottomRight.y + selectionView.getCornerHalfHeight()) {

                // The user is interested in the bottom right corner
                touchMode = modeDragBottomRight;
            } else if (touchX > topLeft.x - selectionView.getCornerHalfWidth() && touchX < topLeft.x + selectionView.getCornerHalfWidth() && touchY > topLeft.y - selectionView.getCornerHalfHeight() && touchY < topLeft.y + selectionView.getCornerHalfHeight()) {
                // The user is interested in the top left corner
                touchMode = modeDragTopLeft;
            } else if (touchX > topLeft.x - selectionView.getCornerHalfWidth() && touchX < topLeft.x + selectionView.getCornerHalfWidth() && touchY > bottomRight.y - selectionView.getCornerHalfHeight() && touchY < bottomRight.y + selectionView.getCornerHalfHeight()) {
                // The user is interested in the bottom left corner
                touchMode = modeDragBottomLeft;
            } else if (touchX > bottomRight.x - selectionView.getCornerHalfWidth() && touchX < bottomRight.x + selectionView.getCornerHalfWidth() && touchY > topLeft.y - selectionView.getCornerHalfHeight() && touchY < topLeft.y + selectionView.getCornerHalfHeight()) {
                // The user is interested in the top right corner
                touchMode = modeDragTopRight;
            } else if (touchX > topLeft.x && touchX < bottomRight.x && touchY > topLeft.y && touchY < bottomRight.y) {
                // The user is interested in the interior of the crop rect
                touchMode = modePan;
                downX = event.getX();
                downY = event.getY();
                pinching = false;
                touchStarted = true;
                // Only an interior touch-down reaches the GestureDetector, so double taps are
                // detected only inside the crop rect.
                gestureDetector.onTouchEvent(event);
            }

            // Recorded on every down, so the first move measures its displacement from the
            // touch-down point.
            lastX = touchX;
            lastY = touchY;
        } else if (action == MotionEvent.ACTION_UP) {
            // An up ends any drag or pan mode; the detector receives the up only when a mode was
            // active.
            if (touchMode != modeNone) {
                touchMode = modeNone;
                gestureDetector.onTouchEvent(event);
            }
        } else if (action == MotionEvent.ACTION_MOVE) {
            // Displacement since the last event, normalized to the view size
            normDeltaX = (touchX - lastX) / v.getWidth();
            normDeltaY = (touchY - lastY) / v.getHeight();

            // Panning the image moves it against the finger: a 50 px move right in a 500 px view
            // calls translateBy(-0.1, 0).
            if (touchMode == modeNone) {
                // Pan the image
                viewState.translateBy(-normDeltaX, -normDeltaY);
            } else if (touchMode == modePan) {
                gestureDetector.onTouchEvent(event);
                // A single finger moves the whole rect by the raw displacement while keeping its
                // size. Each axis is then slid back inside the image rect, and any axis that
                // needed sliding also translates the image by that axis's normalized displacement.
                if (!pinching && event.getPointerCount() == 1) {
                    deltaX = touchX - lastX;
                    deltaY = touchY - lastY;
                    topLeft.x += deltaX;
                    topLeft.y += deltaY;
                    bottomRight.x = topLeft.x + offsetX;
                    bottomRight.y = topLeft.y + offsetY;
                    // Make sure the new crop rect is still within the image
                    // bounds
                    boolean adjustedX = false;
                    if (topLeft.x < selectionView.getImageRect().left) {
                        topLeft.x = selectionView.getImageRect().left;
                        bottomRight.x = topLeft.x + offsetX;
                        adjustedX = true;
                    } else if (bottomRight.x > selectionView.getImageRect().right) {
                        bottomRight.x = selectionView.getImageRect().right;
                        topLeft.x = bottomRight.x - offsetX;
                        adjustedX = true;
                    }

                    boolean adjustedY = false;
                    if (topLeft.y < selectionView.getImageRect().top) {
                        topLeft.y = selectionView.getImageRect().top;
                        bottomRight.y = topLeft.y + offsetY;
                        adjustedY = true;
                    } else if (bottomRight.y > selectionView.getImageRect().bottom) {
                        bottomRight.y = selectionView.getImageRect().bottom;
                        topLeft.y = bottomRight.y - offsetY;
                        adjustedY = true;
                    }

                    // When the crop rect hits an edge, pan the image instead
                    if (adjustedX || adjustedY) {
                        // Translation is applied only on the clamped axes, with the positive
                        // normalized delta, unlike the negated delta used for plain image panning.
                        viewState.translateBy(adjustedX ? normDeltaX : 0.0f,
                                        adjustedY ? normDeltaY : 0.0f);
                    }

                    // Get the image's boundaries in view space
                    RectF r = selectionView.getImageRect();

                    // If the image doesn't fill the view vertically,
                    // keep the crop rect inside the image
                    if (r.top > selectionView.getTop()) {
                        if (topLeft.y < r.top) {
                            float shift = r.top - topLeft.y;
                            topLeft.y += shift;
                            bottomRight.y += shift;
                        } else if (bottomRight.y > r.bottom) {
                            topLeft.y -= bottomRight.y - r.bottom;
                            bottomRight.y -= bottomRight.y - r.bottom;
                        }
                    }

                    // If the image doesn't fill the view horizontally,
                    // keep the crop rect inside the image
                    if (r.left > selectionView.getLeft()) {
                        if (topLeft.x < r.left) {
                            float shift = r.left - topLeft.x;
                            topLeft.x += shift;
                            bottomRight.x += shift;
                        } else if (bottomRight.x > r.right) {
                            topLeft.x -= bottomRight.x - r.right;
                            bottomRight.x -= bottomRight.x - r.right;
                        }
                    }
                } else if (pinching && event.getPointerCount() == 2) {
                    // Store the values calculated in the last iteration
                    float oldInitialDistanceX = downX - event.getX();
                    // oldInitialDistanceX and oldInitialDistanceY hold pointer 0's movement since
                    // the last event as previous minus current; the other pair holds pointer 1's.
                    // Pointer 0 moving from x 300 to 280 gives 20.
                    float oldInitialDistanceY = downY - event.getY();
                    float oldCurrentDistanceX = secondX - event.getX(1);
                    float oldCurrentDistanceY = secondY - event.getY(1);

                    // The rect changes only when the two pointers moved with different signs on
                    // some axis. If both moved the same way on both axes, or both stayed still,
                    // the rect is unchanged, but the stored positions still update below.
                    if (Float.compare(Math.signum(oldInitialDistanceX),
                            Math.signum(oldCurrentDistanceX)) != 0
                            || Float.compare(Math.signum(oldInitialDistanceY),
                                    Math.signum(oldCurrentDistanceY)) != 0) {

                        // Scales the start-of-pinch rect about its centre by the current span over
                        // initialSpan, capped so it fits the image rect. Example: a 200x100 start
                        // in a 600x400 image allows up to min(3, 4) = 3; a span grown from 100 to
                        // 150 gives 300x150, with each side moving out by 50 and 25.
                        if (aspectRatio != 0) {
                            RectF imageRect = selectionView.getImageRect();
                            double maxScale = Math.min((double) imageRect.width() / startSize.x,
                                    (double) imageRect.height() / startSize.y);
                            double scale = Math
                                    .min(Math.sqrt(Math.pow(event.getX(1) - event.getX(), 2)
                                            + Math.pow(event.getY(1) - event.getY(), 2))
                                            / initialSpan, maxScale);

                            float newWidth = (float) (startSize.x * scale);
                            float newHeight = (float) (startSize.y * scale);
                            float dw = (newWidth - startSize.x) / 2;
                            float dh = (newHeight - startSize.y) / 2;
                            topLeft.x = startTopLeft.x - dw;
                            topLeft.y = startTopLeft.y - dh;
                            bottomRight.x = startBottomRight.x + dw;
                            bottomRight.y = startBottomRight.y + dh;

                            // Because maxScale keeps the new size within the image rect, these
                            // shifts move the rect fully inside without changing its size.
                            if (topLeft.x < imageRect.left) {
                                float l = imageRect.left - topLeft.x;
                                topLeft.x += l;
                                bottomRight.x += l;
                            }

                            if (topLeft.y < imageRect.top) {
                                float l = imageRect.top - topLeft.y;
                                topLeft.y += l;
                                bottomRight.y += l;
                            }

                            if (bottomRight.x > imageRect.right) {
                                float l = bottomRight.x - imageRect.right;
                                topLeft.x -= l;
                                bottomRight.x -= l;
                            }

                            if (bottomRight.y > imageRect.bottom) {
                                float l = bottomRight.y - imageRect.bottom;
                                topLeft.y -= l;
                                bottomRight.y -= l;
                            }
                        } else {
                            // Each edge moves by one pointer's movement. Without flips, left and
                            // top follow pointer 1 while right and bottom follow pointer 0. A flip
                            // swaps them on its axis: pointer 0 at x 100 and pointer 1 at x 300
                            // makes the left edge follow pointer 0.
                            if (flipX) {
                                float tmp = oldCurrentDistanceX;
                                oldCurrentDistanceX = oldInitialDistanceX;
                                oldInitialDistanceX = tmp;
                            }

                            if (flipY) {
                                float tmp = oldCurrentDistanceY;
                                oldCurrentDistanceY = oldInitialDistanceY;
                                oldInitialDistanceY = tmp;
                            }

                            topLeft.x -= oldCurrentDistanceX;
                            topLeft.y -= oldCurrentDistanceY;
                            bottomRight.x -= oldInitialDistanceX;
                            bottomRight.y -= oldInitialDistanceY;
                        }

                        // Make sure the crop rect doesn't get too small. Set
                        // it to a minimum size of 50x50
                        if (Math.abs(topLeft.x - bottomRight.x) < 50) {
                            // A 30 px wide rect gets l = 20 and grows 10 px on each side to 50.
                            float l = 50 - Math.abs(topLeft.x - bottomRight.x);
                            topLeft.x -= l / 2;
                            bottomRight.x += l / 2;
                        }

                        if (Math.abs(topLeft.y - bottomRight.y) < 50) {
                            float l = 50 - Math.abs(topLeft.y - bottomRight.y);
                            topLeft.y -= l / 2;
                            bottomRight.y += l / 2;
                        }

                        // Each edge is clamped on its own to the image rect; unlike the sliding
                        // above, this can shrink the rect.
                        RectF r = selectionView.getImageRect();
                        topLeft.x = Math.max(r.left, topLeft.x);
                        topLeft.y = Math.max(r.top, topLeft.y);
                        bottomRight.x = Math.min(r.right, bottomRight.x);
                        bottomRight.y = Math.min(r.bottom, bottomRight.y);
                    }

                    // Stored on every two-pointer move, so the next event measures movement from
                    // here.
                    downX = event.getX();
                    downY = event.getY();
                    secondX = event.getX(1);
                    secondY = event.getY(1);
                }

                viewState.setCropRect(topLeft.x, topLeft.y, bottomRight.x, bottomRight.y);
            } else if (touchMode == modeDragBottomRight) {
                // With a free ratio the corner follows the finger, held at or inside the image's
                // right and bottom edges and at least 50 px from its left and top edges. With a
                // fixed ratio, landscape uses the finger's y and derives x as topLeft.x + height /
                // aspectRatio: topLeft (100,100), ratio 0.5 and finger y 300 give x 500. Portrait
                // uses x and derives y.
                active = true;
                if (aspectRatio == 0) {
                    bottomRight.x = touchX;
                    bottomRight.y = touchY;

                    if (bottomRight.x > selectionView.getImageRect().right) {
                        bottomRight.x = selectionView.getImageRect().right;
                    }

                    if (bottomRight.x < selectionView.getImageRect().left + 50) {
                        bottomRight.x = selectionView.getImageRect().left + 50;
                    }

                    if (bottomRight.y > selectionView.getImageRect().bottom) {
                        bottomRight.y = selectionView.getImageRect().bottom;
                    }

                    if (bottomRight.y < selectionView.getImageRect().top + 50) {
                        bottomRight.y = selectionView.getImageRect().top + 50;
                    }
                } else {
                    if (landscape) {
                        bottomRight.y = touchY;
                        bottomRight.x = topLeft.x + (bottomRight.y - topLeft.y) / aspectRatio;
                    } else {
                        bottomRight.x = touchX;
                        bottomRight.y = topLeft.y + (bottomRight.x - topLeft.x) / aspectRatio;
                    }
                    if (bottomRight.x > selectionView.getImageRect().right) {
                        bottomRight.x = selectionView.getImageRect().right;
                        bottomRight.y = topLeft.y + (bottomRight.x - topLeft.x) / aspectRatio;
                        return true;
                    } else if (bottomRight.x < selectionView.getImageRect().left + 50) {
                        bottomRight.x = selectionView.getImageRect().left + 50;
                        bottomRight.y = topLeft.y + (bottomRight.x - topLeft.x) / aspectRatio;
                        return true;
                    } else if (bottomRight.y > selectionView.getImageRect().bottom) {
                        bottomRight.y = selectionView.getImageRect().bottom;
                        bottomRight.x = topLeft.x + (bottomRight.y - topLeft.y) * aspectRatio;
                        return true;
                    } else if (bottomRight.y < selectionView.getImageRect().top + 50) {
                        bottomRight.y = selectionView.getImageRect().top + 50;
                        bottomRight.x = topLeft.x + (bottomRight.y - topLeft.y) * aspectRatio;
                        return true;
                    }
                }

                // Applies the 50 px minimum measured from topLeft and writes the rect to
                // viewState.
                clampSelection();
            } else if (touchMode == modeDragTopLeft) {
                // Mirrors the bottom-right drag with bottomRight held still. With a free ratio,
                // topLeft stays inside the image and at least 50 px from its right and bottom
                // edges. With a fixed ratio, landscape derives x from the finger's y and portrait
                // derives y from the finger's x, both measured back from bottomRight.
                active = true;
                if (aspectRatio == 0) {

                    // Check to make sure we are still within the image
                    // boundaries, if not, place the draggable
                    // crop rect at the boundary of the image
                    topLeft.x = touchX;
                    if (topLeft.x < selectionView.getImageRect().left) {
                        topLeft.x = selectionView.getImageRect().left;
                    }
                    if (topLeft.x > selectionView.getImageRect().right - 50) {
                        topLeft.x = selectionView.getImageRect().right - 50;
                    }
                    topLeft.y = touchY;
                    if (topLeft.y < selectionView.getImageRect().top) {
                        topLeft.y = selectionView.getImageRect().top;
                    }
                    if (topLeft.y > selectionView.getImageRect().bottom - 50) {
                        topLeft.y = selectionView.getImageRect().bottom - 50;
                    }
                } else {
                    if (landscape) {
                        topLeft.y = touchY;
                        topLeft.x = bottomRight.x - (bottomRight.y - topLeft.y) / aspectRatio;
                    } else {
                        topLeft.x = touchX;
                        topLeft.y = bottomRight.y - (bottomRight.x - topLeft.x) / aspectRatio;
                    }
                    if (topLeft.x < selectionView.getImageRect().left) {
                        topLeft.x = selectionView.getImageRect().left;
                        topLeft.y = bottomRight.y - (bottomRight.x - topLeft.x) * aspectRatio;
                        return true;
                    } else if (topLeft.x > selectionView.getImageRect().right - 50) {
                        topLeft.x = selectionView.getImageRect().right - 50;
                        topLeft.y = bottomRight.y - (bottomRight.x - topLeft.x) * aspectRatio;
                        return true;
                    } else if (topLeft.y < selectionView.getImageRect().top) {
                        topLeft.y = selectionView.getImageRect().top;
                        topLeft.x = bottomRight.x - (bottomRight.y - topLeft.y) / aspectRatio;
                        return true;
                    } else if (topLeft.y > selectionView.getImageRect().bottom - 50) {
                        topLeft.y = selectionView.getImageRect().bottom - 50;
                        topLeft.x = bottomRight.x - (bottomRight.y - topLeft.y) / aspectRatio;
                        return true;
                    }
                }

                clampSelection();
            } else if (touchMode == modeDragBottomLeft) {
                // Bottom left corner
                active = true;
                // Moves topLeft.x and bottomRight.y, leaving topLeft.y and bottomRight.x in place.
                // With a fixed ratio, landscape derives the left edge from the new bottom, and
                // portrait derives the bottom from the new left edge.
                if (aspectRatio == 0) {
                    // Check bounds of image and modify if needed
                    topLeft.x = touchX;
                    if (topLeft.x < selectionView.getImageRect().left) {
                        topLeft.x = selectionView.getImageRect().left;
                    }
                    if (topLeft.x > selectionView.getImageRect().right - 50) {
                        topLeft.x = selectionView.getImageRect().right - 50;
                    }
                    bottomRight.y = touchY;
                    if (bottomRight.y > selectionView.getImageRect().bottom) {
                        bottomRight.y = selectionView.getImageRect().bottom;
                    }
                    if (bottomRight.y < selectionView.getImageRect().top + 50) {
                        bottomRight.y = selectionView.getImageRect().top + 50;
                    }
                } else {
                    if (landscape) {
                        bottomRight.y = touchY;
                        topLeft.x = bottomRight.x - (bottomRight.y - topLeft.y) / aspectRatio;
                    } else {
                        topLeft.x = touchX;
                        bottomRight.y = topLeft.y + (bottomRight.x - topLeft.x) / aspectRatio;
                    }
                    if (topLeft.x < selectionView.getImageRect().left) {
                        topLeft.x = selectionView.getImageRect().left;
                        bottomRight.y = topLeft.y + (bottomRight.x - topLeft.x) / aspectRatio;
                        return true;
                    } else if (topLeft.x > selectionView.getImageRect().right - 50) {
                        topLeft.x = selectionView.getImageRect().right - 50;
                        bottomRight.y = topLeft.y + (bottomRight.x - topLeft.x) / aspectRatio;
                        return true;
                    } else if (bottomRight.y > selectionView.getImageRect().bottom) {
                        bottomRight.y = selectionView.getImageRect().bottom;
                        topLeft.x = bottomRight.x - (bottomRight.y - topLeft.y) / aspectRatio;
                        return true;
                    } else if (bottomRight.y < selectionView.getImageRect().top + 50) {
                        bottomRight.y = selectionView.getImageRect().top + 50;
                        topLeft.x = bottomRight.x - (bottomRight.y - topLeft.y) / aspectRatio;
                        return true;
                    }
                }

                clampSelection();
            } else if (touchMode == modeDragTopRight) {
                // Top right corner
                active = true;
                // Moves bottomRight.x and topLeft.y. With a fixed ratio, landscape derives the
                // right edge from the new top, and portrait derives the top from the new right
                // edge.
                if (aspectRatio == 0) {
                    // Check bounds of image, they are modified if needed
                    bottomRight.x = touchX;
                    if (bottomRight.x > selectionView.getImageRect().right) {
                        bottomRight.x = selectionView.getImageRect().right;
                    }
                    if (bottomRight.x < selectionView.getImageRect().left + 50) {
                        bottomRight.x = selectionView.getImageRect().left + 50;
                    }
                    topLeft.y = touchY;
                    if (topLeft.y < selectionView.getImageRect().top) {
                        topLeft.y = selectionView.getImageRect().top;
                    }
                    if (topLeft.y > selectionView.getImageRect().bottom - 50) {
                        topLeft.y = selectionView.getImageRect().bottom - 50;
                    }

                } else {
                    if (landscape) {
                        topLeft.y = touchY;
                        bottomRight.x = topLeft.x + (bottomRight.y - topLeft.y) / aspectRatio;
                    } else {
                        bottomRight.x = touchX;
                        topLeft.y = bottomRight.y - (bottomRight.x - topLeft.x) / aspectRatio;
                    }
                    if (bottomRight.x > selectionView.getImageRect().right) {
                        bottomRight.x = selectionView.getImageRect().right;
                        topLeft.y = bottomRight.y - (bottomRight.x - topLeft.x) / aspectRatio;
                        return true;
                    } else if (bottomRight.x < selectionView.getImageRect().left + 50) {
                        bottomRight.x = selectionView.getImageRect().left + 50;
                        topLeft.y = bottomRight.y - (bottomRight.x - topLeft.x) / aspectRatio;
                        return true;
                    } else if (topLeft.y < selectionView.getImageRect().top) {
                        topLeft.y = selectionView.getImageRect().top;
                        bottomRight.x = topLeft.x + (bottomRight.y - topLeft.y) / aspectRatio;
                        return true;
                    } else if (topLeft.y > selectionView.getImageRect().bottom - 50) {
                        topLeft.y = selectionView.getImageRect().bottom - 50;
                        bottomRight.x = topLeft.x + (bottomRight.y - topLeft.y) / aspectRatio;
                        return true;
                    }
                }

                clampSelection();
            }

            // Update the last finger coordinates for the next iteration
            lastX = touchX;
            lastY = touchY;
        } else if (action == 261 /* MotionEvent.ACTION_POINTER_2_DOWN */) {
            // Second finger just went down
            if (touchX > topLeft.x && touchX < bottomRight.x && touchY > topLeft.y && touchY < bottomRight.y && touchStarted && event.getPointerCount() > 1) {
                // Reached only for the second-pointer-down action named in the comment above. A
                // pinch starts only if the gesture began inside the crop rect and pointer 0 is
                // still inside it.
                pinching = true;

                downX = touchX;
                downY = touchY;
                secondX = event.getX(1);
                secondY = event.getY(1);

                flipX = Float.compare(downX, secondX) < 0;
                flipY = Float.compare(downY, secondY) < 0;

                // Euclidean distance between the pointers; (100,100) and (400,500) give 500.
                initialSpan = Math.sqrt(
                        Math.pow(secondX - downX, 2) + Math.pow(secondY - downY, 2));

                // New PointF objects receive copied values, so later writes to topLeft and
                // bottomRight leave the snapshot unchanged.
                startTopLeft = new PointF();
                startTopLeft.set(topLeft);

                startBottomRight = new PointF();
                startBottomRight.set(bottomRight);

                startSize = new PointF(bottomRight.x - topLeft.x, bottomRight.y - topLeft.y);
            }
        }

        // Returning false reports the event as not consumed, so the view's own touch handling also
        // receives it.
        return false;
    }
}

/*
 * Shows a bitmap scaled to fit the view and draws a stack of SVG layers over it, clipped to the
 * area the bitmap covers. Layers come from resources or files through addLayer, which sizes each
 * one to the displayed image and centers it; the last list entry is the active layer, which gets
 * the frame and corner handles and which every setter, flip and undo acts on. The touch listener
 * picks a layer on down, moves it to the end of the list, then drags it, pinch-rotates and scales
 * it, or scales and rotates it from a corner handle. cookies hold a layer's current offset, scale
 * and angle, while initialCookies hold the values captured when a gesture starts. computeBounds
 * turns these fractions into pixel rectangles that drawing, hit testing and the edge queries
 * share. viewSize is first set in onMeasure, so layers can only be added, touched or drawn after
 * the first measure pass; the static draw helpers render one SVG onto any canvas without a view.
 */
package com.ixlevia.svgrender;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Picture;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.ixlevia.cliparts.visual.ClipartsActivity;
import com.ixlevia.photostudio.core.PSApplication;
import com.ixlevia.photostudio.data.CropTransform;
import com.ixlevia.photostudiofd.R;
import com.larvalabs.svgandroid.SVGParseException;
import com.larvalabs.svgandroid.SVG;
import com.larvalabs.svgandroid.SVGParser;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class SvgImageView extends ImageView {
    /**
     * Size of the last bitmap given to setBitmap; used for minScale, the image matrix and the clip
     * rectangle in onDraw.
     */
    private int bitmapHeight;
    private int bitmapWidth;

    /**
     * Ten times the margin dimension in pixels, kept free on both sides of the tighter axis when
     * setBitmap computes the fit scale.
     */
    private int margin;
    /**
     * Fit scale from setBitmap; zoomOut never goes below it.
     */
    private float minScale;
    /**
     * Current bitmap scale; the image matrix and the clip rectangle are both built from it. It
     * stays 0 until setBitmap runs on a view that already has a size.
     */
    private float scale;
    /**
     * Static, so every instance shares it and the last setBitmap call of any instance decides it;
     * applyZoom and onDraw center the bitmap and the clip on this point.
     */
    private static Point center = new Point();

    /**
     * Top-left corner of the clip in view pixels, computed in onDraw from center, bitmap size and
     * scale.
     */
    private float clipLeft;
    private float clipTop;
    /**
     * Cached clip; null means the next onDraw rebuilds it, which is why setBitmap and applyZoom
     * reset it whenever the scale or bitmap changes.
     */
    private Rect clipRect;

    /**
     * Set by any touch while layers exist, by adding a second layer and by setColor; cleared only
     * when undo removes the last layer.
     */
    boolean changed;

    /**
     * Upper limit for zoomIn.
     */
    private final float maxScale = 4.0f;
    /**
     * Finger distance captured on the first MOVE of a two-pointer gesture; later moves scale by
     * the square root of distance over this value.
     */
    float pinchStartDistance = 0.0f;

    /**
     * Static handle image, decoded again by every init; drawItem centers one copy on each corner
     * of the active layer.
     */
    private static Bitmap cornerBitmap;
	/**
	 * Half the side of each square hit area around a corner, so a 40 px handle image gives 80 px
	 * wide hit boxes.
	 */
	int cornerSize;

    /**
     * Shift from the view origin to the displayed image's top-left, set in addLayer; touch
     * positions subtract it and onDraw adds it, so layer bounds are in image-relative pixels.
     */
    int offsetX;
    int offsetY;
    /**
     * Down position on the picked layer; -1 means no layer was hit, and single-pointer MOVE events
     * are then ignored.
     */
    float startX;
    float startY;
    /**
     * Two reference points from the previous event; the rotation step is the change in the angle
     * of the line between them.
     */
    float touchX;
    float touchY;
    float prevX;
    float prevY;
    /**
     * Distance from the pointer to the layer center when a handle drag starts, one copy each for
     * the X and Y scale.
     */
    float startDistance = 0.0f;
    float startDistanceAlt = 0.0f;

    /**
     * True when the down landed on a corner handle; MOVE then scales and rotates around the layer
     * center instead of moving the layer.
     */
    boolean dragHandle;
    /**
     * Set on every DOWN and POINTER_DOWN so that the next MOVE only records reference values and
     * changes nothing.
     */
    boolean gestureStart;

    /**
     * Reused for each layer during hit testing, so they hold the corners of the last layer tested.
     */
    RectF handleTopLeft;
    RectF handleTopRight;
    RectF handleBottomLeft;
    RectF handleBottomRight;

    /**
     * Pixel size the layers are laid out against: set once in onMeasure, then replaced in addLayer
     * by the displayed bitmap size when a bitmap is shown.
     */
    Point viewSize;

    /**
     * Pointer ids of the first and second finger; -1 means none.
     */
    int primaryPointerId;
    int secondaryPointerId;

    /**
     * SvgLayer entries in drawing order, so the last one is on top and is the active layer.
     */
    List layers;

    /**
     * Pixel amounts subtracted from the active layer's draw position in onDraw; the setters derive
     * them from the layer's current edges.
     */
    private int bottomInset;
    private int rightInset;

    /**
     * Amount added to or subtracted from scale by each zoomIn or zoomOut.
     */
    private float zoomStep = 0.1f;

    /**
     * Makes onMeasure create viewSize only on the first pass with a positive width.
     */
    private boolean sizeKnown = false;

    /**
     * Reused buffer for getLocationOnScreen in onDraw.
     */
    int[] location = new int[2];

    /**
     * Gives the rotated corners of a layer's bounds; the code reads pairs 0-1, 2-3, 4-5 and 6-7 of
     * getPoints as top-left, top-right, bottom-right and bottom-left.
     */
    CropTransform pointHelper = new CropTransform();

    public SvgImageView(Context context) {
        super(context);
        init(context);
    }

    public SvgImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public SvgImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Shared setup for every constructor: loads the margin and handle image, resets the gesture
     * state and installs the touch listener that runs all layer editing.
     */
    private void init(Context context) {
        margin = 10 * PSApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.photo_field_margin_height);

        SvgImageView.cornerBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.crop_coner);
        this.cornerSize = cornerBitmap.getWidth();
        this.primaryPointerId = -1;
        this.secondaryPointerId = -1;
        this.startX = -1.0f;
        this.startY = -1.0f;

        this.handleTopLeft = new RectF();
        this.handleTopRight = new RectF();
        this.handleBottomLeft = new RectF();
        this.handleBottomRight = new RectF();

        this.layers = new ArrayList();
        // MATRIX lets setBitmap and applyZoom place the bitmap with setImageMatrix.
        setScaleType(ImageView.ScaleType.MATRIX);

        // On API 15 and above, makes this view render in software, so onDraw's Picture drawing and
        // setMatrix calls run on a software canvas.
        if (Build.VERSION.SDK_INT >= 15) {
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        super.setOnTouchListener(new View.OnTouchListener() {
            public final boolean onTouch(View v, MotionEvent event) {
                // With no layers, returns false so the event is not consumed and reaches other
                // handlers.
                if (layers.size() == 0) {
                    return false;
                }

                changed = true;

                switch (event.getActionMasked()) {
                    // A second finger went down. getX() without an index reads the first pointer,
                    // so prev becomes the first finger's position. startX is reset to stop
                    // single-finger dragging, and gestureStart makes the next MOVE capture the
                    // pinch references.
                    case MotionEvent.ACTION_POINTER_DOWN: {
                        prevX = event.getX() - offsetX;
                        prevY = event.getY() - offsetY;
                        secondaryPointerId = event.getPointerId(event.getActionIndex());
                        gestureStart = true;
                        startX = -1.0f;
                        startY = -1.0f;
						break;
					}
                    case MotionEvent.ACTION_POINTER_UP: {
                        // Clears the second pointer whichever finger lifted, which ends the pinch
                        // branch for the rest of the gesture.
                        secondaryPointerId = -1;
						break;
					}
                    // First finger down: hit-test layers from the top of the stack, check each
                    // layer's rotated corner handles before its body, and stop at the first hit.
                    case MotionEvent.ACTION_DOWN: {
                        touchX = event.getX() - offsetX;
                        touchY = event.getY() - offsetY;

                        primaryPointerId = event.getPointerId(0);
                        gestureStart = true;
                        
                        for (int i = layers.size() - 1; i >= 0; i--) {
                            RectF bounds = computeBounds(((SvgLayer) layers.get(i)).cookies, viewSize.x,
                                    viewSize.y, ((SvgLayer) layers.get(i)).fitX,
                                    ((SvgLayer) layers.get(i)).fitY);

                            // Builds the layer's bounds rotated by its angle around their center,
                            // so the handles follow a rotated layer.
                            pointHelper.setRect(bounds);
                            pointHelper.setCenter(bounds.centerX(), bounds.centerY());
                            pointHelper.setAngle(((SvgLayer) layers.get(i)).cookies.getAngle());

                            float[] points = pointHelper.getPoints();
                            // Squares with a side of twice cornerSize around each rotated corner.
                            handleTopLeft.set(points[0] - cornerSize, points[1]- cornerSize,
                            		points[0] + cornerSize, points[1] + cornerSize);
                            handleTopRight.set(points[2] - cornerSize, points[3] - cornerSize,
                            		points[2] + cornerSize, points[3] + cornerSize);
                            handleBottomLeft.set(points[6] - cornerSize, points[7] - cornerSize,
                            		points[6] + cornerSize, points[7] + cornerSize);
                            handleBottomRight.set(points[4] - cornerSize, points[5] - cornerSize,
                            		points[4] + cornerSize, points[5] + cornerSize);
                            
                            // A handle hit selects this layer for scale and rotate, and moving it
                            // to the end of the list makes it the active, topmost layer.
                            if (handleTopLeft.contains(touchX, touchY) || handleTopRight.contains(touchX, touchY)
                                    || handleBottomLeft.contains(touchX, touchY) || handleBottomRight.contains(touchX, touchY)) {
                                dragHandle = true;
                                startX = touchX;
                                startY = touchY;
                                SvgLayer layer = (SvgLayer) layers.remove(i);
                                layers.add(layer);
                                invalidate();
                                
                                // Lets the hosting activity refresh its controls for the newly
                                // active layer's id.
                                if (context != null && context instanceof ClipartsActivity) {
                                	((ClipartsActivity)context).updateScrollBar(getLastId());
                                	((ClipartsActivity)context).updateFavoriteButton();
                                	((ClipartsActivity)context).applyBorderColor(getLastId());
                                	((ClipartsActivity)context).updateLayout();
                                }
                                break;
                            } else {
                                dragHandle = false;
                            }

                            // The body test uses the unrotated bounds. On a hit the layer becomes
                            // active for dragging; with no hit at all startX stays -1.
                            if (bounds.contains(touchX, touchY)) {
                                startX = touchX;
                                startY = touchY;
                                SvgLayer layer = (SvgLayer) layers.remove(i);
                                layers.add(layer);
                                invalidate();
                                if (context != null && context instanceof ClipartsActivity) {
                                	((ClipartsActivity)context).updateScrollBar(getLastId());
                                	((ClipartsActivity)context).updateFavoriteButton();
                                	((ClipartsActivity)context).applyBorderColor(getLastId());
                                	((ClipartsActivity)context).updateLayout();
                                }
                                break;
                            }
                        }
                        break;
                    }
                    case MotionEvent.ACTION_MOVE: {
                        // Two fingers down and no handle drag: rotate and scale the active layer,
                        // whichever layer the first finger picked.
                        if (primaryPointerId != -1 && secondaryPointerId != -1
                                && !dragHandle) {
                        	// If a tracked pointer id is missing from this event, the index lookup
                        	// yields an invalid index and the catch below drops the event.
                        	try {
                            	float x, x2, y, y2;
								x = event.getX(event.findPointerIndex(primaryPointerId)) - offsetX;
								y = event.getY(event.findPointerIndex(primaryPointerId)) - offsetY;
								x2 = event.getX(event.findPointerIndex(secondaryPointerId)) - offsetX;
								y2 = event.getY(event.findPointerIndex(secondaryPointerId)) - offsetY;
	                            float distance = (float) Math.sqrt(
	                                    (x - x2) * (x - x2) + (y - y2) * (y - y2));

	                            // The first MOVE after a finger goes down only stores the finger
	                            // distance and the current scales as the reference values for this
	                            // gesture.
	                            if (gestureStart) {
	                                gestureStart = false;
	                                pinchStartDistance = distance;
	                                ((SvgLayer) layers.get(layers.size() - 1)).initialCookies.setScaleX(
	                                		((SvgLayer) layers.get(layers.size() - 1)).cookies.getScaleX());
	                                ((SvgLayer) layers.get(layers.size() - 1)).initialCookies.setScaleY(
	                                		((SvgLayer) layers.get(layers.size() - 1)).cookies.getScaleY());
	                            } else {
	                                // rotation
	                                float angle1 = (float) Math.atan2(
	                                		prevY - touchY, prevX - touchX);
	                                // Rotation step is the change in angle of the line between the
	                                // fingers since the last event, wrapped into -180..180; a line
	                                // that was at 170 degrees and is now at -170 gives -340, which
	                                // wraps to 20.
	                                float angle2 = (float) Math.atan2(y - y2, x - x2);
	                                angle1 = (float) Math.toDegrees(angle1) % 360;
	                                angle2 = (float) Math.toDegrees(angle2) % 360;
	                                float angle = angle2 - angle1;
	                                if (angle < -180) {
	                                    angle = angle + 360;
	                                } else if (angle > 180) {
	                                    angle = angle - 360;
	                                }
	                                
	                                ((SvgLayer)layers.get(layers.size() - 1)).cookies.setAngle(((SvgLayer)layers.get(layers.size() - 1)).cookies.getAngle() + angle);

	                                // zooming
	                                if (pinchStartDistance != 0) {
	                                	float val1 = ((SvgLayer)layers.get(layers.size() - 1)).initialCookies.getScaleX();
	                                    float val2 = ((SvgLayer)layers.get(layers.size() - 1)).initialCookies.getScaleY();
	                                    // The square root damps the pinch: fingers twice as far
	                                    // apart give a factor of about 1.41, so a start scale of
	                                    // 0.8 becomes 1.13. The result is then clamped to
	                                    // 0.55..1.25 on each axis.
	                                    float scale1 = (float) Math.sqrt(distance / pinchStartDistance);
	                                    float newScaleX = scale1 * val1;
	                                    float newScaleY = scale1 * val2;
	                                    
	                                    if (newScaleX <= 0.55f) newScaleX = 0.55f;
	                                    if (newScaleX >= 1.25f) newScaleX = 1.25f;
	                                    if (newScaleY <= 0.55f) newScaleY = 0.55f;
	                                    if (newScaleY >= 1.25f) newScaleY = 1.25f;

	                                    ((SvgLayer)layers.get(layers.size() - 1)).cookies.setScaleX(newScaleX);
	                                    ((SvgLayer)layers.get(layers.size() - 1)).cookies.setScaleY(newScaleY);
	                                }

	                                invalidate();
	                                
	                                RectF bounds = computeBounds(((SvgLayer)layers.get(layers.size() - 1)).cookies,
	                                        viewSize.x, viewSize.y,
	                                        ((SvgLayer)layers.get(layers.size() - 1)).fitX,
	                                        ((SvgLayer)layers.get(layers.size() - 1)).fitY);
	        						PointF[] points = new PointF[4];
	        				        float cx = bounds.centerX();
	        				        float cy = bounds.centerY();
	        				        float layerAngle = ((SvgLayer)layers.get(layers.size() - 1)).cookies.getAngle();
	        						points[0] = rotatePoint(bounds.left, bounds.top, layerAngle, cx, cy);
	        						points[1] = rotatePoint(bounds.right, bounds.top, layerAngle, cx, cy);
	        						points[2] = rotatePoint(bounds.right, bounds.bottom, layerAngle, cx, cy);
	        						points[3] = rotatePoint(bounds.left, bounds.bottom, layerAngle, cx, cy);
	                            }

	                            // The current finger positions become the references for the next
	                            // rotation step.
	                            prevX = x;
	                            prevY = y;
	                            touchX = x2;
	                            touchY = y2;
							} catch (IllegalArgumentException e) {
								e.printStackTrace();
							}
                        } else {
                            // The down did not hit any layer, so single-finger motion does
                            // nothing.
                            if (startX == -1.0f || startY == -1.0f) {
                                break;
                            }
                            // Handle drag: the distance and angle of the finger from the layer
                            // center drive the scale and rotation.
                            if (dragHandle) {
                                // adjustZoom
                                
                                RectF bounds = computeBounds(((SvgLayer)layers.get(layers.size() - 1)).cookies, viewSize.x,
                                        viewSize.y, ((SvgLayer)layers.get(layers.size() - 1)).fitX,
                                        ((SvgLayer)layers.get(layers.size() - 1)).fitY);

                                try {
									float x, y, cx, cy;
									x = event.getX(event.findPointerIndex(primaryPointerId)) - offsetX;
									y = event.getY(event.findPointerIndex(primaryPointerId)) - offsetY;
									// The center of the unrotated bounds is also the rotation
									// center that drawItem uses.
									cx = bounds.centerX();
									cy = bounds.centerY();
	                                float distance = (float) Math.sqrt(
	                                		(x - cx) * (x - cx) + (y - cy) * (y - cy));
	
	                                // The first MOVE of the handle drag stores the start distance
	                                // and the current scales, so the scale changes relative to
	                                // where the drag began.
	                                if(gestureStart) {
	                                    gestureStart = false;
	                                    startDistance = distance;
	                                    startDistanceAlt = distance;
	                                    ((SvgLayer) layers.get(layers.size() - 1)).initialCookies.setScaleX(
	                                    		((SvgLayer) layers.get(layers.size() - 1)).cookies.getScaleX());
	                                    ((SvgLayer) layers.get(layers.size() - 1)).initialCookies.setScaleY(
	                                    		((SvgLayer) layers.get(layers.size() - 1)).cookies.getScaleY());
	                                }
	                                else {
	                                    if (startDistance != 0) {
	                                    	float val = ((SvgLayer) layers.get(layers.size() - 1)).initialCookies.getScaleX();
	                                        // The same damped factor as the pinch. If a scale
	                                        // starts at 1.0 and the finger moves from 100 to 144
	                                        // px from the center, the factor is 1.2; at 196 px it
	                                        // is 1.4 and gets clamped to 1.25.
	                                        float scaleX = (float) Math.sqrt(
	                                        		distance / startDistance);
	                                        if ((val * scaleX) <= 0.55f) scaleX = 0.55f;
	                                        else if ((val * scaleX) >= 1.25f) scaleX = 1.25f;
	                                        else scaleX = val * scaleX;
	
	                                        ((SvgLayer) layers.get(layers.size() - 1)).cookies.setScaleX(scaleX);
	
	                                    }
	                                    if (startDistanceAlt != 0) {
	                                    	float val = ((SvgLayer) layers.get(layers.size() - 1)).initialCookies.getScaleY();
	                                        float scaleY = (float) Math.sqrt(
	                                        		distance / startDistanceAlt);
	                                        if ((val * scaleY) <= 0.55f) scaleY = 0.55f;
	                                        else if ((val * scaleY) >= 1.25f) scaleY = 1.25f;
	                                        else scaleY = val * scaleY;
	                                        ((SvgLayer) layers.get(layers.size() - 1)).cookies.setScaleY(scaleY);
	
	                                    }
	
	                                    // Here touch holds the center from the previous event, so
	                                    // this is the finger's angle around the center last time
	                                    // versus now.
	                                    float angle1 = (float) Math.atan2(
	                                    		prevY - touchY, prevX - touchX);
	                                    float angle2 = (float) Math.atan2(y - cy, x - cx);
	                                    angle1 = (float) Math.toDegrees(angle1) % 360;
	                                    angle2 = (float) Math.toDegrees(angle2) % 360;
	                                    float angle = angle2 - angle1;
	                                    if (angle < -180) {
	                                        angle = angle + 360;
	                                    } else if (angle > 180) {
	                                        angle = angle - 360;
	                                    }
	                                    ((SvgLayer)layers.get(layers.size() - 1)).cookies.setAngle(((SvgLayer)layers.get(layers.size() - 1)).cookies.getAngle() + angle);
	
	                                }
	                                prevX = x;
	                                prevY = y;
	                                // Keeps the center as the other end of the reference line for
	                                // the next rotation step.
	                                touchX = cx;
	                                touchY = cy;
								} catch (IllegalArgumentException e) {
									e.printStackTrace();
									break;
								}
                            } else {
                                // adjust position
                                float x = (float) event.getX(event.findPointerIndex(primaryPointerId)) - offsetX;
                                float y = (float) event.getY(event.findPointerIndex(primaryPointerId)) - offsetY;
                                float xoff = (x - startX) / viewSize.x;
                                float initialPosX = ((SvgLayer)layers.get(layers.size() - 1)).initialCookies.getOffsetX() + xoff;
                                ((SvgLayer)layers.get(layers.size() - 1)).cookies.setOffsetX(initialPosX);

                                float yoff = (y - startY) / viewSize.y;
                                float initialPosY = ((SvgLayer)layers.get(layers.size() - 1)).initialCookies.getOffsetY() + yoff;
                                ((SvgLayer)layers.get(layers.size() - 1)).cookies.setOffsetY(initialPosY);
                            }
                            invalidate();
                        }
                        break;
                    }
                    case MotionEvent.ACTION_UP: {
                        // Commits the dragged offset to initialCookies so the next drag continues
                        // from here, and clears the state that links MOVE events to a picked
                        // layer.
                        primaryPointerId = -1;
                        ((SvgLayer)layers.get(layers.size() - 1)).initialCookies.setOffsetX(((SvgLayer)layers.get(layers.size() - 1)).cookies.getOffsetX());
                        ((SvgLayer)layers.get(layers.size() - 1)).initialCookies.setOffsetY(((SvgLayer)layers.get(layers.size() - 1)).cookies.getOffsetY());
                        startX = -1.0f;
                        startY = -1.0f;
                        dragHandle = false;
                        break;
                    }
                }
                return true;
            }
        });
    }

    /**
     * Parses an SVG resource, applies the style values stored in cookies and draws it to fill the
     * whole canvas, positioned by the cookies.
     */
    public static void drawSvgResource(Context context, Canvas canvas, int resourceId, SvgCookies cookies) {
        if (context == null || canvas == null) {
            throw new NullPointerException();
        }
        SVG svg = SVGParser.getSVGFromResource(context.getResources(), resourceId);
        svg.setStyle(cookies.getColor(), cookies.getBlendIndex(), cookies.getStickerId(), cookies.getShadowLevel(), cookies.getHue());
        drawSvg(canvas, svg, cookies);
    }
    
    /**
     * Converts a layer's fractional offset and scale into pixels in a displayedWidth by
     * displayedHeight space. Unrotated, the center is W*offsetX + W*fitX/2 and the width is
     * W*fitX*(2*scaleX - 1). With W 500, fitX 1 and offsetX 0, scale 1 spans 0..500 and scale 0.55
     * spans 225..275.
     */
    static RectF computeBounds(SvgCookies cookies, int displayedWidth, int displayedHeight, 
            float fitX, float fitY) {
        float left, right, top, bottom;
        if (!cookies.rotated && !cookies.rotatedMirrored) {
            float center_left = displayedWidth * cookies.getScaleX() * fitX
                    + displayedWidth * cookies.getOffsetX();
            // Mirrors right across the center, which fixes the center at W*offsetX + W*fitX/2
            // whatever the scale.
            left = displayedWidth * 2 * cookies.getOffsetX() + (displayedWidth * fitX - center_left);
            right = center_left;
            
            float center_top = displayedHeight * cookies.getScaleY() * fitY
                    + displayedHeight * cookies.getOffsetY();
            top = displayedHeight * 2 * cookies.getOffsetY() + (displayedHeight * fitY - center_top);
            bottom = center_top;
        } else {
            // A rotated layer is laid out with fitX and fitY swapped, then its width and height
            // are swapped around the same center.
            float x, y, x2, y2;
            x = displayedWidth * cookies.getScaleX() * fitY
                    + displayedWidth * cookies.getOffsetX();
            y = displayedHeight * cookies.getScaleY() * fitX
                    + displayedHeight * cookies.getOffsetY();
            x2 = displayedWidth * 2 * cookies.getOffsetX() + (displayedWidth * fitY - x);
            y2 = displayedHeight * 2 * cookies.getOffsetY() + (displayedHeight * fitX - y);

            // the rotated layer swaps its width and height around the same center
            left = (x + x2 - (y - y2)) / 2;
            right = (x + x2 + (y - y2)) / 2;
            top = (y + y2 - (x - x2)) / 2;
            bottom = (y + y2 + (x - x2)) / 2;

            // The mirrored variant reflects the top across the display height and takes the
            // horizontal extent from before the swap as the height.
            if (cookies.rotatedMirrored) {
                top = displayedHeight - bottom;
                bottom = Math.abs(x - x2) + top;
            }
        }
        return new RectF(left, top, right, bottom);
    }
    
    /**
     * Rotates (x, y) around (cx, cy) by angle degrees. The negated angle in these formulas gives a
     * clockwise turn on a y-down screen, the same direction as Matrix.postRotate: (10, 0) around
     * the origin at 90 degrees becomes (0, 10).
     */
    static PointF rotatePoint(float x, float y, float angle, float cx, float cy) {
    	PointF point = new PointF();
		float corner = (float) Math.toRadians((float) angle * -1);
		point.x = (float) ((x - cx) * Math.cos(corner)
				+ (y - cy) * Math.sin(corner) + cx);
		point.y = (float) ((y - cy) * Math.cos(corner)
				- (x - cx) * Math.sin(corner) + cy);
    	return point;
    }
    
    /**
     * Draws one layer: bounds shifted by the offset, then rotation and mirroring around the bounds
     * center. When c is non-zero it also draws the white and black outline and the four corner
     * handles. The Picture goes last, into the rect resized by the layer's Picture-to-bounds
     * ratios.
     */
    private static void drawItem(Canvas canvas, int offsetX, int offsetY, int viewW, int viewH,
            SvgLayer slot, int c) {
        if (canvas == null) {
            return;
        }
        
        Matrix matrix = new Matrix();
        
        RectF bounds = computeBounds(slot.cookies, viewW, viewH, slot.fitX, slot.fitY);
        RectF rect = new RectF(bounds.left + offsetX, bounds.top + offsetY, bounds.right + offsetX,
                bounds.bottom + offsetY);
        
        // Rotation is applied after the mirror scale, both around the same center, so a mirrored
        // layer is flipped in its own frame before it is turned.
        matrix.postRotate(slot.cookies.getAngle(), rect.centerX(), rect.centerY());
        matrix.preScale(slot.cookies.isMirroredHorizontally() ? -1 : 1, slot.cookies.isMirroredVertically() ? -1 : 1, rect.centerX(),
                rect.centerY());
        // Replaces the canvas's current matrix instead of adding to it, so the frame and the
        // Picture are drawn with exactly this transform.
        canvas.setMatrix(matrix);
        
        if (c != 0) {
            Paint paint = new Paint();
            paint.setColor(Color.WHITE);
            paint.setStrokeWidth(1.0f);
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawRect(rect.left, rect.top, rect.right - 1, rect.bottom - 1, paint);
            
            canvas.drawRect(rect, paint);
            
            paint.setColor(Color.BLACK);
            
            canvas.drawRect(rect.left + 1, rect.top + 1, rect.right - 2, rect.bottom - 2, paint);
            
            // Half the handle width centers each handle image on a corner; the width is used for
            // both axes.
            int addXOffset = cornerBitmap.getWidth() / 2;
            int addYOffset = cornerBitmap.getWidth() / 2;
            
            canvas.drawBitmap(cornerBitmap, rect.left - addXOffset,
                    rect.top - addYOffset, paint);
            canvas.drawBitmap(cornerBitmap, rect.right - addXOffset,
                    rect.top - addYOffset, paint);
            canvas.drawBitmap(cornerBitmap, rect.left - addXOffset,
                    rect.bottom - addYOffset, paint);
            canvas.drawBitmap(cornerBitmap, rect.right - addXOffset,
                    rect.bottom - addYOffset, paint);
        }

        // Shrinks or stretches the target by the Picture-to-bounds ratio computed when the layer
        // was set up.
        rect.right = rect.left + (rect.width() * slot.scaleX);
        rect.bottom = rect.top + (rect.height() * slot.scaleY);
        
        canvas.drawPicture(slot.svg.getPicture(), rect);
    }
    
	/**
	 * Draws one SVG onto a whole canvas through a temporary layer. It applies the cookie border
	 * first, then fits the Picture to the canvas while keeping its aspect ratio before drawItem
	 * places it; no frame is drawn.
	 */
	private static void drawSvg(Canvas canvas, SVG svg, SvgCookies cookies) {
		if (canvas != null) {
			SvgLayer slot = new SvgLayer(0, "");
			slot.svg = svg;
			slot.cookies = cookies;
			svg.setBorder(cookies.getBorderColor(), cookies.getBorderSize());
			Picture p = svg.getPicture();
			if (svg.getBounds() != null) {
				RectF bounds = svg.getBounds();
				// Ratio of the Picture's size to the SVG's bounds; with no bounds the Picture is
				// drawn at the full rect size.
				slot.scaleX = p.getWidth() / bounds.width();
				slot.scaleY = p.getHeight() / bounds.height();
			} else {
				slot.scaleX = 1;
				slot.scaleY = 1;
			}
			Point viewSize = new Point(canvas.getWidth(), canvas.getHeight());
			// For a rotated layer the canvas width and height are swapped, to match the swapped
			// axes in computeBounds.
			if (!cookies.rotated && !cookies.rotatedMirrored) {
				slot.fitX = (float) p.getWidth() / viewSize.x;
				slot.fitY = (float) p.getHeight() / viewSize.y;
			} else {
				slot.fitX = (float) p.getWidth() / viewSize.y;
				slot.fitY = (float) p.getHeight() / viewSize.x;
			}
			// Dividing by the larger ratio makes the longer side fill the canvas: a 200x100
			// Picture on a 400x400 canvas gives 0.5 and 0.25, normalized to 1 and 0.5.
			float max = Math.max(slot.fitX, slot.fitY);
			slot.fitX /= max;
			slot.fitY /= max;
			drawItem(canvas, 0, 0, canvas.getWidth(), canvas.getHeight(), slot, 0);
		}
	}
	
    /**
     * Like drawSvgResource but reads the SVG from a file path; a null result or a missing Picture
     * is reported as an SVGParseException.
     */
    public static void drawSvgFile(Canvas canvas, String fileName, SvgCookies cookies) throws FileNotFoundException {
        if (canvas == null || fileName == null || cookies == null) {
            throw new NullPointerException();
        }
        SVG svg = readSvgFile(fileName);
        if (svg == null || svg.getPicture() == null) {
            throw new SVGParseException("Can not open file!");
        }

        svg.setStyle(cookies.getColor(), cookies.getBlendIndex(), cookies.getStickerId(), cookies.getShadowLevel(), cookies.getHue());
        drawSvg(canvas, svg, cookies);
    }
    
    /** Parses the SVG file and closes it again. */
    public static SVG readSvgFile(String fileName) throws FileNotFoundException {
        FileInputStream in = new FileInputStream(fileName);
        try {
            return SVGParser.getSVGFromInputStream(in);
        } finally {
            try {
                // An IOException from close is ignored, so the parse result or parse exception is
                // what the caller sees.
                in.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Adds a layer that fits the displayed image and is centered on it. First it re-derives
     * viewSize and offsetX/Y from the current bitmap and image matrix, so a layer added after a
     * zoom is laid out against the zoomed size. It needs viewSize from onMeasure, and it casts the
     * drawable to the BitmapDrawable that setImageBitmap creates.
     */
    private void addLayer(SvgLayer slot) {
        BitmapDrawable d = (BitmapDrawable) getDrawable();
        if (d != null) {
            Bitmap b = d.getBitmap();
            if (b != null) {
                int vwidth = getWidth();
                int vheight = getHeight();
                Matrix m = getImageMatrix();
                float[] values = new float[9];
                m.getValues(values);
                // Entries 0 and 4 of the matrix are the X and Y scale: a 1000 px wide bitmap at
                // 0.9 is 900 px, and in a 1080 px wide view offsetX becomes 90.
                float sx = b.getWidth() * values[0];
                float sy = b.getHeight() * values[4];
                viewSize.x = (int) sx;
                viewSize.y = (int) sy;
                offsetX = (vwidth - viewSize.x) / 2;
                offsetY = (vheight - viewSize.y) / 2;
            }
        }
        
        Picture p = slot.svg.getPicture();
        if (slot.svg.getBounds() != null) {
            RectF bounds = slot.svg.getBounds();
            slot.scaleX = p.getWidth() / bounds.width();
            slot.scaleY = p.getHeight() / bounds.height();
        } else {
        	slot.scaleX = 1;
            slot.scaleY = 1;
        }
        slot.cookies = new SvgCookies();
        slot.initialCookies = new SvgCookies();
        // Fits the Picture's aspect ratio so its longer side fills the image, then centers the
        // shorter side. For a 200x100 Picture on a 900x600 image, fitY is 0.75 and the Y offset is
        // (1 - 0.75) / 2 = 0.125, which is 75 px.
        slot.fitX = (float) p.getWidth() / viewSize.x;
        slot.fitY = (float) p.getHeight() / viewSize.y;
        float max = Math.max(slot.fitX, slot.fitY);
        slot.fitX /= max;
        slot.fitY /= max;
        float offX = (1.0f - slot.fitX) / 2 * viewSize.x;
        float offY = (1.0f - slot.fitY) / 2 * viewSize.y;
        slot.initialCookies.setOffsetX(offX / viewSize.x);
        slot.initialCookies.setOffsetY(offY / viewSize.y);
        slot.cookies.setOffsetX(offX / viewSize.x);
        slot.cookies.setOffsetY(offY / viewSize.y);
        
        layers.add(slot);
        
        // Adding the first layer alone does not mark the view changed; a second layer or any touch
        // does.
        if (layers.size() > 1) {
            changed = true;
        }
        invalidate();
    }

    public final int getLayerCount() {
        return layers.size();
    }
    
    /**
     * Recolors the active layer in both its cookies and its SVG; any exception is ignored, and
     * nothing happens without layers.
     */
    public final void setColor(int color) {
    	try {
			if (layers.size() > 0) {
			    changed = true;
			    ((SvgLayer)layers.get(layers.size() - 1)).cookies.setColor(color);
			    ((SvgLayer)layers.get(layers.size() - 1)).svg.setFillColor(color);
			    invalidate();
			}
		} catch (Exception e) {}
    }

    public final void addResource(int pos, int resourceId) {
        SVG svg = SVGParser.getSVGFromResource(getResources(), resourceId);
        
        SvgLayer slot = new SvgLayer(pos, resourceId);
        slot.svg = svg;
        
        addLayer(slot);
    }

	public final void addFile(int pos, String file) throws FileNotFoundException {
		SVG svg = readSvgFile(file);
        if (svg == null || svg.getPicture() == null) {
            throw new SVGParseException("Can not open file!");
        }
        
        SvgLayer slot = new SvgLayer(pos, file);
        slot.svg = svg;
        
        addLayer(slot);
	}

    /**
     * Shows the bitmap centered and scaled to fit inside the margins, then resets the zoom to that
     * fit. If the view has no size yet, the previous scale is kept, which is 0 on the first call.
     */
    public final void setBitmap(Bitmap bitmap) {
        if (bitmap == null) return;
        if ((bitmapHeight != bitmap.getHeight()) || (bitmapWidth != bitmap.getWidth())) {
            bitmapHeight = bitmap.getHeight();
            bitmapWidth = bitmap.getWidth();
        }

        if (getWidth() != 0 && getHeight() != 0) {
            // Fits the axis with less spare room: in a 1080x1920 view a 2000x1500 bitmap leaves
            // 420 vs -920, so it fits the width, which is 1040/2000 = 0.52 with a 20 px margin.
            if ((getHeight() - bitmapHeight) > (getWidth() - bitmapWidth)) {
                minScale = (float) (getWidth() - (2 * margin)) / bitmapWidth;
            } else {
                minScale = (float) (getHeight() - (2 * margin)) / bitmapHeight;
            }

            scale = minScale;
        }

        Matrix matrix = new Matrix();
        matrix.preScale(scale, scale);

        matrix.postTranslate(getWidth() / 2 - bitmapWidth * scale / 2, getHeight() / 2
                - bitmapHeight * scale / 2);
        // Forces onDraw to rebuild the clip for the new bitmap and scale.
        clipRect = null;
        setImageMatrix(matrix);
        
        try {
            center.x = getWidth() / 2;
            center.y = getHeight() / 2;
        } catch (Exception e) {
        }
        
        super.setImageBitmap(bitmap);

    }
    
    /**
     * Removes the topmost, active layer, so the layer below becomes active.
     */
    public final void undo() {
        synchronized(layers) {
            if (layers != null && layers.size() > 0) {
                layers.remove(layers.size() - 1);
                if (layers.size() <= 0) {
                    this.changed = false;
                }
                invalidate();
            }
        }
    }

    /**
     * Applies the opacity to the active layer's SVG and stores it in the cookie's sticker-id slot.
     * getOpacity reads that slot, and the static draw helpers pass it as the third setStyle
     * argument.
     */
    public final void setOpacity(int opacity) {
        if (layers.size() == 0) {
            return;
        }
        
        SvgLayer slot = (SvgLayer)layers.get(layers.size() - 1);
        int jx = slot.cookies.getColor();
        int ky = slot.cookies.getBlendIndex();
        int alpha = slot.cookies.getShadowLevel();
        int padding = slot.cookies.getHue();
        slot.svg.setStyle(jx, ky, opacity, alpha, padding);
        slot.cookies.setStickerId(opacity);
        invalidate();
    }

    /**
     * Sets the border on the active layer's SVG and records the color and size in its cookies
     * through setPosition.
     */
    public final void setBorder(int color, int size) {
        if (layers.size() == 0) {
            return;
        }
        
        int index = layers.size() - 1;
        SvgLayer layer = ((SvgLayer)layers.get(index));
        layer.svg.setBorder(color, size);
        layer.cookies.setPosition(color, size);

        invalidate();
    }

    /**
     * Returns the layers' own cookie objects, not copies, after writing each layer's flip flags,
     * id, resource id and file path into them; callers and later edits share the same instances.
     */
    public final Object getCookies() {
        Vector list = new Vector(layers.size());
        for (int i = 0; i < layers.size(); i++) {
            SvgCookies cookies = (((SvgLayer)layers.get(i)).cookies);
            cookies.flipHorizontal = ((SvgLayer)layers.get(i)).flipHorizontal;
            cookies.flipVertical = ((SvgLayer)layers.get(i)).flipVertical;
            cookies.setClipartId(((SvgLayer)layers.get(i)).id);
            cookies.setResourceId(((SvgLayer)layers.get(i)).resourceId);
            cookies.setFilePath(((SvgLayer)layers.get(i)).file);
            list.add(cookies);
        }
        return list;
    }

    /**
     * Needs at least one layer. Stores how far the active layer's bottom edge lies below inset;
     * onDraw draws the layer that much higher, so its bottom lands on inset. An edge at 800 with
     * an inset of 600 shifts it up 200 px.
     */
    public final void setBottomInset(int inset) {
        RectF bounds = computeBounds(((SvgLayer)layers.get(layers.size() - 1)).cookies, viewSize.x, 
                viewSize.y, ((SvgLayer)layers.get(layers.size() - 1)).fitX, 
                ((SvgLayer)layers.get(layers.size() - 1)).fitY);
        bottomInset = (int) (bounds.bottom + offsetY - inset);
    }

    /**
     * Falls back to 0xFF when there are no layers, and otherwise returns the value setOpacity
     * stored.
     */
    public final int getOpacity() {
        if (layers.size() == 0) {
            return 0xFF;
        }
        return ((SvgLayer)layers.get(layers.size() - 1)).cookies.getStickerId();
    }

    /**
     * Same as setBottomInset for the right edge: onDraw shifts the active layer left until its
     * right edge reaches inset.
     */
    public final void setRightInset(int inset) {
        RectF bounds = computeBounds(((SvgLayer)layers.get(layers.size() - 1)).cookies, viewSize.x, 
                viewSize.y, ((SvgLayer)layers.get(layers.size() - 1)).fitX, 
                ((SvgLayer)layers.get(layers.size() - 1)).fitY);
        rightInset = (int) (bounds.right + offsetX - inset);
    }
    
    public final boolean isChanged() {
        return changed;
    }
    
    public final void flipHorizontal() {
        if (layers.size() != 0) {
            ((SvgLayer)layers.get(layers.size() - 1)).cookies.mirrorHorizontally();
            invalidate();
        }
    }
    
    public final void flipVertical() {
        if (layers.size() != 0) {
            ((SvgLayer)layers.get(layers.size() - 1)).cookies.mirrorVertically();
            invalidate();
        }
    }
    
    /**
     * Needs at least one layer; bottom edge of the active layer's unrotated bounds in view pixels.
     */
    public final float getBottomEdge() {
        RectF bounds = computeBounds(((SvgLayer)layers.get(layers.size() - 1)).cookies, viewSize.x, 
                viewSize.y, ((SvgLayer)layers.get(layers.size() - 1)).fitX, 
                ((SvgLayer)layers.get(layers.size() - 1)).fitY);
        return bounds.bottom + offsetY;
    }

    /**
     * Needs at least one layer; right edge of the active layer's unrotated bounds in view pixels.
     */
    public final float getRightEdge() {
        RectF bounds = computeBounds(((SvgLayer)layers.get(layers.size() - 1)).cookies, viewSize.x,
                viewSize.y, ((SvgLayer)layers.get(layers.size() - 1)).fitX,
                ((SvgLayer)layers.get(layers.size() - 1)).fitY);
        return bounds.right + offsetX;
    }
    
    /**
     * Id of the active layer, or 0 when there are no layers.
     */
    public final int getLastId() {
		if(layers.size() > 0) {
			return ((SvgLayer)layers.get(layers.size() - 1)).id;
		}
		return 0;
	}

    public final void resetBottomInset() {
        bottomInset = 0;
    }
    
    public final void resetRightInset() {
        rightInset = 0;
    }

    /**
     * Steps the bitmap scale up by zoomStep, up to maxScale, around the shared center.
     */
    public final void zoomIn() {
        scale += zoomStep;

        if (scale > maxScale) {
            scale = maxScale;
        }

        applyZoom();

    }

    /**
     * Steps the bitmap scale down by zoomStep, down to the fit scale from setBitmap.
     */
    public final void zoomOut() {
        scale -= zoomStep;

        if (scale < minScale) {
            scale = minScale;
        }

        applyZoom();

    }

    /**
     * Rebuilds the image matrix for the current scale, centered on center, and drops the cached
     * clip. Layer sizes are only re-derived from the new matrix the next time addLayer runs.
     */
    private void applyZoom() {

        clipRect = null;
        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        matrix.postTranslate(center.x - bitmapWidth * scale / 2, center.y
                - bitmapHeight * scale / 2);
        setScaleType(ImageView.ScaleType.MATRIX);
        setImageMatrix(matrix);
        invalidate();
    }
    
    public final boolean hasLayers() {
        return layers.size() > 0;
    }
    /**
     * Draws the bitmap, then every layer in list order inside the bitmap's clip; only the last
     * layer gets the inset shift and the frame with handles.
     */
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        
        // Layers are clipped to the area of the displayed image. The clip is cached until
        // applyZoom or setBitmap clears it.
        if (clipRect == null) {
            clipLeft = center.x - bitmapWidth * scale / 2;
            clipTop = center.y - bitmapHeight * scale / 2;
            clipRect = new Rect();
            clipRect.left = (int) clipLeft;
            clipRect.right = (int) (clipRect.left + bitmapWidth
                    * scale);
            clipRect.top = (int) clipTop;
            clipRect.bottom = (int) ((int) clipTop + bitmapHeight * scale);
        }

        canvas.clipRect(clipRect);
        
        int offsetX = 0;
        int offsetY = 0;
        
        // When the canvas is not the view's own size, the view's screen position is added so
        // layers still line up with the bitmap.
        if (canvas.getWidth() != this.getWidth() || canvas.getHeight() != this.getHeight()) {
        	this.getLocationOnScreen(location);
        	offsetX = location[0];
        	offsetY = location[1];
        }

        synchronized(this) {
            for (int i = 0; i < layers.size(); i++) {
                int rr = 0, bb = 0;
                // Only the active layer uses the insets and a non-zero c, which makes drawItem
                // draw its frame and handles.
                if (i == layers.size() - 1) {
                    rr = rightInset;
                    bb = bottomInset;
                }
                drawItem(canvas, this.offsetX + offsetX - rr,
                        this.offsetY + offsetY - bb, viewSize.x, viewSize.y,
                        (SvgLayer)layers.get(i), i == layers.size() - 1 ? 0xFFFFFFFF : 0);
            }
        }
    }
    
    /**
     * Measures to the full spec sizes, and on the first pass with a positive width creates
     * viewSize; later size changes do not update it.
     */
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        if (width > 0 && !sizeKnown) {
            sizeKnown = true;
            viewSize = new Point(width, height);
            // Layers added before this point are redrawn now that viewSize exists.
            if (layers != null && layers.size() > 0) {
                invalidate();
            }
        }
        setMeasuredDimension(width, height);
    }
}

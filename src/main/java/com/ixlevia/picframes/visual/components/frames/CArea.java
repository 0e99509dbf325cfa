package com.ixlevia.picframes.visual.components.frames;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.MotionEvent;
import android.view.View;

import com.ixlevia.photostudio.data.ColorSplashState;
import com.ixlevia.photostudio.data.PhotoPath;
import com.ixlevia.photostudio.visual.components.SizeListener;
import com.ixlevia.picframes.core.FrameChangeListener;
import com.ixlevia.picframes.visual.PicframesEditorActivity;
import com.ixlevia.picframes.visual.components.PicframeEditorView;

import java.util.Vector;

/**
 * One photo area of a picture frame. Its outline is a rectangle given by four vertices in frame
 * units (v0 top-left, v1 bottom-left, v2 bottom-right, v3 top-right, so v0-v1 is a vertical edge
 * and v1-v2 a horizontal one). The photo covers the area; it can be moved (offset in frame units),
 * zoomed and turned.
 */
public class CArea extends FrameElement implements Parcelable {
    private static final int MAX_PHOTO_SIZE = 1024;
    private static final float ZOOM_STEP = 1.2f;

    /** The boards around this area. */
    public Vector pieces = new Vector();
    /** The corners, in the order described above. */
    public Vector vertices = new Vector();
    /** The frame the area belongs to. */
    public Frame2 template;

    private PhotoPath photoPath;
    private Bitmap bitmap;
    private float offsetX;
    private float offsetY;
    private float rotation;
    private float zoom = 1.0f;
    private boolean selected;
    private boolean highlighted;
    private boolean mergeMark;
    private boolean dirty;
    private SizeListener listener;
    private float pinchDistance;
    private float pinchZoom;
    private final Matrix matrix = new Matrix();

    public CArea(float left, float top, float right, float bottom) {
        vertices.add(new FramePiece(left, top));
        vertices.add(new FramePiece(left, bottom));
        vertices.add(new FramePiece(right, bottom));
        vertices.add(new FramePiece(right, top));
    }

    protected CArea(Parcel in) {
        this(in.readFloat(), in.readFloat(), in.readFloat(), in.readFloat());
        String path = in.readString();
        String uri = in.readString();
        if (path != null || uri != null) {
            photoPath = new PhotoPath(path, uri);
        }
        offsetX = in.readFloat();
        offsetY = in.readFloat();
        rotation = in.readFloat();
        zoom = in.readFloat();
    }

    public static final Parcelable.Creator<CArea> CREATOR = new Parcelable.Creator<CArea>() {
        @Override
        public CArea createFromParcel(Parcel in) {
            return new CArea(in);
        }

        @Override
        public CArea[] newArray(int size) {
            return new CArea[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeFloat(getLeftU());
        dest.writeFloat(getTopU());
        dest.writeFloat(getRightU());
        dest.writeFloat(getBottomU());
        dest.writeString(photoPath == null ? null : photoPath.getPath());
        dest.writeString(photoPath == null ? null : photoPath.getUri());
        dest.writeFloat(offsetX);
        dest.writeFloat(offsetY);
        dest.writeFloat(rotation);
        dest.writeFloat(zoom);
    }

    private FramePiece vertex(int i) {
        return (FramePiece) vertices.elementAt(i);
    }

    public final float getLeftU() {
        return Math.min(vertex(0).getX(), vertex(2).getX());
    }

    public final float getRightU() {
        return Math.max(vertex(0).getX(), vertex(2).getX());
    }

    public final float getTopU() {
        return Math.min(vertex(0).getY(), vertex(2).getY());
    }

    public final float getBottomU() {
        return Math.max(vertex(0).getY(), vertex(2).getY());
    }

    /**
     * Moves the vertical (or horizontal) edge lying at from to to.
     */
    final void moveEdge(boolean verticalEdge, float from, float to) {
        for (Object o : vertices) {
            FramePiece v = (FramePiece) o;
            if (verticalEdge && Math.abs(v.getX() - from) < 0.0001f) {
                v.setX(to);
            } else if (!verticalEdge && Math.abs(v.getY() - from) < 0.0001f) {
                v.setY(to);
            }
        }
    }

    // ---- photo ----

    /**
     * Sets the photo to show; it is read by loadPhoto. Returns whether there is a photo now.
     */
    public final boolean setPhoto(PhotoPath path) {
        photoPath = path;
        return path != null;
    }

    /**
     * Sets the photo together with its already decoded bitmap (applied by applyPhoto).
     */
    public final boolean setPhoto(PhotoPath path, Bitmap photo) {
        if (path == null || photo == null) {
            return false;
        }
        photoPath = path;
        releaseBitmap();
        bitmap = photo;
        return true;
    }

    /**
     * Puts another photo in, starting from the centred, unturned position.
     */
    public final boolean replacePhoto(PhotoPath path) {
        if (!setPhoto(path)) {
            return false;
        }
        resetPhoto();
        return true;
    }

    /**
     * Sets the photo without loading it; null empties the area.
     */
    public final void assignPhoto(PhotoPath path) {
        photoPath = path;
        if (path == null) {
            releaseBitmap();
        }
    }

    /**
     * Reads the photo (upright, at most MAX_PHOTO_SIZE on a side) into the area.
     */
    public final void loadPhoto() {
        releaseBitmap();
        if (photoPath != null) {
            ColorSplashState state = new ColorSplashState(photoPath.getPath(), photoPath.getUri());
            if (state.load(MAX_PHOTO_SIZE, MAX_PHOTO_SIZE)) {
                bitmap = state.getBitmap();
            }
        }
        dirty = true;
        changed();
    }

    public final void loadPhoto(PhotoPath path) {
        photoPath = path;
        loadPhoto();
    }

    /**
     * Shows the bitmap given with setPhoto(path, bitmap), centred.
     */
    public final void applyPhoto() {
        resetPhoto();
        changed();
    }

    public final PhotoPath getPhotoPath() {
        return photoPath;
    }

    public final void setPhotoPath(PhotoPath path) {
        photoPath = path;
    }

    /**
     * The file (or uri) the photo comes from, or null when the area is empty.
     */
    public final String getSource() {
        if (photoPath == null) {
            return null;
        }
        return photoPath.getPath() != null ? photoPath.getPath() : photoPath.getUri();
    }

    public final Bitmap getBitmap() {
        return bitmap;
    }

    private void releaseBitmap() {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
        bitmap = null;
    }

    // ---- transform ----

    public final float getOffsetX() {
        return offsetX;
    }

    public final float getOffsetY() {
        return offsetY;
    }

    public final void setOffsetX(float offsetX) {
        this.offsetX = offsetX;
    }

    public final void setOffsetY(float offsetY) {
        this.offsetY = offsetY;
    }

    public final float getRotation() {
        return rotation;
    }

    public final void setRotation(float rotation) {
        this.rotation = rotation;
    }

    /**
     * Makes the photo cover the area again at its current angle and place.
     */
    public final void fitPhoto() {
        zoom = 1.0f;
        changed();
    }

    /**
     * Back to the centred, unturned photo covering the area.
     */
    public final void resetPhoto() {
        offsetX = 0;
        offsetY = 0;
        rotation = 0;
        zoom = 1.0f;
    }

    /**
     * Applies the current offset, angle and zoom to the drawing.
     */
    public final void updateMatrix() {
        changed();
    }

    public final void zoomIn() {
        zoom *= ZOOM_STEP;
        changed();
    }

    public final void zoomOut() {
        zoom = Math.max(1.0f, zoom / ZOOM_STEP);
        changed();
    }

    // ---- state ----

    /**
     * The area's place on the view, in pixels, or null before the frame has a size.
     */
    public final RectF getBounds() {
        if (template == null || template.getFrameWidth() <= 0) {
            return null;
        }
        return template.getAreaRect(this);
    }

    /**
     * The area the user works on (selected).
     */
    public final boolean isActive() {
        return selected;
    }

    public final void setSelected(boolean selected) {
        this.selected = selected;
    }

    public final void setHighlighted(boolean highlighted) {
        this.highlighted = highlighted;
    }

    public final void setDirty(Boolean dirty) {
        this.dirty = dirty.booleanValue();
        changed();
    }

    public final void setEmpty(Boolean empty) {
        if (empty.booleanValue()) {
            photoPath = null;
            releaseBitmap();
            resetPhoto();
        }
    }

    public final void clearMergeMark() {
        mergeMark = false;
    }

    /**
     * The boards this area shares with the other one.
     */
    public final Vector getSharedPieces(CArea other) {
        Vector shared = new Vector();
        for (Object piece : pieces) {
            if (other.pieces.contains(piece)) {
                shared.add(piece);
            }
        }
        return shared;
    }

    public final void replacePiece(FramePiece oldPiece, FramePiece newPiece) {
        int index = pieces.indexOf(oldPiece);
        if (index >= 0) {
            if (pieces.contains(newPiece)) {
                pieces.remove(index);
            } else {
                pieces.set(index, newPiece);
            }
        }
        if (!newPiece.getAreas().contains(this)) {
            newPiece.getAreas().add(this);
        }
    }

    /**
     * Redraws the area's view.
     */
    public final void updatePreview(Context context) {
        changed();
    }

    public final void release() {
        releaseBitmap();
    }

    public final void setListener(SizeListener listener) {
        this.listener = listener;
    }

    private void changed() {
        if (template != null) {
            template.update();
        }
    }

    // ---- touch ----

    @Override
    public boolean contains(float x, float y) {
        return x >= getLeftU() && x <= getRightU() && y >= getTopU() && y <= getBottomU();
    }

    /**
     * Selecting an area while another one waits for a swap swaps their photos.
     */
    @Override
    public void select(Context context) {
        selected = true;
        if (template != null) {
            FrameChangeListener frameListener = template.getListener();
            if (frameListener instanceof PicframeEditorView) {
                PicframeEditorView view = (PicframeEditorView) frameListener;
                if (view.hasSelection() && highlighted) {
                    view.swapArea(this);
                    view.markModified();
                }
            }
        }
    }

    /**
     * Shows the image menu of the editor for this area.
     */
    @Override
    public void showMenu(Context context, View view) {
        if (context instanceof PicframesEditorActivity) {
            ((PicframesEditorActivity) context).refreshImageMenu();
        }
    }

    @Override
    public void onTouchDown(MotionEvent event) {
        if (event.getPointerCount() >= 2) {
            pinchDistance = distance(event);
            pinchZoom = zoom;
        }
        super.onTouchDown(event);
    }

    /**
     * One finger moves the photo, two fingers zoom it.
     */
    @Override
    public void onTouchMove(MotionEvent event) {
        if (bitmap != null && template != null && template.getFrameWidth() > 0) {
            if (event.getPointerCount() >= 2 && pinchDistance > 0) {
                zoom = Math.max(1.0f, pinchZoom * distance(event) / pinchDistance);
            } else {
                offsetX += (event.getX() - lastX) / template.getFrameWidth();
                offsetY += (event.getY() - lastY) / template.getFrameHeight();
            }
            changed();
        }
        super.onTouchMove(event);
    }

    private static float distance(MotionEvent event) {
        float dx = event.getX(0) - event.getX(1);
        float dy = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    // ---- drawing ----

    /**
     * Draws the photo (or the empty area colour) into rect, clipped to the rounded outline.
     */
    final void draw(Canvas canvas, RectF rect, float cornerRadius, int emptyColor, Paint paint,
            float frameWidth, float frameHeight, boolean showSelection) {
        Path clip = new Path();
        clip.addRoundRect(rect, cornerRadius, cornerRadius, Path.Direction.CW);
        canvas.save();
        canvas.clipPath(clip);
        if (bitmap != null && !bitmap.isRecycled()) {
            float scale = Math.max(rect.width() / bitmap.getWidth(), rect.height() / bitmap.getHeight()) * zoom;
            matrix.reset();
            matrix.postTranslate(-bitmap.getWidth() / 2f, -bitmap.getHeight() / 2f);
            matrix.postScale(scale, scale);
            matrix.postRotate(rotation);
            matrix.postTranslate(rect.centerX() + offsetX * frameWidth, rect.centerY() + offsetY * frameHeight);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.BLACK);
            canvas.drawBitmap(bitmap, matrix, paint);
        } else {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(emptyColor);
            canvas.drawRect(rect, paint);
        }
        if (highlighted) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0x5533B5E5);
            canvas.drawRect(rect, paint);
        }
        canvas.restore();
        if (showSelection && selected) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(3);
            paint.setColor(0xFF33B5E5);
            canvas.drawRoundRect(rect, cornerRadius, cornerRadius, paint);
        }
    }
}

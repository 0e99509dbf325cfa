package com.ixlevia.picframes.visual.components.frames;

import android.view.MotionEvent;

import java.util.Vector;

/**
 * A point of a picture frame, in frame units (0..1 across the frame). As a corner it is a vertex
 * of one area; as a board it is a border line between areas (vertical at x, or horizontal at y),
 * spanning from start to end along the line, that can be dragged to resize the areas at its sides.
 */
public class FramePiece extends FrameElement {
    private static final float EPSILON = 0.0001f;
    private static final float MIN_AREA_SIZE = 0.08f;
    private static final float TOUCH_TOLERANCE = 0.04f;

    private float x;
    private float y;
    private float start;
    private float end;
    private boolean horizontal;
    private boolean vertical;
    private final Vector areas = new Vector();
    private Frame2 frame;

    public FramePiece(float x, float y) {
        this.x = x;
        this.y = y;
    }

    /**
     * A board: vertical at position x = pos, or horizontal at y = pos, from start to end.
     */
    public FramePiece(boolean vertical, float pos, float start, float end) {
        this.vertical = vertical;
        this.horizontal = !vertical;
        this.start = start;
        this.end = end;
        if (vertical) {
            x = pos;
            y = (start + end) / 2;
        } else {
            y = pos;
            x = (start + end) / 2;
        }
    }

    public final float getX() {
        return x;
    }

    public final float getY() {
        return y;
    }

    final void setX(float x) {
        this.x = x;
    }

    final void setY(float y) {
        this.y = y;
    }

    public final boolean isHorizontal() {
        return horizontal;
    }

    public final boolean isVertical() {
        return vertical;
    }

    public final void setHorizontal(boolean horizontal) {
        this.horizontal = horizontal;
    }

    public final void setVertical(boolean vertical) {
        this.vertical = vertical;
    }

    /**
     * The areas this board borders.
     */
    public final Vector getAreas() {
        return areas;
    }

    /**
     * Two boards join when they run along the same line.
     */
    public final boolean canJoin(Object other) {
        if (!(other instanceof FramePiece) || other == this) {
            return false;
        }
        FramePiece piece = (FramePiece) other;
        if (vertical && piece.vertical) {
            return Math.abs(x - piece.x) < EPSILON;
        }
        if (horizontal && piece.horizontal) {
            return Math.abs(y - piece.y) < EPSILON;
        }
        return false;
    }

    /**
     * Reverses the board's direction (start and end swap).
     */
    public final void flip() {
        float tmp = start;
        start = end;
        end = tmp;
    }

    public final void setFrame(Frame2 frame) {
        this.frame = frame;
    }

    /**
     * Takes the board's extent again from the areas it borders.
     */
    public final void refresh() {
        if (areas.isEmpty()) {
            return;
        }
        float min = Float.MAX_VALUE;
        float max = -Float.MAX_VALUE;
        for (Object o : areas) {
            CArea area = (CArea) o;
            if (vertical) {
                min = Math.min(min, area.getTopU());
                max = Math.max(max, area.getBottomU());
            } else {
                min = Math.min(min, area.getLeftU());
                max = Math.max(max, area.getRightU());
            }
        }
        start = min;
        end = max;
        if (vertical) {
            y = (start + end) / 2;
        } else {
            x = (start + end) / 2;
        }
    }

    @Override
    public boolean contains(float px, float py) {
        float lo = Math.min(start, end);
        float hi = Math.max(start, end);
        if (vertical) {
            return Math.abs(px - x) < TOUCH_TOLERANCE && py >= lo && py <= hi;
        }
        if (horizontal) {
            return Math.abs(py - y) < TOUCH_TOLERANCE && px >= lo && px <= hi;
        }
        return false;
    }

    /**
     * Dragging a board moves the matching edges of all its areas, as long as every area keeps a
     * minimum size.
     */
    @Override
    public void onTouchMove(MotionEvent event) {
        if (frame != null && frame.getFrameWidth() > 0 && frame.getFrameHeight() > 0) {
            if (vertical) {
                move((event.getX() - lastX) / frame.getFrameWidth());
            } else if (horizontal) {
                move((event.getY() - lastY) / frame.getFrameHeight());
            }
        }
        super.onTouchMove(event);
    }

    private void move(float delta) {
        float pos = vertical ? x : y;
        float newPos = pos + delta;
        for (Object o : areas) {
            CArea area = (CArea) o;
            float low = vertical ? area.getLeftU() : area.getTopU();
            float high = vertical ? area.getRightU() : area.getBottomU();
            if (Math.abs(low - pos) < EPSILON && high - newPos < MIN_AREA_SIZE) {
                return;
            }
            if (Math.abs(high - pos) < EPSILON && newPos - low < MIN_AREA_SIZE) {
                return;
            }
        }
        for (Object o : areas) {
            ((CArea) o).moveEdge(vertical, pos, newPos);
        }
        if (vertical) {
            x = newPos;
        } else {
            y = newPos;
        }
        if (frame != null) {
            frame.update();
        }
    }
}

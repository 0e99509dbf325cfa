/*
 * Tracks the first two fingers of a gesture by pointer id and reports each turn between them as a
 * step, not a total. ACTION_DOWN takes the first id. POINTER_DOWN adopts a second finger and
 * snapshots both positions. Each MOVE measures the turn against that snapshot, replaces it, then
 * calls the listener. Lifting either tracked finger stops reporting, and UP or CANCEL resets both
 * ids.
 */
package com.ixlevia.photostudio.collage.views;

import android.view.MotionEvent;

/**
 * Detects a two-finger rotation: on each move of the two first fingers it reports, through
 * getAngle(), how many degrees the line between them turned since the previous report.
 */
public class RotationGestureDetector {
    private static final int INVALID_POINTER_ID = -1;

    private final RotationListener listener;
    private int firstId = INVALID_POINTER_ID;
    private int secondId = INVALID_POINTER_ID;
    private float firstX, firstY, secondX, secondY;
    private float angle;

    public RotationGestureDetector(RotationListener listener) {
        this.listener = listener;
    }

    public float getAngle() {
        return angle;
    }

    /**
     * Angle in degrees, in (-180, 180], from the line (nfX,nfY)-(nsX,nsY) to the line
     * (fX,fY)-(sX,sY).
     */
    public static float angleBetweenLines(float fX, float fY, float sX, float sY, float nfX, float nfY,
                                          float nsX, float nsY) {
        float angle1 = (float) Math.atan2(fY - sY, fX - sX);
        float angle2 = (float) Math.atan2(nfY - nsY, nfX - nsX);
        // Java's % keeps the sign, so the difference lies in (-360, 360) before folding; for
        // example 170° then -170° gives 340, folded to -20.
        float angle = ((float) Math.toDegrees(angle1 - angle2)) % 360.0f;
        if (angle < -180.0f) {
            angle += 360.0f;
        }
        if (angle > 180.0f) {
            angle -= 360.0f;
        }
        return angle;
    }

    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                firstId = event.getPointerId(event.getActionIndex());
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // Only one second finger is adopted, and only while the first is tracked; any
                // further fingers are ignored.
                if (secondId == INVALID_POINTER_ID && firstId != INVALID_POINTER_ID) {
                    secondId = event.getPointerId(event.getActionIndex());
                    int f = event.findPointerIndex(firstId);
                    int s = event.findPointerIndex(secondId);
                    // If either pointer is missing from the event, the second id is dropped and no
                    // rotation is reported.
                    if (f < 0 || s < 0) {
                        secondId = INVALID_POINTER_ID;
                        break;
                    }
                    firstX = event.getX(f);
                    firstY = event.getY(f);
                    secondX = event.getX(s);
                    secondY = event.getY(s);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (firstId != INVALID_POINTER_ID && secondId != INVALID_POINTER_ID) {
                    int f = event.findPointerIndex(firstId);
                    int s = event.findPointerIndex(secondId);
                    if (f < 0 || s < 0) {
                        break;
                    }
                    float nfX = event.getX(f);
                    float nfY = event.getY(f);
                    float nsX = event.getX(s);
                    float nsY = event.getY(s);
                    // The snapshot is overwritten right after, so the next MOVE measures only its
                    // own turn.
                    angle = angleBetweenLines(firstX, firstY, secondX, secondY, nfX, nfY, nsX, nsY);
                    firstX = nfX;
                    firstY = nfY;
                    secondX = nsX;
                    secondY = nsY;
                    if (listener != null) {
                        listener.onRotate(this);
                    }
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                int id = event.getPointerId(event.getActionIndex());
                if (id == firstId || id == secondId) {
                    // Lifting a tracked finger always ends rotation. After the first finger lifts,
                    // no new second is taken until a fresh ACTION_DOWN.
                    secondId = INVALID_POINTER_ID;
                    if (id == firstId) {
                        firstId = INVALID_POINTER_ID;
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                firstId = INVALID_POINTER_ID;
                secondId = INVALID_POINTER_ID;
                break;
        }
        // Always consumes the event.
        return true;
    }
}

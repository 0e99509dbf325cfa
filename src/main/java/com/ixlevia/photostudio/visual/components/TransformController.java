/*
 * Keeps a TransformState within limits and moves it on drags. It observes an AspectRatioModel
 * given through setTarget, and on each model update clamps the scale to 1..15 and then the
 * translation. translateBy divides a drag by the per-axis scale, clamps the result and notifies
 * the state's observers.
 */
package com.ixlevia.photostudio.visual.components;

import java.util.Observable;
import java.util.Observer;

public final class TransformController implements Observer {
    private AspectRatioModel target;
    private final TransformState state = new TransformState();

    private static float clampScale(float scale) {
        // Half of the image fraction that is off screen. At scale 2 it gives 0.5 × (1 / 2) = 0.25,
        // so the centre may range over 0.25..0.75; at scale 1 or below it is 0, which pins the
        // centre at 0.5.
        return Math.max(0.0F, 0.5F * ((scale - 1.0F) / scale));
    }

    // Keeps the translation within the range allowed by the current scale.
    private void clampToBounds() {
        float ratio = target.getRatio();
        // Per-axis scale: with ratio 2 and scale 3, x uses min(3, 6) = 3 and y uses min(3, 1.5) =
        // 1.5.
        float scaleX = state.minScaleFor(ratio);
        float scaleY = state.maxScaleFor(ratio);
        float minX = 0.5F - clampScale(scaleX);
        float maxX = clampScale(scaleX) + 0.5F;
        float minY = 0.5F - clampScale(scaleY);
        float maxY = clampScale(scaleY) + 0.5F;
        if (state.getTranslateX() < minX) {
            state.setTranslateX(minX);
        }
        if (state.getTranslateX() > maxX) {
            state.setTranslateX(maxX);
        }
        if (state.getTranslateY() < minY) {
            state.setTranslateY(minY);
        }
        if (state.getTranslateY() > maxY) {
            state.setTranslateY(maxY);
        }
    }

    public final TransformState getState() {
      return state;
    }

    public final void translateBy(float dx, float dy) {
        float ratio = target.getRatio();
// A drag of 0.1 at x-scale 2 moves the centre by 0.05, so movement follows the zoomed image.
state.setTranslateX(state.getTranslateX()
        + dx / state.minScaleFor(ratio));
state.setTranslateY(state.getTranslateY()
        + dy / state.maxScaleFor(ratio));
        clampToBounds();
        // Observable.notifyObservers reaches observers only if a setter above marked the state
        // changed.
        state.notifyObservers();
    }

    public final void setBounds(float baseWidth, float baseHeight, float viewWidth, float viewHeight) {
        state.setBaseRect(baseWidth, baseHeight, viewWidth, viewHeight);
        state.notifyObservers();
    }

    public final void setTarget(AspectRatioModel model) {
        // Detaching first means updates arrive from one model only; model must not be null, since
        // addObserver is called on it.
        if (target != null) {
            target.deleteObserver(this);
        }
        target = model;
        target.addObserver(this);
    }

    public final void update(Observable observable, Object data) {
        // Scale is held within 1..15: 0.8 becomes 1 and 20 becomes 15, before the translation
        // limits are recomputed from it.
        if (state.getScale() < 1.0F) {
            state.setScale(1.0F);
        } else {
            if (state.getScale() > 15.0F) {
                state.setScale(15.0F);
            }
        }
        clampToBounds();
    }

    public final void setCropRect(float left, float top, float right, float bottom) {
        state.setCropRect(left, top, right, bottom);
        state.notifyObservers();
    }
}

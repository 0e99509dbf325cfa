package com.ixlevia.photostudio.visual.components;

import java.util.Observable;

/**
 * Aspect ratio model
 *
 */
public final class AspectRatioModel extends Observable {
    private float ratio;

    /**
     * Gets ratio
     * 
     * @return ratio
     */
    public float getRatio() {
    	return ratio;
    }

    /**
     * Updates ratio
     * 
     * @param iw original width
     * @param ih original height
     * @param w new width
     * @param h new height
     */
    public void updateRatio(float iw, float ih, float w, float h) {
    	// Ratio of the new aspect to the original one. For example, 400x200 (2.0) resized to
    	// 300x300 (1.0) gives 0.5.
    	float newRatio = (w / h) / (iw / ih);
    	if (newRatio != ratio) {
    		ratio = newRatio;
    		// Only marks the model changed. Observers hear about it only when notifyObservers() is
    		// called elsewhere.
    		setChanged();
    	}
    }

}

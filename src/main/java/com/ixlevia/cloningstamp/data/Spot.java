/*
 * Pairs an intensity value with an enabled flag, both set in the constructor and read through
 * getters.
 */
package com.ixlevia.cloningstamp.data;

public final class Spot {
	float intensity;
	boolean enabled;

	public Spot(float intensity, boolean enabled) {
		this.intensity = intensity;
		this.enabled = enabled;
	}
	
	public float getIntensity() {
		return intensity;
	}
	
	public boolean isEnabled() {
		return enabled;
	}
}

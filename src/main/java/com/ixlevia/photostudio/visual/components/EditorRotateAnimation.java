/*
 * An animation that on each frame linearly interpolates between the first two arguments and sets
 * the result as the view's rotation. For example, from 0 to 90 at interpolated time 0.5 gives 45.
 * At least two arguments are needed.
 */
package com.ixlevia.photostudio.visual.components;

import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * EditorRotateAnimation 
 **/
public final class EditorRotateAnimation extends Animation {

	private EditorRotateView view;
	private float fromValue;
	private float toValue;

	public EditorRotateAnimation(EditorRotateView view, float... args) {
		this.view = view;
		this.fromValue = args[0];
		this.toValue = args[1];
	}

	protected final void applyTransformation(float interpolatedTime, Transformation t) {
		float value = fromValue + (toValue - fromValue) * interpolatedTime;

		view.setRotation(value);
	}

	public final void start() {
		super.start();
	}

}

package com.ixlevia.cloningstamp.data;

/**
 * Represents a brush point during stroke motion.
 * 
 */
public final class BrushPoint {
	/** x-axis coordinate. Normalized map to the real image coordinates */
	private float x;

	/** y-axis coordinate. Normalized map to the real image coordinates */
	private float y;

	/** Brush radius. Normalized to half the image width. */
	private float radius;

	/** Erase. */
	private boolean isErasing;

	/** Rectangular. */
	private boolean isRectangle;

	/**
	 * Constructs a {@code BrushPoint}.
	 * 
	 * @param x
	 *            x-axis coordinate
	 * @param y
	 *            y-axis coordinate
	 * @param radius
	 *            brush radius
	 * @param isErase
	 *            whether is the brush point erase mode
	 */
	public BrushPoint(float x, float y, float radius, boolean isErase, boolean isRectangle) {
		// There are no setters, so a point's hash stays fixed while it sits in a collection.
		this.x = x;
		this.y = y;
		this.radius = radius;
		this.isErasing = isErase;
		this.isRectangle = isRectangle;
	}

	/**
	 * Get x-axis coordinate.
	 * 
	 * @return x-axis coordinate
	 */
	public float getX() {
		return x;
	}

	/**
	 * Get y-axis coordinate.
	 * 
	 * @return y-axis coordinate
	 */
	public float getY() {
		return y;
	}

	/**
	 * Get brush radius.
	 * 
	 * @return brush radius
	 */
	public float getRadius() {
		return radius;
	}

	/**
	 * Get whether is the brush point erase mode.
	 * 
	 * @return {@code true} if it is erase mode, {@code false} otherwise
	 */
	public boolean isErasing() {
		return isErasing;
	}

	public boolean isRectangle() {
		return isRectangle;
	}

	/**
	 * Compares floats by bit pattern, so NaN equals NaN and 0.0 differs from -0.0.
	 * CloneSettings.addStroke relies on this for duplicate detection.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		BrushPoint other = (BrushPoint) obj;
		if (isErasing != other.isErasing)
			return false;
		if (isRectangle != other.isRectangle)
			return false;
		if (Float.floatToIntBits(radius) != Float.floatToIntBits(other.radius))
			return false;
		if (Float.floatToIntBits(x) != Float.floatToIntBits(other.x))
			return false;
		if (Float.floatToIntBits(y) != Float.floatToIntBits(other.y))
			return false;
		return true;
	}

	@Override
	public int hashCode() {
		// Built from the same fields as equals, so equal points hash alike; 1231 and 1237 are the
		// values Boolean.hashCode uses.
		final int prime = 31;
		int result = 1;
		result = prime * result + (isErasing ? 1231 : 1237);
		result = prime * result + (isRectangle ? 1231 : 1237);
		result = prime * result + Float.floatToIntBits(radius);
		result = prime * result + Float.floatToIntBits(x);
		result = prime * result + Float.floatToIntBits(y);
		return result;
	}

}

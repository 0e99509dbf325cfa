/*
 * Holds the parameters for one clone stamp that CloneRenderer reads: the brush point list, a
 * normalized source area, the stamp's translation, scale and rotation, flip flags, and either a
 * texture resource id or a fill color. Getters return the live objects, so changes made through a
 * returned vector or rectangle alter these settings directly.
 */
package com.ixlevia.cloningstamp.data;

import android.graphics.PointF;
import android.graphics.RectF;

import java.util.Vector;

public final class CloneSettings {
	private String imagePath = null;
	private PointF sourcePoint;
	private PointF targetPoint;
	private RectF area;
	private float scale;
	private float rotation;
	private float translateX;
	private float translateY;
	private Vector strokes;
	private int strokeCount;
	/**
	 * A value of -1 selects no texture, and the renderer then uses fillColor or a mirrored copy of
	 * the original.
	 */
	private int resourceId = -1;
	private boolean flipH;
	private boolean flipV;
	/**
	 * A value of 0 means no fill color.
	 */
	private int fillColor;

	public CloneSettings() {
		area = new RectF();
		sourcePoint = new PointF();
		targetPoint = new PointF();
        strokes = new Vector<BrushPoint>();
	}

	/**
	 * Copies the path, area, points and transform, sharing the area and point objects. The strokes
	 * vector is cloned shallowly, so the copy has its own list but the same BrushPoint objects.
	 * The resource id, flips, fill color and stroke count keep their defaults of -1, false, 0 and
	 * 0.
	 */
	public CloneSettings(CloneSettings other) {
		imagePath = other.imagePath;
		area = other.area;
		sourcePoint = other.sourcePoint;
		targetPoint = other.targetPoint;
		scale = other.scale;
		rotation = other.rotation;
		translateX = other.translateX;
		translateY = other.translateY;
		strokes = (Vector) other.strokes.clone();
		imagePath = other.imagePath;
	}

	public String getImagePath(){
		return imagePath;
	}
	
	public void setImagePath(String image){
		imagePath = image;
	}
	
	public void setScale(float scale) {
		this.scale = scale;
	}

	public PointF getSourcePoint() {
		return sourcePoint;
	}

	public void setSourcePoint(PointF sourcePoint) {
		this.sourcePoint = sourcePoint;
	}

	public PointF getTargetPoint() {
		return targetPoint;
	}

	public void setTargetPoint(PointF targetPoint) {
		this.targetPoint = targetPoint;
	}

	public void setArea(float left, float top, float right, float bottom) {
		this.area = new RectF(left, top, right, bottom);
	}

	public RectF getArea() {
		return this.area;
	}

	public void setRotation(float rotation) {
		this.rotation = rotation;
	}

	public void setTranslateX(float translateX) {
		this.translateX = translateX;
	}

	public void setTranslateY(float translateY) {
		this.translateY = translateY;
	}

	public float getScale() {
		return scale;
	}

	public float getRotation() {
		return rotation;
	}

	public float getTranslateX() {
		return translateX;
	}

	public float getTranslateY() {
		return translateY;
	}

	/**
	 * Duplicates are detected with BrushPoint.equals, which compares all five fields, so an
	 * identical point is stored and counted only once.
	 */
	public void addStroke(BrushPoint point) {
		if (!strokes.contains(point)) {
			strokeCount++;
			strokes.add(point);
		}
	}

	/**
	 * Appends every point without a duplicate check and without changing strokeCount; a null
	 * argument is ignored.
	 */
	public void addStrokes(Vector points) {
		if (points != null) {
			strokes.addAll(points);			
		}
	}
	
	public Vector getStrokes() {
		return strokes;
	}

	public int getStrokeCount() {
		return strokeCount;
	}

	public void setResourceId(int resourceId) {
		this.resourceId = resourceId;
	}

	public int getResourceId() {
		return resourceId;
	}

	public void setFlipH(boolean flipH) {
		this.flipH = flipH;
	}

	public boolean isFlipH() {
		return flipH;
	}

	public void setFlipV(boolean flipV) {
		this.flipV = flipV;
	}

	public boolean isFlipV() {
		return flipV;
	}

	public void setFillColor(int color) {
		this.fillColor = color;
	}

	public int getFillColor() {
		return fillColor;
	}

}

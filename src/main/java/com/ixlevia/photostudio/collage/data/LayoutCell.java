/*
 * Describes one cell of a collage layout. Its position is given as percentages, its size as ratios
 * of the background, and it also has a gap, bit flags for alignment and measurement, and optional
 * indices of cells it is placed against. computeSize and computeWidthScale turn the ratios into a
 * pixel size or a scale factor. computeX and computeY place the cell within the whole background.
 * The WithBounds variants place it within a span given by the caller when a left or top reference
 * is set. extraX and extraY are only stored and returned here.
 */
package com.ixlevia.photostudio.collage.data;

public final class LayoutCell {

	/**
	 * When set, percentX and percentY are measured against the cell's own size instead of the
	 * background's.
	 */
	public static final int PERCENT_BASED = 0x100;
	/**
	 * When set, both size methods reset the ratios to 100 and leave the gap out.
	 */
	public static final int MATCH_WIDTH = 0x800;
	public static final int MATCH_HEIGHT = 0x1000;

	/**
	 * Offset vertically relative to the vertical center
	 */
	public static final int ALIGN_BOTTOM = 0x20;
	/**
	 * Measure the vertical offset from the opposite edge
	 */
	public static final int ALIGN_TOP = 0x10;
	/**
	 * Offset horizontally relative to the horizontal center
	 */
	public static final int ALIGN_END = 0x4;
	/**
	 * Measure the horizontal offset from the opposite edge
	 */
	public static final int ALIGN_START = 0x2;
	/**
	 * Center cell horizontally
	 */
	public static final int CENTERED = 0x40;
	/**
	 * Center cell vertically
	 */
	public static final int VERTICAL_CENTERED = 0x80;
	/**
	 * Takes effect only together with a non-negative leftIndex, as hasLeftRef checks; REF_TOP
	 * works the same with topIndex.
	 */
	public static final int REF_LEFT = 0x200;
	public static final int REF_TOP = 0x400;

	private float percentX;
	private float percentY;
	private float widthRatio;
	private float heightRatio;

	private int flags;
	private float extraX;
	private float extraY;
	private float gap;

	/**
	 * -1 means there is no reference cell, as with topIndex and linkIndex.
	 */
	private int leftIndex = -1;
	private int topIndex = -1;
	private int alignment = 0;
	private int linkIndex = -1;

	public LayoutCell(float x, float y, float width, float height, float gap, int flags) {
		this(x, y, width, height, gap, flags, -1, -1);
	}

	public LayoutCell(float x, float y, float width, float height, float gap, int flags, int leftIndex, int topIndex) {
		this(x, y, width, height, gap, 0, flags, leftIndex, topIndex, -1);
	}

	public LayoutCell(float x, float y, float width, float height, float gap, int alignment, int flags, int leftIndex, int topIndex, int linkIndex) {
		percentX = x;
		percentY = y;
		widthRatio = width;
		heightRatio = height;
		this.gap = gap;

		// A value outside 0..6 is dropped, leaving alignment at 0.
		if (alignment >= 0 && alignment <= 6) {
			this.alignment = alignment;
		}

		this.flags = flags;
		this.leftIndex = leftIndex;
		this.topIndex = topIndex;
		this.linkIndex = linkIndex;
	}

	/**
	 * Returns two percent of the smaller of width and height
	 */
	public static float percentOf(float width, float height) {
		float value = (width < height) ? width : height;
		// For example, 800 by 600 gives 2 * 6 = 12.
		return (2 * (value / 100));
	}

	private boolean isStartAligned() {
		return (flags & ALIGN_START) == ALIGN_START;
	}

	private boolean isEndAligned() {
		return (flags & ALIGN_END) == ALIGN_END;
	}

	private boolean isTopAligned() {
		return (flags & ALIGN_TOP) == ALIGN_TOP;
	}

	private boolean isBottomAligned() {
		return (flags & ALIGN_BOTTOM) == ALIGN_BOTTOM;
	}

	private boolean isCentered() {
		return (flags & CENTERED) == CENTERED;
	}

	private boolean isVerticalCentered() {
		return (flags & VERTICAL_CENTERED) == VERTICAL_CENTERED;
	}

	private boolean isPercentBased() {
		return (flags & PERCENT_BASED) == PERCENT_BASED;
	}

	public final float getGap() {
		return gap;
	}

	public final float computeX(float bgWidth, float cellWidth) {
		float value = referenceLength(bgWidth, cellWidth);
		// With bgWidth 1000 and percentX 10, x is 100. ALIGN_START with cellWidth 300 then gives
		// 1000 - 300 - 100 = 600, and ALIGN_END gives 100 + 350 = 450.
		float x = (value / 100) * percentX;

		// CENTERED ignores percentX and takes precedence over ALIGN_START, which takes precedence
		// over ALIGN_END.
		if (isCentered()) {
			x = (bgWidth - cellWidth) / 2;
		} else {
			if (isStartAligned()) {
				x = bgWidth - cellWidth - x;
			} else {
				if (isEndAligned()) {
					x += (bgWidth - cellWidth) / 2;
				}
			}
		}
		return x;
	}

	public final float computeXWithBounds(float bgWidth, float cellWidth, float rightBound, float leftBound) {
		float value = referenceLength(bgWidth, cellWidth);
		float x = (value / 100) * percentX;

		// Without a left reference the span is the whole background starting at 0. With one,
		// rightBound serves as the span's width and leftBound as its start; leftBound 200,
		// rightBound 400 and a centered 100-wide cell give 200 + 150 = 350.
		float rightWidth = !hasLeftRef() ? bgWidth : rightBound;
		float leftp = !hasLeftRef() ? 0 : leftBound;

		if (isCentered()) {
			x = leftp + (rightWidth - cellWidth) / 2;
		} else {
			if (isStartAligned()) {
				x = leftp + (rightWidth - cellWidth - x);
			} else {
				if (isEndAligned()) {
					x = leftp + x + (rightWidth - cellWidth) / 2;
				} else {
					x = leftp + x;
				}
			}
		}

		return x;
	}
	
	public final float computeWidthScale(float cellWidth, float cellHeight, float bgWidth, float bgHeight, float gap) {
		if (isFixedWidth()) {
			// These writes change the fields, so the ratios stay at 100 for every later call.
			widthRatio = 100;
			heightRatio = 100;
		} else {
			if (widthRatio == 0f && heightRatio == 0f) {
				// Both ratios zero means the cell has no size of its own, so the content stays
				// unscaled.
				return 1f;
			}
		}
		
		// The gap enlarges each ratio in proportion: gap 2 on widthRatio 50 gives 1, so the cell
		// spans 51% of the background.
		float intW = (gap / 100) * widthRatio;
		float intH = (gap / 100) * heightRatio;
		float scaleW = ((widthRatio + (isFixedWidth() ? 0 : intW)) * (bgWidth / 100)) / cellWidth;
		float scaleH = ((heightRatio + (isFixedWidth() ? 0 : intH)) * (bgHeight / 100)) / cellHeight;
		float scale = scaleW;

		// Ordinary cells keep the smaller factor so the content fits inside; fixed-width cells
		// keep the larger so it covers. With scaleW 0.5 and scaleH 0.8, the results are 0.5 and
		// 0.8.
		if (scale < scaleH) {
			if (isFixedWidth()) {
				scale = scaleH;
			}
		}
		else {
			if (!isFixedWidth()) {
				scale = scaleH;
			}
		}
		
		return scale;
	}

	public final void setExtraX(float value) {
		extraX = value;
	}

	public final float[] computeSize(float bgWidth, float bgHeight, float gap) {
		if (isFixedWidth()) {
			widthRatio = 100;
			heightRatio = 100;
		} else {
			if (widthRatio == 0f && heightRatio == 0f) {
				// Both ratios zero gives the full background size.
				return new float[] { bgWidth, bgHeight };
			}
		}
		float intW = (gap / 100) * widthRatio;
		float intH = (gap / 100) * heightRatio;
		// Dividing by bgWidth cancels the multiplication, so scaleW is simply (widthRatio + intW)
		// / 100, and scaleH likewise.
		float scaleW = ((widthRatio + (isFixedWidth() ? 0 : intW)) * (bgWidth / 100)) / bgWidth;
		float scaleH = ((heightRatio + (isFixedWidth() ? 0 : intH)) * (bgHeight / 100)) / bgHeight;
		float scale = scaleW;

		if (scale < scaleH) {
			if (isFixedWidth()) {
				scale = scaleH;
			}
		}
		else {
			if (!isFixedWidth()) {
				scale = scaleH;
			}
		}
		
		// Both sides use the same factor, so the result keeps the background's aspect ratio;
		// 1000x800 with ratios 50 and 40 and no gap gives a scale of 0.4 and a size of 400x320.
		float w = bgWidth * scale;
		float h = bgHeight * scale;

		return new float[] { w, h };
	}

	public final float getExtraX() {
		return extraX;
	}

	public final void setExtraY(float value) {
		extraY = value;
	}

	public final float computeY(float bgHeight, float cellHeight) {
		float value = referenceHeight(bgHeight, cellHeight);
		float y = (value / 100) * percentY;

		// VERTICAL_CENTERED takes precedence over ALIGN_TOP, which takes precedence over
		// ALIGN_BOTTOM, the same as on the horizontal axis.
		if (isVerticalCentered()) {
			y = (bgHeight - cellHeight) / 2;
		} else {
			if (isTopAligned()) {
				y = bgHeight - cellHeight - y;
			} else {
				if (isBottomAligned()) {
					y += (bgHeight - cellHeight) / 2;
				}
			}
		}

		return y;
	}

	public final float computeYWithBounds(float bgHeight, float cellHeight, float topBound, float bottomBound) {
		float value = referenceHeight(bgHeight, cellHeight);
		float y = (value / 100) * percentY;

		// Mirrors computeXWithBounds: topBound serves as the span's height and bottomBound as its
		// start.
		float rightHeight = !hasTopRef() ? bgHeight : topBound;
		float leftp = !hasTopRef() ? 0 : bottomBound;

		if (isVerticalCentered()) {
			y = leftp + (rightHeight - cellHeight) / 2;
		} else {
			if (isTopAligned()) {
				y = leftp + (rightHeight - cellHeight - y);
			} else {
				if (isBottomAligned()) {
					y = leftp + y + (rightHeight - cellHeight) / 2;
				} else {
					y = leftp + y;
				}
			}
		}

		return y;
	}

	public final float getExtraY() {
		return extraY;
	}

	public final int getAlignment() {
		return alignment;
	}

	public final int getLinkIndex() {
		return linkIndex;
	}

	private float referenceLength(float bgWidth, float cellWidth) {
		return isPercentBased() ? cellWidth : bgWidth;
	}

	private float referenceHeight(float bgHeight, float cellHeight) {
		return isPercentBased() ? cellHeight : bgHeight;
	}

	public final int getLeftIndex() {
		return leftIndex;
	}

	public final int getTopIndex() {
		return topIndex;
	}

	public final boolean hasLeftRef() {
		return (leftIndex >= 0) && ((flags & REF_LEFT) == REF_LEFT);
	}

	public final boolean hasTopRef() {
		return (topIndex >= 0) && ((flags & REF_TOP) == REF_TOP);
	}

	public final boolean isFixedWidth() {
		return (flags & MATCH_WIDTH) == MATCH_WIDTH;
	}

	public final boolean isFixedHeight() {
		return (flags & MATCH_HEIGHT) == MATCH_HEIGHT;
	}

}

/*
 * Reorients a pixel array by a list of integer operation codes. A lone code 10 turns the image 180
 * degrees directly. Otherwise, codes 0 and 1 turn two corner markers in opposite directions and
 * codes 2 and 3 swap their rows or columns. Where the markers end up selects either no change or
 * one of seven traversals, which scatter each source pixel to its output index and exchange width
 * and height for quarter turns. When an image state is given, its orientation 6 or 8 exchanges
 * codes 2 and 3, and the new size is written back to it.
 */
package com.ixlevia.photostudio.algorithm;

import com.ixlevia.photostudio.data.ColorSplashState;

import java.util.Vector;

public final class OrientationTask extends ImageTask {

    /**
     * Integer codes applied in order; in the general path, codes other than 0 to 3 have no effect.
     */
    private Vector operations;
    /**
     * Null with the first constructor, which then uses no stored orientation and records no size.
     */
    private ColorSplashState imageInfo;

    public OrientationTask(int[] pixels, int width, int height, AlgorithmCallback callback, Vector operations) {
        super(pixels, callback, width, height);
        this.operations = operations;
    }

    public OrientationTask(int[] pixels, ColorSplashState imageInfo, AlgorithmCallback callback, Vector operations) {
        super(pixels, callback, imageInfo.getWidth(), imageInfo.getHeight());
        this.imageInfo = imageInfo;
        this.operations = operations;
    }

    @Override
    public final void run() {
        // True when the output exchanges width and height; cleared only for the three traversals
        // that keep the dimensions.
        boolean swap = true;

        if ((operations.size() == 1) && (((Integer) operations.elementAt(0)) == 10)) {
            // Output (i, j) takes source (height-1-i, width-1-j), a 180-degree turn; the size is
            // unchanged and imageInfo is not touched.
            final int[] resultPixels = new int[width * height];

            for (int i = 0; i < height; i++) {
                final int ioffset = i * width;
                final int ioffsetInverted = (height - i - 1) * width;
                for (int j = 0; j < width; j++) {
                    final int jInverted = width - j - 1;
                    resultPixels[ioffset + j] = sourcePixels[ioffsetInverted + jInverted];
                }
            }
            callback.onSizesChanged(resultPixels);
            return;
        }

        // Only the top two corners get markers and the bottom entries start at 0; two distinct
        // corners are enough to tell every rotation and mirror apart.
        int[][] orient = new int[2][2];

        // markers placed in the top-left and top-right corners
        int startVect = 1;
        int endVect = 2;

        orient[0][0] = 1;
        orient[0][1] = 2;

        int origin = 1;

        if (imageInfo != null) {
            int exifOrientation = imageInfo.getOrientation();
            origin = exifOrientation;
        }

        for (int i = 0; i < operations.size(); i++) {
            int operation = ((Integer) operations.elementAt(i)).intValue();

            // With stored orientation 6 or 8, codes 2 and 3 trade places.
            if ((origin == 6) || (origin == 8)) {
                if (operation == 2) {
                    operation = 3; } else if (operation ==
                        3)
                {
                    operation = 2; }
            }

            // From the start state, code 0 gives [[2,0],[1,0]] (marker 1 moves to the bottom-left,
            // a counter-clockwise quarter turn) and code 1 gives [[0,1],[0,2]] (a clockwise
            // quarter turn).
            if (operation == 0) {
                // rotate the corners one way
                int tmp = orient[1][0];
                orient[1][0] = orient[0][0];
                orient[0][0] = orient[0][1];
                orient[0][1] = orient[1][1];
                orient[1][1] = tmp;
            } else if (operation == 1) {
                // rotate the corners the other way
                int tmp = orient[0][1];
                orient[0][1] = orient[0][0];
                orient[0][0] = orient[1][0];
                orient[1][0] = orient[1][1];
                orient[1][1] = tmp;
            } else if (operation == 2) {
                // swap the rows
                int tmp = orient[0][0];
                orient[0][0] = orient[1][0];
                orient[1][0] = tmp;
                tmp = orient[0][1];
                orient[0][1] = orient[1][1];
                orient[1][1] = tmp;
            } else if (operation == 3) {
                // swap the columns
                int tmp = orient[0][0];
                orient[0][0] = orient[0][1];
                orient[0][1] = tmp;
                tmp = orient[1][0];
                orient[1][0] = orient[1][1];
                orient[1][1] = tmp;
            }
        }

        // Rereads the size from imageInfo, so any size set on it since construction is the one
        // used.
        if (imageInfo != null) {
            width = imageInfo.getWidth();
            height = imageInfo.getHeight();
        }

        // The operations cancelled out, so the input array is passed on unchanged.
        if ((orient[0][0] == startVect) && (orient[0][1] == endVect)) {
            callback.onSizesChanged(sourcePixels);
            return;
        }

        int i;
        int j;
        int iIncrement;
        int jIncrement;

        // Each branch sets the output row i and column j for the first source pixel, plus the step
        // directions; this one is a transpose.
        if ((orient[0][0] == startVect) && (orient[1][0] == endVect)) {
            i = 0;
            j = 0;
            iIncrement = 1;
            jIncrement = 1;
        } else if ((orient[1][0] == startVect) && (orient[0][0] == endVect)) {
            i = width - 1;
            j = 0;
            iIncrement = -1;
            jIncrement = 1;
        } else if ((orient[1][0] == startVect) && (orient[1][1] == endVect)) {
            i = height - 1;
            j = 0;
            iIncrement = -1;
            jIncrement = 1;
            swap = false;
        } else if ((orient[1][1] == startVect) && (orient[1][0] == endVect)) {
            i = height - 1;
            j = width - 1;
            iIncrement = -1;
            jIncrement = -1;
            swap = false;
        } else if ((orient[1][1] == startVect) && (orient[0][1] == endVect)) {
            i = width - 1;
            j = height - 1;
            iIncrement = -1;
            jIncrement = -1;
        } else if ((orient[0][1] == startVect) && (orient[1][1] == endVect)) {
            i = 0;
            j = height - 1;
            iIncrement = 1;
            jIncrement = -1;
        } else {
            // Remaining case: marker 2 top-left and marker 1 top-right, a horizontal mirror that
            // starts in the last column.
            i = 0;
            j = width - 1;
            iIncrement = 1;
            jIncrement = -1;
            swap = false;
        }

        final int newWidth = swap ? height : width;
        final int newHeight = swap ? width : height;
        final int[] resultPixels = new int[width * height];

        if (swap) {
            // source rows become output columns
            for (int x = 0; x < height; x++) {
                final int ioffset = x * width;
                for (int y = 0; y < width; y++) {
                    // i walks the output rows, of which there are width, and wraps into the next
                    // column at either end. For example, with width 3 and height 2 after code 0,
                    // source (0,0), (0,1) and (0,2) land in rows 2, 1 and 0 of column 0; then i
                    // wraps to 2 and j moves to 1.
                    resultPixels[(i * newWidth) + j] = sourcePixels[ioffset + y];
                    i += iIncrement;

                    if (i < 0) {
                        i = width - 1;
                        j += jIncrement;
                    } else if (i == width) {
                        j += jIncrement;
                        i = 0;
                    }
                }
            }
        } else {
            for (int x = 0; x < height; x++) {
                final int ioffset = x * width;
                for (int y = 0; y < width; y++) {
                    // Without swap, j walks the columns of a row of width pixels and wraps into
                    // the next row, so each source row stays a row, reversed when jIncrement is
                    // -1.
                    resultPixels[(i * newWidth) + j] = sourcePixels[ioffset + y];
                    j += jIncrement;

                    if (j < 0) {
                        j = width - 1;
                        i += iIncrement;
                    } else if (j == width) {
                        i += iIncrement;
                        j = 0;
                    }
                }
            }
        }

        // The first constructor records no size, so only imageInfo carries the swapped dimensions.
        if (imageInfo != null) {
            imageInfo.setWidth(newWidth);
            imageInfo.setHeight(newHeight);
        }

        callback.onSizesChanged(resultPixels);
    }
}

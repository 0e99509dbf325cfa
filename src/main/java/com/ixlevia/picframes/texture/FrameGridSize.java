package com.ixlevia.picframes.texture;

/**
 * The proportions of the picture frame as a grid of square cells, chosen from the ratio list
 * (index = item id of FrameListAdapter's ratio list).
 */
public final class FrameGridSize {
    /**
     * Grid sizes in the order of FrameListAdapter's list (its crop modes): free and custom size
     * have no fixed shape and give a square frame like 1:1; then 2:3, 3:2, 3:4, 4:3, 5:7, 7:5,
     * 8:10, 9:16, 10:8, 16:9.
     */
    public static final int[][] RATIOS = {
            {1, 1}, {1, 1}, {1, 1}, {2, 3}, {3, 2}, {3, 4}, {4, 3}, {5, 7}, {7, 5}, {8, 10}, {9, 16},
            {10, 8}, {16, 9}
    };

    private static FrameGridSize instance;
    private static int width = 1;
    private static int height = 1;

    private FrameGridSize() {
    }

    public static FrameGridSize getInstance() {
        if (instance == null) {
            instance = new FrameGridSize();
        }
        return instance;
    }

    public static int getWidth() {
        return width;
    }

    public static int getHeight() {
        return height;
    }

    /**
     * Zero or negative sizes are ignored, since the editor divides by them.
     */
    public static void setWidth(int w) {
        if (w > 0) {
            width = w;
        }
    }

    public static void setHeight(int h) {
        if (h > 0) {
            height = h;
        }
    }

    /**
     * An index outside the list selects the first ratio.
     */
    public static void setRatio(int index) {
        if (index < 0 || index >= RATIOS.length) {
            index = 0;
        }
        width = RATIOS[index][0];
        height = RATIOS[index][1];
    }
}

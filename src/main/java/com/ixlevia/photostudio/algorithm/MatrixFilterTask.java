/*
 * Runs as an ImageTask job: it convolves the task's pixel buffer with a kernel fixed at
 * construction, writes the result back into sourcePixels and then calls onSizesChanged once with
 * that buffer.
 */
package com.ixlevia.photostudio.algorithm;

/**
 * Convolves the pixels with an integer kernel (operation 20, data = int[rows][columns]), divided
 * by the sum of its weights (1 when they sum to 0); edges repeat the border pixels.
 */
public final class MatrixFilterTask extends ImageTask {
    private int[][] matrix;

    public MatrixFilterTask(int[] pixels, AlgorithmCallback callback, int width, int height, int[][] matrix) {
        super(pixels, callback, width, height);
        this.matrix = matrix;
    }

    @Override
    public final void run() {
        int rows = matrix.length;
        int cols = matrix[0].length;
        int sum = 0;
        for (int[] row : matrix) {
            for (int v : row) {
                sum += v;
            }
        }
        if (sum == 0) {
            sum = 1;
        }
        // The copy ensures that every tap reads unfiltered values; without it, pixels already
        // written earlier in the scan would feed into their later neighbours.
        int[] src = sourcePixels.clone();
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int r = 0, g = 0, b = 0;
                for (int j = 0; j < rows; j++) {
                    // Centres the kernel on the pixel. With 3 rows, j 0..2 reads y-1..y+1, clamped
                    // to 0..height-1, so at y 0 row 0 is read twice.
                    int sy = Math.min(height - 1, Math.max(0, y + j - rows / 2));
                    for (int i = 0; i < cols; i++) {
                        int sx = Math.min(width - 1, Math.max(0, x + i - cols / 2));
                        int c = src[sy * width + sx];
                        int k = matrix[j][i];
                        r += ((c >> 16) & 0xff) * k;
                        g += ((c >> 8) & 0xff) * k;
                        b += (c & 0xff) * k;
                    }
                }
                // Alpha comes unchanged from the centre pixel; only red, green and blue are
                // convolved.
                int a = src[y * width + x] & 0xff000000;
                // The integer division truncates toward zero before clamping: r -7 with sum 2
                // gives -3, which clamps to 0.
                sourcePixels[y * width + x] = a | (clamp(r / sum) << 16) | (clamp(g / sum) << 8) | clamp(b / sum);
            }
        }
        callback.onSizesChanged(sourcePixels);
    }

    private static int clamp(int v) {
        return v < 0 ? 0 : (v > 255 ? 255 : v);
    }
}

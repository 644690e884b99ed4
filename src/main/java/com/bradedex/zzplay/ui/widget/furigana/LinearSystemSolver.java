package com.bradedex.zzplay.ui.widget.furigana;

/**
 * Finds the smallest corrections x (least sum of squares) that satisfy every row of a x >= b.
 * SentenceFuriganaView uses it to shift readings as little as possible so that they neither
 * overlap nor leave the line; a row of zeros with b = 0 asks for nothing.
 */
public class LinearSystemSolver {
    private static final int MAX_SWEEPS = 1000;
    private static final float TOLERANCE = 1e-4f;

    private final float[][] a;
    private final float[] b;

    public LinearSystemSolver(float[][] a, float[] b) {
        this.a = a;
        this.b = b;
    }

    /**
     * Writes the corrections into x. Each row keeps a non-negative multiplier and x is the sum of
     * the rows scaled by them; a sweep raises the multiplier of every violated row just enough to
     * meet it and lowers that of a row met with room to spare. When the rows cannot all hold (the
     * readings are wider than the line), the sweeps stop after MAX_SWEEPS with a compromise.
     */
    public void solve(float[] x) {
        int rows = Math.min(a.length, b.length);
        float[] multipliers = new float[rows];
        for (int j = 0; j < x.length; j++) {
            x[j] = 0;
        }
        for (int sweep = 0; sweep < MAX_SWEEPS; sweep++) {
            float largestChange = 0;
            for (int i = 0; i < rows; i++) {
                float[] row = a[i];
                float norm = 0;
                float value = 0;
                for (int j = 0; j < x.length; j++) {
                    norm += row[j] * row[j];
                    value += row[j] * x[j];
                }
                if (norm == 0) {
                    continue;
                }
                float updated = Math.max(0, multipliers[i] + (b[i] - value) / norm);
                float change = updated - multipliers[i];
                if (change != 0) {
                    multipliers[i] = updated;
                    for (int j = 0; j < x.length; j++) {
                        x[j] += change * row[j];
                    }
                    largestChange = Math.max(largestChange, Math.abs(change));
                }
            }
            if (largestChange < TOLERANCE) {
                break;
            }
        }
    }
}

package jp.co.welrirel.android.nnmodule;

import android.graphics.RectF;

/**
 * Window table of the CVF v2 network: output i of the model scores table[i], a rect in normalised
 * 0..1 coordinates of the square, pad-outer network input.
 * <p>
 * The trained table is model data that the tree does not hold, so this one follows a plain rule.
 * There are five aspect-ratio groups: 1:1 from 0, 4:3 from 128, 3:4 from 288, 16:9 from 448 and
 * 9:16 from 608. Entry n of a group is the largest rect of that ratio scaled by 1 - 0.05 * (n / 16)
 * and placed on a 4 x 4 grid over the room left: column n % 4, row (n / 4) % 4.
 */
public class CVFRectTableV2 {
    private static final int[] GROUP_START = {0, 128, 288, 448, 608, 768};
    private static final float[][] RATIO = {{1, 1}, {4, 3}, {3, 4}, {16, 9}, {9, 16}};

    static final RectF[] table = new RectF[768];

    static {
        for (int g = 0; g < RATIO.length; g++) {
            float w0 = Math.min(1.0f, RATIO[g][0] / RATIO[g][1]);
            float h0 = Math.min(1.0f, RATIO[g][1] / RATIO[g][0]);
            for (int i = GROUP_START[g]; i < GROUP_START[g + 1]; i++) {
                int n = i - GROUP_START[g];
                float scale = 1.0f - 0.05f * (n / 16);
                float w = w0 * scale;
                float h = h0 * scale;
                float left = (1.0f - w) * (n % 4) / 3.0f;
                float top = (1.0f - h) * ((n / 4) % 4) / 3.0f;
                table[i] = new RectF(left, top, left + w, top + h);
            }
        }
    }

    /**
     * Returns a copy, so callers may change it.
     */
    static RectF getRect(int i) {
        return new RectF(table[i]);
    }
}

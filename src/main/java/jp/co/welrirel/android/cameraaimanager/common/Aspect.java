/*
 * Holds aspect ratio values and type codes, and maps a width, height and rotation to a type code
 * by comparing width/height exactly with the ratio constants.
 */
package jp.co.welrirel.android.cameraaimanager.common;

/**
 * アスペクト比に関連するクラス
 */
public class Aspect {
    /** アスペクト比：0.5 */
    public static final float ASPECT_RATIO_9_18 = 0.5f;
    /** アスペクト比：0.5625 */
    public static final float ASPECT_RATIO_9_16 = 0.5625f;
    /** アスペクト比：0.75 */
    public static final float ASPECT_RATIO_3_4 = 0.75f;
    /** アスペクト比：1.0 */
    public static final float ASPECT_RATIO_1_1 = 1.0f;
    /** アスペクト比：1.33 */
    public static final float ASPECT_RATIO_4_3 = 1.3333334f;
    /** アスペクト比：1.7777778 */
    public static final float ASPECT_RATIO_16_9 = 1.7777778f;
    /** アスペクト比：2.0 */
    public static final float ASPECT_RATIO_18_9 = 2.0f;

    /**
     * These are the type codes returned by getAspectType; -1 means the ratio matched none of the
     * constants.
     */
    public static final int ASPECT_TYPE_UNKNOWN = -1;
    public static final int ASPECT_TYPE_18_9 = 0;
    public static final int ASPECT_TYPE_16_9 = 1;
    public static final int ASPECT_TYPE_4_3 = 2;
    public static final int ASPECT_TYPE_1_1_H = 3;
    public static final int ASPECT_TYPE_1_1_V = 4;
    public static final int ASPECT_TYPE_3_4 = 5;
    public static final int ASPECT_TYPE_9_16 = 6;
    public static final int ASPECT_TYPE_9_18 = 7;

    /**
     * アスペクトタイプを求めるメソッド
     *
     * @param displayWidth  幅
     * @param displayHeight 高さ
     * @param degree        角度
     * @return アスペクトタイプ
     */
    public static int getAspectType(int displayWidth, int displayHeight, int degree) {
        // Matching uses exact float equality, so only sizes whose quotient rounds to the same
        // float as a constant match. For example, 1920x1080 matches 16/9, while 1280x800 gives 1.6
        // and falls through to ASPECT_TYPE_UNKNOWN.
        float previewRatio = (float) displayWidth / (float) displayHeight; // 横÷縦

        // A 1:1 ratio has no width/height order, so the rotation alone picks between the H and V
        // codes.
        if (previewRatio == ASPECT_RATIO_1_1) {
            if (degree == 90 || degree == 270) {
                return ASPECT_TYPE_1_1_H;
            } else {
                return ASPECT_TYPE_1_1_V;
            }
        }

        // For each non-square ratio, 90 or 270 degrees returns the type named after the ratio, and
        // any other degree, including 0 and 180, returns the swapped type. So 1920x1080 gives
        // ASPECT_TYPE_16_9 at 90 and ASPECT_TYPE_9_16 at 0, and 1080x1920 gives ASPECT_TYPE_16_9
        // at 0.
        if (previewRatio == ASPECT_RATIO_18_9) {
            if (degree == 90 || degree == 270) {
                return ASPECT_TYPE_18_9;
            } else {
                return ASPECT_TYPE_9_18;
            }
        }

        if (previewRatio == ASPECT_RATIO_16_9) {
            // 16:9
            if (degree == 90 || degree == 270) {
                return ASPECT_TYPE_16_9;
            } else {
                return ASPECT_TYPE_9_16;
            }
        }

        if (previewRatio == ASPECT_RATIO_4_3) {
            // 4:3
            if (degree == 90 || degree == 270) {
                return ASPECT_TYPE_4_3;
            } else {
                return ASPECT_TYPE_3_4;
            }
        }

        if (previewRatio == ASPECT_RATIO_9_18) {
            // 9:18
            if (degree == 90 || degree == 270) {
                return ASPECT_TYPE_9_18;
            } else {
                return ASPECT_TYPE_18_9;
            }
        }

        if (previewRatio == ASPECT_RATIO_9_16) {
            // 9:16
            if (degree == 90 || degree == 270) {
                return ASPECT_TYPE_9_16;
            } else {
                return ASPECT_TYPE_16_9;
            }
        }

        if (previewRatio == ASPECT_RATIO_3_4) {
            // 3:4
            if (degree == 90 || degree == 270) {
                return ASPECT_TYPE_3_4;
            } else {
                return ASPECT_TYPE_4_3;
            }
        }

        return ASPECT_TYPE_UNKNOWN;
    }
}

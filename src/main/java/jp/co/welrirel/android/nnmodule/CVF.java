/*
 * Collects the outcome of one scoring pass: five per-frame scores, a list of scored rectangles and
 * an AE-mode flag. toAEResult reduces a Result to one FrameScore.Result carrying the single
 * rectangle's score. It does so only when the flag is set and exactly one rectangle is present;
 * otherwise it logs an error and returns a score of 0.
 */
package jp.co.welrirel.android.nnmodule;

import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;

public class CVF {
    private static final String TAG = "CVF";

    public static class Result {
        private float[] frameScores;
        private List<CoolView> coolViews;
        private boolean ae_mode;

        public Result() {
            // Fixed at five slots, so setFrameScore accepts indices 0 to 4 and throws
            // ArrayIndexOutOfBoundsException for any other index.
            frameScores = new float[5];
            coolViews = new ArrayList<>();
            ae_mode = false;
        }

        public void add(CoolView cv) {
            coolViews.add(cv);
        }

        public void setFrameScore(int idx, float score) {
            frameScores[idx] = score;
        }

        /**
         * Returns the live list, so changes made by the caller alter this Result.
         */
        public List<CoolView> getDets() {
            return coolViews;
        }

        public float[] getFrameScores() {
            return frameScores;
        }

        public void setAe_mode(boolean ae_mode) {
            this.ae_mode = ae_mode;
        }

        public boolean isAe_mode() {
            return ae_mode;
        }

        public static FrameScore.Result toAEResult(Result result) {
            if (result.isAe_mode() == false) {
                Logger.e(TAG, "toAEResult called but not in AE mode");
                return new FrameScore.Result(0);
            }

            if (result.coolViews.size() != 1) {
                Logger.e(TAG, "toAEResult called but size is not 1");
                return new FrameScore.Result(0);
            }

            return new FrameScore.Result(result.coolViews.get(0).score);
        }
    }

    public static class CoolView {
        public float score;
        public RectF rect;

        CoolView() {
            score = 0;
        }

        CoolView(float sc, RectF rect) {
            score = sc;
            this.rect = rect;
        }
    }
}

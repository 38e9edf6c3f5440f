/*
 * Wraps one float score; only package code can construct it.
 */
package jp.co.welrirel.android.nnmodule;

public class FrameScore {
    public static class Result {
        public float score;

        Result(float score) {
            this.score = score;
        }
    }
}

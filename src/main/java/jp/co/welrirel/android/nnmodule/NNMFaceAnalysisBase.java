/*
 * Runs face-analysis inference under a state guard: processImage checks and sets the computing
 * state under the lock, calls the subclass outside it, and restores ready afterwards.
 * setTargetRects passes rectangles to the subclass without any state check.
 */
package jp.co.welrirel.android.nnmodule;

import android.graphics.RectF;

import java.util.List;

public abstract class NNMFaceAnalysisBase extends NNMImage {

    NNMFaceAnalysisBase() {
        // set timeout
        msTimeout = 20000;
    }

    @Override
    public INFERRER_TYPE getInferrerType() {
        return INFERRER_TYPE.T_FACEANALYSIS;
    }

    public FaceAnalysis.Result processImage(int[] pixels) {
        // change state
        synchronized (this) {
            if (state != STATE.S_READY) {
                throw new IllegalStateException("procesImage");
            }
            changeState(STATE.S_COMPUTING);
        }
        // call impl
        FaceAnalysis.Result result;
        try {
            // Called outside the lock, so synchronized calls are not held up during inference; the
            // finally block restores ready even if this throws.
            result = processImageImpl(pixels);
        } finally {
            // change state
            synchronized (this) {
                changeState(STATE.S_READY);
            }
        }
        return result;
    }

    public abstract FaceAnalysis.Result processImageImpl(int[] pixels);

    public boolean setTargetRects(List<RectF> rects) {
        return setTargetRectsImpl(rects);
    }

    public abstract boolean setTargetRectsImpl(List<RectF> rects);

}

/*
 * Frame-scoring version of the guarded inference flow: processImage allows one call at a time by
 * checking and setting state under the lock, runs processImageImpl outside it, and restores ready
 * in a finally block even when the implementation throws.
 */
package jp.co.welrirel.android.nnmodule;

public abstract class NNMFrameScoreBase extends NNMImage {

    @Override
    public INFERRER_TYPE getInferrerType() {
        return INFERRER_TYPE.T_FRAMESCORE;
    }

    public FrameScore.Result processImage(int[] pixels) {
        // change state
        synchronized (this) {
            if (state != STATE.S_READY) {
                throw new IllegalStateException("procesImage");
            }
            changeState(STATE.S_COMPUTING);
        }
        // call impl
        FrameScore.Result result;
        try {
            result = processImageImpl(pixels);
        } finally {
            // change state
            synchronized (this) {
                changeState(STATE.S_READY);
            }
        }
        return result;
    }

    public abstract FrameScore.Result processImageImpl(int[] pixels);
}

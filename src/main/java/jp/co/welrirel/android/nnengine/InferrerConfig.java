/*
 * Base for inferrer settings: subclasses build the NNInferrer, and the stored instance is kept
 * here together with an integer mode that stays -1 until setMode is called.
 */
package jp.co.welrirel.android.nnengine;

import jp.co.welrirel.android.nnmodule.Logger;
import jp.co.welrirel.android.nnmodule.NNInferrer;

public abstract class InferrerConfig {
    private static final String TAG = "e";
    private NNInferrer inferrer = null;
    private int mode = -1;

    abstract NNInferrer createInferrer();

    NNInferrer getInferrer() {
        return inferrer;
    }

    int getMode() {
        return mode;
    }

    /**
     * Refuses to replace a stored inferrer with another, returning false; null is always accepted
     * and clears it.
     */
    boolean setInferrer(NNInferrer nni) {
        if (inferrer != null && nni != null) {
            Logger.e(TAG, "setNNI: Already set");
            return false;
        } else {
            this.inferrer = nni;
        }
        return true;
    }

    void setMode(int mode) {
        this.mode = mode;
    }

    public interface Condition {
        boolean isAvailable();
    }
}

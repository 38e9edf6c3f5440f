package jp.co.welrirel.android.nnmodule;

import java.util.Map;

abstract public class NNMClassifierBase extends NNMImage {
    protected String[] labelIdList = null;
    protected Map<String, Integer> labelIdMap = null;

    @Override
    public INFERRER_TYPE getInferrerType() {
        return INFERRER_TYPE.T_IMAGECLASSIFIER;
    }

    public Map<String, Integer> getLabelIdStrIntMap() {
        return this.labelIdMap;
    }

    public String[] getLabelList(){
        return this.labelIdList;
    }

    /**
     * Only S_READY may start processing; any other state throws. The state flips under the lock,
     * but inference runs outside it. If processImageImpl throws, the state returns to S_READY.
     */
    public ImageClassification.Result processImage(final int[] buf) {
        synchronized (this) {
            if (this.state != STATE.S_READY) {
                throw new IllegalStateException("procesImage");
            }
            this.changeState(STATE.S_COMPUTING);
        }

        ImageClassification.Result res;
        try {
            res = processImageImpl(buf);
        } finally {
            synchronized (this) {
                this.changeState(STATE.S_READY);
            }
        }

        return res;
    }

    public abstract ImageClassification.Result processImageImpl(final int[] buf);
}

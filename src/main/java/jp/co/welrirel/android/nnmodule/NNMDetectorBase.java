/*
 * Base for object detectors that adds a guarded single-image entry point and label lookup.
 * processImage requires state S_READY, switches to S_COMPUTING under the object's lock, runs the
 * subclass's processImageImpl outside the lock, and restores the prior state in a finally block,
 * even when processImageImpl throws. Subclasses fill labelIdList and labelIdMap during init, and
 * the getters return those same objects.
 */
package jp.co.welrirel.android.nnmodule;

import java.util.Map;

/**
 * 物体検出のベースクラス
 */
public abstract class NNMDetectorBase extends NNMImage {

    @Override
    public NNInferrer.INFERRER_TYPE getInferrerType() { return NNInferrer.INFERRER_TYPE.T_OBJECTDETECTOR; }

    /**
     * Null until a subclass assigns it; the getters return null before that.
     */
    protected String labelIdList[] = null;
    protected Map<String, Integer> labelIdMap = null;

    /**
     * 一枚の画像から物体検出
     *
     * @param imgelements 画像データ(ARGB 8bit per each)
     * @return 検出結果
     * 阻害要因：processImageImpl
     */
    public ObjectDetection.Result processImage(int[] imgelements) {
        ObjectDetection.Result result = null;
        NNInferrer.STATE prevState;
        synchronized (this) {
            if (state != NNInferrer.STATE.S_READY) {
                // A second call made while one is running sees S_COMPUTING and throws, so
                // processImageImpl never runs twice at once.
                throw new IllegalStateException("procesImage");
            }
            // Always S_READY at this point, so the state returns to S_READY after the run.
            prevState = state;
            changeState(NNInferrer.STATE.S_COMPUTING);
        }

        try {
            result = processImageImpl(imgelements);
        } finally {
            synchronized (this) {
                changeState(prevState);
            }
        }
        return result;
    }

    public abstract ObjectDetection.Result processImageImpl(int[] imgelements);

    /**
     * ラベルリストを返す。
     *
     * @return ラベルリスト
     */
    public String[] getLabelList() {
        return labelIdList;
    }

    /**
     * ラベル名とラベルIDのマップを返す。
     *
     * @return ラベルIDリスト
     */
    public Map<String, Integer> getLabelIdStrIntMap() {
        return labelIdMap;
    }
}

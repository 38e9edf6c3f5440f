/*
 * Holds the tunable thresholds that ODXUtils reads during detection post-processing, as one
 * process-wide object created eagerly with defaults. Readers call getInstance on every use, so an
 * object passed to updateInstance takes effect on the next post-processing call.
 */
package jp.co.welrirel.android.nnmodule;

import java.util.Arrays;

public class ODXConfig {
    public String version = "1";
    public float threshBatchFiltConfidence;
    public float threshSplitConfidence;
    public float IOU_SUPPRESS;
    public int[] size_th_s;
    public int[] size_th_f;
    public float almost_contains_th;
    public float almost_contains_thiou;

    //シングルトンインスタンス
    private static ODXConfig instance = new ODXConfig();

    private ODXConfig() {
        setDefaultConfig();
    }

    public static ODXConfig getInstance() {
        return instance;
    }

    /**
     * Replaces the shared object outright; passing null would make later getInstance calls return
     * null.
     */
    public static void updateInstance(ODXConfig newInstance) {
        instance = newInstance;
    }

    /**
     * Resets every threshold but leaves version unchanged.
     */
    public void setDefaultConfig(){
        //各閾値の初期値
        threshBatchFiltConfidence = 0.2f;
        threshSplitConfidence = 0.2f ;
        IOU_SUPPRESS = 0.2f;
        // Both size arrays have seven entries indexed by labelInt, so ODXUtils fails with an
        // out-of-bounds error for labels above 6.
        size_th_s = new int[]{0, 25, 30, 40, 35, 35, 30};
        size_th_f = new int[]{0, 15, 20, 30, 25, 25, 20};
        almost_contains_th = 0.5f;
        almost_contains_thiou = 0.2f;
    }

    @Override
    public String toString() {
        return "ODXConfig{" +
                "version='" + version + '\'' +
                ", threshBatchFiltConfidence=" + threshBatchFiltConfidence +
                ", threshSplitConfidence=" + threshSplitConfidence +
                ", IOU_SUPPRESS=" + IOU_SUPPRESS +
                ", size_th_s=" + Arrays.toString(size_th_s) +
                ", size_th_f=" + Arrays.toString(size_th_f) +
                ", almost_contains_th=" + almost_contains_th +
                ", almost_contains_thiou=" + almost_contains_thiou +
                '}';
    }
}

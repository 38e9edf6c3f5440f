/*
 * Builds an SSD detector config from model and label assets, a threshold, a runtime and a preset,
 * creates an NNMDetectorSnpeSSD from it, and forwards label lookups to the stored inferrer once
 * one is set.
 */
package jp.co.welrirel.android.nnengine;

import java.util.Map;

import jp.co.welrirel.android.nnmodule.NNInferrer;
import jp.co.welrirel.android.nnmodule.NNMDetectorBase;
import jp.co.welrirel.android.nnmodule.NNMDetectorSnpeSSD;

public class SsdDetectorConfig extends InferrerConfig {
    NNMDetectorSnpeSSD.Config config;

    public SsdDetectorConfig(
            EngineFactory.AssetElement dlc,
            EngineFactory.AssetElement label,
            float threshold,
            EngineFactory.SnpeRuntime ssdRt,
            EngineFactory.PerformancePreset preset
    ) {
        config = NNMDetectorSnpeSSD.CreateConfig(
                dlc, label, threshold, ssdRt, preset
        );
    }

    @Override
    NNInferrer createInferrer() {
        return new NNMDetectorSnpeSSD(config);
    }

    /**
     * Returns null until an inferrer is stored; a stored inferrer that is not an NNMDetectorBase
     * makes the cast throw ClassCastException.
     */
    public String[] getLabelList() {
        if (getInferrer() != null) {
            return ((NNMDetectorBase) getInferrer()).getLabelList();
        }
        return null;
    }

    /**
     * Same null rule and cast as getLabelList.
     */
    public Map<String, Integer> getLabelIdMap() {
        if (getInferrer() != null) {
            return ((NNMDetectorBase) getInferrer()).getLabelIdStrIntMap();
        }
        return null;
    }

    /**
     * Writes straight into the config object that createInferrer passes to the detector.
     */
    public void setPreProcessResizeMode(EngineFactory.ResizeMode mode) {
        config.preProcessResizeMode = mode;
    }
}

/*
 * Holds an SNPE classifier config built from model and label assets, a runtime and a performance
 * preset, and creates an NNMClassifierSNPEMNet from it. Once an inferrer has been stored, label
 * lookups are forwarded to it.
 */
package jp.co.welrirel.android.nnengine;

import java.util.Map;

import jp.co.welrirel.android.nnmodule.NNInferrer;
import jp.co.welrirel.android.nnmodule.NNMClassifierBase;
import jp.co.welrirel.android.nnmodule.NNMClassifierSNPEMNet;

public class ClassifierSnpeConfig extends InferrerConfig {
    NNMClassifierSNPEMNet.Config config;

    public ClassifierSnpeConfig(
            EngineFactory.AssetElement dlc,
            EngineFactory.AssetElement label,
            EngineFactory.SnpeRuntime runtime,
            EngineFactory.PerformancePreset pp
    ) {
        config = NNMClassifierSNPEMNet.CreateConfig(
                dlc, label, runtime, pp
        );
    }

    @Override
    NNInferrer createInferrer() {
        return new NNMClassifierSNPEMNet(config);
    }

    /**
     * Returns null until setInferrer has stored an inferrer; the cast assumes that inferrer is an
     * NNMClassifierBase, and any other type throws ClassCastException.
     */
    public String[] getLabelList() {
        if (getInferrer() != null) {
            return ((NNMClassifierBase) getInferrer()).getLabelList();
        }
        return null;
    }

    /**
     * Same null rule and cast as getLabelList; maps label strings to integer ids.
     */
    public Map<String, Integer> getLabelIdMap() {
        if (getInferrer() != null) {
            return ((NNMClassifierBase) getInferrer()).getLabelIdStrIntMap();
        }
        return null;
    }
}

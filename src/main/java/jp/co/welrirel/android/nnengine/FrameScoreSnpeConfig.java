/*
 * Builds an NNMFrameScoreSNPE config from a model asset, a runtime and a performance preset, and
 * hands that config to a new inferrer on each createInferrer call.
 */
package jp.co.welrirel.android.nnengine;

import jp.co.welrirel.android.nnmodule.NNInferrer;
import jp.co.welrirel.android.nnmodule.NNMFrameScoreSNPE;

public class FrameScoreSnpeConfig extends InferrerConfig {
    NNMFrameScoreSNPE.Config config;

    public FrameScoreSnpeConfig(
            EngineFactory.AssetElement dlc,
            EngineFactory.SnpeRuntime runtime,
            EngineFactory.PerformancePreset perf
    ) {
        config = NNMFrameScoreSNPE.CreateConfig(
                dlc, runtime, perf
        );
    }

    @Override
    NNInferrer createInferrer() {
        return new NNMFrameScoreSNPE(config);
    }
}

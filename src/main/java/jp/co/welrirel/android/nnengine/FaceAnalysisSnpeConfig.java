/*
 * Wraps an NNMFaceAnalysisSnpe config built from a model asset, a version string, an SNPE runtime
 * and a performance preset, and creates the face analysis inferrer from it when asked.
 */
package jp.co.welrirel.android.nnengine;

import jp.co.welrirel.android.nnmodule.NNInferrer;
import jp.co.welrirel.android.nnmodule.NNMFaceAnalysisSnpe;

public class FaceAnalysisSnpeConfig extends InferrerConfig {

    NNMFaceAnalysisSnpe.Config config;

    public FaceAnalysisSnpeConfig(
            EngineFactory.AssetElement model,
            String version,
            EngineFactory.SnpeRuntime runtime,
            EngineFactory.PerformancePreset perf
    ) {
        config = NNMFaceAnalysisSnpe.CreateConfig(
                model,
                version,
                runtime,
                perf
        );
    }

    @Override
    NNInferrer createInferrer() {
        return new NNMFaceAnalysisSnpe(config);
    }
}

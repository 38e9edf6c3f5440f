/*
 * Builds an NNMCVFv2SNPE config from a model asset, a dimension, a distance, a quantization
 * fallback flag, a runtime and a preset, and lets callers change the resize and auto-exposure
 * settings on that same config, which createInferrer passes to each new inferrer.
 */
package jp.co.welrirel.android.nnengine;

import jp.co.welrirel.android.nnmodule.NNInferrer;
import jp.co.welrirel.android.nnmodule.NNMCVFv2SNPE;

public class McvfSnpeConfig extends InferrerConfig {
    NNMCVFv2SNPE.Config config;

    public McvfSnpeConfig(
            EngineFactory.AssetElement dlc,
            int dim, float dist,
            boolean quant_fallback,
            EngineFactory.SnpeRuntime runtime,
            EngineFactory.PerformancePreset pp
    ) {
        config = NNMCVFv2SNPE.CreateConfig(
                dlc, dim, dist, quant_fallback, runtime, pp
        );
    }

    @Override
    NNInferrer createInferrer() {
        return new NNMCVFv2SNPE(config);
    }

    /**
     * Calling this after enableAutoExposure replaces the STRETCH mode that it set.
     */
    public void setPreProcessResizeMode(EngineFactory.ResizeMode mode) {
        config.preProcessResizeMode = mode;
    }

    /**
     * 自動露出(AE) モードのオン
     *
     * AE モードを有効にする場合に設定する。
     * AE モードを無効の場合は設定してはいけない。
     *
     * 本メソッドを呼び出すと、PreProcessResizeMode は ResizeMode.PPRM_STRETCH に固定される。
     */
    public void enableAutoExposure() {
        config.aeMode = true;
        config.preProcessResizeMode = EngineFactory.ResizeMode.PPRM_STRETCH;
    }


}

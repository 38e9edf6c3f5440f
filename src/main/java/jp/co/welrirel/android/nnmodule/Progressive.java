package jp.co.welrirel.android.nnmodule;

import jp.co.welrirel.android.nnengine.EngineResult;

/**
 * Exposes the current progress as a EngineResult.Progress value.
 */
public interface Progressive {
    EngineResult.Progress getProgress();
}

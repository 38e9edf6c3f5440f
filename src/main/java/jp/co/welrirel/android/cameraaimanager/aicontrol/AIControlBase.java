package jp.co.welrirel.android.cameraaimanager.aicontrol;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import jp.co.welrirel.android.cameraaimanager.AILog;

/**
 * Base of the engines a state drives (NNEngineControl, HashControl, ...): the listeners that
 * receive the engine's results, and start, stop and release.
 */
public abstract class AIControlBase {
    private static final String TAG = AIControlBase.class.getSimpleName();

    /**
     * Copy-on-write, so an engine thread can walk the listeners while a state registers or clears
     * them. The list object is never replaced: NNEngineCallbacks keeps this same list.
     */
    public final List<IEngineListener> mEngineListener = new CopyOnWriteArrayList<>();

    public void registerListener(IEngineListener listener) {
        AILog.d(TAG, "registerListener() start listener=" + listener);
        mEngineListener.add(listener);
    }

    /**
     * すべてのListenerを解除
     */
    public void unregisterAllListener() {
        AILog.d(TAG, "unregisterAllListener() start");
        mEngineListener.clear();
    }

    public abstract boolean start();

    public abstract boolean stop();

    public abstract boolean release();
}

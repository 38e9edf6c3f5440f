/*
 * Holds the callback sink that AI features report results to. It starts as a
 * NullCameraAICallbacks, so subclasses can call it without null checks. It can be replaced through
 * the constructor or through update().
 */
package jp.co.welrirel.android.cameraaimanager.aifunction;

import jp.co.welrirel.android.cameraaimanager.CameraAIManager;
import jp.co.welrirel.android.cameraaimanager.NullCameraAICallbacks;
import jp.co.welrirel.android.cameraaimanager.aicontrol.IEngineListener;
import jp.co.welrirel.android.cameraaimanager.state.ManagerStateBase;

public class AIFunction implements IEngineListener, ManagerStateBase.ICameraAICallbacksObserver {
    /** コールバック */
    public CameraAIManager.CameraAICallbacks mCameraAICallbacks = new NullCameraAICallbacks();

    /**
     * コンストラクタ.
     * @param cameraAICallbacks コールバック
     */
    public AIFunction(CameraAIManager.CameraAICallbacks cameraAICallbacks) {
        // A null argument keeps the NullCameraAICallbacks default.
        if (cameraAICallbacks != null) {
            mCameraAICallbacks = cameraAICallbacks;
        }
    }

    @Override
    public void update(CameraAIManager.CameraAICallbacks cameraAICallbacks) {
        // Unlike the constructor, this assigns without a null check, so passing null replaces the
        // default.
        mCameraAICallbacks = cameraAICallbacks;
    }
}

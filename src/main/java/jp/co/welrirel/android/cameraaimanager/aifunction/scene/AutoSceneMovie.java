/*
 * Debounces the engine's scene result for video and reports it. Each scene update goes through a
 * SceneBuffer, which switches the current scene only after the same value has repeated enough
 * times, and the resulting callback array is sent to the manager callbacks.
 */
package jp.co.welrirel.android.cameraaimanager.aifunction.scene;

import jp.co.welrirel.android.cameraaimanager.AILog;
import jp.co.welrirel.android.cameraaimanager.CameraAIManager;
import jp.co.welrirel.android.cameraaimanager.aicontrol.SceneList;
import jp.co.welrirel.android.cameraaimanager.aifunction.AIFunction;
import jp.co.welrirel.android.cameraaimanager.log.LogUtil;

/**
 *
 * オートシーン(動画用)
 *
 */
public class AutoSceneMovie extends AIFunction {
    private static final String TAG = AutoSceneMovie.class.getSimpleName();
    /** ログの区切り文字列 **/
    private static final String SEPARATION = ", ";
    /** SceneBuffer **/
    private SceneBuffer mSceneBuffer = new SceneBuffer();

    /**
     * コンストラクタ
     *
     * @param cameraAICallbacks カメラAIマネージャ通知コールバック
     */
    public AutoSceneMovie(CameraAIManager.CameraAICallbacks cameraAICallbacks) {
        super(cameraAICallbacks);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onSceneChanged(SceneList sceneList) {
        AILog.v(TAG, "onSceneChanged() start:" + sceneList);
        int scene = sceneList.getScene();
        /* シーン4はシーン0として扱う */
        if (scene == 4) {
            scene = 0;
        }
        sceneList.setCurrentScene(mSceneBuffer.check(scene));
        float[] objectArray = sceneList.getCallbackArray();
        AILog.d(TAG, "onSceneChanged() end scene=" + CameraAIManager.getSceneName(sceneList.getCurrentScene()) + " array=[" + LogUtil.sceneListToString(sceneList, SEPARATION) + "]");
        mCameraAICallbacks.onSceneChanged(objectArray);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        return TAG;
    }
}

/*
 * Chooses the scene for still shooting by combining the engine's scene with a scene derived from
 * detected objects. onDetected stores an object-based scene ID, and onSceneChanged uses that ID in
 * place of the engine's scene whenever it is nonzero. The chosen value is then smoothed by a
 * SceneBuffer and sent to the manager callbacks. The stored ID persists, so it applies to every
 * scene update until a later detection changes it.
 */
package jp.co.welrirel.android.cameraaimanager.aifunction.scene;

import java.util.ArrayList;

import jp.co.welrirel.android.cameraaimanager.AILog;
import jp.co.welrirel.android.cameraaimanager.CameraAIManager;
import jp.co.welrirel.android.cameraaimanager.CameraData;
import jp.co.welrirel.android.cameraaimanager.aicontrol.ObjectInfoEx;
import jp.co.welrirel.android.cameraaimanager.aicontrol.ObjectList;
import jp.co.welrirel.android.cameraaimanager.aicontrol.SceneList;
import jp.co.welrirel.android.cameraaimanager.aifunction.AIFunction;
import jp.co.welrirel.android.cameraaimanager.definition.Features;
import jp.co.welrirel.android.cameraaimanager.log.LogUtil;

/**
 *
 * オートシーン(静止画用)
 *
 */
public class AutoSceneStill extends AIFunction {
    private static final String TAG = AutoSceneStill.class.getSimpleName();
    /** ログの区切り文字列 **/
    private static final String SEPARATION = ", ";
    /** オブジェクトによるシーン情報 **/
    private int mSceneIdByObject = 0;
    /** SceneBuffer **/
    private SceneBuffer mSceneBuffer = new SceneBuffer();

    /**
     * コンストラクタ
     *
     * @param cameraAICallbacks カメラAIマネージャ通知コールバック
     */
    public AutoSceneStill(CameraAIManager.CameraAICallbacks cameraAICallbacks) {
        super(cameraAICallbacks);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDetected(ObjectList objectList) {
        AILog.d(TAG, "onDetected() start:" + objectList);

        // When neither feature is supported, mSceneIdByObject keeps its previous value.
        if (Features.FUNC_AUTO_SCENE.isSupported()) {
            // Only the object the camera currently focuses on counts, and if it is absent from
            // this list the override is cleared to 0.
            ObjectInfoEx objectInfo = objectList.getObjectInfoByObjectId(CameraData.getFocusObjectId());
            if (objectInfo == null) {
                mSceneIdByObject = 0;
            } else {
                mSceneIdByObject = objectInfo.getSceneId();
            }
        } else if (Features.FUNC_AUTO_SCENE_NON_FRAME.isSupported()) {
            // A face detection result of 1 takes priority over any dog or cat in the list and
            // forces scene 6.
            if (CameraData.getFaceDetectionResult() == 1) {
                mSceneIdByObject = 6;
            } else {
                ObjectInfoEx objectInfo = getDogCatObject(objectList.getList());
                if (objectInfo == null) {
                    mSceneIdByObject = 0;
                } else {
                    mSceneIdByObject = objectInfo.getSceneId();
                }
            }
        }

        AILog.d(TAG, "onDetected() end SceneIdByObject=" + mSceneIdByObject);
    }

    /**
     * 犬や猫のオブジェクト情報を取得する
     *
     * @param objectInfoList オブジェクトリスト
     * @return 有効な犬や猫のオブジェクト情報(無い場合はnull)
     */
    private ObjectInfoEx getDogCatObject(ArrayList<ObjectInfoEx> objectInfoList) {
        // Returns the first valid match in list order. An invalid dog or cat is skipped and does
        // not end the search, and an empty list gives null.
        for (ObjectInfoEx objectInfo : objectInfoList) {
            if ("dog".equals(objectInfo.getName()) || "cat".equals(objectInfo.getName())) {
                if (objectInfo.isValid()) {
                    return objectInfo;
                }
            }
        }
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onSceneChanged(SceneList sceneList) {
        AILog.d(TAG, "onSceneChanged() start:" + sceneList);
        int scene = sceneList.getScene();
        // A nonzero object scene wins over the engine's value. For example, engine scene 2 with
        // stored ID 6 passes 6 to the buffer.
        if (mSceneIdByObject != 0) {
            scene = mSceneIdByObject;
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

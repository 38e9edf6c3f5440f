package jp.co.welrirel.android.cameraaimanager.aicontrol;

import java.util.List;

import jp.co.welrirel.android.nnengine.EngineResult;

/**
 * Every callback defaults to no-op. An engine calls only the one for its own result; HashControl
 * calls onHashCalculated once per processed frame.
 */
public interface IEngineListener {
    default void onSceneChanged(SceneList sceneList) {
        // No Process
    }

    default void onFaceDetected(FaceList faceList) {
        // No Process
    }

    default void onCoolViewFound(CoolViewList coolViewList) {
        // No Process
    }

    default void onFrameScoreCalculated(FrameScore frameScore) {
        // No Process
    }

    default void onHashCalculated(HashInfo hashInfo) {
        // No Process
    }

    default void onDetected(ObjectList objectList) {
        // No Process
    }

    default void finish() {
        // No Process
    }
    default void onFaceAnalyzed(List<EngineResult.FaceVector> faceVectors) {
        // No Process
    }
}

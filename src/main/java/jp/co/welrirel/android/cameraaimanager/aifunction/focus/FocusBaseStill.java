/*
 * Keeps a short history of detection results for still capture and hands each frame's scene
 * objects to a subclass. Before that, it adds to this copy any still-valid objects from earlier
 * frames whose ids are missing now. Subclasses read the same history through mObjectBuffer inside
 * callback.
 */
package jp.co.welrirel.android.cameraaimanager.aifunction.focus;

import jp.co.welrirel.android.cameraaimanager.AILog;
import jp.co.welrirel.android.cameraaimanager.CameraAIManager;
import jp.co.welrirel.android.cameraaimanager.aicontrol.ObjectList;
import jp.co.welrirel.android.cameraaimanager.aifunction.AIFunction;

public abstract class FocusBaseStill extends AIFunction {
    private static final String TAG = FocusBaseStill.class.getSimpleName();
    public ObjectBuffer mObjectBuffer = new ObjectBuffer();

    public FocusBaseStill(CameraAIManager.CameraAICallbacks callbacks) {
        super(callbacks);
    }

    @Override
    public void onDetected(ObjectList objectList) {
        AILog.d(TAG, "onDetected() start:" + objectList);

        ObjectList sceneObjectList = objectList.getSceneObjectList().clone();

        // Adding before restoring matters: restoreObjectId starts from the second newest entry, so
        // the frame just added is never used as a restore source.
        mObjectBuffer.add(objectList);
        mObjectBuffer.restoreObjectId(sceneObjectList);
        callback(sceneObjectList);

        AILog.d(TAG, "onDetected() end");
    }

    public abstract void callback(ObjectList objectList);

    @Override
    public String toString() {
        return TAG;
    }
}

/*
 * Reports an important area for still capture, with the frame timestamp. The area comes from one
 * object of the scene list, which FocusBaseStill has already filled with objects restored from
 * recent frames.
 */
package jp.co.welrirel.android.cameraaimanager.aifunction.focus;

import android.graphics.Rect;

import jp.co.welrirel.android.cameraaimanager.AILog;
import jp.co.welrirel.android.cameraaimanager.CameraAIManager;
import jp.co.welrirel.android.cameraaimanager.CameraData;
import jp.co.welrirel.android.cameraaimanager.aicontrol.ObjectInfoEx;
import jp.co.welrirel.android.cameraaimanager.aicontrol.ObjectList;
import jp.co.welrirel.android.cameraaimanager.aicontrol.image.ImageInfo;
import jp.co.welrirel.android.cameraaimanager.definition.Features;

public class ImportantAreaStill extends FocusBaseStill {
    private static final String TAG = ImportantAreaStill.class.getSimpleName();

    /**
     * Constructor which sets the listener.
     * @param callbacks onDetected notification destination.
     */
    public ImportantAreaStill(CameraAIManager.CameraAICallbacks callbacks) {
        super(callbacks);
    }

    @Override
    public void callback(ObjectList objectList) {
        AILog.d(TAG, "callback() start callback=" + mCameraAICallbacks);
        Rect rect = null;
        ObjectInfoEx object;

        // With FUNC_AUTO_SCENE supported, the object is the one whose id matches CameraData's
        // focus object id, otherwise the list's own getObject choice; either lookup can yield
        // null.
        if (Features.FUNC_AUTO_SCENE.isSupported()) {
            object = objectList.getObjectInfoByObjectId(CameraData.getFocusObjectId());
        } else {
            object = objectList.getObject();
        }
        if (object != null) {
            rect = object.getArea(ImageInfo.CameraType.STILL_CAMERA, 0.25f);
            AILog.d(TAG, "importantArea=" + rect + " object=" + object.getArea(ImageInfo.CameraType.STILL_CAMERA));
        }

        // A null area is still sent when no object was found, so the receiver gets a result for
        // every frame.
        mCameraAICallbacks.notifyImportantArea(rect, objectList.getTimestamp());
        AILog.v(TAG, "callback() end");
    }

    @Override
    public String toString() {
        return TAG;
    }
}

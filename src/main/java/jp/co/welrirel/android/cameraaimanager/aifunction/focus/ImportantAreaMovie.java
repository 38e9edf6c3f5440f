/*
 * For movie recording, reports on each detection result an important area derived from the list's
 * focus object, together with the frame timestamp, through notifyImportantArea.
 */
package jp.co.welrirel.android.cameraaimanager.aifunction.focus;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;

import jp.co.welrirel.android.cameraaimanager.AILog;
import jp.co.welrirel.android.cameraaimanager.CameraAIManager;
import jp.co.welrirel.android.cameraaimanager.aicontrol.ObjectInfoEx;
import jp.co.welrirel.android.cameraaimanager.aicontrol.ObjectList;
import jp.co.welrirel.android.cameraaimanager.aicontrol.image.ImageInfo;
import jp.co.welrirel.android.cameraaimanager.aifunction.AIFunction;

public class ImportantAreaMovie extends AIFunction {
    private static final String TAG = ImportantAreaMovie.class.getSimpleName();
    private final Context mContext;
    private final Bundle mBundle;

    /**
     * Constructor which sets the listener.
     * @param callbacks onDetected notification destination.
     * @param context   context used.
     * @param bundle    Bundle set for constructor.
     */
    public ImportantAreaMovie(CameraAIManager.CameraAICallbacks callbacks, Context context, Bundle bundle) {
        super(callbacks);
        mContext = context;
        mBundle = bundle;
    }

    @Override
    public void onDetected(ObjectList objectList) {
        AILog.d(TAG, "onDetected() start:" + objectList);
        // Stays null when the list has no focus object, so a null area is still reported for that
        // frame's timestamp.
        Rect rect = null;
        ObjectInfoEx object = objectList.getFocusObject();
        if (object != null) {
            // The area is requested in still-camera coordinates with a 0.25 factor passed to
            // getArea; the log prints the plain still-camera area beside it for comparison.
            rect = object.getArea(ImageInfo.CameraType.STILL_CAMERA, 0.25f);
            AILog.d(TAG, "importantArea=" + rect + " object=" + object.getArea(ImageInfo.CameraType.STILL_CAMERA));
        }

        mCameraAICallbacks.notifyImportantArea(rect, objectList.getTimestamp());

        AILog.v(TAG, "onDetected() end");
    }

    @Override
    public String toString() {
        return TAG;
    }
}

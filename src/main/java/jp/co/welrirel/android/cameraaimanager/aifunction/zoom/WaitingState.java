/*
 * Fixed zoom state at minimum scale that waits for something to zoom onto. After its guard time,
 * each detection looks for a zoom object of mTargetType; a found object is announced as the target
 * and zoomed in on. When nothing is found, no target type was given and SCENERY_TIME_OUT (5000 ms)
 * has passed since mStartTime, it switches to the scenery zoom instead.
 */
package jp.co.welrirel.android.cameraaimanager.aifunction.zoom;

import android.graphics.Rect;

import jp.co.welrirel.android.cameraaimanager.AILog;
import jp.co.welrirel.android.cameraaimanager.aicontrol.ObjectInfoEx;
import jp.co.welrirel.android.cameraaimanager.aicontrol.ObjectList;
import jp.co.welrirel.android.cameraaimanager.player.PlayInfo;

public class WaitingState extends FixStateBase {
    private static final String TAG = WaitingState.class.getSimpleName();

    public String mTargetType;

    WaitingState(PlayInfo rStartPlayInfo, long unguardTime, final String targetType) {
        super(rStartPlayInfo, unguardTime);
        mTargetType = targetType;
        AILog.d(TAG, "targetType=" + targetType);
    }

    @Override
    public float calculateScale(Rect rTargetRectMatchPreview) {
        return SCALE_MINIMUM;
    }

    @Override
    public Rect getTargetRect(ObjectInfoEx rObjectInfo) {
        return null;
    }

    @Override
    public Rect getTargetRectMargin(ObjectInfoEx rObjectInfo) {
        return null;
    }

    @Override
    public void onDetected(ObjectList rObjectList) {
        if(!isGuardTime()) {
            final ObjectInfoEx objectInfo = rObjectList.getZoomObject(mTargetType);
            if(objectInfo != null) {
                mZoomStateListener.onTargetChanged(objectInfo);
                zoomInBody(objectInfo);
            } else if(System.currentTimeMillis() > mStartTime + SCENERY_TIME_OUT && mTargetType == null) {
                zoomInScenery();
            }
        }
    }

    @Override
    public String toString() {
        return "WAITING";
    }

}

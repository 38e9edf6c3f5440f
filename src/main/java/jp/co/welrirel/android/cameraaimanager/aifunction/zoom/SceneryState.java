/*
 * Fixed zoom state that holds the scenery scale and tracks no target, so both target-rect methods
 * return null. After its guard time, each detection asks the list for a zoom object with a null
 * type filter. The first object found is announced through the listener and zoomed in on with
 * zoomInBody.
 */
package jp.co.welrirel.android.cameraaimanager.aifunction.zoom;

import android.graphics.Rect;

import jp.co.welrirel.android.cameraaimanager.aicontrol.ObjectInfoEx;
import jp.co.welrirel.android.cameraaimanager.aicontrol.ObjectList;
import jp.co.welrirel.android.cameraaimanager.player.PlayInfo;

public class SceneryState extends FixStateBase {
    private static final String TAG = SceneryState.class.getSimpleName();

    SceneryState(PlayInfo rStartPlayInfo, long unguardTime) {
        super(rStartPlayInfo, unguardTime);
    }

    @Override
    public float calculateScale(Rect rTargetRectMatchPreview) {
        return SCALE_SCENERY;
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
            final ObjectInfoEx objectInfo = rObjectList.getZoomObject(null);
            if(objectInfo != null) {
                mZoomStateListener.onTargetChanged(objectInfo);
                zoomInBody(objectInfo);
            }
        }
    }

    @Override
    public String toString() {
        return "SCENERY";
    }

}

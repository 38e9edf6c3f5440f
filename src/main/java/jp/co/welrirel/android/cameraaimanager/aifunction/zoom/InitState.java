/*
 * Placeholder state that does no tracking. The first frame request stores the preview size,
 * switches to a WaitingState on the entire view for 1000 ms and returns that view for the frame.
 * Detections are ignored, no target rect is reported, and the scale is 1.0.
 */
package jp.co.welrirel.android.cameraaimanager.aifunction.zoom;

import android.graphics.Rect;

import jp.co.welrirel.android.cameraaimanager.aicontrol.ObjectInfoEx;
import jp.co.welrirel.android.cameraaimanager.aicontrol.ObjectList;
import jp.co.welrirel.android.cameraaimanager.aicontrol.image.ImageInfo;
import jp.co.welrirel.android.cameraaimanager.player.PlayInfo;

/**
 * Only the play-info constructor exists, since getTargetRect returns null and the object-based
 * base constructor reads the rect's centre directly.
 */
public class InitState extends FixStateBase {

    /** TAG. */
    private static final String TAG = InitState.class.getSimpleName();

    /**
     * Constructor. <br>
     *
     * @param playInfo 再生情報
     * @param guardTime 維持時間
     */
    InitState(PlayInfo playInfo, long guardTime) {
        super(playInfo, guardTime);
    }

    /**
     * Each call builds a new entire-view play info with id -1 and announces a new WaitingState.
     */
    @Override
    public PlayInfo getPlayInfo(ImageInfo imgInfo) {
        ZoomStateBase.mPreviewWidth = imgInfo.getWidth();
        ZoomStateBase.mPreviewHeight = imgInfo.getHeight();
        PlayInfo nextPlayInfo = getPlayInfoEntire(-1);
        mZoomStateListener.onStateChanged(new WaitingState(nextPlayInfo, 1000, null));
        return nextPlayInfo;
    }

    @Override
    public void onDetected(ObjectList pExtRes) {
        // 検出時は何もしない
    }

    @Override
    public Rect getTargetRect(ObjectInfoEx objectInfo) {
        return null;
    }

    @Override
    public Rect getTargetRectMargin(ObjectInfoEx objectInfo) {
        return null;
    }

    /**
     * 1.0 means no zoom.
     */
    @Override
    public float calculateScale(Rect rect) {
        return 1.0f;
    }

    /**
     * ステート名を返す。.
     *
     * @return ステート名
     */
    @Override
    public String toString() {
        return "INIT";
    };
}

/*
 * Runs a zoom-in animation as a state. makePlayList interpolates display rectangles between start
 * and end with a sigmoid ease and turns each one into a scale and centre. onDetected tracks the
 * target object and hands control to the next state through cancel when the target stays lost or
 * its object state calls for stopping. The start, end and current play info and the last detection
 * time are inherited fields shared by these methods.
 */
package jp.co.welrirel.android.cameraaimanager.aifunction.zoom;

import android.graphics.Rect;
import android.graphics.RectF;

import java.util.concurrent.CopyOnWriteArrayList;

import jp.co.welrirel.android.cameraaimanager.AILog;
import jp.co.welrirel.android.cameraaimanager.aicontrol.ObjectInfoEx;
import jp.co.welrirel.android.cameraaimanager.aicontrol.ObjectList;
import jp.co.welrirel.android.cameraaimanager.debug.DebugWindow;
import jp.co.welrirel.android.cameraaimanager.player.PlayInfo;

/**
 * ズームイン動作中のState
 */
public class ZoomingState extends ImmediateStateBase {
    private static final String TAG = ZoomingState.class.getSimpleName();

    /**
     * These are 30 fps baselines for the minimum step count and for the steps per unit of scale
     * change; makePlayList scales both by the measured feed rate.
     */
    private static final int ZOOM_SPEED_FOR_30FPS = 5;
    private static final int STEP_MINIMUM_FOR_30FPS = 30;

    ZoomingState(PlayInfo start, FixStateBase nextState, long timeoutTime) {
        super(start, nextState, timeoutTime);
    }

    /**
     * 目標オブジェクトに対するID
     */
    @Override
    public int getId() {
        // Returns -1 when there is no end info; onDetected treats any id of zero or less as no
        // target.
        if (null != mEndPlayInfo) {
            return mEndPlayInfo.id;
        }
        return -1;
    }

    /**
     * Zoom速度を計算してAnimationPlayList生成
     */
    @Override
    public CopyOnWriteArrayList<PlayInfo> makePlayList(PlayInfo start, PlayInfo end,
                                                       long timeOutTime) {
        CopyOnWriteArrayList<PlayInfo> animationList = new CopyOnWriteArrayList<PlayInfo>();

        int stepNum = 1000 / PlayerSettingInfo.getFeedInterval(); // 実測から現在のplayerの速度を求める
        float debSpeed = (1.0f * stepNum) / 30.0f;   // 30fps基準の速度比
        // With a 33 ms feed, stepNum is 30 and debSpeed is 1.0, so zooming from 1.0 to 3.0 takes
        // max(30, 2.0 * 5) = 30 steps. With a 16 ms feed, the floor rises to 62 and the speed
        // factor is truncated to 10 before it multiplies the scale change.
        int stepVal = Math.max((int) (STEP_MINIMUM_FOR_30FPS * debSpeed),
                (int) Math.abs((end.scale - start.scale) * (int) (ZOOM_SPEED_FOR_30FPS * debSpeed)));

        Rect startRect = AutoZoomUtil.getDisplayRect(start, mPreviewWidth, mPreviewHeight);
        Rect endRect = AutoZoomUtil.getDisplayRect(end, mPreviewWidth, mPreviewHeight);
        float leftDiff = endRect.left - startRect.left;
        float topDiff = endRect.top - startRect.top;
        float rightDiff = endRect.right - startRect.right;
        float bottomDiff = endRect.bottom - startRect.bottom;
        RectF calRect = new RectF();
        // Only steps 1 to stepVal - 1 are added, so the list holds neither exact endpoint.
        for (int i = 1; i < stepVal; ++i) {
            calRect.set(startRect.left + sigmoidEase(stepVal, i) * leftDiff,
                    startRect.top + sigmoidEase(stepVal, i) * topDiff,
                    startRect.right + sigmoidEase(stepVal, i) * rightDiff,
                    startRect.bottom + sigmoidEase(stepVal, i) * bottomDiff);
            // The scale comes from the preview width over the interpolated width, so a 540-wide
            // rectangle in a 1080-wide preview gives 2.0.
            float scale = (float) mPreviewWidth / calRect.width();
            animationList.add(new PlayInfo(start.id, scale, calRect.centerX(), calRect.centerY(), end.targetObject, null));
        }

        return animationList;
    }

    @Override
    public void onDetected(ObjectList objectList) {
        if ( !isZoomIn() || (getId() <= 0) ){
            // ここではZoomOutとZoomNomalの制御を行わない
            return;
        }
        ObjectInfoEx objectInfo = objectList.getObjectInfoByObjectId(getId());
        long currentTime = System.currentTimeMillis();
        if (null == objectInfo) {
            // If the target was last seen at t=1000, a miss at 1400 is ignored and a miss at 1501
            // cancels the zoom.
            if (currentTime <= (mObjectLastTime + 500L)) {
                // 短期ロストは無視
                return;
            }
            AILog.d(TAG, "Target lost!");
            if (AutoZoom.DEBUG_WINDOW) {
                DebugWindow.getInstance().updateAutoZoomLogView("--TARGET LOST--");
            }
            cancel();
            return;
        }
        // 最終検出時間を更新
        mObjectLastTime = currentTime;

        Rect targetRect = mNextState.getTargetRectMargin(objectInfo);
        if (null == targetRect) {
            return;
        }

        // The first two codes keep the zoom running, the listed group cancels it, and any other
        // code is only logged.
        switch (AutoZoomUtil.getObjectState(mStartPlayInfo, targetRect, mPreviewWidth, mPreviewHeight)) {
            case 170:
            case 238:
                return;

            case 255:
            case 285:
            case 345:
            case 357:
            case 399:
            case 435:
            case 483:
            case 561:
            case 609:
            case 627:
            case 663:
            case 741:
            case 759:
            case 897:
            case 957:
            case 1131:
                cancel();
                break;

            default:
                AILog.w(TAG, "ObjectState is undefined!!");
                break;
        }
    }

    /**
     * The next state receives mNowPlayInfo before the listener switches to it.
     */
    private void cancel() {
        mNextState.updatePlayInfo(mNowPlayInfo, 0);
        AILog.d(TAG, "ZOOM-IN CANCEL!!");
        if (AutoZoom.DEBUG_WINDOW) {
            DebugWindow.getInstance().updateAutoZoomLogView("--ZOOM-IN CANCEL--");
        }
        mZoomStateListener.onStateChanged(mNextState);
    }

    /**
     * Maps val onto x in -10..10 and returns 1/(1+e^(-0.5x)); with stepVal 30, step 1 gives about
     * 0.009 and step 15 gives 0.5. From x = 9 (about 0.989) a straight line takes over and reaches
     * 1.0 only at x = 10, which the loop never reaches.
     */
    private float sigmoidEase(int stepVal, float val) {
        float x = -10f + (val * (20f / stepVal));
        float result = 0f;
        if (x >= 9f) {
            // 上限以上では直線で遷移させる
            float min = 1f / (float) (1 + Math.pow(Math.E, -0.5 * 9f));
            float max = 1 - min;
            result = min + (max * (x - 9f));
        } else {
            result = 1f / (float) (1 + Math.pow(Math.E, -0.5 * (x)));
        }
        return result;
    }

    private boolean isZoomIn() {
        return (mEndPlayInfo.scale > mStartPlayInfo.scale);
    }

    public String toString() {
        return "ZOOMING";
    }
}

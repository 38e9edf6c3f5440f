/*
 * Animates a pan of the zoom window from a start PlayInfo toward an end PlayInfo at fixed scale,
 * then hands control to the fixed state it was given. makePlayList precomputes evenly spaced
 * centers for the pan. On each detection, onDetected first checks for sustained panning in the
 * move's direction and zooms out if it finds it. Otherwise it compares the target's new rect with
 * the current position and either cancels the move, retargets it through updatePlayList, or leaves
 * it running. mDirectionX and mDirectionY, set by setDirection, record which way the move travels
 * and feed both isDirectionChanged and isPanning.
 */
package jp.co.welrirel.android.cameraaimanager.aifunction.zoom;

import android.graphics.Rect;
import android.os.SystemProperties;

import java.util.concurrent.CopyOnWriteArrayList;

import jp.co.welrirel.android.cameraaimanager.AILog;
import jp.co.welrirel.android.cameraaimanager.DeviceInfo;
import jp.co.welrirel.android.cameraaimanager.aicontrol.ObjectInfoEx;
import jp.co.welrirel.android.cameraaimanager.aicontrol.ObjectList;
import jp.co.welrirel.android.cameraaimanager.debug.DebugWindow;
import jp.co.welrirel.android.cameraaimanager.player.PlayInfo;

public class MovingState extends ImmediateStateBase {

    /**
     * Direction codes are distinct, so isPanning can compare one object direction against either
     * axis; NONE means no movement on that axis.
     */
    private static final int DIRECTION_DOWN = 3;
    private static final int DIRECTION_LEFT = 0;
    private static final int DIRECTION_NONE = -1;
    private static final int DIRECTION_RIGHT = 2;
    private static final int DIRECTION_UP = 1;

    private static final int MOVE_SPEED_FOR_30FPS = 20;

    private static final int PANNING_THRESHOLD = 10;
    private static final String TAG = MovingState.class.getSimpleName();

    private int mDirectionX = DIRECTION_NONE;
    private int mDirectionY = DIRECTION_NONE;
    /**
     * These track how many consecutive detections reported the same object direction.
     */
    private int mObjectDirection = DIRECTION_NONE;
    private int mObjectDirectionCounter = 0;

    MovingState(PlayInfo rStartPlayInfo, FixStateBase rNextState, long unguardTime) {
        super(rStartPlayInfo, rNextState, unguardTime);
        // setDirection reads mStartPlayInfo and mEndPlayInfo, so it runs after super(...).
        setDirection();
    }

    private void cancel() {
        // Hands the current, partly moved position to the next state with zero duration before
        // switching, so the fixed state starts where the move stopped.
        mNextState.updatePlayInfo(mNowPlayInfo, 0L);
        AILog.d(TAG, "MOVE CANCEL!!");
        if (AutoZoom.DEBUG_WINDOW) {
            DebugWindow.getInstance().updateAutoZoomLogView("--MOVE CANCEL--");
        }
        mZoomStateListener.onStateChanged(mNextState);
    }

    private int getTotalStep() {
        // The step count grows with frame rate. With a 33 ms feed interval, 1000 / 33 = 30
        // (integer division) and 30 / 30f * 20 = 20 steps. With 16 ms, 62 / 30f * 20 truncates to
        // 41. The feed interval must hold a positive value before this runs.
        final int feedInterval = PlayerSettingInfo.getFeedInterval();
        return (int) (1000 / feedInterval / 30f * MOVE_SPEED_FOR_30FPS);
    }

    private boolean isDirectionChanged(final Rect rTargetRectMatchPreview) {
        // Labels the target center relative to the end center with the same rule setDirection uses
        // for start versus end. It reports a change when either axis has a label that is not NONE
        // and differs from the move's own. Example: start x 100 and end x 300 give RIGHT; a target
        // at x 250 also gives RIGHT (no change), while one at x 350 gives LEFT (change).
        int objectDirectionX = DIRECTION_NONE;
        int objectDirectionY = DIRECTION_NONE;

        if (rTargetRectMatchPreview.centerX() > mEndPlayInfo.centerX) {
            objectDirectionX = DIRECTION_LEFT;
        } else if (rTargetRectMatchPreview.centerX() < mEndPlayInfo.centerX) {
            objectDirectionX = DIRECTION_RIGHT;
        }

        if (rTargetRectMatchPreview.centerY() > mEndPlayInfo.centerY) {
            objectDirectionY = DIRECTION_UP;
        } else if (rTargetRectMatchPreview.centerY() < mEndPlayInfo.centerY) {
            objectDirectionY = DIRECTION_DOWN;
        }

        boolean result = false;
        if (((objectDirectionX == mDirectionX) || (objectDirectionX == DIRECTION_NONE)) &&
                ((objectDirectionY == mDirectionY) || (objectDirectionY == DIRECTION_NONE))) {
            result = false;
        } else {
            result = true;
            AILog.d(TAG, "isDirectionChanged()=" + result + " display X:" +
                    ObjectInfoEx.toStringDirection(mDirectionX) + " Y:" +
                    ObjectInfoEx.toStringDirection(mDirectionY) + " object X:" +
                    ObjectInfoEx.toStringDirection(objectDirectionX) + " Y:" +
                    ObjectInfoEx.toStringDirection(objectDirectionY));
        }

        return result;
    }

    private boolean isPanning(final ObjectInfoEx rObjectInfo) {
        // Counts consecutive detections with the same object direction, restarting at 0 whenever
        // it changes. With the default threshold of 10, panning is reported from the eleventh
        // matching detection on, and only when that direction equals the move's X or Y direction.
        if (mObjectDirection == rObjectInfo.getDirection()) {
            ++mObjectDirectionCounter;
        } else {
            mObjectDirection = rObjectInfo.getDirection();
            mObjectDirectionCounter = 0;
        }

        int pannningTh = PANNING_THRESHOLD;
        if (DeviceInfo.isDebug()) {
            // In debug builds the threshold can be overridden with the cameraai.debug.zoom_pan
            // system property.
            pannningTh = SystemProperties.getInt("cameraai.debug.zoom_pan", PANNING_THRESHOLD);
        }
        if(mObjectDirectionCounter >= pannningTh && (mObjectDirection == mDirectionX || mObjectDirection == mDirectionY)) {
            return true;
        }

        return false;
    }

    private void setDirection() {
        if (mStartPlayInfo.centerX > mEndPlayInfo.centerX) {
            mDirectionX = DIRECTION_LEFT;
        } else if (mStartPlayInfo.centerX < mEndPlayInfo.centerX) {
            mDirectionX = DIRECTION_RIGHT;
        } else {
            mDirectionX = DIRECTION_NONE;
        }

        if (mStartPlayInfo.centerY > mEndPlayInfo.centerY) {
            mDirectionY = DIRECTION_UP;
        } else if (mStartPlayInfo.centerY < mEndPlayInfo.centerY) {
            mDirectionY = DIRECTION_DOWN;
        } else {
            mDirectionY = DIRECTION_NONE;
        }
    }

    private void updatePlayList(final ObjectInfoEx rObjectInfo) {
        AILog.d(TAG, "MOVE UPDATE!");

        final Rect targetRect = mNextState.getTargetRect(rObjectInfo);
        if(targetRect != null) {
            // The new move starts from the current interpolated position, keeps the scale and ends
            // at the target rect center. Directions are recomputed so later isDirectionChanged
            // checks compare against the new path.
            mStartPlayInfo = this.mNowPlayInfo;
            final ObjectInfoEx targetObject = rObjectInfo;
            mEndPlayInfo = new PlayInfo(getId(), mStartPlayInfo.scale, targetRect.centerX(), targetRect.centerY(), targetObject, null);
            setDirection();

            mPlayList = makePlayList(mNowPlayInfo, mEndPlayInfo, 1000L);
            // Elapsed time since the previous start is measured before mStartTime is reset. The
            // next state is told the new end so it matches the retargeted move.
            final long duration = System.currentTimeMillis() - mStartTime;
            mNextState.updatePlayInfo(mEndPlayInfo, duration);
            mStartTime = System.currentTimeMillis();
        }
    }

    @Override
    public CopyOnWriteArrayList<PlayInfo> makePlayList(PlayInfo rStartPlayInfo, PlayInfo rEndPlayInfo, long unguardTime) {
        // Linearly interpolates between the display-rect centers of start and end; steps run from
        // 1 to totalStep - 1, so neither endpoint is included. Example: centers x 100 to 300 with
        // 20 steps give 10 px per step and entries 110 through 290 (19 entries). Id and scale come
        // from the start, the target object from the end.
        CopyOnWriteArrayList<PlayInfo> movePlayList = new CopyOnWriteArrayList<PlayInfo>();
        final int totalStep = getTotalStep();

        final Rect startRect = AutoZoomUtil.getDisplayRect(rStartPlayInfo, mPreviewWidth, mPreviewHeight);
        final Rect endRect = AutoZoomUtil.getDisplayRect(rEndPlayInfo, mPreviewWidth, mPreviewHeight);
        final int diff_x = endRect.centerX() - startRect.centerX();
        final float px_per_step_x = (float) diff_x / totalStep;
        final int diff_y = endRect.centerY() - startRect.centerY();
        final float px_per_step_y = (float) diff_y / totalStep;

        for (int step = 1; step < totalStep; step++) {
            float mCenterX = startRect.centerX() + px_per_step_x * step;
            float mCenterY = startRect.centerY() + px_per_step_y * step;
            PlayInfo playInfo = new PlayInfo(rStartPlayInfo.id, rStartPlayInfo.scale,
                    mCenterX, mCenterY, rEndPlayInfo.targetObject, null);
            movePlayList.add(playInfo);
        }
        return movePlayList;
    }

    @Override
    public void onDetected(ObjectList rObjectList) {
        // Only the object with this state's id is considered; if it is absent, this detection does
        // nothing.
        final ObjectInfoEx objectInfo = rObjectList.getObjectInfoByObjectId(getId());
        if(objectInfo != null) {
            mObjectLastTime = System.currentTimeMillis();
            // Panning is checked first, so isPanning's counter advances on every detection of the
            // object.
            if (isPanning(objectInfo)) {
                // パンニング時はズームアウトする
                AILog.d(TAG, "PANNING ZOOM-OUT");
                if (AutoZoom.DEBUG_WINDOW) {
                    DebugWindow.getInstance().updateAutoZoomLogView("--PANNING ZOOM-OUT --");
                }
                zoomOutPanning(objectInfo);
                return;
            }

            final Rect targetRect = mNextState.getTargetRect(objectInfo);
            if (targetRect == null) {
                return;
            }
            // walkingPlayInfoRect is the current position; targetPlayInfoRect is where the target
            // would sit at the move's start scale.
            final Rect walkingPlayInfoRect = AutoZoomUtil.getDisplayRect(mNowPlayInfo, mPreviewWidth, mPreviewHeight);
            final PlayInfo movingTargetPlayInfo = new PlayInfo(getId(),
                    mStartPlayInfo.scale,
                    targetRect.centerX(), targetRect.centerY(), objectInfo, null);
            final Rect targetPlayInfoRect =
                    AutoZoomUtil.getDisplayRect(movingTargetPlayInfo, mPreviewWidth, mPreviewHeight);

            boolean isUpdate = false;

            // When the target lies on the other side, the tight 0.1 check decides: if
            // getCenterPosition returns 0x05 the move is cancelled, otherwise it is retargeted.
            if(isDirectionChanged(targetRect)) {
                // 方向が変わった場合、移動先枠と現在位置(移動中)との重なりを評価
                if(AutoZoomUtil.getCenterPosition(walkingPlayInfoRect,targetPlayInfoRect.centerX(),
                        targetPlayInfoRect.centerY(),0.1f) == 0x05) {
                    cancel();
                } else {
                    isUpdate = true;
                }
            } else {
                // 移動先枠と移動再開始位置との重なりを評価
                if(getTotalStep()/3 > mPlayList.size() &&
                        AutoZoomUtil.getCenterPosition(walkingPlayInfoRect,targetPlayInfoRect.centerX(),
                                targetPlayInfoRect.centerY(),0.33f) != 0x05) {
                    // 上記評価において、移動再開始位置が中央に無い場合は移動先を更新（＝移動方向を変える）
                    isUpdate = true;
                }
            }
            if (isUpdate) {
                updatePlayList(objectInfo);
            }
        }
    }

    @Override
    public String toString() {
        return "MOVING";
    }

}

/*
 * Common base for states that hold the view on one target until something changes. Each instance
 * owns an mStartPlayInfo, which getPlayInfo returns unchanged every frame, and a guard window that
 * subclasses consult before refitting. Subclasses supply the target rect and scale formula, and
 * the constructors and renew use them to centre and scale the view on that rect. The transition
 * helpers build the next fixed state and either wrap it in a ZoomingState or MovingState or, on a
 * large jump, switch to it directly, each through mZoomStateListener. The preview size lives in
 * static ZoomStateBase fields shared by every state.
 */
package jp.co.welrirel.android.cameraaimanager.aifunction.zoom;

import android.graphics.Rect;

import jp.co.welrirel.android.cameraaimanager.AILog;
import jp.co.welrirel.android.cameraaimanager.aicontrol.ObjectInfoEx;
import jp.co.welrirel.android.cameraaimanager.aicontrol.ObjectList;
import jp.co.welrirel.android.cameraaimanager.aicontrol.image.ImageInfo;
import jp.co.welrirel.android.cameraaimanager.debug.DebugWindow;
import jp.co.welrirel.android.cameraaimanager.player.PlayInfo;

/**
 * 固定ステートのベースクラス.
 */
public abstract class FixStateBase extends ZoomStateBase {

    /** TAG. */
    private static final String TAG = FixStateBase.class.getSimpleName();

    /** ズームインのスケール変化量の閾値. */
    public static final float ZOOMIN_SCALE_THRESHOLD = 0.25f;
    /** 再ズームのスケール変化量の閾値. */
    public static final float REZOOM_SCALE_THRESHOLD = 0.25f;
    /** カット禁止スケール. */
    public static final float CUT_SCALE_THRESHOLD = 2.0f;

    /** ガード時間. */
    public long mGuardTime;
    /** Face最終認識時間. */
    public long mFaceLastTime;
    /** FaceID. */
    public int mFaceId = -1;

    /**
     * Constructor. <br>
     *
     * @param objectInfo ターゲット情報
     * @param guardTime 維持時間
     */
    FixStateBase(ObjectInfoEx objectInfo, long guardTime) {
        // Calls the subclass's getTargetRect and calculateScale before the subclass constructor
        // body runs, so those overrides can rely only on static fields and inherited state. The
        // rect must be non-null because its centre is read directly.
        Rect targetRect = getTargetRect(objectInfo);
        mStartPlayInfo = new PlayInfo(objectInfo.getId(), calculateScale(targetRect), targetRect.centerX(),
                targetRect.centerY(), objectInfo, null);
        setGuardTime(guardTime);
        setFaceId(objectInfo);
    }

    /**
     * Constructor. <br>
     *
     * @param playInfo ターゲット情報
     * @param guardTime 維持時間
     */
    FixStateBase(PlayInfo playInfo, long guardTime) {
        // Takes playInfo as given; a null playInfo is tolerated and simply leaves the face id
        // unset.
        mStartPlayInfo = playInfo;
        setGuardTime(guardTime);
        if (mStartPlayInfo != null) {
            setFaceId(mStartPlayInfo.targetObject);
        }
    }

    /**
     * 物体が検出された.
     */
    @Override
    abstract void onDetected(ObjectList objList);

    /**
     * 判定対象となるRectを取得する.
     *
     * @param objectInfo ターゲット情報
     *
     * @return 対象領域
     */
    abstract Rect getTargetRect(ObjectInfoEx objectInfo);

    /**
     * マージンを取り、判定対象となるRectを取得する.
     *
     * @param objectInfo ターゲット情報
     *
     * @return 対象領域
     */
    abstract Rect getTargetRectMargin(ObjectInfoEx objectInfo);

    /**
     * 目的物のスケール計算を行う.
     *
     * @param pExtRes 目的物矩形
     *
     * @return スケール
     */
    abstract float calculateScale(Rect pExtRes);

    /**
     * 新しい再生情報を反映する.
     *
     * @param currentObject ターゲット情報
     * @param guardTime 維持時間
     */
    public void renew(ObjectInfoEx currentObject, long guardTime) {
        // Recomputes scale and centre for the new object and replaces the guard length, which is
        // still counted from mStartTime. The face id is left as it was.
        Rect targetRect = getTargetRect(currentObject);
        mStartPlayInfo = new PlayInfo(currentObject.getId(), calculateScale(targetRect), targetRect.centerX(),
                targetRect.centerY(), currentObject, null);
        setGuardTime(guardTime);
        return;
    }

    /**
     * 再生情報を反映する.
     *
     * @param newInfo 最新の再生情報
     * @param elapsedTime 経過時間
     */
    public void updatePlayInfo(PlayInfo newInfo, long elapsedTime) {
        // Shortens the guard by elapsedTime rather than restarting it. Passing 0 keeps the
        // window's end unchanged, and a result at or below zero ends it.
        mStartPlayInfo = newInfo;
        setGuardTime(mGuardTime - elapsedTime);
    }

    /**
     * ガード時間内かの判定.
     *
     * @return ガード時間内の場合true
     */
    public boolean isGuardTime() {
        // True while now is before mStartTime + mGuardTime. E.g. a start of 10000 with a guard of
        // 3000 stays guarded until 13000; a guard of 0 is never in force after mStartTime.
        long currentTime = System.currentTimeMillis();
        return currentTime < mStartTime + mGuardTime;
    }

    /**
     * ガード時間を設定する(負値は0とする).
     *
     * @param guardTime 維持時間
     */
    private void setGuardTime(long guardTime) {
        // Zero or negative lengths become 0, so callers may pass a remaining time that has already
        // run out.
        if (guardTime > 0) {
            mGuardTime = guardTime;
        } else {
            mGuardTime = 0L;
        }
    }

    /**
     * 引数のTargetの顔をFixするステートに移る.
     *
     * @param targetObject 対象ターゲット
     */
    public void moveFace(ObjectInfoEx targetObject) {
        // Switches only when a face area exists and its historical weight exceeds 0.80; otherwise
        // nothing happens. The view keeps its scale and recentres on the raw face area, passing on
        // the remaining guard time.
        if (targetObject.getFaceArea() != null && targetObject.getHistoricalWeightFace() > 0.80f) {
            Rect targetRect = targetObject.getFaceArea();
            PlayInfo nextPlayInfo = new PlayInfo(getId(), mStartPlayInfo.scale, targetRect.centerX(),
                    targetRect.centerY(), targetObject, null);
            FaceState nextState = new FaceState(nextPlayInfo, mGuardTime - (System.currentTimeMillis() - mStartTime));

            mZoomStateListener.onStateChanged(new MovingState(mStartPlayInfo, nextState, 1000L));
        }
    }

    /**
     * 遠景にズームする.
     */
    public void zoomInScenery() {
        // Applies a fixed 2.0 zoom on the preview centre with id -3 and no target object, held by
        // a SceneryState with a 3000 ms guard.
        float scale = 2.0f;
        PlayInfo sceneryPlayInfo = new PlayInfo(-3, scale, ZoomStateBase.mPreviewWidth / 2,
                ZoomStateBase.mPreviewHeight / 2, null, null);

        SceneryState nextState = new SceneryState(sceneryPlayInfo, 3000L);
        mZoomStateListener.onStateChanged(new ZoomingState(mStartPlayInfo, nextState, -1L));
    }

    /**
     * 引数のTargetのBody状態に移行する.
     *
     * @param targetObject 対象ターゲット
     */
    public void zoomInBody(ObjectInfoEx targetObject) {
        BodyState nextState = new BodyState(targetObject, 3000L);
        // Unlike zoomInUpperBody and zoomInFace, any change not above CUT_SCALE_THRESHOLD is
        // animated, including a zoom out or no change at all.
        float scaleDelta = nextState.mStartPlayInfo.scale - mStartPlayInfo.scale;

        if (scaleDelta > CUT_SCALE_THRESHOLD) {
            mZoomStateListener.onStateChanged(nextState);
        } else {
            mZoomStateListener.onStateChanged(new ZoomingState(mStartPlayInfo, nextState, -1L));
        }
    }

    /**
     * 引数のTargetのUpperBody状態に移行する.
     *
     * @param targetObject 対象ターゲット
     */
    public void zoomInUpperBody(ObjectInfoEx targetObject) {
        UpperBodyState nextState = new UpperBodyState(targetObject, 3000L);

        // Cuts on a jump above 2.0 and animates only when the new scale exceeds the current one by
        // more than 25%. Otherwise it stays put, so this never zooms out. E.g. current 2.0: next
        // 2.4 stays, 2.6 animates, and 4.1 cuts.
        float threshold = mStartPlayInfo.scale * ZOOMIN_SCALE_THRESHOLD;
        float nextScale = nextState.mStartPlayInfo.scale;
        float currentScale = mStartPlayInfo.scale;
        float scaleDelta = nextScale - currentScale;

        if (scaleDelta > CUT_SCALE_THRESHOLD) {
            mZoomStateListener.onStateChanged(nextState);
        } else if (nextScale > (currentScale + threshold)) {
            mZoomStateListener.onStateChanged(new ZoomingState(mStartPlayInfo, nextState, -1L));
        }
    }

    /**
     * 引数のTargetのFace状態に移行する.
     *
     * @param targetObject 対象ターゲット
     */
    public void zoomInFace(ObjectInfoEx targetObject) {
        FaceState nextState = new FaceState(targetObject, 3000L);
        // Follows the same rule as zoomInUpperBody, with the new face state's scale as the target.
        float threshold = mStartPlayInfo.scale * ZOOMIN_SCALE_THRESHOLD;
        float nextScale = nextState.mStartPlayInfo.scale;
        float currentScale = mStartPlayInfo.scale;
        float scaleDelta = nextScale - currentScale;

        if (scaleDelta > CUT_SCALE_THRESHOLD) {
            mZoomStateListener.onStateChanged(nextState);
        } else if (nextScale > (currentScale + threshold)) {
            mZoomStateListener.onStateChanged(new ZoomingState(mStartPlayInfo, nextState, -1L));
        }
    }

    /**
     * 引数のTargetのBody状態に移行する.
     *
     * @param targetObject 対象ターゲット
     * @param objectState ターゲットの状態
     */
    public void zoomOutBody(ObjectInfoEx targetObject, int objectState) {
        // The state code is used only for the debug view; the transition always animates to a
        // BodyState with a 3000 ms guard.
        if (DEBUG_WINDOW) {
            DebugWindow.getInstance().updateAutoZoomLogView(AutoZoomUtil.toObjectStateToString(objectState));
        }

        BodyState nextState = new BodyState(targetObject, 3000L);
        mZoomStateListener.onStateChanged(new ZoomingState(mStartPlayInfo, nextState, -1));
    }

    /**
     * 引数のTargetのBodyEntire状態に移行する.
     *
     * @param targetObject 対象ターゲット
     * @param objectState ターゲットの状態
     */
    public void zoomOutBodyEntire(ObjectInfoEx targetObject, int objectState) {
        if (DEBUG_WINDOW) {
            DebugWindow.getInstance().updateAutoZoomLogView(AutoZoomUtil.toObjectStateToString(objectState));
        }

        // The entire-view play info is built for this id, and the target object is then set on it,
        // so the BodyState receives both together.
        PlayInfo bodyEntirePalyInfo = getPlayInfoEntire(getId());
        bodyEntirePalyInfo.targetObject = targetObject;
        BodyState nextState = new BodyState(bodyEntirePalyInfo, 3000L);

        mZoomStateListener.onStateChanged(new ZoomingState(mStartPlayInfo, nextState, -1));
    }

    /**
     * FaceIDを設定する.
     */
    public void setFaceId(ObjectInfoEx info) {
        // Ignores null and -1, so an existing face id is never cleared, only overwritten by
        // another valid one.
        if (info != null && info.getFaceId() != -1) {
            mFaceId = info.getFaceId();
        }
    }

    /**
     * 対象ロスト時の処理.
     */
    public void targetLostProcedure() {
        AILog.d(TAG, "Target lost!");
        if (AutoZoom.DEBUG_WINDOW) {
            DebugWindow.getInstance().updateAutoZoomLogView("--TARGET LOST--");
        }

        // Hands over to a WaitingState on the entire view with id -1 for 2000 ms. It carries the
        // lost target's name, or null when no target object was held.
        String targetName = null;
        if (mStartPlayInfo.targetObject != null) {
            targetName = mStartPlayInfo.targetObject.getName();
        }
        int nextId = -1;
        mZoomStateListener.onStateChanged(new WaitingState(getPlayInfoEntire(nextId), 2000L,
                targetName));
    }

    /**
     * 対象置き換え (IOU).
     */
    public void targetReplace(ObjectList objList) {
        // Looks for the object with the same name and the highest IoU against the area currently
        // displayed.
        Rect rect = AutoZoomUtil.getDisplayRect(mStartPlayInfo, ZoomStateBase.mPreviewWidth,
                ZoomStateBase.mPreviewHeight);

        String targetName = null;
        if (mStartPlayInfo.targetObject != null) {
            targetName = mStartPlayInfo.targetObject.getName();
        }
        ObjectInfoEx replaceTarget = objList.getMaxIoU(rect, targetName);

        if (replaceTarget != null) {
            AILog.d(TAG, "Target Replace!");
            if (AutoZoom.DEBUG_WINDOW) {
                DebugWindow.getInstance().updateAutoZoomLogView("--TARGET REPLACE--");
            }
            // The listener learns of the new target before this state adopts it.
            mZoomStateListener.onTargetChanged(replaceTarget);
            // Scale and centre are kept, only the target changes, and the guard window keeps its
            // original end.
            updatePlayInfo(new PlayInfo(replaceTarget.getId(), mStartPlayInfo.scale, mStartPlayInfo.centerX,
                    mStartPlayInfo.centerY, replaceTarget, null), 0L);
        } else {
            AILog.d(TAG, "Target replace fail");
        }
    }

    /**
     * 最大ズーム倍率を取得.
     */
    public float getMaxScale() {
        // Picks the cap by movie pixel count: at least 7680x4320 gives 6.0, at least 3840x2160
        // gives 4.0, and anything else gives 2.0. E.g. a 1920x1080 movie caps at 2.0.
        int width = PlayerSettingInfo.getMovieWidth();
        int height = PlayerSettingInfo.getMovieHeight();
        // 動画のサイズによって倍率を変更する
        // 8K以上
        if (width * height >= (7680 * 4320)) {
            return 6.0f;
        } // 4K以上
        else if (width * height >= (3840 * 2160)) {
            return 4.0f;
        }

        return 2.0f;
    }

    /**
     * 再生パラメータを取得する.
     *
     * @param imgInfo 画像情報
     * @return 再生パラメータ
     *
     */
    @Override
    public PlayInfo getPlayInfo(ImageInfo imgInfo) {
        // Stores the frame size in the shared static preview fields read by calculateScale and the
        // other helpers, then returns the fixed play info unchanged.
        ZoomStateBase.mPreviewWidth = imgInfo.getWidth();
        ZoomStateBase.mPreviewHeight = imgInfo.getHeight();
        return mStartPlayInfo;
    }
}

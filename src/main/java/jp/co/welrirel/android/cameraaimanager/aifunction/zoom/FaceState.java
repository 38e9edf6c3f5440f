/*
 * Keeps the zoom fixed on one tracked person's face. Each detection pass in onDetected looks the
 * target up by id and times how long the object and its face have been missing. Depending on that,
 * it hands off to lost or replace handling, falls back to a body zoom, or classifies the face rect
 * with AutoZoomUtil.getObjectState and then holds, moves, re-zooms or zooms out. Transitions are
 * not applied here; each is passed to mZoomStateListener as a new state. Once a face id is set,
 * onDetected does not change it, so another face on the same object counts as a lost face.
 */
package jp.co.welrirel.android.cameraaimanager.aifunction.zoom;

import android.graphics.Rect;

import jp.co.welrirel.android.cameraaimanager.AILog;
import jp.co.welrirel.android.cameraaimanager.aicontrol.ObjectInfoEx;
import jp.co.welrirel.android.cameraaimanager.aicontrol.ObjectList;
import jp.co.welrirel.android.cameraaimanager.common.RectConverter;
import jp.co.welrirel.android.cameraaimanager.player.PlayInfo;

/**
 * 顔固定ステート.
 */
public class FaceState extends FixStateBase {

    /** TAG. */
    private static final String TAG = FaceState.class.getSimpleName();

    /** 顔マージン. */
    private static final float FACE_MARGIN = 0.30f;

    /** 矩形マージン. */
    private static final float RECT_MARGIN = 0.125f;

    /**
     * Constructor. <br>
     *
     * @param playInfo ターゲット情報
     * @param guardTime 維持時間
     */
    FaceState(ObjectInfoEx playInfo, long guardTime) {
        // Derives the start play info from the face rect of the given object through the base
        // constructor, so the object must carry a face area whose id matches.
        super(playInfo, guardTime);
    }

    /**
     * Constructor. <br>
     *
     * @param playInfo 再生情報
     * @param guardTime 維持時間
     */
    FaceState(PlayInfo playInfo, long guardTime) {
        // Takes a ready-made play info as is; move uses this when only the centre changes.
        super(playInfo, guardTime);
    }

    @Override
    public void onDetected(ObjectList objList) {
        // Null when the tracked id is absent from this pass. setFaceId ignores null, so calling it
        // before the null check is harmless.
        ObjectInfoEx currentObject = objList.getObjectInfoByObjectId(getId());
        if (mFaceId == -1) {
            setFaceId(currentObject);
        }

        // A sighting resets the object clock. A gap of 750 to 1000 ms tries an IoU replacement on
        // each pass, and a gap over 1000 ms gives up. E.g. last seen at t=0: a pass at t=800 calls
        // targetReplace, and one at t=1100 calls targetLostProcedure.
        long now = System.currentTimeMillis();

        // Object判定
        if (currentObject != null) {
            mObjectLastTime = now;
        } else {
            // Objectが見つからない場合
            if (now > mObjectLastTime + 1000L) {
                targetLostProcedure();
            } else if (System.currentTimeMillis() > mObjectLastTime + 750L) {
                targetReplace(objList);
            }
            return;
        }

        // The rect is null when the face area is missing or belongs to another face id. A face gap
        // over 1000 ms drops back to a body zoom with state code 0, while shorter gaps just wait.
        Rect targetRect = getTargetRect(currentObject);
        // ターゲット顔が見つからない場合
        if (targetRect == null || currentObject.getFaceId() != mFaceId) {
            // Face判定
            if (System.currentTimeMillis() > mFaceLastTime + 1000L) {
                AILog.d(TAG, "Target's face lost!");
                // Body 調整へ戻る
                zoomOutBody(currentObject, 0);
            }
            return;
        }
        // With the face matched, the face timer restarts, and the margined face rect is classified
        // against the current start play info and the shared preview size.
        mFaceLastTime = System.currentTimeMillis();
        int objectState = AutoZoomUtil.getObjectState(mStartPlayInfo, targetRect, ZoomStateBase.mPreviewWidth,
                ZoomStateBase.mPreviewHeight);
        // ガード時間内の場合
        if (isGuardTime()) {
            switch (objectState) {
                case 170:
                case 255:
                    return;
                case 238:
                case 357:
                    move(currentObject);
                    return;
                case 285:
                case 345:
                case 399:
                case 435:
                case 483:
                case 561:
                case 609:
                case 627:
                case 759:
                case 957:
                    zoomOutBody(currentObject, objectState);
                    return;
                case 663:
                case 741:
                case 897:
                case 1131:
                    zoomOutBodyEntire(currentObject, objectState);
                    return;
                default:
                    AILog.w(TAG, "ObjectState is undefined!!");
                    break;
            }
        } else {
            // Once the guard has expired, 170 and that same group call reZoom, which refits the
            // scale if it changed enough; 255 holds in both branches.
            switch (objectState) {
                case 170:
                case 285:
                case 345:
                case 399:
                case 435:
                case 483:
                case 609:
                    reZoom(currentObject);
                    return;
                case 238:
                case 357:
                    move(currentObject);
                    return;
                case 255:
                    return;
                case 561:
                case 627:
                case 759:
                case 957:
                    zoomOutBody(currentObject, objectState);
                    return;
                case 663:
                case 741:
                case 897:
                case 1131:
                    zoomOutBodyEntire(currentObject, objectState);
                    return;
                default:
                    AILog.w(TAG, "ObjectState is undefined!!");
                    break;
            }
        }
    }

    /**
     * Getter.
     *
     * @param objectInfo ターゲット情報
     * @return 対象領域
     */
    @Override
    public Rect getTargetRect(ObjectInfoEx objectInfo) {
        // FaceIDが未設定、またはターゲットのFaceIDと一致する場合
        if (!(mFaceId != -1 && objectInfo.getFaceId() != mFaceId)) {
            // Faceが取得できた場合のみ矩形を返す
            if (objectInfo.getFaceArea() != null) {
                // The rect is accepted when no face id is pinned yet or the object's face id
                // equals it, and only if a face area exists. It comes from RectConverter.makeRect
                // with the 0.30 face margin and the image rect.
                Rect faceRect = RectConverter.makeRect(objectInfo.getFaceArea(), FACE_MARGIN,
                        objectInfo.getImageInfo().getRect());
                return faceRect;
            }
        }
        return null;
    }

    /**
     * 顔の少し大きめの矩形を取得.
     *
     * @param objectInfo ターゲット情報
     * @return 対象領域
     */
    @Override
    public Rect getTargetRectMargin(ObjectInfoEx objectInfo) {
        // Applies RECT_MARGIN on top of the already margined face rect, so the two margins
        // compound. Null passes through when no matching face exists.
        Rect targetRect = getTargetRect(objectInfo);
        if (targetRect != null) {
            return RectConverter.makeRect(targetRect, RECT_MARGIN, objectInfo.getImageInfo().getRect());
        } else {
            return null;
        }
    }

    /**
     * スケール計算.
     */
    @Override
    public float calculateScale(Rect rect) {
        // Fits the rect plus 25% headroom into the preview on each axis, keeps the tighter fit,
        // then clamps to the range 1.0 to getMaxScale(). E.g. preview 1920x1080 and a 400x300 rect
        // give 1920/500=3.84 and 1080/375=2.88; the minimum is 2.88, clamped to 2.0 for a movie
        // below 4K. A rect with both sides zero gives infinity, which clamps to the maximum.
        float scaleX = ZoomStateBase.mPreviewWidth / (rect.width() * 1.25f);
        float scaleY = ZoomStateBase.mPreviewHeight / (rect.height() * 1.25f);

        float scale = Math.min(scaleX, scaleY);

        return Math.min(Math.max(scale, 1.0f), getMaxScale());
    }

    /**
     * ステート名を返す。.
     *
     * @return ステート名
     */
    @Override
    public String toString() {
        return "FACE";
    };

    /**
     * 再ズーム.
     */
    private void reZoom(ObjectInfoEx currentObject) {
        // Builds a fresh face state with a 3000 ms guard only to learn the scale that now fits. A
        // jump above CUT_SCALE_THRESHOLD switches directly. Otherwise a change of more than 25% of
        // the current scale, in either direction, animates through ZoomingState, and smaller
        // changes keep this state. E.g. current 2.0 gives threshold 0.5: next 2.4 stays, 1.4
        // animates out, and 4.2 cuts.
        FaceState nextState = new FaceState(currentObject, 3000L);

        float threshold = mStartPlayInfo.scale * REZOOM_SCALE_THRESHOLD;
        float nextScale = nextState.mStartPlayInfo.scale;
        float currentScale = mStartPlayInfo.scale;
        float scaleDelta = nextScale - currentScale;

        if (scaleDelta > CUT_SCALE_THRESHOLD) {
            mZoomStateListener.onStateChanged(nextState);
        } else if (Math.abs(scaleDelta) > threshold) {
            mZoomStateListener.onStateChanged(new ZoomingState(mStartPlayInfo, nextState, -1L));
        }
    }

    @Override
    public void setTime() {
        super.setTime();
        // Also restarts the face timer, so a face gap is measured from this point rather than from
        // an older value.
        mFaceLastTime = System.currentTimeMillis();
    }

    /**
     * ターゲットの顔の位置へ移動ステートで移行する.
     *
     * @param objInfo Objectの状態
     */
    private void move(ObjectInfoEx objInfo) {
        // ターゲット領域を取得
        Rect targetRect = getTargetRect(objInfo);

        // Keeps the current scale and only recentres on the face. The next state inherits whatever
        // guard time is left, clamped at zero, and MovingState animates over 1000 ms. This relies
        // on onDetected having checked that targetRect is not null.
        PlayInfo nextPlayInfo = new PlayInfo(getId(), mStartPlayInfo.scale, targetRect.centerX(), targetRect.centerY(),
                objInfo, null);
        FaceState nextState = new FaceState(nextPlayInfo, mGuardTime - (System.currentTimeMillis() - mStartTime));

        mZoomStateListener.onStateChanged(new MovingState(mStartPlayInfo, nextState, 1000L));
    }
}

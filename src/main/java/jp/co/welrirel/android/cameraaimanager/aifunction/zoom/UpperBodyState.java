/*
 * Fixed zoom state that frames the top of a detected object's area and decides, on each detection,
 * whether to stay, pan, re-zoom, zoom to the face or zoom out. getTargetRect trims and raises the
 * object's rect, and AutoZoomUtil.getObjectState rates it against the current frame. The resulting
 * code selects an action, with a narrower set of actions during guard time. Pans go through
 * MovingState, and scale changes go through ZoomingState or a direct state switch, each ending in
 * a new UpperBodyState. When the object disappears, it first tries a replacement, then runs the
 * lost-target procedure.
 */
package jp.co.welrirel.android.cameraaimanager.aifunction.zoom;

import android.graphics.Rect;

import jp.co.welrirel.android.cameraaimanager.AILog;
import jp.co.welrirel.android.cameraaimanager.aicontrol.ObjectInfoEx;
import jp.co.welrirel.android.cameraaimanager.aicontrol.ObjectList;
import jp.co.welrirel.android.cameraaimanager.common.RectConverter;
import jp.co.welrirel.android.cameraaimanager.player.PlayInfo;

public class UpperBodyState extends FixStateBase {
    private static final float RECT_MARGIN = 0.05f;
    private static final String TAG = UpperBodyState.class.getSimpleName();

    UpperBodyState(PlayInfo rStartPlayInfo, long unguardTime) {
        super(rStartPlayInfo, unguardTime);
    }

    UpperBodyState(ObjectInfoEx rObjectInfo, long unguardTime) {
        super(rObjectInfo, unguardTime);
    }

    private void move(final ObjectInfoEx rObjectInfoEx) {
        final Rect targetRect = getTargetRect(rObjectInfoEx);
        // Carries the remaining guard time into the next state: with a 3000 ms guard and 1200 ms
        // elapsed, the new UpperBodyState gets 1800 ms. The pan keeps the current scale and ends
        // at the target rect center.
        final long unGuardTime = mGuardTime - (System.currentTimeMillis() - this.mStartTime);

        PlayInfo rEndPlayInfo = new PlayInfo(getId(),
                mStartPlayInfo.scale,
                targetRect.centerX(), targetRect.centerY(), rObjectInfoEx, null);
        mZoomStateListener.onStateChanged(new MovingState(mStartPlayInfo,
                  new UpperBodyState(rEndPlayInfo, unGuardTime), 1000L));
    }

    private void reZoom(final ObjectInfoEx rObjectInfoEx) {
        // Switches directly when the new scale is more than 2 above the current one, animates
        // through ZoomingState when it differs by more than a quarter of the current scale, and
        // otherwise keeps the frame. Example with current 2.0 (range 0.5): 4.5 switches directly,
        // 2.6 or 1.4 animates, and 2.3 does nothing.
        UpperBodyState targetState = new UpperBodyState(rObjectInfoEx, ZoomStateBase.MOVE_ONLY_TIME_BODY);
        float preScale = mStartPlayInfo.scale;
        float scaleRange = preScale * 0.25f;
        if ((targetState.mStartPlayInfo.scale - preScale) > 2) {
            mZoomStateListener.onStateChanged(targetState);
        } else if (Math.abs(preScale - targetState.mStartPlayInfo.scale) > scaleRange) {
            mZoomStateListener.onStateChanged(new ZoomingState(mStartPlayInfo, targetState, -1l));
        }
    }

    @Override
    public float calculateScale(Rect rTargetRectMatchAreaSize) {
        // Fits the rect plus 10% padding into the preview and clamps the result to
        // SCALE_MINIMUM..getMaxScale(). A 400x300 rect in a 1920x1080 preview gives 1920/440 ≈
        // 4.36 and 1080/330 ≈ 3.27, so 3.27 before the upper clamp.
        final float ratioX = mPreviewWidth / (rTargetRectMatchAreaSize.width() * 1.1f);
        final float ratioY = mPreviewHeight / (rTargetRectMatchAreaSize.height() * 1.1f);
        final float minRatio = Math.min(ratioX, ratioY);

        return Math.min(Math.max(minRatio, SCALE_MINIMUM), getMaxScale());
    }

    @Override
    public Rect getTargetRect(final ObjectInfoEx rObjectInfo) {
        final Rect objectRect = rObjectInfo.getArea();
        Rect targetRect = new Rect(rObjectInfo.getArea());
        String objectName = rObjectInfo.getName();
        // A person at least twice as tall as wide keeps only the top half of its rect; for
        // example, 100x300 (aspect 3) becomes 100x150.
        if(objectName.equals("person")) {
            float objectAspect = ((float) objectRect.height() / objectRect.width());
            if(objectAspect >= 2) {
                targetRect.bottom = targetRect.top + (int)(objectRect.height() * 0.5f);  // 矩形さらに狭く
            }
        }

        // The top is then raised by 10% of the original height (30 px for a 300 px object) to
        // leave room above. The result is rounded against the image bounds.
        int shiftY = (int) (objectRect.height() * 0.1f);
        targetRect.top = targetRect.top - shiftY;         // rectを上にシフト（画面の上に隙間空け）
        RectConverter.round(targetRect,rObjectInfo.getImageInfo().getRect());
        AILog.d(TAG, "getTargetRect()=" + targetRect + " object=" + objectName + " aspect=" + ((float) objectRect.height() / objectRect.width()));
        return targetRect;
    }

    @Override
    public Rect getTargetRectMargin(ObjectInfoEx rObjectInfo) {
        final Rect targetRect = getTargetRect(rObjectInfo);
        Rect targetRectMargin = null;
        if (targetRect != null) {
            // Expands the target rect by RECT_MARGIN (5%) within the image bounds.
            targetRectMargin = RectConverter.makeRect(targetRect, RECT_MARGIN, rObjectInfo.getImageInfo().getRect());
        }
        return targetRectMargin;
    }

    @Override
    public void onDetected(ObjectList rObjectList) {
        final ObjectInfoEx objectInfo = rObjectList.getObjectInfoByObjectId(getId());

        // The face id is resolved only while it is still -1, and objectInfo is passed even when
        // null.
        if (mFaceId == -1) {
            setFaceId(objectInfo);
        }

        if (objectInfo != null) {
            mObjectLastTime = System.currentTimeMillis();
            final Rect targetRect = getTargetRect(objectInfo);
            final int objectState = AutoZoomUtil.getObjectState(mStartPlayInfo, targetRect, mPreviewWidth, mPreviewHeight);

            // During guard time, the codes that would re-zoom only move to the face, and only when
            // a face area is present. Unlisted codes log a warning and return.
            if(isGuardTime()) {
                switch(objectState) {
                    case 170:
                    case 255:
                        return;

                    case 238:
                    case 357:
                        move(objectInfo);
                        return;

                    case 285:
                    case 345:
                    case 435:
                        if(objectInfo.getFaceArea() != null) {
                            moveFace(objectInfo);
                        }
                        return;

                    case 399:
                    case 483:
                    case 609:
                        if(objectInfo.getFaceArea() != null) {
                            moveFace(objectInfo);
                        }
                        return;

                    case 561:
                    case 627:
                    case 759:
                    case 957:
                        zoomOutBody(objectInfo,objectState);
                        return;

                    case 663:
                    case 741:
                    case 897:
                    case 1131:
                        zoomOutBodyEntire(objectInfo,objectState);
                        return;
                }
                AILog.w(TAG, "ObjectState is undefined!!");
                return;
            }

            // Outside guard time, codes 170 and 238 first try zooming to the face when
            // AutoZoomUtil.checkZoomFace allows it, and the middle group re-zooms.
            switch(objectState) {
                case 170:
                    if (AutoZoomUtil.checkZoomFace(objectInfo)) {
                        zoomInFace(objectInfo);
                    }
                    return;

                case 238:
                    if (AutoZoomUtil.checkZoomFace(objectInfo)) {
                        zoomInFace(objectInfo);
                        return;
                    }
                    move(objectInfo); return;

                case 255:
                    return;

                case 357:
                    move(objectInfo); return;

                case 285:
                case 345:
                case 399:
                case 435:
                case 483:
                case 609:
                    reZoom(objectInfo);
                    return;

                case 561:
                case 627:
                case 759:
                case 957:
                    zoomOutBody(objectInfo,objectState);
                    return;

                case 663:
                case 741:
                case 897:
                case 1131:
                    zoomOutBodyEntire(objectInfo,objectState);
                    return;
            }
            AILog.w(TAG, "ObjectState is undefined!!");

        } else if(System.currentTimeMillis() > mObjectLastTime + OBJECT_LOST_TIME_OUT) {
            targetLostProcedure();
        } else if(System.currentTimeMillis() > mObjectLastTime + OBJECT_LOST_TIME_OUT - OBJECT_LOST_TIME_OUT_FOR_ZOOMING) {
            targetReplace(rObjectList);
        }
    }

    @Override
    public String toString() {
        return "UPPER_BODY";
    }

}

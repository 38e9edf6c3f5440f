/*
 * Frames one tracked object as a whole body and reacts to each detection batch by classifying the
 * object's rect against the current display window. During the guard time it only pans, or zooms
 * out when the object leaves the view. After the guard time it may also zoom in to a face or upper
 * body, or pick a new scale. Every change goes through the inherited listener as a new state,
 * often wrapped in a MovingState or ZoomingState transition. When the object stops appearing, it
 * tries a replacement after 1.5 s and gives the target up after 2 s.
 */
package jp.co.welrirel.android.cameraaimanager.aifunction.zoom;

import android.graphics.Rect;

import jp.co.welrirel.android.cameraaimanager.AILog;
import jp.co.welrirel.android.cameraaimanager.aicontrol.ObjectInfoEx;
import jp.co.welrirel.android.cameraaimanager.aicontrol.ObjectList;
import jp.co.welrirel.android.cameraaimanager.common.RectConverter;
import jp.co.welrirel.android.cameraaimanager.player.PlayInfo;

public class BodyState extends FixStateBase {
	private static final String TAG = BodyState.class.getSimpleName();

	private static final float RECT_MARGIN = 0.05f;

	BodyState(ObjectInfoEx object, long guardTime) {
		super(object,guardTime);
	}

	BodyState(PlayInfo info, long guardTime) {
		super(info,guardTime);
	}

	/**
	 * Extends the object area upward by 10% of its height, so a 400-pixel-tall area gains 40
	 * pixels above. It is then passed to RectConverter.round with the image bounds.
	 */
	@Override
	public Rect getTargetRect(ObjectInfoEx object) {
		Rect rect = new Rect(object.getArea());
		int margin = (int)(rect.height() * 0.1F);
		rect.top -= margin;
		RectConverter.round(rect, object.getImageInfo().getRect());
		return rect;
	}

	@Override
	public Rect getTargetRectMargin(ObjectInfoEx object) {
		Rect former = getTargetRect(object);
		if (former != null) {
			return RectConverter.makeRect(former, RECT_MARGIN, object.getImageInfo().getRect());
		}
		return null;
	}

	@Override
	public void onDetected(ObjectList objectList) {
		// The face id is set once, only while it is still -1.
		ObjectInfoEx object = objectList.getObjectInfoByObjectId(getId());
		if (!(mFaceId != -1)){
			setFaceId(object);
		}
		if (object != null) {
			// Refreshing this timestamp is what keeps the 1.5 s and 2 s loss timers from firing.
			mObjectLastTime = System.currentTimeMillis();

			Rect rc = this.getTargetRect(object);
			int objectState = AutoZoomUtil.getObjectState(mStartPlayInfo,rc,mPreviewWidth, mPreviewHeight);
			// Within the guard time, zoom-in decisions are skipped. Only panning, face following
			// and zoom-out react.
			if (isGuardTime()) {
				switch (objectState) {
				case AutoZoomUtil.IN_CENTER_NOT_OVER:
				case AutoZoomUtil.OUT_CENTER_NOT_OVER:    
					break;
				case AutoZoomUtil.IN_SIDE_NOT_OVER:
				case AutoZoomUtil.OUT_SIDE_NOT_OVER:
					move(object);
					break;
				case AutoZoomUtil.OUT_CENTER_OVER_WIDTH:
				case AutoZoomUtil.OUT_CENTER_OVER_HEIGHT:
				case AutoZoomUtil.OUT_CENTER_OVER_BOTH:
                    if(object.getFaceArea() != null){
                        moveFace(object);
                    }      
					break;
				case AutoZoomUtil.OUT_SIDE_OVER_WIDTH:
				case AutoZoomUtil.OUT_SIDE_OVER_HEIGHT:
				case AutoZoomUtil.OUT_SIDE_OVER_BOTH:
                    if(object.getFaceArea() != null){
                        moveFace(object);
                    }      
					break;
				case AutoZoomUtil.OUT_OUT_NOT_OVER:
				case AutoZoomUtil.OUT_OUT_OVER_WIDTH:
				case AutoZoomUtil.OUT_OUT_OVER_HEIGHT:
				case AutoZoomUtil.OUT_OUT_OVER_BOTH:
					zoomOutBody(object, objectState);    
					break;
				case AutoZoomUtil.OUT_ALL_OUT_NOT_OVER:
				case AutoZoomUtil.OUT_ALL_OUT_OVER_WIDTH:
				case AutoZoomUtil.OUT_ALL_OUT_OVER_HEIGHT:
				case AutoZoomUtil.OUT_ALL_OUT_OVER_BOTH:
					zoomOutBodyEntire(object, objectState);
					break;
				default:
					AILog.w(TAG, "ObjectState is undefined!!");
				}
			}else {
				switch (objectState) {
				case AutoZoomUtil.IN_CENTER_NOT_OVER:
					if (AutoZoomUtil.checkZoomFace(object)) {
						zoomInFace(object);
					} else if(AutoZoomUtil.checkZoomUpperBody(object)) {
		                zoomInUpperBody(object);		                
					} else {
						reZoom(object);
					}
					break;
				case AutoZoomUtil.OUT_CENTER_NOT_OVER:
					break;
				case AutoZoomUtil.OUT_CENTER_OVER_WIDTH:
				case AutoZoomUtil.OUT_CENTER_OVER_HEIGHT:
				case AutoZoomUtil.OUT_CENTER_OVER_BOTH:
					reZoom(object);
					break;
				case AutoZoomUtil.IN_SIDE_NOT_OVER:
					if (AutoZoomUtil.checkZoomFace(object)) {
						zoomInFace(object);
					} else if (AutoZoomUtil.checkZoomUpperBody(object)) {
		                zoomInUpperBody(object);
					} else {
						reZoom(object);
					}
					break;
				case AutoZoomUtil.OUT_SIDE_NOT_OVER:
					move(object);
					break;
				case AutoZoomUtil.OUT_SIDE_OVER_WIDTH:
				case AutoZoomUtil.OUT_SIDE_OVER_HEIGHT:
				case AutoZoomUtil.OUT_SIDE_OVER_BOTH:
					reZoom(object);
					break;
				case AutoZoomUtil.OUT_OUT_NOT_OVER:
				case AutoZoomUtil.OUT_OUT_OVER_WIDTH:
				case AutoZoomUtil.OUT_OUT_OVER_HEIGHT:
				case AutoZoomUtil.OUT_OUT_OVER_BOTH:
					zoomOutBody(object, objectState);
					break;
				case AutoZoomUtil.OUT_ALL_OUT_NOT_OVER:
				case AutoZoomUtil.OUT_ALL_OUT_OVER_WIDTH:
				case AutoZoomUtil.OUT_ALL_OUT_OVER_HEIGHT:
				case AutoZoomUtil.OUT_ALL_OUT_OVER_BOTH:
					zoomOutBodyEntire(object, objectState);
					break;
				default:
					AILog.w(TAG, "ObjectState is undefined!!");
				}
			}
		} else if (System.currentTimeMillis() > mObjectLastTime + 2000L) {
			targetLostProcedure();
		} else if(System.currentTimeMillis() > mObjectLastTime + 1500L) {
			targetReplace(objectList);
		}
	}

	/**
	 * Pans at the current scale to the target rect's center. The new BodyState keeps only the
	 * guard time still remaining: a 3000 ms guard with 1200 ms elapsed passes 1800. The value goes
	 * negative once the guard time has passed. The pan itself is a 1000 ms MovingState.
	 */
	private void move(ObjectInfoEx object) {
		if (!isEntire()) {
			Rect rect = getTargetRect(object);
			PlayInfo target = new PlayInfo(getId(), mStartPlayInfo.scale,
					rect.centerX(), rect.centerY(), object,null);
			long guardTime = mGuardTime - (System.currentTimeMillis() - mStartTime);
			BodyState bodyState = new BodyState(target, guardTime);
			mZoomStateListener.onStateChanged(new MovingState(mStartPlayInfo, bodyState,
					1000L));
		}
	}

	/**
	 * Compares the scale a fresh BodyState would choose with the current one. With current scale
	 * 2.0 the tolerance is 0.5. A future scale of 4.5 switches directly because it is more than 2
	 * higher. 2.6 animates through a ZoomingState, and 2.3 changes nothing.
	 */
	private void reZoom(ObjectInfoEx object) {
		BodyState bodyState = new BodyState(object, 3000L);
		float defaultScale = mStartPlayInfo.scale;
		float futureScale = bodyState.mStartPlayInfo.scale;
		float oldScale = 0.25f * defaultScale;
		if(futureScale - defaultScale > 2f){
			mZoomStateListener.onStateChanged(bodyState);
		}else if (Math.abs(defaultScale - futureScale) > oldScale){
		    mZoomStateListener.onStateChanged(
		                new ZoomingState(mStartPlayInfo, bodyState, -1L));
		}
	}

	@Override
	public String toString() {
		return "BODY";
	}

	@Override
	public float calculateScale(Rect rect) {
		float scaleHorizontal = mPreviewWidth
				/ (rect.width() * 1.1F);
		float scaleVertical = mPreviewHeight
				/ (rect.height() * 1.1F);
		float scale = Math.min(scaleHorizontal, scaleVertical);
		return Math.min(Math.max(scale, 1.0f), getMaxScale());
	}
}

/*
 * Builds a square "title" rectangle for each saved picture and passes it, with trigger data, to
 * DigestTagMaker. onPictureSaved picks either the shared AIResult or the trigger's own result,
 * reads the camera mode from the bundle, and dispatches to one of three builders. Each builder
 * centres the largest square that fits the framing area on the face of the target with the biggest
 * smile. It falls back to a centred square when there is no face or the face centre is not
 * strictly inside the framing. The square is wrapped in a TitleRect with the picture size, the
 * framing rectangle and the chosen target id, or -1 when no face is used.
 */
package jp.co.welrirel.android.cameraaimanager.aifunction.digest.v2;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;

import jp.co.welrirel.android.cameraaimanager.AILog;
import jp.co.welrirel.android.cameraaimanager.CameraData;
import jp.co.welrirel.android.cameraaimanager.DeviceInfo;
import jp.co.welrirel.android.cameraaimanager.FramingInfo;
import jp.co.welrirel.android.cameraaimanager.Trigger;
import jp.co.welrirel.android.cameraaimanager.aicontrol.CoolViewList;
import jp.co.welrirel.android.cameraaimanager.aicontrol.ObjectInfoEx;
import jp.co.welrirel.android.cameraaimanager.aicontrol.ObjectList;
import jp.co.welrirel.android.cameraaimanager.aicontrol.image.ImageInfo;
import jp.co.welrirel.android.cameraaimanager.aifunction.shutter.TriggerHolder;
import jp.co.welrirel.android.cameraaimanager.common.RectConverter;
import jp.co.welrirel.android.cameraaimanager.data.AIResult;
import jp.co.welrirel.android.cameraaimanager.digest.v2.TitleRect;

public class DigestTitle {
	private static final String TAG = DigestTitle.class.getSimpleName();
	private Context mContext;
	private Bundle mBundle;
	private AIResult mAIResult;
	private TriggerHolder mTriggerHolder;
	private DigestTagMaker mDigestTagMaker;

	public DigestTitle(final Context context, final Bundle bundle, final DigestTagMaker mDigestTagMaker,
			final AIResult aiResult, final TriggerHolder triggerHolder) {
		mContext = context;
		mBundle = bundle;
		mAIResult = aiResult;
		mTriggerHolder = triggerHolder;
		this.mDigestTagMaker = mDigestTagMaker;
	}

	/**
	 * The side equals the shorter side, rounded down to an even number by the integer halving.
	 * Example: framing (0,0,640,480) gives halfWidth 240 and centre (320,240), so the result is
	 * (80,0,560,480).
	 */
	private RectF getCenterSquareRect(final Rect framing) {
		// 長辺は短辺に一致させる
		final int halfWidth = Math.min(framing.width(), framing.height()) / 2;
		return new RectF(framing.centerX() - halfWidth, framing.centerY() - halfWidth,
				framing.centerX() + halfWidth, framing.centerY() + halfWidth);
	}

	/**
	 * A square capture uses the centred square. Otherwise the full framing width is kept and the
	 * height is cropped, centred, to the capture aspect ratio. The result always starts at x 0, so
	 * the framing is expected at the origin. Example: a 640x480 framing with a 1920x1080 capture
	 * gives a height of 640*1080/1920 = 360, so the result is (0,60,640,420).
	 */
	private Rect getUserShutterFramingRect(final Rect framing, final int captureWidth,
			final int captureHeight) {
		if (captureWidth == captureHeight) { // アスペクト比1:1
			return RectConverter.toRect(getCenterSquareRect(framing));
		}
		// 撮影画像のアスペクト比でフレーミング幅に合わせた高さ
		final int captureHeightAtFraming = framing.width() * captureHeight / captureWidth;
		return new Rect(0, (framing.height() - captureHeightAtFraming) / 2, framing.width(),
				(framing.height() + captureHeightAtFraming) / 2);
	}

	/**
	 * 静止画：TitleRect作成
	 *
	 * @param context
	 * @param triggerId
	 * @param framingRectVGA
	 * @param coolview
	 * @param objectList
	 * @return TitleRect
	 */
	public TitleRect makeTitleRect(final Context context, final int triggerId,
			final Rect framingRectVGA, final CoolViewList coolview, final ObjectList objectList) {
		AILog.d(TAG, "makeTitleRect() start triggerId=" + triggerId + " mFramingRectVGA=" + framingRectVGA);

		// Targets are the candidates for the smile-based title choice; width and height below are
		// the detection image size that all rectangles here are measured in.
		final ObjectList targetList = objectList.getTargetList();

		int width = 0;
		int height = 0;
		Rect pictureRectAtFullSize;
		RectF titleRect;
		Rect framingRectAtVGA = new Rect();

		ObjectInfoEx titleTarget = null;

		width  = objectList.getImageInfo().getWidth();
		height = objectList.getImageInfo().getHeight();

		// Sensor size is needed for the no-framing picture rect and for scaling a sensor-space
		// framing rect into detection-image coordinates.
		final Rect sensorSize = DeviceInfo.getCameraSensorSize(context, DeviceInfo.getCameraId(context, 1));

		/** ユーザーシャッターの場合は、検出画像サイズを撮影画像のアスペクト比で
		 * 切り出した矩形をtitleRectの元（mFramingRectVGA）とする。
		 */
		if (triggerId == -1) {

			// The picture rect for this branch is the full still capture size, not the sensor
			// size.
			framingRectAtVGA = getUserShutterFramingRect(new Rect(0, 0, width, height), CameraData.getStillSize().getWidth(), CameraData.getStillSize().getHeight());
			AILog.d(TAG, "USER-SETTING:mFramingRectVGA=" +  framingRectAtVGA + " aspect=" + ((float) framingRectAtVGA.width() / framingRectAtVGA.height()));

			pictureRectAtFullSize = new Rect(0, 0, CameraData.getStillSize().getWidth(), CameraData.getStillSize().getHeight());

		/** フレーミング無しの場合は画像全体をtitleRectの元（mFramingRectVGA）とする。
		 * 元映像はsensorSizeとする。
		 */
		} else if (framingRectVGA == null) {
			framingRectAtVGA = new Rect(0, 0, width, height);
			AILog.d(TAG, "NON-FRAMING:mFramingRectVGA=" +  framingRectAtVGA + " aspect=" + ((float) framingRectAtVGA.width() / framingRectAtVGA.height()));
			pictureRectAtFullSize = new Rect(sensorSize);

		/**
		 * フレーミング有りの場合は、センサー座標系のフレーミング矩形を
		 * 画像サイズにスケーリングしてtitleRectの元とする。
		 */
		} else {
			// センサー座標から画像座標へ変換する為の係数を取得
			final float sensorXScale = (float) width / sensorSize.width();
			final float sensorYScale = (float) height / sensorSize.height();

			// 画像座標に変換
			framingRectAtVGA.right  = (int) (framingRectVGA.right  * sensorXScale);
			framingRectAtVGA.left   = (int) (framingRectVGA.left   * sensorXScale);
			framingRectAtVGA.top    = (int) (framingRectVGA.top    * sensorYScale);
			framingRectAtVGA.bottom = (int) (framingRectVGA.bottom * sensorYScale);
			AILog.d(TAG, "FRAMING:mFramingRectVGA=" +  framingRectAtVGA + " aspect=" + ((float) framingRectAtVGA.width() / framingRectAtVGA.height()));

			// 元映像サイズはフレーミング矩形のサイズとする
			pictureRectAtFullSize = new Rect(0, 0, framingRectVGA.width(), framingRectVGA.height());
		}

		// titleRectの元となるTargetを決める。笑顔が最大の人物の顔を使用する
		int rectId;
		// A square framing is used as-is and no face is consulted, so rectId stays -1.
		if (framingRectAtVGA.width() == framingRectAtVGA.height()) { // アスペクト比1:1 = ORIGINAL
			titleRect = new RectF(framingRectAtVGA);
			AILog.d(TAG, "titleRect:ORIGINAL PICTURE! mTitleRectVGA=" + titleRect);
			rectId = -1;
		} else {

			titleTarget = targetList.getMaxSmileObject();

			if (titleTarget != null && titleTarget.getFaceArea() != null) {
				// タイトルに使用しようとしている人物の顔にtitleRectを変更する
				rectId = titleTarget.getId();
				// rectId keeps this target's id even if the face centre falls outside and the
				// centred square is used instead.
				final Rect closestFaceArea = titleTarget.getFaceArea();

				// Faceの中心座標を求める
				final int centerx = closestFaceArea.centerX();
				final int centery = closestFaceArea.centerY();

				// visibleAreaからの距離を演算
				final int left   = centerx - framingRectAtVGA.left;
				final int right  = framingRectAtVGA.right - centerx;
				final int top    = centery - framingRectAtVGA.top;
				final int bottom = framingRectAtVGA.bottom - centery;

				// 正方形範囲がvisibleAreaに収まるか判定.収まらない場合は画像中央で正方形を求める.
				if (left > 0 && right > 0 && top > 0 && bottom > 0) {
					// The half side is the distance to the nearest framing edge, so the square
					// stays inside the framing. Example: framing (0,60,640,420) and face centre
					// (500,200) give distances 500, 140, 140 and 220. The length is 140, so the
					// square is (360,60,640,340).
					final int length = Math.min(Math.min(left, right), Math.min(top, bottom));
					titleRect = new RectF(centerx - length, centery - length, centerx + length, centery + length);
					AILog.d(TAG, "titleRect:FACE CENTER. mTitleRectVGA=" + titleRect);
				} else {
					titleRect = getCenterSquareRect(framingRectAtVGA);
					AILog.d(TAG, "titleRect:PICTURE CENTER. mTitleRectVGA=" + titleRect);
				}
			} else {
				// 顔が無ければ画像中央の正方形をタイトルに使用する
				titleRect = getCenterSquareRect(framingRectAtVGA);
				rectId = -1;
				AILog.d(TAG, "titleRect:PICTURE CENTER. mTitleRectVGA=" + titleRect);
			}
		}

		// titleRectをフレーミング矩形の左上を原点とする座標系に変換
		titleRect.offset(-framingRectAtVGA.left , -framingRectAtVGA.top);

		// titleRect was just shifted to framing-relative coordinates, while framingRectAtVGA stays
		// in image coordinates. Example: (360,60,640,340) with framing top 60 becomes
		// (360,0,640,280).
		final TitleRect titleRectForFramingRect =
				new TitleRect(triggerId, titleRect, pictureRectAtFullSize, framingRectAtVGA, rectId);

		AILog.d(TAG, "makeTitleRect() end Rect for mFramingRectVGA="
				+ titleRect + " width=" + titleRect.width() + " height=" + titleRect.height()
				+ " aspect=" + (titleRect.width() / titleRect.height()));

		return titleRectForFramingRect;
	}

	/**
	 * 静止画呼出し：TitleRect作成
	 *
	 * @param bundle
	 * @param triggerId
	 * @param objectListVAG
	 * @return TitleRect
	 */
	public TitleRect makeTitleRectForCapture(Bundle bundle, final int triggerId, ObjectList objectListVAG) {
		AILog.d(TAG, "makeTitleRectForCapture() start triggerId=" + triggerId);

		final ObjectList targetList = objectListVAG.getTargetList();

		int width = 0;
		int height = 0;
		Rect pictureRectAtFullSize;
		RectF titleRect;
		Rect framingRectAtVGA = new Rect();

		ObjectInfoEx titleTarget = null;

		// 撮影サイズを取得
		width = bundle.getInt("captureWidth", bundle.getInt("movieWidth"));
		// Each capture dimension falls back to the movie dimension, and Bundle.getInt yields 0
		// when both keys are missing.
		height = bundle.getInt("captureHeight", bundle.getInt("movieHeight"));
		Rect mPictureRectAtFullSize = new Rect(0, 0, width, height);
		// The framing is the detection image's own rect, with no sensor scaling. Unlike
		// makeTitleRect, no offset is applied, so titleRect stays in this rect's coordinates.
		Rect titleFramingRectVGA = objectListVAG.getImageInfo().getRect();
		AILog.d(TAG, "USER-SETTING:mFramingRectVGA=" +  titleFramingRectVGA + " aspect=" + ((float) titleFramingRectVGA.width() / titleFramingRectVGA.height()));

		int rectId;
		if (titleFramingRectVGA.width() == titleFramingRectVGA.height()) { // アスペクト比1:1 = ORIGINAL
			titleRect = new RectF(titleFramingRectVGA);
			AILog.d(TAG, "titleRect:ORIGINAL PICTURE! mTitleRectVGA=" + titleRect);
			rectId = -1;
		} else {
			titleTarget = targetList.getMaxSmileObject();

			if (titleTarget != null && titleTarget.getFaceArea() != null) {
				// タイトルに使用しようとしている人物の顔にtitleRectを変更する
				rectId = titleTarget.getId();
				final Rect closestFaceArea = titleTarget.getFaceArea();

				// Faceの中心座標を求める
				final int centerx = closestFaceArea.centerX();
				final int centery = closestFaceArea.centerY();

				// visibleAreaからの距離を演算
				final int left   = centerx - titleFramingRectVGA.left;
				final int right  = titleFramingRectVGA.right - centerx;
				final int top    = centery - titleFramingRectVGA.top;
				final int bottom = titleFramingRectVGA.bottom - centery;

				// 正方形範囲がvisibleAreaに収まるか判定.収まらない場合は画像中央で正方形を求める.
				if (left > 0 && right > 0 && top > 0 && bottom > 0) {
					final int length = Math.min(Math.min(left, right), Math.min(top, bottom));
					titleRect = new RectF(centerx - length, centery - length, centerx + length, centery + length);
					AILog.d(TAG, "titleRect:FACE CENTER. mTitleRectVGA=" + titleRect);
				} else {
					titleRect = getCenterSquareRect(titleFramingRectVGA);
					AILog.d(TAG, "titleRect:PICTURE CENTER. mTitleRectVGA=" + titleRect);
				}
			} else {
				// 顔が無ければ画像中央の正方形をタイトルに使用する
				titleRect = getCenterSquareRect(titleFramingRectVGA);
				rectId = -1;
				AILog.d(TAG, "titleRect:PICTURE CENTER. mTitleRectVGA=" + titleRect);
			}
		}

		// Framing and picture rects are assigned only after the title square is chosen; the
		// picture rect is the capture size read from the bundle.
		framingRectAtVGA = titleFramingRectVGA;
		pictureRectAtFullSize = mPictureRectAtFullSize;

		final TitleRect titleRectForFramingRect =
				new TitleRect(triggerId, titleRect, pictureRectAtFullSize, framingRectAtVGA, rectId);

		AILog.d(TAG,
				"makeTitleRect() end Rect for mFramingRectVGA=" + titleRect + " width=" + titleRect.width()
						+ " height=" + titleRect.height() + " aspect=" + (titleRect.width() / titleRect.height()));

		return titleRectForFramingRect;
	}

	/**
	 * ムービーライブプレビュー：TitleRect作成
	 *
	 * @param context
	 * @param bundle
	 * @param triggerId
	 * @param objectList
	 * @return TitleRect
	 */
	public TitleRect makeTitleRectFromMoviePreview(Context context, Bundle bundle, final int triggerId, ObjectList objectList) {

		final ObjectList targetList = objectList.getTargetList();
		// Zoom and the EIS flag (default true) are read only for the log line; they do not affect
		// the rectangle.
		final float zoom = objectList.getImageInfo().getZoomScale();
		final boolean isEISOn = bundle.getBoolean("eis", true);

		AILog.d(TAG, "makeTitleRectFromMoviePreview() start triggerId=" + triggerId + " zoom=" + zoom + " eisOn=" + isEISOn);

		final Rect sensorSize = DeviceInfo.getCameraSensorSize(context, DeviceInfo.getCameraId(context, 1));

		int rectId;
		RectF titleRect;
		ObjectInfoEx titleTarget = targetList.getMaxSmileObject();

		// The face area is taken in sensor coordinates, so the fit test and the fallback work
		// against the whole sensor rect. The TitleRect gets sensorSize as both picture and
		// framing, with no offset.
		if (titleTarget != null && titleTarget.getFaceArea() != null) {
			// タイトルに使用しようとしている人物の顔にtitleRectを変更する
			rectId = titleTarget.getId();
			// センサー座標系で顔領域を取得
			final Rect closestFaceArea = titleTarget.getFaceArea(ImageInfo.CameraType.STILL_CAMERA, sensorSize);

			// Faceの中心座標を求める
			final int centerx = closestFaceArea.centerX();
			final int centery = closestFaceArea.centerY();

			// visibleAreaからの距離を演算
			final int left   = centerx - sensorSize.left;
			final int right  = sensorSize.right - centerx;
			final int top    = centery - sensorSize.top;
			final int bottom = sensorSize.bottom - centery;

			// 正方形範囲がvisibleAreaに収まるか判定.収まらない場合は画像中央で正方形を求める.
			if (left > 0 && right > 0 && top > 0 && bottom > 0) {
				final int length = Math.min(Math.min(left, right), Math.min(top, bottom));
				titleRect = new RectF(centerx - length, centery - length, centerx + length, centery + length);
				AILog.d(TAG, "titleRect:FACE CENTER. mTitleRectVGA=" + titleRect);
			} else {
				titleRect = getCenterSquareRect(sensorSize);
				AILog.d(TAG, "titleRect:PICTURE CENTER. mTitleRectVGA=" + titleRect);
			}
		} else {
			// 顔が無ければ画像中央の正方形をタイトルに使用する
			titleRect = getCenterSquareRect(sensorSize);
			rectId = -1;
			AILog.d(TAG, "titleRect:PICTURE CENTER. mTitleRectVGA=" + titleRect);
		}

		// TitleRectの確定
		final TitleRect titleRectForFramingRect = new TitleRect(triggerId, titleRect, sensorSize, sensorSize, rectId);
		AILog.d(TAG, "makeTitleRect() end Rect for mFramingRectVGA=" + titleRect + " width=" + titleRect.width()
				+ " height=" + titleRect.height() + " aspect=" + (titleRect.width() / titleRect.height()));

		return titleRectForFramingRect;
	}

	/**
	 * With triggerId -1, the shared mAIResult is used, which LiveStory keeps filled with the
	 * latest detection data. The cause is then 0, the elapsed time -1, and framing and cool view
	 * are null.
	 */
	public void onPictureSaved(String dirPath, String fileName, int triggerId) {
		AILog.d(TAG, "onPictureSaved() start  dirPath=" + dirPath + " fileName=" + fileName + " triggerId=" + triggerId);

		TitleRect titleRect = null;
		int notificationState = 0;
		long timeAfterPictureSaving = -1;
		Rect framingRect = null;
		CoolViewList coolView = null;
		AIResult aiResult = mAIResult;
		if (triggerId != -1) {
			final Trigger trigger = mTriggerHolder.getTrigger(triggerId);
			notificationState = trigger.getCause();
			aiResult = trigger.getAIResult();
			// A trigger with no framing info leaves framingRect null, which sends makeTitleRect
			// down its no-framing branch.
			final FramingInfo framingInfo = mTriggerHolder.getFramingInfo(triggerId);
			framingRect = framingInfo == null ? null : framingInfo.getFramingRect();
			coolView = mTriggerHolder.getCoolView(triggerId);
			// Milliseconds from the trigger's judge time to this save notification.
			timeAfterPictureSaving = System.currentTimeMillis() - trigger.getJudgeTime();
		}

		// Without an object list no title can be built, so no tag is added for this picture at
		// all.
		final ObjectList objectList = aiResult.getObjectList();
		if (objectList == null) {
			AILog.w(TAG, "ObjectList is null");
			return;
		}
		// Mode 1 is capture, 0 camera and 2 movie. Any other value leaves titleRect null, and
		// addTitleRect is still called with null.
		int cameraMode = mBundle.getInt("camera");
		AILog.d(TAG, "cameraMode=" + cameraMode);

		if (cameraMode == 1) {			//Capture

			titleRect = makeTitleRectForCapture(mBundle, triggerId, objectList);

		} else if (cameraMode == 0) {	//Camera

			titleRect = makeTitleRect(mContext, triggerId, framingRect, coolView, objectList);

		} else if (cameraMode == 2) {	//Movie

			titleRect = makeTitleRectFromMoviePreview(mContext, mBundle, triggerId, objectList);
		}
		mDigestTagMaker.addTitleRect(dirPath, fileName, triggerId, notificationState,
				timeAfterPictureSaving, mBundle, aiResult, titleRect);
	}

	@Override
	public String toString() {
		return TAG;
	}
}

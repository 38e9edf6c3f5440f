/*
 * Collects per-frame detection callbacks into one shared AIResult and turns them into digest tags.
 * Detection, frame score and scene callbacks only store data. The hash callback hands the
 * accumulated result to DigestTagMaker.add, so for a frame it should arrive after the others.
 * Saved-picture events go to DigestTitle, which shares the same AIResult and DigestTagMaker.
 * finish lets the tag maker close out.
 */
package jp.co.welrirel.android.cameraaimanager.aifunction.digest.v2;

import android.content.Context;
import android.os.Bundle;

import jp.co.welrirel.android.cameraaimanager.AILog;
import jp.co.welrirel.android.cameraaimanager.CameraAIManager;
import jp.co.welrirel.android.cameraaimanager.aicontrol.FrameScore;
import jp.co.welrirel.android.cameraaimanager.aicontrol.HashInfo;
import jp.co.welrirel.android.cameraaimanager.aicontrol.ObjectList;
import jp.co.welrirel.android.cameraaimanager.aicontrol.SceneList;
import jp.co.welrirel.android.cameraaimanager.aifunction.AIFunction;
import jp.co.welrirel.android.cameraaimanager.aifunction.digest.LiveStoryBase;
import jp.co.welrirel.android.cameraaimanager.aifunction.shutter.TriggerHolder;
import jp.co.welrirel.android.cameraaimanager.data.AIResult;

public class LiveStory extends AIFunction implements LiveStoryBase {

	private static final String TAG = LiveStory.class.getSimpleName();

	/**
	 * Starts at -1 so the first progress value of 0 or more is reported; only strictly increasing
	 * values reach the callback.
	 */
	private int mProgress = -1;
	private Context mContext;
	private AIResult mAIResult;
	private Bundle mBundle;
	private TriggerHolder mTriggerHolder;
	private DigestTagMaker mDigestTagMaker;
	private DigestTitle mDigestTitle;

	/**
	 * コンストラクタ
	 * @param callback
	 * @param context
	 * @param bundle
	 * @param triggerHolder
	 */
	public LiveStory(CameraAIManager.CameraAICallbacks callback, final Context context, final Bundle bundle, TriggerHolder triggerHolder) {
		super(callback);
		mContext = context;
		mAIResult = new AIResult(context);
		mBundle = bundle;
		mTriggerHolder = triggerHolder;

		mDigestTagMaker = new DigestTagMaker(context, bundle);
		// DigestTitle receives this same AIResult instance, so user-shutter titles use whatever
		// detection data arrived most recently.
		mDigestTitle = new DigestTitle(mContext, mBundle, mDigestTagMaker, mAIResult, triggerHolder);
	}

	/* (非 Javadoc)
	 * @see jp.co.welrirel.android.cameraaimanager.aifunction.digest.LiveStoryBase#finish()
	 */
	@Override
	public void finish() {
		mDigestTagMaker.finish(mContext, mBundle);
	}

	/* (非 Javadoc)
	 * @see jp.co.welrirel.android.cameraaimanager.aifunction.digest.LiveStoryBase#onDetected(jp.co.welrirel.android.cameraaimanager.aicontrol.ObjectList)
	 */
	@Override
	public void onDetected(ObjectList objectList) {
		AILog.d(TAG, "onDetected() start:" + objectList);
		mAIResult.setObjectList(objectList);
		AILog.v(TAG, "onDetected() end");
	}

	/* (非 Javadoc)
	 * @see jp.co.welrirel.android.cameraaimanager.aifunction.digest.LiveStoryBase#onFrameScoreCalculated(jp.co.welrirel.android.cameraaimanager.aicontrol.FrameScore)
	 */
	@Override
	public void onFrameScoreCalculated(FrameScore frameScore) {
		AILog.v(TAG, "onFrameScoreCalculated() start frameScore=" + frameScore);
		mAIResult.setFrameScore(frameScore);
		AILog.v(TAG, "onFrameScoreCalculated() end");
	}

	/* (非 Javadoc)
	 * @see jp.co.welrirel.android.cameraaimanager.aifunction.digest.LiveStoryBase#onHashCalculated(jp.co.welrirel.android.cameraaimanager.aicontrol.HashInfo)
	 */
	@Override
	public void onHashCalculated(HashInfo hash) {
		AILog.d(TAG, "onHashCalculated() start hash=" + hash);

		// Any exception from storing, tagging or the progress callback is logged and swallowed so
		// later frames still run. If the callback throws, mProgress is not advanced and the same
		// value is sent again next time.
		try {
			mAIResult.setHashInfo(hash);
			int progress = mDigestTagMaker.add(mBundle, mAIResult);
			if (progress > mProgress) {
				mCameraAICallbacks.onDigestProgress(progress);
				mProgress = progress;
			}
		} catch (Exception e) {
			AILog.w(TAG, "onFrameScore()", e);
		}
		AILog.d(TAG, "onHashCalculated() end");
	}

	/* (非 Javadoc)
	 * @see jp.co.welrirel.android.cameraaimanager.aifunction.digest.LiveStoryBase#onPictureSaved(java.lang.String, java.lang.String, int)
	 */
	@Override
	public void onPictureSaved(String directory, String fileName, int triggerId) {
		AILog.d(TAG, "onPictureSaved() start  dirPath=" + directory + " fileName=" + fileName + " triggerId=" + triggerId);
		mDigestTitle.onPictureSaved(directory, fileName, triggerId);
	}

	/* (非 Javadoc)
	 * @see jp.co.welrirel.android.cameraaimanager.aifunction.digest.LiveStoryBase#onSceneChanged(jp.co.welrirel.android.cameraaimanager.aicontrol.SceneList)
	 */
	@Override
	public void onSceneChanged(SceneList sceneList) {
		AILog.v(TAG, "onSceneChanged() start scene=" + sceneList);
		mAIResult.setSceneList(sceneList);
		AILog.v(TAG, "onSceneChanged() end");
	}

	@Override
	public String toString() {
		return TAG;
	}
}

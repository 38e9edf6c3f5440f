/*
 * Gathers AI callback results into one shared AIResult, which the tag maker and title builder both
 * hold. Object, frame score and scene callbacks only store their latest value. Each hash callback
 * then has the tag maker take in that snapshot, and reports the progress it returns to the camera
 * callbacks. Saved pictures go to DigestTitle, and finish hands the constructor's bundle back to
 * the tag maker.
 */
package jp.co.welrirel.android.cameraaimanager.aifunction.digest.v1;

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

/**
 * CameraService内にてAIFunctionを管理するクラスのブリッジクラス
 * LiveStoryモードの場合はこのインタフェースを使用する.
 */
public class LiveStory extends AIFunction implements LiveStoryBase {

	private static final String TAG = LiveStory.class.getSimpleName();

    private AIResult mAIResult;
    private Context mContext;
    private Bundle mBundle;
    private TriggerHolder mTriggerHolder;
    /**
     * Starts at -1, so the first progress value of zero or more is always reported.
     */
    private int mProgress = -1;

    private DigestTagMaker mDigestTagMaker;
    private DigestTitle mDigestTitle;

	/**
	 * 本クラスのコンストラクタ
	 * AIFunction内部でダイジェストタイトル生成に必要なクラスの生成刑を行う。
	 * @param callbacks CameraServiceから渡されてくるコールバック.
	 * このインスタンスの各interfaceのメソッドを呼び出すことでCameraServiceに
	 * AI情報を渡す。
	 * @param context コンテキスト情報を渡す
	 * @param extras エクストラ情報を渡す
	 * @param holder トリガの情報を渡す。内部でキャッシュしておく
	 */
    public LiveStory(CameraAIManager.CameraAICallbacks callbacks,
			Context context, Bundle extras,
			TriggerHolder holder) {
		super(callbacks);
		mContext = context;
		mAIResult = new AIResult(context);
		mBundle = extras;
        mTriggerHolder = holder;

        mDigestTagMaker = new DigestTagMaker(context, extras);
        // Gets the same tag maker and AIResult instances, so picture handling works on the data
        // gathered by the detection callbacks.
        mDigestTitle = new DigestTitle(mContext, extras, mDigestTagMaker, mAIResult, mTriggerHolder);
    }

    /**
     * AIFunctionの終了処理をおこなう内部メソッド.
     * 本メソッドの実装では、ダイジェストの保存、保存済みデータの削除を行っています。
     */
    @Override
    public void finish() {
        mDigestTagMaker.finish(mContext, mBundle);
    }

    @Override
    public void onDetected(ObjectList list) {
    	AILog.d(TAG,"onDetected() start:" + list);
        // Replaces the previous list; it only takes effect in a tag when the next hash callback
        // calls the tag maker.
        mAIResult.setObjectList(list);
    	AILog.v(TAG,"onDetected() end");
    }

    @Override
    public void onFrameScoreCalculated(FrameScore frameScore) {
    	AILog.v(TAG,"onFrameScoreCalculated() start frameScore=" + frameScore);
        mAIResult.setFrameScore(frameScore);
    	AILog.v(TAG,"onFrameScoreCalculated() end");
    }

    @Override
    public void onSceneChanged(SceneList sceneList) {
    	AILog.v(TAG, "onSceneChanged() start scene=" + sceneList);
        mAIResult.setSceneList(sceneList);
    	AILog.v(TAG, "onSceneChanged() end");
    }

    @Override
	public void onHashCalculated(HashInfo hash) {
    	AILog.d(TAG, "onHashCalculated() start hash=" + hash);

        try {
            // The hash must be stored before add so that the tag maker reads it in this same
            // snapshot.
            mAIResult.setHashInfo(hash);
            int progress = mDigestTagMaker.add(mBundle,mAIResult);
            // Only a strict increase is reported: returned values 5, 5, 3, 7 send 5 and then 7, so
            // listeners never see progress go backwards.
            if (progress > mProgress) {
               mCameraAICallbacks.onDigestProgress(progress);
                mProgress = progress;
            }
        } catch (Exception e) {
        	AILog.w(TAG, "onFrameScore()", e);
        }

        AILog.d(TAG, "onHashCalculated() end");
    }

    @Override
    public void onPictureSaved(String dirPath, String fileName, int triggerId) {
    	AILog.d(TAG, "onPictureSaved() start " +
    			" dirPath=" + dirPath +
    			" fileName=" + fileName +
    			" triggerId=" + triggerId);
        mDigestTitle.onPictureSaved(dirPath, fileName, triggerId);
    }

    @Override
    public String toString() {
        return TAG;
    }

}

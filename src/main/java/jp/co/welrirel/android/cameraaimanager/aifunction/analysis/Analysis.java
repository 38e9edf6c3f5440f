package jp.co.welrirel.android.cameraaimanager.aifunction.analysis;

import android.content.Context;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import jp.co.welrirel.android.cameraaimanager.AILog;
import jp.co.welrirel.android.cameraaimanager.CameraAIManager;
import jp.co.welrirel.android.cameraaimanager.Trigger;
import jp.co.welrirel.android.cameraaimanager.aicontrol.FaceList;
import jp.co.welrirel.android.cameraaimanager.aicontrol.FrameScore;
import jp.co.welrirel.android.cameraaimanager.aicontrol.HashInfo;
import jp.co.welrirel.android.cameraaimanager.aicontrol.ObjectList;
import jp.co.welrirel.android.cameraaimanager.aicontrol.SceneList;
import jp.co.welrirel.android.cameraaimanager.aifunction.AIFunction;
import jp.co.welrirel.android.cameraaimanager.aifunction.object.ObjectIdManager;
import jp.co.welrirel.android.cameraaimanager.data.AIResult;

/**
 * 分析をするクラス.
 *
 */
public class Analysis extends AIFunction {
    /** シャッタースレッドの名前 */
    private static final String SHUTTER_THREAD_NAME = "AI-Shutter";

    /** クラス名 */
    private static final String TAG = Analysis.class.getSimpleName();

    /** 区切り文字 */
    private static final String SEPARATION = ", ";

    /** 各解析の完了を通知するラッチ */
    private CountDownLatch mCountDownLatch;

    /** Face認識結果 */
    private FaceList mFaceList = null;

    /** 検出結果、Scene認識結果、HASH計算結果、FrameScore計算結果を格納する場所 */
    private AIResult mAIResult;

    /** AIResult生成用のContext */
    private final Context mContext;

    /**
     * コンストラクタ.
     * @param cameraAICallbacks コールバック
     * @param context Context
     */
    public Analysis(CameraAIManager.CameraAICallbacks cameraAICallbacks, Context context) {
        super(cameraAICallbacks);
        // Each callback overwrites its own part of the current AIResult.
        mContext = context;
        mAIResult = new AIResult(context);
    }

    /**
     * 分析終了を伝えるトリガーを通知する.
     */
    private void notifyShutterTrigger() {
        // The thread is named AI-Shutter so the trigger is not sent from the engine callback
        // thread.
        final AIResult aiResult = mAIResult;
        final CountDownLatch countDownLatch = mCountDownLatch;
        mAIResult = new AIResult(mContext);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // This waits for up to 3000 ms. If it times out or is interrupted, it still
                    // sends the trigger with whatever results have been set.
                    countDownLatch.await(3000, TimeUnit.MILLISECONDS);
                }
                catch (Exception e) {
                    AILog.w(TAG, "notifyShutterTrigger()", e);
                }
                // The trigger holds this analysis' own AIResult instance; later analyses write
                // into a new one.
                Trigger trigger = new Trigger(0, aiResult.getTimestamp());
                ObjectIdManager.mergeFaceList(aiResult.getObjectList().getList(), mFaceList);
                trigger.setAIResult(aiResult);
                mCameraAICallbacks.notifyShutterTrigger(trigger);
            }
        }, SHUTTER_THREAD_NAME).start();
    }

    /**
     * AI検出がされた時のコールバック.
     * @param objectList 検出情報のリスト
     */
    @Override
    public void onDetected(ObjectList objectList) {
        AILog.d(TAG, "onDetected() start:" + objectList);
        mAIResult.setObjectList(objectList);
        // Each of the four result callbacks counts down once. setCountDownLatch must be called
        // first, because a null latch throws here.
        mCountDownLatch.countDown();
        AILog.d(TAG, "onDetected() end");
    }

    /**
     * FrameScore計算後のコールバック.
     * @param frameScore FrameScore
     */
    @Override
    public void onFrameScoreCalculated(FrameScore frameScore) {
        AILog.d(TAG, "onFrameScoreCalculated() start frameScore=" + frameScore);
        mAIResult.setFrameScore(frameScore);
        mCountDownLatch.countDown();
        AILog.d(TAG, "onFrameScoreCalculated() end");
    }

    /**
     * HASH計算後のコールバック.
     * @param hashInfo HashInfo
     */
    @Override
    public void onHashCalculated(HashInfo hashInfo) {
        AILog.d(TAG, "onHashCalculated() start hash=" + hashInfo);
        mAIResult.setHashInfo(hashInfo);
        mCountDownLatch.countDown();
        try {
            // This blocks the hash callback for up to 3000 ms waiting for the other results. On
            // timeout it carries on, and the shutter thread then waits again for up to 3000 ms.
            mCountDownLatch.await(3000, TimeUnit.MILLISECONDS);
        }
        catch (Exception e) {
            AILog.w(TAG, "CountDownLatch.await()", e);
        }
        notifyShutterTrigger();
        AILog.d(TAG, "onHashCalculated() end");
    }

    /**
     * シーンが変化した時のコールバック.
     * @param sceneList Scene認識結果
     */
    @Override
    public void onSceneChanged(SceneList sceneList) {
        AILog.d(TAG, "onSceneChanged() start scene=" + CameraAIManager.getSceneName(sceneList.getScene()) + " " + sceneList);
        mAIResult.setSceneList(sceneList);
        mCountDownLatch.countDown();
        AILog.d(TAG, "onSceneChanged() end");
    }

    /**
     * ラッチをセットする.
     * @param countDownLatch ラッチ
     */
    public void setCountDownLatch(CountDownLatch countDownLatch) {
        // This must be set before any engine callback arrives, because the field starts as null.
        mCountDownLatch = countDownLatch;
    }

    /**
     * クラス名を取得する.
     * @return クラス名
     */
    @Override
    public String toString() {
        return TAG;
    }
}

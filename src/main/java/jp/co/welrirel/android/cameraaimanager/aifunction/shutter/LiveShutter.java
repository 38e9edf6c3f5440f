/*
 * Turns detection results and frame scores into shutter triggers and posts them to the camera side
 * on a dedicated thread. onFrameScoreCalculated adds each score to StatisticalData, and neither
 * path judges anything until that data reports at least 3 samples. After that, object results and
 * frame scores are judged by one ShutterControl and share one AIResult, which also receives the
 * latest scene list. Shutter triggers are kept in the TriggerHolder by ID, and the latest trigger
 * of each kind is recorded there too.
 */
package jp.co.welrirel.android.cameraaimanager.aifunction.shutter;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import jp.co.welrirel.android.cameraaimanager.AILog;
import jp.co.welrirel.android.cameraaimanager.CameraAIManager;
import jp.co.welrirel.android.cameraaimanager.StaticHandler;
import jp.co.welrirel.android.cameraaimanager.Trigger;
import jp.co.welrirel.android.cameraaimanager.aicontrol.FrameScore;
import jp.co.welrirel.android.cameraaimanager.aicontrol.ObjectList;
import jp.co.welrirel.android.cameraaimanager.aicontrol.SceneList;
import jp.co.welrirel.android.cameraaimanager.aifunction.AIFunction;
import jp.co.welrirel.android.cameraaimanager.data.AIResult;
import jp.co.welrirel.android.cameraaimanager.data.StatisticalData;
import jp.co.welrirel.android.cameraaimanager.log.DataAnalysis;

/**
 *
 * ライブシャッター
 *
 */
public class LiveShutter extends AIFunction {
    private static final String TAG = LiveShutter.class.getSimpleName();
    private static final int START_JUDGEMENT_FRAME = 3;

    /** シャッター通知用スレッド名 */
    private static final String SHUTTER_THREAD_NAME = "AI-Shutter";

    /** AI シャッター通知スレッド **/
    private HandlerThread mAIShutterThread;
    /** AI シャッター通知Handler **/
    private Handler mAIShutterHandler;
    /** AI シャッター通知Runnable **/
    private Runnable mAIShutterRunnable = null;
    /** ShutterControl **/
    private ShutterControl mShutterControl;
    /** AIResult **/
    private AIResult mAIResult;
    /** TriggerHolder **/
    private TriggerHolder mTriggerHolder = new TriggerHolder();
    /** StatisticalData **/
    private StatisticalData mStatisticalData;
    /** コンテキスト */
    private Context mContext;
    /** シャッター回数 */
    private int mShutterCounter = 0;
    /** 開始時間 */
    private long mStartTime = System.currentTimeMillis();

    /**
     * コンストラクタ
     *
     * @param cameraAICallbacks カメラAIマネージャ通知コールバック
     * @param context コンテキスト
     */
    public LiveShutter(CameraAIManager.CameraAICallbacks cameraAICallbacks, Context context) {
        super(cameraAICallbacks);
        mContext = context;
        mAIResult = new AIResult(mContext);
        mShutterControl = new ShutterControl(mContext);
        mStatisticalData = new StatisticalData();
        mAIShutterThread = new HandlerThread(SHUTTER_THREAD_NAME);
        mAIShutterThread.start();
        // Callbacks posted to this handler run on the AI-Shutter thread, not on the thread that
        // delivers detection or score results.
        mAIShutterHandler = new StaticHandler(mAIShutterThread.getLooper());
    }

    /**
     * 判定可能状態かどうかを取得する
     *
     * @return 判定可能状態かどうか(true/false)
     */
    private boolean isJudgeEnable() {
        return (mStatisticalData.getSample() >= START_JUDGEMENT_FRAME);
    }

    /**
     * カメラ側へのシャッター判定結果通知を行う
     *
     * @param trigger トリガークラス
     */
    private void notifyShutterTrigger(Trigger trigger) {
        final Trigger mTrigger = trigger;
        // Only the newest runnable is kept in the field, so finish can cancel just that one, and
        // earlier posts that have not run yet stay queued.
        mAIShutterRunnable = new Runnable() {
            @Override
            public void run() {
                mCameraAICallbacks.notifyShutterTrigger(mTrigger);
            }
        };
        try {
            mAIShutterHandler.post(mAIShutterRunnable);
        } catch (Exception e) {
            AILog.w(TAG, "notifyShutterTrigger()", e);
        }

        if (mTrigger.getShutter()) {
            // Counts only triggers that request a shutter, at posting time, whatever the camera
            // later reports.
            mShutterCounter++;
        }
    }

    /**
     * 終了処理
     */
    @Override
    public void finish() {
        // AI シャッタースレッドの動作を止める
        if (mAIShutterHandler != null) {
            mAIShutterHandler.removeCallbacks(mAIShutterRunnable);
        }
        if (mAIShutterThread != null) {
            // quitSafely lets messages that are already due run before the looper stops. Nulling
            // the field makes a second call skip this step.
            mAIShutterThread.quitSafely();
            mAIShutterThread = null;
        }
        // Elapsed time is sent in whole seconds, truncated; for example, 125900 ms reports 125.
        DataAnalysis.sendUsageStatus(mContext, "live_shutter_count",
                null, Integer.valueOf(mShutterCounter), Long.valueOf((System.currentTimeMillis() - mStartTime) / 1000L));
    }

    /**
     * AIFunction内のトリガーホルダクラスを取得する
     *
     * @return トリガーホルダクラス
     */
    public TriggerHolder getTriggerHolder() {
        return mTriggerHolder;
    }

    /**
     * カメラ側からのシャッター結果を受け取り、記録を行う
     *
     * @param shutter true: シャッター成功、false：シャッター失敗
     * @param shutterId シャッタートリガーID
     */
    public void notifyShutterResult(boolean shutter, int shutterId) {
        AILog.d(TAG, "notifyShutterResult() start shutter=" + shutter + " id=" + shutterId);
        mShutterControl.notifyShutterResult(shutter, shutterId);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDetected(ObjectList objectList) {
        AILog.d(TAG, "onDetected() start:" + objectList);
        mAIResult.setObjectList(objectList);
        if (isJudgeEnable()) {
            // The object list was set just above, and judgeObject depends on that because it reads
            // the list without a null check.
            Trigger trigger = mShutterControl.judgeObject(mContext, mAIResult);
            if (trigger.getShutter()) {
                mTriggerHolder.addShutterTrigger(trigger.getId(), trigger);
            }
            // Object judgements are posted even when they request no shutter, while score
            // judgements below are posted only when they do. Both are recorded as last triggers,
            // under keys 1 and 2.
            notifyShutterTrigger(trigger);
            mTriggerHolder.setLastTrigger(1, trigger);
        }
        AILog.d(TAG, "onDetected() end");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onFrameScoreCalculated(FrameScore frameScore) {
        AILog.d(TAG, "onFrameScoreCalculated() start frameScore=" + frameScore);
        mAIResult.setFrameScore(frameScore);
        // The score is added before the enable check, so it is included in the statistics that the
        // check and judgeFrameScore read.
        mStatisticalData.addData(frameScore.getScore());
        if (isJudgeEnable()) {
            Trigger trigger = mShutterControl.judgeFrameScore(mAIResult, mStatisticalData);
            if (trigger.getShutter()) {
                mTriggerHolder.addShutterTrigger(trigger.getId(), trigger);
                notifyShutterTrigger(trigger);
            }
            mTriggerHolder.setLastTrigger(2, trigger);
        }
        AILog.d(TAG, "onFrameScoreCalculated() end");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onSceneChanged(SceneList sceneList) {
        AILog.v(TAG, "onSceneChanged() start scene=" + sceneList);
        mAIResult.setSceneList(sceneList);
        AILog.v(TAG, "onSceneChanged() end");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        return TAG;
    }
}

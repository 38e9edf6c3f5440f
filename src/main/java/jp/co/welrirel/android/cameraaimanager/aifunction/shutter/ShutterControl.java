/*
 * Makes the final shutter decision for object and frame-score results and tunes the shutter guard.
 * judgeObject and judgeFrameScore each build a Trigger, mark it as a shutter when their condition
 * holds and pass it to ShutterGuardChecker. A trigger that is still a shutter afterwards becomes
 * mLastTrigger, which both paths share. When a score judgement ends without a shutter,
 * updateNormalGuard uses the latest statistics to extend or shorten the guard. Camera shutter
 * results are forwarded to the same checker.
 */
package jp.co.welrirel.android.cameraaimanager.aifunction.shutter;

import android.content.Context;

import jp.co.welrirel.android.cameraaimanager.AILog;
import jp.co.welrirel.android.cameraaimanager.Trigger;
import jp.co.welrirel.android.cameraaimanager.aicontrol.FrameScore;
import jp.co.welrirel.android.cameraaimanager.aicontrol.ObjectInfoEx;
import jp.co.welrirel.android.cameraaimanager.aicontrol.ObjectList;
import jp.co.welrirel.android.cameraaimanager.data.AIResult;
import jp.co.welrirel.android.cameraaimanager.data.StatisticalData;

/**
 * シャッター最終判断行うクラス
 *
 */
public class ShutterControl {
    private static final String TAG = ShutterControl.class.getSimpleName();

    /** 通常ガード期間を拡大するスコア標準偏差基準値 **/
    private static final float FRAMESCORE_GUARD_EXTEND_STDEV_THRESHOLD = 4F;
    /** 通常ガード期間の初期化判定時の係数 **/
    public static final float FRAMESCORE_GUARD_INIT_COEF = 2.5F;
    /** 通常ガード期間を短縮する係数 **/
    private static final float FRAMESCORE_GUARD_SHORTEN_COEF = 1.5F;
    /** 通常ガード期間を短縮する時のガード幅係数 **/
    private static final float GUARD_TIME_SHORTEN_COEF = 3F;
    /** 通常ガード期間を拡大する時のガード間隔基準値 **/
    private static final float GUARD_TIME_EXTEND_LIMIT = 10000F;

    /** オブジェクトシャッターのため、モードリセットフラグ **/
    private boolean mMoveOnceFlag = false;
    /** 最終オブジェクトトリガー **/
    private Trigger mLastTrigger = null;
    /** コンテキスト **/
    private Context mContext;
    /** ShutterGuardChecker **/
    private ShutterGuardChecker mShutterGuardChecker;

    /**
     * コンストラクタ
     *
     * @param context コンテキスト
     */
    public ShutterControl(Context context) {
        mContext = context;
        mShutterGuardChecker = new ShutterGuardChecker();
    }

    /**
     * 通常ガードの設定を更新する
     *
     * @param statisticalData スコア履歴
     */
    private void updateNormalGuard(StatisticalData statisticalData) {
        AILog.d(TAG, "updateNormalGuard() start");
        Float[] lastFrameScoreInfo = statisticalData.getLastData();

        Float latestScore = null;
        Float normalStdev = null;
        Float scoreLatest = null;

        // Index 0 is latestScore, 1 is scoreLatest and 2 is the standard deviation, and nothing
        // changes unless the deviation is present.
        if (lastFrameScoreInfo != null && (lastFrameScoreInfo[2] != null)) {
            latestScore = lastFrameScoreInfo[0];
            scoreLatest = lastFrameScoreInfo[1];
            normalStdev = lastFrameScoreInfo[2];
            // A spread below 4 with a shutter in the last 10000 ms extends the guard. This test
            // comes first, so a large score jump is not considered in that case.
            if (normalStdev < FRAMESCORE_GUARD_EXTEND_STDEV_THRESHOLD
                    && mLastTrigger != null
                    && (System.currentTimeMillis() - mLastTrigger.getJudgeTime()) < GUARD_TIME_EXTEND_LIMIT) {
                mShutterGuardChecker.extendNormalGuard();
            } else if (latestScore > scoreLatest + normalStdev * FRAMESCORE_GUARD_SHORTEN_COEF
                    || latestScore < scoreLatest - normalStdev * FRAMESCORE_GUARD_SHORTEN_COEF) {
                // Reached only when the score is more than 1.5 deviations from scoreLatest, so the
                // parameter exceeds 4.5. Example: latestScore 80, scoreLatest 70 and deviation 5
                // give 80 > 77.5, and the parameter is 3 * (10 / 5) = 6.
                float tmpFrameScoreParam = GUARD_TIME_SHORTEN_COEF
                        * (Math.abs(latestScore - scoreLatest) / normalStdev);
                mShutterGuardChecker.shortenNormalGuard(tmpFrameScoreParam);
            }
        }
    }

    /**
     * スコアを使ったトリガー判定を行う
     *
     * @param aiResult 判定用情報
     * @param statisticalData スコア履歴
     * @return トリガー
     */
    public Trigger judgeFrameScore(AIResult aiResult, StatisticalData statisticalData) {
        AILog.d(TAG, "judgeFrameScore() start frameScore=" + aiResult.getFrameScore());
        FrameScore frameScore = aiResult.getFrameScore();
        Trigger trigger = new Trigger(2, aiResult.getTimestamp());
        // The focus point comes from the focus object whether or not a shutter follows.
        if (aiResult.getObjectList() != null && aiResult.getObjectList().getFocusObject() != null) {
            /* フォーカス対象のフォーカスポイントを設定する */
            trigger.setFocusPoint(aiResult.getObjectList().getFocusObject().getFocusPoint());
        }
        if (frameScore != null) {
            if (frameScore.isShutter(aiResult)) {
                trigger.setShutter(true);
                trigger.setCause(1);
                trigger.setAIResult(aiResult.clone());
                // The shutter flag is read again after this call, so the outcome reflects whatever
                // state checkGuard leaves on the trigger.
                mShutterGuardChecker.checkGuard(aiResult, trigger);
            }
            if (trigger.getShutter()) {
                mLastTrigger = trigger;
                mMoveOnceFlag = false;
            } else {
                // Guard tuning runs only when the trigger is not a shutter after the checks above.
                updateNormalGuard(statisticalData);
            }
        }

        AILog.d(TAG, "judgeFrameScore() end ret=" + trigger + " " + mShutterGuardChecker);
        return trigger;
    }

    /**
     * オブジェクトを使ったトリガー判定を行う
     *
     * @param context コンテキスト
     * @param aiResult 判定用情報
     * @return トリガー
     */
    public Trigger judgeObject(Context context, AIResult aiResult) {
        AILog.d(TAG, "judgeObject() start");
        // Unlike in judgeFrameScore, getObjectList must not return null here.
        ObjectList targetList = aiResult.getObjectList().getTargetList();
        Trigger trigger = new Trigger(1, aiResult.getTimestamp());
        // Any non-empty target list yields a shutter request. If the object from getMaxSmileObject
        // is smiling, the trigger takes cause 7 and that object's focus point; otherwise it takes
        // cause 3 and the focus point of the list's chosen object. The guard check follows in both
        // cases.
        if (targetList.getList().size() > 0) {
            ObjectInfoEx smileObjectInfo = targetList.getMaxSmileObject();
            int cause = 3;
            if (smileObjectInfo != null && smileObjectInfo.isSmile()) {
                trigger.setFrom(4);
                trigger.setShutter(true);
                trigger.setAIResult(aiResult.clone());
                trigger.setFocusPoint(smileObjectInfo.getFocusPoint());
                cause = 7;
            } else {
                trigger.setShutter(true);
                trigger.setAIResult(aiResult.clone());
                trigger.setFocusPoint(targetList.getObject().getFocusPoint());
            }
            trigger.setCause(cause);

            mShutterGuardChecker.checkGuard(aiResult, trigger);
        }

        // Applies both when the target list is empty and when the trigger is no longer a shutter
        // after the guard check.
        if (!trigger.getShutter() && aiResult.getObjectList() != null
                && aiResult.getObjectList().getFocusObject() != null) {
            /* シャッターしない場合はフォーカス対象のフォーカスポイントを設定する */
            trigger.setFocusPoint(aiResult.getObjectList().getFocusObject().getFocusPoint());
        }

        if (trigger.getShutter()) {
            mLastTrigger = trigger;
            mMoveOnceFlag = false;
        }
        AILog.d(TAG, "judgeObject() end ret=" + trigger + " " + mShutterGuardChecker);
        return trigger;
    }

    /**
     * カメラ側からのシャッター結果を受け取り、記録を行う
     *
     * @param shutter true: シャッター成功、false：シャッター失敗
     * @param shutterId シャッタートリガーID
     */
    public void notifyShutterResult(boolean shutter, int shutterId) {
        AILog.d(TAG, "notifyShutterResult() start shutter=" + shutter + " id=" + shutterId);
        mShutterGuardChecker.setShutterResult(shutter, shutterId);
    }

}

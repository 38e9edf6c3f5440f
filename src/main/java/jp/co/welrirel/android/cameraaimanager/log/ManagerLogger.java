/*
 * Collects AI engine results through listener callbacks and, every 333 ms on a Timer thread,
 * writes one comma-separated snapshot of them as a log line. The callbacks store the latest
 * objects, scenes, frame score, hash and cool-view data into AIResult, StatisticalData and fields.
 * outputLog reads them, formats each part with LogUtil, then clears the one-shot values. The
 * constructor registers with the TriggerHolder and starts the timer at once, so finish must be
 * called to unregister and stop output.
 */
package jp.co.welrirel.android.cameraaimanager.log;

import android.content.Context;
import android.hardware.SensorEvent;
import android.os.SystemProperties;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import jp.co.welrirel.android.cameraaimanager.AILog;
import jp.co.welrirel.android.cameraaimanager.FramingInfo;
import jp.co.welrirel.android.cameraaimanager.Trigger;
import jp.co.welrirel.android.cameraaimanager.aicontrol.CoolViewList;
import jp.co.welrirel.android.cameraaimanager.aicontrol.FrameScore;
import jp.co.welrirel.android.cameraaimanager.aicontrol.HashInfo;
import jp.co.welrirel.android.cameraaimanager.aicontrol.IEngineListener;
import jp.co.welrirel.android.cameraaimanager.aicontrol.ObjectList;
import jp.co.welrirel.android.cameraaimanager.aicontrol.SceneList;
import jp.co.welrirel.android.cameraaimanager.aifunction.shutter.TriggerHolder;
import jp.co.welrirel.android.cameraaimanager.data.AIResult;
import jp.co.welrirel.android.cameraaimanager.data.StatisticalData;
import jp.co.welrirel.android.nnengine.EngineResult;

public class ManagerLogger implements IEngineListener, TriggerHolder.ITriggerObserver {
    private static final String TAG = ManagerLogger.class.getSimpleName();
    private Context mContext;
    private AIResult mAIResult;
    private StatisticalData mStatisticalData;
    private TriggerHolder mTriggerHolder;
    /**
     * Base time for the elapsed-seconds column of each line.
     */
    private long mStartTime = 0;
    /**
     * Construction time in yyyyMMdd_HHmmss form. LogUtil.fileOutput builds the file name from it,
     * so each instance writes its own file.
     */
    private String mFilename;
    /**
     * Shutter trigger id last seen by outputLog. Starting at -1 means any other id from the holder
     * counts as new on the first output.
     */
    private int mLastTriggerId = -1;
    private List<EngineResult.DetectionBox> mCoolViewList = null;
    private float mCVFFrameScore = 0;
    private boolean mUserTrigger = false;
    private SensorEvent mSensorEvent = null;

    private static final int TARGET_NONE = 0;
    private static final int TARGET_LOG = 1;
    private static final int TARGET_FILE = 2;
    private static final String SEPARATION_LOG = ", "; // @@ for debug @@
    private static final String SEPARATION_FILE = ","; // @@ for debug @@

    /**
     * Milliseconds between output lines; the timer starts with no initial delay.
     */
    private static final long OUTPUT_PERIOD = 333; // @@ for debug @@
    Timer mTimer = new Timer();

    public ManagerLogger(Context context, TriggerHolder holder) {
        mContext = context;
        mAIResult = new AIResult(context);
        mStatisticalData = new StatisticalData();
        mFilename = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        mStartTime = System.currentTimeMillis();
        mTriggerHolder = holder;
        mTriggerHolder.registerObserver(this);
        mTimer.schedule(new OutputTimer(), 0, OUTPUT_PERIOD);
    }

    /**
     * Resets the values that must appear in only one line: cool-view results and the user shutter
     * flag.
     */
    private void clearLogData() {
        mCoolViewList = null;
        mCVFFrameScore = 0;
        mUserTrigger = false;
    }

    @Override
    public void finish() {
        mTriggerHolder.unregisterObserver(this);
        // Cancels the timer; a run already in progress may still finish.
        mTimer.cancel();
    }

    @Override
    public synchronized void onCoolViewFound(CoolViewList createList) {
        AILog.d(TAG, "onCoolViewFound() start coolView=" + createList);
        mCoolViewList = createList.getList();
        mCVFFrameScore = createList.getFrameScore();
        AILog.v(TAG, "onCoolViewFound() end");
    }

    @Override
    public void onDetected(ObjectList objectList) {
        AILog.d(TAG, "onDetected() start:" + objectList);
        mAIResult.setObjectList(objectList);
        AILog.v(TAG, "onDetected() end");
    }

    @Override
    public void onFrameScoreCalculated(FrameScore frameScore) {
        AILog.v(TAG, "onFrameScoreCalculated() start frameScore=" + frameScore);
        mAIResult.setFrameScore(frameScore);
        // Each score is also added to the statistics whose last data scoreToString logs.
        mStatisticalData.addData(frameScore.getScore());
        AILog.v(TAG, "onFrameScoreCalculated() end");
    }

    @Override
    public void onHashCalculated(HashInfo hashInfo) {
        AILog.v(TAG, "onHashCalculated() start hash=" + hashInfo);
        mAIResult.setHashInfo(hashInfo);
        AILog.v(TAG, "onHashCalculated() end");
    }

    @Override
    public void onSceneChanged(SceneList sceneList) {
        AILog.v(TAG, "onSceneChanged() start scene=" + sceneList);
        mAIResult.setSceneList(sceneList);
        AILog.v(TAG, "onSceneChanged() end");
    }

    // @@ for debug @@
    public class OutputTimer extends TimerTask {
        @Override
        public void run() {
            // An uncaught exception in a TimerTask cancels the whole Timer, so catching here keeps
            // later lines coming.
            try {
                outputLog();
            } catch (Exception e) {
                AILog.w(TAG, "outputLog()", e);
            }
        }
    }

    public synchronized void outputLog() {
        // The cameraai.debug.log system property picks the target on every tick and defaults to
        // file. 0 skips output, 1 logs with ', ', and 2 appends to the file with ','. Any other
        // value builds the line with ', ' but writes nothing, though the one-shot data is still
        // cleared.
        int targetFlag = SystemProperties.getInt("cameraai.debug.log", TARGET_FILE);
        if (targetFlag == TARGET_NONE) {
            return;
        }

        String sep = SEPARATION_LOG; // @@ for debug @@
        if (targetFlag == TARGET_FILE) {
            sep = SEPARATION_FILE; // @@ for debug @@
        }

        AILog.d(TAG, "outputLog AIResult=" + mAIResult);
        String sceneStr = LogUtil.sceneListToString(mAIResult.getSceneList(), sep);
        String objStr = LogUtil.objectListToString(mAIResult.getObjectList(), sep);
        String scoreStr = LogUtil.scoreToString(mAIResult.getFrameScore(), mStatisticalData, sep);

        String cvfStr = null;

        // Cool-view data is reported only in the first line after the holder's last shutter
        // trigger id changes; otherwise three empty fields keep the columns. Without FramingInfo,
        // the null angle makes cvfToString produce empty fields too.
        if (mLastTriggerId != mTriggerHolder.getLastShutterTriggerId()) {
            mLastTriggerId = mTriggerHolder.getLastShutterTriggerId();

            FramingInfo framingInfo = mTriggerHolder.getFramingInfo(mLastTriggerId);
            if (framingInfo != null) {
                Float correctionAngle = framingInfo.getCorrectionAngle();
                cvfStr = LogUtil.cvfToString(mCVFFrameScore, mCoolViewList, correctionAngle, sep);
            } else {
                cvfStr = LogUtil.cvfToString(mCVFFrameScore, mCoolViewList, null, sep);
            }
        } else {
            cvfStr = LogUtil.cvfToString(null, null, null, sep);
        }

        String focusStr = LogUtil.triggerToString(mTriggerHolder
                .getLastTrigger(1), sep);
        String cameraStr = LogUtil.triggerToString(mTriggerHolder
                .getLastTrigger(2), sep);
        String senStr = LogUtil.sensorEventToString(mSensorEvent, sep);
        String settingStr = LogUtil.settingInfoToString(mContext, sep);

        String shutTrg = LogUtil.booleanToString(mUserTrigger);

        long now = Calendar.getInstance().getTimeInMillis();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS");
        // Seconds since construction with millisecond precision, e.g. 1500 ms gives '1.500'.
        String time = String.format(Locale.US, "%.3f", (now - mStartTime) / 1000f);
        // Column order: wall-clock time, elapsed time, scenes, objects, getLastTrigger(1) result,
        // score, getLastTrigger(2) result, settings, user shutter flag, sensor, cool view.
        String aiData = LogUtil.connectString(sep, sdf.format(now), time, sceneStr, objStr,
                focusStr, scoreStr, cameraStr, settingStr, shutTrg, senStr, cvfStr);

        switch (targetFlag) {
        case TARGET_LOG:
            AILog.d(TAG, aiData);
            break;

        case TARGET_FILE:
            LogUtil.fileOutput(mContext, mFilename, aiData);
        }

        // Runs after every output, so a cool view or user shutter is not repeated in later lines.
        clearLogData();
    }

    public synchronized void setUserShutterTrigger() {
        // Shows as 1 in the next output line only, then clearLogData resets it.
        mUserTrigger = true;
    }

    @Override
    public String toString() {
        return TAG;
    }

    @Override
    public void update(Trigger trigger) {
        // Trigger notifications are only traced; outputLog polls the holder instead.
        AILog.v(TAG, "update() start trigger=" + trigger);
        AILog.v(TAG, "update() end");
    }
}

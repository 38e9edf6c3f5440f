/*
 * Decides whether an AI shutter trigger may fire: it vetoes the passed Trigger or lets it through,
 * and records state when it passes. checkGuard first rejects a trigger in three cases: while a
 * shutter request is pending, within 1 s of the last shutter, or when blur suppression is
 * supported but not applied. It then applies a per-source guard: a 10 s normal guard for
 * frame-score, object and sensor triggers, and a 3 s smile guard for smile triggers. An accepted
 * trigger saves its scores and target ids, gets an id, and leaves a request pending until
 * setShutterResult is called. Watcher threads poll the volatile timestamps without the lock and
 * reset each guard once it lapses; every write happens inside this object's synchronized methods
 * or block.
 */
package jp.co.welrirel.android.cameraaimanager.aifunction.shutter;

import android.os.SystemProperties;

import java.util.Locale;

import jp.co.welrirel.android.cameraaimanager.AILog;
import jp.co.welrirel.android.cameraaimanager.CameraData;
import jp.co.welrirel.android.cameraaimanager.DeviceInfo;
import jp.co.welrirel.android.cameraaimanager.Trigger;
import jp.co.welrirel.android.cameraaimanager.aicontrol.FrameScore;
import jp.co.welrirel.android.cameraaimanager.aicontrol.ObjectInfoEx;
import jp.co.welrirel.android.cameraaimanager.aicontrol.ObjectList;
import jp.co.welrirel.android.cameraaimanager.data.AIResult;
import jp.co.welrirel.android.cameraaimanager.debug.DebugWindow;
import jp.co.welrirel.android.cameraaimanager.definition.Features;

public class ShutterGuardChecker {

    private static final String TAG = ShutterGuardChecker.class.getSimpleName();

    // normalガード時間(ms)
    private static final long GUARD_TIME_NORMAL = 10*1000;

    // 絶対ガード時間(ms)
    private static final long GUARD_TIME_ABSOLUTE = 1000;

    // スマイルガード時間(ms)
    private static final long GUARD_TIME_SMILE = 3*1000;

    // normal guard 監視スレッド名
    private static final String NORMAL_GUARD_WATCH_THREAD_NAME = "NormalGuardWatch";

    // smile guard 監視スレッド名
    private static final String SMILE_GUARD_WATCH_THREAD_NAME = "SmileGuardWatch";

    /**
     * Length of the normal guard, counted from mNormalGuardLastUpdate. saveShutterData sets it
     * back to 10 s, extendNormalGuard and shortenNormalGuard change it, and initNormalGuard resets
     * it. It is volatile because the watcher thread reads it without the lock.
     */
    private volatile long mNormalGuardTime = GUARD_TIME_NORMAL;
    /**
     * Holds milliseconds, not seconds: the shortening already applied since the last full reset,
     * so repeated shorten calls subtract only the extra amount.
     */
    private long mShortenSec = 0;
    /**
     * 0 means no normal guard, because now minus 0 is far larger than any guard time; for example,
     * with an update at 5000 and a 10000 ms guard, a check at 12000 is guarded and a check at
     * 16000 is not.
     */
    private volatile long mNormalGuardLastUpdate = 0;
    private TargetIdManager mTargetIdManager = new TargetIdManager();
    /**
     * Frame score saved at the last accepted shutter; while the normal guard runs, a frame-score
     * trigger must beat this baseline.
     */
    private float mFrameScore = 0F;

    /**
     * Best smile score saved at the last accepted shutter; the baseline for smile triggers during
     * the 3 s smile guard.
     */
    private float mSmileScore = 0F;
    private volatile long mSmileGuardLastUpdate = 0;

    /**
     * Time of the last shutter, set when a trigger is accepted and again when setShutterResult
     * reports success; every check treats the following 1 s as the absolute guard.
     */
    private volatile long mLastShutterTime = 0;

    private NormalGuardWatchThread mNormalGuardWatchThread = null;
    private SmileGuardWatchThread mSmileGuardWatchThread = null;

    /**
     * Starts at -1 so the first id handed out by setTriggerId is 0, and later ids go 1, 2 and so
     * on.
     */
    private int mTriggerId = -1;
    /**
     * Set by setTriggerId and cleared only by setShutterResult; while it is set, checkGuard
     * rejects every trigger with cause -3.
     */
    private boolean mShutterRequestingFlag = false;

    /**
     * Polls every 100 ms until both the normal guard and the absolute guard have lapsed, then
     * resets the normal guard or hands over to a fresh watcher.
     */
    private class NormalGuardWatchThread extends Thread {
        private static final long SLEEP_TIME = 100;

        NormalGuardWatchThread(String name) {
            super(name);
        }

        @Override
        public void run() {
            AILog.d(TAG, "NormalGuardWatchThread start");

            boolean isDebugWindow = SystemProperties.getBoolean("cameraai.debug.debugwindow", false);

            if (DeviceInfo.isDebug() && isDebugWindow) {
                DebugWindow.getInstance().updateLogViewNormalGuard(true);
            }

            boolean interrupted = false;
            try {
                while (true) {
                    if (System.currentTimeMillis() - mNormalGuardLastUpdate < mNormalGuardTime
                            || System.currentTimeMillis() - mLastShutterTime < GUARD_TIME_ABSOLUTE) {
                        sleep(SLEEP_TIME);
                    } else {
                        break;
                    }
                }
            } catch (InterruptedException e) {
                interrupted = true;
                e.printStackTrace();
            }

            // Also reached on interrupt, so an interrupted watcher still resets the guard. A
            // shutter saved after the loop ended is left to a new watcher instead.
            synchronized (ShutterGuardChecker.this) {
                // The reference is cleared first because this thread is still alive here;
                // otherwise startNormalGuardWatch would see a live watcher and return without
                // starting a new one.
                mNormalGuardWatchThread = null;
                if (!interrupted && (System.currentTimeMillis() - mNormalGuardLastUpdate < mNormalGuardTime
                        || System.currentTimeMillis() - mLastShutterTime < GUARD_TIME_ABSOLUTE)) {
                    startNormalGuardWatch();
                } else {
                    initNormalGuard();
                }
            }

            if (DeviceInfo.isDebug() && isDebugWindow) {
                DebugWindow.getInstance().updateLogViewNormalGuard(false);
            }
        }
    }

    /**
     * Polls until the smile guard and the absolute guard have both lapsed, then clears the smile
     * baseline. Its reference is never nulled; startSmileGuardWatch replaces it once isAlive is
     * false.
     */
    private class SmileGuardWatchThread extends Thread {
        private static final long SLEEP_TIME = 100;

        SmileGuardWatchThread(String name) {
            super(name);
        }

        @Override
        public void run() {
            AILog.d(TAG, "SmileGuardWatchThread start");


            boolean isDebugWindow = SystemProperties.getBoolean("cameraai.debug.debugwindow", false);

            if (DeviceInfo.isDebug() && isDebugWindow) {
                DebugWindow.getInstance().updateLogViewSmileGuard(true);
            }

            try {
                while (true) {
                    if (System.currentTimeMillis() - mSmileGuardLastUpdate < GUARD_TIME_SMILE
                            || System.currentTimeMillis() - mLastShutterTime < GUARD_TIME_ABSOLUTE) {
                        sleep(SLEEP_TIME);
                    } else {
                        break;
                    }
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // Runs after an interrupt as well, so an interrupted smile watcher still clears the
            // smile state.
            initSmileGuard();

            if (DeviceInfo.isDebug() && isDebugWindow) {
                DebugWindow.getInstance().updateLogViewSmileGuard(false);
            }
        }
    }

    /**
     * The three early exits run in a fixed order, so a trigger that fails several checks reports
     * the first one: pending request (-3), then absolute guard (-2), then blur suppression (-4). A
     * trigger that survives them is judged by its source, and only a trigger still marked to
     * shutter afterwards is recorded.
     */
    public synchronized void checkGuard(AIResult result, Trigger trigger) {
        AILog.d(TAG, "checkGuard() start trigger=" + trigger);

        if (mShutterRequestingFlag) {
            // シャッター要求中
            trigger.setShutter(false);
            trigger.setCause(-3);
            AILog.d(TAG, "checkGuard() end trigger=" + trigger);
            return;
        }

        if (System.currentTimeMillis() - mLastShutterTime < GUARD_TIME_ABSOLUTE) {
            // 絶対ガード
            trigger.setShutter(false);
            trigger.setCause(-2);
            AILog.d(TAG, "checkGuard() end trigger=" + trigger);
            return;
        }

        if (Features.FUNC_MOTION_BLUR_SUPPRESSION_MOVIE.isSupported() && !CameraData.isBlurSuppressed()) {
            // ブレ画像抑止機能が有効なのにブレ画像抑止がかかっていない
            trigger.setShutter(false);
            trigger.setCause(-4);
            AILog.d(TAG, "checkGuard() end trigger=" + trigger);
            return;
        }

        // Source codes other than 2, 1, 4 and 5 skip every per-source guard and pass with the
        // shutter flag they arrived with.
        switch (trigger.getFrom()) {
        case 2:
            checkNormalGuardFrameScore(result, trigger);
            break;
        case 1:
            checkNormalGuardObject(result, trigger);
            break;
        case 4:
            checkSmileGuard(result, trigger);
            break;
        case 5:
            checkNormalGuardSensor(result, trigger);
            break;

        default:
            break;
        }

        // Data must be saved before the id is set, because setTriggerId raises the pending flag
        // that blocks every later trigger until setShutterResult.
        if (trigger.getShutter()) {
            saveShutterData(result, trigger);
            setTriggerId(trigger);
        }

        AILog.d(TAG, "checkGuard() end trigger=" + trigger);
    }

    // normal guard check frame score
    private void checkNormalGuardFrameScore(AIResult result, Trigger trigger) {
        AILog.d(TAG, "checkNormalGuardFrameScore() start frameScore=" + result.getFrameScore()
                + " trigger=" + trigger);

        // Without a frame score there is nothing to compare, so the trigger is returned unchanged
        // and may still fire.
        if (result.getFrameScore() == null) {
            return;
        }

        FrameScore frameScore = result.getFrameScore();

        // Inside the normal guard, the trigger passes with cause 2 only when isScoreUpShutter
        // accepts it against the saved baseline; otherwise it is vetoed with cause -1.
        if (System.currentTimeMillis() - mNormalGuardLastUpdate < mNormalGuardTime) {
            if (frameScore != null && frameScore.isScoreUpShutter(result, mFrameScore)) {
                trigger.setCause(2);
            } else {
                trigger.setShutter(false);
                trigger.setCause(-1);
            }
        }

        if (trigger.getShutter()) {
            // If the cause is still 1, only the current score is logged; otherwise the log also
            // shows the baseline that the score was compared against.
            if (trigger.getCause() == 1) {
                DebugWindow.getInstance().updateLogView(Trigger.geCauseName(trigger.getCause()) + " "
                        + String.format(Locale.US, "%.2f", frameScore.getScore()));
            } else {
                DebugWindow.getInstance().updateLogView(Trigger.geCauseName(trigger.getCause()) + " "
                        + String.format(Locale.US, "%.2f", frameScore.getScore()) + "<-"
                        + String.format(Locale.US, "%.2f", mFrameScore));
            }
        }

        AILog.d(TAG, "checkNormalGuardFrameScore() end ret=" + trigger);
    }

    // normal guard check object
    private void checkNormalGuardObject(AIResult result, Trigger trigger) {
        AILog.d(TAG, "checkNormalGuardObject() start targetList="
                + result.getObjectList().getTargetList() + " trigger=" + trigger);

        ObjectList targetList = result.getObjectList().getTargetList();

        // Inside the normal guard, an object trigger passes with cause 5 only if the target list
        // holds an id that TargetIdManager has not seen since the last reset.
        if (System.currentTimeMillis() - mNormalGuardLastUpdate < mNormalGuardTime) {
            if (mTargetIdManager.check(targetList.getList())) {
                trigger.setCause(5);
            } else {
                trigger.setShutter(false);
                trigger.setCause(-1);
            }
        }

        if (trigger.getShutter()) {
            ObjectInfoEx targetObject = targetList.getObjectInfoByObjectId(targetList.getLastObjectId(-1));
            DebugWindow.getInstance().updateLogView(Trigger.geCauseName(trigger.getCause()) + " "
                    + targetObject.getName());
        }

        AILog.d(TAG, "checkNormalGuardObject() end ret=" + trigger);
    }

    // normal guard check sensor
    private void checkNormalGuardSensor(AIResult result, Trigger trigger) {
        AILog.d(TAG, "checkNormalGuardSensor() start trigger="
                + trigger);

        // No score or id rule exists for sensor triggers, so the normal guard vetoes every one of
        // them while it runs.
        if (System.currentTimeMillis() - mNormalGuardLastUpdate < mNormalGuardTime) {
            trigger.setShutter(false);
            trigger.setCause(-1);
        }

        if (trigger.getShutter()) {
            DebugWindow.getInstance().updateLogView(Trigger.geCauseName(trigger.getCause()));
        }

        AILog.d(TAG, "checkNormalGuardSensor() end ret=" + trigger);
    }

    // SmileGuard check
    private void checkSmileGuard(AIResult result, Trigger trigger) {
        AILog.d(TAG, "checkSmileGuard() start trigger=" + trigger);

        ObjectInfoEx maxSmileObject = result.getObjectList().getTargetList().getMaxSmileObject();

        // When no target has a smile score, the trigger is returned unchanged.
        if (maxSmileObject == null) {
            return;
        }

        float smileScore = maxSmileObject.getSmileScore();

        AILog.d(TAG, "checkSmileGuard() smile=" + smileScore);

        // Inside the 3 s smile guard, the trigger passes with cause 8 only if the best smile beats
        // the saved smile baseline.
        if (System.currentTimeMillis() - mSmileGuardLastUpdate < GUARD_TIME_SMILE) {
            if (maxSmileObject.isScoreUpSmile(mSmileScore)) {
                trigger.setCause(8);
            } else {
                trigger.setShutter(false);
                trigger.setCause(-1);
            }
        }

        if (trigger.getShutter()) {
            // If the cause is still 7, only the current smile is logged; otherwise the log also
            // shows the baseline it was compared against.
            if (trigger.getCause() == 7) {
                DebugWindow.getInstance().updateLogView(Trigger.geCauseName(trigger.getCause()) + " "
                        + String.format(Locale.US, "%.2f", smileScore));
            } else {
                DebugWindow.getInstance().updateLogView(Trigger.geCauseName(trigger.getCause()) + " "
                        + String.format(Locale.US, "%.2f", smileScore) + "<-"
                        + String.format(Locale.US, "%.2f", mSmileScore));
            }
        }

        AILog.d(TAG, "checkSmileGuard() end ret=" + trigger);
    }

    // 撮影実行時データを保存
    private void saveShutterData(AIResult result, Trigger trigger) {
        AILog.d(TAG, "saveShutterData() start");

        FrameScore frameScore = result.getFrameScore();
        if (frameScore != null) {
            // A frame-score trigger always replaces the baseline. Other sources replace it only
            // with a higher score that isShutter accepts, so the baseline never drops for them.
            if (trigger.getFrom() == 2
                    || frameScore.getScore() > mFrameScore && frameScore.isShutter(result)) {
                AILog.d(TAG, "saveShutterData() frameScore=" + frameScore + " <- " + mFrameScore);
                mFrameScore = frameScore.getScore();
            }
        }

        // A frame-score trigger can come before the first object list.
        ObjectList objectList = result.getObjectList();
        ObjectInfoEx maxSmileObject = objectList == null ? null : objectList.getTargetList().getMaxSmileObject();

        if (maxSmileObject != null) {
            // A smile trigger always saves its smile and restarts the 3 s window; other sources do
            // so only for a higher score that isSmile accepts.
            if (trigger.getFrom() == 4 ||
                    maxSmileObject.isSmile() && maxSmileObject.getSmileScore() > mSmileScore) {
                AILog.d(TAG, "saveShutterData() smileScore=" + maxSmileObject.getSmileScore() + " <- " + mSmileScore);
                mSmileScore = maxSmileObject.getSmileScore();
                mSmileGuardLastUpdate = System.currentTimeMillis();
                startSmileGuardWatch();
            }
        }

        if (objectList != null) {
            mTargetIdManager.add(objectList.getTargetList().getList());
        }

        // Every accepted trigger restarts a full 10 s normal guard and the 1 s absolute guard,
        // whatever its source. mShortenSec is kept, so an earlier shortening still counts against
        // later shorten calls.
        mNormalGuardLastUpdate = System.currentTimeMillis();
        mNormalGuardTime = GUARD_TIME_NORMAL;
        mLastShutterTime = System.currentTimeMillis();
        startNormalGuardWatch();
    }

    /**
     * The id goes to the Trigger and also to mTriggerId, which getTriggerId returns.
     */
    private void setTriggerId(Trigger trigger) {
        mTriggerId++;
        trigger.setId(mTriggerId);
        mShutterRequestingFlag = true;
    }

    // guard完了を監視するスレッドを開始する
    private void startNormalGuardWatch() {

        // Callers hold the lock, so at most one watcher is started. A live watcher is left alone,
        // because it re-reads the volatile timestamps on every poll.
        if (mNormalGuardWatchThread == null) {
            mNormalGuardWatchThread = new NormalGuardWatchThread(NORMAL_GUARD_WATCH_THREAD_NAME);
        } else if (!mNormalGuardWatchThread.isAlive()) {
            mNormalGuardWatchThread = new NormalGuardWatchThread(NORMAL_GUARD_WATCH_THREAD_NAME);
        } else {
            return;
        }
        mNormalGuardWatchThread.start();
    }

    // guard完了を監視するスレッドを開始する
    private void startSmileGuardWatch() {
        AILog.d(TAG, "startSmileGuardWatch() start");

        if (mSmileGuardWatchThread == null) {
            mSmileGuardWatchThread = new SmileGuardWatchThread(SMILE_GUARD_WATCH_THREAD_NAME);
        } else if (!mSmileGuardWatchThread.isAlive()) {
            mSmileGuardWatchThread = new SmileGuardWatchThread(SMILE_GUARD_WATCH_THREAD_NAME);
        } else {
            AILog.d(TAG, "SmileGuardWatchThread is Alive");
            return;
        }
        mSmileGuardWatchThread.start();
    }

    // normal guard延長
    public synchronized void extendNormalGuard() {
        AILog.d(TAG, "extendNormalGuard() start guardTime=" + mNormalGuardTime);

        // Makes the guard end 10 s from now. For example, with an update at 4000 and now at 7000,
        // the guard time becomes 13000 and ends at 17000. With no guard (update 0), the guard time
        // becomes now + 10000, which starts a 10 s guard.
        mNormalGuardTime = System.currentTimeMillis() - mNormalGuardLastUpdate + GUARD_TIME_NORMAL;
        startNormalGuardWatch();

        AILog.d(TAG, "extendNormalGuard() end guardTime=" + mNormalGuardTime + " realGuardTime="
                + (mNormalGuardLastUpdate + mNormalGuardTime - System.currentTimeMillis()));
    }

    // normal guard解除
    public synchronized void initNormalGuard() {
        AILog.d(TAG, "initNormalGuard()");

        // Within 1 s of a shutter, only the guard length drops to 1 s and the scores and ids are
        // kept; the running watcher calls this again once that second has passed.
        if (System.currentTimeMillis() - mLastShutterTime < GUARD_TIME_ABSOLUTE) {
            mNormalGuardTime = GUARD_TIME_ABSOLUTE;
            AILog.d(TAG, "absolute guard now");
        } else {
            mNormalGuardTime = GUARD_TIME_NORMAL;
            mShortenSec = 0;
            mNormalGuardLastUpdate = 0;
            mTargetIdManager.clear();
            mFrameScore = 0;
            DebugWindow.getInstance().updateLogView("ガード：解除");
        }
    }

    // SmileGuard解除
    public synchronized void initSmileGuard() {
        AILog.d(TAG, "initSmileGuard()");

        mSmileScore = 0F;
        mSmileGuardLastUpdate = 0;
    }

    // normal guardを指定秒数分短縮する
    public synchronized void shortenNormalGuard(float sec) {
        AILog.d(TAG, "shortenNormalGuard() start sec=" + String.format(Locale.US, "%.2f", sec)
                + " guardTime=" + mNormalGuardTime);

        // Example: from 10000 ms, shortening by 2 s gives 8000 and stores 2000. A later call with
        // 3 s subtracts only the extra 1000, giving 7000. A later call with 1 s changes nothing.
        long shortenMillis = (long) (sec * 1000);
        if (mShortenSec < shortenMillis) {
            mNormalGuardTime -= shortenMillis - mShortenSec;
            mShortenSec = shortenMillis;
        }

        AILog.d(TAG, "shortenNormalGuard() end guardTime=" + mNormalGuardTime + " realGuardTime="
                + (mNormalGuardLastUpdate + mNormalGuardTime - System.currentTimeMillis()));
    }

    public synchronized void setShutterResult(boolean isShutter, int triggerId) {
        AILog.d(TAG, "setShutterResult() start shutter=" + isShutter + " id=" + triggerId
                + " mTriggerId=" + mTriggerId);

        // A failed shutter drops the normal guard at once. A successful one restarts the absolute
        // guard from the actual shutter time. In both cases new triggers are allowed again.
        if (!isShutter) {
            initNormalGuard();
        } else {
            mLastShutterTime = System.currentTimeMillis();
        }

        mShutterRequestingFlag = false;
    }

    public int getTriggerId() {
        return mTriggerId;
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("[NormalGuard:");
        sb.append(" LastUpdate=" + mNormalGuardLastUpdate);
        sb.append(" score=" + mFrameScore);
        sb.append(" objectId=" + mTargetIdManager);
        sb.append(" SmileGuard:");
        sb.append(" LastUpdate=" + mSmileGuardLastUpdate);
        sb.append(" smile=" + mSmileScore);
        sb.append("]");

        return sb.toString();
    }
}

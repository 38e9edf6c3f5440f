/*
 * Retries until the face library becomes usable, using a retry budget kept in shared preferences
 * so that it survives process restarts. A start with an intent sets the budget from the launch
 * type. A start with a null intent spends one retry. Each start that does not finish schedules a
 * check 5 seconds later. If the library is ready by then, the service stops. If not, the process
 * is killed, and the START_STICKY return value asks the system to recreate the service with a null
 * intent. A stored count of zero or less, including DOWNLOADED, ends the loop.
 */
package jp.co.welrirel.android.cameraaimanager.facelib;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;

import jp.co.welrirel.android.cameraaimanager.AILog;
import jp.co.welrirel.android.cameraaimanager.StaticHandler;

/** 顔ライブラリダウンロードクラス */
public class FaceLibDownloadService extends Service {
    /** DEBUG TAG */
    private static final String TAG = FaceLibDownloadService.class.getSimpleName();

    public static final String KEY_LAUNCH_TYPE = "LAUNCH_TYPE";
    private static final String KEY_COUNT = "count";

    public static final String INTENT_LIB_DL = "jp.co.welrirel.android.cameraai.LIB_DL";

    /** リトライ時間 5sec */
    private final static long WAIT_TIME_MILLIS = 5000;

    public static final int NONE = 0;
    public static final int BOOT_COMPLETED = 1;
    public static final int OTHER = 2;

    /**
     * Retry budgets written to the count: a boot launch gets 30 restarts and any other launch at
     * least 10.
     */
    public static final int BOOT_COMPLETED_RETRY = 30;
    public static final int OTHER_RETRY = 10;
    /**
     * Marks a finished download and is also the default when no count is stored, so a first run
     * reads -1.
     */
    public static final int DOWNLOADED = -1;

    private static final String PREF_NAME = "preference";

    private FaceLibraryDownloader mFaceLibDL;

    /**
     * Used only to post the delayed readiness check.
     */
    private Handler mHandler = new StaticHandler();

    @Override
    public IBinder onBind(Intent intent) {
        AILog.d(TAG, "onBind start");
        return null;
    }

    @Override
    public void onCreate() {
        AILog.d(TAG, "onCreate() start");
        super.onCreate();
        mFaceLibDL = new FaceLibraryDownloader(getApplicationContext());
    }
    @Override
    public void onDestroy(){
        AILog.d(TAG, "onDestroy start");
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent startIntent, int flags, int startId) {

        AILog.d(TAG, "onStartCommand() start intent=" + startIntent);

        final Context context = getApplicationContext();

        startForeground(0, null);

        // Read before branching: the intent branch compares it with OTHER_RETRY, and the
        // null-intent branch uses it to decide whether to continue.
        int retryCount = getCount(context);
        if(startIntent != null) {
            // 正常フロー

            // ライブラリがダウンロード済み
            if(mFaceLibDL.faceDetectorPrepare()) {
                setCount(context, DOWNLOADED);
                stopSelf();
                return START_NOT_STICKY;
            }
            // A missing extra gives NONE, which the default case handles the same way as OTHER.
            int launchType = startIntent.getExtras().getInt(KEY_LAUNCH_TYPE, NONE);
            AILog.i(TAG, "launchType=" + launchType);
            switch(launchType) {
            case BOOT_COMPLETED:
                setCount(context, BOOT_COMPLETED_RETRY);
                break;
            case OTHER:
            default:
                // Only raises the budget. A stored 25 from a boot launch stays 25. A stored -1 or
                // 3 becomes 10.
                if(retryCount < OTHER_RETRY) {
                    setCount(context, OTHER_RETRY);
                }
            }
        } else {
            // 5sec後に再度起動されたとき

            AILog.i(TAG, "retryCount=" + retryCount);
            // Example: a count of 1 passes here and is decremented to 0. After the next kill and
            // restart, it reads 0 and the service stops.
            if(retryCount <= 0) {
                stopSelf(); // Intentが来ていないときは明示的にstopする
                return START_NOT_STICKY;
            }

            // ライブラリがダウンロード済み
            if(mFaceLibDL.faceDetectorPrepare()) {
                setCount(context, DOWNLOADED);
                stopSelf();
                return START_NOT_STICKY;
            }
            decreaseCount(context);
        }
        // retryCount > 0のとき、5sec後に再度起動と再チェック

        checkFaceAndFinish(context);
        // Sticky so that the system recreates the service after the delayed check kills the
        // process; that restart arrives with a null intent.
        return START_STICKY;
    }

    private int decreaseCount(Context context) {
        AILog.d(TAG, "decreaseCount start");
        SharedPreferences pref = getPreferences(context);
        // A missing key reads as DOWNLOADED, so decrementing without a stored count yields -2.
        final int count = pref.getInt(KEY_COUNT, DOWNLOADED) - 1;
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt(KEY_COUNT, count);
        // apply() updates the in-memory preferences at once and writes to disk in the background.
        editor.apply();
        AILog.d(TAG, "decreaseCount end count=" + count);
        return count;
    }

    private void setCount(Context context, int count) {
        AILog.d(TAG, "setCount start count=" + count);
        SharedPreferences pref = getPreferences(context);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt(KEY_COUNT, count);
        editor.apply();
    }

    private int getCount(Context context) {
        return getPreferences(context).getInt(KEY_COUNT, DOWNLOADED);
    }

    private SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    private void checkFaceAndFinish(final Context context) {
        AILog.d(TAG, "checkFaceAndFinish start");
        mHandler.postDelayed(new Runnable() { // 5sec後に再度チェック

            @Override
            public void run() {
                // Runs on the handler 5 seconds after each start that did not finish. The process
                // is killed only when the library is still not ready.
                if(mFaceLibDL.faceDetectorPrepare()) {
                    setCount(context, DOWNLOADED);
                    stopSelf();
                } else {
                    // まだプロセスをKillして再起動
                    android.os.Process.killProcess(android.os.Process.myPid());
                }
            }
        }, WAIT_TIME_MILLIS);
    }
}

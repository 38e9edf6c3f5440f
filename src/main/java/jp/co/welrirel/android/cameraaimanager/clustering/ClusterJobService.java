/*
 * Runs clustering as a scheduled job. onStartJob initialises and starts the camera AI manager on a
 * worker thread, starts clustering only when start returns 1, and then reports the job finished
 * without a reschedule. onStopJob stops and releases the manager if the worker has already
 * obtained it.
 */
package jp.co.welrirel.android.cameraaimanager.clustering;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.media.ImageReader;

import jp.co.welrirel.android.cameraaimanager.AILog;
import jp.co.welrirel.android.cameraaimanager.CameraAIManager;

/**
 * クラスタリング実行JobService
 */
public class ClusterJobService extends JobService {

    private static final String TAG = ClusterJobService.class.getSimpleName();

    private CameraAIManager mCameraAIManager;

    /**
     * The reader returned by initialize decides whether onStartJob goes on to start the manager; a
     * null reader skips it.
     */
    private ImageReader initAIManager() {
        mCameraAIManager = CameraAIManager.getInstance();
        ImageReader reader = mCameraAIManager.initialize(getApplication(), getApplicationContext());
        mCameraAIManager.registerPreviewRotation(90);
        return reader;
    }

    private int startAIManager() {
        int ret = mCameraAIManager.start(6, null);
        return ret;
    }

    @Override
    public boolean onStartJob(final JobParameters params) {
        AILog.d(TAG, "onStartJob start()");

        // The work runs on a new thread because onStartJob is called on the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                ImageReader reader = initAIManager();
                if (null != reader) {
                    if (1 == startAIManager()) {
                        mCameraAIManager.startClustering();
                    }
                }
                // This is reached whether the reader is null, start fails or clustering starts;
                // false asks the system not to reschedule.
                jobFinished(params, false);     // JobService停止
            }
        }).start();

        return true;    // 処理中
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        AILog.d(TAG, "onStopJob() start");
        // mCameraAIManager is set on the worker thread, so it is still null if the job is stopped
        // before that thread reaches initAIManager.
        if (mCameraAIManager != null) {
            mCameraAIManager.stop();
            mCameraAIManager.release();
        }
        return false;   // 再スケジューリングしない
    }
}

/*
 * Starts the face library download service when a broadcast arrives and the library is not yet
 * usable. If the library is ready, it does nothing. The launch intent names the service class
 * explicitly and carries a launch type: BOOT_COMPLETED for the boot action, OTHER for anything
 * else. If the service cannot start, the failure is logged and dropped.
 */
package jp.co.welrirel.android.cameraaimanager.facelib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import jp.co.welrirel.android.cameraaimanager.AILog;

/** 顔ライブラリのダウンロードを行うServiceを起動するReceiver */
public class FaceLibDownloadReceiver extends BroadcastReceiver {
    private static final String TAG = FaceLibDownloadReceiver.class.getSimpleName();

    private static final String BOOT_COMPLETED = "android.intent.action.BOOT_COMPLETED";

    @Override
    public void onReceive(Context context, Intent intent){
        AILog.d(TAG, "onReceive() start intent=" + intent);

        // 顔ライブラリが存在しない場合のみFaceLibDownloadServiceを起動する
        FaceLibraryDownloader faceLibDL = new FaceLibraryDownloader(context);
        if(!faceLibDL.faceDetectorPrepare()) {
            AILog.d(TAG, "sendBroadcast INTENT_LIB_DL");
            Intent intentDL = new Intent("jp.co.welrirel.android.cameraai.LIB_DL");
            // Setting the class name makes the intent explicit, so this package's service receives
            // it whatever its action string is.
            intentDL.setClassName(
                    context.getPackageName(),
                    FaceLibDownloadService.class.getName());

            int launchType = FaceLibDownloadService.OTHER;
            // Any action other than boot leaves launchType at OTHER, which gives the service the
            // smaller retry budget.
            switch (intent.getAction()) {
            case BOOT_COMPLETED:
                launchType = FaceLibDownloadService.BOOT_COMPLETED;
                break;
            default:
                break;
            }
            intentDL.putExtra(FaceLibDownloadService.KEY_LAUNCH_TYPE, launchType);

            startDownload(context, intentDL);
        }
    }

    private void startDownload(Context context, Intent intent) {
        try {
            // Any exception from startService is caught, so onReceive always returns normally even
            // when the download service is not started.
            context.startService(intent);
        } catch (Exception e) {
            AILog.d(TAG, "startService() failed");
            e.printStackTrace();
        }
    }
}

/*
 * Reports to bound clients whether the face detection library is usable on the device. Every bind
 * returns the same Stub object. Its isFacelibDownloaded() builds a checker from the application
 * context and passes on its isOperational() result. The other lifecycle callbacks only log and
 * defer to Service.
 */
package jp.co.welrirel.android.cameraaimanager.facelib;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import jp.co.welrirel.android.cameraaimanager.AILog;
import jp.co.welrirel.android.cameraaimanager.IFaceDownloadBindService;

import facedetect.FaceLibChecker;

/**
 * 顔ライブラリのダウンロード状態を返すBindService
 */
public class FaceLibDownloadBindService extends Service {

    private static final String TAG = FaceLibDownloadBindService.class.getSimpleName();

    // インターフェース
    private final IFaceDownloadBindService.Stub mBinder = new IFaceDownloadBindService.Stub() {
        // Required by the interface but empty: the arguments are ignored and nothing is returned
        // or stored.
        @Override
        public void basicTypes(int anInt, long aLong, boolean aBoolean,
                               float aFloat, double aDouble, String aString) {
        }
        // Returns the result of isOperational() on an instance built fresh from the application context on
        // each call. Nothing is kept between calls or binds.
        @Override
        public boolean isFacelibDownloaded() {
            AILog.d(TAG, "isFacelibDownloaded() start");
            Context context = getApplicationContext();
            FaceLibChecker faceDetector = new FaceLibChecker.Builder(context).build();
            if (faceDetector.isOperational()) {
                return true;
            } else {
                return false;
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        AILog.d(TAG, "onBind() start");
        // The same Stub field is handed out on every bind, so all connected clients call into one
        // object.
        return mBinder;
    }

    @Override
    public void onCreate() {
        AILog.d(TAG, "onCreate() start");
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AILog.d(TAG, "onDestroy() start");
    }

    @Override
    public boolean onUnbind(Intent intent) {
        AILog.d(TAG, "onUnbind() start");
        return super.onUnbind(intent);
    }
}

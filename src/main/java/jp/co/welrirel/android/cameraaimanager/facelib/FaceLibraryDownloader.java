package jp.co.welrirel.android.cameraaimanager.facelib;

import android.content.Context;

import jp.co.welrirel.android.cameraaimanager.AILog;

import facedetect.FaceLibChecker;

public class FaceLibraryDownloader {
    public static final String TAG = "FaceLibraryDownloader";

    private Context mContext;

    public FaceLibraryDownloader(Context context) {
        mContext = context;
    }

    /**
     * The result of isOperational() is saved before release() is called on the same instance, so
     * the value returned does not depend on release().
     */
    public static boolean faceDetectorPrepare(Context context){
        AILog.d(TAG, "Face Library Download start");

        FaceLibChecker checker = new FaceLibChecker.Builder(context).build();

        boolean faceExists = true;
        if (!checker.isOperational()) {
            AILog.w(TAG, "(faceDetectorPrepare)Face detector dependencies are not yet available.");
            faceExists = false;
        }

        checker.release();

        AILog.d(TAG, "faceDetectorPrepare() end ret=" + faceExists);
        return faceExists;
    }

    public boolean faceDetectorPrepare(){
        return faceDetectorPrepare(mContext);
    }
}

package jp.co.welrirel.android.cameraaimanager.facelib;

import android.content.Context;

import jp.co.welrirel.android.cameraaimanager.AILog;

import y0.b_2;

public class FaceLibraryDownloader {
    public static final String TAG = "FaceLibraryDownloader";

    private Context mContext;

    public FaceLibraryDownloader(Context context) {
        mContext = context;
    }

    /**
     * The result of c() is saved before a() is called on the same instance, so the value returned
     * does not depend on a().
     */
    public static boolean faceDetectorPrepare(Context context){
        AILog.d(TAG, "Face Library Download start");

        b_2 checker = new b_2.b_3(context).a();

        boolean faceExists = true;
        if (!checker.c()) {
            AILog.w(TAG, "(faceDetectorPrepare)Face detector dependencies are not yet available.");
            faceExists = false;
        }

        checker.a();

        AILog.d(TAG, "faceDetectorPrepare() end ret=" + faceExists);
        return faceExists;
    }

    public boolean faceDetectorPrepare(){
        return faceDetectorPrepare(mContext);
    }
}

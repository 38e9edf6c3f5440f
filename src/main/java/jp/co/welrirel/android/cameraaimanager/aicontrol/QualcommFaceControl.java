/*
 * Singleton face engine built on QualcommFace. initEngine creates the QualcommFace with the
 * inherited context, and releaseEngine releases it and clears the field. processImage returns
 * without output until both the engine and image info exist. It then builds a FaceList from the
 * shared capture result and sensor size, or an empty list if either is missing, and hands it to
 * each registered listener. Bitmap input is rejected.
 */
package jp.co.welrirel.android.cameraaimanager.aicontrol;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.hardware.camera2.CaptureResult;
import android.util.SparseArray;

import jp.co.welrirel.android.cameraaimanager.AILog;
import jp.co.welrirel.android.cameraaimanager.CameraData;
import jp.co.welrirel.android.cameraaimanager.DeviceInfo;
import jp.co.welrirel.android.cameraaimanager.aicontrol.image.ImageInfo;

import facedetect.FaceResult;

/** Face Engine */
public class QualcommFaceControl extends ThunderViewBase {

    /** TAG */
    private static final String TAG = QualcommFaceControl.class.getSimpleName();

    /** instance */
    private static QualcommFaceControl instance = new QualcommFaceControl();

    /**
     * Null before initEngine and after releaseEngine; processImage checks it before doing any
     * work.
     */
    private QualcommFace mQualcommFace = null;

    /** コンストラクタ */
    private QualcommFaceControl() {
        super(TAG);
    }

    /** get instance */
    public static QualcommFaceControl getInstance() {
        // The instance is created eagerly when the class loads, so every caller shares one engine
        // state.
        return instance;
    }

    @Override
    public boolean initEngine() {
        AILog.d(TAG, "initEngine() start");
        mQualcommFace = new QualcommFace(mContext);
        // Always reports success; the context used above is the one held by the base class.
        mQualcommFace.init();
        return true;
    }

    @Override
    public boolean releaseEngine() {
        AILog.d(TAG, "releaseEngine() start");
        // The null check lets releaseEngine be called more than once or before initEngine.
        if (mQualcommFace != null) {
            mQualcommFace.release();
            mQualcommFace = null;
        }
        return true;
    }

    /**
     * recognize preview data.
     * @param imageData byte[]
     */
    @Override
    public void processImage(byte[] imageData) {
        FaceList faceList;
        if (mQualcommFace == null) {
            return;
        }
        // mImageInfo comes from the base class; without it no FaceList is built and listeners are
        // not called.
        if (mImageInfo == null) {
            return;
        }
        CaptureResult cap = CameraData.getFaceCaptureResult();
        Rect sensorSize = DeviceInfo.getCameraSensorSize(mContext, CameraData.getOpenCameraId());
        if (cap == null || sensorSize == null) {
            // Listeners still receive a list, but it is empty, when no capture result or sensor
            // size is available.
            faceList = new FaceList(new SparseArray<FaceResult>(), mImageInfo);
        } else {
            faceList = mQualcommFace.process(cap, sensorSize, mImageInfo);
        }
        for (IEngineListener listener : mEngineListener) {
            // Each listener is called in its own try block, so one that throws does not stop the
            // rest from receiving the list.
            try {
                listener.onFaceDetected(faceList);
            } catch (Exception e) {
                AILog.w(TAG, "detect() listener=" + listener + " :", e);
            }
        }
    }

    @Override
    public boolean needInitialize(ImageInfo imageInfo) {
        // Returns false whatever the image info is.
        return false;
    }

    /**
     * recognize preview data.
     * @param bitmap
     */
    @Override
    public void processBitmap(Bitmap bitmap) throws IllegalAccessException {
        // This engine works only from capture results, so bitmap input always throws.
        throw new IllegalAccessException("Bitmap is not supported!");
    }
}

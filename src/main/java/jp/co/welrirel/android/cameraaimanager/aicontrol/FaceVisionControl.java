/*
 * Singleton that drives the face engine within the ThunderViewBase lifecycle. initEngine picks a
 * real FaceVision detector when the face library is present, or a NullFaceEngine while it requests
 * the download. Each processed frame yields a FaceList that is passed to every registered
 * listener. mImageInfo, mContext and mEngineListener come from the base class, and frames are
 * ignored until both an engine and image info exist. When the image size changes, needInitialize
 * can first send listeners an empty list, as set by the flag passed to start and cleared in stop.
 */
package jp.co.welrirel.android.cameraaimanager.aicontrol;

import android.graphics.Bitmap;
import android.util.SparseArray;

import jp.co.welrirel.android.cameraaimanager.AILog;
import jp.co.welrirel.android.cameraaimanager.aicontrol.image.ImageInfo;

import facedetect.FaceResult;

public class FaceVisionControl extends ThunderViewBase {
    private static final String TAG = "FaceVisionControl";

    /**
     * Created eagerly at class load; the private constructor keeps this the only instance.
     */
    private static FaceVisionControl instance = new FaceVisionControl();
    public static FaceVisionControl getInstance() {
        return instance;
    }

    private IFaceEngine mFaceVision = null;
    private boolean mNeedCallbackWhenReInit = false;

    private FaceVisionControl() {
        super(TAG);
    }

    /**
     * Builds the empty list from an empty SparseArray and notifies listeners on a separate thread
     * named "EMPTY", so the caller does not wait on listener work; a listener that throws is
     * logged and the others are still called.
     */
    public void emptyCallback(ImageInfo imageInfo) {
        AILog.d(TAG, "emptyCallback() start");
        final SparseArray<FaceResult> detectFaces = new SparseArray<>();
        final FaceList emptyFaceList = new FaceList(detectFaces, imageInfo);
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (IEngineListener listener : mEngineListener) {
                    try {
                        listener.onFaceDetected(emptyFaceList);
                    } catch (Exception e) {
                        AILog.w(TAG, "emptyCallback() callback=" + listener + " :", e);
                    }
                }
            }
        }, "EMPTY").start();
    }

    @Override
    public boolean initEngine() {
        AILog.d(TAG, "initEngine() start");
        // The availability check can block for up to three seconds; without the library a
        // NullFaceEngine is used and the download is requested, so a later initEngine can choose
        // FaceVision once the library is present.
        if (FaceVision.isDownloaded(mContext)) {
            mFaceVision = new FaceVision(mContext);
        } else {
            AILog.w(TAG, "Face detector dependencies are not yet available.");
            mFaceVision = new NullFaceEngine();
            FaceVision.requestDownload(mContext);
        }
        return mFaceVision.init();
    }

    @Override
    public boolean needInitialize(ImageInfo imageinfo) {
        // Before any image info is stored there is nothing to compare against, so no
        // reinitialization is requested.
        if (mImageInfo == null) {
            return false;
        }
        if (imageinfo.isSizeChanged(mImageInfo)) {
            // Listeners get an empty FaceList before reinitialization only when start was called
            // with true.
            if (mNeedCallbackWhenReInit) {
                emptyCallback(imageinfo);
            }
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void processBitmap(Bitmap image) {
        if (mFaceVision == null) {
            return;
        }
        if (mImageInfo == null) {
            return;
        }
        final FaceList faces = mFaceVision.processBitmap(image, mImageInfo);
        // Every listener receives the same FaceList instance; one that throws does not stop the
        // rest.
        for (IEngineListener listener : mEngineListener) {
            try {
                listener.onFaceDetected(faces);
            } catch (Exception e) {
                AILog.w(TAG, "detect() callback=" + listener + " :", e);
            }
        }
    }

    @Override
    public void processImage(byte[] frame) {
        if (mFaceVision == null) {
            return;
        }
        if (mImageInfo == null) {
            return;
        }
        final FaceList faces = mFaceVision.processImage(frame, mImageInfo);
        for (IEngineListener listener : mEngineListener) {
            try {
                listener.onFaceDetected(faces);
            } catch (Exception e) {
                AILog.w(TAG, "detect() listener=" + listener + " :", e);
            }
        }
    }

    @Override
    public boolean releaseEngine() {
        AILog.d(TAG, "releaseEngine() start");
        if (mFaceVision != null) {
            mFaceVision.release();
            mFaceVision = null;
        }
        return true;
    }

    public boolean start(boolean isNeedCallbackWhenReInit) {
        AILog.d(TAG, "start() state=" + getState() + " needCallback=" + isNeedCallbackWhenReInit);
        // The flag changes only when the base start succeeds, so a failed start keeps the previous
        // setting.
        boolean result = super.start();
        if (result) {
            mNeedCallbackWhenReInit = isNeedCallbackWhenReInit;
        }
        return result;
    }

    @Override
    public boolean stop() {
        boolean result = super.stop();
        // Clearing the flag on a successful stop means a later restart through the inherited start
        // without arguments sends no empty callbacks.
        if (result) {
            mNeedCallbackWhenReInit = false;
        }
        return result;
    }

}

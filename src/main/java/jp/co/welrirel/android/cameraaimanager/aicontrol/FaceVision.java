/*
 * Runs on-device face detection through FaceLibChecker and reports the results as FaceList
 * objects, once it has checked that the face library is downloaded. isDownloaded binds to a
 * download service, waits briefly for onServiceConnected to store the answer in static state, and
 * then unbinds; requestDownload starts the download service. init builds the detector once, and
 * processBitmap and processImage pass frames along with a rotation code from getRotation. release
 * drops the detector so that init can build it again.
 */
package jp.co.welrirel.android.cameraaimanager.aicontrol;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.SparseArray;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import jp.co.welrirel.android.cameraaimanager.AILog;
import jp.co.welrirel.android.cameraaimanager.IFaceDownloadBindService;
import jp.co.welrirel.android.cameraaimanager.aicontrol.image.ImageInfo;
import jp.co.welrirel.android.cameraaimanager.facelib.FaceLibDownloadService;

import detectframe.DetectInput;
import facedetect.FaceLibChecker;
import facedetect.FaceResult;

public class FaceVision implements IFaceEngine {
    private static final String TAG = "FaceVision";
    private Context mContext = null;
    private FaceLibChecker mFaceDetector = null;

    /**
     * Static state shared by every instance: the latch lets isDownloaded block until the
     * connection callback runs, and sIsDownloaded keeps the last answer received.
     */
    private static CountDownLatch sBindWaiter;
    private static boolean sIsDownloaded = false;
    private static IFaceDownloadBindService sFaceDownloadBindService = null;

    private static ServiceConnection connection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            sFaceDownloadBindService = IFaceDownloadBindService.Stub.asInterface(service);
            // If isFacelibDownloaded throws, the flag keeps its previous value, but countDown
            // still runs so that isDownloaded stops waiting.
            try {
                sIsDownloaded = sFaceDownloadBindService.isFacelibDownloaded();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            sBindWaiter.countDown();

        }

        public void onServiceDisconnected(ComponentName className) {
            sFaceDownloadBindService = null;
            AILog.d(TAG, "onServiceDisconnectedError");
        }
    };

    /**
     * Maps the image rotation in degrees to the detector's rotation code: 0 to 1, 90 to 0, 180 to
     * 3, 270 to 2; any other angle gets 0, the same as 90.
     */
    private int getRotation(ImageInfo imageInfo) {
        int rotation = 0;
        switch (imageInfo.getRotation()) {
            case 0:
                rotation = 1;
                break;
            case 90:
                rotation = 0;
                break;
            case 180:
                rotation = 3;
                break;
            case 270:
                rotation = 2;
                break;
            default:
                rotation = 0;
        }

        return rotation;
    }

    public FaceVision(Context context) {
        this.mContext = context;
    }

    /**
     * Blocks the calling thread for up to 3000 ms; an exception is logged, and the stored flag is
     * returned either way, initially false.
     */
    public static boolean isDownloaded(Context context) {
        AILog.v(TAG, "isDownloaded() start");
        try {
            sBindWaiter = new CountDownLatch(1);
            Intent arg = new Intent(IFaceDownloadBindService.class.getName());
            arg.setPackage(context.getPackageName());
            context.bindService(arg, connection, Context.BIND_AUTO_CREATE);
            // The await result is ignored, so on a timeout the method still unbinds and returns
            // whatever sIsDownloaded holds from an earlier call.
            sBindWaiter.await(3000L, TimeUnit.MILLISECONDS);
            context.unbindService(connection);
        } catch (Exception e) {
            AILog.w(TAG, "isDownloaded()", e);
        }
        return sIsDownloaded;
    }

    public static void requestDownload(Context context) {
        AILog.d(TAG, "requestDownload()");
        // Targets the service by explicit class name within this package; a failure to start it is
        // logged rather than thrown.
        Intent arg = new Intent("jp.co.welrirel.android.cameraai.LIB_DL");
        arg.setClassName(context.getPackageName(), FaceLibDownloadService.class.getName());
        arg.putExtra("LAUNCH_TYPE", 2);
        try {
            context.startService(arg);
        } catch (Exception e) {
            AILog.w(TAG, "requestDownload()", e);
        }
    }

    @Override
    public boolean init() {
        AILog.d(TAG, "init() start");
        // Repeated calls reuse the existing detector; if the builder fails, mFaceDetector stays
        // null and the method returns false.
        if (mFaceDetector != null) {
            return true;
        }
        try {
            FaceLibChecker.Builder opt = new FaceLibChecker.Builder(mContext);
            opt.setTrackingEnabled(true);
            opt.setMode(1);
            opt.setLandmarkType(1);
            opt.setClassificationType(1);
            mFaceDetector = opt.build();
        } catch (Exception e) {
            AILog.w(TAG, "init()", e);
            return false;
        }
        return true;
    }

    @Override
    public boolean isAvailable() {
        // Binds to the service on every call, so this can block for up to three seconds.
        return FaceVision.isDownloaded(mContext);
    }

    @Override
    public FaceList processBitmap(Bitmap image, ImageInfo imageInfo) {
        final ArrayList<FaceInfo> re = new ArrayList<>();
        // Without a successful init, an empty list is returned and no detection runs.
        if (mFaceDetector == null) {
            return new FaceList(re, imageInfo);
        }

        AILog.d(TAG, "detect start");
        final long startDetect = System.currentTimeMillis();

        final int rotation = getRotation(imageInfo);

        final DetectInput detectParam = new DetectInput.Builder().setBitmap(image).setRotation(rotation).build();
        final SparseArray<FaceResult> detectFaces = mFaceDetector.detect(detectParam);

        final FaceList faces = new FaceList(detectFaces, imageInfo);

        AILog.d(TAG, "detect end : processTime=" + (System.currentTimeMillis() - startDetect));
        return faces;
    }

    public FaceList processImage(byte[] frame, ImageInfo imageInfo) {
        final ArrayList<FaceInfo> re = new ArrayList<>();
        if (mFaceDetector == null) {
            return new FaceList(re, imageInfo);
        }

        AILog.d(TAG, "detect start");
        final long startDetect = System.currentTimeMillis();

        int width = imageInfo.getWidth();
        int height = imageInfo.getHeight();
        final int rotation = getRotation(imageInfo);

        // The frame bytes are wrapped without copying and described as NV21 using the width and
        // height from imageInfo.
        final DetectInput detectParam = new DetectInput.Builder().setImageData(ByteBuffer.wrap(frame), width,
                                   height, ImageFormat.NV21).setRotation(rotation).build();
        final SparseArray<FaceResult> detectFaces = mFaceDetector.detect(detectParam);

        final FaceList faces = new FaceList(detectFaces, imageInfo);

        AILog.d(TAG, "detect end : processTime=" + (System.currentTimeMillis() - startDetect));
        return faces;
    }

    @Override
    public boolean release() {
        AILog.d(TAG, "release() start");
        // Setting the detector to null makes later process calls return empty lists and lets init
        // build a new one.
        if (mFaceDetector != null) {
            mFaceDetector.release();
            mFaceDetector = null;
        }
        return true;
    }

    @Override
    public String toString() {
        return TAG;
    }
}

/*
 * Keeps one DifferenceHash behind a single process-wide instance and turns each frame, given as a
 * Bitmap or as a raw byte array, into a HashInfo for every registered engine listener. initEngine
 * must run before frames are processed. Until it has, and again after releaseEngine drops the
 * DifferenceHash, both process methods return without calling any listener. The byte-array path
 * takes its width and height from the inherited image info, so that info must describe the buffer
 * being passed.
 */
package jp.co.welrirel.android.cameraaimanager.aicontrol;

import android.graphics.Bitmap;

import jp.co.welrirel.android.cameraaimanager.AILog;
import jp.co.welrirel.android.cameraaimanager.aicontrol.image.ImageInfo;

public class HashControl extends ThunderViewBase {
    private static final String TAG = HashControl.class.getSimpleName();
    /**
     * Created eagerly when the class loads. The private constructor makes this the only instance.
     */
    private static HashControl instance = new HashControl();

    private DifferenceHash mDifferenceHash = null;

    private HashControl() {
        super(TAG);
    }

    public static HashControl getInstance() {
        return instance;
    }

    @Override
    public boolean initEngine() {
        AILog.d(TAG, "initEngine() start");
        // A repeated initEngine keeps the existing object and calls init() on it instead of
        // allocating a new one.
        if (null == mDifferenceHash) {
            mDifferenceHash = new DifferenceHash();
        } else {
            mDifferenceHash.init();
        }
        return true;
    }

    @Override
    public boolean needInitialize(ImageInfo imageInfo) {
        // Always false, whatever the ImageInfo.
        return false;
    }

    @Override
    public void processBitmap(Bitmap bitmap) {
        if (null != mDifferenceHash) {
            AILog.d(TAG, "detect start");
            long startTime = System.currentTimeMillis();
            HashInfo info = mDifferenceHash.getHashDistance(bitmap);
            AILog.d(TAG, "detect end : processTime=" + (System.currentTimeMillis() - startTime));
            for (IEngineListener callback : mEngineListener) {
                // Each listener has its own try, so one that throws is logged and the rest still
                // receive the same HashInfo.
                try {
                    callback.onHashCalculated(info);
                } catch (Exception e) {
                    AILog.w(TAG, "detect() callback=" + callback + " :", e);
                }
            }
        }
    }
    @Override
    public void processImage(byte[] image) {
        // Read before the null check, so mImageInfo must be non-null whenever this runs, even with
        // no DifferenceHash.
        int width = mImageInfo.getWidth();
        int height = mImageInfo.getHeight();
        if(mDifferenceHash != null) {
            AILog.d(TAG, "detect start");
            long start = System.currentTimeMillis();
            HashInfo info = mDifferenceHash.getHashDistance(image, width, height);
            AILog.d(TAG, "detect end : processTime=" + (System.currentTimeMillis() - start));
            for (IEngineListener listener : mEngineListener) {
                try {
                    listener.onHashCalculated(info);
                } catch (Exception e) {
                    AILog.w(TAG, "detect() listener=" + listener + " :", e);
                }
            }
        }
    }

    @Override
    public boolean releaseEngine() {
        AILog.d(TAG, "releaseEngine() start");
        if (null != mDifferenceHash) {
            // With the reference gone, later process calls do nothing, and the next initEngine
            // allocates a fresh DifferenceHash.
            mDifferenceHash = null;
        }
        AILog.d(TAG, "releaseEngine() end");
        return true;
    }
}

/*
 * Static helpers for loading models and mapping settings. getModelSize reads an asset's byte
 * length, and getModelStream either passes a model stream through or runs its bytes through the
 * native routine o into an in-memory stream. toResizeMode maps engine resize modes onto NNMImage
 * ones. The static initializer loads the native library on first use of the class, before o can
 * run.
 */
package jp.co.welrirel.android.nnmodule;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.os.SystemClock;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import jp.co.welrirel.android.nnengine.EngineFactory;

public class NNMUtils {
    private static final String TAG = NNMUtils.class.getSimpleName();

    static {
        // Runs once, when the class is initialized; if the library cannot be loaded, the class
        // fails to initialize and none of these helpers can be used.
        System.loadLibrary("nnm");
    }

    /**
     * Native routine that reads the first array and fills the second, which the caller allocates
     * at the same length.
     */
    private static native void o(byte[] encdata, byte[] actdata);

    //指定確率で例外発生
    public static void throwExceptionByProbability(float rate) throws Exception {
        // Math.random returns values in [0, 1), so a rate of 0 never throws, a rate of 1 or more
        // always throws, and 0.25 throws on about a quarter of calls.
        double probability = Math.random();
        if(probability < rate){
            throw new Exception();
        }
    }

    public static long getTimestamp() {
        // Nanoseconds since boot, including deep sleep and unaffected by wall-clock changes, so
        // only the difference between two calls is meaningful.
        return SystemClock.elapsedRealtimeNanos();
    }

    public static int getModelSize(Context context, String assetName) {
        AssetManager assetManager = context.getAssets();
        long size = 0;
        try {
            // openFd only works for assets stored uncompressed in the package; any IOException,
            // including a missing asset, makes the method return 0.
            AssetFileDescriptor afdescriptor = assetManager.openFd(assetName);
            size = afdescriptor.getLength();
            afdescriptor.close();
        } catch (IOException e) {
            e.printStackTrace();
            return 0;
        }
        return (int) size;
    }

    private static InputStream decryptStream(InputStream inputStream, int size) {
        byte[] bt = null;
        try {
            Logger.d(TAG, "enc data len : " + size);
            // The whole model is buffered in memory, so size must be its exact byte length, for
            // example from getModelSize.
            bt = new byte[size];
            int bytes_read = inputStream.read(bt, 0, bt.length);
            if (bytes_read != size) {
                Logger.e(TAG, "cannot read enc data");
            }
            //decrypt
            byte[] at = new byte[size];
            o(bt, at);
            Logger.d(TAG, "act data len : " + size);
            // The returned stream wraps the native output; the caller's original stream is neither
            // closed nor returned.
            inputStream = new ByteArrayInputStream(at);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return inputStream;
    }

    /**
     * With enable false the caller's stream comes back unchanged; with enable true the result is
     * null if reading fails.
     */
    public static InputStream getModelStream(InputStream inputStream, boolean enable, int size) {
        if (enable) {
            return decryptStream(inputStream, size);
        } else {
            return inputStream;
        }
    }

    public static NNMImage.ResizeMode toResizeMode(EngineFactory.ResizeMode resizeMode) {
        NNMImage.ResizeMode retval = null;
        switch (resizeMode) {
            case PPRM_STRETCH:
                retval = NNMImage.ResizeMode.RM_STRETCH;
                break;
            case PPRM_PAD_OUTER:
                retval = NNMImage.ResizeMode.RM_PAD_OUTER;
                break;
            case PPRM_PAD_OUTER2:
                retval = NNMImage.ResizeMode.RM_PAD_OUTER2;
                break;
            case PPRM_CROP_INNER:
                retval = NNMImage.ResizeMode.RM_CROP_INNER;
                break;
            case PPRM_THROUGH:
                retval = NNMImage.ResizeMode.RM_THROUGH;
                break;
            case PPRM_STRETCH_HQ:
                retval = NNMImage.ResizeMode.RM_STRETCH_HQ;
                break;
            case PPRM_STRETCH_B4:
                retval = NNMImage.ResizeMode.RM_STRETCH_B4;
                break;
            case PPRM_STRETCH_B5:
                retval = NNMImage.ResizeMode.RM_STRETCH_B5;
                break;
            case PPRM_STRETCH_B5OV:
                retval = NNMImage.ResizeMode.RM_STRETCH_B5OV;
                break;
            default:
                // Unmapped values are logged and leave retval null, so callers must handle a null
                // mode; a null argument throws NullPointerException at the switch.
                Logger.e(TAG, "Unknown ResizeMode " + resizeMode);
        }
        return retval;
    }
}

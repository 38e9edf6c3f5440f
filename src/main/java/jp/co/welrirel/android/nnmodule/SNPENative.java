/*
 * Static bridge to the native neural-network runtime in the nnm library. Networks are loaded from
 * assets and identified by an int handle, which the execute, info and release calls take. setDirs
 * passes the native library and cache directories down, creating the cache directory when it is
 * missing. The execute wrappers check that the pixel array matches width times height, pass a
 * fixed shape code per task and write results into arrays the caller supplies. Info parses the
 * colon-separated description string returned for a handle.
 */
package jp.co.welrirel.android.nnmodule;

import android.content.res.AssetManager;
import android.util.Size;

import java.io.File;

import jp.co.welrirel.android.nnengine.EngineFactory;

public class SNPENative {
    static final String TAG = "SNPENative";

    static {
        System.loadLibrary("nnm");
    }

    /**
     * Converts the runtime and performance enums to ints with getValue and getValue2, and returns
     * the native result as the handle used by the other calls.
     */
    public static int loadNetwork(AssetManager assetManager,
                                  String networkName,
                                  boolean modelContainBatch,
                                  EngineFactory.SnpeRuntime preferenceRuntime,
                                  EngineFactory.PerformancePreset performancePreset,
                                  String[] inputBufferNames) {
        return nativeLoadNetwork(
                assetManager,

                networkName,
                modelContainBatch,

                preferenceRuntime.getValue(),
                performancePreset.getValue2(),

                inputBufferNames);
    }

    /**
     * Same as loadNetwork, but it also passes an input name and a batch count to the native
     * loader.
     */
    public static int loadNetworkWithChangingBatch(AssetManager assetManager,
                                                   String networkName,
                                                   boolean modelContainBatch,

                                                   EngineFactory.SnpeRuntime preferenceRuntime,
                                                   EngineFactory.PerformancePreset performanceProfile,
                                                   String[] inputBufferNames,

                                                   String inputName,
                                                   int batch) {
        return nativeLoadNetworkWithChangingBatch(
                assetManager,
                networkName,
                modelContainBatch,

                preferenceRuntime.getValue(),
                performanceProfile.getValue2(),
                inputBufferNames,

                inputName,
                batch);
    }

    public static native String nativeGetVersion();
    public static native long nativeGetExecNs(int p);

    private static native int nativeLoadNetwork(AssetManager assetManager,
                                                String networkName,
                                                boolean modelContainBatch,
                                                int preferenceRuntime,
                                                int performancePreset,
                                                String[] inputBufferNames);

    private static native int nativeLoadNetworkWithChangingBatch(AssetManager assetManager,
                                                                 String networkName,
                                                                 boolean modelContainBatch,
                                                                 int preferenceRuntime,
                                                                 int performancePreset,
                                                                 String[] inputBufferNames,
                                                                 String inputName,
                                                                 int batch);

    private static native void nativeRelease(int p);
    private static native boolean nativeSetNativeLibDir(String nativeLibDir);
    private static native boolean nativeSetCacheDir(String cacheDir);
    private static native String nativeGetInfoString(int p);

    private static native boolean nativeExecuteCVF(int p,
                             int width, int height,
                             int[] source,
                             int shape,
                             float[] out);

    private static native boolean nativeExecuteOD(int p,
                                                  int width, int height,
                                                  int[] source,
                                                  int shape,
                                                  float[] out);

    private static native boolean nativeExecuteSegmentation(int p,
                                                  int width, int height,
                                                  int[] source,
                                                  int shape,
                                                  int[] out);

    private static native boolean nativeExecuteAE(int p,
                                                  int width, int height,
                                                  int[] source,
                                                  int shape,
                                                  float[] out);

    private static native boolean nativeExecuteSR(int p,
                                                  int width, int height,
                                                  int[] source,
                                                  int shape,
                                                  float[] out);

    private static native boolean nativeExecuteFaceAnalysis(int p,
                                                  int width, int height,
                                                  int[] source,
                                                  int shape,
                                                  float[] out);

    /**
     * The library directory is set first; if that fails, the cache directory is left untouched and
     * false is returned.
     */
    public static boolean setDirs(String nativeLibDir, String cacheDir) {
        if (!nativeSetNativeLibDir(nativeLibDir)) {
            Logger.e(TAG, "Failed to setNativeLibDir");
            return false;
        }

        // An existing directory is used as it is. Otherwise mkdirs creates it with its parents,
        // and a false result, for instance when a plain file already has that path, ends the call
        // with false.
        File f = new File(cacheDir);
        if (f.isDirectory()) {
            boolean ret = nativeSetCacheDir(cacheDir);
            if (!ret) Logger.e(TAG, "Failed to setDirs");
            return ret;
        } else {
            try {
                if (f.mkdirs()) {
                    boolean ret = nativeSetCacheDir(cacheDir);
                    if (!ret) Logger.e(TAG, "Failed to setDirs");
                    return ret;
                } else {
                    Logger.e(TAG, "Failed to mkdirs");
                    return false;
                }
            } catch (Exception e) {
                e.printStackTrace();
                Logger.e(TAG, "Exception in mkdirs()");
                return false;
            }
        }
    }

    /**
     * Passes the handle straight to the native release.
     */
    public static void release(int p) {
        nativeRelease(p);
    }

    /**
     * Fetches the description string for the handle and parses it into an Info.
     */
    public static Info getInfo(int p) {
        String info = nativeGetInfoString(p);
        return new Info(info);
    }

    /**
     * Returns false without calling native code when data does not hold exactly width*height
     * pixels; e.g. 224x224 needs 50176 ints. Shape code 0 is passed.
     */
    public static boolean execureCVF(int network, int width, int height, int[] data, float[] outIntensity) {

        if (width * height != data.length) {
            // invalid input size
            return false;
        }

        return nativeExecuteCVF(network, width, height, data, 0, outIntensity);
    }

    /**
     * Unlike the other wrappers, this one passes data to native code without the length check.
     */
    public static boolean execureOD(int network, int width, int height, int[] data, float[] out) {
        return nativeExecuteOD(network, width, height, data, 0, out);
    }

    /**
     * The output here is an int array, unlike the float outputs of the other tasks.
     */
    public static boolean execureSegmentation(int network, int width, int height, int[] data, int[] out) {
        if (width * height != data.length) {
            // invalid input size
            return false;
        }

        return nativeExecuteSegmentation(network, width, height, data, 0, out);
    }

    public static boolean execureAE(int network, int width, int height, int[] data, float[] out) {
        if (width * height != data.length) {
            // invalid input size
            return false;
        }

        // Shape code 1 is passed for this task.
        return nativeExecuteAE(network, width, height, data, 1, out);
    }

    public static boolean execureSR(int network, int width, int height, int[] data, float[] out) {
        if (width * height != data.length) {
            // invalid input size
            return false;
        }

        return nativeExecuteSR(network, width, height, data, 0, out);
    }

    public static boolean execureFaceAnalysis(int network, int width, int height, int[] data, float[] out) {
        if (width * height != data.length) {
            // invalid input size
            return false;
        }

        // Shape code 2 is passed for this task.
        return nativeExecuteFaceAnalysis(network, width, height, data, 2, out);
    }

    /**
     * The fields are package-private and filled only from the parsed string; missing tokens leave
     * batch at 0 and inputSize null.
     */
    public static class Info {
        // input size
        int batch;
        Size inputSize;

        // output size
        int[] outputSizes;
        /**
         * Sum of all outputSizes entries.
         */
        int outputSum;

        public Info(String str) {
            outputSizes = new int[0];
            outputSum = 0;

            // Tokens are scanned left to right and unknown ones are skipped; e.g.
            // "is:1:224:320:os:10,5" gives batch 1, inputSize 320x224, outputSizes {10, 5} and
            // outputSum 15.
            String[] lst = str.split(":");
            for (int idx = 0; idx < lst.length; idx++) {
                switch (lst[idx]) {
                    case "is":
                        this.batch = Integer.parseInt(lst[idx + 1]);
                        // The third value after "is" is the width and the second is the height. A
                        // missing value throws ArrayIndexOutOfBoundsException, and a non-number
                        // throws NumberFormatException.
                        this.inputSize = new Size(Integer.parseInt(lst[idx + 3]), Integer.parseInt(lst[idx + 2]));
                        // Skips the three numbers just consumed.
                        idx += 3;
                        break;

                    case "os":
                        // The token after "os" is a comma-separated list of output sizes.
                        String[] strOutputLst = lst[idx + 1].split(",");
                        this.outputSizes = new int[strOutputLst.length];
                        for (int n = 0; n < outputSizes.length; n++) {
                            outputSizes[n] = Integer.parseInt(strOutputLst[n]);
                            outputSum += outputSizes[n];
                        }
                        break;

                    default:
                        break;
                }
            }
        }
    }
}

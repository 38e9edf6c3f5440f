/*
 * Runs a TensorFlow Lite deblurring model over image patches through native code, working on one
 * batch of sliding windows per call. The static block loads the TFLite and GPU delegate libraries
 * when the class is first used. initImpl registers a native delegate id, loads the first
 * configured model from assets and reads back the batch size and input size. processPatch then
 * uploads up to batch windows, runs inference once unless every upload reported no processing, and
 * writes each window's output into the destination pixels with blend ratios. Every native call is
 * keyed by delegate_id, so initImpl must succeed before processPatch, and closeImpl frees the id
 * and sets it back to -1.
 */
package jp.co.welrirel.android.nnmodule;

import android.app.Application;
import android.content.Context;
import android.content.res.AssetManager;
import android.util.Size;

class NNMDeblurringTflite extends NNMDeblurringDelegate {
    // put patch result
    protected static final int PUT_RESULT_THROUGH = -1; // no process
    /**
     * processPatch returns false on the first window that reports this value, even if other
     * windows in the batch succeeded.
     */
    protected static final int PUT_RESULT_NG = 0; // error
    protected static final int PUT_RESULT_OK = 1; // success

    static {
        // Both libraries are loaded once, at class initialization, before any native method of
        // this class can run.
        System.loadLibrary("tensorflowlite");
        System.loadLibrary("tensorflowlite_gpu_delegate");
    }

    private static final String TAG = "NNMDeblurringTflite";
    /**
     * Read-only after construction; initImpl reads the model list, runtime types and range type
     * from it.
     */
    protected final NNMPix2PixDeblurring.Config cfg;
    /**
     * Null until initImpl succeeds; after that it holds the width and height reported by the
     * native side.
     */
    protected Size inputSize;
    /**
     * Starts as the configured batch_size and is passed to nativeInit, which may report a
     * different value that replaces it.
     */
    protected int batch;
    protected String versionStr = "";

    /**
     * Turns interleaved RGB floats in [-1, 1] into opaque packed ARGB ints; `in` must hold 3
     * floats per pixel, width*height*batchSize*3 in all.
     */
    private static void float2int(
        final float[] in, final int[] out,
        int width, int height, int batchSize)
    {
        int index = 0, outIndex = 0;

        for (int n = 0; n < batchSize; ++n) {
            for (int j = 0; j < height; ++j) {
                for (int k = 0; k < width; ++k) {
                    float v;
                    // Maps -1 to 0, 0 to 127.5 (127 after the int cast) and 1 to 255; values
                    // outside [-1, 1] are clamped on the next line so each channel fits 8 bits
                    // before shifting.
                    v = (in[index] + 1f) * (255f/2f);
                    v = Math.min(Math.max(v, 0f), 255f);
                    int v1 = (int)v << 16;
                    ++index;

                    v = (in[index] + 1f) * (255f/2f);
                    v = Math.min(Math.max(v, 0f), 255f);
                    int v2 = (int)v << 8;
                    ++index;

                    v = (in[index] + 1f) * (255f/2f);
                    v = Math.min(Math.max(v, 0f), 255f);
                    int v3 = (int)v;
                    ++index;

                    // Alpha is always forced to 0xFF, whatever the model produced.
                    out[outIndex] = 0xFF000000 | v1 | v2 | v3;
                    ++outIndex;
                }
            }
        }
    }

    /**
     * Inverse of float2int: each packed pixel becomes 3 floats in [-1, 1] and alpha is dropped;
     * for example 0 maps to -1, 255 to 1 and 128 to about 0.0039.
     */
    private static void int2float(
            final int[] in, final float[] out,
            int width, int height, int batchSize)
    {
        int index = 0, outIndex = 0;

        for (int n = 0; n < batchSize; ++n) {
            for (int j = 0; j < height; ++j) {
                for (int k = 0; k < width; ++k) {
                    out[outIndex + 0] = ((in[index] >> 16) & 0xff) / (255f/2f) - 1f;
                    out[outIndex + 1] = ((in[index] >> 8) & 0xff) / (255f/2f) - 1f;
                    out[outIndex + 2] = (in[index] & 0xff) / (255f/2f) - 1f;

                    ++index;
                    outIndex += 3;
                }
            }
        }
    }

    NNMDeblurringTflite(NNMPix2PixDeblurring.Config _cfg) {
        cfg = _cfg;
        batch = cfg.batch_size;
        versionStr = nativeGetVersion();
    }

    @Override
    public NNInferrer.INFERRER_TYPE getInferrerType() { return NNInferrer.INFERRER_TYPE.T_PIX2PIX; }

    @Override
    public String getVersion() {
        return "Deblurring-TFLite"+versionStr;
    }

    @Override
    protected boolean initImpl(Application app, Context context) {
        // Re-initializing first frees the previous id, so each call to initImpl leaves exactly one
        // registered id.
        if (delegate_id >= 0) { // already allocated
            nativeUnregisterDelegate(delegate_id);
        }
        delegate_id = nativeRegisterDelegate();
        // Filled by nativeInit: [0] is the batch size, [1] the height and [2] the width; [3] is
        // not read here.
        int[] buf = new int[4];

        if (cfg.dlcFiles.size() < 1) {
            return false;
        }
        boolean r = nativeInit(delegate_id, context.getAssets(),
                cfg.dlcFiles.get(0).assetPath(),
                cfg.dlcFiles.get(0).obfuscated,
                cfg.rttypes.get(0).getValue(),
                cfg.range_type,
                batch, buf);
        if (!r) {
            return false;
        }
        batch = buf[0];
        // Size takes width first, so buf[2] comes before buf[1].
        inputSize = new Size(buf[2], buf[1]);
        return true;
    }

    @Override
    public boolean processPatch(int[] srcPixel, int[] dstPixel,
        NNMPix2PixDeblurring.SlidingWindow.Iterator windowIter)
    {
        // Passes a null blend function, which the four-argument overload rejects, so this path
        // returns false before touching the iterator.
        return processPatch(srcPixel, dstPixel, windowIter, null);
    }

    @Override
    public boolean processPatch(int[] srcPixel, int[] dstPixel,
        NNMPix2PixDeblurring.SlidingWindow.Iterator windowIter,
        NNMPix2PixDeblurring.BlendFunction blendFunc)
    {
        if (blendFunc == null) {
            return false;
        }

        // Zero-filled, so slots left unfilled when the iterator runs out read as PUT_RESULT_NG
        // rather than THROUGH. A short final batch is therefore never treated as all-skipped: with
        // batch 4 and 2 windows left, putRet is {r0, r1, 0, 0}.
        int putRet[] = new int[batch];
        // reserve all-skip-case and NG-case

        windowIter.mark();
        // The mark taken just before this loop lets reset() replay the same windows, so slot n in
        // the read-back loop matches slot n written here.
        for (int n=0; n< batch; ++n) {
            if (!windowIter.hasNext()) { // over run
                break;
            }
            NNMPix2PixDeblurring.Window window = windowIter.next();
            putRet[n] = nativePutPatch(delegate_id,
                    srcPixel,
                    window.offsetX, window.offsetY,
                    window.strideX, window.strideY,
                    window.wSizeX, window.wSizeY,
                    n);
            if (putRet[n] == PUT_RESULT_NG) {
                return false;
            }
        }

        // Check skips
        boolean allSkipped = true;
        // allSkipped stays true only if every slot returned PUT_RESULT_THROUGH; in that case
        // inference is not run, and the flag is passed to nativeGetPatch.
        for (int bIdx = 0; bIdx < batch; ++bIdx) {
            if (putRet[bIdx] != PUT_RESULT_THROUGH) { // process had been runned
                allSkipped = false;
                break;
            }
        }

        // Run
        if (!allSkipped) {
            // Runs a single inference over all uploaded slots of the batch.
            boolean ret = nativeProcessPatch(delegate_id);
            if (!ret) {
                return false;
            }
        }
        windowIter.reset();

        for (int n=0; n< batch; ++n) {
            if (!windowIter.hasNext()) {
                break;
            }

            NNMPix2PixDeblurring.Window window = windowIter.next();

            // Blend ratio arrays are built per window from its own horizontal and vertical overlap
            // widths.
            float[] blendBufferW = blendFunc.getRatio(window.overlapX);
            float[] blendBufferH = blendFunc.getRatio(window.overlapY);

            // get NN process result and blend pixels
            boolean ret = nativeGetPatch(delegate_id, dstPixel,
                window.offsetX, window.offsetY,
                window.strideX, window.strideY,
                window.wSizeX, window.wSizeY,
                window.isLeft, window.isTop,
                window.overlapX, blendBufferW,
                window.overlapY, blendBufferH,
                allSkipped,
                n);
            if (!ret) {
                return false;
            }
        }

        // Read once per batch, after every window has been written back.
        msExec = nativeGetExecNs(delegate_id);

        return true;
    }

    @Override
    public boolean closeImpl() {
        boolean r = true;
        // If initImpl never registered an id, nothing is closed and the result is true; resetting
        // to -1 makes a second close a no-op.
        if (delegate_id >= 0) {
            r = nativeClose(delegate_id);
            nativeUnregisterDelegate(delegate_id);
            delegate_id = -1;
        }
        return r;
    }

    int getBatchSize() {
        return this.batch;
    }

    Size getInputSize() {
        // Returns null before a successful initImpl.
        return this.inputSize;
    }

    private static native String nativeGetVersion();

    private static native int nativeRegisterDelegate();
    protected static native void nativeUnregisterDelegate(int delegate_id);

    /**
     * buf must have room for at least 3 ints; see initImpl for what each index holds.
     */
    private static native boolean nativeInit(int delegate_id,
        AssetManager assetManager, String modelPath, boolean obfuscate, int rtType,
        int range_type, int batch_size, int buf[]);
    protected static native boolean nativeClose(int delegate_id);

    /**
     * Returns one of the PUT_RESULT_* values for slot batchIdx.
     */
    private  static native int nativePutPatch(int delegate_id,
        int buf[], int offsetX, int offsetY,
        int strideX, int strideY, int wSizeX, int wSizeY, int batchIdx);

    private static native boolean nativeProcessPatch(int delegate_id);

    /**
     * Protected so the denoise subclass reads results through the same native entry point.
     */
    protected static native boolean nativeGetPatch(int delegate_id, int buf[],
        int dstOffsetX, int dstOffsetY, int strideX, int strideY,
        int windowWSizeX, int windowWSizeY, boolean isLeft, boolean isTop,
        int overlapX, float blendBufferW[],
        int overlapY, float blendBufferH[],
        boolean allSkipped,
        int batchIdx);
}

/*
 * Deblurring variant that hands two models from the config to native init, instead of one, and
 * passes the input size and batch to the inference step. Its static natives
 * nativeRegisterDelegate, nativeInit, nativePutPatch and nativeProcessPatch hide the parent's
 * declarations, so the unqualified calls in this class bind to this class's natives.
 * nativeGetPatch, nativeClose, nativeUnregisterDelegate and the constructor's nativeGetVersion
 * come from the parent. closeImpl and the three-argument processPatch are inherited, and that
 * overload dispatches to the four-argument override here.
 */
package jp.co.welrirel.android.nnmodule;

import android.app.Application;
import android.content.Context;
import android.content.res.AssetManager;
import android.util.Size;

public class NNMDeblurringTfliteDenoise extends NNMDeblurringTflite {

    NNMDeblurringTfliteDenoise(NNMPix2PixDeblurring.Config _cfg) {
        super(_cfg);
    }

    @Override
    public String getVersion() {
        return "DenoiseDeblurring-TFLite"+versionStr;
    }

    @Override
    protected boolean initImpl(Application app, Context context) {
        // Frees the previous id through the parent's nativeUnregisterDelegate, while registration
        // below uses this class's own native.
        if (delegate_id >= 0) { // already allocated
            nativeUnregisterDelegate(delegate_id);
        }
        delegate_id = nativeRegisterDelegate();
        int[] buf = new int[4];

        // At least two model entries are required; rttypes is also read at indices 0 and 1, so it
        // needs two entries as well.
        if (cfg.dlcFiles.size() < 2) {
            return false;
        }
        boolean r = nativeInit(delegate_id, context.getAssets(),
                cfg.dlcFiles.get(0).assetPath(),
                cfg.dlcFiles.get(0).obfuscated,
                cfg.rttypes.get(0).getValue(),
                cfg.dlcFiles.get(1).assetPath(),
                cfg.dlcFiles.get(1).obfuscated,
                cfg.rttypes.get(1).getValue(),
                cfg.range_type,
                batch, buf);
        if (!r) {
            return false;
        }
        // Same buffer layout as the parent: batch in [0], height in [1] and width in [2].
        batch = buf[0];
        inputSize = new Size(buf[2], buf[1]);
        return true;
    }

    @Override
    public boolean processPatch(int[] srcPixel, int[] dstPixel,
        NNMPix2PixDeblurring.SlidingWindow.Iterator windowIter,
        NNMPix2PixDeblurring.BlendFunction blendFunc)
    {
        if (blendFunc == null) {
            return false;
        }

        // Zero-filled for the same reason as in the parent: unfilled slots count as NG, so a short
        // batch is never all-skipped.
        int putRet[] = new int[batch];
        // reserve all-skip-case and NG-case

        windowIter.mark();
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
        for (int bIdx = 0; bIdx < batch; ++bIdx) {
            if (putRet[bIdx] != PUT_RESULT_THROUGH) { // process had been runned
                allSkipped = false;
                break;
            }
        }

        // Run
        if (!allSkipped) {
            // Unlike the parent, passes the width and height read during initImpl and the current
            // batch, so inputSize must already be set.
            boolean ret = nativeProcessPatch(delegate_id,
                    inputSize.getWidth(), inputSize.getHeight(),
                    batch);
            if (!ret) {
                return false;
            }
        }
        // Rewinds to the mark so slot n below reads back the same window uploaded into slot n
        // above.
        windowIter.reset();

        for (int n=0; n< batch; ++n) {
            if (!windowIter.hasNext()) {
                break;
            }

            NNMPix2PixDeblurring.Window window = windowIter.next();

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

        msExec = nativeGetExecNs(delegate_id);

        return true;
    }

    /**
     * Hides the parent's private static native, so the id is registered through this class's
     * implementation.
     */
    private static native int nativeRegisterDelegate();

    private static native boolean nativeInit(int delegate_id,
        AssetManager assetManager, String modelPath_00, boolean obfuscate_00, int rtType_00,
        String modelPath_01, boolean obfuscate_01, int rtType_01,
        int range_type, int batch_size, int buf[]);

    private  static native int nativePutPatch(int delegate_id,
        int buf[], int offsetX, int offsetY,
        int strideX, int strideY, int wSizeX, int wSizeY, int batchIdx);

    /**
     * Takes the size and batch that the parent's version of this call does not receive.
     */
    private static native boolean nativeProcessPatch(int delegate_id,
          int suggestW, int suggestH,
          int batch_size);

}

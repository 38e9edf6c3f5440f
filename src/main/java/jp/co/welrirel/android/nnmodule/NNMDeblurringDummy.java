/*
 * Deblurring delegate that registers itself with native code in initImpl and hands each window
 * straight to a native routine, using the same window geometry for the source and destination
 * buffers. It must be initialised before processPatch so that delegate_id is valid; closeImpl
 * unregisters it and resets the id to -1.
 */
package jp.co.welrirel.android.nnmodule;

import android.app.Application;
import android.content.Context;

public class NNMDeblurringDummy extends NNMDeblurringDelegate {
    private static native int nativeRegisterDelegate();
    private static native void nativeUnregisterDelegate(int delegate_id);
    private static native boolean nativeProcessPatch(
            final int delegate_id,
            final int[] srcBmpRgb, final int sOffsetX, final int sOffsetY, final int sStrideX, final int sStrideY, final int sWSizeX, final int sWSizeY,
            final int[] dstBmpRgb, final int dOffsetX, final int dOffsetY, final int dStrideX, final int dStrideY, final int dWSizeX, final int dWSizeY
    );
    /* package */ NNMDeblurringDummy() {}

    @Override
    protected boolean initImpl(Application application, Context context) {
        // A repeated init first drops the earlier registration, so only one native id is held at a
        // time.
        if (0 <= delegate_id) {
            nativeUnregisterDelegate(delegate_id);
        }
        delegate_id = nativeRegisterDelegate();
        return true;
    }

    @Override
    public boolean closeImpl() {
        nativeUnregisterDelegate(delegate_id);
        delegate_id = -1;
        return true;
    }

    @Override
    public String getVersion() {
        return "Deblurring Dummy";
    }

    @Override
    public INFERRER_TYPE getInferrerType() {
        return INFERRER_TYPE.T_PIX2PIX;
    }

    @Override
    public boolean processPatch(final int[] srcBmpRgb, final int[] dstBmpRgb, final NNMPix2PixDeblurring.SlidingWindow.Iterator it) {
       // The three-argument form forwards with a null blend function.
       return processPatch(srcBmpRgb, dstBmpRgb, it, null);
    }

    @Override
    public boolean processPatch(final int[] srcBmpRgb, final int[] dstBmpRgb, final NNMPix2PixDeblurring.SlidingWindow.Iterator sIt, final NNMPix2PixDeblurring.BlendFunction postProc) {
        boolean result = false;
        // Consumes at most one window per call; once the iterator is exhausted it returns false
        // and leaves msExec unchanged.
        if(sIt.hasNext()){
            final NNMPix2PixDeblurring.Window win = sIt.next();
            result = nativeProcessPatch(
                    delegate_id,
                    srcBmpRgb, win.offsetX, win.offsetY, win.strideX, win.strideY, win.wSizeX, win.wSizeY,
                    dstBmpRgb, win.offsetX, win.offsetY, win.strideX, win.strideY, win.wSizeX, win.wSizeY
            );
            msExec = nativeGetExecNs(delegate_id);
        }
        return result;
    }
}

/*
 * Deblurring delegate whose every operation reports failure: initImpl logs an error and returns
 * false, closeImpl returns false, and both processPatch overloads return false without advancing
 * the iterator or writing the destination buffer. Callers that check init's return value therefore
 * never reach processPatch with it.
 */
package jp.co.welrirel.android.nnmodule;

import android.app.Application;
import android.content.Context;

public class NNMDeblurringSNPE extends NNMDeblurringDelegate {
    private static final String TAG = NNMDeblurringSNPE.class.getSimpleName();

    /* package */ NNMDeblurringSNPE() {}

    @Override
    protected boolean initImpl(final Application application, final Context context) {
        Logger.e(TAG, "Not implemented");
        return false;
    }

    @Override
    public boolean closeImpl() {
        return false;
    }

    @Override
    public String getVersion() {
        return "Deblurring SNPE";
    }

    @Override
    public INFERRER_TYPE getInferrerType() {
        return INFERRER_TYPE.T_PIX2PIX;
    }

    @Override
    public boolean processPatch(final int[] srcBmpRgb, final int[] dstBmpRgb, final NNMPix2PixDeblurring.SlidingWindow.Iterator it) {
        return processPatch(srcBmpRgb, dstBmpRgb, it, null);
    }

    @Override
    public boolean processPatch(final int[] srcBmpRgb, final int[] dstBmpRgb, final NNMPix2PixDeblurring.SlidingWindow.Iterator it, final NNMPix2PixDeblurring.BlendFunction postProc) {
        boolean result = false;
        return result;
    }
}

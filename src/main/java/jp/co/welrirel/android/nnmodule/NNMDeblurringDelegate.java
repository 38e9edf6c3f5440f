/*
 * Base for deblurring back ends that process an image one sliding-window patch at a time in native
 * code. The static natives copy pixels between an int buffer and a float patch and read the
 * execution time; delegate_id holds the native registration, with -1 meaning none.
 */
package jp.co.welrirel.android.nnmodule;

abstract /* package */ class NNMDeblurringDelegate extends NNInferrer {
    protected static native void nativeInt2Float(int[] buf, int offsetX, int offsetY, int strideX, int strideY, int wSizeX, int wSizeY, float[] patch, int lenX);
    protected static native void nativeFloat2Int(float[] patch, int[] buf, int offsetX, int offsetY, int strideX, int strideY, int wSizeX, int wSizeY, int lenX,int dX, int dY, int dStrideX, int dStrideY);
    protected static native long nativeGetExecNs(int delegate_id);
    protected int delegate_id = -1;
    abstract public boolean processPatch(final int[] srcBmpRgb, final int[] dstBmpRgb, final NNMPix2PixDeblurring.SlidingWindow.Iterator it);
    abstract public boolean processPatch(final int[] srcBmpRgb, final int[] dstBmpRgb, final NNMPix2PixDeblurring.SlidingWindow.Iterator it, final NNMPix2PixDeblurring.BlendFunction f);
}

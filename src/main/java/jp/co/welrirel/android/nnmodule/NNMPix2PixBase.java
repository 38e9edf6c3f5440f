/*
 * Guards image-to-image inference that takes face positions. processImage checks under the lock
 * that the inferrer is ready and marks it computing. It then runs processImageImpl with the pixels
 * and face rectangles outside the lock, and restores ready in a finally block so a failed call
 * does not leave the inferrer stuck.
 */
package jp.co.welrirel.android.nnmodule;

import android.graphics.RectF;

import java.util.List;

public abstract class NNMPix2PixBase extends NNMImage {

    @Override
    public INFERRER_TYPE getInferrerType() {
        return INFERRER_TYPE.T_PIX2PIX;
    }

    public Pix2Pix.Result processImage(int[] pixels, List<RectF> facePositions) {
        // change state
        synchronized (this) {
            if (state != STATE.S_READY) {
                throw new IllegalStateException("procesImage");
            }
            changeState(STATE.S_COMPUTING);
        }
        // call impl
        Pix2Pix.Result result;
        try {
            result = processImageImpl(pixels, facePositions);
        } finally {
            // change state
            synchronized (this) {
                changeState(STATE.S_READY);
            }
        }
        return result;
    }

    public abstract Pix2Pix.Result processImageImpl(int[] pixels, List<RectF> facePositions);
}

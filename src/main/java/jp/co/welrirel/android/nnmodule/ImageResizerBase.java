/*
 * Shared state and caching for the resizers: getOutput runs resize only while bProcessed is false.
 * Later calls return the same buffer and ignore src until reset clears the flag before the next
 * frame.
 */
package jp.co.welrirel.android.nnmodule;

import android.graphics.Bitmap;
import android.util.Size;

import java.util.List;

public abstract class ImageResizerBase {
    float rotation;
    NNMImage.ResizeMode resizeMode;
    int[] outputBuffer;
    boolean bProcessed;

    public ImageResizerBase() {
        bProcessed = false;
    }

    public ImageResizerBase(
        Size sizeInput, Size sizeOutput, float angle, NNMImage.ResizeMode resizeMode) {
        rotation = angle;
        this.resizeMode = resizeMode;
        outputBuffer = new int[sizeOutput.getWidth() * sizeOutput.getHeight()];
    }

    public abstract boolean release();

    public void reset() {
        bProcessed = false;
    }

    public List<Bitmap> getBmpList() {
        return null;
    }

    synchronized public int[] getOutput(int[] src) {
        if (!bProcessed) {
            resize(src);
        }
        // Returns the live buffer, so a later resize overwrites what callers hold.
        return outputBuffer;
    }

    public abstract void resize(int[] src);
}

/*
 * Draws the frame onto a double-size canvas and takes four quadrant tiles, as the four-tile
 * resizer does, then adds a fifth tile: the whole canvas shrunk by half into bmpWork, which is the
 * output size. outputBuffer therefore holds five output-sized tiles back to back, the four
 * quadrants followed by the overview, and getBmpList rebuilds five bitmaps from it in that order.
 * release frees all three bitmaps, after which resize and getBmpList must not be called.
 */
package jp.co.welrirel.android.nnmodule;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.Size;

import java.util.ArrayList;
import java.util.List;

public class ImageResizerB5 extends ImageResizerBase {
    Bitmap bmpInput;
    Bitmap bmpOutput;
    Bitmap bmpWork;
    int[] workBuffer;
    Matrix mPreview2Cropped;
    Matrix mScaleHalf;

    public ImageResizerB5(
        Size sizeInput, Size sizeOutput, float angle, NNMImage.ResizeMode resizeMode) {
        super(sizeInput, sizeOutput, angle, resizeMode);
        bmpWork = Bitmap.createBitmap(sizeOutput.getWidth(), sizeOutput.getHeight(),
            Bitmap.Config.ARGB_8888);
        workBuffer = new int[sizeOutput.getWidth() * sizeOutput.getHeight()];
        // Sized for five tiles; with a 224x224 output each tile is 50176 pixels and the buffer
        // holds 250880.
        outputBuffer = new int[sizeOutput.getWidth() * 5 * sizeOutput.getHeight()];
        Size sizeHalfOutput = new Size(sizeOutput.getWidth() * 2, sizeOutput.getHeight() * 2);
        int widthHalfInput = sizeInput.getWidth() / 2;
        int heightHalfInput = sizeInput.getHeight() / 2;
        mPreview2Cropped = new Matrix();
        // Centers, scales to the canvas, rotates about the origin, then moves to the canvas
        // center; the two axes scale independently.
        mPreview2Cropped.postTranslate(-widthHalfInput, -heightHalfInput);
        float scaleX = (float) sizeHalfOutput.getWidth() / sizeInput.getWidth();
        float scaleY = (float) sizeHalfOutput.getHeight() / sizeInput.getHeight();
        mPreview2Cropped.postScale(scaleX, scaleY);
        if (angle != 0) {
            mPreview2Cropped.postRotate(angle);
        }
        mPreview2Cropped.postTranslate(sizeHalfOutput.getWidth() / 2,
            sizeHalfOutput.getHeight() / 2);
        mScaleHalf = new Matrix();
        // Halves the double-size canvas back to the output size for the fifth tile.
        mScaleHalf.postScale(0.5f, 0.5f);

        bmpInput = Bitmap.createBitmap(sizeInput.getWidth(), sizeInput.getHeight(),
            Bitmap.Config.ARGB_8888);
        bmpOutput = Bitmap.createBitmap(sizeHalfOutput.getWidth(), sizeHalfOutput.getHeight(),
            Bitmap.Config.ARGB_8888);
    }

    @Override
    public List<Bitmap> getBmpList() {
        List<Bitmap> lb = new ArrayList<>();
        final int bmWidth = bmpOutput.getWidth() / 2;
        final int bmHeight = bmpOutput.getHeight() / 2;
        final int widthHeight = bmWidth * bmHeight;
        for (int i = 0; i < 5; i++) {
            Bitmap bitmap = Bitmap.createBitmap(bmWidth, bmHeight, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(outputBuffer, i * widthHeight, bmWidth, 0, 0, bmWidth, bmHeight);
            lb.add(bitmap);
        }
        return lb;
    }

    @Override
    public boolean release() {
        if (bmpInput != null) {
            bmpInput.recycle();
            bmpInput = null;
        }
        if (bmpOutput != null) {
            bmpOutput.recycle();
            bmpOutput = null;
        }
        if (bmpWork != null) {
            bmpWork.recycle();
            bmpWork = null;
        }
        return true;
    }

    @Override
    public void resize(int[] src) {
        bmpInput.setPixels(src, 0, bmpInput.getWidth(), 0, 0, bmpInput.getWidth(),
            bmpInput.getHeight());
        // Clearing to transparent keeps the previous frame's pixels out of the corners the rotated
        // image does not cover.
        bmpOutput.eraseColor(0);
        Canvas cs = new Canvas(bmpOutput);
        cs.drawBitmap(bmpInput, mPreview2Cropped, null);
        // Equals one output tile, since the canvas is twice the output in each direction; with a
        // 224x224 output it is 448 * 448 / 4 = 50176.
        int outStride = bmpOutput.getWidth() * bmpOutput.getHeight() / 4;
        int halfWidth = bmpOutput.getWidth() / 2;
        int halfHeight = bmpOutput.getHeight() / 2;
        bmpOutput.getPixels(outputBuffer, 0, halfWidth, 0, 0, halfWidth, halfHeight);
        bmpOutput.getPixels(outputBuffer, outStride, halfWidth, halfWidth, 0, halfWidth,
            halfHeight);
        bmpOutput.getPixels(outputBuffer, 2 * outStride, halfWidth, 0, halfHeight, halfWidth,
            halfHeight);
        bmpOutput.getPixels(outputBuffer, 3 * outStride, halfWidth, halfWidth, halfHeight, halfWidth,
            halfHeight);

        cs = new Canvas(bmpWork);
        cs.drawBitmap(bmpOutput, mScaleHalf, null);
        // The fifth tile starts after the four quadrants, at 4 * outStride, which is 200704 in the
        // 224x224 case.
        bmpWork.getPixels(outputBuffer, 4 * outStride, bmpWork.getWidth(), 0, 0, bmpWork.getWidth(),
            bmpWork.getHeight());
        // Lets getOutput return this buffer without redrawing until reset is called.
        bProcessed = true;
    }
}

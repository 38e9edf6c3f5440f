/*
 * Rotates and scales one ARGB frame about its center onto a canvas twice the output size in each
 * direction. It then cuts that canvas into four output-sized quadrants stored one after another in
 * outputBuffer. The constructor builds the transform and bitmaps once; resize fills the buffer for
 * each frame, and getBmpList turns the buffer back into four bitmaps. release frees the bitmaps,
 * after which resize and getBmpList must not be called.
 */
package jp.co.welrirel.android.nnmodule;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.Size;

import java.util.ArrayList;
import java.util.List;

public class ImageResizerB4 extends ImageResizerBase {
    Bitmap bmpInput;
    Bitmap bmpOutput;
    Matrix mPreview2Cropped;

    public ImageResizerB4(
        Size sizeInput, Size sizeOutput, float angle, NNMImage.ResizeMode resizeMode) {
        super(sizeInput, sizeOutput, angle, resizeMode);
        // Replaces the base allocation with room for four tiles.
        outputBuffer = new int[sizeOutput.getWidth() * 4 * sizeOutput.getHeight()];
        Size sizeHalfOutput = new Size(sizeOutput.getWidth() * 2, sizeOutput.getHeight() * 2);
        int widthHalfInput = sizeInput.getWidth() / 2;
        int heightHalfInput = sizeInput.getHeight() / 2;
        mPreview2Cropped = new Matrix();
        // Each post call appends, so points are centered on the origin, scaled, rotated, then
        // moved to the canvas center. For a 640x480 input and a 224x224 output the canvas is
        // 448x448, the scales are 0.7 and about 0.933, and the final shift is (224, 224). The axes
        // scale independently, so aspect ratio is not preserved.
        mPreview2Cropped.postTranslate(-widthHalfInput, -heightHalfInput);
        float scaleX = (float) sizeHalfOutput.getWidth() / sizeInput.getWidth();
        float scaleY = (float) sizeHalfOutput.getHeight() / sizeInput.getHeight();
        mPreview2Cropped.postScale(scaleX, scaleY);
        if (angle != 0) {
            mPreview2Cropped.postRotate(angle);
        }
        mPreview2Cropped.postTranslate(sizeHalfOutput.getWidth() / 2,
            sizeHalfOutput.getHeight() / 2);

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
        for (int i = 0; i < 4; i++) {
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
        return true;
    }

    @Override
    public void resize(int[] src) {
        bmpInput.setPixels(src, 0, bmpInput.getWidth(), 0, 0, bmpInput.getWidth(),
            bmpInput.getHeight());
        // Clearing to transparent keeps pixels of the previous frame from remaining where the
        // rotated image does not reach.
        bmpOutput.eraseColor(0);
        Canvas cs = new Canvas(bmpOutput);
        cs.drawBitmap(bmpInput, mPreview2Cropped, null);
        // One quadrant's pixel count; quadrants are stored top-left, top-right, bottom-left,
        // bottom-right.
        int outStride = bmpOutput.getWidth() * bmpOutput.getHeight() / 4;
        int halfWidth = bmpOutput.getWidth() / 2;
        int halfHeight = bmpOutput.getHeight() / 2;
        bmpOutput.getPixels(outputBuffer, 0, halfWidth, 0, 0, halfWidth, halfHeight);
        bmpOutput.getPixels(outputBuffer, outStride, halfWidth, halfWidth, 0, halfWidth, halfHeight);
        bmpOutput.getPixels(outputBuffer, 2 * outStride, halfWidth, 0, halfHeight, halfWidth,
            halfHeight);
        bmpOutput.getPixels(outputBuffer, 3 * outStride, halfWidth, halfWidth, halfHeight, halfWidth,
            halfHeight);
        bProcessed = true;
    }
}

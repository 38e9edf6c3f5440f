/*
 * Draws the rotated, scaled frame on a canvas twice the output size and adds the whole canvas
 * halved as a fifth tile, as the five-tile resizer does. Its four corner tiles, however, are
 * output-sized windows pulled inward from the canvas corners by 5% of each canvas dimension. The
 * windows therefore skip a margin at the outer edges and overlap each other around the canvas
 * center. Tiles sit back to back in outputBuffer in the order top-left, top-right, bottom-left,
 * bottom-right, overview.
 */
package jp.co.welrirel.android.nnmodule;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.Size;

import java.util.ArrayList;
import java.util.List;

public class ImageResizerB5Overlap extends ImageResizerBase {
    Bitmap bmpInput;
    Bitmap bmpOutput;
    Bitmap bmpWork;
    int[] workBuffer;
    Matrix mPreview2Cropped;
    Matrix mScaleHalf;
    Size mDefaultSize;
    /**
     * Total inset fraction across one dimension; half of it is applied on each side.
     */
    static final float OVERLAP_RATIO = 0.1f;

    public ImageResizerB5Overlap(
        Size sizeInput, Size sizeOutput, float angle, NNMImage.ResizeMode resizeMode) {
        super(sizeInput, sizeOutput, angle, resizeMode);
        bmpWork = Bitmap.createBitmap(sizeOutput.getWidth(), sizeOutput.getHeight(),
            Bitmap.Config.ARGB_8888);
        workBuffer = new int[sizeOutput.getWidth() * sizeOutput.getHeight()];
        outputBuffer = new int[sizeOutput.getWidth() * 5 * sizeOutput.getHeight()];
        // Tile size used by both resize and getBmpList, so getBmpList reads only this and
        // outputBuffer.
        mDefaultSize = new Size(sizeOutput.getWidth(), sizeOutput.getHeight());

        Size sizeHalfOutput = new Size(sizeOutput.getWidth() * 2, sizeOutput.getHeight() * 2);
        int widthHalfInput = sizeInput.getWidth() / 2;
        int heightHalfInput = sizeInput.getHeight() / 2;
        mPreview2Cropped = new Matrix();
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
        mScaleHalf.postScale(0.5f, 0.5f);

        bmpInput = Bitmap.createBitmap(sizeInput.getWidth(), sizeInput.getHeight(),
            Bitmap.Config.ARGB_8888);
        bmpOutput = Bitmap.createBitmap(sizeHalfOutput.getWidth(), sizeHalfOutput.getHeight(),
            Bitmap.Config.ARGB_8888);
    }

    @Override
    public List<Bitmap> getBmpList() {
        List<Bitmap> lb = new ArrayList<>();
        final int bmWidth = mDefaultSize.getWidth();
        final int bmHeight = mDefaultSize.getHeight();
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
        bmpOutput.eraseColor(0);
        Canvas cs = new Canvas(bmpOutput);
        cs.drawBitmap(bmpInput, mPreview2Cropped, null);

        // One tile's pixel count, used as the spacing between tiles in outputBuffer.
        int outStride = mDefaultSize.getWidth() * mDefaultSize.getHeight();
        int captureWidth = mDefaultSize.getWidth();
        int captureHeight = mDefaultSize.getHeight();
        // With a 224x224 output the canvas is 448 wide, so offsetX is (int) (448 * 0.1 / 2) = 22.
        // The left window then covers columns 22 to 245 and the right one starts at 448 - 224 - 22
        // = 202, giving 44 shared columns in the middle.
        int offsetX = (int) (bmpOutput.getWidth() * OVERLAP_RATIO / 2.0f);
        int offsetY = (int) (bmpOutput.getHeight() * OVERLAP_RATIO / 2.0f);
        bmpOutput.getPixels(
            outputBuffer, 0, captureWidth, offsetX, offsetY, captureWidth, captureHeight);
        // Right-hand and bottom windows are measured back from the far edge, so the inset is the
        // same on both sides.
        bmpOutput.getPixels(outputBuffer, outStride, captureWidth,
            bmpOutput.getWidth() - captureWidth - offsetX, offsetY, captureWidth, captureHeight);
        bmpOutput.getPixels(outputBuffer, 2 * outStride, captureWidth, offsetX,
            bmpOutput.getHeight() - captureHeight - offsetY, captureWidth, captureHeight);
        bmpOutput.getPixels(outputBuffer, 3 * outStride, captureWidth,
            bmpOutput.getWidth() - captureWidth - offsetX,
            bmpOutput.getHeight() - captureHeight - offsetY, captureWidth, captureHeight);
        // The fifth tile scales the full canvas, margins included, to the output size and follows
        // the four windows at 4 * outStride.
        cs = new Canvas(bmpWork);
        cs.drawBitmap(bmpOutput, mScaleHalf, null);
        bmpWork.getPixels(outputBuffer, 4 * outStride, bmpWork.getWidth(), 0, 0, bmpWork.getWidth(),
            bmpWork.getHeight());
        bProcessed = true;
    }
}

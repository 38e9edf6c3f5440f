/*
 * Holds Java copies of the three planes of a YUV_420_888 Image, with the strides needed to read
 * them, refilled by update for each frame of the same size. Each array is sized from its plane's
 * buffer capacity, and U and V share plane 1's row and pixel strides.
 */
package jp.co.welrirel.android.nnmodule;

import android.media.Image;

public class YUV420Buffer {
    static final String TAG = "YUV420Buffer";

    public byte[] Y;
    public byte[] U;
    public byte[] V;
    public int width;
    public int height;
    public int rowStrideY;
    public int rowStrideUV;
    public int pxStrideY;
    public int pxStrideUV;

    public YUV420Buffer(Image im) {
        width = im.getWidth();
        height = im.getHeight();

        Y = new byte[im.getPlanes()[0].getBuffer().capacity()];
        rowStrideY = im.getPlanes()[0].getRowStride();
        pxStrideY = im.getPlanes()[0].getPixelStride();

        U = new byte[im.getPlanes()[1].getBuffer().capacity()];
        V = new byte[im.getPlanes()[2].getBuffer().capacity()];
        rowStrideUV = im.getPlanes()[1].getRowStride();
        pxStrideUV = im.getPlanes()[1].getPixelStride();
    }

    public boolean update(Image im) {
        if (im.getWidth() != width || im.getHeight() != height) {
            Logger.e(TAG, "Unexpected size");
            return false;
        }

        // ByteBuffer.get fills each whole array from the buffer's current position and throws
        // BufferUnderflowException if fewer bytes remain.
        im.getPlanes()[0].getBuffer().get(Y);
        im.getPlanes()[1].getBuffer().get(U);
        im.getPlanes()[2].getBuffer().get(V);

        return true;
    }
}

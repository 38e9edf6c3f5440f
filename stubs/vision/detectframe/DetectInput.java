package detectframe;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;

import java.nio.ByteBuffer;

/**
 * Stand-in for the frame of the outside face-detection library (Google Play services' vision
 * Frame, not served by any registry here), under the name its callers use. See
 * facedetect/FaceLibChecker.java for the detector. It holds one image, as a Bitmap or as NV21
 * bytes, and the rotation code 0..3 (quarter turns clockwise) that turns it upright.
 */
public class DetectInput {
    public final int width;
    public final int height;
    public final int rotation;
    /** Packed ARGB pixels, row by row. */
    public final int[] pixels;

    private DetectInput(int width, int height, int rotation, int[] pixels) {
        this.width = width;
        this.height = height;
        this.rotation = rotation;
        this.pixels = pixels;
    }

    public static class Builder {
        private Bitmap mBitmap;
        private ByteBuffer mData;
        private int mWidth;
        private int mHeight;
        private int mRotation;

        public Builder setBitmap(Bitmap bitmap) {
            mBitmap = bitmap;
            return this;
        }

        /** Only ImageFormat.NV21 is read: a Y plane then interleaved V and U at half resolution. */
        public Builder setImageData(ByteBuffer data, int width, int height, int format) {
            if (format != ImageFormat.NV21) {
                throw new IllegalArgumentException("Unsupported format " + format);
            }
            mData = data;
            mWidth = width;
            mHeight = height;
            return this;
        }

        public Builder setRotation(int rotation) {
            mRotation = rotation;
            return this;
        }

        public DetectInput build() {
            if (mBitmap != null) {
                int[] px = new int[mBitmap.getWidth() * mBitmap.getHeight()];
                mBitmap.getPixels(px, 0, mBitmap.getWidth(), 0, 0, mBitmap.getWidth(), mBitmap.getHeight());
                return new DetectInput(mBitmap.getWidth(), mBitmap.getHeight(), mRotation, px);
            }
            int[] px = new int[mWidth * mHeight];
            int uv = mWidth * mHeight;
            for (int y = 0; y < mHeight; y++) {
                for (int x = 0; x < mWidth; x++) {
                    int c = uv + (y / 2) * mWidth + (x / 2) * 2;
                    float l = mData.get(y * mWidth + x) & 0xff;
                    float v = c < mData.limit() ? (mData.get(c) & 0xff) - 128 : 0;
                    float u = c + 1 < mData.limit() ? (mData.get(c + 1) & 0xff) - 128 : 0;
                    px[y * mWidth + x] = 0xff000000 | clamp(l + 1.402f * v) << 16
                            | clamp(l - 0.344f * u - 0.714f * v) << 8 | clamp(l + 1.772f * u);
                }
            }
            return new DetectInput(mWidth, mHeight, mRotation, px);
        }

        private static int clamp(float v) {
            return Math.max(0, Math.min(255, Math.round(v)));
        }
    }
}

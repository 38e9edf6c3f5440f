/*
 * Converts android.media.Image frames in YUV_420_888 to JPEG through a byte array built from Y
 * followed by chroma. It also rotates such buffers, a full Y plane then interleaved chroma of half
 * that size, by 90, 180 or 270 degrees. imageToJPEG flattens the planes, rotates them 90 degrees
 * and compresses the result with YuvImage at quality 100.
 */
package jp.co.welrirel.android.cameraaimanager.media;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.media.Image;
import android.util.Log;

import java.io.OutputStream;
import java.nio.ByteBuffer;

public final class YUVUtil {
    private static final String TAG = YUVUtil.class.getSimpleName();

    /**
     * Compresses the whole frame at quality 100 into out and leaves the stream open.
     */
    private static void NV21toJPEG(byte[] nv21, int width, int height, OutputStream out) {
        YuvImage yuv = new YuvImage(nv21, ImageFormat.NV21, width, height, null);
        yuv.compressToJpeg(new Rect(0, 0, width, height), 100, out);
    }

    /**
     * YUV_420_888 を NV21 に変換する。
     * Y, V, U の各プレーンの内容をこの順に連結する。
     */
    public static byte[] YUV_420_888toNV21(Image image) {

        // In YUV_420_888, planes 0, 1 and 2 hold Y, U and V.
        ByteBuffer yBuffer = image.getPlanes()[0].getBuffer();
        ByteBuffer uBuffer = image.getPlanes()[1].getBuffer();
        ByteBuffer vBuffer = image.getPlanes()[2].getBuffer();

        int ySize = yBuffer.remaining();
        int uSize = uBuffer.remaining();
        int vSize = vBuffer.remaining();
        // The length is the sum of the remaining byte counts. Each get advances its buffer's
        // position, so a second call on the same Image copies no bytes.
        byte[] nv21 = new byte[ySize + vSize + uSize];

        // U and V are swapped
        yBuffer.get(nv21, 0, ySize);
        vBuffer.get(nv21, ySize, vSize);
        uBuffer.get(nv21, ySize + vSize, uSize);

        return nv21;
    }

    public static void imageToJPEG(Image image, OutputStream out) {
        int format = image.getFormat();
        if (format == ImageFormat.YUV_420_888) {
            byte[] nv21 = YUV_420_888toNV21(image);
            byte[] nv21rotated = rotate90Degree(nv21, image.getWidth(), image.getHeight());
            // Width and height are swapped because of the rotation, so a 640x480 frame becomes a
            // 480x640 JPEG.
            NV21toJPEG(nv21rotated, image.getHeight(), image.getWidth(), out);
        } else {
            Log.w(TAG, "format is not YUV_420_888");
        }
    }

    /**
     * YUV420を180度回転
     */
    public static byte[] rotate180Degree(byte[] src, int width, int height) {

        int yPic = width * height;

        // A 640x480 buffer gives a 307200-byte luma area and a total of 460800 bytes.
        int dstSize = yPic + yPic / 2;
        byte[] dst = new byte[dstSize];

        int writePos = 0;

        // Reading the luma bytes backward rotates that plane by 180 degrees.
        for (int yDst = yPic-1; yDst >= 0; yDst -= 1) {
            dst[writePos] = src[yDst];
            writePos += 1;
        }

        // Chroma pairs are taken from the end, but each pair keeps its internal byte order, so the
        // two chroma channels are not swapped.
        for (int vuDst = dstSize-1; vuDst >= yPic; vuDst -= 2) {
            dst[writePos] = src[vuDst-1];
            writePos += 1;
            dst[writePos] = src[vuDst];
            writePos += 1;
        }

        return dst;
    }

    /**
     * YUV420を90度回転.
     */
    public static byte[] rotate90Degree(byte[] src, int width, int height) {

        int yPic = width * height;

        int dstSize = yPic + yPic / 2;
        byte[] dst = new byte[dstSize];

        int writePos = 0;

        // Each output row is a source column read bottom to top. A 2x2 luma [a b; c d] becomes [c
        // a; d b].
        for (int x = 0; x < width; x++) {
            for (int y = height - 1; y >= 0; y--) {
                int yDst = y * width + x;
                dst[writePos] = src[yDst];
                writePos += 1;
            }
        }

        // Chroma is written from the end backward: column pairs from the right, rows from the top.
        // The second byte of each pair is written first so the pair's order is kept.
        writePos = dstSize-1;
        for (int x = width-1; x > 0; x -= 2) {
            int vDst = yPic;
            for (int y = 0; y < height / 2; y++) {
                dst[writePos] = src[vDst+x];
                writePos -= 1;
                dst[writePos] = src[vDst+x-1];
                writePos -= 1;
                vDst += width;
            }
        }

        return dst;
    }

    /**
     * YUV420を270度回転
     */
    public static byte[] rotate270Degree(byte[] src, int width, int height) {

        int yPic = width * height;

        int dstSize = yPic + yPic / 2;
        byte[] dst = new byte[dstSize];

        int writePos = 0;

        // For 270 degrees, source columns are taken from right to left, each read top to bottom.
        for (int x = width - 1; x >= 0; x--) {
            for (int y = 0; y < height; y++) {
                int yDst = y * width + x;
                dst[writePos] = src[yDst];
                writePos += 1;
            }
        }

        writePos = dstSize-1;
        // Chroma is written from the end backward: column pairs from the left, rows from the
        // bottom. src[i+1] takes the higher index so each pair keeps its order.
        for (int x = 0; x < width; x += 2) {
            for (int y = height / 2 - 1; y >= 0; y--) {
                int uvDst = y * width + yPic;
                int i = uvDst + x;
                dst[writePos] = src[i+1];
                writePos -= 1;
                dst[writePos] = src[i];
                writePos -= 1;
            }
        }

        return dst;
    }
}

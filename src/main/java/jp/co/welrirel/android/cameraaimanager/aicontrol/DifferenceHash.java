package jp.co.welrirel.android.cameraaimanager.aicontrol;

import android.graphics.Bitmap;

/**
 * Difference hash of each frame and its distance to the hash of the frame before. The frame's
 * luma is averaged over a grid of 9 x 8 cells; row r of the hash holds 8 bits, bit c set when
 * cell c of that row is brighter than cell c + 1. The distance is the share of the 64 bits that
 * changed since the previous frame, in percent (0 for the first frame after init).
 */
public class DifferenceHash {
    private static final int COLUMNS = 9;
    private static final int ROWS = 8;

    private int[] mPreviousHash = null;

    public DifferenceHash() {
        init();
    }

    public void init() {
        mPreviousHash = null;
    }

    public HashInfo getHashDistance(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        int[] luma = new int[pixels.length];
        for (int i = 0; i < pixels.length; i++) {
            int c = pixels[i];
            luma[i] = (299 * ((c >> 16) & 0xff) + 587 * ((c >> 8) & 0xff) + 114 * (c & 0xff)) / 1000;
        }
        return next(luma, width, height);
    }

    /** nv21 starts with the luma plane of width x height bytes; only that plane is read. */
    public HashInfo getHashDistance(byte[] nv21, int width, int height) {
        int[] luma = new int[width * height];
        for (int i = 0; i < luma.length; i++) {
            luma[i] = nv21[i] & 0xff;
        }
        return next(luma, width, height);
    }

    private synchronized HashInfo next(int[] luma, int width, int height) {
        long[] sum = new long[COLUMNS * ROWS];
        long[] count = new long[COLUMNS * ROWS];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int cell = (y * ROWS / height) * COLUMNS + x * COLUMNS / width;
                sum[cell] += luma[y * width + x];
                count[cell]++;
            }
        }
        int[] hash = new int[ROWS];
        for (int r = 0; r < ROWS; r++) {
            for (int c = 0; c < COLUMNS - 1; c++) {
                int i = r * COLUMNS + c;
                if (sum[i] * Math.max(count[i + 1], 1) > sum[i + 1] * Math.max(count[i], 1)) {
                    hash[r] |= 1 << c;
                }
            }
        }
        int changed = 0;
        if (mPreviousHash != null) {
            for (int r = 0; r < ROWS; r++) {
                changed += Integer.bitCount(hash[r] ^ mPreviousHash[r]);
            }
        }
        mPreviousHash = hash;
        return new HashInfo(hash, changed * 100 / (ROWS * (COLUMNS - 1)));
    }

    /** The rows as two hex digits each, e.g. "00ff10..." */
    public static String toStringHash(int[] hash) {
        StringBuilder str = new StringBuilder();
        if (hash != null) {
            for (int row : hash) {
                str.append(String.format("%02x", row));
            }
        }
        return str.toString();
    }
}

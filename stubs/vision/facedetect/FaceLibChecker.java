package facedetect;

import android.content.Context;
import android.graphics.PointF;
import android.util.SparseArray;

import detectframe.DetectInput;

/**
 * Stand-in for the face detector of an outside library (Google Play services' vision
 * FaceDetector, not served by any registry here), under the names its callers use:
 * facedetect.FaceLibChecker, facedetect.FaceResult and detectframe.DetectInput. The library is
 * part of this stand-in, so it is always operational.
 *
 * The rule it detects by, computed from the frame's pixels: a pixel is skin when
 * R > 95, G > 40, B > 20, R > G + 15, R > B and max(R, G, B) - min(R, G, B) > 15. When at least
 * 0.5 % of the frame is skin, there is one face: the box around the skin pixels, in the upright
 * frame (the input turned by its rotation code, quarter turns clockwise). Its score is the share
 * of skin pixels in the box; its smiling probability is the share of pixels in the lower third of
 * the box that are not skin (an open mouth), times 2, at most 1. There is no head pose: the
 * Euler angles are 0. With tracking on, a face keeps its id while it overlaps the face of the
 * previous frame; a new face gets the next id.
 */
public class FaceLibChecker {
    private final boolean mTracking;
    private int mNextId = 0;
    private FaceResult mLast;

    private FaceLibChecker(boolean tracking) {
        mTracking = tracking;
    }

    public static class Builder {
        private boolean mTracking;

        public Builder(Context context) {
        }

        public Builder setTrackingEnabled(boolean tracking) {
            mTracking = tracking;
            return this;
        }

        /** Accuracy, landmark and classification settings: this detector has one way of working. */
        public Builder setMode(int mode) {
            return this;
        }

        public Builder setLandmarkType(int type) {
            return this;
        }

        public Builder setClassificationType(int type) {
            return this;
        }

        public FaceLibChecker build() {
            return new FaceLibChecker(mTracking);
        }
    }

    public boolean isOperational() {
        return true;
    }

    public void release() {
        mLast = null;
    }

    static boolean isSkin(int c) {
        int r = (c >> 16) & 0xff, g = (c >> 8) & 0xff, b = c & 0xff;
        return r > 95 && g > 40 && b > 20 && r > g + 15 && r > b
                && Math.max(r, Math.max(g, b)) - Math.min(r, Math.min(g, b)) > 15;
    }

    public synchronized SparseArray<FaceResult> detect(DetectInput input) {
        SparseArray<FaceResult> faces = new SparseArray<>();
        int w = input.width, h = input.height;
        int left = w, top = h, right = -1, bottom = -1, count = 0;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                if (isSkin(input.pixels[y * w + x])) {
                    count++;
                    left = Math.min(left, x);
                    right = Math.max(right, x + 1);
                    top = Math.min(top, y);
                    bottom = Math.max(bottom, y + 1);
                }
            }
        }
        if (count == 0 || count * 200L < (long) w * h) {
            mLast = null;
            return faces;
        }
        int open = 0, lower = 0;
        for (int y = bottom - (bottom - top) / 3; y < bottom; y++) {
            for (int x = left; x < right; x++, lower++) {
                open += isSkin(input.pixels[y * w + x]) ? 0 : 1;
            }
        }
        float[] box = upright(input.rotation, w, h, left, top, right, bottom);
        float score = (float) count / ((right - left) * (bottom - top));
        float smile = lower == 0 ? 0 : Math.min(1f, 2f * open / lower);
        int id = mTracking && mLast != null && mLast.overlaps(box) ? mLast.getId() : mNextId++;
        mLast = new FaceResult(id, new PointF(box[0], box[1]), box[2] - box[0], box[3] - box[1], score, smile);
        faces.put(id, mLast);
        return faces;
    }

    /** The box (left, top, right, bottom) of a w x h frame, in the frame turned upright. */
    private static float[] upright(int rotation, int w, int h, int l, int t, int r, int b) {
        switch (rotation) {
            case 1:
                return new float[] {h - b, l, h - t, r};
            case 2:
                return new float[] {w - r, h - b, w - l, h - t};
            case 3:
                return new float[] {t, w - r, b, w - l};
            default:
                return new float[] {l, t, r, b};
        }
    }
}

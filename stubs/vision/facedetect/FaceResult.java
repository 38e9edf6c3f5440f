package facedetect;

import android.graphics.PointF;

/**
 * Stand-in for a face found by the outside face-detection library (Google Play services' vision
 * Face); see FaceLibChecker.java for the rule the faces come from.
 */
public class FaceResult {
    private final int mId;
    private final PointF mPosition;
    private final float mWidth;
    private final float mHeight;
    private final float mScore;
    private final float mSmile;

    FaceResult(int id, PointF position, float width, float height, float score, float smile) {
        mId = id;
        mPosition = position;
        mWidth = width;
        mHeight = height;
        mScore = score;
        mSmile = smile;
    }

    boolean overlaps(float[] box) {
        return box[0] < mPosition.x + mWidth && mPosition.x < box[2]
                && box[1] < mPosition.y + mHeight && mPosition.y < box[3];
    }

    public int getId() {
        return mId;
    }

    public String getName() {
        return "face";
    }

    public float getScore() {
        return mScore;
    }

    /** The top left corner of the face box. */
    public PointF getPosition() {
        return mPosition;
    }

    public float getWidth() {
        return mWidth;
    }

    public float getHeight() {
        return mHeight;
    }

    public float getEulerX() {
        return 0;
    }

    public float getEulerY() {
        return 0;
    }

    public float getEulerZ() {
        return 0;
    }

    public float getSmileScore() {
        return mSmile;
    }
}

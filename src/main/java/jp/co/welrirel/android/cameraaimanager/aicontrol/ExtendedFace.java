package jp.co.welrirel.android.cameraaimanager.aicontrol;

import android.graphics.Rect;

/**
 * A camera face with the vendor's smile values. Smile degree and confidence are -1 until set.
 */
public class ExtendedFace {
    private final int mId;
    private Rect mBounds;
    private int mSmileDegree = -1;
    private int mSmileConfidence = -1;

    public ExtendedFace(int id) {
        mId = id;
    }

    public int getId() {
        return mId;
    }

    public Rect getBounds() {
        return mBounds;
    }

    public void setBounds(Rect bounds) {
        mBounds = bounds;
    }

    /** 0..100, or -1 when unknown. */
    public int getSmileDegree() {
        return mSmileDegree;
    }

    public void setSmileDegree(byte degree) {
        mSmileDegree = degree;
    }

    public void setSmileConfidence(byte confidence) {
        mSmileConfidence = confidence;
    }
}

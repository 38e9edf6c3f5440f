/*
 * Holds one framing result: a trigger id, a rectangle and a correction angle. The rectangle is
 * copied on the way in and out, so callers cannot change the stored one. A null rectangle forces
 * the angle to 0.
 */
package jp.co.welrirel.android.cameraaimanager;

import android.graphics.Rect;

public class FramingInfo {

  // TAGは15字以内
  private static final String TAG = FramingInfo.class.getSimpleName();

  private int mTriggerId;
  private Rect mFramingRect;
  // 補正角度
  private float mCorrectionAngle;

  public FramingInfo(int id, Rect rect, float angle) {
    mTriggerId = id;
    if (null != rect) {
      mFramingRect = new Rect(rect);
      mCorrectionAngle = angle;
    } else {
      AILog.d(TAG, "FramingRect is Null");
      mFramingRect = null;
      mCorrectionAngle = 0;
    }
  }

  public int getTriggerId() {
    return mTriggerId;
  }

  public Rect getFramingRect() {
    if (mFramingRect == null) {
      return null;
    } else {
      return new Rect(mFramingRect);
    }
  }

  public float getCorrectionAngle() {
    return mCorrectionAngle;
  }

  @Override
  public String toString() {
    return "[triggerId=" + mTriggerId + " rect=" + mFramingRect + " angle=" + mCorrectionAngle + "]";
  }
}

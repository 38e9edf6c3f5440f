/*
 * Records one shutter trigger: its source (a FROM_ value) and timestamp, both fixed at
 * construction. It also holds a cause code, a shutter decision with the time it was made, a focus
 * point, an id, an AIResult, and a framing rectangle with an angle. Accessors are plain field
 * access except setShutter, which also stamps the judge time, and getFramingRect, which hands out
 * a copy. geCauseName turns a cause code into a Japanese label.
 */
package jp.co.welrirel.android.cameraaimanager;

import android.graphics.Point;
import android.graphics.Rect;

import jp.co.welrirel.android.cameraaimanager.data.AIResult;

public class Trigger {

  private static final String TAG = "Trigger";

  /**
   * 撮影トリガーの由来。
   */
  public static final int NO_DATA = -1;

  public static final int FROM_NONE = 0;
  public static final int FROM_DETECTION = 1;
  public static final int FROM_AESTHETIC = 2;
  public static final int FROM_SCENE = 3;
  public static final int FROM_FACE = 4;
  public static final int FROM_SENSOR = 5;

  // 撮影トリガーの由来
  private int mFrom;

  // 撮影トリガーの原因が発生した時間を表す
  private long mTimestamp;

  private boolean mShutter = false;
  private Point mPoint = null;
  private long mJudgeTime = 0;

  /**
   * 撮影トリガーの原因。
   */
  public static final int CAUSE_SHUTTER_REQUESTING = -3;
  /**
   * Negative cause values sit beside the positive ones, and geCauseName has a label for none of
   * them.
   */
  public static final int CAUSE_OBJECT_BLUR = -4;
  public static final int CAUSE_NONE = 0;
  public static final int CAUSE_RECOMMEND_AESTHETIC_ENGINE = 1;
  public static final int CAUSE_FRAMESCORE_UP = 2;
  public static final int CAUSE_OBJECT_CENTER = 3;
  public static final int CAUSE_OBJECT_OVERLAP = 4;
  public static final int CAUSE_OTHER_OBJECT = 5;
  public static final int CAUSE_OTHER_OBJECT_PATTERN = 6;
  public static final int CAUSE_SMILE = 7;
  public static final int CAUSE_SMILE_UP = 8;
  public static final int CAUSE_DEVICE_PAUSE = 9;
  public static final int CAUSE_CONJECTURE = 10;
  public static final int CAUSE_ABSOLUTE_GUARD_TIMER = -2;
  public static final int CAUSE_GUARD_TIMER = -1;

  // 撮影トリガーの原因。
  private int mCause = Trigger.CAUSE_NONE;

  private AIResult mAIResult = null;

  /**
   * mId stays -1 until setId runs, and getFramingRect returns null while mFramingRect is null.
   */
  private int mId = -1;
  private Rect mFramingRect;
  private float mCorrectionAngle = 0;

  public Trigger(int from, long timestamp) {
    mFrom = from;
    mTimestamp = timestamp;
  }

  public void setFrom(int from) {
    mFrom = from;
  }

  public int getFrom() {
    return mFrom;
  }

  public long getTimestamp() {
    return mTimestamp;
  }

  public void setShutter(boolean flag) {
    mShutter = flag;
    // Stamped with wall-clock milliseconds on every call, whether flag is true or false, so
    // getJudgeTime reflects the latest decision, not the first true one.
    mJudgeTime = System.currentTimeMillis();
  }

  public boolean getShutter() {
    return mShutter;
  }

  public long getJudgeTime() {
    return mJudgeTime;
  }

  public void setFocusPoint(Point point) {
    mPoint = point;
  }

  public Point getFocusPoint() {
    return mPoint;
  }

  public void setId(int id) {
    mId = id;
  }

  public int getId() {
    return mId;
  }

  public void setCause(int causeId) {
    mCause = causeId;
  }

  public int getCause() {
    return mCause;
  }

  /**
   * Nine cause codes have labels; CAUSE_NONE, CAUSE_OTHER_OBJECT_PATTERN and every negative code
   * return "unknown causeId". For example, geCauseName(7) returns the smile label and
   * geCauseName(6) returns the unknown text.
   */
  public static String geCauseName(int causeId) {
    String causeName;
    switch (causeId) {
      case CAUSE_SMILE:
        causeName = "笑顔：笑顔";
        break;
      case CAUSE_SMILE_UP:
        causeName = "笑顔：笑顔度アップ";
        break;
      case CAUSE_FRAMESCORE_UP:
        causeName = "構図：スコアアップ";
        break;
      case CAUSE_OBJECT_CENTER:
        causeName = "物体：中央";
        break;
      case CAUSE_OBJECT_OVERLAP:
        causeName = "物体：重なり";
        break;
      case CAUSE_OTHER_OBJECT:
        causeName = "物体：別物体";
        break;
      case CAUSE_RECOMMEND_AESTHETIC_ENGINE:
        causeName = "構図：おすすめ";
        break;
      case CAUSE_DEVICE_PAUSE:
        causeName = "センサー：端末静止";
        break;
      case CAUSE_CONJECTURE:
        causeName = "その他：忖度";
        break;
      default:
        causeName = "unknown causeId";
        break;
    }
    return causeName;
  }

  public void setAIResult(AIResult result) {
    mAIResult = result;
  }

  public AIResult getAIResult() {
    return mAIResult;
  }

  public Rect getFramingRect() {
    if (null == mFramingRect) {
      return null;
    } else {
      return new Rect(mFramingRect);
    }
  }

  @Override
  public String toString() {
    // Starts with the bare shutter flag, followed by point, judge time, from, cause, id, rect and
    // angle.
    return mShutter + " [ point=" + mPoint + " time=" + mJudgeTime + " from=" + mFrom + " cause=" + mCause + " id=" + mId + " rect=" + mFramingRect + " angle=" + mCorrectionAngle + " ]";
  }

}

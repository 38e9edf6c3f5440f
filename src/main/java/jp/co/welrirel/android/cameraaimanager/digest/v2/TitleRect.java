/*
 * Keeps where a title area was found on the VGA analysis frame, together with the saved picture
 * size and the VGA area the picture covers, and maps the title area onto the saved JPEG.
 * convertToJpegRect scales the VGA rectangle by the ratio of the picture width to the framing
 * width. checkRectForJpeg then trims the result into a square that ends inside the picture.
 */
package jp.co.welrirel.android.cameraaimanager.digest.v2;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.RectF;

import jp.co.welrirel.android.cameraaimanager.AILog;

/**
 * タイトル範囲を保持し、Jpeg上の範囲に変換するクラス
 */
public class TitleRect {
    private static final String TAG = TitleRect.class.getSimpleName();
    // トリガーID
    private int mTriggerId;
    // VGA画面上の範囲
    private RectF mTitleRectVGA;
    // 保存画像サイズ
    private Rect mPictureRect;
    // VGA画面上の保存範囲
    private Rect mFramingRectVGA;
    // ObjectId
    private int mObjectId;
    /**
     * コンストラクタ
     * @param triggerId
     * @param titleRectVGA
     * @param pictureRect
     * @param framingRectVGA
     * @param objectId
     */
    public TitleRect(int triggerId, RectF titleRectVGA, Rect pictureRect, Rect framingRectVGA, int objectId) {
        mTriggerId = triggerId;
        mTitleRectVGA = titleRectVGA;
        mPictureRect = pictureRect;
        mFramingRectVGA = framingRectVGA;
        mObjectId = objectId;
    }
    /**
     * Jpegの範囲を正方形にし、保存画像サイズに収まるよう補正する
     * @param jpegRect
     * @param pictureRect
     */
    public static void checkRectForJpeg(Rect jpegRect, Rect pictureRect) {
        AILog.d(TAG, "checkRectForJpeg() start rect=" + jpegRect + " pictureRect=" + pictureRect);
        // Does nothing when either rect is null. First the longer side is cut back to the length
        // of the shorter one from the right or bottom edge. Then any overrun past the picture's
        // right or bottom edge is taken off both right and bottom, so the square stays square with
        // its top-left corner fixed. Example: (100,100,500,400) becomes (100,100,400,400), and
        // with a picture right edge of 350 it becomes (100,100,350,350). Left and top are never
        // checked against the picture.
        if ((jpegRect != null) && (pictureRect != null)) {
            if (jpegRect.width() > jpegRect.height()) {
                jpegRect.right = jpegRect.right - (jpegRect.width() - jpegRect.height());
            } else if (jpegRect.width() < jpegRect.height()) {
                jpegRect.bottom = jpegRect.bottom - (jpegRect.height() - jpegRect.width());
            }
            if (jpegRect.right > pictureRect.right) {
                int value = jpegRect.right - pictureRect.right;
                jpegRect.right = jpegRect.right - value;
                jpegRect.bottom = jpegRect.bottom - value;
            }
            if (jpegRect.bottom > pictureRect.bottom) {
                int value = jpegRect.bottom - pictureRect.bottom;
                jpegRect.right = jpegRect.right - value;
                jpegRect.bottom = jpegRect.bottom - value;
            }
            AILog.d(TAG, "checkRectForJpeg() end rect=" + jpegRect);
        }
    }

    /**
     * RectFから、Jpegの範囲に変換する
     * @param context
     * @return
     */
    public Rect convertToJpegRect(Context context) {
        AILog.d(TAG, "convertToJpegRect() start");
        if ((mTitleRectVGA != null) && (mPictureRect != null) && (mFramingRectVGA != null)) {
            AILog.d(TAG, "pictureRect width=" + mPictureRect.width() + " height=" + mPictureRect.height() + " aspect=" + (float)mPictureRect.width() / (float)mPictureRect.height());
            AILog.d(TAG, "framingRectVGA width=" + mFramingRectVGA.width() + " height=" + mFramingRectVGA.height() + " aspect=" + (float)mFramingRectVGA.width() / (float)mFramingRectVGA.height());
            // A single width-based scale is used for both axes, and the VGA coordinates are scaled
            // without subtracting the framing rectangle's origin. Example: a 4000-wide picture and
            // a 640-wide framing rect give a scale of 6.25, so a left of 64 maps to 400; the int
            // cast truncates each value.
            float scaleW = (float)mPictureRect.width() / (float)mFramingRectVGA.width();
            AILog.d(TAG, "scale=" + scaleW);
            Rect rect = new Rect();
            rect.right  = (int)(mTitleRectVGA.right * scaleW);
            rect.left   = (int)(mTitleRectVGA.left * scaleW);
            rect.top    = (int)(mTitleRectVGA.top * scaleW);
            rect.bottom = (int)(mTitleRectVGA.bottom * scaleW);
            checkRectForJpeg(rect, mPictureRect);
            AILog.d(TAG, "rect=" + rect + " width=" + rect.width() + " height=" + rect.height() + " pictureRect=" + mPictureRect);
            return rect;
        }
        // Null when any of the three stored rectangles is missing.
        return null;
    }

    /**
     * ObjectIdを取得する
     * @return
     */
    public int getObjectId() {
        return mObjectId;
    }

    /**
     * TriggerIdを取得する
     * @return
     */
    public int getTriggerId() {
        return mTriggerId;
    }

    @Override
    public String toString() {
        return "[triggerId=" + mTriggerId + " titleRectVGA=" + mTitleRectVGA + " pictureRect=" + mPictureRect
                + " framingRectVGA=" + mFramingRectVGA + " objectId=" + mObjectId + "]";
    }
}

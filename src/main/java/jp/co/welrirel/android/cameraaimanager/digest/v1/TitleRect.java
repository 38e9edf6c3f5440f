/*
 * Keeps a title rectangle measured on a VGA-sized frame, together with the real picture size and
 * the VGA framing rectangle. It converts the title rectangle into JPEG pixel coordinates. The
 * conversion scales by the ratio of picture width to framing width, then checkRectForJpeg squares
 * the result and pulls it inside the picture's right and bottom edges. checkRectForJpeg is also
 * called on its own by ScenarioMaker, and it changes the Rect it is given.
 */
package jp.co.welrirel.android.cameraaimanager.digest.v1;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.RectF;

import jp.co.welrirel.android.cameraaimanager.AILog;

/**
 * ダイジェスト内のタイトル画像に対するRect情報。
 * 
 */
public class TitleRect {
    
    private static final String TAG = "TitleRect";
    
    /**
     * トリガーID。
     */
    private int mTriggerId;
    
    /**
     * VGAサイズにおけるタイトル画像のRect情報。
     */
    private RectF mTitleRectVGA;
    
    /**
     * 画像本体のRect情報。
     */
    private Rect mPictureRect;
    
    /**
     * VGAサイズにおけるフレーミングのRect情報。
     */
    private Rect mFramingRectVGA;
    
    public TitleRect(int triggerId, RectF titleRectVGA, Rect pictureRect, Rect framingRectVGA) {
        mTriggerId = triggerId;
        mTitleRectVGA = titleRectVGA;
        mPictureRect = pictureRect;
        mFramingRectVGA = framingRectVGA;
    }
    
    /**
     * トリガーIDを取得する。
     */
    public int getTriggerId() {
        return mTriggerId;
    }
    
    /**
     * VGAサイズにおけるタイトル画像のRect情報をJPEGに対応したRect情報に変換する。
     * 
     * @return JPEGに対応したRect情報
     */
    public Rect convertToJpegRect(Context context) {
        AILog.d(TAG, "convertToJpegRect() start");
        
        if (mTitleRectVGA == null || mPictureRect == null
                || mFramingRectVGA == null) {
            return null;
        }
        
        Rect jpegRect = null;
        
        float pictureAspect = 0;
        pictureAspect = (float) mPictureRect.width() / mPictureRect.height();
        AILog.d(TAG, "pictureRect width=" + mPictureRect.width() + " height="
                        + mPictureRect.height() + " aspect=" + pictureAspect);
        
        float framingAspect = 0;
        framingAspect = (float) mFramingRectVGA.width() / mFramingRectVGA.height();
        AILog.d(TAG, "framingRectVGA width=" + mFramingRectVGA.width() + " height="
                + mFramingRectVGA.height() + " aspect=" + framingAspect);
        
        // For example, a picture 4000 wide and a framing rectangle 640 wide give a scale of 6.25,
        // so a title left edge of 100 maps to 625 after truncation to int.
        float scale = (float) mPictureRect.width() / mFramingRectVGA.width();
        AILog.d(TAG, "scale=" + scale);
        
        jpegRect = new Rect();
        jpegRect.right = (int) (mTitleRectVGA.right * scale);
        jpegRect.left = (int) (mTitleRectVGA.left * scale);
        jpegRect.top = (int) (mTitleRectVGA.top * scale);
        jpegRect.bottom = (int) (mTitleRectVGA.bottom * scale);
        
        checkRectForJpeg(jpegRect, mPictureRect);
        
        AILog.d(TAG, "rect=" + jpegRect + " width=" + jpegRect.width()
                        + " height=" + jpegRect.height() + " pictureRect=" + mPictureRect);
        
        return jpegRect;
    }
    
    /**
     * Rectを正方形にし、画像の右端・下端を超えないよう補正する。
     */
    public static void checkRectForJpeg(Rect rect, Rect pictureRect) {
        AILog.d(TAG, "checkRectForJpeg() start rect=" + rect + " pictureRect=" + pictureRect);
        
        if (rect != null && pictureRect != null) {
            if (rect.width() > rect.height()) {
                int margin = rect.width() - rect.height();
                rect.right -= margin;
            } else if (rect.width() < rect.height()) {
                int margin = rect.height() - rect.width();
                rect.bottom -= margin;
            }
            
            if (rect.right > pictureRect.right) {
                int margin = rect.right - pictureRect.right;
                rect.right -= margin;
                rect.bottom -= margin;
            }
            
            if (rect.bottom > pictureRect.bottom) {
                int margin = rect.bottom - pictureRect.bottom;
                rect.right -= margin;
                rect.bottom -= margin;
            }
            
            AILog.d(TAG, "checkRectForJpeg() end rect=" + rect);
        }
    }
    
    @Override
    public String toString() {
        return "[triggerId=" + mTriggerId + " titleRectVGA=" + mTitleRectVGA
                + " pictureRect=" + mPictureRect + " framingRectVGA=" + mFramingRectVGA
                + "]";
    }
}

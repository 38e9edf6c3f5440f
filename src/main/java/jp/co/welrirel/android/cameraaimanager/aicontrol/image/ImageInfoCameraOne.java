package jp.co.welrirel.android.cameraaimanager.aicontrol.image;

import android.graphics.Rect;

/**
 * 入力画像のサイズと回転を情報を保有するクラスです (Camera One用)。
 * <BR>
 * ImageInfo(API)のCamera One対応サブクラス
 * @see ImageInfo
 */
public class ImageInfoCameraOne extends ImageInfo {
    private static final String TAG = ImageInfoCameraOne.class.getSimpleName();

    /**
     * のRectオブジェクトを新規生成します
     * @param width 画像全体の幅
     * @param height 画像全体の高さ
     * @param rotation 回転角度
     * @param cameraType 静止画にするか動画用にするか
     */
    public ImageInfoCameraOne(int width, int height, int rotation, CameraType cameraType) {
        super(width, height, rotation, cameraType);
    }

    /**
     * のRectオブジェクトを新規生成します(動画のとき)
     * @param width 画像全体の幅
     * @param height 画像全体の高さ
     * @param rotation 回転角度
     * @param cameraType 静止画にするか動画用にするか
     * @param movieWidth 取得した動画の幅(未使用)
     * @param movieHeight 取得した動画の高さ(未使用)
     * @param zoomScale 取得した動画のzoomScale(未使用)
     * @param eisOn 取得時のEISの状態(未使用)
     */
    public ImageInfoCameraOne(
            int width, int height, int rotation, CameraType cameraType
            , int movieWidth, int movieHeight, float zoomScale, boolean eisOn) {
        super(width, height, rotation, cameraType,
              movieWidth, movieHeight, zoomScale, eisOn);
    }

    /**
    * <p>
    * 生成したインスタンスを返す。
    */
   @Override
   public ImageInfoCameraOne clone() {
   // Movie fields are unboxed only when all of them are set; otherwise the still-only constructor is used.
   if (!hasMovieFields()) {
       return new ImageInfoCameraOne(getWidth(), getHeight(), getRotation(), getCameraType());
   }
   return new ImageInfoCameraOne(getWidth(), getHeight(), getRotation(), getCameraType(),
                                 getMovieWidth(), getMovieHeight(), getZoomScale(), getEisOn());
   }

   @Override
   public Rect getMoviePreview() {
       // Both previews are the full image rect whatever the camera type, so getRect(type) never
       // throws here for still or movie.
       return getRect();
   }

   @Override
   public Rect getStillPreview() {
       return getRect();
   }

   @Override
   public String toString() {
       return TAG + " " + super.toString();
   }

   /**
    * 指定されたRectをカメラタイプに依らずそのまま複製して返す。
    *
    * @return 生成したRect
    */
   @Override
   public Rect convertArea(Rect rect, CameraType cameraType) {
       // No coordinate change takes place. A new Rect is returned so the caller's rect is not
       // shared.
       return new Rect(rect);
   }

}

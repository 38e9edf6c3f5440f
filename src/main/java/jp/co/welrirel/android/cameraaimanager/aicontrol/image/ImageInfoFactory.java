/*
 * Builds the ImageInfo subclass for the current camera setup. The Image and Bitmap overloads only
 * read the frame size and pass it to the int overload. That overload combines the preview rotation
 * and zoom scale from CameraData with the movie size, EIS flag and camera value read from the
 * Bundle. Camera value 1 yields ImageInfoCameraOne; any other value picks a class by the
 * DeviceInfo product name and recomputes the zoom from CameraData.getZoom().
 */
package jp.co.welrirel.android.cameraaimanager.aicontrol.image;

import android.graphics.Bitmap;
import android.media.Image;
import android.os.Bundle;

import jp.co.welrirel.android.cameraaimanager.CameraData;
import jp.co.welrirel.android.cameraaimanager.DeviceInfo;

/**
 * ImageInfoのファクトリクラス.
 *
 */
public class ImageInfoFactory {
    /** クラス名 */
    private static final String TAG = ImageInfoFactory.class.getSimpleName();

    /**
     * ImageInfoを取得します.
     * @param image プレビュー画像
     * @param intentImageInfo IntentImageInfo
     * @return ImageInfo
     */
    public static ImageInfo getInstance(Image image, Bundle intentImageInfo) {
        return getInstance(image.getWidth(), image.getHeight(), intentImageInfo);
    }

    /**
     * ImageInfoを取得します.
     * @param bitmap プレビュー画像
     * @param intentImageInfo IntentImageInfo
     * @return ImageInfo
     */
    public static ImageInfo getInstance(Bitmap bitmap, Bundle intentImageInfo) {
        return getInstance(bitmap.getWidth(), bitmap.getHeight(), intentImageInfo);
    }

    /**
     * ImageInfoを取得します.
     * @param width プレビュー画像の幅
     * @param height プレビュー画像の高さ
     * @param intentImageInfo IntentImageInfo
     * @return ImageInfo
     */
    public static ImageInfo getInstance(int width, int height, Bundle intentImageInfo) {
        int orientation = CameraData.getPreviewRotation();
        int movieWidth = intentImageInfo.getInt("movieWidth");
        int movieHeight = intentImageInfo.getInt("movieHeight");
        float zoom = CameraData.getZoomScale();
        boolean eis = intentImageInfo.getBoolean("eis");

        // camera: 0=静止画, 1=カメラ1
        if (intentImageInfo.getInt("camera") == 1) {
            // Only this branch keeps the zoom scale from CameraData.getZoomScale(), and it is
            // always typed as a movie camera.
            return new ImageInfoCameraOne(width, height, orientation, ImageInfo.CameraType.MOVIE_CAMERA, movieWidth, movieHeight, zoom , eis);
        } else {
            // Any value other than 0 or 1 is treated as a movie camera, and a missing "camera" key
            // reads as 0 in a Bundle, so it means still camera.
            ImageInfo.CameraType cameraType = intentImageInfo.getInt("camera") == 0 ? ImageInfo.CameraType.STILL_CAMERA : ImageInfo.CameraType.MOVIE_CAMERA;
            // A product not listed here throws IllegalArgumentException, so each supported device
            // needs its own case.
            switch (DeviceInfo.getProduct()) {
                case "Banagher":
                    // カメラズームを仮想ズーム(0.7倍から設定可能)に変換
                    zoom = 0.7F + CameraData.getZoom() * 0.1f;
                    // Each zoom step adds 0.1 from a base of 0.7, for example getZoom() 3 gives
                    // 0.7 + 0.3 = 1.0.
                    return new ImageInfoBanagher(width, height, orientation, cameraType, movieWidth, movieHeight, zoom, eis);
                case "Dozle":
                    // カメラズームを仮想ズーム(1.0倍から設定可能)に変換
                    zoom = 1.0F + CameraData.getZoom() * 0.1f;
                    // Here the base is 1.0, for example getZoom() 5 gives 1.5.
                    return new ImageInfoDozle(width, height, orientation, cameraType, movieWidth, movieHeight, zoom, eis);
                default: {
                    throw new IllegalArgumentException("Unknown product : " + DeviceInfo.getProduct());
                }
            }
        }
    }
}

package jp.co.welrirel.android.cameraaimanager.state;

import android.graphics.Bitmap;
import android.media.Image;

import jp.co.welrirel.android.cameraaimanager.aicontrol.image.ImageInfo;

/***********************************************************************/
/**
 * AI処理へ写真を渡すインターフェース。
 *
 */
public interface IImageFeeder {

    /**
     * ビットマップを渡す。
     *
     * @param bitmap    ビットマップ
     * @param imageInfo 画像情報
     */
    void feedBitmap(Bitmap bitmap, ImageInfo imageInfo);

    /**
     * YUV画像を渡す。
     *
     * @param image     YUV画像
     * @param imageInfo 画像情報
     */
    void feedImage(Image image, ImageInfo imageInfo);

}

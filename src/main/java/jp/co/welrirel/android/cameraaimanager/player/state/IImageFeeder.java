package jp.co.welrirel.android.cameraaimanager.player.state;

import android.graphics.Bitmap;

import jp.co.welrirel.android.cameraaimanager.aicontrol.image.ImageInfo;
import jp.co.welrirel.android.cameraaimanager.player.PlayInfo;

/**
 * Package-private contract for passing one frame and its current PlayInfo on to the engine.
 */
interface IImageFeeder {

    /**
     * Bitmapデータをエンジンへ送る.
     *
     * @param bitmap         Bitmapデータ
     * @param info           ImageInfo
     * @param timeStampMicro 動画の時間制御用
     * @param playInfo       PlayInfo
     */
    void feedBitmap(Bitmap bitmap, ImageInfo info, long timeStampMicro, PlayInfo playInfo);

}

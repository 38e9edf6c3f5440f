/*
 * Sends each playback frame to the NN engine, choosing the engine list by the current zoom target.
 * When face analysis is supported and the target ID is negative (such as the ZOOM_ENTIRE,
 * ZOOM_NEXT_OBJECT and ZOOM_SCENERY constants), it uses LIST_OBJ_FAN. Otherwise it uses LIST_OBJ.
 * PlayState registers it as an engine listener and calls feedBitmap once for each frame.
 */
package jp.co.welrirel.android.cameraaimanager.player.state;

import android.graphics.Bitmap;

import jp.co.welrirel.android.cameraaimanager.AILog;
import jp.co.welrirel.android.cameraaimanager.aicontrol.IEngineListener;
import jp.co.welrirel.android.cameraaimanager.aicontrol.NNEngineControl;
import jp.co.welrirel.android.cameraaimanager.aicontrol.NNEngineType;
import jp.co.welrirel.android.cameraaimanager.aicontrol.image.ImageInfo;
import jp.co.welrirel.android.cameraaimanager.definition.Features;
import jp.co.welrirel.android.cameraaimanager.player.PlayInfo;

/**
 * 再生用フレームデータフィーダー.
 */
public class ImageFeederPlay implements IEngineListener, IImageFeeder {

    private static final String TAG = ImageFeederPlay.class.getSimpleName();

    @Override
    public void feedBitmap(Bitmap bitmap, ImageInfo info,
                           long timeStampMicro, PlayInfo playInfo) {
        Boolean b;

        // playInfo must not be null because its id is read. For example, id -1 on a device with
        // face analysis goes to LIST_OBJ_FAN, while id 3, or any id without that feature, goes to
        // LIST_OBJ.
        if (Features.FUNC_FACE_ANALYSIS.isSupported() && playInfo.id < 0) {
            b = NNEngineControl.getInstance().
                    feedBitmap(bitmap, info, NNEngineType.LIST_OBJ_FAN);
            // The engine's return value is only logged at verbose level and is never passed back
            // to the caller.
            AILog.v(TAG, "feedBitmap()=" + b);
        } else {
            b = NNEngineControl.getInstance().
                    feedBitmap(bitmap, info, NNEngineType.LIST_OBJ);
            AILog.v(TAG, "feedBitmap()=" + b);
        }
    }

    @Override
    public String toString() {
        return ImageFeederPlay.class.getSimpleName();
    }
}// class
